package app.grid.solve;

import app.grid.Grid;

/**
 * Creates a RingGrid Object.
 */
public final class RingGrid extends Grid {

    /**
     * Algorithm variant.
     */
    public enum Variant {
        Original,

        New
    }

    /**
     * Search strategy.
     */
    public enum Strategy {
        Original,

        New, AStar, Cas
    }

    /**
     * Ring kind.
     */
    public enum RingKind {

        RGrowingRing,

        OGrowingRing,

        Even,

        Dual,

        PreserveLine,

        PreserveSmall,

        PreserveLineSmall
    }

    /**
     * Instantiates and constructs an newly instantiated RingGrid of a given size.
     * <p>
     * 
     * @param size the total number of columns and rows in the RingGrid
     */
    public RingGrid(int size) {
        // Square grid of zeros.
        setCells(new int[size][size]);
    }

    /**
     * Instantiates and constructs a RingGrid from the given cells.
     * <p>
     * 
     * @param cells 2D array of cells
     */
    public RingGrid(int[][] cells) {
        // Shares the caller's array.
        setCells(cells);
    }
}
