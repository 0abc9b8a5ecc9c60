package gpu;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GL thread: Robolectric has no EGL, so setRenderer only keeps the
 * renderer, and a run calls onSurfaceCreated, onSurfaceChanged and onDrawFrame on it with a
 * StandInGL. Registered for every run in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowGLSurfaceView {

	private GLSurfaceView.Renderer renderer;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	public GLSurfaceView.Renderer getRenderer() {
		return renderer;
	}
}
