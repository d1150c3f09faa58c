/*
 * Shows the explore menu, whose strategies and home buttons each play a sound and start another
 * screen through openScreen, as the back press does. navigatingAway is set there and cleared in
 * onResume, and it decides whether onPause pauses the music.
 */
package com.synerel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Menu reached from the main menu's explore button; it leads to the strategy tutorials, and the
 * home and back actions return to the main menu with music handling paired to navigatingAway.
 */
public class ExploreActivity extends ThemedActivity {

	SettingsStore settings;
	/**
	 * Set just before a screen is started from here, so the onPause that follows leaves the music
	 * playing across the move; any other pause, such as leaving the app, pauses the player.
	 */
	boolean navigatingAway = false;

	private void openScreen(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		navigatingAway = true;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void bindButtons() {
		Button strategies_b = findViewById(R.id.explore_menu_strategies_b);
		strategies_b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicManager.getInstance().playRandomStar();
				openScreen(StrategiesActivity.class);
			}
		});

		ImageButton home_IB = findViewById(R.id.home_IB);
		home_IB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicManager.getInstance().playRandomRemove();
				// The home button asks GameState for the class to open, while the back press opens
				// MainMenuActivity directly.
				openScreen(GameState.getActivityClass(MainMenuActivity.class.getName()));
			}
		});
	}

	@Override
	public void onBackPressed() {
		MusicManager.getInstance().playRandomRemove();
		openScreen(MainMenuActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new SettingsStore(this);
		// MusicManager is set up here with the stored settings, before onResume calls
		// getInstance().play.
		MusicManager.init(this, settings);
		setContentView(R.layout.activity_explore_menu);

		bindButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (MusicManager.getInstance().player != null && !navigatingAway) {
			MusicManager.getInstance().player.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		navigatingAway = false;
		MusicManager.getInstance().play(5);
	}

}
