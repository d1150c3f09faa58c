package com.synerel.board;

import java.util.ArrayList;

/**
 * A region of a board. Its id is its index in the board's region list.
 */
public class Island {
    private final int id;
    /**
     * Returned live by getCells; Board and BoardRules add cells through it.
     */
    private final ArrayList<Cell> cells = new ArrayList<>();

    public Island(int id) {
        this.id = id;
    }

    public ArrayList<Cell> getCells() {
        return cells;
    }

    public int getId() {
        return id;
    }

    /**
     * The number the region is drawn and coloured by; the same as its id.
     */
    public int getLabel() {
        return id;
    }
}
