package com.synerel;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimerTask;

/**
 * Task for fading in an image
 */
class FadeInTask extends TimerTask {

	// Parent activity
	final PlayStarBattleActivity activity;

	// Show heart/sparks flag
	final boolean useHeart;

	// Symbol to use
	String symbol;

	// Show the top text
	final boolean showTop;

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
	 * Timed from construction; the fade completes 1600 ms after the task is built.
	 */
	long startTime = System.currentTimeMillis();
	long durationMillis = 1600;
	boolean running = true;

	/**
	 * Constructor to fetch the required objects
	 * 
	 * @param activity
	 *            Parent activity
	 * @param useHeart
	 *            Show heart/sparks flag
	 * @param showTop
	 *            Show the top text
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
	FadeInTask(PlayStarBattleActivity activity, boolean useHeart, boolean showTop,
			String topText, TextView topView, boolean showBottom,
			boolean useBottom, String bottomText, TextView bottomView,
			Bitmap bitmap, ImageView imageView) {
		this.activity = activity;
		this.useHeart = useHeart;
		this.showTop = showTop;
		this.topText = topText;
		this.topView = topView;
		this.showBottom = showBottom;
		this.useBottom = useBottom;
		this.bottomText = bottomText;
		this.bottomView = bottomView;
		this.bitmap = bitmap;
		this.imageView = imageView;
		// Picks the symbol once here; the updater may still replace a star symbol with the spark.
		this.symbol = (useHeart) ? MainActivity.heartMark : MainActivity.sparkMark;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new FadeInUpdater(this));
	}
}
