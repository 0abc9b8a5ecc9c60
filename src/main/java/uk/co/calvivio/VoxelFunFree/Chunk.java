/*
 * Keeps a small group of voxels as offsets from an origin (ox, oy, oz), and stamps them into or
 * clears them from the shared voxelEngine.solution.blocks grid, optionally passing each change on
 * through setVoxel or clearVoxel. create and createFromTag build the group by scanning the grid: a
 * first pass sets the origin to the smallest occupied coordinate on each axis, and a second
 * records offsets below 10. The origin can then be shifted with move or moveRelative, tested with
 * intersects and isPartlyOffScreen, and redrawn. Every grid access is bounds-checked against
 * solution.dimension, so voxels outside the grid are skipped without error.
 */
package uk.co.calvivio.VoxelFunFree;

import java.util.ArrayList;

// NB. if any limits are changed in here please check all members are still members

public class Chunk {

	public static final int				VOXEL_ADDED    = 1;
	public static final int				VOXEL_REPLACED = 2;
	/**
	 * Offsets are relative to the origin below; a voxel's grid cell is origin plus offset.
	 */
	private ArrayList<Voxel>			voxels         = new ArrayList<Voxel>();
	private int							signature;
	private int							ox, oy, oz;
	VoxelEngine							voxelEngine;

	public Chunk(VoxelEngine ve) {
		voxelEngine = ve;
	}

	/**
	 * A linear search keeps offsets unique: a voxel already at the offset only gets its colour
	 * changed and VOXEL_REPLACED is returned, otherwise a new voxel is appended and VOXEL_ADDED is
	 * returned.
	 */
	public int addVoxel(int offsetX, int offsetY, int offsetZ, int colour) {
		// must check already exists
		for (int n = 0; n < voxels.size(); n++) {
			if (voxels.get(n).getX() == offsetX && voxels.get(n).getY() == offsetY && voxels.get(n).getZ() == offsetZ) {
				voxels.get(n).setColour(colour);
				return VOXEL_REPLACED;
			}
		}
		voxels.add(new Voxel(offsetX, offsetY, offsetZ, colour, 0));
		return VOXEL_ADDED;
	}

	public void removeVoxel(int offsetX, int offsetY, int offsetZ) {
		for (int n = 0; n < voxels.size(); n++) {
			if (voxels.get(n).getX() == offsetX && voxels.get(n).getY() == offsetY && voxels.get(n).getZ() == offsetZ) {
				voxels.remove(n);
				break;
			}
		}
	}

	/**
	 * The colour is narrowed to a byte when written into the grid, so only its low eight bits
	 * survive.
	 */
	public void display(boolean updateBitmap) {
		for (int n = 0; n < voxels.size(); n++) {
			if (ox + voxels.get(n).getX() >= 0 &&
					oy + voxels.get(n).getY() >= 0 &&
					oz + voxels.get(n).getZ() >= 0 &&
					ox + voxels.get(n).getX() < voxelEngine.solution.dimension &&
					oy + voxels.get(n).getY() < voxelEngine.solution.dimension &&
					oz + voxels.get(n).getZ() < voxelEngine.solution.dimension) {
				voxelEngine.solution.blocks[ox + voxels.get(n).getX()][oy + voxels.get(n).getY()][oz + voxels.get(n).getZ()] =
					(byte) voxels.get(n).getColour();
				if (updateBitmap) {
					voxelEngine.setVoxel(ox + voxels.get(n).getX(), oy + voxels.get(n).getY(), oz + voxels.get(n).getZ(),
							(byte) voxels.get(n).getColour());
				}
			}
		}
	}

