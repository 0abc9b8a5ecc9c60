/*
 * Plays a jigsaw level from the spinning model through the breaking tap, then rebuilds the model
 * by moving every chunk back to its starting origin. It finds a chunk that cannot move and one
 * that can, then taps each: the blocked push vibrates and changes nothing, while the free push
 * moves the chunk one step and scores a move. Leaving and resuming restores the chunks and the
 * score, and pushing the loose chunk back home ends the game with a score of two.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JigsawTest {

	/**
	 * STEPS[dir] is the unit vector of face dir, 0 to 5 for +x, +y, +z, -x, -y, -z; dir and (dir +
	 * 3) % 6 are opposite faces.
	 */
	private static final int[][] STEPS = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { -1, 0, 0 }, { 0, -1, 0 }, { 0, 0, -1 } };

	private static int[] origin(Chunk chunk) {
		return new int[] { chunk.getOx(), chunk.getOy(), chunk.getOz() };
	}

	/**
	 * A cell of the chunk; tapping its face dir pushes the chunk the other way.
	 */
	private static int[] cellOf(Solution s, Chunk chunk) {
		// Scans in x, then y, then z order and returns the first member cell, or null when no grid
		// cell belongs to the chunk.
		for (int x = 0; x < s.dimension; x++)
			for (int y = 0; y < s.dimension; y++)
				for (int z = 0; z < s.dimension; z++)
					if (chunk.isMember(new Coordinate3D(x, y, z)))
						return new int[] { x, y, z };
		return null;
	}

	/**
	 * Whether the chunk could move one step (the face it is pushed from is dir).
	 */
	private static boolean free(Chunk chunk, int dir) {
		// Hiding first keeps the chunk from colliding with its own cells. The trial step goes
		// against the pushed face, and the chunk is stepped back and shown again, so the board is
		// left as it was found.
		chunk.hide(false);
		chunk.moveRelative(-STEPS[dir][0], -STEPS[dir][1], -STEPS[dir][2]);
		boolean free = !chunk.isPartlyOffScreen() && !chunk.intersects();
		chunk.moveRelative(STEPS[dir][0], STEPS[dir][1], STEPS[dir][2]);
		chunk.display(false);
		return free;
	}

	@Test
	public void theModelBreaksApartAndPushesRebuildIt() {
		GameRun run = new GameRun(JigsawActivity.class, R.id.game4Button);
		Solution s = run.engine.solution;
		assertEquals("Tap to start", ShadowToast.getTextOfLatestToast());
		// The model spins until a tap breaks it apart.
		float[] still = run.gl.modelview.clone();
		run.frame();
		assertFalse(Arrays.equals(still, run.gl.modelview));
		// The origins taken before the breaking tap are the home positions where the model is
		// whole.
		int[][] home = new int[s.chunks.size()][];
		for (int n = 0; n < home.length; n++)
			home[n] = origin(s.chunks.get(n));
		// This tap starts the game, and the break-up shows as a changed origin in at least one
		// chunk.
		run.tap(0, 0, 0, 0);
		run.frame();
		assertEquals("Begin!", ShadowToast.getTextOfLatestToast());
		boolean moved = false;
		for (int n = 0; n < home.length; n++)
			moved |= !Arrays.equals(home[n], origin(s.chunks.get(n)));
		assertTrue(moved);

		// Put the chunks back where they were built, as a player would, then push one out and in.
		for (Chunk chunk : s.chunks)
			chunk.hide(true);
		// All chunks are hidden before any is moved, because hiding a chunk afterwards would clear
		// cells of another chunk already shown there.
		for (int n = 0; n < home.length; n++) {
			s.chunks.get(n).move(home[n][0], home[n][1], home[n][2]);
			s.chunks.get(n).display(true);
		}
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		Chunk blocked = null, loose = null;
		int blockedDir = 0, looseDir = 0;
		// Over all chunks and faces, the loop keeps the last free pair and the last blocked pair
		// it finds.
		for (Chunk chunk : s.chunks)
			for (int dir = 0; dir < 6; dir++)
				if (free(chunk, dir)) {
					loose = chunk;
					looseDir = dir;
				} else {
					blocked = chunk;
					blockedDir = dir;
				}

		int[] cell = cellOf(s, blocked);
		int[] before = origin(blocked);
		run.tap(cell[0], cell[1], cell[2], blockedDir);
		// A blocked push vibrates, leaves the origin as it was and scores nothing.
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(Arrays.toString(before), Arrays.toString(origin(blocked)));
		assertEquals(0, s.score);

		cell = cellOf(s, loose);
		before = origin(loose);
		run.tap(cell[0], cell[1], cell[2], looseDir);
		// The chunk moves one step against the tapped face, so its new origin is the old one minus
		// STEPS[looseDir].
		assertEquals(before[0] - STEPS[looseDir][0], loose.getOx());
		assertEquals(before[1] - STEPS[looseDir][1], loose.getOy());
		assertEquals(before[2] - STEPS[looseDir][2], loose.getOz());
		assertEquals("Jigsaw moves: 1", run.title());
		assertFalse(run.engine.gameOver);

		// Leaving saves the chunks, and Resume restores them.
		run.leave();
		// Resume loads new Chunk objects, so the loose chunk is found again by matching its
		// origin.
		run.press(R.id.resumeButton);
		s = run.engine.solution;
		assertEquals(home.length, s.chunks.size());
		for (Chunk chunk : s.chunks)
			if (Arrays.equals(origin(chunk), origin(loose)))
				loose = chunk;
		assertEquals(1, s.score);
		cell = cellOf(s, loose);
		// (looseDir + 3) % 6 is the opposite face, so this push moves the chunk by STEPS[looseDir]
		// back to its home and completes the model, making the score 2 for both moves.
		run.tap(cell[0], cell[1], cell[2], (looseDir + 3) % 6);
		assertTrue(run.engine.gameOver);
		assertEquals("Game over", run.title());
		assertEquals(2, run.result().getIntExtra("score", -1));
	}
}
