/*
 * A game type 4 variant of GameActivity that keeps no scores: loading sets scores to null, level
 * clicks map to 0 and score updates do nothing. The resume button is shown only when
 * FileOps.getSavedLevel reports a saved game for type 4, meaning any value other than -1. Both
 * buttons start Activity3D for a result with request code 4, passing game 4, the current pick_type
 * and zoom_mode, and level 0 for a new doodle or -1 to resume.
 */
package uk.co.calvivio.VoxelFunFree;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

public class DoodleActivity extends GameActivity {

	@Override
	protected int getViewId() {
		return R.layout.doodle;
	}

	@Override
	protected int getGameType() {
		return 4;
	}

	@Override
	protected void loadScores() {
		// there are no scores to load
		scores = null;
	}

	@Override
	protected int levelClick(int view) {
		// no scoreboards in this game
		return 0;
	}

	@Override
	protected void makeLevelOnClickListeners() {
		findViewById(R.id.newButton).setOnClickListener(this);
		resume = (Button) findViewById(R.id.resumeButton);
		resume.setOnClickListener(this);
		if (FileOps.getSavedLevel(4, this) != -1) {
			resume.setOnClickListener(this);
			resume.setVisibility(View.VISIBLE);
		} else {
			resume.setVisibility(View.INVISIBLE);
		}
	}

	protected void updateAndDisplayScores(Intent data) {
		// there are no scores to update
	}

	public void onClick(View view) {
		Intent intent = new Intent();
		intent.putExtra("pick_type", pickType);
		intent.putExtra("zoom_mode", zoomMode);
		switch (view.getId()) {
			case R.id.newButton:
				intent.setClassName(getApplicationContext(), "uk.co.calvivio.VoxelFunFree.Activity3D");
				intent.putExtra("level", 0);
				intent.putExtra("game", 4);
				startActivityForResult(intent, 4);
				break;
			case R.id.resumeButton:
				intent.setClassName(getApplicationContext(), "uk.co.calvivio.VoxelFunFree.Activity3D");
				intent.putExtra("level", -1); // resume
				intent.putExtra("game", 4);
				startActivityForResult(intent, 4);
				break;
		}
	}
}
