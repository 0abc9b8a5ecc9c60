/*
 * Makes one tap in Find White level 5, leaves, and presses resume on the level screen. It then
 * checks that the level, the move count of 1, the title and every row of blocks come back as they
 * were before leaving.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveResumeTest {

	@Test
	public void leavingSavesAndResumeRestoresLevelScoreAndBoard() {
		GameRun run = new GameRun(FindWhiteActivity.class, R.id.game5Button);
		int[] plain = run.find(3);
		run.tap(plain[0], plain[1], plain[2], 0);
		Solution before = run.engine.solution;
		// before keeps the solution reference from before leaving, so each field can be compared
		// with the solution that resume produces.
		run.leave();
		assertTrue(run.levelScreen.get().resume.isShown());

		run.press(R.id.resumeButton);
		Solution after = run.engine.solution;
		assertEquals(before.level, after.level);
		assertEquals(1, after.score);
		// The tap made before leaving is the one move in the title and in score.
		assertEquals("Find White moves: 1", run.title());
		for (int x = 0; x < before.dimension; x++)
			for (int y = 0; y < before.dimension; y++)
				assertArrayEquals(before.blocks[x][y], after.blocks[x][y]);
		// Scores stay indexed by the level that was saved.
		assertEquals(5, run.levelScreen.get().level);
	}
}
