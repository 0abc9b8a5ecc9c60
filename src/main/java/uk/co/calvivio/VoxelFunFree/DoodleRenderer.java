/*
 * Bridges the UI and GL threads for game type 4: the constructor creates a VoxelEngine with that
 * type, and the UI-side methods, including setDoodleColour, either forward to it or only set
 * engine flags (resetRotation, takeScreenShot). setFire records a touch point before raising a
 * volatile flag, so the GL thread sees the coordinates once it reads the flag. Each frame runs
 * initFrame, trackballRotate, any pending pick, then draw, and unlike Colour Munch the pick is not
 * gated on a game-over state.
 */
package uk.co.calvivio.VoxelFunFree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// Handles the OpenGL ES initialisation and event handling for the Doodle game.
public class DoodleRenderer implements GLSurfaceView.Renderer, VfRenderer {

	private VoxelEngine voxelEngine;
	private volatile boolean vmFire = false;
	private float fireX, fireY;


	public DoodleRenderer(Context context, int level, Handler h, int pickType, int zoomMode,
			int brightColours) {
		voxelEngine = new VoxelEngine(context, level, h, pickType, zoomMode, brightColours, 4);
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

	public void setFire(float x, float y) {
		fireX = x;
		fireY = y;
		vmFire = true;
	}

	public void updatePosition(float x, float y, float z) {
		voxelEngine.updatePosition(x, y, z);
	}

	public void setDoodleColour(byte c) {
		voxelEngine.setDoodleColour(c);
	}

	public void toggleZoom(float x, float y) {
		voxelEngine.toggleZoom(x, y);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		voxelEngine.initFrame();

		voxelEngine.trackballRotate();

		if (vmFire) {
			voxelEngine.onPick(fireX, fireY, false);
			vmFire = false;
		}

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
