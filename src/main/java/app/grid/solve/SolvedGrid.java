/*
 * Fills a square grid row by row with PairGrid rows, starting from its first row, using
 * depth-first search with backtracking. Each next row is taken only from the CandidateGrid list of
 * the row above, and each placement must pass the column check in isPartialValid.
 */
package app.grid.solve;

import app.grid.Grid;
import app.grid.pair.CandidateGrid;
import app.grid.pair.PairGrid;

/**
 * Grid built by searching a chain of compatible pair rows.
 */
public final class SolvedGrid extends Grid {

    /**
     * Null value placeholder
     */
    private int[] blankRow;

    public SolvedGrid(int size, PairGrid pairGrid, CandidateGrid candidateGrid) {
        build(size, pairGrid, candidateGrid);
    }

    /**
     * Looks only at the newest row, rows - 1. For each of its 1s it counts the 1s in rows 0 to
     * rows - 3 of that column, skipping the row just above. Example: with rows 4 and a 1 in column
     * 2, a 1 in both rows 0 and 1 of that column means rejection.
     */
    private static boolean isPartialValid(int[][] arr, int rows) {
        for (int c = 0; c < arr.length; c++) {
            if (arr[rows - 1][c] == 1) {
                int count = 0;
                for (int r = 0; r < rows - 2; r++) {
                    count = count + arr[r][c];
                }
                if (count > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean search(int depth, int index, int[][] pairGrid, int[][] prunedPairs, int[][] matrix,
            int[] blankRow) {
        // Base case: all rows are placed
        if (depth == matrix.length && isPartialValid(matrix, depth)) {
            return true;
        }
        for (int i = 0; i < prunedPairs[index].length; i++) {
            matrix[depth] = pairGrid[prunedPairs[index][i]];
            // Check if this choice leads to a remotely legal solution
            if (isPartialValid(matrix, depth + 1)) {
                if (search(depth + 1, prunedPairs[index][i], pairGrid, prunedPairs, matrix, blankRow)) {
                    return true;
                }
            }
        }
        matrix[depth] = blankRow;
        return false;
    }

    public final void build(int size, PairGrid pairGrid, CandidateGrid candidateGrid) {
        int[][] solution = new int[size][size];
        int[][] pairs = pairGrid.getCellsOrCopy(false);
        int[][] prunedPairs = candidateGrid.getCellsOrCopy(false);
        System.arraycopy(pairs[0], 0, solution[0], 0, size);
        search(1, 0, pairs, prunedPairs, solution, blankRow);
        setCells(solution);
    }
}
