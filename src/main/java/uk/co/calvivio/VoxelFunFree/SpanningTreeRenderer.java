package uk.co.calvivio.VoxelFunFree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Handles the OpenGL ES initialisation and event handling for the Spanning Tree game.
public class SpanningTreeRenderer implements GLSurfaceView.Renderer, VfRenderer {

	/**
	 * How long, in milliseconds, the lost board stays before the solution is shown.
	 */
	private static final long SOLUTION_DELAY = 2000;

	private VoxelEngine voxelEngine;
	/**
	 * volatile because setFire runs on the UI thread while onDrawFrame reads the flag on the GL
	 * thread.
	 */
	private volatile boolean vmFire = false;
	/**
	 * Written before vmFire is set and read after it is seen, so the volatile flag carries them
	 * across threads.
	 */
	private float fireX, fireY;
	/**
	 * Touched only on the GL thread; it keeps showSolution to one call per game.
	 */
	private boolean solutionShown = false;


	public SpanningTreeRenderer(Context context, int level, Handler h, int pickType, int zoomMode,
			int brightColours) {
		// The last argument, 3, is this game's type and must match SpanningTreeActivity's.
		voxelEngine = new VoxelEngine(context, level, h, pickType, zoomMode, brightColours, 3);
	}

	public void resetRotation() {
		voxelEngine.resetRotation = true;
	}

	public void saveGame() {
		voxelEngine.saveGame();
	}

	public void takeScreenShot() {
		voxelEngine.takeScreenShot = true;
	}

	/**
	 * Only records the touch; the pick runs later on the GL thread in onDrawFrame.
	 */
	public void setFire(float x, float y) {
		fireX = x;
		fireY = y;
		vmFire = true;
	}

	public void updatePosition(float x, float y, float z) {
		voxelEngine.updatePosition(x, y, z);
	}

	public void toggleZoom(float x, float y) {
		voxelEngine.toggleZoom(x, y);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		voxelEngine.initFrame();

		voxelEngine.trackballRotate();

		// Cut off blocks fall one step a frame.
		if (!voxelEngine.isNotCollapsing())
			voxelEngine.collapse();

		// A tap is picked only while the game is on and nothing falls; it is cleared either way.
		if (vmFire) {
			if (!voxelEngine.gameOver && voxelEngine.isNotCollapsing())
				voxelEngine.onPick(fireX, fireY, true);

			vmFire = false;
		}

		// gameOverTime is compared with currentTimeMillis, so it must be set from the same clock.
		if (voxelEngine.gameOver && !solutionShown
				&& System.currentTimeMillis() - voxelEngine.gameOverTime > SOLUTION_DELAY) {
			voxelEngine.showSolution();
			solutionShown = true;
		}

		// Drawn last, so the frame shows this frame's collapse step, pick and solution.
		voxelEngine.draw();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		voxelEngine.sizeChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		voxelEngine.surfaceCreated(gl);
	}
}
