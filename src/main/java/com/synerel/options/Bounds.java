package com.synerel.options;

/**
 * The size of a board to encode, and the margin that the SBN header writes as its third
 * character.
 */
public class Bounds {
    private final int width;
    private final int height;
    private final int margin;

    /**
     * A square board with the margin 2.
     */
    public Bounds(int size) {
        // For example Bounds(9) is 9 wide, 9 high, with margin 2.
        this(size, size, 2);
    }

    public Bounds(int width, int height, int margin) {
        this.width = width;
        this.height = height;
        this.margin = margin;
    }

    public int getMargin() {
        return margin;
    }
}
