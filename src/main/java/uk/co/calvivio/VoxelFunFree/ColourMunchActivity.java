/*
 * Supplies the Colour Munch layout and game type 2 to GameActivity.
 */
package uk.co.calvivio.VoxelFunFree;

public class ColourMunchActivity extends GameActivity {

	@Override
	protected int getViewId() {
		return R.layout.colour_munch;
	}

	@Override
	protected int getGameType() {
		return 2;
	}

}
