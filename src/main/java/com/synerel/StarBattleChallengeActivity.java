/*
 * Shows per-challenge Star Battle statistics and starts challenge games from three linked spinners
 * for generator, size and difficulty. onCreate builds the arrays and stores, then setupControls
 * fills the spinners and binds every view and button; onResume picks the mark symbol and calls
 * refreshStats to draw the numbers. Stats for one challenge live in one SharedPreferences string
 * keyed by getChallengeId, with '#'-separated fields, some of which hold '|'-separated lists. The
 * navigatingAway flag is shared by the navigation handlers and onPause, so music keeps playing
 * when this screen hands off to another one.
 */
package com.synerel;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Screen that shows the stats for the currently selected challenge combination, lets the player
 * reset or copy them, and launches a game with that combination.
 */
public class StarBattleChallengeActivity extends ThemedActivity {
	
	GeneratorRepository generatorRepository;
	SettingsStore settings;
	SharedPreferences statsPrefs;
	
	String symbol;
	
	Spinner generatorSpinner;
	Spinner sizeSpinner;
	Spinner difficultySpinner;
	
	TextView challengeView;
	TextView completedView;
	TextView challengeTimeView;
	TextView averageAllView;
	TextView averageBestView;
	TextView averageLastView;
	/**
	 * averageViews, bestViews, lastViews and streakViews hold 3, 10, 10 and 9 views. allStatViews
	 * lists all 32 in that order, so that flag index i in the stats line maps to allStatViews[i].
	 */
	TextView[] averageViews;
	TextView[] bestViews;
	TextView[] lastViews;
	TextView[] streakViews;
	TextView[] allStatViews;
	
	TextView totalChallengesView;
	TextView totalVictoryStarsView;
	TextView totalPlayTimeView;
	
	Button beginChallengeButton;
	Button resetStatsButton;
	Button copyStatsButton;
	
	/**
	 * Rebuilt on each refreshStats call: the ten last-times slots, ordered by TimedEvent's natural
	 * ordering, each keeping its original slot index.
	 */
	List<TimedEvent> rankedTimes;
	
	/**
	 * The last position each spinner handled. Listeners compare against these so that a callback
	 * repeating the stored position does nothing.
	 */
	int sizeIndex = 0;
	int difficultyIndex = 0;
	int generatorIndex = 0;

	CannedChallengeLoader puzzleLoader;
	
	/**
	 * Maps each localized difficulty label shown in the spinner to its untranslated key. Rebuilt
	 * by setupControls and used whenever a stored key or bundle value is needed.
	 */
	HashMap<String, String> difficultyKeys;
	
	boolean starsAreHearts;
	
	/**
	 * Set just before starting another activity so onPause leaves the music running, and cleared
	 * again in onResume.
	 */
	boolean navigatingAway;
	
