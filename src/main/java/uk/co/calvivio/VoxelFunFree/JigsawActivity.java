package uk.co.calvivio.VoxelFunFree;

public class JigsawActivity extends GameActivity {

	@Override
	protected int getGameType() {
		// Game type 5; used as the file name key in FileOps and as the request code.
		return 5;
	}

	@Override
	protected int getViewId() {
		return R.layout.jigsaw;
	}	
}
