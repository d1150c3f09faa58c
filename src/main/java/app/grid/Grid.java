package app.grid;

/**
 * Creates a Grid object that stores common variables and methods used by all types of grids.
 * <p>
 * ANSI color codes are also specified in this class.
 */
public abstract class Grid {
    /**
     * Index 0 resets attributes, 1 to 8 are foreground colours and 9 to 16 background colours;
     * toString uses only 3 and 0.
     */
    private static final String[] ansiCodes = new String[] { "\033[0m", "\033[30m",
            "\033[31m", "\033[32m", "\033[33m", "\033[34m", "\033[35m", "\033[36m",
            "\033[37m", "\033[40m", "\033[41m", "\033[42m", "\033[43m", "\033[44m",
            "\033[45m", "\033[46m", "\033[47m" };

    /**
     * A collecton of cells in integer stored in 2D array.
     */
    private int[][] cells;

    /**
     * Instantiate and construct an object Grid
     */
    protected Grid() {
    }

    /**
     * Returns the cells array of this Grid.
     * <p>
     * 
     * @return cells array
     */
    protected final int[][] getCells() {
        return this.cells;
    }

    /**
     * Returns the cells array of this Grid or a copy of it, depending on the argument.
     * <p>
     * 
     * @param makeCopy determines whether to return the reference or a copy of the Grid
     * 
     * @return Grid value
     */
    public final int[][] getCellsOrCopy(boolean makeCopy) {
        // A true argument gives a row-by-row copy sized from row 0, so it assumes a rectangular,
        // non-empty array; false shares the live array.
        if (makeCopy) {
            int rows = this.cells.length;
            int cols = this.cells[0].length;
            int[][] copy = new int[rows][cols];
            for (int i = 0; i < this.cells.length; i++) {
                System.arraycopy(this.cells[i], 0, copy[i], 0, this.cells[0].length);
            }
            return copy;
        }
        return this.cells;
    }

    public int getColumns() {
        // Reads row 0, so an empty grid or one with no cells set throws.
        return cells[0].length;
    }

    /**
     * Assigns the input cells array to a calling Grid instance.
     * <p>
     * 
     * @param cells 2D array input
     */
    public final void setCells(int[][] cells) {
        // Stores the reference without copying, so the caller and this grid share the array
        // afterwards.
        this.cells = cells;
    }

    public int getSize() {
        return getRows();
    }

    public int getRows() {
        return cells.length;
    }

    @Override
    public String toString() {
        int[][] cells = getCells();
        String result = "";
        for (int[] row : cells) {
            for (int j = 0; j < row.length; j++) {
                result += "|";
                // A space stands in for the sign on non-negative values and a trailing space pads
                // single digits, so values from -9 to 99 all take three characters.
                if (row[j] >= 0) {
                    result += " ";
                }
                result += ansiCodes[3] + row[j] + ansiCodes[0];
                if (Math.abs(row[j]) < 10) {
                    result += " ";
                }
            }
            result += "\n";
        }
        return result;
    }
}
