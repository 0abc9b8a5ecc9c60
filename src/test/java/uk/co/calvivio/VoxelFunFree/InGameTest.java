/*
 * Drives a game through GameRun and checks the in-game controls. The screenshot menu item must
 * write an upright PNG, and a drag must change the model-view matrix while reset restores it.
 * Accelerometer tilt turns the cube from a chosen zero angle, and the sensor listener and GL view
 * follow pause and resume. A long press must change the projection instead of picking, and with
 * the centre reticle the pick happens at the screen centre wherever the finger lands.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import gpu.ShadowGLSurfaceView;

/**
 * The in-game menu, rotation by drag and by tilt, zoom and the centre reticle.
 */
@RunWith(RobolectricTestRunner.class)
public class InGameTest {

	@Test
	public void screenShotWritesTheFrameUprightAsAPng() {
		GameRun run = new GameRun(FindWhiteActivity.class, R.id.game1Button);
		File dir = new File("/sdcard/VoxelFun_free");
		dir.mkdirs();
		// Old screenshots are deleted first, so exactly one matching file can be found afterwards.
		for (File f : dir.listFiles())
			if (f.getName().startsWith("screenshot-"))
				f.delete();
		// Red on the bottom rows of the frame.
		run.gl.fill(0, 0, GameRun.WIDTH, 10, 0xFFFF0000);
		// Menu item 0 only asks the engine for a shot, so the file appears after the next frame.
		run.game.get().onOptionsItemSelected(new RoboMenuItem(0));
		run.frame();
		File[] shots = dir.listFiles((d, name) -> name.startsWith("screenshot-") && name.endsWith(".png"));
		assertEquals(1, shots.length);
		Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
		assertEquals(GameRun.WIDTH, shot.getWidth());
		// GL rows count up from the bottom and bitmap rows count down from the top, so the red
		// frame rows 0 to 9 must appear at bitmap row HEIGHT-1, and bitmap row 0 stays black.
		assertEquals(0xFFFF0000, shot.getPixel(5, GameRun.HEIGHT - 1));
		assertEquals(0xFF000000, shot.getPixel(5, 0));
	}

	@Test
	public void aDragTurnsTheCubeAndResetRotationSetsItBack() {
		GameRun run = new GameRun(ColourMunchActivity.class, R.id.game1Button);
		float[] start = run.gl.modelview.clone();
		// Moving 100 pixels across and 50 down between DOWN and MOVE drags the view, and the next
		// frame applies the turn.
		run.touch(MotionEvent.ACTION_DOWN, 100, 100, 0);
		run.touch(MotionEvent.ACTION_MOVE, 200, 150, 100);
		run.frame();
		assertFalse(Arrays.equals(start, run.gl.modelview));
		run.touch(MotionEvent.ACTION_UP, 200, 150, 120);
		// A drag is no tap.
		assertEquals("Colour Munch moves: 0", run.title());
		// Menu item 1 resets the rotation, and like the screenshot it takes effect on the next
		// frame.
		run.game.get().onOptionsItemSelected(new RoboMenuItem(1));
		run.frame();
		assertArrayEquals(start, run.gl.modelview, 0.0001f);
	}

	@Test
	public void tiltTurnsTheCubeFromTheZeroTiltAngle() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		// The shadow sensor manager gets an accelerometer so that the game has a sensor to
		// register its listener with.
		shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// rotation_type 2 selects tilt rotation, and zero_tilt_angle 30 sets the resting angle in
		// degrees.
		Intent options = new Intent().putExtra("rotation_type", 2).putExtra("zero_tilt_angle", 30);
		GameRun run = new GameRun(SpanningTreeActivity.class, R.id.game1Button, options);
		assertTrue(shadow.hasListener(run.game.get()));
		float[] start = run.gl.modelview.clone();
		// Held at 30 degrees the phone is level.
		tilt(shadow, 0, 9.81f * 0.5f, 9.81f * 0.8660254f);
		run.frame();
		// The matrix is unchanged because the factors 0.5 and 0.8660254 are the sine and cosine of
		// 30 degrees, so gravity of 9.81 is split between y and z exactly as at the zero tilt
		// angle.
		assertArrayEquals(start, run.gl.modelview, 0.0001f);
		// With gravity entirely on y and 3 on x, the reading is far from the 30 degree rest, so
		// the cube must turn.
		tilt(shadow, 3, 9.81f, 0);
		run.frame();
		assertFalse(Arrays.equals(start, run.gl.modelview));
		// Pausing the game screen must unregister the sensor listener, and resuming must register
		// it again.
		run.game.pause();
		assertFalse(shadow.hasListener(run.game.get()));
		// The GL thread pauses with the screen, and both start again when it resumes.
		ShadowGLSurfaceView view = (ShadowGLSurfaceView) Shadow.extract(run.view);
		assertTrue(view.isPaused());
		run.game.resume();
		assertFalse(view.isPaused());
		assertTrue(shadow.hasListener(run.game.get()));
	}

	/**
	 * Builds an accelerometer event from the given x, y and z values and delivers it to every
	 * listener registered with the shadow manager.
	 */
	private static void tilt(ShadowSensorManager shadow, float x, float y, float z) {
		SensorEvent event = SensorEventBuilder.newBuilder().setValues(new float[] { x, y, z })
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build();
		shadow.sendSensorEventToListeners(event);
	}

	@Test
	public void aLongPressTogglesTheZoomInsteadOfTapping() {
		GameRun run = new GameRun(FindWhiteActivity.class, R.id.game1Button);
		float[] wide = run.gl.projection.clone();
		int[] plain = run.find(2);
		// The colour-2 block's pick colour sits under the finger, so a press taken as a tap would
		// remove it; the unchanged move count shows that it was not picked.
		run.gl.fill(199, GameRun.HEIGHT - 301, 3, 3, run.engine.makePickColour(plain[0], plain[1], plain[2]));
		run.touch(MotionEvent.ACTION_DOWN, 200, 300, 0);
		// The finger stays at the same point for 1100 ms before the MOVE and lifts at 1200 ms.
		run.touch(MotionEvent.ACTION_MOVE, 200, 300, 1100);
		run.touch(MotionEvent.ACTION_UP, 200, 300, 1200);
		run.frame();
		// A changed projection matrix shows that the zoom was toggled.
		assertFalse(Arrays.equals(wide, run.gl.projection));
		assertEquals("Find White moves: 0", run.title());
	}

	@Test
	public void theReticlePicksAtTheCentreAndIsDrawn() {
		// pick_type 0 selects the centre reticle, which is drawn as lines.
		GameRun run = new GameRun(FindWhiteActivity.class, R.id.game1Button, new Intent().putExtra("pick_type", 0));
		assertTrue(run.gl.linesDrawn > 0);
		int[] plain = run.find(2);
		// The pick colour is placed only at the screen centre, rows and columns 399 to 401 and 239
		// to 241, while the tap lands at 20, 30, so removing the block shows that the reticle
		// position is used.
		run.gl.fill(GameRun.WIDTH / 2 - 1, GameRun.HEIGHT / 2 - 1, 3, 3,
				run.engine.makePickColour(plain[0], plain[1], plain[2]));
		run.touch(MotionEvent.ACTION_DOWN, 20, 30, 0);
		run.touch(MotionEvent.ACTION_UP, 20, 30, 50);
		run.frame();
		assertEquals(0, run.engine.solution.blocks[plain[0]][plain[1]][plain[2]]);
		assertEquals("Find White moves: 1", run.title());
	}
}
