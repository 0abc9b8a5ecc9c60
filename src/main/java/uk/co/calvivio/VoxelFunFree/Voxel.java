package uk.co.calvivio.VoxelFunFree;

/**
 * A coloured cell. dir is the face that was picked, 0 to 5 for +x, +y, +z, -x, -y, -z.
 */
public class Voxel extends Coordinate3D {

	private int colour;
	/**
	 * Fixed at creation; unlike colour it has no setter.
	 */
	private int dir;

	public Voxel(int x, int y, int z, int colour, int dir) {
		super(x, y, z);
		this.colour = colour;
		this.dir = dir;
	}

	public int getColour() {
		return colour;
	}

	public void setColour(int colour) {
		this.colour = colour;
	}

	public int getDir() {
		return dir;
	}
}
