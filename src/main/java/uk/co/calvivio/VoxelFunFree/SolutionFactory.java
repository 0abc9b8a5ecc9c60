/*
 * Builds the Solution a game starts from. Depending on the mode it resumes a saved string, builds
 * a doodle grid, grows a jigsaw target from seed cells, reads a level from a drawable bitmap, or
 * generates a random puzzle. Each cell keeps its colour in the low three bits; generation marks
 * target cells with RESULT_TAG and uses TMP_TAG as a scratch mark during flood fills. Generation
 * runs in a fixed order: random colours, six face nodes and one inner node, a minimum spanning
 * tree over those seven nodes, random walks along its edges, growth into matching colours, pruning
 * of removable same-colour chunks, and finally keeping the better of two tries.
 */
package uk.co.calvivio.VoxelFunFree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.ArrayList;

public class SolutionFactory {
	/**
	 * Passed as loadLevel to resume the game saved for the given mode instead of opening a
	 * numbered level.
	 */
	public static final int RESTORE_LEVEL = -1;
	
	/**
	 * Bit just above the three colour bits, marking a cell as part of the target shape; masking
	 * with 7 removes it and leaves the colour intact.
	 */
	private static final int RESULT_TAG = 8;
	/**
	 * Scratch bit that the flood fills use to mark cells still to visit; clearPathTag strips it
	 * together with the result tag.
	 */
	private static final int TMP_TAG = 16;
	
