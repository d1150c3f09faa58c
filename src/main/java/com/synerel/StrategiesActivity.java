/*
 * Shows a strategy menu whose buttons each open the puzzle screen in tutorial mode with a fixed
 * tutorial file and puzzle code, plus home and back routes out. The navigatingAway flag links
 * navigation to music. Each route out sets it before startActivity, so onPause leaves the player
 * running. onResume clears it and calls MusicManager.play(5), which only resumes that track if it
 * is already loaded. MusicManager.init runs in onCreate, before the first getInstance, because the
 * singleton reads the stored settings when it is first built.
 */
package com.synerel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class StrategiesActivity extends ThemedActivity {
	
	SettingsStore settings;
	/**
	 * True while this screen is handing off to another one of its own, so onPause keeps the music
	 * going through the transition; reset on every resume.
	 */
	boolean navigatingAway = false;
	
	/**
	 * Builds the bundle that PlayStarBattleActivity reads under INTENT_BUNDLE. It describes one
	 * tutorial puzzle that starts at chapter 1, subchapter 1, with zeroed clocks and no favourite
	 * or completion state.
	 */
	private void launchTutorial(String fileName, String puzzle, String name) {
		Intent intent = new Intent(this, PlayStarBattleActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("PARM_ALL_STAR_BATTLE_TYPE", "VALUE_TYPE_SINGLE_SBN");
		bundle.putString("PARM_ALL_STAR_BATTLE_SUBTYPE", "VALUE_SUBTYPE_TUTORIAL");
		bundle.putLong("PARM_ALL_BEST_CLOCK_TIME", 0);
		bundle.putLong("PARM_ALL_CURRENT_CLOCK_TIME", 0);
		bundle.putBoolean("PARM_ALL_FAVORITED", false);
		bundle.putBoolean("PARM_ALL_GAME_COMPLETE", false);
		bundle.putString("PARM_ALL_GENERATOR", "");
		bundle.putBoolean("PARM_ALL_INCLUDE_BOARD_STATE", true);
		bundle.putString("PARM_ALL_TITLE", "Tutorial");
		bundle.putString("PARM_ALL_SUBTITLE", "Star Battle Infinity");
		bundle.putString("PARM_SINGLE_SBN", puzzle);
		bundle.putString("PARM_TUTORIAL_FILE_NAME", fileName);
		bundle.putInt("PARM_TUTORIAL_CHAPTER", 1);
		bundle.putInt("PARM_TUTORIAL_SUBCHAPTER", 1);

		intent.putExtra("INTENT_BUNDLE", bundle);
		// An open puzzle screen is finished first, so only the newly launched tutorial remains.
		if (PlayStarBattleActivity.currentActivity != null) {
			PlayStarBattleActivity.currentActivity.finish();
		}

		navigatingAway = true;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void bindButtons() {
		Button basic_b = findViewById(R.id.strategies_menu_basic_b);
		basic_b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each strategy button plays a star sound and then launches; the buttons differ
				// only in tutorial file and puzzle code.
				MusicManager.getInstance().playRandomStar();
				launchTutorial("strat_basic", "992e20O4L1GLbfXO51Ka922YKfIO000000000000000000000000000", "Basic Strategy");
			}
		}); 
		
		Button big_picture_b = findViewById(R.id.strategies_menu_big_picture_b);
		big_picture_b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicManager.getInstance().playRandomStar();
				launchTutorial("strat_big_picture", "992e20O4L1GLbfXO51Ka922YKfIO000000000000000000000000000", "Big Picture Strategies");
			}
		}); 
		
		Button square_rule_b = findViewById(R.id.strategies_menu_square_rule_b);
		square_rule_b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicManager.getInstance().playRandomStar();
				launchTutorial("strat_square_rule", "992e2W8m72aeQGiWhAogqU56TZKg01L4G001K1HaK1KaLGKMH05HL00", "The Square Rule");
			}
		}); 
		
		Button expelled_star_b = findViewById(R.id.strategies_menu_expelled_star_b);
		expelled_star_b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicManager.getInstance().playRandomStar();
				launchTutorial("strat_expelled_star", "", "Expelled Star");
			}
		}); 
		
		ImageButton home_IB;
		home_IB = findViewById(R.id.home_IB);
		home_IB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicManager.getInstance().playRandomRemove();
				// The main menu class is looked up by name through GameState rather than
				// referenced directly.
				Class activityClass = GameState.getActivityClass(MainMenuActivity.class.getName());
				Intent intent = new Intent(StrategiesActivity.this, activityClass);
				navigatingAway = true;
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Back does not call super, so this screen is not finished by it; it plays the remove sound
	 * and starts ExploreActivity instead.
	 */
	@Override
	public void onBackPressed() {
		MusicManager.getInstance().playRandomRemove();
		navigatingAway = true;
		Intent intent = new Intent(this, ExploreActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		settings = new SettingsStore(this);
		MusicManager.init(this, settings);
		setContentView(R.layout.activity_strategies_menu);
		
		bindButtons();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Music pauses only when the app leaves these screens without a handoff, such as going to
		// the background; internal navigation has already set navigatingAway.
		if (MusicManager.getInstance().player != null && !navigatingAway) {
			MusicManager.getInstance().player.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		navigatingAway = false;
		// If track 5 is already current and its player exists, play() only resumes it, so coming
		// back here does not restart the song.
		MusicManager.getInstance().play(5);	
	}

}
