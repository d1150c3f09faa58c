/*
 * Runs on the Handler's thread after a DifficultyRunnable finishes and writes the outcome to the
 * activity's validation console. Known difficulty names are first turned into localized strings.
 */
package com.synerel;

class DifficultyTextUpdater implements Runnable {
    final DifficultyRunnable runnable;

    DifficultyTextUpdater(DifficultyRunnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        // The error flag takes precedence over any difficulty text, and the console then shows the
        // difficulty label with the error string.
        if (runnable.error) {
            runnable.listener.fragment.activity.validateConsole.setText(runnable.listener.fragment.activity.getString(R.string.difficulty_col,runnable.listener.fragment.activity.getString(R.string.error)));
        } else {
            // Matching ignores case, so "Hard" becomes the hard string resource, while an
            // unrecognized name is shown unchanged. The translated text overwrites the runnable's
            // difficulty field before display.
            switch(runnable.difficulty.toLowerCase()) {
                case "easy":
                    runnable.difficulty = runnable.listener.fragment.activity.getString(R.string.easy);
                    break;
                case "medium":
                    runnable.difficulty = runnable.listener.fragment.activity.getString(R.string.medium);
                    break;
                case "hard":
                    runnable.difficulty = runnable.listener.fragment.activity.getString(R.string.hard);
                    break;
                case "ludicrous":
                    runnable.difficulty = runnable.listener.fragment.activity.getString(R.string.ludicrous);
                    break;
            }
            runnable.listener.fragment.activity.validateConsole.setText(runnable.listener.fragment.activity.getString(R.string.difficulty_col,runnable.difficulty));
        }
    }
}