	/**
	 * Saved strings hold a two-digit level, six digits of points, then one digit per cell at index
	 * z*d*d + y*d + x + 8; for example, with d = 4, cell (1,2,3) is read from index 48 + 8 + 1 + 8
	 * = 65.
	 */
	public static Solution loadExistingSolution(Context context, int loadLevel, VoxelEngine voxelEngine, int gameMode){
		String pattern = null;
		int loadPoints = 0;
		
		// The level number and points come from the saved string, replacing the RESTORE_LEVEL
		// marker before any branch uses loadLevel.
		if (loadLevel == RESTORE_LEVEL){
			pattern = FileOps.load(gameMode, context);
			if (pattern != null){
				loadLevel = Integer.parseInt(pattern.substring(0,2));
				loadPoints = Integer.parseInt(pattern.substring(2,8));
			}
		}
		
		if (gameMode == 4){
			// doodle mode
			Solution doodle = new Solution(14,7,31, voxelEngine,0);
			
			if (pattern != null){
				for (int z = 0; z < doodle.dimension; z++){
					for (int y = 0; y < doodle.dimension; y++){
						for (int x = 0; x < doodle.dimension; x++){
							doodle.blocks[x][y][z] = (byte)Integer.parseInt(pattern.substring(z*doodle.dimension*doodle.dimension + y*doodle.dimension + x + 2 + 6 , z*doodle.dimension*doodle.dimension + y*doodle.dimension + x + 2 + 6 + 1));
						}
					}
				}
			} else {
				//build the default doodle object
				for (int z = 0; z < doodle.dimension; z++){
					for (int y = 0; y < doodle.dimension; y++){
						for (int x = 0; x < doodle.dimension; x++){
							// Cells whose coordinates are all 6 or 7 form a 2x2x2 block of value 7
							// in the middle; every other cell starts empty.
							if (x > 5 && x < 8 && y > 5 && y < 8 && z > 5 && z < 8){
								doodle.blocks[x][y][z] = 7;
							} else {
								doodle.blocks[x][y][z] = 0;
							}
							// Overrides the line above, so the entire z = 0 layer holds 7.
							if (z == 0) doodle.blocks[x][y][z] = 7;
						}
					}
					
					// Sets the eight corners to 7; it sits inside the z loop, so it repeats on
					// every layer with the same result.
					doodle.blocks[0][0][0] = 7;
					doodle.blocks[0][0][doodle.dimension-1] = 7;
					doodle.blocks[0][doodle.dimension-1][0] = 7;
					doodle.blocks[0][doodle.dimension-1][doodle.dimension-1] = 7;
					doodle.blocks[doodle.dimension-1][0][0] = 7;
					doodle.blocks[doodle.dimension-1][0][doodle.dimension-1] = 7;
					doodle.blocks[doodle.dimension-1][doodle.dimension-1][0] = 7;
					doodle.blocks[doodle.dimension-1][doodle.dimension-1][doodle.dimension-1] = 7;
				}
				
			}
			return doodle;
		} else if (gameMode == 5){
			// jigsaw enigma mode
			Solution jigsawEnigma = null;
			
			// Maps 97, 98 and 99 to jigsaw data levels 3, 12 and 26 for the table lookups, while
			// the Solution itself keeps the original loadLevel.
			int level = loadLevel;
			switch (level){
				case 97 : level = 3; break;
				case 98 : level = 12; break;
				case 99 : level = 26; break;
			}
			
			jigsawEnigma = new Solution(JigsawLevelData.dimensions[level-1],7,loadLevel, voxelEngine,loadPoints);

			if (pattern != null){
				// A resumed grid is parsed first, because the chunk records below read voxel
				// values back out of blocks.
				jigsawEnigma.setResumedGame(true);
								
				for (int z = 0; z < jigsawEnigma.dimension; z++){
					for (int y = 0; y < jigsawEnigma.dimension; y++){
						for (int x = 0; x < jigsawEnigma.dimension; x++){
							jigsawEnigma.blocks[x][y][z] = (byte)Integer.parseInt(pattern.substring(z*jigsawEnigma.dimension*jigsawEnigma.dimension + y*jigsawEnigma.dimension + x + 2 + 6 , z*jigsawEnigma.dimension*jigsawEnigma.dimension + y*jigsawEnigma.dimension + x + 2 + 6 + 1));
						}
					}
				}
				
				//get chunk info
				int charIndex = jigsawEnigma.dimension*jigsawEnigma.dimension*jigsawEnigma.dimension + 8;
				Chunk currentChunk = null;
				// Chunk records follow the d*d*d cells plus the 8 header characters and run to the
				// end of the string.
				while (charIndex < pattern.length()){
					// 's' starts a new chunk followed by a two-digit origin for each axis; for
					// example, "s010203" gives origin (1,2,3) and advances charIndex by 7.
					if (pattern.substring(charIndex, charIndex+1).equals("s")){
						charIndex ++;
						currentChunk = new Chunk(voxelEngine);
						jigsawEnigma.chunks.add(currentChunk);
						currentChunk.setOx(Integer.parseInt(pattern.substring(charIndex, charIndex+2)));
						charIndex ++;
						charIndex ++;
						currentChunk.setOy(Integer.parseInt(pattern.substring(charIndex, charIndex+2)));
						charIndex ++;
						charIndex ++;
						currentChunk.setOz(Integer.parseInt(pattern.substring(charIndex, charIndex+2)));
						charIndex ++;
						charIndex ++;
					} else if (pattern.substring(charIndex, charIndex+1).equals("e")){
						charIndex ++;
					} else {
						// Any other character starts three single-digit offsets from the current
						// chunk's origin, and the voxel value comes from blocks at origin plus
						// offset; for example, origin (1,2,3) with "012" reads blocks[1][3][5].
						currentChunk.addVoxel(Integer.parseInt(pattern.substring(charIndex, charIndex+1)), Integer.parseInt(pattern.substring(charIndex+1, charIndex+2)), Integer.parseInt(pattern.substring(charIndex+2, charIndex+3)), jigsawEnigma.blocks[currentChunk.getOx()+Integer.parseInt(pattern.substring(charIndex, charIndex+1))][currentChunk.getOy()+Integer.parseInt(pattern.substring(charIndex+1, charIndex+2))][currentChunk.getOz()+Integer.parseInt(pattern.substring(charIndex+2, charIndex+3))]);
						charIndex ++;
						charIndex ++;
						charIndex ++;
					}

				}
			}

			// resultBlocks must be all zero before seeding, because the growth step below only
			// fills cells that are still 0.
			for (int z = 0; z < jigsawEnigma.dimension; z++){
				for (int y = 0; y < jigsawEnigma.dimension; y++){
					for (int x = 0; x < jigsawEnigma.dimension; x++){
						jigsawEnigma.resultBlocks[x][y][z] = 0;
					}
				}
			}		

			// Seeds are stored as flat x, y, z triples, and each seed cell gets colour 1.
			int[] templateSeeds = JigsawLevelData.seeds[level-1];
			for (int s = 0; s < templateSeeds.length; s+=3){
				jigsawEnigma.resultBlocks[templateSeeds[s]][templateSeeds[s+1]][templateSeeds[s+2]] = 1;	//1 is the seed colour
			}		
			
			byte colour = 1;
			// Runs (level-1)/15+1 passes, so levels 1–15 get one pass and levels 16–30 get two.
			// Each pass gives an empty interior cell colour+1 when any of its 26 neighbours holds
			// exactly the current colour. Cells grown in a pass hold colour+1, so they do not
			// spread again in that same pass.
			for (int seedExpansion = 0; seedExpansion < (level-1)/15+1; seedExpansion++){
				// The loops skip the outer layer, which keeps every x±1, y±1, z±1 neighbour inside
				// the grid.
				for (int x = 1; x < jigsawEnigma.dimension-1; x++){
					for (int y = 1; y < jigsawEnigma.dimension-1; y++){
						for (int z = 1; z < jigsawEnigma.dimension-1; z++){
							if (jigsawEnigma.resultBlocks[x][y][z] == 0){
								boolean canBeGrown = false;
								for (int xdif = -1; xdif < 2; xdif++){
									for (int ydif = -1; ydif < 2; ydif++){
										for (int zdif = -1; zdif < 2; zdif++){
											if (jigsawEnigma.resultBlocks[x+xdif][y+ydif][z+zdif] == colour) {
												canBeGrown = true;
											}
										}
									}
								}
								if (canBeGrown) jigsawEnigma.resultBlocks[x][y][z] = (byte)(colour+1);
							}
						}
					}
				}
				colour++;
			}
			
			// This copy happens before the squash below, so the playing grid keeps the unshifted
			// layout.
			if (pattern == null){
				//make pieces fill the game grid at the start of the game (not a resumed game)
				for (int z = 0; z < jigsawEnigma.dimension; z++){
					for (int y = 0; y < jigsawEnigma.dimension; y++){
						for (int x = 0; x < jigsawEnigma.dimension; x++){
							jigsawEnigma.blocks[x][y][z] = jigsawEnigma.resultBlocks[x][y][z]; 
						}
					}
				}
			}
			
			// The 999 sentinels are lowered to the smallest coordinate of any non-empty result
			// cell on each axis.
			int minx = 999, miny = 999, minz = 999;
			
			for (int z = 0; z < jigsawEnigma.dimension; z++){
				for (int y = 0; y < jigsawEnigma.dimension; y++){
					for (int x = 0; x < jigsawEnigma.dimension; x++){
						if (jigsawEnigma.resultBlocks[x][y][z] != 0){
							if (minx > x) minx = x;
							if (miny > y) miny = y;
							if (minz > z) minz = z;
						}
					}
				}
			}

			//use minx, miny and minz to 'squash' the result objects as much as possible into the lower corner
			for (int z = minz; z < jigsawEnigma.dimension; z++){
				for (int y = miny; y < jigsawEnigma.dimension; y++){
					for (int x = minx; x < jigsawEnigma.dimension; x++){
						jigsawEnigma.resultBlocks[x-minx][y-miny][z-minz] = jigsawEnigma.resultBlocks[x][y][z];
						jigsawEnigma.resultBlocks[x][y][z] = 0;
					}
				}
			}
			
			return jigsawEnigma;
		} else {
			// Modes 1 and 2 translate numbered levels through reverseDifficultyMap, while the
			// random levels 97–99 pass through unchanged.
			if (gameMode == 1 || gameMode == 2){
				if ((loadLevel != 97)&&(loadLevel != 98)&&(loadLevel != 99)){
					loadLevel = VoxelFun.reverseDifficultyMap(loadLevel);
				}				
			}
			
			int level = loadLevel;
			// The random levels 97, 98 and 99 borrow the bitmap of level 1, 15 or 30 for their
			// size and colours.
			switch (level){
				case 97 : level = 1; break;
				case 98 : level = 15; break;
				case 99 : level = 30; break;
			}
			
			int dimension, colours;
			
			Resources res = context.getResources();
			// The bitmap is d pixels high, with each z slice laid out as a d-wide strip side by
			// side, so cell (x,y,z) is pixel (z*d + x, y).
			int imageFile = res.getIdentifier("uk.co.calvivio.VoxelFunFree:drawable/span_level" + level, "", "");
			Bitmap image = BitmapFactory.decodeResource(context.getResources(), imageFile);
			dimension = image.getHeight();
			
			// Starts at 3 colours, becomes 4 if any red shade appears and 5 if any purple shade
			// appears. Because 4 only replaces 3, a purple pixel gives 5 whatever order the pixels
			// are scanned in.
			colours = 3;
			
			Log.w("Image width, height:", (image.getWidth()+","+image.getHeight()));
			Log.w("Gamefile:", Integer.toHexString(imageFile));
			
			for (int x = 0; x < image.getWidth(); x++){
				for (int y = 0; y < image.getHeight(); y++){
					if ((image.getPixel(x, y) == 0xFF800000 ) || (image.getPixel(x, y) == 0xFFFF0000)) if (colours == 3) colours = 4;  //dark-red 0x800000, red 0xff0000
					if ((image.getPixel(x, y) == 0xFF800080 ) || (image.getPixel(x, y) == 0xFFFF00FF)) colours = 5;  //dark-purple 0x800080, magenta 0xff00ff
				}
			}
			
			Solution levelLoaded = new Solution(dimension,colours,loadLevel, voxelEngine,loadPoints);
			
			int cubesleft = 0;
			int resultCubes = 0;
			int element = 0;
			for(int z=0; z<levelLoaded.dimension; z++){
				for (int y=0; y<levelLoaded.dimension; y++){
					for (int x=0; x<levelLoaded.dimension; x++){
						int rbit = 0, gbit = 0, bbit = 0;
						// Each non-zero channel contributes one bit: blue 4, green 2, red 1. For
						// example, 0xFF800080 gives 4 + 1 = 5, and white gives 7.
						if ((image.getPixel(z*levelLoaded.dimension+x, y)&0xFF) > 0) bbit = 1;
						if ((image.getPixel(z*levelLoaded.dimension+x, y)&0xFF00) > 0) gbit = 1;
						if ((image.getPixel(z*levelLoaded.dimension+x, y)&0xFF0000) > 0) rbit = 1;
						
						if (pattern == null){
							levelLoaded.blocks[x][y][z] = (byte)((bbit << 2) + (gbit << 1) + rbit);
							
							// mode 1 turns white blocks into colour 1, mode 2 turns white and magnetic blocks into colour 1
							if (gameMode == 1 && levelLoaded.blocks[x][y][z] == 7) levelLoaded.blocks[x][y][z] = 1;
							if (gameMode == 2 && levelLoaded.blocks[x][y][z] > 5) levelLoaded.blocks[x][y][z] = 1;
						} else {
							levelLoaded.blocks[x][y][z] = (byte)Integer.parseInt(pattern.substring(z*levelLoaded.dimension*levelLoaded.dimension + y*levelLoaded.dimension + x + 2 + 6 , z*levelLoaded.dimension*levelLoaded.dimension + y*levelLoaded.dimension + x + 2 + 6 + 1));
						}
						
						levelLoaded.resultBlocks[x][y][z] = 0;
						
						// Only a channel at full 0xFF puts a cell into the target. Dark red
						// 0xFF800000 makes block 1 with no result cube, while red 0xFFFF0000 makes
						// both.
						if (((image.getPixel(z*levelLoaded.dimension+x, y)&0xFF0000) == 0xFF0000 )||((image.getPixel(z*levelLoaded.dimension+x, y)&0xFF00) == 0xFF00 )||((image.getPixel(z*levelLoaded.dimension+x, y)&0xFF) == 0xFF )){
							levelLoaded.resultBlocks[x][y][z] = (byte) ((bbit << 2) + (gbit << 1) + rbit);
							resultCubes++;
						}

						// Runs after the mode conversions, so cells already turned into colour 1
						// are not recorded. Each 7 fills the next specialNodes slot in scan order,
						// and a 6 always goes to slot 6, with a later one replacing an earlier
						// one.
						if (levelLoaded.blocks[x][y][z] == 7){
							levelLoaded.specialNodes[element].setX(x);
							levelLoaded.specialNodes[element].setY(y);
							levelLoaded.specialNodes[element].setZ(z);
							element ++;
						}
						
						if (levelLoaded.blocks[x][y][z] == 6){
							levelLoaded.specialNodes[6].setX(x);
							levelLoaded.specialNodes[6].setY(y);
							levelLoaded.specialNodes[6].setZ(z);
						}
						
						// Counts every non-empty cell, including target cells; target cells are
						// subtracted below for the modes other than 2.
						if (levelLoaded.blocks[x][y][z] != 0) cubesleft++;
					}
				}
			}
			
			
			if ((gameMode == 1)&&(pattern==null)){
				switch (loadLevel) {
					case 97 : case 98 : case 99 :  {
						//move the magnetic block to a random inner position
						levelLoaded.blocks[levelLoaded.specialNodes[6].getX()][levelLoaded.specialNodes[6].getY()][levelLoaded.specialNodes[6].getZ()] = 1;
						// Gives a coordinate in 1..d-2; for example, with d = 8, the product lies
						// in [0, 5.99999), truncates to 0..5, and becomes 1..6 after adding 1.
						levelLoaded.specialNodes[6].setX((int) (Math.random()*(levelLoaded.dimension-2.00001))+1);
						levelLoaded.specialNodes[6].setY((int) (Math.random()*(levelLoaded.dimension-2.00001))+1);
						levelLoaded.specialNodes[6].setZ((int) (Math.random()*(levelLoaded.dimension-2.00001))+1);
						levelLoaded.blocks[levelLoaded.specialNodes[6].getX()][levelLoaded.specialNodes[6].getY()][levelLoaded.specialNodes[6].getZ()] = 6;						
					}
				}
			}

			// New random levels in mode 3 discard the bitmap grid and generate a puzzle instead,
			// with 5, 4 or 3 colours for 97, 98 or 99; makeSolution starts points at 0.
			if ((gameMode == 3)&&(pattern==null)){
				switch (loadLevel) {
					case 97 : {
						return makeSolution(levelLoaded.dimension,5, loadLevel, voxelEngine);
					}
					case 98 : {
						return makeSolution(levelLoaded.dimension,4, loadLevel, voxelEngine);
					}
					case 99 : {
						return makeSolution(levelLoaded.dimension,3, loadLevel, voxelEngine);
					}
				}
			}
			
			if (gameMode == 2){
				if (pattern==null){
					switch (loadLevel) {
						case 97 : case 98 : case 99 : {
							// fill the whole grid with random colours
							for (int x = 0; x < levelLoaded.dimension; x++){
								for (int y = 0; y < levelLoaded.dimension; y++){
									for (int z = 0; z < levelLoaded.dimension; z++){
										// Gives values 1..6, since the product lies in [1,
										// 6.99999).
										levelLoaded.blocks[x][y][z] = (byte)((int) (Math.random()*5.99999 + 1));
									}
								}
							}							
							// Every cell is now filled, so all of them count.
							cubesleft = levelLoaded.dimension*levelLoaded.dimension*levelLoaded.dimension;
						}
					}
				} 
				
				//far corner block must be empty
				if (levelLoaded.blocks[levelLoaded.dimension-1][levelLoaded.dimension-1][levelLoaded.dimension-1] != 0){
					levelLoaded.blocks[levelLoaded.dimension-1][levelLoaded.dimension-1][levelLoaded.dimension-1]=0;
					// Only a non-empty corner was counted, so emptying it lowers the count by one.
					cubesleft--;
				}
				// Mode 2 counts every non-empty cube, while other modes subtract the resultCubes
				// target cells from the non-empty count.
				levelLoaded.cubesLeft = cubesleft;
			} else {
				levelLoaded.cubesLeft = cubesleft - resultCubes;
			}

			return levelLoaded;
		}
	}
	
