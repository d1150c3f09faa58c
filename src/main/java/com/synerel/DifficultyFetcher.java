/*
 * Rates one puzzle's difficulty off the main thread. run decodes the entry's code into a region
 * grid and asks the solver for a rating, then posts a DifficultyUpdater that reads this object's
 * fields.
 */
package com.synerel;

import android.os.Handler;
import android.widget.TextView;

import com.synerel.board.BoardRules;
import com.synerel.codec.SbnCodec;
import solver.facade.SolverFacade;

class DifficultyFetcher implements Runnable {
	final StarBattleSelectActivity activity;
	final StarBattleSelectActivity.SbnEntry entry;
	final Handler handler;
	final TextView view;
	/**
	 * Set when decoding or rating throws anything; the updater then shows the error text instead
	 * of difficultyName.
	 */
	boolean failed;
	String difficultyName;

	DifficultyFetcher(StarBattleSelectActivity activity, StarBattleSelectActivity.SbnEntry entry,
					  Handler handler, TextView view) {
		this.activity = activity;
		this.entry = entry;
		this.handler = handler;
		this.view = view;
		failed = false;
		difficultyName = "";
	}

	public void run() {
		try {
			difficultyName = SolverFacade.rateDifficulty(BoardRules.toRegionGrid(SbnCodec.decode(entry.sbnCode)));
		} catch (Exception e) {
			failed = true;
		}

		// Post the whole handling back to the main thread
		handler.post(new DifficultyUpdater(this));
	}
}
