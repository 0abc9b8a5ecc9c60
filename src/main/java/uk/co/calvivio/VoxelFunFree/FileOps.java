package uk.co.calvivio.VoxelFunFree;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class FileOps {
	/// Generic file operations class. All static methods.

	private static final String SOURCE_FILE_NAME = "VoxelFun-1.2.0.zip";
	private static final String SD_ROOT_DIRECTORY = "/sdcard/VoxelFun_free";

	private static boolean checkRootExists() {
		/// Check that the root file exists on sdcard.

		File root = new File(SD_ROOT_DIRECTORY);

		// Create directory if it doesn't exist.
		if (!root.exists())
			return root.mkdir();
		else
			return true;
	}

	public static void writeSolutionFile(Solution solution) {
		/// Write the solution to file as a PNG.

		int numResultBlocks = 0;

		// Pixels are laid out as dimension slices side by side, so a 4-cube gives a 16x4 image
		// with pixel (z*4+x, y) for block (x,y,z).
		Bitmap solutionBitmap = Bitmap.createBitmap(solution.dimension *
				solution.dimension, solution.dimension, Bitmap.Config.ARGB_8888);
		for (int z = 0; z < solution.dimension; z++)
			for (int y = 0; y < solution.dimension; y++)
				for (int x = 0; x < solution.dimension; x++) {
					// Bits 0, 1 and 2 of a block give red, green and blue; higher bits are ignored
					// here.
					int r = solution.blocks[x][y][z] & 1;
					int g = (solution.blocks[x][y][z] >> 1) & 1;
					int b = (solution.blocks[x][y][z] >> 2) & 1;
					// Opaque alpha component
					if (solution.resultBlocks[x][y][z] != 0) {
						// Fully on solution blocks
						numResultBlocks++;
						// Solution blocks use full 0xff channels; the others use half intensity
						// 0x80 so they appear faded.
						solutionBitmap.setPixel(z * solution.dimension + x, y,
								0xff000000 | 0x00ff0000 * r | 0x0000ff00 * g | 0x000000ff * b);
					} else {
						// Faded out for non-solution blocks
						solutionBitmap.setPixel(z * solution.dimension + x, y,
								0xff000000 | 0x00800000 * r | 0x00008000 * g | 0x00000080 * b);
					}
				}
		
		
		// Write solution image to file in root.
		// The file name carries dimension, colours, solution block count and a millisecond
		// timestamp; the games folder and its root are created first if missing.
		new File(SD_ROOT_DIRECTORY + "/games").mkdirs();
		// The stream is closed on a failure in compress or flush as well.
		try (FileOutputStream fos  = new FileOutputStream(SD_ROOT_DIRECTORY + "/games/game-" 
														 + solution.dimension + "-" 
														 + solution.colours + "-" 
														 + numResultBlocks + "-" 
														 + System.currentTimeMillis() + ".png")) {
			solutionBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeScreenShot(GL10 gl, int viewW, int viewH) {
		/// Grab a screenshot from the device as a PNG.

		// bitmap array of correct size
		int[] buf = new int[viewW * viewH];
		// glReadPixels fills bufTmp; buf receives the converted and flipped image, so both must
		// hold viewW*viewH ints.
		int[] bufTmp = new int[viewW * viewH];

		// Get pixels from current frame buffer
		IntBuffer ib = IntBuffer.wrap(bufTmp);
		ib.position(0);
		// Reads the current frame buffer, so this must run on the GL thread after drawing.
		gl.glReadPixels(0, 0, viewW, viewH, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				ib);

		// swap red and blue components into buf
		for (int y = 0; y < viewH; y++)
			for (int x = 0; x < viewW; x++) {
				int pix = bufTmp[y * viewW + x];
				// As little-endian ints the RGBA bytes read as ABGR; swapping bits 0-7 with 16-23
				// gives the ARGB that Bitmap expects.
				int blue = (pix >> 16) & 0xff;
				int red = (pix << 16) & 0xff0000;
				pix = (pix & 0xff00ff00) | red | (blue);
				// GL rows start at the bottom, so row y is written to row viewH-y-1 to flip the
				// image upright.
				buf[(viewH - y - 1) * viewW + x] = pix;
			}

		Bitmap screen = Bitmap.createBitmap(buf, viewW, viewH,
				Bitmap.Config.ARGB_8888);

		// Create root directory on sd card
		if (checkRootExists()) {
			// Write to file
			try (FileOutputStream fos = new FileOutputStream(SD_ROOT_DIRECTORY +
						"/screenshot-" + System.currentTimeMillis() + ".png")) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveScores(int game, ArrayList<String> scores, Context context) {
		/// Save the scores for the current game.

		String filename = getScoresFileNameFromGame(game);
		
		// Save score array in file
		StringBuffer scoreData = new StringBuffer();
		for (int n = 0; n < scores.size(); n++) {
			// One score per line; loadScores splits on newline to recover them.
			scoreData.append(scores.get(n) + "\n");
		}
		try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				FileWriter fw = new FileWriter(fos.getFD())) {
			fw.write(scoreData.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static ArrayList<String> loadScores(int game, Context context) {
		/// Load the scores for the current game.
		
		ArrayList<String> scores = new ArrayList<String>();
		// Only the first 500 chars are read, so 30 scores must fit in that; unread slots stay as
		// '\0' and end up in the last split entry.
		char[] buf = new char[501];

		String filename = getScoresFileNameFromGame(game);
		
		// Load in scores for this game
		try {
			FileInputStream fis = context.openFileInput(filename);
			FileReader fr = new FileReader(fis.getFD());
			// A single read may return fewer chars than the file holds.
			fr.read(buf, 0, 500);
			fr.close();
			fis.close();
		} catch (IOException e) {
			// No file found
			for (int n = 0; n < 30; n++) {
				scores.add(context.getString(R.string.not_attempted));
			}
			return scores;
		}
		
		String[] scoreValues = String.valueOf(buf).split("\n");
		// Always returns exactly 30 entries, padding with not attempted when the file has fewer
		// lines.
		for (int n = 0; n < 30; n++) {
			if (n < scoreValues.length)
				scores.add(scoreValues[n]);
			else
				scores.add(context.getString(R.string.not_attempted));
		}

		return scores;
	}

	public static void save(int game, Solution solution, Context context) {
		/// Save the game at the current level and restore button.

		String filename = getSaveFileNameFromGame(game);
		
		StringBuffer gameData = new StringBuffer();

		// Game state starts with the level number 
		// (with leading zero for single digits).
		String levelString;
		// Levels 97-99 and games other than 1 and 2 store the level as is; games 1 and 2 store the
		// value from reverseDifficultyMap.
		if((game != 1 && game != 2) || 
				solution.level == 97 ||
				solution.level == 98 ||
				solution.level == 99) {
			levelString = "0" + solution.level;
		}
		else {
			levelString = "0" + VoxelFun.reverseDifficultyMap(solution.level);
		}
		// The level is kept as exactly two digits: 7 becomes "07", 97 stays "97"; getSavedLevel
		// reads these two chars.
		gameData.append((levelString).substring(levelString.length() - 2));

		// Then the current score (with leading zeros for small numbers).
		String scoreString = "000000" + solution.score;
		// The score is kept as six digits, e.g. 42 becomes "000042"; scores above 999999 lose
		// their leading digits.
		gameData.append((scoreString).substring(scoreString.length() - 6));

		// Then the state array...
		for (int z = 0; z < solution.dimension; z++)
			for (int y = 0; y < solution.dimension; y++)
				for (int x = 0; x < solution.dimension; x++) {
					// ... mask out multipliers
					gameData.append(solution.blocks[x][y][z] & 0x07);
				}

		// Now any chunk data
		for (int n = 0; n < solution.chunks.size(); n++) {
			// Chunk dumps follow the block digits with no separator, so a reader must know the
			// block count from dimension.
			gameData.append(solution.chunks.get(n).dump());
		}

		try (FileOutputStream fos = context.openFileOutput(filename, 0);
				FileWriter fw = new FileWriter(fos.getFD())) {
			fw.write(gameData.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void clearSave(int game, Context context) {
		// Delete saved game
		String filename = getSaveFileNameFromGame(game);
		context.deleteFile(filename);
	}

	public static String load(int game, Context context) {
		/// Load a game from file. Return the data as a string.
		
		String text = null;
		char[] buf;

		String filename = getSaveFileNameFromGame(game);
		
		try {
			FileInputStream fis = context.openFileInput(filename);
			FileReader fr = new FileReader(fis.getFD());
			// should really read until -1 is encountered
			buf = new char[fis.available()];
			fr.read(buf, 0, fis.available());
			fr.close();
			fis.close();
		} catch (IOException e) {
			// Returns null when the save file cannot be opened or read.
			return text;
		}
		
		return String.valueOf(buf);
	}
	
	public static int getSavedLevel(int game, Context context) {
		/// Check if we have a saved game available for the given game.
		
		char[] buf = new char[2];

		String filename = getSaveFileNameFromGame(game);
		
		try {
			FileInputStream fis = context.openFileInput(filename);
			FileReader fr = new FileReader(fis.getFD());
			fr.read(buf, 0, 2);
			fr.close();
			fis.close();
		} catch (IOException e) {
			return -1;
		}
		
		// Parses the two-digit level prefix written by save; a file shorter than two chars or not
		// starting with digits throws NumberFormatException.
		return Integer.parseInt(String.valueOf(buf));		
	}

	private static String getScoresFileNameFromGame(int game) {
		/// Get the appropriate filename for the scores for the current game.
		
		String name = null;
		// Game types 1-5 only; any other value yields null.
		switch(game) {
		case 1:
			name = new String("findWhiteScores.txt");
			break;
		case 2:
			name = new String("colourMunchScores.txt");
			break;
		case 3:
			name = new String("spanningTreeScores.txt");
			break;
		case 4:
			name = new String("doodleScores.txt");
			break;
		case 5:
			name = new String("jigsawScores.txt");
			break;
		}

		return name;		
	}
	
	private static String getSaveFileNameFromGame(int game) {
		/// Get the appropriate filename for the saved game data.
		
		String name = null;
		// Same game numbering as getScoresFileNameFromGame; other values give null.
		switch(game) {
		case 1:
			name = new String("findWhiteSaveGame.txt");
			break;
		case 2:
			name = new String("colourMunchSaveGame.txt");
			break;
		case 3:
			name = new String("spanningTreeSaveGame.txt");
			break;
		case 4:
			name = new String("doodleSaveGame.txt");
			break;
		case 5:
			name = new String("jigsawSaveGame.txt");
			break;
		}

		return name;		
	}
	
	//Copy the Source zip from assets to sdcard 
	public static final void writeSourceToSd(Context context) {
		/// Copy the source of the game onto the sd card.
		
		final byte[] sourceBytes = readAssetFile(SOURCE_FILE_NAME, context);

		// Create root directory on sd card
		if (checkRootExists()) {
			File target = new File(SD_ROOT_DIRECTORY + File.separator + SOURCE_FILE_NAME);
			try (FileOutputStream fos = new FileOutputStream(target)) {
				// If the asset read failed this writes an empty file, and the toast still appears.
				fos.write(sourceBytes);
				Toast.makeText(context, "Source copied to " + SD_ROOT_DIRECTORY, Toast.LENGTH_LONG).show();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
	
	private static final byte[] readAssetFile(String fileName, Context context) {
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1);
		try {
			// Always opens SOURCE_FILE_NAME; the fileName argument is not used.
			final InputStream inputStream = context.getAssets().open(SOURCE_FILE_NAME);
			final byte[] buffer = new byte[4096];
			int readBytes = 0;
			while ((readBytes = inputStream.read(buffer, 0, buffer.length)) != -1) {
				byteArrayOutputStream.write(buffer, 0, readBytes);
			}
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toByteArray();
	}
}
