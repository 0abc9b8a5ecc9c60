/*
 * Holds a mutable integer x, y, z cell position in the voxel grid; Voxel extends it with a colour,
 * and Solution keeps its special nodes in it.
 */
package uk.co.calvivio.VoxelFunFree;

/**
 * A cell position in the voxel grid.
 */
public class Coordinate3D {

	private int x, y, z;

	public Coordinate3D(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getZ() {
		return z;
	}

	public void setZ(int z) {
		this.z = z;
	}
}
