package uk.co.calvivio.VoxelFunFree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Vibrator;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for the Jigsaw puzzle type, using VoxelEngine for the OpenGL work
 */
public class JigsawRenderer implements GLSurfaceView.Renderer, VfRenderer {

	// Status
	private static final int STATUS_START = 0;
	private static final int STATUS_SPIN = 1;
	private static final int STATUS_EXTRACT = 2;
	private static final int STATUS_MUDDLE = 3;
	private static final int STATUS_GAME_ON = 4;

	// Keep track of the status
	private int 		status;

	// Main engine
	private VoxelEngine voxelEngine;

	// Keep track of the puzzle size
	private int 	puzzleMinX, puzzleMinY, puzzleMinZ;
	private int 	puzzleMaxX, puzzleMaxY, puzzleMaxZ;
	private int numVoxels;

	// To cope with offscreen touches
	private volatile boolean vmFire = false;
	private float fireX, fireY;

	// Chunk muddle targets
	private ArrayList<Coordinate3D> muddleTargets;

	// Vibrate on a blocked move
	private Vibrator vibrator;

	/**
	 * 
	 * @param ctx Current application context
	 * @param level Game type
	 * @param guiHandler Handler to allow UI update
	 * @param interactionMode Pick type passed to the engine
	 * @param touchMode Zoom mode passed to the engine
	 * @param brightColours Colour mode passed to the engine
	 * @param vibrator Vibrator used on a blocked move
	 */
	public JigsawRenderer(Context ctx, int level, Handler guiHandler,
			int interactionMode, int touchMode, int brightColours, Vibrator vibrator) {
		// Use the standard VoxelEngine to do the OpenGL work
		voxelEngine = new VoxelEngine(ctx,level, guiHandler, interactionMode, touchMode, brightColours, 5);

		// No status
		status = STATUS_START;

		// Keep track of the chunk muddle targets
		muddleTargets = new ArrayList<Coordinate3D>();
		
		// Handy bits
		this.vibrator = vibrator;
	}

	// Functions borrowed from voxelEngine
	public void resetRotation() {voxelEngine.resetRotation = true;}
	public void saveGame() {voxelEngine.saveGame();}
	public void takeScreenShot(){voxelEngine.takeScreenShot = true;}
	public void setFire(float fireX, float fireY) {
		this.fireX = fireX;
		this.fireY = fireY;
		vmFire = true;
	}
	public void updatePosition(float x, float y, float z) {voxelEngine.updatePosition(x, y, z);}
	public void toggleZoom(float x, float y) {voxelEngine.toggleZoom(x, y);}

	/**
	 * Find the min and max x,y,z of the puzzle
	 */
	private void setExtents() {
		// Initial Values
		puzzleMinX = 9999; puzzleMaxX = 0;
		// The 9999 start values only hold if no filled voxel exists; an empty solution leaves min
		// above max.
		puzzleMinY = 9999; puzzleMaxY = 0;
		puzzleMinZ = 9999; puzzleMaxZ = 0;
		// Number total
		numVoxels = 0;
		// Find actual max/min
		for (int i = 0; i < voxelEngine.solution.dimension; i++)
			for (int j = 0; j < voxelEngine.solution.dimension; j++)
				for (int k = 0; k < voxelEngine.solution.dimension; k++) {
					// Any nonzero byte counts as filled, including voxels already carrying a chunk
					// tag in the high nibble.
					if (voxelEngine.solution.blocks[i][j][k] != 0x0) {
						numVoxels++;
						if (puzzleMinX > i) puzzleMinX = i;
						if (puzzleMaxX < i) puzzleMaxX = i;
						if (puzzleMinY > j) puzzleMinY = j;
						if (puzzleMaxY < j) puzzleMaxY = j;
						if (puzzleMinZ > k) puzzleMinZ = k;
						if (puzzleMaxZ < k) puzzleMaxZ = k;
					}
				}
	}

