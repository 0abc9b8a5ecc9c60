package gpu;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GL thread: Robolectric has no EGL, so setRenderer only keeps the
 * renderer, and a run calls onSurfaceCreated, onSurfaceChanged and onDrawFrame on it with a
 * StandInGL; onPause and onResume only note whether the GL thread would be paused. Registered for
 * every run in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {

	private GLSurfaceView.Renderer renderer;
	private boolean paused;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		// Unlike GLSurfaceView, no GL thread starts; the renderer is only kept.
		this.renderer = renderer;
	}

	@Implementation
	protected void onPause() {
		paused = true;
	}

	@Implementation
	protected void onResume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public GLSurfaceView.Renderer getRenderer() {
		return renderer;
	}
}
