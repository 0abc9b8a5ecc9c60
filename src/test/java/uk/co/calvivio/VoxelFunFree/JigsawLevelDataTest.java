/*
 * Builds every jigsaw level, 1 to 30 plus 97, 98 and 99, each on a fresh renderer and GL, and taps
 * to break the model apart. It then checks that every filled cell belongs to exactly one chunk and
 * that no chunk leaves the grid. Both the filled cells and the chunk sizes must add up to the size
 * of the target shape.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gpu.StandInGL;

@RunWith(RobolectricTestRunner.class)
public class JigsawLevelDataTest {

	@Test
	public void everyLevelBreaksIntoChunksThatKeepTheWholeShapeOnTheGrid() {
		Context context = RuntimeEnvironment.getApplication();
		int[] levels = new int[33];
		for (int n = 0; n < 30; n++)
			levels[n] = n + 1;
		levels[30] = 97;
		levels[31] = 98;
		levels[32] = 99;
		for (int level : levels) {
			JigsawRenderer renderer = new JigsawRenderer(context, level, new Handler(Looper.getMainLooper()), 1, 1, 0,
					(Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
			StandInGL gl = new StandInGL();
			renderer.onSurfaceCreated(gl.gl, null);
			renderer.onSurfaceChanged(gl.gl, 100, 100);
			renderer.onDrawFrame(gl.gl);
			// The tap at the view centre is picked on the next frame, and one more frame follows,
			// as in JigsawTest, before the scattered chunks are checked.
			renderer.setFire(50, 50);
			renderer.onDrawFrame(gl.gl);
			renderer.onDrawFrame(gl.gl);

			Solution s = GameRun.engineOf(renderer).solution;
			int shape = 0, filled = 0, inChunks = 0;
			for (int x = 0; x < s.dimension; x++)
				for (int y = 0; y < s.dimension; y++)
					for (int z = 0; z < s.dimension; z++) {
						if (s.resultBlocks[x][y][z] != 0)
							shape++;
						if (s.blocks[x][y][z] == 0)
							continue;
						filled++;
						// Every chunk is counted rather than stopping at the first owner, so two
						// chunks claiming one cell fail the check.
						int owners = 0;
						for (Chunk chunk : s.chunks)
							if (chunk.isMember(new Coordinate3D(x, y, z)))
								owners++;
						assertEquals("level " + level + " cell " + x + "," + y + "," + z, 1, owners);
					}
			for (Chunk chunk : s.chunks) {
				assertEquals("level " + level, false, chunk.isPartlyOffScreen());
				inChunks += chunk.getSize();
			}
			// Equal counts of target cells, filled cells and chunk cells, together with one owner
			// per filled cell, mean no cell was lost or duplicated in the break-up.
			assertEquals("level " + level, shape, filled);
			assertEquals("level " + level, shape, inChunks);
		}
	}
}
