package gpu;

import android.opengl.Matrix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for a device's OpenGL ES (GL10), so that the renderers run under Robolectric. Nothing
 * is drawn: glGetError answers 0, glGenTextures hands out ids, glReadPixels reads a screen whose
 * colours the run sets (black unless set) and writes them as a device writes GL_RGBA bytes, and
 * the modelview and projection matrices of the last triangles drawn, and the count of line draws,
 * are kept for a run to look at. Every other call does nothing.
 */
public class StandInGL implements InvocationHandler {

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, this);

	public float[] modelview = new float[16];
	public float[] projection = new float[16];
	public int linesDrawn = 0;

	private int width, height;
	private int[] screen = new int[0];
	private int nextTexture = 1;
	private float[] modelviewNow = new float[16];
	private float[] projectionNow = new float[16];
	private float[] current = modelviewNow;

	/**
	 * Sets the colour (ARGB) that the screen shows in a rectangle, in GL window coordinates
	 * (rows from the bottom).
	 */
	public void fill(int left, int bottom, int w, int h, int colour) {
		for (int y = bottom; y < bottom + h; y++)
			for (int x = left; x < left + w; x++)
				screen[y * width + x] = colour;
	}

	public Object invoke(Object proxy, Method method, Object[] a) {
		String name = method.getName();
		if (name.equals("glViewport")) {
			width = (Integer) a[2];
			height = (Integer) a[3];
			screen = new int[width * height];
			java.util.Arrays.fill(screen, 0xFF000000);
		} else if (name.equals("glGenTextures")) {
			// Real GL returns ids in any order; here they count up from 1, never reused.
			int[] ids = (int[]) a[1];
			for (int n = 0; n < (Integer) a[0]; n++)
				ids[(Integer) a[2] + n] = nextTexture++;
		} else if (name.equals("glReadPixels")) {
			readPixels((Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3], (IntBuffer) a[6]);
		} else if (name.equals("glMatrixMode")) {
			current = ((Integer) a[0] == GL10.GL_PROJECTION) ? projectionNow : modelviewNow;
		} else if (name.equals("glDrawElements")) {
			if ((Integer) a[0] == GL10.GL_LINES) {
				linesDrawn++;
			} else {
				modelview = modelviewNow.clone();
				projection = projectionNow.clone();
			}
		} else if (name.equals("glLoadIdentity")) {
			Matrix.setIdentityM(current, 0);
		} else if (name.equals("glMultMatrixf") && a[0] instanceof float[]) {
			float[] m = new float[16];
			System.arraycopy((float[]) a[0], (Integer) a[1], m, 0, 16);
			multiply(m);
		} else if (name.equals("glTranslatef")) {
			Matrix.translateM(current, 0, (Float) a[0], (Float) a[1], (Float) a[2]);
		} else if (name.equals("glFrustumf")) {
			float[] m = new float[16];
			Matrix.frustumM(m, 0, (Float) a[0], (Float) a[1], (Float) a[2], (Float) a[3], (Float) a[4], (Float) a[5]);
			multiply(m);
		}
		// Queries such as glGetIntegerv leave their arrays untouched and glGetString gives null,
		// unlike a device.
		Class<?> type = method.getReturnType();
		if (type == int.class)
			return 0;
		if (type == boolean.class)
			return false;
		return null;
	}

	private void multiply(float[] m) {
		float[] result = new float[16];
		Matrix.multiplyMM(result, 0, current, 0, m, 0);
		System.arraycopy(result, 0, current, 0, 16);
	}

	private void readPixels(int left, int bottom, int w, int h, IntBuffer pixels) {
		for (int y = bottom; y < bottom + h; y++)
			for (int x = left; x < left + w; x++) {
				int c = screen[y * width + x];
				// The bytes R, G, B, A in memory, read back as a little-endian int.
				pixels.put((c >> 16 & 0xFF) | (c & 0xFF00) | (c & 0xFF) << 16 | (c >>> 24) << 24);
			}
	}
}
