package uk.co.calvivio.VoxelFunFree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The options screen; VoxelFun reads what it saves when it starts a game.
 */
public class VoxelFunPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The keys in this XML must match the ones VoxelFun reads: pick_type, zoom_mode,
		// bright_colours, rotation_type and zero_tilt_angle.
		addPreferencesFromResource(R.xml.voxel_fun_preferences);
	}
}
