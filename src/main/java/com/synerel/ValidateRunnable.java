/*
 * Checks on a worker thread whether the puzzle validates, then posts a ValidateResultUpdater to
 * the Handler to show the result.
 */
package com.synerel;

import android.os.Handler;

import solver.facade.SolverFacade;

class ValidateRunnable implements Runnable {
    final ValidateClickListener listener;
    final Handler handler;
    boolean valid;
    boolean error;

    ValidateRunnable(ValidateClickListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        valid = false;
        error = false;
    }

    public void run() {
        try {
            // The second argument is passed as false. On any exception, valid stays false and
            // error is set, and the updater checks error first.
            valid = SolverFacade.validate(listener.fragment.activity.puzzle.getBoardCopy(),false);
        } catch (Exception e) {
            error = true;
        }
        handler.post(new ValidateResultUpdater(this));
    }
}