	/**
	 * The order matters: the white and magnetic nodes overwrite random colours, the spanning tree
	 * needs all seven nodes placed, and findBestSolution walks the tree. The new Solution is
	 * stored in voxelEngine.solution as well as returned; the score from findBestSolution is not
	 * used here.
	 */
	public static Solution makeSolution(int n, int colours, int level, VoxelEngine voxelEngine){
		voxelEngine.solution = new Solution(n,colours,level, voxelEngine,0);
		generateRandomMatrix(voxelEngine.solution);		
		placeWhiteBlocks(voxelEngine.solution);
		placeMagneticBlock(voxelEngine.solution);
		ArrayList<Path> spanPaths = findSpanningTree(voxelEngine.solution);
		findBestSolution(voxelEngine.solution, spanPaths);
		return voxelEngine.solution;
	}

	/**
	 * Builds a minimum spanning tree over the seven special nodes (Kruskal style). Each of the 21
	 * node pairs costs its Euclidean distance truncated to an int; for example, (0,3,4) to (3,3,0)
	 * costs sqrt(9 + 0 + 16) = 5.
	 */
	private static ArrayList<Path> findSpanningTree(Solution solution){
	     
		ArrayList<Path> paths = new ArrayList<Path>();
		ArrayList<Path> spanPaths = new ArrayList<Path>();

		for (int i = 0; i < 6; i++){
			for (int j = i+1; j < 7; j++){
				paths.add(new Path(i,j,(int) Math.sqrt((solution.specialNodes[i].getX()-solution.specialNodes[j].getX())*(solution.specialNodes[i].getX()-solution.specialNodes[j].getX()) + (solution.specialNodes[i].getY()-solution.specialNodes[j].getY())*(solution.specialNodes[i].getY()-solution.specialNodes[j].getY()) + (solution.specialNodes[i].getZ()-solution.specialNodes[j].getZ())*(solution.specialNodes[i].getZ()-solution.specialNodes[j].getZ()))));
			}
		}
		
		do {
			int shortestPathId = -1;
			// Any cost under 200 replaces the start value, and with the strict comparison, ties
			// keep the earliest pair.
			int leastCost = 200;
			for (int pathId = 0; pathId < paths.size(); pathId++){
				if (leastCost > paths.get(pathId).getCost()){
					leastCost = paths.get(pathId).getCost();
					shortestPathId = pathId;
				}
			}
			
			//only add paths that do not create loops
			if (differentClusters(spanPaths,paths.get(shortestPathId))){
				spanPaths.add(paths.get(shortestPathId));
			}

			// Rejected pairs are dropped as well, so each loop shrinks the list; the loop stops
			// once six edges link all seven nodes.
			paths.remove(shortestPathId);
		} while (spanPaths.size() < 6);		
		return spanPaths;
	}
	
