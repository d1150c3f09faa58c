/*
 * Runs on the UI thread through the Handler that DifficultyLoader posts it to, once a worker
 * thread has rated a puzzle. It shows either an error label or the rating in the dialog's
 * difficulty view. On success it also copies the rating into the list entry and into field 10 of
 * that puzzle's pipe-delimited record in shared preferences, so later dialogs read it instead of
 * rating again.
 */
package com.synerel;

import android.content.Context;
import android.content.SharedPreferences;

class ArchiveDifficultyUpdater implements Runnable {

    ArchiveDifficultyUpdater(DifficultyLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        // show the difficulty, or an error if evaluation failed

        if (loader.failed) {
            loader.difficultyView.setText(loader.fragment.getResources().getString(R.string.difficulty_col,loader.fragment.getResources().getString(R.string.error)));
        } else {
            // Only the four lowercase ratings are replaced by their localized strings. Any other
            // value falls through the switch and is shown and stored unchanged, so what is saved
            // is the localized text, not the English word.
            String diffText = loader.difficulty.toLowerCase();
            switch( diffText) {
                case "easy": loader.difficulty = loader.fragment.getResources().getString(R.string.easy); break;
                case "medium": loader.difficulty = loader.fragment.getResources().getString(R.string.medium); break;
                case "hard": loader.difficulty = loader.fragment.getResources().getString(R.string.hard); break;
                case "ludicrous": loader.difficulty = loader.fragment.getResources().getString(R.string.ludicrous); break;
            }

            loader.difficultyView.setText(loader.fragment.getResources().getString(R.string.difficulty_col,loader.difficulty));
            // Setting the entry's field makes the dialog skip a new evaluation the next time this
            // entry is opened.
            loader.entry.difficulty = loader.difficulty;
            // save to prefs
            SharedPreferences prefs = loader.fragment.getActivity().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS",Context.MODE_PRIVATE);
            String setData = prefs.getString(loader.entry.key,"DNE");
            String[] tokens = setData.split("\\|",-1);

            // fill our set data with empties if fields are missing
            if (tokens.length < 15) {
                String[] newTokens = new String[15];
                for (int p = 0; p < 15; p++) {
                    if (p < tokens.length) {
                        newTokens[p] = tokens[p];
                    } else {
                        newTokens[p] = "";
                    }
                }
                tokens = newTokens;
            }
            tokens[10] = loader.difficulty;
            SharedPreferences.Editor editor = prefs.edit();
            StringBuilder sb = new StringBuilder(tokens[0]);
            for (int k = 1; k < tokens.length; k++) {
                sb.append("|").append(tokens[k]);
            }
            editor.putString(loader.entry.key,sb.toString());
            editor.apply();
        }

    }
    DifficultyLoader loader;
}
