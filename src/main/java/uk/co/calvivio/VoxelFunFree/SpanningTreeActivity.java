package uk.co.calvivio.VoxelFunFree;

/**
 * Supplies only the game type and the layout; the rest comes from GameActivity.
 */
public class SpanningTreeActivity extends GameActivity {

	@Override
	protected int getGameType() {
		// Game type 3; used as the file name key in FileOps and as the request code.
		return 3;
	}

	@Override
	protected int getViewId() {
		return R.layout.spanning_tree;
	}
}
