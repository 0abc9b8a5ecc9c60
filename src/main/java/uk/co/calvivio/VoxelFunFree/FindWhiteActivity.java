/*
 * Runs the level picker for game number 1 with its own layout.
 */
package uk.co.calvivio.VoxelFunFree;

public class FindWhiteActivity extends GameActivity {
	
	@Override
	protected int getGameType() {
		return 1;
	}

	@Override
	protected int getViewId() {
		return R.layout.find_white;
	}
}
