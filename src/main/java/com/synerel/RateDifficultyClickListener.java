/*
 * On click, shows a running message in the validation console and starts a new thread that rates
 * the puzzle's difficulty.
 */
package com.synerel;

import android.os.Handler;
import android.view.View;

class RateDifficultyClickListener implements View.OnClickListener {
    final ValidationFragment fragment;

    RateDifficultyClickListener(ValidationFragment fragment) {
        this.fragment = fragment;
    }
    public void onClick(View v) {
        fragment.activity.validateConsole.setText(fragment.requireContext().getString(R.string.difficulty_col,fragment.requireContext().getString(R.string.running)));
        // The Handler is created on the click's thread, so the rating result is posted back to the
        // UI thread's looper.
        Handler handler = new Handler();
        DifficultyRunnable runnable = new DifficultyRunnable(this, handler);
        new Thread(runnable).start();
    }
}
