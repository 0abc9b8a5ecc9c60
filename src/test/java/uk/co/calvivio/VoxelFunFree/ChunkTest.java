/*
 * Builds a jigsaw engine on level 1, clears its board and checks one Chunk end to end. The checks
 * cover adding and replacing cells, moving its origin, writing cells into the board, the
 * membership and collision tests, and its behaviour at the grid edge.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A jigsaw chunk's moves, hits and save text.
 */
@RunWith(RobolectricTestRunner.class)
public class ChunkTest {

	@Test
	public void aChunkMovesHitsAndDumpsItsCells() {
		VoxelEngine engine = new VoxelEngine(RuntimeEnvironment.getApplication(), 1,
				new Handler(Looper.getMainLooper()), 1, 1, 0, 5);
		Solution s = engine.solution;
		s.blocks = new byte[s.dimension][s.dimension][s.dimension];
		Chunk chunk = new Chunk(engine);
		assertEquals(Chunk.VOXEL_ADDED, chunk.addVoxel(0, 0, 0, 2));
		assertEquals(Chunk.VOXEL_ADDED, chunk.addVoxel(1, 0, 2, 3));
		// Adding at an offset the chunk already holds reports VOXEL_REPLACED and keeps the size at
		// two, but the colour becomes 1, as the board check below shows.
		assertEquals(Chunk.VOXEL_REPLACED, chunk.addVoxel(1, 0, 2, 1));
		assertEquals(2, chunk.getSize());
		chunk.move(3, 4, 5);
		// The dump begins with s and the origin as two-digit fields 03 04 05, and it ends with e.
		assertEquals("s030405000102e", chunk.dump());

		chunk.display(false);
		// Cells land at origin plus offset: (0,0,0) plus (3,4,5) is [3][4][5] with colour 2, and
		// (1,0,2) plus (3,4,5) is [4][4][7] with the replaced colour 1.
		assertEquals(2, s.blocks[3][4][5]);
		assertEquals(1, s.blocks[4][4][7]);
		assertTrue(chunk.isMember(new Coordinate3D(4, 4, 7)));
		assertFalse(chunk.isMember(new Coordinate3D(4, 4, 5)));
		// Shown, it hits its own cells; hidden, only others'.
		assertTrue(chunk.intersects());
		chunk.hide(false);
		assertEquals(0, s.blocks[4][4][7]);
		assertFalse(chunk.intersects());
		// After a step of +1 in x the origin is (5,4,5), so the offset (1,0,2) cell lands on this
		// foreign block at [5][4][7].
		s.blocks[5][4][7] = 6;
		chunk.moveRelative(1, 0, 0);
		assertTrue(chunk.intersects());

		// Off the grid: partly off screen, and off-grid cells never hit or show.
		chunk.move(s.dimension - 1, 0, 0);
		// With the origin at dimension-1, the offset x of 1 lies past the grid, yet display still
		// writes the in-grid cell at [dimension-1][0][0].
		assertTrue(chunk.isPartlyOffScreen());
		chunk.display(false);
		assertEquals(2, s.blocks[s.dimension - 1][0][0]);
		chunk.move(0, 0, 0);
		assertFalse(chunk.isPartlyOffScreen());
	}
}
