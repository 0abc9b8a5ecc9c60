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
		File games = new File("/sdcard/VoxelFun_free/games");
		games.mkdirs();
		for (File f : games.listFiles())
			f.delete();
		Solution tree = SolutionFactory.loadExistingSolution(context, 1, null, 3);
		FileOps.writeSolutionFile(tree);

		File[] written = games.listFiles();
		assertEquals(1, written.length);
		assertTrue(written[0].getName().startsWith("game-5-" + tree.colours + "-"));
		Bitmap image = BitmapFactory.decodeFile(written[0].getPath());
		Bitmap level = BitmapFactory.decodeResource(context.getResources(), R.drawable.span_level1);
		assertEquals(level.getWidth(), image.getWidth());
		assertEquals(level.getHeight(), image.getHeight());
		for (int x = 0; x < level.getWidth(); x++)
			for (int y = 0; y < level.getHeight(); y++)
				assertEquals(level.getPixel(x, y), image.getPixel(x, y));
	}
}
