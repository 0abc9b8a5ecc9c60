/*
 * Plays Find White level 1. One tap on a colour-2 block removes a region and counts a move, then a
 * tap on the magnetic block (value 6) ends the game. The game reports a score of one, ignores
 * later taps and leaves no save behind.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindWhiteTest {

	@Test
	public void aTapRemovesARegionAndTheMagneticBlockEndsTheGame() {
		GameRun run = new GameRun(FindWhiteActivity.class, R.id.game1Button);
		assertEquals("Find White moves: 0", run.title());
		int[] plain = run.find(2);
		int left = run.engine.solution.cubesLeft;
		run.tap(plain[0], plain[1], plain[2], 0);
		assertEquals(0, run.engine.solution.blocks[plain[0]][plain[1]][plain[2]]);
		assertTrue(run.engine.solution.cubesLeft < left);
		assertEquals("Find White moves: 1", run.title());

		int[] magnet = run.find(6);
		run.tap(magnet[0], magnet[1], magnet[2], 3);
		assertEquals("Game over", run.title());
		assertTrue(run.result().getBooleanExtra("game_over", false));
		// The ending tap on the magnetic block adds no move, so the score is the single move made
		// before it.
		assertEquals(1, run.result().getIntExtra("score", -1));
		// A further tap is dropped.
		int[] other = run.find(3);
		run.tap(other[0], other[1], other[2], 0);
		assertEquals(3, run.engine.solution.blocks[other[0]][other[1]][other[2]]);
		// A finished game leaves no save.
		run.leave();
		// A result of -1 from getSavedLevel means no saved game exists for game type 1.
		assertEquals(-1, FileOps.getSavedLevel(1, run.levelScreen.get()));
		assertFalse(run.levelScreen.get().resume.isShown());
	}
}