	/**
	 * Generate a random number between min & max
	 * 
	 * @param min Minimum value of range
	 * @param max Maximum value of range
	 * @return Random integer value
	 */
	private int intervalRandom(int min, int max) {
		// The 0.99999 widens the range so max itself can come out; the cast truncates, so
		// min=-1,max=1 yields -1, 0 or 1, each about a third of the time.
		return (int) (Math.random() * (max - min + 0.99999)) + min;
	}

	/**
	 * Make the actual chunks by performing a flood fill
	 */
	private void makeChunks() {
		// Temp block array
		byte[][][] tmpBlocks = new byte[voxelEngine.solution.dimension][voxelEngine.solution.dimension][voxelEngine.solution.dimension];

		// Choose number of chunks
		int actualLevel = voxelEngine.solution.level;
		// Handle hard modes.
		switch(actualLevel) {
		// Hard levels 97, 98 and 99 borrow the chunk count of levels 3, 12 and 26; every other
		// level indexes JigsawLevelData directly, so it must be at least 1.
		case 97:
			actualLevel = 3;
			break;
		case 98:
			actualLevel = 12;
			break;
		case 99:
			actualLevel = 26;
			break;
		default:
			break;
		}
		int numChunks = JigsawLevelData.numChunks[actualLevel-1];

		// Use tmpNode to keep track of chunk centroids
		ArrayList<Coordinate3D> chunkCentroids = new ArrayList<Coordinate3D>();

		// Copy entire source
		for (int i = 0; i < voxelEngine.solution.dimension; i++)
			for (int j = 0; j < voxelEngine.solution.dimension; j++)
				for (int k = 0; k < voxelEngine.solution.dimension; k++) {
					tmpBlocks[i][j][k] = voxelEngine.solution.blocks[i][j][k];
				}

		boolean repeat;

		if ((voxelEngine.solution.level == 97) || (voxelEngine.solution.level == 98) || (voxelEngine.solution.level == 99)) {
			// Get random Centroids
			for (int i = 0; i < numChunks; i++) {
				do {
					int x = intervalRandom(puzzleMinX, puzzleMaxX);
					int y = intervalRandom(puzzleMinY, puzzleMaxY);
					int z = intervalRandom(puzzleMinZ, puzzleMaxZ);
					// Centroids must sit on a filled voxel not already used
					repeat = (voxelEngine.solution.blocks[x][y][z] == 0x0);
					for(int j = 0; j < chunkCentroids.size(); j++) {
						if ((x == chunkCentroids.get(j).getX()) && (y == chunkCentroids.get(j).getY()) && (z == chunkCentroids.get(j).getZ())) {
							repeat = true;
						}
					}
					if (!repeat) {
						// Add centroid to list
						chunkCentroids.add(new Coordinate3D(x,y,z));
						// Tag voxel as centroid
						tmpBlocks[x][y][z] |= ((i+1) << 0x4);
						// And the destination
						voxelEngine.solution.blocks[x][y][z] = tmpBlocks[x][y][z];
					}
				} while(repeat);
			}
		} else {
			// Get preset chunk centroids
			int[] centroids = JigsawLevelData.chunkCentroids[voxelEngine.solution.level-1];
			// Preset centroids come as flat x,y,z triples, so triple n gets tag n+1 in the high
			// nibble.
			for(int i = 0; i < centroids.length; i+=3) {
				// Tag voxel as centroid
				tmpBlocks[centroids[i+0]][centroids[i+1]][centroids[i+2]] |= (((i/3)+1) << 0x4);
				// And the destination
				voxelEngine.solution.blocks[centroids[i+0]][centroids[i+1]][centroids[i+2]] = tmpBlocks[centroids[i+0]][centroids[i+1]][centroids[i+2]];
			}
		}

		// Grow chunks
		do {
			// Each pass grows every chunk by one layer; the loop repeats until no untagged filled
			// voxel touches a tagged one.
			repeat = false;
			for (int c = 0; c < numChunks; c++) {
				int tag = ((c+1)<<0x4);
				for (int i = 0; i < voxelEngine.solution.dimension; i++)
					for (int j = 0; j < voxelEngine.solution.dimension; j++)
						for (int k = 0; k < voxelEngine.solution.dimension; k++) {
							// Try to merge untagged blocks with tag 'tag'
							if (((tmpBlocks[i][j][k] & 0xF0) == 0) && ((tmpBlocks[i][j][k] & 0x0F) != 0)) {
								if ((i>0) && ((tmpBlocks[i-1][j][k] & 0xF0) == tag)) {
									repeat = true;
									voxelEngine.solution.blocks[i][j][k] |= tag;
								} else if ((j>0) && ((tmpBlocks[i][j-1][k] & 0xF0) == tag)) {
									repeat = true;
									voxelEngine.solution.blocks[i][j][k] |= tag;
								} else if ((k>0) && ((tmpBlocks[i][j][k-1] & 0xF0) == tag)) {
									repeat = true;
									voxelEngine.solution.blocks[i][j][k] |= tag;
								} else if ((i<voxelEngine.solution.dimension-1) && ((tmpBlocks[i+1][j][k] & 0xF0) == tag)) {
									repeat = true;
									voxelEngine.solution.blocks[i][j][k] |= tag;
								} else if ((j<voxelEngine.solution.dimension-1) && ((tmpBlocks[i][j+1][k] & 0xF0) == tag)) {
									repeat = true;
									voxelEngine.solution.blocks[i][j][k] |= tag;
								} else if ((k<voxelEngine.solution.dimension-1) && ((tmpBlocks[i][j][k+1] & 0xF0) == tag)) {
									repeat = true;
									voxelEngine.solution.blocks[i][j][k] |= tag;
								}
							}
						}
				// Copy entire source
				for (int i = 0; i < voxelEngine.solution.dimension; i++)
					for (int j = 0; j < voxelEngine.solution.dimension; j++)
						for (int k = 0; k < voxelEngine.solution.dimension; k++) {
							// Refreshing tmpBlocks after each chunk lets the next chunk see this
							// chunk's new claims, so two chunks never tag the same voxel.
							tmpBlocks[i][j][k] = voxelEngine.solution.blocks[i][j][k];
						}
			}
		} while (repeat);

		// Make the game chunks
		for (int i = 0; i < numChunks; i++) {
			Chunk tmp = new Chunk(voxelEngine);
			// The tag passed must match the (i+1)<<4 values written above.
			tmp.createFromTag(((i+1)<<0x4));
			voxelEngine.solution.chunks.add(tmp);
			// Also assign a muddle target
			muddleTargets.add(new Coordinate3D(
					intervalRandom(0, voxelEngine.solution.dimension-1),
					intervalRandom(0, voxelEngine.solution.dimension-1),							
					intervalRandom(0, voxelEngine.solution.dimension-1)));
		}
	}

