/*
 * Plays Colour Munch level 30 to the end by always tapping the first block that touches empty
 * space. After each tap it checks that the move count in the title rises and that every block of
 * that colour which met space is gone. The final score must equal the number of taps.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColourMunchTest {

	@Test
	public void tapsEatTheTouchedColourUntilTheBoardIsEmpty() {
		GameRun run = new GameRun(ColourMunchActivity.class, R.id.game30Button);
		Solution s = run.engine.solution;
		int moves = 0;
		while (!run.engine.gameOver) {
			ArrayList<int[]> open = meetingSpace(s, -1);
			int[] cell = open.get(0);
			// This list is computed before the tap, because the tap empties those cells and
			// changes which blocks meet space.
			ArrayList<int[]> eaten = meetingSpace(s, s.blocks[cell[0]][cell[1]][cell[2]]);
			run.tap(cell[0], cell[1], cell[2], 0);
			moves++;
			// Once the game ends the title becomes Game over, so the move count is checked only
			// while play goes on.
			if (!run.engine.gameOver)
				assertEquals("Colour Munch moves: " + moves, run.title());
			for (int[] c : eaten)
				assertEquals(0, s.blocks[c[0]][c[1]][c[2]]);
		}
		assertEquals(0, s.cubesLeft);
		assertEquals("Game over", run.title());
		assertEquals(moves, run.result().getIntExtra("score", -1));
	}

	/**
	 * The blocks of a colour (any colour for -1) that meet empty space.
	 */
	static ArrayList<int[]> meetingSpace(Solution s, int colour) {
		// Only the face neighbours inside the grid are tested, so a block on the outer boundary
		// does not meet space merely by lying on the edge.
		ArrayList<int[]> cells = new ArrayList<int[]>();
		int d = s.dimension;
		for (int x = 0; x < d; x++)
			for (int y = 0; y < d; y++)
				for (int z = 0; z < d; z++)
					if (s.blocks[x][y][z] != 0 && (colour == -1 || s.blocks[x][y][z] == colour)
							&& ((x > 0 && s.blocks[x - 1][y][z] == 0) || (y > 0 && s.blocks[x][y - 1][z] == 0)
							|| (z > 0 && s.blocks[x][y][z - 1] == 0) || (x < d - 1 && s.blocks[x + 1][y][z] == 0)
							|| (y < d - 1 && s.blocks[x][y + 1][z] == 0) || (z < d - 1 && s.blocks[x][y][z + 1] == 0)))
						cells.add(new int[] { x, y, z });
		return cells;
	}
}
