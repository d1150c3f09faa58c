/*
 * Posted to the UI thread by FadeInTask on every tick. While the activity's current dialog is
 * showing, each enabled header line gets its marker symbols in one shared random color.
 * Separately, until the fade finishes, the task's bitmap is redrawn onto a fresh 300x300 canvas
 * with alpha rising over durationMillis.
 */
package com.synerel;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;

class FadeInUpdater implements Runnable {

	// Parent task
	final FadeInTask task;

	/**
	 * Constructor to fetch the required objects
	 * 
	 * @param task
	 *            Parent task
	 */
	FadeInUpdater(FadeInTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Dialog dialog = task.activity.currentDialog;
		if (dialog != null && dialog.isShowing()) {
			int r = (int) (Math.random() * 256);
			int g = (int) (Math.random() * 256);
			int b = (int) (Math.random() * 256);

			// Masking off the alpha byte leaves exactly six hex digits for the font tag.
			String textColorHex = "#"
					+ String.format("%06X", 0xFFFFFF & Color.argb(255, r, g, b));
			// Color the text
			if (task.showTop) {
				// This overwrites the task's symbol field, so every later tick and the bottom line
				// also use the spark mark.
				if (task.symbol.equals(MainActivity.starMark)) {
					task.symbol = MainActivity.sparkMark;
				}
				String coloredText = "<font color='" + textColorHex + "'>"
						+ task.symbol + "</font> " + task.topText
						+ " <font color='" + textColorHex + "'>" + task.symbol
						+ "</font>";
				task.topView.setText(Html.fromHtml(coloredText));
			}

			// The bottom line is shown only when both flags are set.
			if (task.showBottom && task.useBottom) {
				String coloredText = "<font color='" + textColorHex + "'>"
						+ task.symbol + "</font> " + task.bottomText
						+ " <font color='" + textColorHex + "'>" + task.symbol
						+ "</font>";
				task.bottomView.setText(Html.fromHtml(coloredText));
			}
		}

		// The fade runs whether or not the dialog is showing.
		if (task.running) {
			long elapsedTime = System.currentTimeMillis() - task.startTime;
			// For example, 800 ms into the default 1600 ms gives 0.5, which is alpha 127. At or
			// past 1.0 the value is clamped and running is cleared, so this full-opacity frame is
			// the last one drawn.
			double percentage = elapsedTime / (double) task.durationMillis;
			if (percentage >= 1.0d) {
				task.running = false;
				percentage = 1.0d;
			}

			Bitmap bitmap = Bitmap.createBitmap(300, 300,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();

			paint.setAntiAlias(true);
			paint.setAlpha((int) (percentage * 255.0));
			canvas.drawBitmap(task.bitmap, 0, 0, paint);

			task.imageView.setImageBitmap(bitmap);
		}
	}
}