	/**
	 * Gives each node its own label, then copies the smaller label across every chosen edge until
	 * nothing changes. For example, with edges (0,2) and (2,5), nodes 0, 2 and 5 all end with
	 * label 0, so a candidate (5,0) returns false.
	 */
	private static boolean differentClusters(ArrayList<Path> spanPaths, Path thisPath){
		int[] clusterId = new int[7];
		
		//init cluster ids
		for (int i = 0; i < 7; i++){
			clusterId[i] = i;
		}
		
		boolean olderTagFound;
		do {
			olderTagFound = false;
			
			//loop through existing paths (create clusters)
			for (int pathId = 0; pathId < spanPaths.size(); pathId++){
				int x = spanPaths.get(pathId).getStartNode();
				int y = spanPaths.get(pathId).getEndNode();
				if (clusterId[x] != clusterId[y]){
					olderTagFound = true;
					clusterId[x] = clusterId[y] = Math.min(clusterId[x], clusterId[y]);
				}
			}
		} while (olderTagFound);
		
		int x = thisPath.getStartNode();
		int y = thisPath.getEndNode();
		if (clusterId[x] != clusterId[y]) return true;
		else return false;
	}
	
	/**
	 * Random walk from the start node to the end node. Each step moves one unit along one axis
	 * toward the end, with the axis picked through two sorted random cut points. When the picked
	 * axis already matches, the step does nothing and the loop tries again. Because every move
	 * closes distance on one axis, the walk stays inside the box between the two nodes.
	 */
	private static void planPath(Solution solution, Path path){
		int startid = path.getStartNode(), endid = path.getEndNode();
		
		int x = solution.specialNodes[startid].getX();
		int y = solution.specialNodes[startid].getY();
		int z = solution.specialNodes[startid].getZ();
		
		int xe = solution.specialNodes[endid].getX();
		int ye = solution.specialNodes[endid].getY();
		int ze = solution.specialNodes[endid].getZ();

		// mark the chosen route with the result tag
		do {
			// The OR keeps the colour bits, so tagging never changes a cell's colour.
			solution.blocks[x][y][z] |= RESULT_TAG;
			
			double r1,r2,r3;
			r1 = Math.random();
			r2 = Math.random();

			if (r1 > r2){
				r3 = r1;
				r1 = r2;
				r2 = r3;
			}
			
			double whichCo = Math.random();
			if (whichCo < r1){
				if (x > xe) x--;
				else if (x < xe) x++;
			} else if (whichCo > r2){
				if (y > ye) y--;
				else if (y < ye) y++;
			} else {
				if (z > ze) z--;
				else if (z < ze) z++;
			}
			
		} while ((x != xe)||(y!=ye)||(z!=ze));
		// The loop exits before tagging the end cell, so the end cell is tagged here.
		solution.blocks[x][y][z] |= RESULT_TAG;
	}	
	
