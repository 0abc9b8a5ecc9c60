package uk.co.calvivio.VoxelFunFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import gpu.ShadowGLSurfaceView;
import gpu.StandInGL;

/**
 * Drives a game as a player does: from its level screen into Activity3D, whose renderer draws its
 * frames on the GPU stand-in.
 */
class GameRun {

	/**
	 * Screen size passed to onSurfaceChanged; tap and the tests use HEIGHT to turn screen y into a
	 * GL row.
	 */
	static final int WIDTH = 480, HEIGHT = 800;

	final StandInGL gl = new StandInGL();
	ActivityController<? extends GameActivity> levelScreen;
	ActivityController<Activity3D> game;
	GLSurfaceView view;
	GLSurfaceView.Renderer renderer;
	VoxelEngine engine;

	/**
	 * Opens the level screen with the given options, then presses the button with the given id.
	 */
	GameRun(Class<? extends GameActivity> screen, int button, Intent options) {
		levelScreen = Robolectric.buildActivity(screen, options).setup();
		press(button);
	}

	GameRun(Class<? extends GameActivity> screen, int button) {
		this(screen, button, new Intent());
	}

	void press(int button) {
		GameActivity activity = levelScreen.get();
		activity.findViewById(button).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		game = Robolectric.buildActivity(Activity3D.class, started).setup();
		view = (GLSurfaceView) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
		renderer = ((ShadowGLSurfaceView) Shadow.extract(view)).getRenderer();
		engine = engineOf(renderer);
		// Surface creation and sizing come before the first frame, in the same order as on a
		// device.
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, WIDTH, HEIGHT);
		frame();
	}

	static VoxelEngine engineOf(Object renderer) {
		try {
			// Reads the private field by reflection; if voxelEngine is renamed, this fails as an
			// AssertionError.
			Field field = renderer.getClass().getDeclaredField("voxelEngine");
			field.setAccessible(true);
			return (VoxelEngine) field.get(renderer);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	void frame() {
		renderer.onDrawFrame(gl.gl);
		// Runs whatever the frame posted to the main thread, such as title changes, before the
		// test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the given face (0 to 5: +x, +y, +z, -x, -y, -z) of a cell: the screen shows that face's
	 * pick colour under the finger, and the next frame picks it.
	 */
	void tap(int x, int y, int z, int dir) {
		int tx = 200, ty = 300;
		// GL rows count from the bottom, so with ty = 300 the fill covers rows 499 to 501 and
		// columns 199 to 201. The face number is ORed into the pick colour from bit 3 up.
		gl.fill(tx - 1, HEIGHT - ty - 1, 3, 3, engine.makePickColour(x, y, z) | dir << 3);
		touch(MotionEvent.ACTION_DOWN, tx, ty, 0);
		// Released after 50 ms, far short of the 1100 ms that InGameTest uses for a long press.
		touch(MotionEvent.ACTION_UP, tx, ty, 50);
		frame();
	}

	void touch(int action, float x, float y, long after) {
		// after sets how far the event time lags behind the down time.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + after, action, x, y, 0));
	}

	String title() {
		return game.get().getTitle().toString();
	}

	Intent result() {
		return shadowOf(game.get()).getResultIntent();
	}

	/**
	 * Leaves the game, as the back key does, and hands its result to the level screen.
	 */
	void leave() {
		Intent result = result();
		// The result is read first, before the game is destroyed.
		game.pause().stop().destroy();
		levelScreen.pause();
		// The level screen uses the game type as the request code.
		levelScreen.get().onActivityResult(levelScreen.get().gameType, Activity.RESULT_OK, result);
		levelScreen.resume();
	}

	/**
	 * The first cell holding the given block value (masked to its colour), or null.
	 */
	int[] find(int value) {
		Solution s = engine.solution;
		for (int x = 0; x < s.dimension; x++)
			for (int y = 0; y < s.dimension; y++)
				for (int z = 0; z < s.dimension; z++)
					if ((s.blocks[x][y][z] & 7) == value)
						return new int[] { x, y, z };
		return null;
	}
}
