package com.synerel.board;

/**
 * A position on a board: x is the column and y the row.
 */
public class Cell {
    /**
     * Fixed at construction; getCol returns x and getRow returns y.
     */
    private final int x;
    private final int y;

    public Cell(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getRow() {
        return y;
    }

    public int getCol() {
        return x;
    }
}