	/**
	 * Take the assembled puzzle and break it apart
	 */
	private void muddleChunks() {
		// Hard modes need handling differently from the
		// tuned easy mode chunks
		if ((voxelEngine.solution.level == 97) || (voxelEngine.solution.level == 98) || (voxelEngine.solution.level == 99)) {
			// Hard modes move stepwise from final configuration

			// Move gently away from start locations, random directions
			// Needs to achieve two things
			// 1) Get puzzle apart
			// 2) Get puzzle excessively muddled
			for(int i = 0; i < voxelEngine.solution.chunks.size(); i++) {
				// Start by hiding it
				voxelEngine.solution.chunks.get(i).hide(true);
				// Lots of random movement
				for(int j = 0; j < 200; j++) {
					// Each step is -1, 0 or +1 per axis; a zero vector is skipped and any move
					// that leaves the grid or overlaps another chunk is undone, so chunks stay
					// valid throughout.
					int x = intervalRandom(-1, 1);
					int y = intervalRandom(-1, 1);
					int z = intervalRandom(-1, 1);

					// Movement test, put back if clash or fall off
					if (x!=0 || y!=0 || z!=0) {
						voxelEngine.solution.chunks.get(i).moveRelative(x, y, z);
						if(voxelEngine.solution.chunks.get(i).isPartlyOffScreen() || voxelEngine.solution.chunks.get(i).intersects())
							voxelEngine.solution.chunks.get(i).moveRelative(-x, -y, -z);
					}
				}
				// Display this movement
				voxelEngine.solution.chunks.get(i).display(true);

			}

		} else {

			// Easy modes use preProgramed configuration
			// Load Chunk starting positions
			int[] origins = JigsawLevelData.chunkOrigins[voxelEngine.solution.level-1];
			// chunkOrigins must hold one x,y,z triple per chunk, in the same order the chunks were
			// created.
			for (int i = 0; i < voxelEngine.solution.chunks.size(); i++) {
				voxelEngine.solution.chunks.get(i).hide(true);
				voxelEngine.solution.chunks.get(i).setOx(origins[i*3+0]);
				voxelEngine.solution.chunks.get(i).setOy(origins[i*3+1]);
				voxelEngine.solution.chunks.get(i).setOz(origins[i*3+2]);
			}
			// All chunks are hidden before any is redrawn so a chunk drawn at its new origin is
			// not erased by another chunk's hide at an overlapping old spot.
			for (int i = 0; i < voxelEngine.solution.chunks.size(); i++) {
				voxelEngine.solution.chunks.get(i).display(true);
			}		
		}

		// Start the game
		status = STATUS_GAME_ON;
		voxelEngine.setTitleLine(Activity3D.TITLE_BEGIN, 0, 0);

	}

