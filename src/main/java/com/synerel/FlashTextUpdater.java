/*
 * Posted to the UI thread by FlashTextTask on every tick. While the activity's current dialog is
 * showing, the enabled header lines are rewritten with the task's fixed symbol in one random color
 * per tick. Independently, the task's bitmap fades in onto a new 300x300 canvas until
 * durationMillis has elapsed.
 */
package com.synerel;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;

class FlashTextUpdater implements Runnable {

	// Parent task
	final FlashTextTask task;

	/**
	 * Constructor to fetch the required objects
	 * 
	 * @param task
	 *            Parent task
	 */
	FlashTextUpdater(FlashTextTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		Dialog dialog = task.activity.currentDialog;
		if (dialog != null && dialog.isShowing()) {
			int r = (int) (Math.random() * 256);
			int g = (int) (Math.random() * 256);
			int b = (int) (Math.random() * 256);

			// The alpha byte is masked off so the format yields six hex digits.
			String textColorHex = "#"
					+ String.format("%06X", (0xFFFFFF & Color.argb(255, r, g, b)));
			// Color the text
			if (task.showTop) {
				String coloredText = "<font color='" + textColorHex + "'>"
						+ task.symbol + "</font> " + task.topText
						+ " <font color='" + textColorHex + "'>" + task.symbol
						+ "</font>";
				task.topView.setText(Html.fromHtml(coloredText));
			}

			// The bottom line needs both showBottom and useBottom.
			if (task.showBottom && task.useBottom) {
				String coloredText = "<font color='" + textColorHex + "'>"
						+ task.symbol + "</font> " + task.bottomText
						+ " <font color='" + textColorHex + "'>" + task.symbol
						+ "</font>";
				task.bottomView.setText(Html.fromHtml(coloredText));
			}
		}

		// This block runs even when the dialog is hidden.
		if (task.running) {
			long elapsedTime = System.currentTimeMillis() - task.startTime;
			// For example, 400 ms of 1600 gives 0.25, which is alpha 63. Reaching 1.0 clamps the
			// value and stops later redraws.
			double percentage = (double) elapsedTime
					/ (double) task.durationMillis;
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
