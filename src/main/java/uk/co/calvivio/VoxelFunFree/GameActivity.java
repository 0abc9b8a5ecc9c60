/*
 * Provides a shared level-picker screen for the games. Subclasses supply the layout and game
 * number. onCreate reads the option extras, names thirty levels, wires the level, difficulty and
 * resume buttons to onClick, and loads the stored scores. A click copies the options into an
 * intent for Activity3D, turns the button into a level number and starts that activity for a
 * result. When the result comes back under the game number, the best score is updated and
 * ScoreActivity shows the list. The field level carries the chosen level from the click through to
 * that result.
 */
package uk.co.calvivio.VoxelFunFree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public abstract class GameActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Extra keys for the intents this screen sends to the game and score screens and reads back
	 * from the game's result.
	 */
	public static final String GAME_OVER = "game_over";
	public static final String LEVEL = "level";
	public static final String SCORE = "score";
	public static final String SCORES = "scores";
	public static final String LEVEL_NAMES = "level_names";
	public static final String GAME = "game";
	
	/**
	 * Holds thirty entries; index n names level n+1 and is passed to ScoreActivity.
	 */
	public String[] levelNames;

	/**
	 * Holds thirty entries, each a number string or the not_attempted text, indexed by level - 1.
	 */
	protected ArrayList<String> scores;
	/**
	 * Set on each click to 1-30, 97-99 for easy/medium/hard, the saved level on resume, or 0 for
	 * any other button.
	 */
	protected int level;
	protected int gameType;
	/**
	 * Defaults apply when the launching intent lacks the matching extra.
	 */
	protected int pickType = 1;
	protected int zoomMode = 1;
	protected int brightColours = 0;
	protected int rotationType = 1;
	protected int zeroTiltAngle = 0;
	
	protected Button resume;
	
	/**
	 * Index n gets string number_{n+1}, so levelNames[0] is the name for level 1.
	 */
	protected void generateLevelNames() {
		levelNames = new String[30];
		levelNames[0] = (String)getText(R.string.number_1);
		levelNames[1] = (String)getText(R.string.number_2);
		levelNames[2] = (String)getText(R.string.number_3);
		levelNames[3] = (String)getText(R.string.number_4);
		levelNames[4] = (String)getText(R.string.number_5);
		levelNames[5] = (String)getText(R.string.number_6);
		levelNames[6] = (String)getText(R.string.number_7);
		levelNames[7] = (String)getText(R.string.number_8);
		levelNames[8] = (String)getText(R.string.number_9);
		levelNames[9] = (String)getText(R.string.number_10);
		levelNames[10] = (String)getText(R.string.number_11);
		levelNames[11] = (String)getText(R.string.number_12);
		levelNames[12] = (String)getText(R.string.number_13);
		levelNames[13] = (String)getText(R.string.number_14);
		levelNames[14] = (String)getText(R.string.number_15);
		levelNames[15] = (String)getText(R.string.number_16);
		levelNames[16] = (String)getText(R.string.number_17);
		levelNames[17] = (String)getText(R.string.number_18);
		levelNames[18] = (String)getText(R.string.number_19);
		levelNames[19] = (String)getText(R.string.number_20);
		levelNames[20] = (String)getText(R.string.number_21);
		levelNames[21] = (String)getText(R.string.number_22);
		levelNames[22] = (String)getText(R.string.number_23);
		levelNames[23] = (String)getText(R.string.number_24);
		levelNames[24] = (String)getText(R.string.number_25);
		levelNames[25] = (String)getText(R.string.number_26);
		levelNames[26] = (String)getText(R.string.number_27);
		levelNames[27] = (String)getText(R.string.number_28);
		levelNames[28] = (String)getText(R.string.number_29);
		levelNames[29] = (String)getText(R.string.number_30);
	}

	/**
	 * Routes the thirty numbered buttons and the three difficulty buttons to onClick.
	 */
	protected void makeLevelOnClickListeners() {
		findViewById(R.id.game1Button).setOnClickListener(this);
		findViewById(R.id.game2Button).setOnClickListener(this);
		findViewById(R.id.game3Button).setOnClickListener(this);
		findViewById(R.id.game4Button).setOnClickListener(this);
		findViewById(R.id.game5Button).setOnClickListener(this);
		findViewById(R.id.game6Button).setOnClickListener(this);
		findViewById(R.id.game7Button).setOnClickListener(this);
		findViewById(R.id.game8Button).setOnClickListener(this);
		findViewById(R.id.game9Button).setOnClickListener(this);
		findViewById(R.id.game10Button).setOnClickListener(this);
		findViewById(R.id.game11Button).setOnClickListener(this);
		findViewById(R.id.game12Button).setOnClickListener(this);
		findViewById(R.id.game13Button).setOnClickListener(this);
		findViewById(R.id.game14Button).setOnClickListener(this);
		findViewById(R.id.game15Button).setOnClickListener(this);
		findViewById(R.id.game16Button).setOnClickListener(this);
		findViewById(R.id.game17Button).setOnClickListener(this);
		findViewById(R.id.game18Button).setOnClickListener(this);
		findViewById(R.id.game19Button).setOnClickListener(this);
		findViewById(R.id.game20Button).setOnClickListener(this);
		findViewById(R.id.game21Button).setOnClickListener(this);
		findViewById(R.id.game22Button).setOnClickListener(this);
		findViewById(R.id.game23Button).setOnClickListener(this);
		findViewById(R.id.game24Button).setOnClickListener(this);
		findViewById(R.id.game25Button).setOnClickListener(this);
		findViewById(R.id.game26Button).setOnClickListener(this);
		findViewById(R.id.game27Button).setOnClickListener(this);
		findViewById(R.id.game28Button).setOnClickListener(this);
		findViewById(R.id.game29Button).setOnClickListener(this);
		findViewById(R.id.game30Button).setOnClickListener(this);
		findViewById(R.id.gameEasyButton).setOnClickListener(this);
		findViewById(R.id.gameMediumButton).setOnClickListener(this);
		findViewById(R.id.gameHardButton).setOnClickListener(this);
	}
	
	/**
	 * Must run after setContentView, since it looks up the button, and before showOrHideResume,
	 * which uses the field.
	 */
	protected void makeResumeOnClickListener() {
		resume = (Button)findViewById(R.id.resumeButton);
		resume.setOnClickListener(this);
		showOrHideResume();
	}

	protected void showOrHideResume() {
		// Check if we have a saved game available
		if(FileOps.getSavedLevel(gameType, this) != -1) {
			resume.setOnClickListener(this);
			resume.setVisibility(View.VISIBLE);
		}
		else
			resume.setVisibility(View.GONE);			
	}
	
	protected void loadScores() {
		// Always yields thirty entries; a missing file gives all not_attempted.
		scores = FileOps.loadScores(gameType, this);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVariablesFromIntent();
		// gameType must be set before the resume check and score load below, because both choose
		// their file by it.
		setGameType();
		// set view id from derived class method
		setContentView(getViewId());

		generateLevelNames();
		makeLevelOnClickListeners();
		makeResumeOnClickListener();
		loadScores();
	}

	private void setVariablesFromIntent() {
		Intent i = getIntent();
		// Each extra falls back to the field's current value when absent.
		pickType = i.getIntExtra("pick_type", pickType);
		zoomMode = i.getIntExtra("zoom_mode", zoomMode);
		brightColours = i.getIntExtra("bright_colours", brightColours);
		rotationType = i.getIntExtra("rotation_type", rotationType);
		zeroTiltAngle = i.getIntExtra("zero_tilt_angle", zeroTiltAngle);
	}
	
	/**
	 * Layout passed to setContentView in onCreate.
	 */
	protected abstract int getViewId();
		
	/**
	 * Game number, used to pick the save and score files and as the request code when starting a
	 * level.
	 */
	protected abstract int getGameType();
	
	private void setGameType() {
		gameType = getGameType();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks each time the screen comes back to the front, so the button follows the save
		// file's current state.
		showOrHideResume();
	}

	/**
	 * Returns 0 for any id not listed, including the resume and new buttons; startGameLevel then
	 * skips the level launch.
	 */
	protected int levelClick(int id) {
		switch (id) {
		case (R.id.game1Button):
			return 1;
		case (R.id.game2Button):
			return 2;
		case (R.id.game3Button):
			return 3;
		case (R.id.game4Button):
			return 4;
		case (R.id.game5Button):
			return 5;
		case (R.id.game6Button):
			return 6;
		case (R.id.game7Button):
			return 7;
		case (R.id.game8Button):
			return 8;
		case (R.id.game9Button):
			return 9;
		case (R.id.game10Button):
			return 10;
		case (R.id.game11Button):
			return 11;
		case (R.id.game12Button):
			return 12;
		case (R.id.game13Button):
			return 13;
		case (R.id.game14Button):
			return 14;
		case (R.id.game15Button):
			return 15;
		case (R.id.game16Button):
			return 16;
		case (R.id.game17Button):
			return 17;
		case (R.id.game18Button):
			return 18;
		case (R.id.game19Button):
			return 19;
		case (R.id.game20Button):
			return 20;
		case (R.id.game21Button):
			return 21;
		case (R.id.game22Button):
			return 22;
		case (R.id.game23Button):
			return 23;
		case (R.id.game24Button):
			return 24;
		case (R.id.game25Button):
			return 25;
		case (R.id.game26Button):
			return 26;
		case (R.id.game27Button):
			return 27;
		case (R.id.game28Button):
			return 28;
		case (R.id.game29Button):
			return 29;
		case (R.id.game30Button):
			return 30;
		case (R.id.gameEasyButton):
			return 97;
		case (R.id.gameMediumButton):
			return 98;
		case (R.id.gameHardButton):
			return 99;
		}
		return 0;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(); 

		// Put common variables into intent
		putVariablesIntoIntent(i);

		// Find out if resume was pressed. If so, use saved level.
		findLevelFromView(v);

		// Start a new game or resume existing game
		startGameLevel(i, v);
	}

	/**
	 * Passes the options on under the same keys setVariablesFromIntent reads; the target activity
	 * is Activity3D.
	 */
	private void putVariablesIntoIntent(Intent i) {
		i.putExtra("pick_type", pickType);	
		i.putExtra("zoom_mode", zoomMode);	
		i.putExtra("bright_colours", brightColours);	
		i.putExtra("rotation_type", rotationType);	
		i.putExtra("zero_tilt_angle", zeroTiltAngle);
		i.putExtra(GAME, gameType);			
		i.setClassName(getApplicationContext(), "uk.co.calvivio.VoxelFunFree.Activity3D");
	}

	/**
	 * For example, game7Button gives 7, resumeButton gives -1 and newButton gives 0.
	 */
	private void findLevelFromView(View v) {
		level = 0;
		if (v.getId() == R.id.resumeButton)
			level = -1;
		else
			level = levelClick(v.getId());
	}

	/**
	 * LEVEL is put before -1 is replaced, so Activity3D receives -1 on resume while the field
	 * takes the saved level, such as 12. The later score update then uses that saved level.
	 */
	private void startGameLevel(Intent i, View v) {
		if (level != 0) {
			i.putExtra(LEVEL, level);
			if(level == -1) 
				level = FileOps.getSavedLevel(gameType, this);
			startActivityForResult(i, gameType);
		}
		// Results from this launch return under request code 4, which onActivityResult handles
		// only when gameType is also 4.
		if (v.getId() == R.id.newButton) {
			i.putExtra(LEVEL, 0);
			startActivityForResult(i, 4);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK, or that carry another request code, are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == gameType) {
			if (data != null) {
				updateAndDisplayScores(data);
			}
		}
	}

	/**
	 * Lower is better: a score replaces the entry only if the level was not attempted or the new
	 * value is smaller. For example, stored "40" with a new 35 becomes "35", while a new 45 leaves
	 * "40".
	 */
	protected void updateAndDisplayScores(Intent data) {
		// Update scores if necessary
		if (data.getBooleanExtra(GAME_OVER, false)) {
			int score = data.getIntExtra(SCORE, 0);
			// Scores for easy/medium/hard games not for storage
			if (level != 97 && level != 98 && level != 99) {
				// The not_attempted test comes first, so the || skips parseInt whenever the entry
				// holds that text.
				if (scores.get(level - 1).compareTo(
						getString(R.string.not_attempted)) == 0
						|| score < Integer.parseInt(scores.get(level - 1))) {
					scores.set(level - 1, Integer.toString(score));
				}
			}
		}

		// No scores for easy/medium/hard games
		if (level != 97 && level != 98 && level != 99) {
			// Display scores
			Intent i = new Intent();
			i.setClassName(getApplicationContext(), "uk.co.calvivio.VoxelFunFree.ScoreActivity");
			i.putStringArrayListExtra(SCORES, scores);
			i.putExtra(LEVEL_NAMES, levelNames);
			i.putExtra(LEVEL, level);
			i.putExtra(GAME, gameType);
			startActivity(i);
		}
	}		
}
