package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The saved games, the score files and the level images as SolutionFactory loads them.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelFilesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static int count(Solution s, byte[][][] blocks, int value) {
		int n = 0;
		for (int x = 0; x < s.dimension; x++)
			for (int y = 0; y < s.dimension; y++)
				for (int z = 0; z < s.dimension; z++)
					if (value == -1 ? blocks[x][y][z] != 0 : blocks[x][y][z] == value)
						n++;
		return n;
	}

	@Test
	public void aSavedGameReadsBackWithItsLevelScoreAndBoard() {
		// Find White's level button 5 loads level image 26, and the save keeps the button's number.
		Solution s = SolutionFactory.loadExistingSolution(context, 5, null, 1);
		assertEquals(26, s.level);
		s.score = 42;
		// Bit 0x80 set over colour 5, to show that only the colour is saved.
		s.blocks[1][2][0] = (byte) (0x80 | 5);
		FileOps.save(1, s, context);
		assertEquals(5, FileOps.getSavedLevel(1, context));
		// The first eight characters are the level button in two digits and the score in six: 05
		// and 000042.
		assertEquals("05000042", FileOps.load(1, context).substring(0, 8));

		// RESTORE_LEVEL loads the saved game, not a level image.
		Solution loaded = SolutionFactory.loadExistingSolution(context, SolutionFactory.RESTORE_LEVEL, null, 1);
		assertEquals(26, loaded.level);
		assertEquals(42, loaded.score);
		// The collapse flag is not saved.
		s.blocks[1][2][0] = 5;
		for (int x = 0; x < s.dimension; x++)
			for (int y = 0; y < s.dimension; y++)
				assertArrayEquals(s.blocks[x][y], loaded.blocks[x][y]);

		// Other games keep the level as it is; clearing leaves no save.
		s.level = 7;
		FileOps.save(3, s, context);
		assertEquals(7, FileOps.getSavedLevel(3, context));
		FileOps.clearSave(3, context);
		assertEquals(-1, FileOps.getSavedLevel(3, context));
	}

	@Test
	public void scoresArePaddedToThirtyLevelsAndReadBack() {
		ArrayList<String> none = FileOps.loadScores(2, context);
		assertEquals(30, none.size());
		// A level never played reads as Not attempted.
		assertEquals("Not attempted", none.get(29));
		// ScoreActivity saves all thirty, and they read back as they were.
		none.set(0, "4");
		none.set(29, "9");
		FileOps.saveScores(2, none, context);
		assertEquals(none, FileOps.loadScores(2, context));
	}

	@Test
	public void eachGameLoadsTheLevelImageByItsOwnRules() {
		// Find White: the whites become colour 1, the magnetic block stays.
		Solution findWhite = SolutionFactory.loadExistingSolution(context, 1, null, 1);
		assertEquals(14, findWhite.dimension);
		assertEquals(0, count(findWhite, findWhite.blocks, 7));
		assertEquals(1, count(findWhite, findWhite.blocks, 6));

		// Colour Munch: whites and magnet become colour 1, and the far corner is emptied.
		Solution munch = SolutionFactory.loadExistingSolution(context, 1, null, 2);
		int last = munch.dimension - 1;
		assertEquals(0, munch.blocks[last][last][last]);
		assertEquals(0, count(munch, munch.blocks, 6) + count(munch, munch.blocks, 7));
		// cubesLeft counts every non-empty cell.
		assertEquals(count(munch, munch.blocks, -1), munch.cubesLeft);

		// Spanning Tree: the whites and the magnet are the special nodes; the target isn't counted.
		Solution tree = SolutionFactory.loadExistingSolution(context, 1, null, 3);
		assertEquals(5, tree.dimension);
		for (int n = 0; n < 7; n++) {
			Coordinate3D c = tree.specialNodes[n];
			// The first six nodes hold value 7 (white) and the last holds 6 (the magnet), on both
			// boards.
			assertEquals(n < 6 ? 7 : 6, tree.blocks[c.getX()][c.getY()][c.getZ()]);
			assertEquals(n < 6 ? 7 : 6, tree.resultBlocks[c.getX()][c.getY()][c.getZ()]);
		}
		// cubesLeft is the board's block count minus the target's.
		assertEquals(count(tree, tree.blocks, -1) - count(tree, tree.resultBlocks, -1), tree.cubesLeft);
		assertTrue(tree.cubesLeft > 0);
	}
}
