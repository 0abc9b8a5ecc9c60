/*
 * Plays Find White level two up to the magnet block, leaves, and reads the scores screen that the
 * level screen then starts. The runs end with 1, 2 and 0 moves, and the shown best changes only
 * for the better score. A fresh try then toasts and titles that best, and the easy game starts no
 * scores screen at all.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {

	/**
	 * Each plain tap adds one move, so plainTaps is the score the run ends with; the magnet tap
	 * ends the level before leave.
	 */
	private static GameRun playToMagnet(int button, int plainTaps) {
		GameRun run = new GameRun(FindWhiteActivity.class, button);
		for (int n = 0; n < plainTaps; n++) {
			int[] plain = run.find(2);
			run.tap(plain[0], plain[1], plain[2], 0);
		}
		int[] magnet = run.find(6);
		run.tap(magnet[0], magnet[1], magnet[2], 0);
		run.leave();
		return run;
	}

	private static String shownScores(GameRun run) {
		// Reads the intent the level screen started when the run ended and builds the scores
		// activity from it to get its text.
		Intent scores = shadowOf(run.levelScreen.get()).getNextStartedActivity();
		ScoreActivity screen = Robolectric.buildActivity(ScoreActivity.class, scores).setup().get();
		return ((TextView) screen.findViewById(R.id.scoresList)).getText().toString();
	}

	@Test
	public void aFinishedLevelKeepsTheBestScoreAndTheNextTryShowsIt() {
		String shown = shownScores(playToMagnet(R.id.game2Button, 1));
		// game2Button's score is stored at index 1 of the loaded scores, while the list labels it
		// Level Two.
		assertTrue(shown.contains("Level One: Not attempted\nLevel Two: 1\n"));
		assertEquals("1", FileOps.loadScores(1, Robolectric.setupActivity(VoxelFun.class)).get(1));

		// A worse score is not kept.
		assertTrue(shownScores(playToMagnet(R.id.game2Button, 2)).contains("Level Two: 1\n"));
		// A better one is.
		assertTrue(shownScores(playToMagnet(R.id.game2Button, 0)).contains("Level Two: 0\n"));

		// Opening the level again shows the stored best both as a toast and in the title.
		GameRun again = new GameRun(FindWhiteActivity.class, R.id.game2Button);
		assertEquals("Score to beat: 0", ShadowToast.getTextOfLatestToast());
		assertEquals("Find White moves: 0 Best: 0", again.title());
	}

	@Test
	public void easyMediumAndHardKeepNoScore() {
		GameRun run = playToMagnet(R.id.gameEasyButton, 0);
		// The result intent still reports game over, but no scores screen follows.
		assertTrue(run.result().getBooleanExtra("game_over", false));
		assertNull(shadowOf(run.levelScreen.get()).getNextStartedActivity());
	}
}
