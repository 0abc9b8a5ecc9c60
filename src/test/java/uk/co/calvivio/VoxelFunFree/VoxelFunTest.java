/*
 * Drives the menu activity. Each click is followed by reading the next intent it started from its
 * Robolectric shadow, and that intent is then used to build and set up the target activity. The
 * checks cover the preference values passed as int extras, the number of preferences, the view
 * intents of the promo screen, and the source zip written to external storage.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The main menu, from the launcher: the game buttons, the options, the promo and the source copy.
 */
@RunWith(RobolectricTestRunner.class)
public class VoxelFunTest {

	private VoxelFun startMenu() {
		return Robolectric.buildActivity(VoxelFun.class).setup().get();
	}

	/**
	 * performClick runs the listener at once, so the started intent can be read straight after;
	 * the result is null if no activity was started.
	 */
	private Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void eachGameButtonOpensItsLevelScreenWithTheSavedOptions() {
		// Values are stored as strings and booleans but arrive as int extras: "0" becomes 0, false
		// 0, true 1, "2" 2 and "30" 30. commit writes them before the menu is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pick_type", "0").putBoolean("zoom_mode", false).putBoolean("bright_colours", true)
				.putString("rotation_type", "2").putString("zero_tilt_angle", "30").commit();
		VoxelFun menu = startMenu();
		int[] buttons = { R.id.findWhiteButton, R.id.colourMunchButton, R.id.spanningTreeButton, R.id.doodleButton,
				R.id.jigsawButton };
		Class<?>[] screens = { FindWhiteActivity.class, ColourMunchActivity.class, SpanningTreeActivity.class,
				DoodleActivity.class, JigsawActivity.class };
		for (int n = 0; n < buttons.length; n++) {
			Intent i = click(menu, buttons[n]);
			assertEquals(screens[n].getName(), i.getComponent().getClassName());
			assertEquals(0, i.getIntExtra("pick_type", -1));
			assertEquals(0, i.getIntExtra("zoom_mode", -1));
			assertEquals(1, i.getIntExtra("bright_colours", -1));
			assertEquals(2, i.getIntExtra("rotation_type", -1));
			assertEquals(30, i.getIntExtra("zero_tilt_angle", -1));
			// The level screen opens from that intent with its own layout.
			Activity screen = Robolectric.buildActivity(screens[n].asSubclass(Activity.class), i).setup().get();
			assertNotNull(screen.findViewById(R.id.resumeButton));
		}
	}

	@Test
	public void optionsButtonOpensThePreferenceScreen() {
		Intent i = click(startMenu(), R.id.optionsButton);
		VoxelFunPreferences options = Robolectric.buildActivity(VoxelFunPreferences.class, i).setup().get();
		// Exactly five preferences sit at the top of the screen, one of them zero_tilt_angle.
		assertEquals(5, options.getPreferenceScreen().getPreferenceCount());
		assertNotNull(options.findPreference("zero_tilt_angle"));
	}

	@Test
	public void promoButtonsOpenTheVideoAndTheStorePage() {
		Intent i = click(startMenu(), R.id.breakoutLegendButton);
		BreakoutLegendPromoActivity promo = Robolectric.buildActivity(BreakoutLegendPromoActivity.class, i).setup().get();
		Intent video = click(promo, R.id.videoButton);
		// Both promo buttons start ACTION_VIEW intents, and the store one uses the market scheme.
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertTrue(video.getDataString().startsWith("http://www.youtube.com/"));
		Intent store = click(promo, R.id.marketButton);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		// On a device with no app for the link, the tap leaves the promo screen as it was.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With activity checking on, starting an intent that no activity can handle throws, so
		// this tap checks that the promo screen copes with that and is not finishing.
		promo.findViewById(R.id.marketButton).performClick();
		assertFalse(promo.isFinishing());
	}

	@Test
	public void webButtonCopiesTheSourceZipToTheSdCard() throws Exception {
		// The copy is deleted first, so opening the ZipFile succeeds only if the click wrote it
		// again.
		File copy = new File("/sdcard/VoxelFun_free/VoxelFun-1.2.0.zip");
		copy.delete();
		startMenu().findViewById(R.id.webButton).performClick();
		ZipFile zip = new ZipFile(copy);
		// The source entries sit under main/java, so the zip is rooted at the source set folder.
		assertNotNull(zip.getEntry("main/java/uk/co/calvivio/VoxelFunFree/VoxelFun.java"));
		zip.close();
	}
}
