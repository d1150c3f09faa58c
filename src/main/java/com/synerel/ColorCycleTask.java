package com.synerel;

import android.widget.TextView;

import java.util.TimerTask;

/**
 * Task for cycling the color of a dialog header
 */
class ColorCycleTask extends TimerTask {

	// Parent activity
	final PlayStarBattleActivity activity;

	// Text to flash
	final TextView textView;

	double angle = 0.0d;
	double angleStep = 0.1d;

	double offset = 0.0d;
	double offsetStep = 0.1d;

	/**
	 * level bounces between low and high, so low+level stays near 254 to 255.
	 */
	int low = 127;
	int high = 128;
	int level = 127;
	int levelStep = 1;

	/**
	 * Constructor to fetch the required objects
	 * 
	 * @param activity
	 *            Parent activity
	 * @param textView
	 *            Text view
	 */
	ColorCycleTask(PlayStarBattleActivity activity, TextView textView) {
		this.activity = activity;
		this.textView = textView;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new ColorCycleUpdater(this));
	}
}