	/**
	 * Spreads the result tag to every untagged face neighbour with the same colour as a tagged
	 * cell, repeating until a full sweep changes nothing. A path thus grows into the whole
	 * same-colour regions it touches.
	 */
	private static void includeMatching(Solution solution){
		boolean changedElement;
		
		do {
			changedElement = false;
			for (int x = 0; x < solution.dimension; x++){
				for (int y = 0; y < solution.dimension; y++){
					for (int z = 0; z < solution.dimension; z++){
						// Any value above 7 carries a tag. The neighbour test compares against the
						// bare colour, so a neighbour that is already tagged never matches; each
						// change tags a new cell, which guarantees the loop ends.
						if (solution.blocks[x][y][z] > 7){
							byte colour = (byte) (solution.blocks[x][y][z] & 7);
							
							if ((x > 0)&&(colour == solution.blocks[x-1][y][z])){
								solution.blocks[x-1][y][z] |= RESULT_TAG;
								changedElement = true;
							}
							if ((x < solution.dimension - 1)&&(colour == solution.blocks[x+1][y][z])){
								solution.blocks[x+1][y][z] |= RESULT_TAG;
								changedElement = true;
							}
							if ((y > 0)&&(colour == solution.blocks[x][y-1][z])){
								solution.blocks[x][y-1][z] |= RESULT_TAG;
								changedElement = true;
							}
							if ((y < solution.dimension - 1)&&(colour == solution.blocks[x][y+1][z])){
								solution.blocks[x][y+1][z] |= RESULT_TAG;
								changedElement = true;
							}
							if ((z > 0)&&(colour == solution.blocks[x][y][z-1])){
								solution.blocks[x][y][z-1] |= RESULT_TAG;
								changedElement = true;
							}
							if ((z < solution.dimension - 1)&&(colour == solution.blocks[x][y][z+1])){
								solution.blocks[x][y][z+1] |= RESULT_TAG;
								changedElement = true;
							}
						}
					}
				}
			}
		} while (changedElement);
	}
		
