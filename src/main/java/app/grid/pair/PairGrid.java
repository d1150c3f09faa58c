package app.grid.pair;

import app.grid.Grid;
import patterns.fix.BoardUtil;

import java.util.ArrayList;

/**
 * Every row holding exactly two 1s that are not next to each other.
 */
public final class PairGrid extends Grid {

    /**
     * Instantiates and constructs a newly generated PairGrid.
     * <p>
     * 
     * @param row not used
     * @param size length of each generated row
     */
    public PairGrid(int row, int size) {
        // The first argument is passed on but never read.
        generatePairs(row, size);
    }

    // One row for each way to set two non-adjacent cells of a row of the given size to 1
    public final void generatePairs(int row, int size) {
        int index = 0;
        // There are (size-2)(size-1)/2 such rows; for size 5 that is 6, matching i from 0 to 2
        // with o from i+2 to 4.
        int[][] pairs = new int[(size - 2) * (size - 2 + 1) / 2][size];
        for (int i = 0; i < size - 2; i++) {
            for (int o = i + 2; o < size; o++) {
                int[] pair = new int[size];
                for (int p = 0; p < size; p++) {
                    if (p == i || p == o) {
                        pair[p] = 1;
                    } else {
                        pair[p] = 0;
                    }
                }
                pairs[index] = pair;
                index++;
            }
        }
        setCells(pairs);
    }

    /**
     * Builds a random permutation of the row order; the row arrays themselves are shared, not
     * copied.
     */
    public void shuffleRows() {
        int[][] cells = getCells();
        int[][] temp = new int[cells.length][];
        ArrayList<Integer> arr = new ArrayList<>();
        for (int index = 0; index < cells.length; index++) {
            arr.add(index);
        }
        for (int index = 0; index < cells.length; index++) {
            temp[index] = cells[arr.remove(BoardUtil.randomBelow(arr.size()))];
        }
        setCells(temp);
    }
}
