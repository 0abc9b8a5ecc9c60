package uk.co.calvivio.VoxelFunFree;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * The main menu: opens each game's level screen with the saved options as extras, the options,
 * the promo screen, and copies the source to the SD card.
 */
public class VoxelFun extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		findViewById(R.id.findWhiteButton).setOnClickListener(this);
		findViewById(R.id.colourMunchButton).setOnClickListener(this);
		findViewById(R.id.spanningTreeButton).setOnClickListener(this);
		findViewById(R.id.doodleButton).setOnClickListener(this);
		findViewById(R.id.jigsawButton).setOnClickListener(this);
		findViewById(R.id.optionsButton).setOnClickListener(this);
		findViewById(R.id.breakoutLegendButton).setOnClickListener(this);
		findViewById(R.id.webButton).setOnClickListener(this);
	}

	/**
	 * Levels 1 to 30 of games 1 and 2 are played in reverse order of the level images; the map is
	 * its own inverse, so a saved level maps back to itself.
	 */
	public static int reverseDifficultyMap(int level) {
		// For example level 1 maps to 30 and 30 to 1; applied twice it gives the level back.
		return 31 - level;
	}

	public void onClick(View v) {
		// Any other id falls through and does nothing.
		switch (v.getId()) {
			case R.id.findWhiteButton:
				startGameScreen("uk.co.calvivio.VoxelFunFree.FindWhiteActivity");
				break;

			case R.id.colourMunchButton:
				startGameScreen("uk.co.calvivio.VoxelFunFree.ColourMunchActivity");
				break;

			case R.id.spanningTreeButton:
				startGameScreen("uk.co.calvivio.VoxelFunFree.SpanningTreeActivity");
				break;

			case R.id.doodleButton:
				startGameScreen("uk.co.calvivio.VoxelFunFree.DoodleActivity");
				break;

			case R.id.jigsawButton:
				startGameScreen("uk.co.calvivio.VoxelFunFree.JigsawActivity");
				break;

			case R.id.optionsButton:
				// The options and promo screens get a bare Intent with no option extras.
				startScreen(new Intent(), "uk.co.calvivio.VoxelFunFree.VoxelFunPreferences");
				break;

			case R.id.breakoutLegendButton:
				startScreen(new Intent(), "uk.co.calvivio.VoxelFunFree.BreakoutLegendPromoActivity");
				break;

			case R.id.webButton:
				FileOps.writeSourceToSd(this);
				break;
		}
	}

	private void startGameScreen(String className) {
		// The options are kept as strings by the lists and as booleans by the check boxes;
		// the games read them as ints, with GameActivity's defaults.
		SharedPreferences options = PreferenceManager.getDefaultSharedPreferences(this);
		Intent i = new Intent();
		// parseInt throws NumberFormatException if a stored list value is not a number.
		i.putExtra("pick_type", Integer.parseInt(options.getString("pick_type", "1")));
		i.putExtra("zoom_mode", options.getBoolean("zoom_mode", true) ? 1 : 0);
		i.putExtra("bright_colours", options.getBoolean("bright_colours", false) ? 1 : 0);
		i.putExtra("rotation_type", Integer.parseInt(options.getString("rotation_type", "1")));
		i.putExtra("zero_tilt_angle", Integer.parseInt(options.getString("zero_tilt_angle", "0")));
		startScreen(i, className);
	}

	private void startScreen(Intent i, String className) {
		// Started by class name, so a renamed activity fails only at run time.
		i.setClassName(getApplicationContext(), className);
		startActivity(i);
	}
}