	/**
	 * Setup a chunk to push this voxel
	 * 
	 * @param voxel Picked voxel, or null if nothing was picked
	 */
	private void pushChunk(Voxel voxel) {
		if (voxel!=null) {
			// Iterate chunks to find this voxel
			for (int i = 0; i < voxelEngine.solution.chunks.size(); i++) {
				// Work with current chunk
				Chunk chunk = voxelEngine.solution.chunks.get(i);
				// If this chunk contains this voxel, push
				if (chunk.isMember(voxel)) {
					// Work with origins for simple movement test
					int ox = chunk.getOx();
					int oy = chunk.getOy();
					int oz = chunk.getOz();
					// Also work with new offsets but only apply if success
					int mx = ox;
					int my = oy;
					int mz = oz;

					// Get chunk out of the way
					chunk.hide(false);
					// Move one step according to the picked face direction
					switch(voxel.getDir()) {
					// Directions 0 to 2 step down x, y, z and 3 to 5 step up; any other value
					// leaves the chunk where it was, so the test below always passes and counts a
					// move.
					case 0:
						mx--;
						chunk.setOx(mx);
						break;
					case 1:
						my--;
						chunk.setOy(my);
						break;
					case 2:
						mz--;
						chunk.setOz(mz);
						break;
					case 3:
						mx++;
						chunk.setOx(mx);
						break;
					case 4:
						my++;
						chunk.setOy(my);
						break;
					case 5:
						mz++;
						chunk.setOz(mz);
						break;
					default:
						break;
					}

					// Test for available space to occupy
					if ((!chunk.isPartlyOffScreen()) && (!chunk.intersects())) {

						// One more move gone
						voxelEngine.solution.score++;
						voxelEngine.setTitleLine(Activity3D.TITLE_SCORE_DISPLAY, voxelEngine.solution.score, 0);

						// Erase old
						chunk.setOx(ox);
						chunk.setOy(oy);
						chunk.setOz(oz);
						chunk.hide(true);

						// Paint new
						chunk.setOx(mx);
						chunk.setOy(my);
						chunk.setOz(mz);
						chunk.display(true);

						// Update texture
						voxelEngine.updateTexture();

						// Test for game over
						testGameOver();
					} else {
						// Put the chunk back if position not available
						chunk.setOx(ox);
						chunk.setOy(oy);
						chunk.setOz(oz);
						chunk.display(false);
						vibrator.vibrate(30);
					}

					// A voxel belongs to one chunk, so searching stops after the first match.
					break;
				}
			}
		}
	}

