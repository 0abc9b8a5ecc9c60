/*
 * Runs a VoxelEngine on a StandInGL proxy and checks three things. onPick must decode a screen
 * colour back into a cell and a face direction, and black must decode to nothing hit.
 * removeColourChunk must take only same-colour cells joined face to face. growEmptySpace must eat
 * only regions of the chosen colour that touch an empty cell, counting one move only when
 * something is eaten.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gpu.StandInGL;

@RunWith(RobolectricTestRunner.class)
public class VoxelEngineTest {

	private final StandInGL gl = new StandInGL();

	/**
	 * The surface is created and sized before any pick, and the 100 by 100 size holds both the
	 * filled rectangle and the pick point at 50, 50.
	 */
	private VoxelEngine engine(int game, int level) {
		VoxelEngine engine = new VoxelEngine(RuntimeEnvironment.getApplication(), level,
				new Handler(Looper.getMainLooper()), 1, 1, 0, game);
		engine.surfaceCreated(gl.gl);
		engine.sizeChanged(100, 100);
		return engine;
	}

	private static void clear(Solution s) {
		// Sets every block to 0 so that a test places only the cells it needs; cubesLeft is then
		// set by hand to match.
		s.blocks = new byte[s.dimension][s.dimension][s.dimension];
	}

	@Test
	public void thePickColourDecodesToTheCellAndFace() {
		VoxelEngine engine = engine(4, 0);
		int[][] cells = { { 0, 0, 0 }, { 13, 7, 5 }, { 6, 12, 10 } };
		for (int[] c : cells) {
			for (int dir = 0; dir < 6; dir++) {
				// The whole screen gets the cell's pick colour with the direction shifted left by
				// 3 ORed in, so each of the six directions must decode separately.
				gl.fill(0, 0, 100, 100, engine.makePickColour(c[0], c[1], c[2]) | dir << 3);
				Voxel v = engine.onPick(50, 50, false);
				assertEquals(c[0], v.getX());
				assertEquals(c[1], v.getY());
				assertEquals(c[2], v.getZ());
				assertEquals(dir, v.getDir());
			}
		}
		// Black is nothing hit.
		gl.fill(0, 0, 100, 100, 0xFF000000);
		assertNull(engine.onPick(50, 50, false));
	}

	@Test
	public void aRegionIsTheTouchedColourJoinedFaceToFace() {
		VoxelEngine engine = engine(1, 30);
		Solution s = engine.solution;
		clear(s);
		// An L of colour 1, a colour 1 block touching it only at an edge, and a colour 2 neighbour.
		s.blocks[1][1][1] = s.blocks[2][1][1] = s.blocks[2][2][1] = s.blocks[2][2][2] = 1;
		s.blocks[3][3][2] = 1;
		s.blocks[1][2][1] = 2;
		s.cubesLeft = 6;
		// Starting from (2,2,1), the four chained colour-1 cells go, so 6 - 4 leaves cubesLeft at
		// 2. The cell at (3,3,2) meets them only at an edge and stays.
		assertEquals(4, engine.removeColourChunk(2, 2, 1));
		assertEquals(2, s.cubesLeft);
		assertEquals(0, s.blocks[1][1][1] | s.blocks[2][1][1] | s.blocks[2][2][2]);
		assertEquals(1, s.blocks[3][3][2]);
		assertEquals(2, s.blocks[1][2][1]);
	}

	@Test
	public void colourMunchEatsOnlyRegionsThatMeetEmptySpace() {
		VoxelEngine engine = engine(2, 30);
		Solution s = engine.solution;
		for (int x = 0; x < s.dimension; x++)
			for (int y = 0; y < s.dimension; y++)
				for (int z = 0; z < s.dimension; z++)
					s.blocks[x][y][z] = 3;
		// Only (0,0,0) is empty, so it is the one cell that eating can spread from.
		s.blocks[0][0][0] = 0;
		// The colour-1 pair touches the empty cell through (1,0,0), so both cells go.
		s.blocks[1][0][0] = s.blocks[1][1][0] = 1;
		// This colour-1 cell is walled in by colour 3 and stays, which shows that matching the
		// colour alone is not enough.
		s.blocks[3][3][3] = 1;
		s.cubesLeft = 124;
		s.score = 0;
		// Eating 2 blocks takes cubesLeft from 124 to 122 and counts a single move.
		engine.growEmptySpace((byte) 1);
		assertEquals(0, s.blocks[1][0][0] | s.blocks[1][1][0]);
		assertEquals(1, s.blocks[3][3][3]);
		assertEquals(122, s.cubesLeft);
		assertEquals(1, s.score);
		// Nothing eaten, no move counted.
		engine.growEmptySpace((byte) 5);
		assertEquals(1, s.score);
	}
}
