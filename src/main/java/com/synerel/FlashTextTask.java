package com.synerel;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimerTask;

/**
 * Task for flashing text
 */
class FlashTextTask extends TimerTask {

	// Parent activity
	final PlayStarBattleActivity activity;

	// Show the top text
	final boolean showTop;

	// Symbol to use
	final String symbol;

	// Top text to flash
	final String topText;

	// Top View
	final TextView topView;

	// Show the bottom text
	final boolean showBottom;

	// Use the bottom text flag
	final boolean useBottom;

	// Bottom text to flash
	final String bottomText;

	// Bottom View
	final TextView bottomView;

	// Bitmap of the image to fade in
	final Bitmap bitmap;

	// ImageView to set
	final ImageView imageView;

	/**
	 * Set when the task is built, so the 1600 ms fade is timed from construction, not from the
	 * first tick.
	 */
	long startTime = System.currentTimeMillis();
	long durationMillis = 1600;
	/**
	 * Cleared by the updater once the fade reaches full opacity; further ticks still recolor the
	 * text.
	 */
	boolean running = true;

	/**
	 * Constructor to fetch the required objects
	 * 
	 * @param activity
	 *            Parent activity
	 * @param showTop
	 *            Show the top text
	 * @param symbol
	 *            Symbol to use
	 * @param topText
	 *            Top text to flash
	 * @param topView
	 *            Top View
	 * @param showBottom
	 *            Show the bottom text
	 * @param useBottom
	 *            Use the bottom text flag
	 * @param bottomText
	 *            Bottom text to flash
	 * @param bottomView
	 *            Bottom View
	 * @param bitmap
	 *            Bitmap of the image to fade in
	 * @param imageView
	 *            ImageView to set
	 */
	FlashTextTask(PlayStarBattleActivity activity, boolean showTop,
			String symbol, String topText, TextView topView, boolean showBottom, boolean useBottom,
			String bottomText, TextView bottomView, Bitmap bitmap,
			ImageView imageView) {
		this.activity = activity;
		this.showTop = showTop;
		this.symbol = symbol;
		this.topText = topText;
		this.topView = topView;
		this.showBottom = showBottom;
		this.useBottom = useBottom;
		this.bottomText = bottomText;
		this.bottomView = bottomView;
		this.bitmap = bitmap;
		this.imageView = imageView;
	}

	@Override
	public void run() {
		// View updates must happen on the UI thread, so each tick only posts an updater.
		activity.runOnUiThread(new FlashTextUpdater(this));
	}
}
