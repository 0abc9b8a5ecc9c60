/*
 * Renders a cubic voxel puzzle with OpenGL ES 1.0 and applies its game rules. The grid in
 * solution.blocks, of side D = solution.dimension, is drawn as 3×(D+1) textured slice quads, and
 * every face colour lives in one 1024×16 bitmap that setVoxel, clearVoxel and setMultiVoxel
 * repaint and updateTexture uploads. Picking draws the same quads with a texture of encoded
 * coordinate colours, reads back a 3×3 pixel block, decodes a voxel and face, then rebuilds the
 * colour texture. Games 1 and 3 flood-delete a same-colour chunk, flag blocks cut off from an
 * anchor cell, and let collapse move them a step at a time until they settle. surfaceCreated must
 * run before any other GL method because it stores the GL10 handle.
 */
package uk.co.calvivio.VoxelFunFree;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class VoxelEngine {

	private static final String TAG = "VoxelEngine";

	/**
	 * GL10 handle stored by surfaceCreated; every method that issues GL calls dereferences it, so
	 * none of them may run before the surface exists.
	 */
	private GL10 gl;

	private Context veContext;
	private Handler uiHandler;
	/**
	 * init resets side to D + 1, and it bounds the loops in markForCollapse. verts counts quad
	 * vertices: 4 per plane times (D + 1) planes on each of 3 axes, so D = 4 gives 60. viewW and
	 * viewH are the viewport size recorded by sizeChanged.
	 */
	private int side = 0, verts = (side + 1) * 4 * 3, viewW, viewH, level, game;
	/**
	 * Slice-quad geometry built once in init: positions, texture coordinates and triangle indices,
	 * all in direct native-order buffers as glVertexPointer and glDrawElements need.
	 */
	private FloatBuffer vmVBuffer;
	private FloatBuffer vmTBuffer;
	private ShortBuffer vmIBuffer;
	/**
	 * Six vertices and eight line indices for the centre crosshair that draw shows when pickType
	 * is 0.
	 */
	private FloatBuffer lVBuffer;
	private ShortBuffer lIBuffer;

	/**
	 * Name of the single texture, generated in surfaceCreated, that every upload from bitmap
	 * targets.
	 */
	public int[] tex = new int[1];
	/**
	 * Atlas of face colours. Each slice plane owns a band D + 1 pixels wide: z-planes first, then
	 * x-planes from column (D + 1)², then y-planes from column 2(D + 1)². Rows index the second
	 * in-plane axis, and the 16 rows together with 4-bit packed coordinates limit D to 16.
	 */
	public Bitmap bitmap;
	public Solution solution = null;

	/**
	 * Accumulated trackball orientation. tmpQuat holds each frame's increment and currentMatrix
	 * the 4×4 form multiplied onto the modelview.
	 */
	private Quaternion currentRot = new Quaternion();
	private Quaternion tmpQuat = new Quaternion();
	private float[] currentMatrix = new float[16];
	/**
	 * Drag velocity set by updatePosition and decayed on each trackballRotate call.
	 */
	private float mX = 0f, mY = 0f;
	private float trackballSensitivity = 0.001f;

	/**
	 * Blocks still falling, each packed as (x << 8) + (y << 4) + z, for example (3,10,5) as 0x3A5.
	 * collapse rewrites entries in place as blocks move and removes them as they settle.
	 */
	public ArrayList<Short> collapseList = new ArrayList<Short>();

	/**
	 * gameOverTime is stamped only by checkGameOver, and only for game 3.
	 */
	public boolean gameOver = false;
	public long gameOverTime = 0;
	/**
	 * Requests polled by draw and trackballRotate; each is reset once serviced.
	 */
	public boolean takeScreenShot = false;
	public boolean resetRotation = false;

	/**
	 * High bit of a block byte, marking the block as detached and falling. The colour stays in the
	 * low 7 bits, so a flagged value is negative when read as a Java byte.
	 */
	private static final int FLAG_COLLAPSE = 128;
	/**
	 * Modes for blockCount: delete a same-colour chunk, or clear FLAG_COLLAPSE across a connected
	 * flagged region.
	 */
	private static final int SCAN_TAG_DELETE = 1;
	private static final int SCAN_TAG_COLLAPSE_CLEAR = 2;
	
	/**
	 * True from the moment markForCollapse finds detached blocks until collapse empties
	 * collapseList.
	 */
	private boolean collapsing;
	/**
	 * Axis for the next collapse step (0 x, 1 y, 2 z), advanced after each block is visited.
	 */
	private int randomDir = 0;
	/**
	 * 0 picks at the screen centre under a crosshair; any other value picks at the tap point. Zoom
	 * additionally requires exactly 1.
	 */
	private int pickType;
	private int zoomMode;
	private int brightColours;

	/**
	 * Value game 4 writes: 0 erases the picked block, and any other value is placed beside the
	 * picked face.
	 */
	private byte doodleColour = 1;
	private boolean zoom = false;
	private float zoomX = 0, zoomY = 0;

	/**
	 * Loads the level straight away, so the geometry and bitmap exist before any GL surface does;
	 * GL state is set up later in surfaceCreated.
	 */
	public VoxelEngine(Context context, int startLevel, Handler h, int pt, int zm, int bc, int theGame) {
		veContext = context;
		level = startLevel;
		uiHandler = h;
		pickType = pt;
		zoomMode = zm;
		brightColours = bc;
		game = theGame;

		init();
	}

	/**
	 * The solution must be loaded first because D sizes every buffer. Example with D = 4: verts is
	 * 60, so the vertex buffer holds 180 floats and the texture buffer 120.
	 */
	private void init() {
		bitmap = Bitmap.createBitmap(1024, 16, Bitmap.Config.ARGB_8888);

		solution = SolutionFactory.loadExistingSolution(veContext, level, this, game);

		side = solution.dimension + 1;
		verts = (solution.dimension + 1) * 4 * 3;

		vmVBuffer = ByteBuffer.allocateDirect(verts * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		vmTBuffer = ByteBuffer.allocateDirect(verts * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// The byte size here leaves room for verts × 4.5 shorts, while only verts × 1.5 are
		// written, 6 per quad.
		vmIBuffer = ByteBuffer.allocateDirect(verts * 2 * 3 / 2 * 3).order(ByteOrder.nativeOrder()).asShortBuffer();

		lVBuffer = ByteBuffer.allocateDirect(6 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		lIBuffer = ByteBuffer.allocateDirect(2 * 8).order(ByteOrder.nativeOrder()).asShortBuffer();

		// Half edge of the drawn cube; planes are spaced evenly across [-0.8, 0.8].
		float hSide = 0.8f;

		// Quads 0..D are planes of constant z at (2i / D - 1) × 0.8; with D = 4 they sit at -0.8,
		// -0.4, 0, 0.4 and 0.8. The corner order here makes texture u run along x and v along y.
		for (int i = 0; i < solution.dimension + 1; i++) {
			vmVBuffer.put(-hSide);
			vmVBuffer.put(-hSide);
			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);

			vmVBuffer.put(hSide);
			vmVBuffer.put(-hSide);
			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);

			vmVBuffer.put(hSide);
			vmVBuffer.put(hSide);
			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);

			vmVBuffer.put(-hSide);
			vmVBuffer.put(hSide);
			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);
		}

		// Quads D+1..2D+1 are constant-x planes with texture u along y and v along z, matching the
		// layout setVoxel uses for shade 0.
		for (int i = 0; i < solution.dimension + 1; i++) {
			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);
			vmVBuffer.put(-hSide);
			vmVBuffer.put(-hSide);

			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);
			vmVBuffer.put(hSide);
			vmVBuffer.put(-hSide);

			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);
			vmVBuffer.put(hSide);
			vmVBuffer.put(hSide);

			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);
			vmVBuffer.put(-hSide);
			vmVBuffer.put(hSide);
		}

		// Quads 2D+2..3D+2 are constant-y planes with texture u along x and v along z.
		for (int i = 0; i < solution.dimension + 1; i++) {
			vmVBuffer.put(-hSide);
			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);
			vmVBuffer.put(-hSide);

			vmVBuffer.put(hSide);
			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);
			vmVBuffer.put(-hSide);

			vmVBuffer.put(hSide);
			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);
			vmVBuffer.put(hSide);

			vmVBuffer.put(-hSide);
			vmVBuffer.put((2.0f * i / solution.dimension - 1.0f) * hSide);
			vmVBuffer.put(hSide);
		}

		// Crosshair in eye space: a stroke coming down from y = 0.5 and turning right at the
		// centre, plus its mirror coming up from y = -0.5 and turning left. Index pairs 0-1, 1-2,
		// 3-4 and 4-5 join them.
		lVBuffer.put(-0.02f);
		lVBuffer.put(0.5f);
		lVBuffer.put(0.0f);

		lVBuffer.put(-0.02f);
		lVBuffer.put(0.02f);
		lVBuffer.put(0.0f);

		lVBuffer.put(0.02f);
		lVBuffer.put(0.02f);
		lVBuffer.put(0.0f);

		lVBuffer.put(0.02f);
		lVBuffer.put(-0.5f);
		lVBuffer.put(0.0f);

		lVBuffer.put(0.02f);
		lVBuffer.put(-0.02f);
		lVBuffer.put(0.0f);

		lVBuffer.put(-0.02f);
		lVBuffer.put(-0.02f);
		lVBuffer.put(0.0f);

		// Quad q samples columns q(D + 1) to q(D + 1) + D and rows 0 to D, leaving one unused
		// column between bands. With D = 4, quad 5 (x-plane 0) spans u from 25/1024 to 29/1024 and
		// v from 0 to 4/16.
		double sxScale = (solution.dimension + 1) / 1024.0;
		double sxUvMax = solution.dimension / 1024.0;
		double syUvMax = solution.dimension / 16.0;
		double[] sc = new double[] { 0, 0, sxUvMax, 0, sxUvMax, syUvMax, 0, syUvMax };

		for (int i = 0; i < verts; i++) {
			// i / 4 is the quad number, and i % 4 picks the corner in the same order the plane
			// vertices were written.
			double sxAdd = (i / 4) * sxScale;
			vmTBuffer.put((float) (sc[(i % 4) * 2] + sxAdd));
			vmTBuffer.put((float) sc[(i % 4) * 2 + 1]);
		}

		// Two triangles per quad, (i, i+1, i+2) and (i, i+2, i+3), sharing the diagonal from
		// corner 0 to corner 2.
		for (int i = 0; i < verts; i += 4) {
			vmIBuffer.put((short) i);
			vmIBuffer.put((short) (i + 1));
			vmIBuffer.put((short) (i + 2));
			vmIBuffer.put((short) i);
			vmIBuffer.put((short) (i + 2));
			vmIBuffer.put((short) (i + 3));
		}

		lIBuffer.put((short) 0);
		lIBuffer.put((short) 1);

		lIBuffer.put((short) 1);
		lIBuffer.put((short) 2);

		lIBuffer.put((short) 3);
		lIBuffer.put((short) 4);

		lIBuffer.put((short) 4);
		lIBuffer.put((short) 5);

		// The puts left each position at its end, and GL reads from the current position, so all
		// five buffers are rewound.
		vmVBuffer.position(0);
		lVBuffer.position(0);
		vmTBuffer.position(0);
		vmIBuffer.position(0);
		lIBuffer.position(0);
	}

	/**
	 * Stores the GL handle and sets fixed state for the surface's lifetime, then fills and uploads
	 * the colour texture. tex[0] is left bound, which updateTexture relies on.
	 */
	public void surfaceCreated(GL10 g) {
		gl = g;

		gl.glEnable(gl.GL_DITHER);
		gl.glHint(gl.GL_PERSPECTIVE_CORRECTION_HINT, gl.GL_NICEST);
		gl.glHint(gl.GL_POINT_SMOOTH_HINT, gl.GL_FASTEST);
		gl.glHint(gl.GL_LINE_SMOOTH_HINT, gl.GL_FASTEST);
		gl.glHint(gl.GL_POLYGON_SMOOTH_HINT, gl.GL_FASTEST);
		gl.glHint(gl.GL_FOG_HINT, gl.GL_NICEST);

		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		gl.glEnable(gl.GL_DEPTH_TEST);
		gl.glEnable(gl.GL_TEXTURE_2D);

		gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);

		gl.glEnable(gl.GL_BLEND);
		// Texels with alpha at or below 0.01 are discarded, so empty cells, painted as 0, leave
		// their part of a quad invisible instead of hiding what lies behind.
		gl.glEnable(gl.GL_ALPHA_TEST);
		gl.glAlphaFunc(gl.GL_GREATER, 0.01f);

		gl.glShadeModel(gl.GL_FLAT);

		// Linear fog from eye distance 2.5 to 5 darkens the far half of the cube. The eye sits at
		// z = 3 and the cube spans z from -0.8 to 0.8, so depths run from 2.2 to 3.8.
		gl.glEnable(gl.GL_FOG);
		gl.glFogx(gl.GL_FOG_MODE, gl.GL_LINEAR);
		gl.glFogf(gl.GL_FOG_START, 2.5f);
		gl.glFogf(gl.GL_FOG_END, 5.0f);
		gl.glFogfv(gl.GL_FOG_COLOR, new float[] { 0.0f, 0.0f, 0.0f, 1.0f }, 0);

		gl.glGenTextures(1, tex, 0);
		gl.glBindTexture(gl.GL_TEXTURE_2D, tex[0]);
		// Nearest filtering keeps each texel a flat voxel face and keeps pick codes exact, since
		// blending neighbouring texels would yield codes for cells that were never drawn.
		gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MIN_FILTER, gl.GL_NEAREST);
		gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_MAG_FILTER, gl.GL_NEAREST);

		gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_S, gl.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(gl.GL_TEXTURE_2D, gl.GL_TEXTURE_WRAP_T, gl.GL_CLAMP_TO_EDGE);
		// MODULATE multiplies each texel by the current colour, kept at opaque white for the cube
		// so texels show unchanged.
		gl.glTexEnvf(gl.GL_TEXTURE_ENV, gl.GL_TEXTURE_ENV_MODE, gl.GL_MODULATE);

		// Both arrays stay enabled; draw switches the texture coordinate array off only around the
		// crosshair.
		gl.glEnableClientState(gl.GL_VERTEX_ARRAY);
		gl.glEnableClientState(gl.GL_TEXTURE_COORD_ARRAY);
		
		// The TITLE_ messages go to the UI handler. Their meanings are defined by the handler, not
		// here.
		switch(game) {
		
			// Games 1, 2 and 5 open showing the saved score, game 3 shows the cubes left, and game
			// 4 shows zero.
			case 1:
			case 2:
			case 5:
				setTitleLine(Activity3D.TITLE_SCORE_DISPLAY, solution.score, 0);
				break;
				
			case 3:
				setTitleLine(Activity3D.TITLE_SCORE_DISPLAY, solution.cubesLeft, 0);
				break;
				
			case 4:
				setTitleLine(Activity3D.TITLE_SCORE_DISPLAY, 0, 0);
				break;
		}

		// setMultiVoxel repaints the bitmap from blocks before updateTexture uploads it into the
		// texture bound above.
		setMultiVoxel();
		updateTexture();

		// Identity start, so trackballRotate's multiply does nothing until a drag or reset
		// rebuilds the matrix from currentRot.
		Matrix.setIdentityM(currentMatrix, 0);

		collapsing = false;
	}

	/**
	 * Uploads bitmap to whichever texture is bound; callers rely on tex[0] staying bound. It must
	 * follow any repaint for the change to show.
	 */
	public void updateTexture() {
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	/**
	 * Rebuilds both matrices from scratch, discarding any rotation already on the modelview. The
	 * clip range 1.2 to 4.8 encloses the cube, which lies 2.2 to 3.8 from the eye.
	 */
	public void lookAt() {
		gl.glMatrixMode(gl.GL_PROJECTION);
		gl.glLoadIdentity();

		if (zoom) {
			GLU.gluPerspective(gl, 30.0f, (float) viewW / viewH, 1.2f, 4.8f);
		} else {
			GLU.gluPerspective(gl, 65.0f, (float) viewW / viewH, 1.2f, 4.8f);
		}

		gl.glMatrixMode(gl.GL_MODELVIEW);
		gl.glLoadIdentity();

		// When zoomed, eye and target shift sideways together, so the tapped point moves toward
		// the centre while the view still looks along -z. The offset uses the unzoomed 65° half
		// angle: with viewW 480 and zoomX 360, zoomH = 120 × 3 × tan 32.5° / 480 ≈ 0.48.
		if (zoom) {
			float ez = 3.0f;
			float hFOV = 65.0f / 2.0f;
			float zoomH = (float) ((zoomX - (viewW / 2)) * ez * Math.tan(Math.toRadians(hFOV)) / viewW);
			float zoomV = (float) (((viewH / 2) - zoomY) * ez * Math.tan(Math.toRadians(hFOV)) / viewH);

			GLU.gluLookAt(gl, zoomH, zoomV, 3.0f, zoomH, zoomV, 0.0f, 0.0f, 1.0f, 0.0f);
		} else {
			GLU.gluLookAt(gl, 0.0f, 0.0f, 3.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		}
	}

	/**
	 * Clears colour and depth and resets the camera; trackballRotate then multiplies onto this
	 * modelview.
	 */
	public void initFrame() {
		gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);
		lookAt();
	}

	/**
	 * Records the size that lookAt, onPick and screenShot use for the aspect ratio, the pick
	 * position and the capture size.
	 */
	public void sizeChanged(int w, int h) {
		viewW = w;
		viewH = h;
		gl.glViewport(0, 0, w, h);
	}

	/**
	 * Draws the cube once with pick codes in place of face colours. This overwrites bitmap and the
	 * texture, so onPick rebuilds both afterward. Dither, fog and blending are turned off so every
	 * pixel keeps its exact encoded value.
	 */
	public void pickDraw() {

		setMultiPickVoxel();

		gl.glDisable(gl.GL_DITHER);
		gl.glDisable(gl.GL_FOG);
		gl.glDisable(gl.GL_BLEND);

		// Relies on tex[0] still being bound from surfaceCreated or draw.
		updateTexture();

		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		gl.glVertexPointer(3, gl.GL_FLOAT, 0, vmVBuffer);
		gl.glTexCoordPointer(2, gl.GL_FLOAT, 0, vmTBuffer);
		gl.glDrawElements(gl.GL_TRIANGLES, verts * 3 / 2, gl.GL_UNSIGNED_SHORT, vmIBuffer);

		// Restores the state surfaceCreated enabled.
		gl.glEnable(gl.GL_BLEND);
		gl.glEnable(gl.GL_FOG);
		gl.glEnable(gl.GL_DITHER);
	}

	/**
	 * Draws all slice quads with the current modelview, then overlays the crosshair in centre-pick
	 * mode. It ends by resetting the modelview, logging any GL error, and taking a requested
	 * screenshot once the frame is drawn.
	 */
	public void draw() {
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glBindTexture(gl.GL_TEXTURE_2D, tex[0]);

		gl.glVertexPointer(3, gl.GL_FLOAT, 0, vmVBuffer);
		gl.glTexCoordPointer(2, gl.GL_FLOAT, 0, vmTBuffer);
		gl.glDrawElements(gl.GL_TRIANGLES, verts * 3 / 2, gl.GL_UNSIGNED_SHORT, vmIBuffer);

		// Crosshair pass. Texturing and the texture coordinate array are off because the lines use
		// only the current colour, and depth test is off so the cube never hides them. Loading
		// identity and calling lookAt drops the trackball rotation, so the crosshair stays fixed
		// on screen.
		if (pickType == 0) {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.7f);
			gl.glDisable(GL10.GL_DEPTH_TEST);

			gl.glLoadIdentity();
			lookAt();

			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, lVBuffer);
			gl.glDrawElements(GL10.GL_LINES, 8, GL10.GL_UNSIGNED_SHORT, lIBuffer);

			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glEnable(gl.GL_TEXTURE_2D);

			// Re-enabled so the next cube draw finds its texture coordinate array active.
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}

		gl.glLoadIdentity();

		// glGetError is read once, so the logged string describes the error that was tested.
		int error = gl.glGetError();
		if (error != 0)
			Log.w("GL ERROR! ---------  ", GLU.gluErrorString(error));

		// Runs after all drawing so the capture includes this frame.
		if (takeScreenShot)
			screenShot();
	}

	/**
	 * Empties one cell in the texture only and leaves solution.blocks untouched. Calling setVoxel
	 * with 0 blanks both bounding planes on each axis, but those planes are shared with
	 * neighbours, so each occupied neighbour is repainted. Example: clearing (2,1,1) blanks
	 * x-planes 2 and 3, and the neighbour (3,1,1) repaints x-plane 3.
	 */
	public void clearVoxel(int x, int y, int z) {

		setVoxel(x, y, z, (byte) 0);

		if (x > 0)
			if (solution.blocks[x - 1][y][z] != 0)
				setVoxel(x - 1, y, z, solution.blocks[x - 1][y][z]);

		if (y > 0)
			if (solution.blocks[x][y - 1][z] != 0)
				setVoxel(x, y - 1, z, solution.blocks[x][y - 1][z]);

		if (z > 0)
			if (solution.blocks[x][y][z - 1] != 0)
				setVoxel(x, y, z - 1, solution.blocks[x][y][z - 1]);

		if (x < solution.dimension - 1)
			if (solution.blocks[x + 1][y][z] != 0)
				setVoxel(x + 1, y, z, solution.blocks[x + 1][y][z]);

		if (y < solution.dimension - 1)
			if (solution.blocks[x][y + 1][z] != 0)
				setVoxel(x, y + 1, z, solution.blocks[x][y + 1][z]);

		if (z < solution.dimension - 1)
			if (solution.blocks[x][y][z + 1] != 0)
				setVoxel(x, y, z + 1, solution.blocks[x][y][z + 1]);
	}

	/**
	 * Maps a block value and a shade (0 for x faces, 1 for y faces, 2 for z faces) to an ARGB int
	 * from solution.palettes. A value of 0 always yields 0, which the alpha test hides.
	 */
	public int makeColour(byte colIn, int shade) {

		// Games 1 and 3 keep only the low 3 bits, which also strips FLAG_COLLAPSE: a falling block
		// stored as 0x83 is coloured as 3.
		if (game == 1 || game == 3)
			colIn = (byte) (colIn & 0x07);

		int colour;

		if (colIn == 0) {
			colour = 0;
		} else {
			if (brightColours == 1) {
				colour = solution.palettes[30][colIn][shade];
			} else {
				// Levels stored as the characters 'a', 'b' and 'c' get fixed palettes; numeric
				// levels use palette level - 1.
				switch (solution.level) {

					case 'a':
						colour = solution.palettes[5][colIn][shade];
						break;

					case 'b':
						colour = solution.palettes[17][colIn][shade];
						break;

					case 'c':
						colour = solution.palettes[25][colIn][shade];
						break;

					default:
						colour = solution.palettes[solution.level - 1][colIn][shade];
				}
			}
		}

		return colour;
	}

	/**
	 * Packs a voxel into pick-colour bits: x in bits 20-23, y + 1 split across bit 19 and bits
	 * 13-15, and z split across bits 10-12 and bit 7. Bits 3-5 stay free for a face tag. Storing y
	 * + 1 keeps voxel (0,0,0) from encoding as black, which onPick treats as no hit.
	 */
	public int makePickColour(int x, int y, int z) {
		return 0xff000000 | x << 20 | ((y + 1) & 8) << 16 | ((y + 1) & 7) << 13 | (z & 14) << 9 | (z & 1) << 7;
	}

	/**
	 * Paints a voxel's six faces: x-planes x and x + 1 (shade 0, column y, row z), the two
	 * y-planes (shade 1, column x, row z), and the two z-planes (shade 2, column x, row y).
	 * Passing 0 blanks them.
	 */
	public void setVoxel(int x, int y, int z, byte col) {

		int col0 = makeColour(col, 0);
		int col1 = makeColour(col, 1);
		int col2 = makeColour(col, 2);

		// The x-plane band starts at column (D + 1)². With D = 4, voxel (1,2,3) lands at columns
		// 25 + 5 + 2 = 32 and 37, in row 3.
		bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1) * x + y, z,
				col0);
		bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1) * (x + 1) + y, z,
				col0);

		bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1)
				* (solution.dimension + 1) + (solution.dimension + 1) * y + x, z, col1);
		bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1)
				* (solution.dimension + 1) + (solution.dimension + 1) * (y + 1) + x, z, col1);

		bitmap.setPixel((solution.dimension + 1) * z + x, y, col2);
		bitmap.setPixel((solution.dimension + 1) * (z + 1) + x, y, col2);
	}

	/**
	 * Writes the same six pixels as setVoxel, holding the voxel's pick code ORed with a face tag
	 * that onPick decodes as a direction. Low x face 24 (3), high x face 0 (0), low y 32 (4), high
	 * y 8 (1), low z 40 (5), high z 16 (2).
	 */
	public void setPickVoxel(int x, int y, int z) {

		int col = makePickColour(x, y, z);

		bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1) * x + y, z,
				col | 24);
		bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1) * (x + 1) + y, z,
				col);

		bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1)
				* (solution.dimension + 1) + (solution.dimension + 1) * y + x, z, col | 32);
		bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1)
				* (solution.dimension + 1) + (solution.dimension + 1) * (y + 1) + x, z, col | 8);

		bitmap.setPixel((solution.dimension + 1) * z + x, y, col | 40);
		bitmap.setPixel((solution.dimension + 1) * (z + 1) + x, y, col | 16);
	}

	/**
	 * Rebuilds the whole colour atlas from solution.blocks. Each interior plane takes the colour
	 * of the lower cell if it is filled, else that of the upper cell, and each outer plane takes
	 * its boundary cell. A plane therefore shows colour wherever either side of it is occupied.
	 */
	public void setMultiVoxel() {

		// Clearing first leaves every plane with no adjacent block transparent.
		bitmap.eraseColor(0);

		for (int x = 0; x < solution.dimension; x++) {
			for (int y = 0; y < solution.dimension; y++) {

				if (solution.blocks[x][y][0] != 0) {

					int col = makeColour(solution.blocks[x][y][0], 2);
					bitmap.setPixel((solution.dimension + 1) * 0 + x, y, col);
				}

				// Plane z + 1 lies between cells z and z + 1.
				for (int z = 0; z < solution.dimension - 1; z++) {

					if (solution.blocks[x][y][z] != 0) {
						int col = makeColour(solution.blocks[x][y][z], 2);
						bitmap.setPixel((solution.dimension + 1) * (z + 1) + x, y, col);
					} else {
						if (solution.blocks[x][y][z + 1] != 0) {
							int col = makeColour(solution.blocks[x][y][z + 1], 2);
							bitmap.setPixel((solution.dimension + 1) * (z + 1) + x, y, col);
						}
					}
				}

				if (solution.blocks[x][y][solution.dimension - 1] != 0) {
					int col = makeColour(solution.blocks[x][y][solution.dimension - 1], 2);
					bitmap.setPixel((solution.dimension + 1) * (solution.dimension - 1 + 1) + x, y, col);
				}
			}
		}

		// The same pass for y-planes, using shade 1.
		for (int x = 0; x < solution.dimension; x++) {
			for (int z = 0; z < solution.dimension; z++) {

				if (solution.blocks[x][0][z] != 0) {

					int col = makeColour(solution.blocks[x][0][z], 1);
					bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1)
							* (solution.dimension + 1) + (solution.dimension + 1) * 0 + x, z, col);
				}

				for (int y = 0; y < solution.dimension - 1; y++) {

					if (solution.blocks[x][y][z] != 0) {
						int col = makeColour(solution.blocks[x][y][z], 1);
						bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1)
								* (solution.dimension + 1) + (solution.dimension + 1) * (y + 1) + x, z, col);
					} else {
						if (solution.blocks[x][y + 1][z] != 0) {
							int col = makeColour(solution.blocks[x][y + 1][z], 1);
							bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (y + 1) + x, z, col);
						}
					}
				}

				if (solution.blocks[x][solution.dimension - 1][z] != 0) {
					int col = makeColour(solution.blocks[x][solution.dimension - 1][z], 1);
					bitmap.setPixel(
							(solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (solution.dimension - 1 + 1) + x, z, col);
				}
			}
		}

		// The same pass for x-planes, using shade 0.
		for (int y = 0; y < solution.dimension; y++) {
			for (int z = 0; z < solution.dimension; z++) {

				if (solution.blocks[0][y][z] != 0) {
					int col = makeColour(solution.blocks[0][y][z], 0);
					bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1) * 0
							+ y, z, col);
				}

				for (int x = 0; x < solution.dimension - 1; x++) {

					if (solution.blocks[x][y][z] != 0) {
						int col = makeColour(solution.blocks[x][y][z], 0);
						bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1)
								+ (solution.dimension + 1) * (x + 1) + y, z, col);
					} else {
						if (solution.blocks[x + 1][y][z] != 0) {
							int col = makeColour(solution.blocks[x + 1][y][z], 0);
							bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (x + 1) + y, z, col);
						}
					}
				}

				if (solution.blocks[solution.dimension - 1][y][z] != 0) {
					int col = makeColour(solution.blocks[solution.dimension - 1][y][z], 0);
					bitmap.setPixel(
							(solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (solution.dimension - 1 + 1) + y, z, col);
				}
			}
		}
	}

	/**
	 * Rebuilds the atlas with pick codes under the same plane rule as setMultiVoxel. A plane
	 * coloured by the cell below carries that cell's high-side tag; one coloured by the cell above
	 * carries that cell's low-side tag.
	 */
	public void setMultiPickVoxel() {

		bitmap.eraseColor(0);

		for (int x = 0; x < solution.dimension; x++) {
			for (int y = 0; y < solution.dimension; y++) {

				if (solution.blocks[x][y][0] != 0) {

					int col = makePickColour(x, y, 0);
					bitmap.setPixel((solution.dimension + 1) * 0 + x, y, col | 40);
				}

				for (int z = 0; z < solution.dimension - 1; z++) {

					if (solution.blocks[x][y][z] != 0) {
						int col = makePickColour(x, y, z);
						bitmap.setPixel((solution.dimension + 1) * (z + 1) + x, y, col | 16);
					} else {
						if (solution.blocks[x][y][z + 1] != 0) {
							int col = makePickColour(x, y, z + 1);
							// This is the low-side face of cell z + 1, so it gets tag 40 and
							// encodes z + 1.
							bitmap.setPixel((solution.dimension + 1) * (z + 1) + x, y, col | 40);
						}
					}
				}

				if (solution.blocks[x][y][solution.dimension - 1] != 0) {
					int col = makePickColour(x, y, solution.dimension - 1);
					bitmap.setPixel((solution.dimension + 1) * (solution.dimension - 1 + 1) + x, y, col | 16);
				}
			}
		}

		for (int x = 0; x < solution.dimension; x++) {
			for (int z = 0; z < solution.dimension; z++) {

				if (solution.blocks[x][0][z] != 0) {

					int col = makePickColour(x, 0, z);
					bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1)
							* (solution.dimension + 1) + (solution.dimension + 1) * 0 + x, z, col | 32);
				}

				for (int y = 0; y < solution.dimension - 1; y++) {

					if (solution.blocks[x][y][z] != 0) {
						int col = makePickColour(x, y, z);
						bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1)
								* (solution.dimension + 1) + (solution.dimension + 1) * (y + 1) + x, z, col | 8);
					} else {
						if (solution.blocks[x][y + 1][z] != 0) {
							int col = makePickColour(x, y + 1, z);
							bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (y + 1) + x, z, col | 32);
						}
					}
				}

				if (solution.blocks[x][solution.dimension - 1][z] != 0) {
					int col = makePickColour(x, solution.dimension - 1, z);
					bitmap.setPixel(
							(solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (solution.dimension - 1 + 1) + x, z, col | 8);
				}
			}
		}

		for (int y = 0; y < solution.dimension; y++) {
			for (int z = 0; z < solution.dimension; z++) {

				if (solution.blocks[0][y][z] != 0) {
					int col = makePickColour(0, y, z);
					bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1) + (solution.dimension + 1) * 0
							+ y, z, col | 24);
				}

				for (int x = 0; x < solution.dimension - 1; x++) {

					if (solution.blocks[x][y][z] != 0) {
						int col = makePickColour(x, y, z);
						bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1)
								+ (solution.dimension + 1) * (x + 1) + y, z, col);
					} else {
						if (solution.blocks[x + 1][y][z] != 0) {
							int col = makePickColour(x + 1, y, z);
							bitmap.setPixel((solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (x + 1) + y, z, col | 24);
						}
					}
				}

				if (solution.blocks[solution.dimension - 1][y][z] != 0) {
					int col = makePickColour(solution.dimension - 1, y, z);
					bitmap.setPixel(
							(solution.dimension + 1) * (solution.dimension + 1)
									+ (solution.dimension + 1) * (solution.dimension - 1 + 1) + y, z, col);
				}
			}
		}
	}

	/**
	 * Advances every falling block one step toward the anchor cell specialNodes[6], each block
	 * along one axis in rotation. A block moves only into an empty cell, and it leaves the list
	 * once it touches an unflagged block. When the list empties, collapsing ends and game over is
	 * checked.
	 */
	public void collapse() {

		int sx = solution.specialNodes[6].getX();
		int sy = solution.specialNodes[6].getY();
		int sz = solution.specialNodes[6].getZ();

		int x, y, z, nx, ny, nz;
		byte col;

		int count = 0;

		while (count < collapseList.size()) {

			// Unpacks the 4-bit fields. nx, ny and nz start equal to the block's position, so the
			// axes not chosen stay put.
			x = nx = collapseList.get(count).shortValue() >> 8 & 0xF;
			y = ny = collapseList.get(count).shortValue() >> 4 & 0xF;
			z = nz = collapseList.get(count).shortValue() & 0xF;

			col = solution.blocks[x][y][z];

			// Steps one unit toward the anchor on the chosen axis. If the block is already level
			// with the anchor on that axis, the target is its own occupied cell, so it does not
			// move.
			if (randomDir == 0) {
				if (x < sx)
					nx = x + 1;
				if (x > sx)
					nx = x - 1;
			} else {
				if (randomDir == 1) {
					if (y < sy)
						ny = y + 1;
					if (y > sy)
						ny = y - 1;
				} else {
					if (z < sz)
						nz = z + 1;
					if (z > sz)
						nz = z - 1;
				}
			}

			// Each visited block uses the next axis, so consecutive blocks in the list move along
			// different axes.
			randomDir = ++randomDir % 3;

			if (solution.blocks[nx][ny][nz] == 0) {

				solution.blocks[x][y][z] = 0;
				clearVoxel(x, y, z);

				// col still carries FLAG_COLLAPSE, so the moved block stays marked as falling.
				solution.blocks[nx][ny][nz] = col;
				setVoxel(nx, ny, nz, col);

				// The entry is rewritten in place so the next call starts from the new cell.
				collapseList.set(count, (short) ((nx << 8) + (ny << 4) + nz));

				x = nx;
				y = ny;
				z = nz;
			}

			// a block stops falling once it rests against a block that is not falling
			if ((x > 0 && solution.blocks[x - 1][y][z] != 0 && (solution.blocks[x - 1][y][z] & FLAG_COLLAPSE) == 0)
					|| (x < solution.dimension - 1 && solution.blocks[x + 1][y][z] != 0 && (solution.blocks[x + 1][y][z] & FLAG_COLLAPSE) == 0)
					|| (y > 0 && solution.blocks[x][y - 1][z] != 0 && (solution.blocks[x][y - 1][z] & FLAG_COLLAPSE) == 0)
					|| (y < solution.dimension - 1 && solution.blocks[x][y + 1][z] != 0 && (solution.blocks[x][y + 1][z] & FLAG_COLLAPSE) == 0)
					|| (z > 0 && solution.blocks[x][y][z - 1] != 0 && (solution.blocks[x][y][z - 1] & FLAG_COLLAPSE) == 0) || (z < solution.dimension - 1
					&& solution.blocks[x][y][z + 1] != 0 && (solution.blocks[x][y][z + 1] & FLAG_COLLAPSE) == 0)) {

				// remove shifts the next entry into slot count, so the index is not advanced.
				collapseList.remove(count);
				solution.blocks[x][y][z] &= ~FLAG_COLLAPSE;
				continue;
			}

			count++;
		}

		// randomDir advances once per entry visited, so when the remaining count is a multiple of
		// 3, each block would get the same axis on every call. The extra step shifts the cycle:
		// three blocks from start 0 use axes 0, 1, 2 and end at 0, and this step makes the next
		// call start at 1.
		if (collapseList.size() % 3 == 0)
			randomDir = ++randomDir % 3;

		updateTexture();

		// The texture is uploaded after every step; once all blocks have settled, checkGameOver
		// runs.
		if (collapseList.size() == 0) {

			collapsing = false;
			checkGameOver();
		}
	}

	/**
	 * Applies inertial trackball rotation. Speed squared × 0.001 is the angle in degrees about the
	 * screen axis (mY, -mX, 0), perpendicular to the drag: mX 10 and mY 0 give rate 0.1, so 0.1°
	 * per call. Speed decays 0.5% per call, and rotation stops below about 0.32, which from 10
	 * takes about 690 calls.
	 */
	public void trackballRotate() {
		double rate = mX * mX + mY * mY;
		rate *= trackballSensitivity;

		if (Math.abs(rate) > 1.0E-4f) {
			Quaternion.axisAngleToQuaternion(mY, -mX, 0, (float) (Math.PI * rate / 180.0f), tmpQuat);
			Quaternion.multiplyQuaternions(currentRot, tmpQuat, currentRot);
			Quaternion.rotationMatrix(currentRot, currentMatrix);
		}

		// The reset comes after the increment, so the identity quaternion replaces any rotation
		// applied in the same call.
		if (resetRotation) {
			resetRotation = false;
			currentRot.setAll(0.0f, 0.0f, 0.0f, 1.0f);
			Quaternion.rotationMatrix(currentRot, currentMatrix);
		}

		// Multiplies onto whatever modelview is current, so it takes effect between lookAt and
		// draw.
		gl.glMultMatrixf(currentMatrix, 0);

		mX *= 0.995f;
		mY *= 0.995f;
	}

	/**
	 * Only the drag velocity is kept; z is ignored.
	 */
	public void updatePosition(float x, float y, float z) {
		mX = x;
		mY = y;
	}

	/**
	 * Resolves a touch to a voxel and face, applies the game's rule and returns the hit, or null
	 * when the 3×3 sample is mostly background. It draws the pick image into the framebuffer,
	 * reads it back and then clears it. The colour atlas is rebuilt at the end whatever happened.
	 */
	public Voxel onPick(float x, float y, boolean isUpEvent) {

		// p receives the 9 sampled pixels; px holds each distinct value seen, and n holds how
		// often it occurred.
		int p[] = new int[9];
		IntBuffer pixels = IntBuffer.wrap(p);
		int px[] = new int[9];
		int n[] = new int[9];
		int pixC = 0;

		Voxel returnedVoxel = null;
		
		switch(game) {
			
			// Game 3 reports cubes left as its score.
			case 3:
				solution.score = solution.cubesLeft;
				break;
		}

		pickDraw();

		// Waits for the pick image to finish before the pixels are read.
		gl.glFinish();

		Log.i(TAG, "Pick type = " + pickType);

		// Centre mode samples the 3×3 block around the screen centre, where the crosshair points.
		if (pickType == 0) {
			gl.glReadPixels(viewW / 2 - 1, viewH / 2 - 1, 3, 3, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, pixels);
		} else {

			// Touch y runs downward while GL rows run upward, so y is flipped, and subtracting 1
			// centres the 3×3 block on the tap. Example: viewH 800 and y 100 give tapY 699.
			int tapX = (int) x - 1;
			int tapY = viewH - (int) y - 1;

			Log.i(TAG, "Tap at " + tapX + ", " + tapY);

			// Clamping keeps the whole 3×3 block inside the viewport near the edges.
			if (tapX < 0)
				tapX = 0;
			if (tapX > viewW - 3)
				tapX = viewW - 3;

			if (tapY < 0)
				tapY = 0;
			if (tapY > viewH - 3)
				tapY = viewH - 3;

			gl.glReadPixels(tapX, tapY, 3, 3, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, pixels);
		}

		for (int count = 0; count < 9; count++) {
			boolean found = false;
			for (int count1 = 0; count1 < pixC && !found; count1++) {
				if (px[count1] == pixels.get(count)) {
					n[count1]++;
					found = true;
				}
			}

			if (!found) {
				px[pixC] = pixels.get(count);
				pixC++;
				n[pixC - 1] = 1;
			}
		}

		// Keeps the most frequent value; because the test is strictly greater, a tie goes to the
		// value seen first. Example: 5 pixels of one code and 4 of background select the code.
		int maxN = 0, maxI = 0;

		for (int count = 0; count < 9; count++) {
			if (n[count] > maxN) {
				maxN = n[count];
				maxI = px[count];
			}
		}

		// Erases the pick image from the framebuffer.
		gl.glClear(gl.GL_COLOR_BUFFER_BIT | gl.GL_DEPTH_BUFFER_BIT);

		// Background, whether cleared to black or erased to 0, has zero RGB, so only a pick code
		// gets past this test.
		if ((maxI & 0xFFFFFF) != 0) {

			Log.i(TAG, "Pick = " + Integer.toHexString(maxI));

			int pickX, pickY, pickZ, pickDir;

			// Decoding expects red and blue swapped relative to the ARGB ints makePickColour
			// writes, with red in the low byte. x comes from bits 4-7; y from bit 3 plus bits
			// 13-15, minus 1; z from bits 10-12 plus bit 23; and the face tag from bits 19-22.
			pickX = (maxI & 240) >> 4;
			pickY = (maxI & 8) + (maxI >> 13 & 7) - 1;
			pickZ = ((maxI & 0x1C00) >> 9) + (maxI >> 23 & 1);
			pickDir = maxI >> 19 & 0xF;

			returnedVoxel = new Voxel(pickX, pickY, pickZ, 0, pickDir);

			// Values below 6 are ordinary colours. Games 1 and 3 delete the picked chunk and check
			// for detached blocks only on the up event.
			if (solution.blocks[pickX][pickY][pickZ] < 6) {
				switch (game) {
					case 1:
					case 3:
						removeColourChunk(pickX, pickY, pickZ);
						if (isUpEvent)
							markForCollapse();
				}

				switch (game) {
					case 1:
						solution.score++;
						setTitleLine(Activity3D.TITLE_SCORE_DISPLAY, solution.score, 0);
				}
			}

			// Tested after the deletion above, so it sees the cell's current value; in game 1,
			// picking a 6 ends the game.
			if (game == 1 && solution.blocks[pickX][pickY][pickZ] == 6) {
				gameOver = true;
				setTitleLine(Activity3D.TITLE_GAME_OVER, solution.score, 0);
			}

			// Game 2 removes every chunk of the picked colour that touches empty space, and ends
			// once no cubes remain.
			if (game == 2) {
				growEmptySpace(solution.blocks[pickX][pickY][pickZ]);
				setTitleLine(Activity3D.TITLE_SCORE_DISPLAY, solution.score, 0);

				if (solution.cubesLeft == 0) {
					gameOver = true;
					setTitleLine(Activity3D.TITLE_GAME_OVER, solution.score, 0);
				}
			}

			// Game 4 edits the grid directly, and the change shows through the setMultiVoxel
			// below.
			if (game == 4) {

				if (doodleColour == 0) {
					solution.blocks[pickX][pickY][pickZ] = doodleColour;
				} else {
					// The face tag names the neighbour beyond the picked face; a neighbour outside
					// the grid is ignored.
					switch (pickDir) {

						case 0:
							if (pickX < solution.dimension - 1)
								solution.blocks[pickX + 1][pickY][pickZ] = doodleColour;
							break;

						case 1:
							if (pickY < solution.dimension - 1)
								solution.blocks[pickX][pickY + 1][pickZ] = doodleColour;
							break;

						case 2:
							if (pickZ < solution.dimension - 1)
								solution.blocks[pickX][pickY][pickZ + 1] = doodleColour;
							break;

						case 3:
							if (pickX > 0)
								solution.blocks[pickX - 1][pickY][pickZ] = doodleColour;
							break;

						case 4:
							if (pickY > 0)
								solution.blocks[pickX][pickY - 1][pickZ] = doodleColour;
							break;

						case 5:
							if (pickZ > 0)
								solution.blocks[pickX][pickY][pickZ - 1] = doodleColour;
							break;
					}
				}
			}
		}

		// Pick drawing replaced the atlas with codes, so the colour atlas is rebuilt and uploaded
		// on every pick, hit or miss.
		setMultiVoxel();
		updateTexture();

		return returnedVoxel;
	}

	/**
	 * Removes each chunk of colour col with at least one face beside an empty cell, judged on a
	 * snapshot taken before any removal, so cells emptied during this pass expose nothing new. The
	 * snapshot overwrites solution.resultBlocks. The grid's outer boundary counts as nothing; only
	 * an empty cell inside the grid exposes a block. Score rises by one if anything was removed.
	 */
	public void growEmptySpace(byte col) {
		boolean found = false;

		for (int x = 0; x < solution.dimension; x++) {
			for (int y = 0; y < solution.dimension; y++) {
				for (int z = 0; z < solution.dimension; z++) {
					solution.resultBlocks[x][y][z] = solution.blocks[x][y][z];
				}
			}
		}

		for (int x = 0; x < solution.dimension; x++) {
			for (int y = 0; y < solution.dimension; y++) {
				for (int z = 0; z < solution.dimension; z++) {
					if (solution.resultBlocks[x][y][z] == col)
						if ((x > 0 && solution.resultBlocks[x - 1][y][z] == 0)
								|| (y > 0 && solution.resultBlocks[x][y - 1][z] == 0)
								|| (z > 0 && solution.resultBlocks[x][y][z - 1] == 0)
								|| (x < solution.dimension - 1 && solution.resultBlocks[x + 1][y][z] == 0)
								|| (y < solution.dimension - 1 && solution.resultBlocks[x][y + 1][z] == 0)
								|| (z < solution.dimension - 1 && solution.resultBlocks[x][y][z + 1] == 0))
							if (solution.blocks[x][y][z] == col) {
								// The live check skips cells already removed with an earlier chunk
								// in this pass.
								solution.cubesLeft -= blockCount(x, y, z, SCAN_TAG_DELETE);
								found = true;
							}
				}
			}
		}

		if (found)
			solution.score++;
	}

	/**
	 * Deletes the face-connected chunk sharing the picked block's colour, subtracts it from
	 * cubesLeft and returns the count; game 3 also reports both numbers. Returns 0 when the cell
	 * is empty or flagged as falling.
	 */
	public int removeColourChunk(int x, int y, int z) {

		int cubesRemoved = blockCount(x, y, z, SCAN_TAG_DELETE);
		solution.cubesLeft -= cubesRemoved;
		
		switch (game) {

			case 3:
				setTitleLine(Activity3D.TITLE_SCORE_DISPLAY, solution.cubesLeft, cubesRemoved);
				break;
		}
		
		return cubesRemoved;
	}

	/**
	 * Scanline flood fill over face-connected cells, running along x. SCAN_TAG_DELETE zeroes and
	 * repaints every cell whose low 7 bits equal the start value, while SCAN_TAG_COLLAPSE_CLEAR
	 * clears FLAG_COLLAPSE on every flagged cell connected to the start. Each cell stops matching
	 * once changed, which ends the fill, and the return value is the number of cells changed.
	 */
	private int blockCount(int x, int y, int z, int countType) {
		int blocksRemoved = 0, tx, ty, tz, value = 0;
		byte tVal = 0x00;
		byte col = 0;
		// Stack of packed cells still to visit; a cell may be pushed more than once and is
		// filtered when popped.
		ArrayList<Short> coords = new ArrayList<Short>();

		switch (countType) {

			case SCAN_TAG_DELETE:

				// Masking with 0x7F makes flagged and unflagged blocks of the same colour match
				// each other.
				tVal = 0x7F;
				col = solution.blocks[x][y][z];

				if (solution.blocks[x][y][z] != 0 && (solution.blocks[x][y][z] & FLAG_COLLAPSE) == 0)
					coords.add((short) ((x << 8) + (y << 4) + z));

				break;

			case SCAN_TAG_COLLAPSE_CLEAR:

				// Both bytes sign-extend when promoted to int, so (block & tVal) equals col
				// exactly for flagged blocks and is 0 otherwise.
				tVal = (byte) 0x80;
				col = (byte) 0x80;

				if ((solution.blocks[x][y][z] & FLAG_COLLAPSE) != 0)
					coords.add((short) ((x << 8) + (y << 4) + z));

				break;
		}

		while (coords.size() > 0) {

			// Pops from the end, so the fill runs depth first.
			value = coords.get(coords.size() - 1).shortValue();

			tx = (value >> 8) & 0xF;
			ty = (value >> 4) & 0xF;
			tz = (value & 0xF);

			boolean valid = false;

			switch (countType) {

				case SCAN_TAG_DELETE:

					// Re-checks the popped cell, since it may already have been reached by another
					// path.
					if ((solution.blocks[tx][ty][tz] & tVal) == col) {
						solution.blocks[tx][ty][tz] = 0;
						clearVoxel(tx, ty, tz);
						blocksRemoved++;
						valid = true;
					}

					break;

				case SCAN_TAG_COLLAPSE_CLEAR:

					if ((solution.blocks[tx][ty][tz] & FLAG_COLLAPSE) != 0) {
						solution.blocks[tx][ty][tz] &= ~FLAG_COLLAPSE;
						blocksRemoved++;
						valid = true;
					}

					break;
			}

			coords.remove(coords.size() - 1);

			if (valid) {

				int vCount;

				// Walks the run in +x. For each run cell, a y or z neighbour is pushed only if the
				// same neighbour of the previous cell did not match, so each neighbouring run is
				// queued once at its start rather than cell by cell.
				for (vCount = tx + 1; vCount < solution.dimension && (solution.blocks[vCount][ty][tz] & tVal) == col; vCount++) {

					switch (countType) {

						case SCAN_TAG_DELETE:

							solution.blocks[vCount][ty][tz] = 0;
							clearVoxel(vCount, ty, tz);
							blocksRemoved++;

							break;

						case SCAN_TAG_COLLAPSE_CLEAR:

							if ((solution.blocks[vCount][ty][tz] & FLAG_COLLAPSE) != 0) {
								solution.blocks[vCount][ty][tz] &= ~FLAG_COLLAPSE;
								blocksRemoved++;
							}

							break;
					}

					if (vCount > 0) {
						if (ty > 0 && (solution.blocks[vCount][ty - 1][tz] & tVal) == col
								&& (solution.blocks[vCount - 1][ty - 1][tz] & tVal) != col)
							coords.add((short) ((vCount << 8) + ((ty - 1) << 4) + tz));
						if (ty < solution.dimension - 1 && (solution.blocks[vCount][ty + 1][tz] & tVal) == col
								&& (solution.blocks[vCount - 1][ty + 1][tz] & tVal) != col)
							coords.add((short) ((vCount << 8) + ((ty + 1) << 4) + tz));
						if (tz > 0 && (solution.blocks[vCount][ty][tz - 1] & tVal) == col
								&& (solution.blocks[vCount - 1][ty][tz - 1] & tVal) != col)
							coords.add((short) ((vCount << 8) + (ty << 4) + (tz - 1)));
						if (tz < solution.dimension - 1 && (solution.blocks[vCount][ty][tz + 1] & tVal) == col
								&& (solution.blocks[vCount - 1][ty][tz + 1] & tVal) != col)
							coords.add((short) ((vCount << 8) + (ty << 4) + (tz + 1)));
					}
				}

				// The same walk in -x, comparing against the cell one step back toward tx.
				for (vCount = tx - 1; vCount >= 0 && (solution.blocks[vCount][ty][tz] & tVal) == col; vCount--) {

					switch (countType) {

						case SCAN_TAG_DELETE:

							solution.blocks[vCount][ty][tz] = 0;
							clearVoxel(vCount, ty, tz);
							blocksRemoved++;

							break;

						case SCAN_TAG_COLLAPSE_CLEAR:

							if ((solution.blocks[vCount][ty][tz] & FLAG_COLLAPSE) != 0) {
								solution.blocks[vCount][ty][tz] &= ~FLAG_COLLAPSE;
								blocksRemoved++;
							}

							break;
					}

					if (vCount < solution.dimension - 1) {
						if (ty > 0 && (solution.blocks[vCount][ty - 1][tz] & tVal) == col
								&& (solution.blocks[vCount + 1][ty - 1][tz] & tVal) != col)
							coords.add((short) ((vCount << 8) + ((ty - 1) << 4) + tz));
						if (ty < solution.dimension - 1 && (solution.blocks[vCount][ty + 1][tz] & tVal) == col
								&& (solution.blocks[vCount + 1][ty + 1][tz] & tVal) != col)
							coords.add((short) ((vCount << 8) + ((ty + 1) << 4) + tz));
						if (tz > 0 && (solution.blocks[vCount][ty][tz - 1] & tVal) == col
								&& (solution.blocks[vCount + 1][ty][tz - 1] & tVal) != col)
							coords.add((short) ((vCount << 8) + (ty << 4) + (tz - 1)));
						if (tz < solution.dimension - 1 && (solution.blocks[vCount][ty][tz + 1] & tVal) == col
								&& (solution.blocks[vCount + 1][ty][tz + 1] & tVal) != col)
							coords.add((short) ((vCount << 8) + (ty << 4) + (tz + 1)));
					}
				}

				// Neighbours of the popped cell itself are pushed unconditionally, since no
				// earlier cell covered them.
				if (ty > 0 && (solution.blocks[tx][ty - 1][tz] & tVal) == col)
					coords.add((short) ((tx << 8) + ((ty - 1) << 4) + tz));
				if (ty < solution.dimension - 1 && (solution.blocks[tx][ty + 1][tz] & tVal) == col)
					coords.add((short) ((tx << 8) + ((ty + 1) << 4) + tz));
				if (tz > 0 && (solution.blocks[tx][ty][tz - 1] & tVal) == col)
					coords.add((short) ((tx << 8) + (ty << 4) + (tz - 1)));
				if (tz < solution.dimension - 1 && (solution.blocks[tx][ty][tz + 1] & tVal) == col)
					coords.add((short) ((tx << 8) + (ty << 4) + (tz + 1)));
			}
		}

		return blocksRemoved;
	}
	
	/**
	 * Returns the raw stored value; a block carrying FLAG_COLLAPSE comes back negative because the
	 * byte is sign-extended.
	 */
	public int getVoxelAt(int x, int y, int z) {
		return solution.blocks[x][y][z];
	}

	public boolean isNotCollapsing() {
		return !collapsing;
	}

	/**
	 * Flags every occupied block, then clears the flag across the region connected to the anchor
	 * specialNodes[6], so only blocks detached from it stay flagged. If any remain, collapsing
	 * starts and each one is queued in collapseList. If the anchor cell itself is empty, nothing
	 * is cleared and every block is queued to fall.
	 */
	private void markForCollapse() {

		int sx = solution.specialNodes[6].getX();
		int sy = solution.specialNodes[6].getY();
		int sz = solution.specialNodes[6].getZ();

		int tempCount = 0;

		for (int x = 0; x < side - 1; x++) {
			for (int y = 0; y < side - 1; y++) {
				for (int z = 0; z < side - 1; z++) {

					if (solution.blocks[x][y][z] != 0) {
						solution.blocks[x][y][z] |= FLAG_COLLAPSE;
						tempCount++;
					}
				}
			}
		}

		// Number of blocks still attached to the anchor.
		int markedCount = blockCount(sx, sy, sz, SCAN_TAG_COLLAPSE_CLEAR);

		if (tempCount - markedCount != 0) // has marked blocks and they are free
											// to fall
		{
			collapsing = true;

			for (int x = 0; x < side - 1; x++) {
				for (int y = 0; y < side - 1; y++) {
					for (int z = 0; z < side - 1; z++) {

						if ((solution.blocks[x][y][z] & FLAG_COLLAPSE) != 0) {
							collapseList.add((short) ((x << 8) + (y << 4) + z));
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only for game 3. The game ends, with gameOverTime stamped, if any of specialNodes 0 to
	 * 5 no longer holds 7; otherwise the score follows cubesLeft.
	 */
	private void checkGameOver() {
		if (!gameOver) {
			
			switch (game) {
			
				case 3:
					for (int n = 0; n < 6; n++) {
						if (solution.blocks[solution.specialNodes[n].getX()][solution.specialNodes[n].getY()][solution.specialNodes[n].getZ()] != 7) {
							setTitleLine(Activity3D.TITLE_GAME_OVER, solution.score, 0);
							gameOver = true;
							break;
						}
					}
					
					if (gameOver)
						gameOverTime = System.currentTimeMillis();
					
					if (!gameOver)
						solution.score = solution.cubesLeft;
					
					break;
			}
		}
	}
	
	/**
	 * Posts a message through the UI handler: what is a TITLE_ code, and arg1 and arg2 are the
	 * numbers it shows.
	 */
	public void setTitleLine(int what, int arg1, int arg2) {
		uiHandler.sendMessage(Message.obtain(uiHandler, what, arg1, arg2));
	}

	/**
	 * Replaces the grid with resultBlocks and redraws it.
	 */
	public void showSolution() {
		for (int x = 0; x < solution.dimension; x++) {
			for (int y = 0; y < solution.dimension; y++) {
				for (int z = 0; z < solution.dimension; z++) {
					solution.blocks[x][y][z] = solution.resultBlocks[x][y][z];
				}
			}
		}

		setMultiVoxel();
		updateTexture();

		setTitleLine(Activity3D.TITLE_SOLUTION_SHOWN, 0, 0);
	}

	/**
	 * The flag is cleared first, so one request produces one capture.
	 */
	private void screenShot() {
		takeScreenShot = false;
		FileOps.writeScreenShot(gl, viewW, viewH);
	}

	/**
	 * A finished game drops its save; otherwise the current state is saved and the UI is told the
	 * game is suspended.
	 */
	public void saveGame() {
		if (gameOver) {
			FileOps.clearSave(game, veContext);
		} else {
			FileOps.save(game, solution, veContext);
			setTitleLine(Activity3D.TITLE_GAME_SUSPENDED, 0, 0);
		}
	}
	
	public void setDoodleColour(byte col) {
		doodleColour = col;
	}
	
	/**
	 * Takes effect only when zoomMode and pickType are both 1. It flips zoom and records the tap
	 * that the next lookAt centres on.
	 */
	public void toggleZoom(float x, float y) {
		if (zoomMode == 1 && pickType == 1) { //handle toggle
			if (zoom)
				zoom = false;
			else
				zoom = true;

			zoomX = x;
			zoomY = y;
		}
	}
}
