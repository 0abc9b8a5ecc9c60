package uk.co.calvivio.VoxelFunFree;

import java.util.ArrayList;

/**
 * The board of one game: the blocks in play, the target shape in resultBlocks, the white and
 * magnetic blocks in specialNodes (0 to 5 white, 6 magnetic) and, in the jigsaw, its chunks.
 */
public class Solution {

	/**
	 * palettes[p][c][shade] is the ARGB colour of block value c (bits red 1, green 2, blue 4) on
	 * an x, y or z face (shade 0, 1, 2). Palettes 0 to 29 serve levels 1 to 30, and 30 the bright
	 * colours and the doodle.
	 */
	private static final int[][][] PALETTES = makePalettes();

	public int dimension;
	public int colours;
	public int level;
	public int score;
	public int cubesLeft;
	public byte[][][] blocks;
	public byte[][][] resultBlocks;
	public ArrayList<Chunk> chunks = new ArrayList<Chunk>();
	public Coordinate3D[] specialNodes = new Coordinate3D[7];
	public VoxelEngine voxelEngine;
	/**
	 * Every Solution shares the one static table, so writing into it changes the colours of every
	 * board.
	 */
	public int[][][] palettes = PALETTES;

	private boolean resumedGame = false;

	public Solution(int dimension, int colours, int level, VoxelEngine voxelEngine, int score) {
		this.dimension = dimension;
		this.colours = colours;
		this.level = level;
		this.voxelEngine = voxelEngine;
		this.score = score;
		// Both boards are cubic and indexed [x][y][z], each index from 0 to dimension - 1.
		blocks = new byte[dimension][dimension][dimension];
		resultBlocks = new byte[dimension][dimension][dimension];
		// Every slot gets its own object, so callers can set its coordinates without a null check.
		for (int n = 0; n < specialNodes.length; n++) {
			specialNodes[n] = new Coordinate3D(0, 0, 0);
		}
	}

	public boolean isResumedGame() {
		return resumedGame;
	}

	public void setResumedGame(boolean resumedGame) {
		this.resumedGame = resumedGame;
	}

	private static int[][][] makePalettes() {
		// Each face axis is lit a little differently so the cube reads as solid.
		float[] shades = { 1.0f, 0.8f, 0.6f };
		// Entry 0 of each palette is never filled and stays 0; block value 0 is an empty cell.
		int[][][] palettes = new int[31][8][3];
		for (int p = 0; p < 31; p++) {
			// The bright palette uses full channels, the level palettes softer ones.
			int full = (p == 30) ? 0xFF : 0xD0;
			int low = (p == 30) ? 0x00 : 0x30;
			for (int c = 1; c < 8; c++) {
				for (int shade = 0; shade < 3; shade++) {
					int r = (int) ((((c & 1) != 0) ? full : low) * shades[shade]);
					int g = (int) ((((c & 2) != 0) ? full : low) * shades[shade]);
					int b = (int) ((((c & 4) != 0) ? full : low) * shades[shade]);
					// For example c = 3 on a level palette, shade 1: r = g = (int) (0xD0 * 0.8) =
					// 166 (0xA6), b = (int) (0x30 * 0.8) = 38 (0x26), giving 0xFFA6A626.
					palettes[p][c][shade] = 0xFF000000 | r << 16 | g << 8 | b;
				}
			}
		}
		return palettes;
	}
}
