/*
 * Starts a background solve check on click: the solution view and the activity's validateConsole
 * both show a running message, then a SolveTask runs on a new thread, holding a Handler through
 * which its result returns.
 */
package com.synerel;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

class SolveClickListener implements View.OnClickListener {

    final CreateStarBattleActivity activity;
    final TextView solutionView;

    SolveClickListener(CreateStarBattleActivity activity, TextView solutionView) {
        this.activity = activity;
        this.solutionView = solutionView;
    }

    @Override
    public void onClick(View v) {
        solutionView.setText(activity.getResources().getString(R.string.one_solution_col, activity.getResources().getString(R.string.running)));
        activity.validateConsole.setText(activity.getResources().getString(R.string.one_solution_col, activity.getResources().getString(R.string.running)));
        // The Handler binds to the looper of the thread running onClick, which is the UI thread,
        // so posted results update views there.
        Handler handler = new Handler();
        SolveTask solveTask = new SolveTask(this, handler);
        (new Thread(solveTask)).start();
    }

}
