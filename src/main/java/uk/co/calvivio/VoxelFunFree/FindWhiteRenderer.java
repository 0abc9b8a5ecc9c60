package uk.co.calvivio.VoxelFunFree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Forwards input events to the VoxelEngine and applies the queued fire on the GL thread.
 */
public class FindWhiteRenderer 
implements GLSurfaceView.Renderer, VfRenderer {
	/// Provide a renderer for the FindWhite game. 

	// --------------------------------------------------------------------
	// Fields

	// Game engine
	private VoxelEngine voxelEngine;

	// Fire button
	private volatile boolean vmFire = false;
	private float fireX;
	private float fireY;

	// --------------------------------------------------------------------
	// Public methods

	public FindWhiteRenderer(Context context,
			int level,
			Handler h,
			int pickType, 
			int zoomMode,
			int brightColours) {
		/// Constructor.

		// Instantiate the main game engine
		voxelEngine = new VoxelEngine(context, level, h, 
				pickType, zoomMode, brightColours, 1);
	}
	
	@Override
	public void updatePosition(float x, float y, float z) {
		/// Respond to change in accelerometer data.
		
		voxelEngine.updatePosition(x, y, z);
	}

	@Override
	public void setFire(float fireX, float fireY) {
		/// Notify the renderer fire button has been pressed.

		this.fireX = fireX;
		this.fireY = fireY;
		// Only stores the pick; onDrawFrame performs it on the GL thread.
		vmFire = true;
	}

	@Override
	public void takeScreenShot() {
		/// Notify the renderer to take a screen shot.

		voxelEngine.takeScreenShot = true;
	}

	@Override
	public void resetRotation() {
		/// Notify the renderer that the user has pressed the reset rotation button.

		voxelEngine.resetRotation = true;
	}
	
	@Override
	public void saveGame() {
		/// Notify the renderer that the user has pressed the save game button.
		
		voxelEngine.saveGame();
	}

	@Override
	public void toggleZoom(float zoomX, float zoomY) {
		/// Notify the renderer that the zoom has changed.
		
		voxelEngine.toggleZoom(zoomX, zoomY);
	}
	
	// --------------------------------------------------------------------
	// Implemented methods

	@Override
	public void onDrawFrame(GL10 gl) {
		/// Called by GLSurfaceView for every frame.
		/// Tell the main game engine to draw the current frame.

		voxelEngine.initFrame();
		// Rotation is applied before picking so the pick uses this frame's orientation.
		voxelEngine.trackballRotate();

		// Fire pending? Pick at the stored position unless the game is over.
		if (vmFire) {
			// The pending fire is cleared even when the game is over, so a late tap is dropped
			// rather than kept.
			if (!voxelEngine.gameOver)
				voxelEngine.onPick(fireX, fireY, false);
			vmFire = false;
		}

		// Call main draw routine
		voxelEngine.draw();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		/// Called by GLSurfaceView when the size of the GL viewport is specified.
		/// Notify the game engine that the viewport size has changed. 

		voxelEngine.sizeChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		/// Called by GLSurfaceView when a new surface is created.
		/// Notify the game engine that it needs to recreate the underlying objects.

		voxelEngine.surfaceCreated(gl);
	}
}
