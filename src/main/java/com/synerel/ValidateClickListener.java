/*
 * On click, shows a running message for the one-solution check and starts a new thread that
 * validates the puzzle.
 */
package com.synerel;

import android.os.Handler;
import android.view.View;

class ValidateClickListener implements View.OnClickListener {
    final ValidationFragment fragment;

    ValidateClickListener(ValidationFragment fragment) {
        this.fragment = fragment;
    }
    public void onClick(View v) {
        fragment.activity.validateConsole.setText(fragment.requireContext().getString(R.string.one_solution_col,fragment.requireContext().getString(R.string.running)));
        // The Handler is bound to the UI thread's looper here, so ValidateRunnable's result is
        // handled back on that thread.
        Handler handler = new Handler();
        ValidateRunnable runnable = new ValidateRunnable(this, handler);
        new Thread(runnable).start();
    }
}