	/**
	 * Writes 0 whatever the cell held, so anything else stamped into the same cell is cleared too.
	 */
	public void hide(boolean updateBitmap) {
		// Clear the chunk's voxels from the block buffer
		for (int n = 0; n < voxels.size(); n++) {
			if (ox + voxels.get(n).getX() >= 0 &&
					oy + voxels.get(n).getY() >= 0 &&
					oz + voxels.get(n).getZ() >= 0 &&
					ox + voxels.get(n).getX() < voxelEngine.solution.dimension &&
					oy + voxels.get(n).getY() < voxelEngine.solution.dimension &&
					oz + voxels.get(n).getZ() < voxelEngine.solution.dimension) {
				voxelEngine.solution.blocks[ox + voxels.get(n).getX()][oy + voxels.get(n).getY()][oz + voxels.get(n).getZ()] = 0;
				if (updateBitmap) {
					voxelEngine.clearVoxel(ox + voxels.get(n).getX(), oy + voxels.get(n).getY(), oz + voxels.get(n).getZ());
				}
			}
		}
	}

	public void moveRelative(int x, int y, int z) {
		ox += x;
		oy += y;
		oz += z;
	}
	public void move(int x, int y, int z) {
		ox = x;
		oy = y;
		oz = z;
	}
	/**
	 * True if any in-bounds voxel lands on a non-zero cell; voxels outside the grid never collide.
	 * If the chunk is itself displayed, its own cells are non-zero and the result is true.
	 */
	public boolean intersects() {
		for (int n = 0; n < voxels.size(); n++) {
			// check this voxel against object buffer
			if (
					ox + voxels.get(n).getX() >= 0 &&
					oy + voxels.get(n).getY() >= 0 &&
					oz + voxels.get(n).getZ() >= 0 &&
					ox + voxels.get(n).getX() < voxelEngine.solution.dimension &&
					oy + voxels.get(n).getY() < voxelEngine.solution.dimension &&
					oz + voxels.get(n).getZ() < voxelEngine.solution.dimension &&
					voxelEngine.solution.blocks[ox + voxels.get(n).getX()][oy + voxels.get(n).getY()][oz + voxels.get(n).getZ()] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends to the existing list without clearing it first. If no non-zero cell lies in the
	 * range, the origin stays 999 and nothing is added.
	 */
	public void create(int minx, int maxx, int miny, int maxy, int minz, int maxz) {
		// Crops a user construction to a manageable-sized chunk
		ox = oy = oz = 999;
		int x, y, z;
		for (x = minx; x <= maxx; x++) {
			for (y = miny; y <= maxy; y++) {
				for (z = minz; z <= maxz; z++) {
					if (x >= 0 && y >= 0 && z >= 0 && x < voxelEngine.solution.dimension && y < voxelEngine.solution.dimension && z < voxelEngine.solution.dimension) {
						if (voxelEngine.solution.blocks[x][y][z] != 0) {
							if (ox > x) ox = x;
							if (oy > y) oy = y;
							if (oz > z) oz = z;
						}
					}
				}
			}
		}

		for (x = minx; x <= maxx; x++) {
			for (y = miny; y <= maxy; y++) {
				for (z = minz; z <= maxz; z++) {
					if (x >= 0 && y >= 0 && z >= 0 && x < voxelEngine.solution.dimension && y < voxelEngine.solution.dimension && z < voxelEngine.solution.dimension) {
						if (voxelEngine.solution.blocks[x][y][z] != 0) {
							// Only cells less than 10 from the origin on each axis are kept, e.g.
							// with ox=3 a cell at x=13 gives offset 10 and is dropped.
							if (x - ox < 10 &&
								y - oy < 10 &&
								z - oz < 10) {
								voxels.add(new Voxel(x - ox, y - oy, z - oz, voxelEngine.solution.blocks[x][y][z], 0));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The tag is matched against bits 4 to 7 of each cell, and bits 0 to 3 hold the colour, so a
	 * cell 0x23 with tag 0x20 joins as colour 3; the origin pass ignores tagged cells with colour
	 * 0.
	 */
	public void createFromTag(int tag) {
		ox = oy = oz = 999;
		int x, y, z;
		for (x = 0; x < voxelEngine.solution.dimension; x++) {
			for (y = 0; y < voxelEngine.solution.dimension; y++) {
				for (z = 0; z < voxelEngine.solution.dimension; z++) {
					if ((voxelEngine.solution.blocks[x][y][z] & 0x00f0) == tag &&
						(voxelEngine.solution.blocks[x][y][z] & 0x000f) != 0) {
						if (ox > x) ox = x;
						if (oy > y) oy = y;
						if (oz > z) oz = z;
					}
				}
			}
		}

		for (x = 0; x < voxelEngine.solution.dimension; x++) {
			for (y = 0; y < voxelEngine.solution.dimension; y++) {
				for (z = 0; z < voxelEngine.solution.dimension; z++) {
					if ((voxelEngine.solution.blocks[x][y][z] & 0x00f0) == tag) {
						// The tag is stripped in the grid from every matching cell, including
						// cells beyond the 10-voxel limit that are not added.
						voxelEngine.solution.blocks[x][y][z] &= 0x000f;
						if (voxelEngine.solution.blocks[x][y][z] != 0) {
							if (x - ox < 10 &&
								y - oy < 10 &&
								z - oz < 10) {
								voxels.add(new Voxel(x - ox, y - oy, z - oz, voxelEngine.solution.blocks[x][y][z], 0));
							}
						}
					}
				}
			}
		}
	}

	public boolean isEmptyChunk() {
		if (voxels.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True as soon as one voxel falls outside the grid; an empty chunk gives false.
	 */
	public boolean isPartlyOffScreen() {
		for (int n = 0; n < voxels.size(); n++) {
			if (ox + voxels.get(n).getX() >= 0 &&
					oy + voxels.get(n).getY() >= 0 &&
					oz + voxels.get(n).getZ() >= 0 &&
					ox + voxels.get(n).getX() < voxelEngine.solution.dimension &&
					oy + voxels.get(n).getY() < voxelEngine.solution.dimension &&
					oz + voxels.get(n).getZ() < voxelEngine.solution.dimension) {
			} else {
				return true;
			}
		}
		return false;
	}

	public boolean isMember(Coordinate3D c) {
		for (int n = 0; n < voxels.size(); n++) {
			if ((ox + voxels.get(n).getX()) == c.getX() &&
					(oy + voxels.get(n).getY())== c.getY() &&
					(oz + voxels.get(n).getZ()) == c.getZ()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An order-independent sum, per voxel, of colour + 32x + 1024y + 32768z; e.g. colour 5 at
	 * (1,2,3) adds 5 + 32 + 2048 + 98304 = 100389.
	 */
	public void generateSignature() {
		signature = 0;
		for (int n = 0; n < voxels.size(); n++) {
			signature += (voxels.get(n).getColour() +
					(32 * voxels.get(n).getX()) +
					(32 * 32 * voxels.get(n).getY()) +
					(32 * 32 * 32 * voxels.get(n).getZ())
					);
		}
	}

	public int getSignature() {
		return signature;
	}

	public int getSize() {
		return voxels.size();
	}

	public int getOx() {
		return ox;
	}

	public void setOx(int ox) {
		this.ox = ox;
	}

	public int getOy() {
		return oy;
	}

	public void setOy(int oy) {
		this.oy = oy;
	}

	public int getOz() {
		return oz;
	}

	public void setOz(int oz) {
		this.oz = oz;
	}

	public String dump() {
		int n;
		StringBuffer dump = new StringBuffer();
		dump.append("s");
		// The origin is zero-padded and cut to its last two characters: 5 gives 05, 12 gives 12,
		// 999 gives 99. Offsets follow as unseparated digits, one digit each when below 10, and
		// colours are not written.
		String oxStr = "0" + ox;
		String oyStr = "0" + oy;
		String ozStr = "0" + oz;
		dump.append(oxStr.substring(oxStr.length() - 2));
		dump.append(oyStr.substring(oyStr.length() - 2));
		dump.append(ozStr.substring(ozStr.length() - 2));
		for (n = 0; n < voxels.size(); n++) {
			dump.append(voxels.get(n).getX());
			dump.append(voxels.get(n).getY());
			dump.append(voxels.get(n).getZ());
		}
		dump.append("e");
		return dump.toString();
	}
}
