package uk.co.calvivio.VoxelFunFree;

/**
 * What Activity3D asks of every game renderer.
 */
public interface VfRenderer {

	public void updatePosition(float x, float y, float z);

	/**
	 * An implementation may only record the touch, and do the pick later on the GL thread.
	 */
	public void setFire(float x, float y);

	public void takeScreenShot();

	public void resetRotation();

	public void saveGame();

	public void toggleZoom(float x, float y);
}
