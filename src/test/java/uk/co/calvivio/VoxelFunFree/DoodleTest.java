/*
 * Starts a new doodle, picks blue and then erase from the menu, and checks that taps add a block
 * beside the tapped face or clear the tapped cell. It also checks that the doodle survives leaving
 * and resuming.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DoodleTest {

	@Test
	public void theMenuPicksAColourAndTapsAddOrEraseBlocks() {
		GameRun run = new GameRun(DoodleActivity.class, R.id.newButton);
		Solution s = run.engine.solution;
		assertEquals("Doodle", run.title());
		// The new doodle's centre cube fills 6 to 7 on each axis.
		run.game.get().onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals("Doodle: blue", run.title());
		// Blue is value 4, so tapping face 0 (+x) of [7][7][7] adds a 4 at [8][7][7], and face 5
		// (-z) of [6][6][6] adds one at [6][6][5].
		run.tap(7, 7, 7, 0);
		assertEquals(4, s.blocks[8][7][7]);
		run.tap(6, 6, 6, 5);
		assertEquals(4, s.blocks[6][6][5]);
		run.game.get().onOptionsItemSelected(new RoboMenuItem(7));
		assertEquals("Doodle: erase", run.title());
		// In erase mode the tapped cell [6][6][5] itself is cleared, not the neighbour beyond face
		// 1.
		run.tap(6, 6, 5, 1);
		assertEquals(0, s.blocks[6][6][5]);

		run.leave();
		assertTrue(run.levelScreen.get().resume.isShown());
		run.press(R.id.resumeButton);
		assertEquals(4, run.engine.solution.blocks[8][7][7]);
		assertEquals(0, run.engine.solution.blocks[6][6][5]);
	}
}