	private static void generateRandomMatrix(Solution solution){
		//Fill matrix
		for (int x = 0; x < solution.dimension; x++){
			for (int y = 0; y < solution.dimension; y++){
				for(int z = 0; z < solution.dimension; z++){
					// Byte between 1 and colours
					solution.blocks[x][y][z]=(byte)((int) (Math.random()*(solution.colours - 0.000001) + 1));
					solution.voxelEngine.setVoxel(x, y, z, solution.blocks[x][y][z]);
				}
			}
		}
	}
	
	/**
	 * Puts one white node (7) on each face, stored in specialNodes 0–5. The other two coordinates
	 * are inner values, so no node lies on an edge and no two coincide.
	 */
	private static void placeWhiteBlocks(Solution solution){
		// place out-edge white blocks
		for (int element = 0; element < 6; element++){
			int x = (int) (Math.random()*(solution.dimension-2.000001) + 1);
			int y = (int) (Math.random()*(solution.dimension-2.000001) + 1);
			int z = (int) (Math.random()*(solution.dimension-2.000001) + 1);
		
			switch (element){
				case 0: x = 0; break;
				case 1: y = 0; break;
				case 2: z = 0; break;
				case 3: x = solution.dimension - 1; break;
				case 4: y = solution.dimension - 1; break;
				case 5: z = solution.dimension - 1; break;
			}			
			
			solution.blocks[x][y][z] = 7;
			solution.voxelEngine.setVoxel(x, y, z, (byte) 7);		
			solution.specialNodes[element].setX(x);
			solution.specialNodes[element].setY(y);
			solution.specialNodes[element].setZ(z);
		}		
	}

	/**
	 * The magnetic node is inner on all three axes, so it cannot land on a white node, which
	 * always has one coordinate on a face.
	 */
	private static void placeMagneticBlock(Solution solution){
		// place magnetic block (not on the edge)
		int x = (int) (Math.random()*(solution.dimension-2.000001) + 1);
		int y = (int) (Math.random()*(solution.dimension-2.000001) + 1);
		int z = (int) (Math.random()*(solution.dimension-2.000001) + 1);
		
		solution.specialNodes[6].setX(x);
		solution.specialNodes[6].setY(y);
		solution.specialNodes[6].setZ(z);
		solution.blocks[x][y][z] = 6;
		solution.voxelEngine.setVoxel(x, y, z, (byte) 6);
	}
	