	/**
	 * Sums completed × average time over every key in the stats store. Keys that are not stats
	 * lines make the inner try fail and are skipped. For example, TOTAL_CHALLENGES_COMPLETE is
	 * stored as an int, so getString throws, and a selection value like "CasGen" has no second '#'
	 * field. A stats line with 4 completions averaging 1500 adds 6000.
	 */
	private long computeTotalPlayTime() {
		long total = 0L;
		try {
			Set<String> prefKeys = statsPrefs.getAll().keySet();
			for (String key : prefKeys){
				try {
					String statsLine = statsPrefs.getString(key, "0#0#0#0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0#F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F");
					String[] dataFields = statsLine.split("#");
					String completedFld = dataFields[0];
					String avgTimeAllFld = dataFields[1];
					int completed = Integer.valueOf(completedFld);
					long avgTimeAll = Long.valueOf(avgTimeAllFld);
					// completed is int and avgTimeAll is long, so the product is computed in long.
					total += (completed * avgTimeAll);
				}
				catch (Exception ignored) {} 
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return total;
	}

	private String formatTime(long val) {
		return PlayStarBattleActivity.formatTime(val);
	}

	private String formatTimeText(String val) {
		long timeStamp = Long.parseLong(val);
		return formatTime(timeStamp);
	}

	private String getChallengeLabel() {
		return sizeSpinner.getSelectedItem().toString() + " / " + difficultySpinner.getSelectedItem().toString() + " / " + generatorSpinner.getSelectedItem().toString();
	}

	/**
	 * Like getChallengeLabel, but the difficulty part is the untranslated key from difficultyKeys,
	 * so the stats key stays the same whatever the localized label text. A label missing from the
	 * map would give "null" in the id.
	 */
	private String getChallengeId() {
		String diffKey = difficultySpinner.getSelectedItem().toString();
		diffKey = difficultyKeys.get(diffKey);
		return sizeSpinner.getSelectedItem().toString() + " / " + diffKey + " / " + generatorSpinner.getSelectedItem().toString();
	}

	/**
	 * Redraws the totals and every stat for the current spinner selection from its stats line. A
	 * missing line falls back to the all-zero default, so every view still gets text.
	 */
	private void refreshStats() {
		String str, label;
		
		int numCompleted = statsPrefs.getInt("TOTAL_CHALLENGES_COMPLETE", 0);
		totalChallengesView = findViewById(R.id.textViewTotalChallenges);
		str = getResources().getString(R.string.total_challenges_complete_col, numCompleted);
		totalChallengesView.setText(str);
		
		totalVictoryStarsView = findViewById(R.id.textViewTotalVictoryStars);
		str = getResources().getString(R.string.total_victory_stars_col, settings.getTotalVictoryStars(), "");
		totalVictoryStarsView.setText(str);

		totalPlayTimeView = findViewById(R.id.textViewTotalPlayTime);
		long totalTime = computeTotalPlayTime();
		str = getResources().getString(R.string.total_play_time_col, PlayStarBattleActivity.formatHourMinSec(totalTime));
		totalPlayTimeView.setText(str);

		String challengeId = this.getChallengeId();
		String statsLine = statsPrefs.getString(challengeId, "0#0#0#0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0#F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F");
		// The fields are: 0 completed count, 1–3 average times (all, best, last), 4 ten best
		// times, 5 ten last times, 6 nine streak sums, 7 thirty-two mark flags. Fields 4–7 are
		// split again on '|'.
		String[] dataFields = statsLine.split("#");
		
		String completedFld = dataFields[0];
		int completed = Integer.parseInt(completedFld);
		String avgTimeAllFld = dataFields[1];
		String avgTimeBestFld = dataFields[2];
		String avgTimeLastFld = dataFields[3];
		String bestLastFld = dataFields[4];
		String streakFld = dataFields[6];
		String trackerFld = dataFields[5];
		String flagFld = dataFields[7];
		
		String[] bestLastFields = bestLastFld.split("\\|");
		String[] streaks = streakFld.split("\\|");
		String[] tracking = trackerFld.split("\\|");
		String[] flags = flagFld.split("\\|");
		long totalChallengeTime = (long)completed * Long.parseLong(avgTimeAllFld);
		
		str = getResources().getString(R.string.challenge_col, this.getChallengeLabel());
		challengeView.setText(str);
		
		str = getResources().getString(R.string.completed_col, completed);
		completedView.setText(str);
		
		str = getResources().getString(R.string.challenge_time_col, PlayStarBattleActivity.formatHourMinSec(totalChallengeTime));
		challengeTimeView.setText(str);
		
		// Zero or negative slots become Long.MAX_VALUE so that unused entries go to the end. The
		// "(n)" suffix shows each time's original 1-based slot. For example, tracking
		// "0|500|300|…" ranks 300 (3) before 500 (2), and slot 1 goes last.
		rankedTimes = new ArrayList<>(10);
		for (int i=0; i<10; i++) {
			long timeVal = Long.valueOf(tracking[i]);
			if (timeVal <= 0L) {
				timeVal = Long.MAX_VALUE;
			}
			rankedTimes.add(new TimedEvent(timeVal, i));
		}
		Collections.sort(rankedTimes);
		
		for (int i=0; i<10; i++) {
			label = getResources().getString(R.string.display_rank, i+1, formatTimeText(bestLastFields[i]));
			bestViews[i].setText(label);
			String sortedTimeStr = formatTime(rankedTimes.get(i).time);
			String rankStr = "(" + getResources().getString(R.string.display_integer, rankedTimes.get(i).index+1) + ")";
			sortedTimeStr += (" " + rankStr);
			label = getResources().getString(R.string.display_rank, i+1, sortedTimeStr);
			lastViews[i].setText(label);
		}
		
		// streaks[i] is the summed time for a streak of i+2 games, and the average divides by that
		// count. For example, streaks[0] = "9000" shows 9000 as the sum and 4500 as the average
		// over 2 games.
		for (int i=0; i<streakViews.length; i++) {
			int numGames = Integer.valueOf(streaks[i]);
			int avgGame = numGames / (i+2);
			label = getResources().getString(R.string.game_streaks_new, 
					i+2, 
					getResources().getString(R.string.games_col),
					formatTimeText(streaks[i]) + " (Sum.) / " + formatTime(avgGame) + " (Avg.)");
			streakViews[i].setText(label);
		}
		
		label = getResources().getString(R.string.average_time_all_col, formatTimeText(avgTimeAllFld));
		averageAllView.setText(label);
		
		label = getResources().getString(R.string.average_time_best_col, formatTimeText(avgTimeBestFld));
		averageBestView.setText(label);
		
		label = getResources().getString(R.string.average_time_last_col, formatTimeText(avgTimeLastFld));
		averageLastView.setText(label);
		
		// Only a flag reading "true", ignoring case, passes Boolean.parseBoolean, so the default
		// "F" entries leave views unmarked. Every view in allStatViews was given fresh text
		// earlier in this call, so the symbol is appended once per refresh and never stacks.
		for (int i=0; i<flags.length; i++) {
			boolean visible = Boolean.parseBoolean(flags[i]);
			if (visible) {
				TextView tv = allStatViews[i];
				label = getResources().getString(R.string.display_with_symbol, tv.getText(), symbol);
				tv.setText(label);
			}
		}
	}

	/**
	 * Persists the current choices. The difficulty is stored as its untranslated key, so
	 * setupControls can map it back to the label of the current locale.
	 */
	private void saveSelections() {
		SharedPreferences.Editor prefsEditor = statsPrefs.edit();
		prefsEditor.putString("GENERATOR_SELECTION", generatorSpinner.getSelectedItem().toString());
		prefsEditor.putString("SIZE_SELECTION", sizeSpinner.getSelectedItem().toString());
		if (difficultyKeys != null) {
			prefsEditor.putString("DIFFICULITY_SELECTION", difficultyKeys.get(difficultySpinner.getSelectedItem().toString()));
		}
		prefsEditor.apply();
	}

	/**
	 * Binds all views and listeners and rebuilds the three spinners. It is called again whenever
	 * the generator changes, because the size and difficulty lists depend on the selected
	 * generator. Saved selections that are not in the new lists fall back to position 0.
	 */
	private void setupControls() {
		String str;
		TextView tv = findViewById(R.id.textViewBestTimes);
		tv.setText(this.getResources().getString(R.string.best_10_times));
		
		tv = findViewById(R.id.textViewLastTimes);
		tv.setText(this.getResources().getString(R.string.last_10_times));
		
		int numCompleted = statsPrefs.getInt("TOTAL_CHALLENGES_COMPLETE", 0);
		totalChallengesView = findViewById(R.id.textViewTotalChallenges);
		str = getResources().getString(R.string.total_challenges_complete_col, numCompleted);
		totalChallengesView.setText(str);

		totalVictoryStarsView = findViewById(R.id.textViewTotalVictoryStars);
		str = getResources().getString(R.string.total_victory_stars_col, settings.getTotalVictoryStars(), "");
		totalVictoryStarsView.setText(str);

		totalPlayTimeView = findViewById(R.id.textViewTotalPlayTime);
		long totalTime = computeTotalPlayTime();
		str = getResources().getString(R.string.total_play_time_col, PlayStarBattleActivity.formatHourMinSec(totalTime));
		totalPlayTimeView.setText(str);

		ImageButton ib = findViewById(R.id.home_IB);
		ib.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MusicManager.getInstance().playRandomRemove();
	    		Class<?> homeClass = GameState.getActivityClass(MainMenuActivity.class.getName());
	    		Intent intent = new Intent(StarBattleChallengeActivity.this, homeClass);
	    		// Set before startActivity so the onPause that follows does not pause the music.
	    		navigatingAway = true;
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(intent);
			}
		});
		

