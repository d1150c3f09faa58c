/*
 * Rates the puzzle's difficulty off the UI thread and records either the result or an error flag.
 * It then posts an updater to the Handler to show the outcome.
 */
package com.synerel;

import android.os.Handler;

import solver.facade.SolverFacade;

class DifficultyRunnable implements Runnable {
    final RateDifficultyClickListener listener;
    final Handler handler;
    boolean error;
    String difficulty;

    DifficultyRunnable(RateDifficultyClickListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        error = false;
        difficulty = "";
    }

    public void run() {
        try {
            difficulty = SolverFacade.rateDifficulty(listener.fragment.activity.puzzle.getBoardCopy());
        } catch (Exception e) {
            error = true;
        }
        // The updater is posted whether or not rating failed, so the console leaves its running
        // message in both outcomes.
        handler.post(new DifficultyTextUpdater(this));
    }
}