	/**
	 * Makes two tries over the same colours with fresh random walks. Each try is snapshotted with
	 * its tags when it tags fewer cells than the best so far, and clearPathTag then resets only
	 * the tags. Returns the smallest tagged count found.
	 */
	private static int findBestSolution(Solution solution, ArrayList<Path> spanPaths){
		int score = 99999;
		int tries = 2;
		
		for (int i = 0; i < tries; i++){
			//build paths - tagged result path
			for (int pathId = 0; pathId < spanPaths.size(); pathId++){
				planPath(solution, spanPaths.get(pathId));
			}
			
			//expand each path into a 3 dimensional object
			includeMatching(solution);
			removeExcessChunks(solution);
			
			int result = countSetBlocks(solution);
			
			if (result < score){
				score = result;
				copyBlocksToResult(solution);
			}

			clearPathTag(solution);
		}
		copyResultToBlocksAndClear(solution);
		return score;
	}
	
	/**
	 * Counts the cells above 7, which are those still carrying a tag after pruning.
	 */
	private static int countSetBlocks(Solution solution){
		int score = 0;
		
		for (int x = 0; x < solution.dimension; x++){
			for (int y = 0; y < solution.dimension; y++){
				for (int z = 0; z < solution.dimension; z++){
					if (solution.blocks[x][y][z] > 7) score ++;
				}
			}
		}
		return score;
	}
	
	private static void copyBlocksToResult(Solution solution){
		for (int x = 0; x < solution.dimension; x++){
			for (int y = 0; y < solution.dimension; y++){
				for (int z = 0; z < solution.dimension; z++){
					solution.resultBlocks[x][y][z] = solution.blocks[x][y][z];
				}
			}
		}		
	}
	
	/**
	 * Masking with 7 strips both the result and temporary bits, so the next try starts from the
	 * plain colours.
	 */
	private static void clearPathTag(Solution solution){
		for (int x = 0; x < solution.dimension; x++){
			for (int y = 0; y < solution.dimension; y++){
				for (int z = 0; z < solution.dimension; z++){
					solution.blocks[x][y][z] &= 7;
				}
			}
		}
	}

	/**
	 * Restores colours from the best snapshot, and keeps a colour in resultBlocks only where that
	 * snapshot was tagged. cubesLeft is the number of non-target cells; for example, with d = 6
	 * and 30 tagged cells, it is 216 - 30 = 186.
	 */
	private static void copyResultToBlocksAndClear(Solution solution){
		int cubesleft = 0;
		for (int x = 0; x < solution.dimension; x++){
			for (int y = 0; y < solution.dimension; y++){
				for (int z = 0; z < solution.dimension; z++){
					solution.blocks[x][y][z] = (byte) (solution.resultBlocks[x][y][z] & 7);
					if (solution.resultBlocks[x][y][z] < 8) solution.resultBlocks[x][y][z] = 0;
					else {
						solution.resultBlocks[x][y][z] &= 7;
						cubesleft++;
					}
				}
			}
		}
		solution.cubesLeft = (solution.dimension*solution.dimension*solution.dimension)-cubesleft;
	}
	
	/**
	 * Each call removes exactly one chunk from the list, so the loop ends after one attempt per
	 * chunk.
	 */
	private static void removeExcessChunks(Solution solution){
		ArrayList<ArrayList<Coordinate3D>> chunks = makeChunkList(solution);
		
		while (chunks.size() > 0){
			tryToRemoveChunk(solution, chunks);
		}
	}

	/**
	 * Marks every result cell with TMP_TAG, then starts a fill from each still-marked cell with
	 * tag 255. A neighbour must match the whole byte, meaning the same colour and the same tags,
	 * so chunks are connected same-colour pieces of the target. Visited cells lose the mark and
	 * cannot start another chunk.
	 */
	private static ArrayList<ArrayList<Coordinate3D>> makeChunkList(Solution solution){	
		ArrayList<ArrayList<Coordinate3D>> chunks = new ArrayList<ArrayList<Coordinate3D>>();
		
		setBlockTmpTag(solution);
		
		for (int x = 0; x < solution.dimension; x++){
			for (int y = 0; y < solution.dimension; y++){
				for (int z = 0; z < solution.dimension; z++){
					if ((solution.blocks[x][y][z] & TMP_TAG) > 0){
						chunks.add(getConnectedChunk(solution, x, y, z, 255, 255 - TMP_TAG));
					}
				}
			}
		}
		
		return chunks;
	}
	
	/**
	 * Tries the largest chunk first, with ties going to the earliest. Chunks of colour 6 or 7 (the
	 * magnetic and white nodes) are never untagged, and an untagging is undone when it splits the
	 * target into more than one piece.
	 */
	private static void tryToRemoveChunk(Solution solution, ArrayList<ArrayList<Coordinate3D>> chunks){
		//find largest chunk
		int chunkSize = 0, c = -1;
		for (int i = 0; i < chunks.size(); i++){
			if (chunks.get(i).size() > chunkSize){
				chunkSize = chunks.get(i).size();
				c = i;
			}
		}
		
		Coordinate3D coord3d = chunks.get(c).get(0);
		int col = (solution.blocks[coord3d.getX()][coord3d.getY()][coord3d.getZ()] & 7);

		// remove chunk (tags still valid), retain out-nodes (white and magnetic)
		if (col < 6){
			for (int i = 0; i < chunks.get(c).size(); i++){
				coord3d = chunks.get(c).get(i);
				solution.blocks[coord3d.getX()][coord3d.getY()][coord3d.getZ()] &= (255 - RESULT_TAG);
			}

			//check connectedness of necessary chunks
			if (countResultChunks(solution) > 1){
				//put back removed chunk (tags still valid)
				for (int i = 0; i < chunks.get(c).size(); i++){
					coord3d = chunks.get(c).get(i);
					solution.blocks[coord3d.getX()][coord3d.getY()][coord3d.getZ()] |= RESULT_TAG;
				}
			}
		}
		//remove chunk from list to be explored
		chunks.remove(c);
	}
		