		String selectedGenerator = statsPrefs.getString("GENERATOR_SELECTION", "CasGen");
		List<String> generatorList = generatorRepository.getGeneratorNames();
		
		generatorSpinner = findViewById(R.id.spinnerGenerator);
		ArrayAdapter<String> generatorAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, generatorList);
		generatorSpinner.setAdapter(generatorAdapter);
		generatorIndex = generatorAdapter.getPosition(selectedGenerator);
		if (generatorIndex < 0) {
			generatorIndex = 0;
		}
		// Passing false means no selection animation. The stored index matches this position, so
		// the initial onItemSelected callback is ignored.
		generatorSpinner.setSelection(generatorIndex, false);
		String selectedGeneratorName = this.generatorSpinner.getSelectedItem().toString();
		generatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				// A new generator is saved first, so the rebuilt spinners in setupControls read it
				// back from the store and keep the user's size and difficulty where the new lists
				// allow it.
				if (generatorIndex != pos) {
					generatorIndex = pos;
					saveSelections();
					setupControls();
					refreshStats();
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		
		String selectedSize = statsPrefs.getString("SIZE_SELECTION", "9x9");
		List<String> sizeList = generatorRepository.getSizes(selectedGeneratorName);
		
		sizeSpinner = findViewById(R.id.spinnerSize);
		ArrayAdapter<String> sizeAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, sizeList);
		sizeSpinner.setAdapter(sizeAdapter);
		sizeIndex = sizeAdapter.getPosition(selectedSize);
		if (sizeIndex < 0) {
			sizeIndex = 0;
		}
		sizeSpinner.setSelection(sizeIndex, false);
		sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				// refreshStats reads the spinners, not sizeIndex, so updating the index after the
				// call makes no difference to the stats shown.
				if (sizeIndex != pos) {
					refreshStats();
					sizeIndex = pos;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// When nothing was saved, the default never matches a difficulty label, so getPosition
		// returns -1 below and the first difficulty is chosen.
		String selectedDifficulty = statsPrefs.getString("DIFFICULITY_SELECTION", "9x9");
		List<String> difficultyRawList = generatorRepository.getDifficulties(selectedGeneratorName);
		List<String> difficultyList = new ArrayList<>();
		// The spinner lists only these four difficulties, always in Easy, Medium, Hard, Ludicrous
		// order; any other name from the repository is dropped.
		difficultyKeys.clear();
		if (difficultyRawList.contains("Easy")) {
			String difficultyLabel = getResources().getString(R.string.easy);
			difficultyList.add(difficultyLabel);
			difficultyKeys.put(difficultyLabel, "Easy");
		}
		if (difficultyRawList.contains("Medium")) {
			String difficultyLabel = getResources().getString(R.string.medium);
			difficultyList.add(difficultyLabel);
			difficultyKeys.put(difficultyLabel, "Medium");
		}
		if (difficultyRawList.contains("Hard")) {
			String difficultyLabel = getResources().getString(R.string.hard);
			difficultyList.add(difficultyLabel);
			difficultyKeys.put(difficultyLabel, "Hard");
		}
		if (difficultyRawList.contains("Ludicrous")) {
			String difficultyLabel = getResources().getString(R.string.ludicrous);
			difficultyList.add(difficultyLabel);
			difficultyKeys.put(difficultyLabel, "Ludicrous");
		}
		
		
		// Turns the stored untranslated key back into the localized label so the adapter can find
		// its position.
		if (selectedDifficulty.equals("Easy")) {
			selectedDifficulty = getResources().getString(R.string.easy);
		}
		else if (selectedDifficulty.equals("Medium")) {
			selectedDifficulty = getResources().getString(R.string.medium);
		}
		else if (selectedDifficulty.equals("Hard")) {
			selectedDifficulty = getResources().getString(R.string.hard);
		}
		else if (selectedDifficulty.equals("Ludicrous")) {
			selectedDifficulty = getResources().getString(R.string.ludicrous);
		}
		
		
		difficultyRawList.clear();

		difficultySpinner = findViewById(R.id.spinnerDifficulty);
		ArrayAdapter<String> difficultyAdapter = new ArrayAdapter<>(this, R.layout.spinner_row, difficultyList);
		difficultySpinner.setAdapter(difficultyAdapter);
		difficultyIndex = difficultyAdapter.getPosition(selectedDifficulty);
		if (difficultyIndex < 0) {
			difficultyIndex = 0;
		}
		difficultySpinner.setSelection(difficultyIndex, false);
		difficultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				if (difficultyIndex != pos) {
					refreshStats();
					difficultyIndex = pos;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		challengeView = findViewById(R.id.textViewChallenge);
		completedView = findViewById(R.id.textViewNumCompleted);
		challengeTimeView = findViewById(R.id.textViewPlayTime);

		// View ids are looked up by name, so the layout must define textViewBest1–10,
		// textViewLast1–10 and textViewStreak2–10. A missing id gives 0 and a null view.
		for (int i=0; i<10; i++) {
			int idNumber = i + 1;
			String idName = "textViewBest" + idNumber;
			int id = getResources().getIdentifier(idName, "id", getPackageName());
			bestViews[i] = findViewById(id);
		}

		for (int i=0; i<10; i++) {
			int idNumber = i + 1;
			String idName = "textViewLast" + idNumber;
			int id = getResources().getIdentifier(idName, "id", getPackageName());
			lastViews[i] = findViewById(id);
		}

		for (int i=0; i<9; i++) {
			int idNumber = i + 2;
			String idName = "textViewStreak" + idNumber;
			int id = getResources().getIdentifier(idName, "id", getPackageName());
			streakViews[i] = findViewById(id);
		}

		averageAllView = findViewById(R.id.textViewAverageAll);
		averageBestView = findViewById(R.id.textViewAverageBest);
		averageLastView = findViewById(R.id.textViewAverageLast);
		averageViews[0] = averageAllView;
		averageViews[1] = averageBestView;
		averageViews[2] = averageLastView;
		
		// Fills the flag-index mapping: 0–2 averages, 3–12 best, 13–22 last, 23–31 streaks.
		for (int i=0; i<32; i++) {
			if (i < 3) {
				allStatViews[i] = averageViews[i];
			}
			else if (i < 13) {
				allStatViews[i] = bestViews[i-3];
			}
			else if (i < 23) {
				allStatViews[i] = lastViews[i - 13];
			}
			else {
				allStatViews[i] = streakViews[i - 23];
			}
		}
			
		beginChallengeButton = findViewById(R.id.buttonBeginChallenge);
		beginChallengeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads the current selections. A size like "9x9" gives 9 for the loader and
					// the bundle, and the difficulty goes out as its untranslated key.
					String configGenerator = generatorSpinner.getSelectedItem().toString();
					String configDim = sizeSpinner.getSelectedItem().toString();
					String configDiff = difficultySpinner.getSelectedItem().toString();
					configDiff = difficultyKeys.get(configDiff);
					String sbn = puzzleLoader.nextCannedLine(configGenerator, Integer.parseInt(configDim.split("x")[0]), configDiff);
					Intent startGame = new Intent(StarBattleChallengeActivity.this, PlayStarBattleActivity.class);
					
					
					String title = getResources().getString(R.string.star_battle_challenge);
					String subtitle = getChallengeLabel();

					Bundle bundle = new Bundle();
					bundle.putString("PARM_ALL_STAR_BATTLE_TYPE", "VALUE_TYPE_CHALLENGE");
					// Starts the game with zeroed clocks, no saved board state and not completed.
					// The challenge id tells the game which stats line to update.
					bundle.putLong("PARM_ALL_BEST_CLOCK_TIME", 0L);
					bundle.putLong("PARM_ALL_CURRENT_CLOCK_TIME", 0L);
					bundle.putBoolean("PARM_ALL_FAVORITED", false);
					bundle.putBoolean("PARM_ALL_GAME_COMPLETE", false);
					bundle.putString("PARM_ALL_GENERATOR", configGenerator);
					bundle.putBoolean("PARM_ALL_INCLUDE_BOARD_STATE", false);
					bundle.putString("PARM_ALL_TITLE", title);
					bundle.putString("PARM_ALL_SUBTITLE", subtitle);
					bundle.putString("PARM_ALL_SIZE", configDim.split("x")[0]);
					bundle.putString("PARM_ALL_DIFFICULTY", configDiff);
					bundle.putString("PARM_SINGLE_SBN", sbn);
					bundle.putString("PARM_CHALLENGE_ID", getChallengeId());
					startGame.putExtra("INTENT_BUNDLE", bundle);
					
					// Any running game activity is finished first, so only the new challenge game
					// stays open.
					if (PlayStarBattleActivity.currentActivity != null) {
						PlayStarBattleActivity.currentActivity.finish();
					}
	    			navigatingAway = true;
					startGame.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(startGame);
				}
			}
		);
		
		resetStatsButton = findViewById(R.id.buttonResetChallengeStats);
		resetStatsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					final Dialog dialog = new Dialog(StarBattleChallengeActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.popup_okcancel);
					dialog.setTitle("");
	    			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    			dialog.setCanceledOnTouchOutside(true);
	    			Button b = dialog.findViewById(R.id.popupOKCANCELokB);
	    			TextView tv = dialog.findViewById(R.id.popupOKCANCELMessageTV);
	    			String str = getResources().getString(R.string.reset_challenge_stats_confirm);
	    			tv.setText(str);
	    			b.setOnClickListener(new OnClickListener() {
		    				@Override
		    				public void onClick(View view) {
		    					// Overwrites only the selected challenge's line with the all-zero
		    					// default. The total completed count and the other challenges'
		    					// lines are kept.
		    					SharedPreferences.Editor prefsEditor = statsPrefs.edit();
		    					prefsEditor.putString(getChallengeId(), "0#0#0#0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0#F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F");
		    					prefsEditor.apply();
		    					refreshStats();
		    					dialog.dismiss();
		    				}
		    			}
	    			);
	    			tv = dialog.findViewById(R.id.dialogDismissX);
	    			tv.setOnClickListener(new OnClickListener() {
	    					@Override
		    				public void onClick(View view) {
		    					dialog.dismiss();
		    				}
	    				}
	    			);
	    			b = dialog.findViewById(R.id.popuoOKCANCELcB);
	    			b.setOnClickListener(new OnClickListener() {
	    					@Override
		    				public void onClick(View view) {
		    					dialog.dismiss();
		    				}
	    				}
	    			);
					dialog.show();
				}
			}
		);
		
		copyStatsButton = findViewById(R.id.buttonCopyStats);
		copyStatsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Copies the views' current text, including any appended mark symbols, so the
					// output matches what is on screen after the last refresh.
					StringBuilder sb = new StringBuilder();
					sb.append(totalChallengesView.getText()).append("\n");
					sb.append(challengeView.getText()).append("\n");
					sb.append(completedView.getText()).append("\n");
					sb.append(averageAllView.getText()).append("\n");
					sb.append(averageBestView.getText()).append("\n");
					sb.append(averageLastView.getText()).append("\n");
					
					sb.append(getResources().getString(R.string.best_10_times)).append("\n");
					for (int i=0; i<bestViews.length; i++) {
						sb.append(bestViews[i].getText()).append("\n");
					}
					sb.append(getResources().getString(R.string.last_10_times)).append("\n");
					for (int i=0; i<lastViews.length; i++) {
						sb.append(lastViews[i].getText()).append("\n");
					}
					sb.append(getResources().getString(R.string.best_time_streaks)).append("\n");
					for (int i=0; i<streakViews.length; i++) {
						sb.append(streakViews[i].getText()).append("\n");
					}
					
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("stats", sb.toString());
					clipboard.setPrimaryClip(clip);
					Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_stats_saved_to_clip), Toast.LENGTH_SHORT).show();
				}
			}
		);
		
    }

	/**
	 * Goes to the main menu as a new task, not back through the stack, and marks the screen as
	 * navigating away so music continues.
	 */
	@Override
	public void onBackPressed() {
		MusicManager.getInstance().playRandomRemove();
		navigatingAway = true;
		Class<?> classVal = GameState.getActivityClass(MainMenuActivity.class.getName());
    	Intent mainIntent = new Intent(StarBattleChallengeActivity.this, classVal);
    	mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(mainIntent);
    	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		puzzleLoader = new CannedChallengeLoader(this);
		
		// The arrays and difficultyKeys must exist before setupControls, which fills them.
		// statsPrefs and generatorRepository are also created before setupControls, which reads
		// both.
		averageViews = new TextView[3];
		bestViews = new TextView[10];
		lastViews = new TextView[10];
		streakViews = new TextView[9];
		allStatViews = new TextView[32];
		starsAreHearts = false;
		symbol = MainActivity.starMark;
		navigatingAway = false;
		difficultyKeys = new HashMap<>();
		
		setContentView(R.layout.activity_star_battle_challenge2);
		settings = new SettingsStore(this);
		MusicManager.init(this, settings);
		statsPrefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.CHALLANGE_STATISTICS", Context.MODE_PRIVATE);
   		generatorRepository = new GeneratorRepository(this);
   		starsAreHearts = settings.isStarsAreHearts();
		
		if (starsAreHearts) {
			symbol = MainActivity.heartMark;
		}
		// No stats are drawn here; onResume follows and calls refreshStats once the symbol is
		// final.
		setupControls();
    }

	@Override
	protected void onPause() {
		super.onPause();
		MusicManager mm = MusicManager.getInstance();
		// Music is paused only when the app is leaving, not when this screen has started another
		// activity.
		if (mm.player != null && !navigatingAway) {
    		mm.player.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	   	navigatingAway = false;
		MusicManager mm = MusicManager.getInstance();
		mm.play(5);
		// Overrides the symbol chosen in onCreate: the heart mark when hearts are on, otherwise
		// altStarMark.
		symbol = settings.isStarsAreHearts() ? MainActivity.heartMark : MainActivity.altStarMark;
		refreshStats();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saves the spinner choices whenever the screen stops, so they are restored the next time
		// it is built.
		saveSelections();
	}
	
}
