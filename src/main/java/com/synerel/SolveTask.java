/*
 * Runs SolverFacade.validate on a copy of the activity's puzzle board off the UI thread, records
 * the result or a failure in its two flags, then posts a SolveResultPoster to show it.
 */
package com.synerel;

import android.os.Handler;

import solver.facade.SolverFacade;

class SolveTask implements Runnable {

    final SolveClickListener clickListener;
    final Handler handler;
    boolean solved, failed;

    SolveTask(SolveClickListener clickListener, Handler handler) {
        this.clickListener = clickListener;
        this.handler = handler;
        solved = false;
        failed = false;
    }

	@Override
	public void run() {
		try {
			solved = SolverFacade.validate(clickListener.activity.puzzle.getBoardCopy(), false);
        } catch(Exception error) {
            // Any exception sets failed and leaves solved false.
            failed = true;
        }
        // The post happens in both outcomes, so the running message is always replaced.
        handler.post(new SolveResultPoster(this));
    }

}
