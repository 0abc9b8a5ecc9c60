/*
 * Hosts one voxel game on a GLSurfaceView, picking the renderer from the "game" intent extra and
 * passing it the level and display options from the same intent. Touches on the surface become
 * rotation, zoom and fire calls on the renderer; with rotation type 2, accelerometer readings
 * drive rotation as well. The renderer reports back through a Handler bound to this activity,
 * whose messages set the title, show toasts and fill the result intent with score and game-over
 * flag. onPause saves the game through the renderer and stops the sensor, and onResume resumes the
 * surface and restarts the sensor.
 */
package uk.co.calvivio.VoxelFunFree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class Activity3D extends Activity implements Handler.Callback, SensorEventListener, View.OnTouchListener {
	
	/**
	 * Milliseconds a press must be held, without moving past clickMoveThreshold, before it toggles
	 * zoom instead of firing on release.
	 */
	private static final long LONG_CLICK_TIME = 1000;
	
    /**
     * Values of Message.what handled by handleMessage; TITLE_SCORE_DISPLAY carries the score in
     * arg1 and a voxel count in arg2, TITLE_GAME_OVER the final score in arg1.
     */
    public static final int TITLE_BEGIN = 9994;
    public static final int TITLE_TAP_START = 9995;
    public static final int TITLE_GAME_SUSPENDED = 9996;
    public static final int TITLE_SCORE_DISPLAY = 9997;
    public static final int TITLE_SOLUTION_SHOWN = 9998;
    public static final int TITLE_GAME_OVER = 9999;
    
	private int game;
	private int level;
	/**
	 * Best stored score for this level, or -1 when none was loaded; handleMessage appends it to
	 * the title only when it is not -1.
	 */
	private int topScore = -1;
	private GLSurfaceView glSurfaceView;
	private GLSurfaceView.Renderer renderer;
	private Toast scoreToast;
	/**
	 * Result handed back to the caller through setResult; it always holds game_over, and holds
	 * score once a score message arrives.
	 */
	private Intent returnIntent = new Intent();
	private int pickType;
	private int zoomMode;
	private int brightColours;
	private int rotationType;
	private SensorManager sensorManager;
	private float clickX;
	private float clickY;
	/**
	 * Pixels, equal to 10 density-independent pixels, that a finger may move from clickX/clickY
	 * before the touch counts as a drag.
	 */
	private float clickMoveThreshold;
	private boolean clickHasMoved;
	private boolean hasZoomed;
	/**
	 * Only index 0 is read as the previous drag position; all three slots are set together on down
	 * and cleared on up.
	 */
	private float lastXPos[] = {0,0,0};
	private float lastYPos[] = {0,0,0};
	private long lastMoveTime = 0;
	private Context context;
	/**
	 * Radians, negated from the degrees extra, used to tilt the accelerometer's y reading in
	 * onSensorChanged.
	 */
	private float zeroTiltAngle;
	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the vibrator and intent values must be set before the renderer is built,
		// the toast must exist before showBestScore, and the renderer before installSurfaceView
		// attaches it.
		super.onCreate(savedInstanceState);
		keepScreenOn();
		setClickMoveThreshold();
		initialiseVibrator();
		initialiseVariablesFromIntent();
		initialiseScoreToast();
		showBestScore(level);
		selectGameRenderer();
		installSurfaceView();
		setGameNotFinished();
	}
	
	private void keepScreenOn() {
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void setClickMoveThreshold() {
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // For example, a density of 2.0 gives a 20 pixel threshold.
	    clickMoveThreshold = 10 * metrics.density;
	}
	
	private void initialiseVariablesFromIntent() {
		Intent i = getIntent();
		pickType = i.getIntExtra("pick_type", 1);
		zoomMode = i.getIntExtra("zoom_mode", 1);
		brightColours = i.getIntExtra("bright_colours", 0);
		rotationType = i.getIntExtra("rotation_type", 1);
		// An extra of 30 degrees becomes about -0.524 radians.
		zeroTiltAngle = -(float)Math.toRadians(i.getIntExtra("zero_tilt_angle", 0));
		level = i.getIntExtra("level", 1);
		// Defaults to -1 when absent, which matches no case in selectGameRenderer and leaves
		// renderer null.
		game = i.getIntExtra("game", -1);
	}
	
	private void initialiseVibrator() {
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	}
	
	private void initialiseScoreToast() {
		// One toast is created here and reused by showScoreToast and showBestScore, which replace
		// its text and duration.
		scoreToast = Toast.makeText(this, "some text", Toast.LENGTH_SHORT);
		// Placed at the top, 50 pixels down.
		scoreToast.setGravity(Gravity.TOP, 0, 50);
	}
	
	private void selectGameRenderer() {
		// Each renderer gets a Handler whose callback is this activity, so its messages reach
		// handleMessage; only the jigsaw renderer also receives the vibrator.
		switch (game) {
			case 1:
				renderer = new FindWhiteRenderer(this, level, new Handler(this), pickType, zoomMode, brightColours);
				break;
				
			case 2:
				renderer = new ColourMunchRenderer(this, level, new Handler(this), pickType, zoomMode, brightColours);
				break;
				
			case 3:
				renderer = new SpanningTreeRenderer(this, level, new Handler(this), pickType, zoomMode, brightColours);
				break;
				
			case 4:
				renderer = new DoodleRenderer(this, level, new Handler(this), pickType, zoomMode, brightColours);
				break;
				
			case 5:
				renderer = new JigsawRenderer(this, level, new Handler(this), pickType, zoomMode, brightColours, vibrator);
				break;
				
			default:
				break;
		}
	}
	
	private void installSurfaceView() {
		// The application context is kept for the sensor lookup in startAccelerometer.
		context = getApplicationContext();
		glSurfaceView = new GLSurfaceView(context);
		glSurfaceView.setRenderer(renderer);
		glSurfaceView.setOnTouchListener(this);
		setContentView(glSurfaceView);
	}
	
	private void setGameNotFinished() {
		// Set at start, so any result set later reports the game as unfinished until
		// TITLE_GAME_OVER overwrites the flag.
		returnIntent.putExtra("game_over", false);
	}
	
	protected void onPause() {
		// Renderer state is saved first, then the sensor listener is removed, then GL rendering
		// pauses.
		saveGame();
		stopAccelerometer();
		glSurfaceView.onPause();
		super.onPause();
	}
	
	private void saveGame() {
		((VfRenderer)renderer).saveGame();
	}
	
	private void stopAccelerometer() {
		// sensorManager is assigned only in startAccelerometer under the same condition, so other
		// rotation types never touch it.
		if (rotationType == 2) {
			sensorManager.unregisterListener(this);
		}
	}
	
	protected void onResume() {
		super.onResume();
		glSurfaceView.onResume();
		startAccelerometer();
	}
	
	private void startAccelerometer() {
		if (rotationType == 2) {
			// Registering on each resume pairs with unregistering in onPause, so no readings
			// arrive while paused.
			sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
		}
	}
	
	public boolean handleMessage(Message msg) {
		// Returns false for every code, so the Handler does not treat the message as consumed.
		switch (msg.what) {
			case TITLE_BEGIN:
				showScoreToast(getText(R.string.toast_begin), Toast.LENGTH_SHORT);
			break;
			
			case TITLE_TAP_START:
				showScoreToast(getText(R.string.toast_tap_to_start), Toast.LENGTH_SHORT);
			break;
			
			case TITLE_GAME_SUSPENDED:
				showScoreToast(getText(R.string.toast_game_paused), Toast.LENGTH_SHORT);
			break;
			
			case TITLE_SCORE_DISPLAY:
				
				// The title is the game's score label plus arg1, with the best score appended when
				// one was loaded; arg1 42 with topScore 50 gives "<label> 42 Best: 50". The doodle
				// game shows a fixed title.
				switch (game) {
					case 1:
						if (topScore != -1) {
							setTitle(getText(R.string.title_find_white_1up) + " " + msg.arg1 + " Best: " + topScore);						
						} else {
							setTitle(getText(R.string.title_find_white_1up) + " " + msg.arg1);
						}
						break;
						
					case 2:
						if (topScore != -1) {
							setTitle(getText(R.string.title_colour_munch_1up) + " " + msg.arg1 + " Best: " + topScore);						
						} else {
							setTitle(getText(R.string.title_colour_munch_1up) + " " + msg.arg1);
						}
						break;
						
					case 3:
						if (topScore != -1) {
							setTitle(getText(R.string.title_spanning_tree_1up) + " " + msg.arg1 + " Best: " + topScore);						
						} else {
							setTitle(getText(R.string.title_spanning_tree_1up) + " " + msg.arg1);
						}
						break;
				
					case 4:
						setTitle(getText(R.string.doodle_title));
						break;
						
					case 5:
						if (topScore != -1) {
							setTitle(getText(R.string.title_jigsaw_1up) + " " + msg.arg1 + " Best: " + topScore);						
						} else {
							setTitle(getText(R.string.title_jigsaw_1up) + " " + msg.arg1);
						}
						break;
					
					default:
						break;
				}
				
				// The voxel-count toast shows only when arg2 is 10 or more.
				if (msg.arg2 > 9) {
					showScoreToast(msg.arg2 + " " + getText(R.string.toast_fewer_voxels), Toast.LENGTH_SHORT);
				}
				// Each score message replaces the score extra and sets the result again, so the
				// caller gets the latest score even without a game-over message.
				returnIntent.putExtra("score", msg.arg1);
				setResult(RESULT_OK, returnIntent);
			break;
			
			case TITLE_SOLUTION_SHOWN:
				setTitle(getText(R.string.title_spanning_tree_solution));
			break;
			
			case TITLE_GAME_OVER:
				setTitle(getText(R.string.title_game_over));
				// Uses the long duration, unlike the other toasts.
				showScoreToast(getText(R.string.toast_game_over1) + " " + msg.arg1 + getText(R.string.toast_game_over2), Toast.LENGTH_LONG);
				returnIntent.putExtra("score", msg.arg1);
				returnIntent.putExtra("game_over", true);
				setResult(RESULT_OK, returnIntent);
			break;

			default:
		}
		
		return false;
	}
	
	
	/**
	 * Works on the shared toast from initialiseScoreToast.
	 */
	private void showScoreToast(CharSequence text, int duration) {
		scoreToast.setText(text);
		scoreToast.setDuration(duration);
		scoreToast.show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Item ids are what onOptionsItemSelected switches on: in doodle mode 0 to 7 pick colours
		// and 8 and 9 are screenshot and reset rotation; otherwise those two actions take ids 0
		// and 1.
		if (game == 4) {

			menu.add(0, 0, 0, getText(R.string.menu_red));
			menu.add(0, 1, 1, getText(R.string.menu_green));			
			menu.add(0, 2, 2, getText(R.string.menu_yellow));
			menu.add(0, 3, 3, getText(R.string.menu_blue));
			menu.add(0, 4, 4, getText(R.string.menu_magenta));
			menu.add(0, 5, 5, getText(R.string.menu_cyan));
			menu.add(0, 6, 6, getText(R.string.menu_white));
			menu.add(0, 7, 7, getText(R.string.menu_erase));
			menu.add(0, 8, 8, getText(R.string.menu_screen_shot));
			menu.add(0, 9, 9, getText(R.string.menu_reset_rotation));

		} else {
			
			menu.add(0, 0, 0, getText(R.string.menu_screen_shot));
			menu.add(0, 1, 1, getText(R.string.menu_reset_rotation));
		}
		
		return true;
		
    }

    public boolean onOptionsItemSelected(MenuItem item) {
    	// The same id means different actions depending on game, so this must stay in step with
    	// onCreateOptionsMenu; menu ids 0 to 6 map to colour bytes 1 to 7, and erase (id 7) to 0.
    	if (game == 4) {
	    	switch (item.getItemId()) {
	    		case 0:
	    			((DoodleRenderer)renderer).setDoodleColour((byte)1);
	    			setTitle(getText(R.string.title_doodle_red));
	    			break;
	    			
	    		case 1:
	    			((DoodleRenderer)renderer).setDoodleColour((byte)2);
	    			setTitle(getText(R.string.title_doodle_green));
	    			break;
	    			
	    		case 2:
	    			((DoodleRenderer)renderer).setDoodleColour((byte)3);
	    			setTitle(getText(R.string.title_doodle_yellow));
	    			break;
	    			
	    		case 3:
	    			((DoodleRenderer)renderer).setDoodleColour((byte)4);
	    			setTitle(getText(R.string.title_doodle_blue));
	    			break;
	    			
	    		case 4:
	    			((DoodleRenderer)renderer).setDoodleColour((byte)5);
	    			setTitle(getText(R.string.title_doodle_magenta));
	    			break;
	    			
	    		case 5:
	    			((DoodleRenderer)renderer).setDoodleColour((byte)6);
	    			setTitle(getText(R.string.title_doodle_cyan));
	    			break;
	    			
	    		case 6:
	    			((DoodleRenderer)renderer).setDoodleColour((byte)7);
	    			setTitle(getText(R.string.title_doodle_white));
	    			break;
	    			
	    		case 7:
	    			((DoodleRenderer)renderer).setDoodleColour((byte)0);
	    			setTitle(getText(R.string.title_doodle_erase));
	    			break;
	    			
	    		case 8:
	    			((VfRenderer)renderer).takeScreenShot();
	    			break;
	    			
	    		case 9:
	    			((VfRenderer)renderer).resetRotation();
	    			break;
	    	}
		} else {
			
	    	switch (item.getItemId()) {
    		
	    		case 0:
	    			((VfRenderer)renderer).takeScreenShot();
	    			break;
	    			
	    		case 1:
	    			((VfRenderer)renderer).resetRotation();
	    			break;
	    	}
		}
    	
    	return true;
    }
    
    /**
     * Only levels 1 to 30 are looked up, since the list is read at level-1; level 3 reads index 2.
     * The doodle game has no scores, and an entry other than "Not attempted" is shown and parsed
     * into topScore.
     */
    private void showBestScore(int level) {
    	if (game != 4 && (level < 31) && (level > 0)) {
	    	ArrayList<String> scores = FileOps.loadScores(game, getApplicationContext());
	    	if (scores.get(level-1).compareTo("Not attempted") != 0) {
	    		scoreToast.setText("Score to beat: " + scores.get(level-1));
	    		scoreToast.setDuration(Toast.LENGTH_LONG);
	    		scoreToast.show();
	    		topScore = Integer.parseInt(scores.get(level-1));
	    	}
    	}
    }

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	
		
	}

	public void onSensorChanged(SensorEvent e) {
		
		// Rotates the y and z readings by zeroTiltAngle so the chosen holding angle reads as
		// level; at angle 0, cos is 1 and sin is 0, so y is unchanged. Both tilts are then negated
		// and scaled by 10, and the third argument is always 0.
		e.values[1] = (float)(e.values[1] * Math.cos(zeroTiltAngle) + e.values[2] * Math.sin(zeroTiltAngle));
		
		((VfRenderer)renderer).updatePosition(-e.values[0] * 10, -e.values[1] * 10, 0);
		
	}

	public boolean onTouch(View v, MotionEvent e) {
		boolean result = false;
		
		if (v == glSurfaceView) {

			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				// A new press resets the drag origin and stops any current motion on the renderer.
				lastXPos[0] = lastXPos[1] = lastXPos[2] = e.getX();
				clickX = e.getX();
				lastYPos[0] = lastYPos[1] = lastYPos[2] = e.getY();
				clickY = e.getY();
				clickHasMoved = false;
				hasZoomed = false;
				((VfRenderer)renderer).updatePosition(0, 0, 0);
				lastMoveTime = e.getEventTime();
			}
			
			if (e.getAction() == MotionEvent.ACTION_MOVE) {
				
				// Once movement passes the threshold on either axis, the press stays a drag until
				// the next down event.
				if (Math.abs(e.getX() - clickX) > clickMoveThreshold || Math.abs(e.getY() - clickY) > clickMoveThreshold) {
					clickHasMoved = true;
				}
				
				if (clickHasMoved) {
					// Drag rotation applies only to rotation type 1: pixels moved since the last
					// event, divided by the milliseconds elapsed and times 80, with y inverted.
					// For example, 10 px in 16 ms gives 50.
					if (rotationType == 1) {
						((VfRenderer)renderer).updatePosition(80 * (e.getX() - lastXPos[0]) / (e.getEventTime() - lastMoveTime), 80 * (lastYPos[0] - e.getY()) / (e.getEventTime() - lastMoveTime), 0);
						lastXPos[0] = e.getX();
						lastYPos[0] = e.getY();
						lastMoveTime = e.getEventTime();
					}
				} else {
					// A still press is checked only on move events; after LONG_CLICK_TIME the zoom
					// toggles once, and hasZoomed stops the release from firing.
					if (e.getEventTime() - e.getDownTime() > LONG_CLICK_TIME && !hasZoomed) {
						((VfRenderer)renderer).toggleZoom(clickX, clickY);
						hasZoomed = true;
					}
				}
			}
			
			
			if (e.getAction() == MotionEvent.ACTION_UP) {
				// A release fires at the press point only if it was neither a drag nor a
				// long-press zoom; motion is stopped either way.
				if (!clickHasMoved && !hasZoomed) {
					((VfRenderer)renderer).setFire(clickX, clickY);
				}
				lastXPos[0] = lastXPos[1] = lastXPos[2] = 0;
				lastYPos[0] = lastYPos[1] = lastYPos[2] = 0;
				((VfRenderer)renderer).updatePosition(0, 0, 0);
			}
			
			result = true;
			// Holds the calling thread for 8 ms after each handled event.
			SystemClock.sleep(8);
		}
		
		return result;
	}
}
