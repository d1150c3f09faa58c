/*
 * Callbacks for game events: a reset, a new score, a message, and a tapped cell with its state.
 */
package com.synerel;

import com.synerel.board.CellState;

public interface GameListener {

    void onReset();
    void onScore(Long score);
    void onMessage(String message);
    void onCellTap(int row, int col, CellState state);
}
