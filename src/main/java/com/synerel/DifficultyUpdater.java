/*
 * Applies a finished difficulty rating on the main thread that the fetcher's handler posts to. It
 * shows either an error or the rating in the fetcher's text view, stores the rating on the entry,
 * and writes it into field 10 of the entry's pipe-separated record in the played-puzzles
 * preferences, so later dialogs show it without rating again.
 */
package com.synerel;

import android.content.Context;
import android.content.SharedPreferences;

class DifficultyUpdater implements Runnable {
	final DifficultyFetcher fetcher;

	DifficultyUpdater(DifficultyFetcher fetcher) {
		this.fetcher = fetcher;
	}

	public void run() {
		if (fetcher.failed) {
			fetcher.view.setText(fetcher.activity.getResources().getString(R.string.difficulty_col, fetcher.activity.getResources().getString(R.string.error)));
		} else {
			// Known names, in any letter case, are swapped for localized strings; any other name
			// is shown and saved unchanged.
			switch(fetcher.difficultyName.toLowerCase()) {
				case "easy":
					fetcher.difficultyName = fetcher.activity.getResources().getString(R.string.easy);
					break;
				case "medium":
					fetcher.difficultyName = fetcher.activity.getResources().getString(R.string.medium);
					break;
				case "hard":
					fetcher.difficultyName = fetcher.activity.getResources().getString(R.string.hard);
					break;
				case "ludicrous":
					fetcher.difficultyName = fetcher.activity.getResources().getString(R.string.ludicrous);
					break;
			}

			fetcher.view.setText(fetcher.activity.getResources().getString(R.string.difficulty_col, fetcher.difficultyName));

			// apply changes locally
			fetcher.entry.difficulty = fetcher.difficultyName;

			// set it so we don't have to keep calling this
			SharedPreferences prefs = fetcher.activity.getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
			String tempData = prefs.getString(fetcher.entry.sbnCode, "DNE");
			String[] splitData = tempData.split("\\|", -1);
			// Short records are padded with empty strings so that index 10 exists; a missing
			// record becomes 15 fields with the lookup default in field 0.
			if (splitData.length < 15) {
				String[] padded = new String[15];
				for (int i = 0; i < 15; i++) {
					padded[i] = i < splitData.length ? splitData[i] : "";
				}
				splitData = padded;
			}
			splitData[10] = fetcher.difficultyName;

			SharedPreferences.Editor editor = prefs.edit();

			StringBuilder builder = new StringBuilder(splitData[0]);
			for (int i = 1; i < splitData.length; i++) {
				builder.append("|").append(splitData[i]);
			}

			editor.putString(fetcher.entry.sbnCode, builder.toString());
			editor.apply();
		}
	}
}