	/**
	 * Compare current state with solution.
	 */
	private void testGameOver() {
		// First find top left corner to align solution
		int ox = 999; int oy = 999; int oz = 999;
		// The smallest filled x, y and z give the corner used to align the board with
		// resultBlocks; on an empty board they stay at 999 and the compare loop does not run.
		for (int i = 0; i < voxelEngine.solution.dimension; i++)
			for (int j = 0; j < voxelEngine.solution.dimension; j++)
				for (int k = 0; k < voxelEngine.solution.dimension; k++)
					if (voxelEngine.solution.blocks[i][j][k] != 0x0) {
						if (ox > i) ox = i;
						if (oy > j) oy = j;
						if (oz > k) oz = k;
					}

		boolean solved = true;

		for (int i = ox; i < voxelEngine.solution.dimension; i++)
			for (int j = oy; j < voxelEngine.solution.dimension; j++)
				for (int k = oz; k < voxelEngine.solution.dimension; k++) {
					// The board is compared from the corner outward, so a solved shape anywhere on
					// the grid counts; resultBlocks must be at least dimension-ox deep on each
					// axis.
					if (voxelEngine.solution.blocks[i][j][k] != voxelEngine.solution.resultBlocks[i-ox][j-oy][k-oz]) {
						solved = false; 
					}
				}

		// Flag true
		if (solved) {
			voxelEngine.gameOver = true;
			voxelEngine.setTitleLine(Activity3D.TITLE_GAME_OVER, voxelEngine.solution.score, 0);
		}
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		voxelEngine.initFrame();

		// Start builds chunks once, Spin shows the whole model until a touch, Extract and Muddle
		// scatter the chunks and hand over to Game On, which handles one push per touch.
		switch (status) {
		// Build the chunks, unless resuming a saved game
		case STATUS_START:
			// A resumed game already has its chunks, so building them again is skipped.
			if (voxelEngine.solution.isResumedGame()) {
				status = STATUS_GAME_ON;
			} else {
				setExtents();
				makeChunks();
				status = STATUS_SPIN;
				voxelEngine.setTitleLine(Activity3D.TITLE_TAP_START, 0, 0);
			}
			break;
			// Spin the model in its current position
		case STATUS_SPIN:
			voxelEngine.updatePosition(80, 40, 0);
			// Automatically update the model rotation
			voxelEngine.trackballRotate();
			// A touch only flags vmFire here; it is handled on the render thread at the next frame
			// and then cleared.
			if (vmFire) {
				status = STATUS_EXTRACT;
				voxelEngine.updatePosition(0, 0, 0);
				vmFire = false;
			}
			break;
			// Break the puzzle apart
		case STATUS_EXTRACT:
			// Fall through...
		case STATUS_MUDDLE:
			// Automatically update the model rotation
			voxelEngine.trackballRotate();
			// Now muddle the chunks (or display in correct position if easy mode)
			muddleChunks();
			// Update the texture to reflect latest node change
			voxelEngine.updateTexture();
			break;
			// Game ON
		case STATUS_GAME_ON:
			// Automatically update the model rotation
			voxelEngine.trackballRotate();
			if (vmFire) {
				// Make sure game is still on!
				if (!voxelEngine.gameOver) {
					// Find the active voxel and move in the 6 relative directions
					pushChunk(voxelEngine.onPick(fireX, fireY, false));
				}
				vmFire = false;
			}
			break;
		default:
			break;
		}

		voxelEngine.draw();	
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		voxelEngine.sizeChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		voxelEngine.surfaceCreated(gl);
	}
}
