/*
 * Rates one archived puzzle off the UI thread: run decodes the entry's key, turns it into a region
 * grid and asks the solver for a difficulty, recording any exception as failed. It then always
 * posts an ArchiveDifficultyUpdater to the handler, which reads failed, difficulty and the views
 * held here.
 */
package com.synerel;

import android.os.Handler;
import android.widget.TextView;

import com.synerel.board.BoardRules;
import com.synerel.codec.SbnCodec;
import solver.facade.SolverFacade;

class DifficultyLoader implements Runnable {

    DifficultyLoader(ArchiveListFragment fragment, ArchiveListFragment.ArchiveEntry entry, Handler handler, TextView difficultyText) {
        this.fragment = fragment;
        this.entry = entry;
        this.handler = handler;
        this.difficultyView = difficultyText;
        failed = false;
        difficulty = "";
    }

    @Override
    public void run() {
        try {
            difficulty = SolverFacade.rateDifficulty(BoardRules.toRegionGrid(SbnCodec.decode(entry.key)));
        } catch (Exception e) {
            failed = true;
        }
        handler.post(new ArchiveDifficultyUpdater(this));
    }

    final ArchiveListFragment fragment;
    final ArchiveListFragment.ArchiveEntry entry;
    final Handler handler;
    final TextView difficultyView;
    boolean failed;
    String difficulty;
}
