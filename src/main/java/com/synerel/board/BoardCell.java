package com.synerel.board;

/**
 * A cell of a board, with the region it belongs to (none until one is set) and its mark.
 */
public class BoardCell extends Cell {
    /**
     * null means the cell belongs to no region.
     */
    private Island region;
    /**
     * New cells start blank.
     */
    private CellState state = CellState.BLANK;

    public BoardCell(int x, int y) {
        super(x, y);
    }

    public boolean hasRegion() {
        return region != null;
    }

    public Island getRegion() {
        return region;
    }

    public void setRegion(Island region) {
        this.region = region;
    }

    public CellState getState() {
        return state;
    }

    public void setState(CellState state) {
        this.state = state;
    }
}
