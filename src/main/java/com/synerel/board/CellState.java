package com.synerel.board;

/**
 * The mark a player puts in a cell. The ordinals are the codes of the state grids and of the SBN
 * state bits: 0 blank, 1 not a star, 2 star.
 */
public enum CellState {
    /**
     * Reordering changes the code of every stored grid and what decodeState returns.
     */
    BLANK, NOT, STAR
}