	/**
	 * Returns 2 when the result cells are split and 1 when they are connected, so the value is not
	 * a true count. It fills from the last tagged cell using only the temporary mark, so colour is
	 * ignored. With no result cells, 0 equals 0 and it returns 1.
	 */
	private static int countResultChunks(Solution solution){
		int x=0,y=0,z=0,cubes = 0;
		int sx = 0, sy = 0, sz = 0;
		//copy result mark into tmp mark
		
		for (x = 0; x < solution.dimension; x++){
			for (y = 0; y < solution.dimension; y++){
				for (z = 0; z < solution.dimension; z++){
					if ((solution.blocks[x][y][z] & RESULT_TAG) > 0){
						sx = x;
						sy = y;
						sz = z;
						solution.blocks[x][y][z] |= TMP_TAG;
						cubes++;
					}
				}
			}
		}
		
		//count connected result cubes (from the last tagged cube)
		int connectedCubes = getConnectedChunk(solution, sx, sy, sz, TMP_TAG, 255 - TMP_TAG).size();
		
		// clear remaining tmp marks
		for (x = 0; x < solution.dimension; x++){
			for (y = 0; y < solution.dimension; y++){
				for (z = 0; z < solution.dimension; z++){
					if ((solution.blocks[x][y][z] & TMP_TAG) > 0) solution.blocks[x][y][z] &= 255 - TMP_TAG;
				}
			}
		}
		
		if (connectedCubes != cubes) return 2;
		else return 1;
	}
	
	/**
	 * Depth-first fill using loose as a stack. A neighbour is pushed when its byte masked by tag
	 * equals the start cell's masked value. Visited cells are masked with protTag, which removes
	 * the mark that made them match. With tag TMP_TAG, a cell pushed twice is added only once,
	 * because its mark is gone by the second pop.
	 */
	private static ArrayList<Coordinate3D> getConnectedChunk(Solution solution, int x, int y, int z, int tag, int protTag){
		ArrayList<Coordinate3D> loose = new ArrayList<Coordinate3D>();
		ArrayList<Coordinate3D> chunk = new ArrayList<Coordinate3D>();
		
		int xh, yh, zh;
		byte col = (byte) (solution.blocks[x][y][z] & tag);

		loose.add(new Coordinate3D(x,y,z));
		while (loose.size() > 0){
			xh = loose.get(loose.size()-1).getX();
			yh = loose.get(loose.size()-1).getY();
			zh = loose.get(loose.size()-1).getZ();
			loose.remove(loose.size()-1);
			
			if ((solution.blocks[xh][yh][zh] & tag) > 0){
				solution.blocks[xh][yh][zh] &= protTag;
				chunk.add(new Coordinate3D(xh,yh,zh));
								
				if ((xh>0)&&((solution.blocks[xh-1][yh][zh]&tag) == col)){
					loose.add(new Coordinate3D(xh-1,yh,zh));
				}
				if ((xh<solution.dimension-1)&&((solution.blocks[xh+1][yh][zh]&tag) == col)){
					loose.add(new Coordinate3D(xh+1,yh,zh));
				}
				if ((yh>0)&&((solution.blocks[xh][yh-1][zh]&tag) == col)){
					loose.add(new Coordinate3D(xh,yh-1,zh));
				}
				if ((yh<solution.dimension-1)&&((solution.blocks[xh][yh+1][zh]&tag) == col)){
					loose.add(new Coordinate3D(xh,yh+1,zh));
				}
				if ((zh>0)&&((solution.blocks[xh][yh][zh-1]&tag) == col)){
					loose.add(new Coordinate3D(xh,yh,zh-1));
				}
				if ((zh<solution.dimension-1)&&((solution.blocks[xh][yh][zh+1]&tag) == col)){
					loose.add(new Coordinate3D(xh,yh,zh+1));
				}
			}
		}
		
		return chunk;
	}
	
	/**
	 * Copies the result mark into the temporary mark, so makeChunkList can tell which target cells
	 * have not yet been assigned to a chunk.
	 */
	private static void setBlockTmpTag(Solution solution){
		for (int x = 0; x < solution.dimension; x++){
			for (int y = 0; y < solution.dimension; y++){
				for (int z = 0; z < solution.dimension; z++){
					if ((solution.blocks[x][y][z] & RESULT_TAG) > 0) solution.blocks[x][y][z] |= TMP_TAG;
				}
			}
		}
	}
}
