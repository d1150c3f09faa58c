/*
 * Runs on the UI thread each time ColorCycleTask fires and recolors the save-to-favorites header's
 * marker symbols with a yellow shade that swings between the task's low and high bounds. All
 * animation state lives in the task's fields, so each updater only reads it and advances it by one
 * step.
 */
package com.synerel;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Html;

class ColorCycleUpdater implements Runnable {

	// Parent task
	final ColorCycleTask task;

	/**
	 * Constructor to fetch the required objects
	 * 
	 * @param task
	 *            Parent task
	 */
	ColorCycleUpdater(ColorCycleTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Dialog dialog = task.activity.currentDialog;
		if (dialog != null && dialog.isShowing()) {

			int darkish = task.low + task.level;
			// With the defaults (low 127, level 127 or 128), darkish is 254 or 255, so red and
			// green sit at or just under full while blue stays 0.
			int c = (darkish < 255) ? darkish : 255;

			int lightish = darkish - 255;
			int light = (lightish < 0) ? 0 : lightish;

			// Color by gradient
			int r = c;
			int g = c;
			int b = light;

			String textColorHex = "#"
					+ String.format("%06X", (0xFFFFFF & Color.argb(255, r, g, b)));
			// Color the text
			String headerText = task.activity.getResources().getString(
					R.string.header_save_to_favorites);
			String symbol = task.activity.settings.getStarSymbol();
			if (symbol.equals(MainActivity.starMark)) {
				symbol = MainActivity.sparkMark;
			}
			String coloredText = "<font color='" + textColorHex + "'>"
					+ symbol + "</font> " + headerText
					+ " <font color='" + textColorHex + "'>" + symbol
					+ "</font>";
			task.textView.setText(Html.fromHtml(coloredText));

			task.angle = task.angle + task.angleStep;
			task.offset = task.offset + task.offsetStep;
			task.level = task.level + task.levelStep;
			// Past either bound, the step flips sign and is applied once, pulling level back
			// inside. For example, 129 becomes 128 with step -1.
			if ((task.level > task.high) || (task.level < task.low)) {
				task.levelStep = task.levelStep * -1;
				task.level = task.level + task.levelStep;
			}
		}
	}
}
