/*
 * Checks that writing a loaded solution gives one image file that matches the level's drawable
 * pixel for pixel. It also checks that the file name starts with the size, the colour count and
 * the number of solution blocks. The expected pixels are rebuilt from the solution's blocks and
 * result blocks, then compared with both the written file and the resource.
 */
package uk.co.calvivio.VoxelFunFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PuzzleExportTest {

	@Test
	public void aSolutionIsWrittenAsTheLevelImageItCameFrom() {
		Context context = RuntimeEnvironment.getApplication();
		// The folder is emptied and then removed, so that listFiles afterwards sees only the file
		// this run writes. The files go first because delete does not remove a directory that
		// still has files in it.
		File games = new File("/sdcard/VoxelFun_free/games");
		if (games.exists())
			for (File f : games.listFiles())
				f.delete();
		games.delete();
		Solution tree = SolutionFactory.loadExistingSolution(context, 1, null, 3);
		FileOps.writeSolutionFile(tree);

		File[] written = games.listFiles();
		assertEquals(1, written.length);
		Bitmap image = BitmapFactory.decodeFile(written[0].getPath());
		Bitmap level = BitmapFactory.decodeResource(context.getResources(), R.drawable.span_level1);
		assertEquals(level.getWidth(), image.getWidth());
		assertEquals(level.getHeight(), image.getHeight());
		int solutionBlocks = 0;
		for (int z = 0; z < 5; z++)
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 5; x++) {
					int block = tree.blocks[x][y][z];
					// Cells that are part of the result get full intensity 0xff and all others get
					// half intensity 0x80; solutionBlocks counts the full ones for the file name.
					int on = tree.resultBlocks[x][y][z] != 0 ? 0xff : 0x80;
					solutionBlocks += on == 0xff ? 1 : 0;
					// Bits 0, 1 and 2 of the block value switch on red, green and blue. For
					// example, block 5 in a result cell gives 0xffff00ff, and outside the result
					// it gives 0xff800080.
					int pixel = 0xff000000 | (on * (block & 1)) << 16 | (on * (block >> 1 & 1)) << 8
							| on * (block >> 2 & 1);
					// The z layers sit side by side, so cell (x, y, z) is read at column z*5+x and
					// row y; columns run from 0 to 24.
					assertEquals(pixel, image.getPixel(z * 5 + x, y));
					assertEquals(level.getPixel(z * 5 + x, y), pixel);
				}
		assertTrue(written[0].getName().startsWith("game-5-" + tree.colours + "-" + solutionBlocks + "-"));
	}
}
