/*
 * Reads per-level scores, level names and a game number from the launching Intent, lists each
 * score beside its level name in a text view, then hands the scores and game number to
 * FileOps.saveScores.
 */
package uk.co.calvivio.VoxelFunFree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;

public class ScoreActivity extends Activity {
	
	private TextView scoresList;
	private ArrayList<String> scores;
	private String[] levelNames;
	private int game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scores);
		
		initialiseVariablesFromIntent();
		
		displayScores();

		FileOps.saveScores(game, scores, this);

	}

	private void initialiseVariablesFromIntent() {
		Intent intent = getIntent();
		scores = intent.getStringArrayListExtra("scores");
		levelNames = intent.getStringArrayExtra("level_names");
		// Falls back to -1 when the Intent has no game extra.
		game = intent.getIntExtra("game", -1);
	}

	private void displayScores() {
		scoresList = (TextView)findViewById(R.id.scoresList);
		StringBuffer scoresString = new StringBuffer("");
		// Pairs entries by index, so levelNames needs at least as many entries as scores.
		for (int n = 0; n<scores.size(); n++) {
			scoresString.append(levelNames[n] + ": " + scores.get(n) + "\n");
		}
		scoresList.setText(scoresString.toString());
	}


}
