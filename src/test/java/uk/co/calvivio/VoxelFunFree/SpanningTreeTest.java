/*
 * Taps plain blocks in Spanning Tree level 1 until the game ends, and draws frames while blocks
 * are falling. It checks that some blocks fell, that the title becomes "Game over" and later shows
 * the solution, and that the board then equals the result blocks.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpanningTreeTest {

	@Test
	public void cutOffBlocksFallAndALostWhiteEndsTheGameWithTheSolution() throws Exception {
		GameRun run = new GameRun(SpanningTreeActivity.class, R.id.game1Button);
		Solution s = run.engine.solution;
		assertEquals("Spanning Tree blocks left: " + s.cubesLeft, run.title());
		boolean fell = false;
		// Taps happen only while nothing is collapsing; the 2000-frame cap ends the loop if the
		// game never finishes.
		for (int frames = 0; !run.engine.gameOver && frames < 2000; frames++) {
			if (run.engine.isNotCollapsing()) {
				int[] cell = plainBlock(s);
				run.tap(cell[0], cell[1], cell[2], 0);
				// A tapped block's low three bits are cleared at once, before any frame is drawn.
				assertEquals(0, s.blocks[cell[0]][cell[1]][cell[2]] & 7);
			} else {
				fell = true;
				run.frame();
			}
		}
		assertTrue(fell);
		assertTrue(run.engine.gameOver);
		assertEquals("Game over", run.title());
		// The solution shows a few seconds on.
		Thread.sleep(2100);
		// The delay runs on the wall clock, so the test sleeps before drawing one more frame.
		run.frame();
		assertEquals("Spanning Tree: the solution", run.title());
		for (int x = 0; x < s.dimension; x++)
			for (int y = 0; y < s.dimension; y++)
				assertArrayEquals(s.resultBlocks[x][y], s.blocks[x][y]);
	}

	/**
	 * Treats low bits 1 to 5 as a plain block; 0 is empty, and 6 and 7 are passed over. The cells
	 * are scanned with x outermost.
	 */
	private static int[] plainBlock(Solution s) {
		for (int x = 0; x < s.dimension; x++)
			for (int y = 0; y < s.dimension; y++)
				for (int z = 0; z < s.dimension; z++)
					if ((s.blocks[x][y][z] & 7) != 0 && (s.blocks[x][y][z] & 7) < 6)
						return new int[] { x, y, z };
		return null;
	}
}
