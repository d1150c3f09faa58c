/*
 * Builds, for every row of a PairGrid, the list of PairGrid row indices that may sit in the next
 * grid row, and stores these lists as its jagged cells. A follower is kept when none of its 1s
 * lies in the same or a neighbouring column of a 1 in the row above. filterCandidates also checks
 * each follower against one row of a solved grid, and shuffleCells reorders each list in place.
 */
package app.grid.pair;

import app.grid.Grid;
import app.grid.solve.FullGrid;
import patterns.fix.BoardUtil;

import java.util.ArrayList;

public final class CandidateGrid extends Grid {

    public CandidateGrid(PairGrid pairGrid) {
        buildCandidates(pairGrid);
    }

    /**
     * Returns false at the first 1 in check[0] that has a 1 directly or diagonally below it in
     * check[1]; the first and last columns test only their one inner neighbour. With size 7, 1s at
     * 0 and 2 block columns 0 to 3, so a follower with 1s at 4 and 6 passes and one with 1s at 3
     * and 5 fails.
     */
    private boolean hasNoAdjacent(int size, int[][] check) {
        for (int i = 0; i < size; i++) {
            if (check[0][i] == 1) {
                if (i > 0 && i < size - 1) {
                    if (check[1][i - 1] == 1) {
                        return false;
                    }
                    if (check[1][i] == 1) {
                        return false;
                    }
                    if (check[1][i + 1] == 1) {
                        return false;
                    }
                } else if (i == 0) {
                    if (check[1][i] == 1) {
                        return false;
                    }
                    if (check[1][i + 1] == 1) {
                        return false;
                    }
                } else {
                    if (check[1][i - 1] == 1) {
                        return false;
                    }
                    if (check[1][i] == 1) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * A 2 in row index of arr requires a 1 in that column of comparator, and a 1 there forbids
     * one; a 0 sets no limit.
     */
    private boolean isCompatible(int[][] arr, int index, int[] comparator) {
        for (int c = 0; c < arr[0].length; c++) {
            if (arr[index][c] == 2 && comparator[c] != 1) {
                return false;
            }
            if (comparator[c] == 1 && arr[index][c] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every pair is tested against every pair, itself included, so a pair row that holds a 1 never
     * lists itself.
     */
    public final void buildCandidates(PairGrid pairGrid) {
        int[][] pairs = pairGrid.getCellsOrCopy(false);
        ArrayList<ArrayList<Integer>> followerLists = new ArrayList<>(pairs.length);
        int[][] grid = new int[2][pairs[0].length];
        for (int r = 0; r < pairs.length; r++) {
            grid[0] = pairs[r];
            ArrayList<Integer> temp = new ArrayList<>(pairs[0].length);
            for (int j = 0; j < pairs.length; j++) {
                grid[1] = pairs[j];
                if (hasNoAdjacent(pairs[0].length, grid)) {
                    temp.add(j);
                }
            }
            followerLists.add(temp);
        }
        int[][] prunedPairs = new int[pairs.length][];
        for (int index = 0; index < prunedPairs.length; index++) {
            ArrayList<Integer> valid = followerLists.get(index);
            prunedPairs[index] = new int[valid.size()];
            for (int i = 0; i < prunedPairs[index].length; i++) {
                prunedPairs[index][i] = valid.get(i);
            }
        }
        setCells(prunedPairs);
    }

    /**
     * Works like buildCandidates, but a follower must also pass isCompatible against row rows of
     * the solved grid. grid is used as scratch, so the caller's array ends up pointing at the last
     * two pair rows compared.
     */
    public final void filterCandidates(PairGrid pairGrid, FullGrid solvedGrid, int[][] grid, int rows) {
        int[][] pairs = pairGrid.getCellsOrCopy(false);
        int[][] solution = solvedGrid.getCellsOrCopy(false);
        ArrayList<ArrayList<Integer>> followerLists = new ArrayList<>(pairs.length);
        int[][] prunedPairs = new int[pairs.length][];
        for (int r = 0; r < pairs.length; r++) {
            grid[0] = pairs[r];
            ArrayList<Integer> temp = new ArrayList<>(pairs[0].length);
            for (int j = 0; j < pairs.length; j++) {
                grid[1] = pairs[j];
                if (hasNoAdjacent(pairs[0].length, grid) && isCompatible(solution, rows, grid[1])) {
                    temp.add(j);
                }
            }
            followerLists.add(temp);
        }
        for (int index = 0; index < prunedPairs.length; index++) {
            ArrayList<Integer> valid = followerLists.get(index);
            prunedPairs[index] = new int[valid.size()];
            for (int i = 0; i < prunedPairs[index].length; i++) {
                prunedPairs[index][i] = valid.get(i);
            }
        }
        setCells(prunedPairs);
    }

    /**
     * Each list is refilled by repeatedly removing a BoardUtil.randomBelow pick from the remaining
     * values; target is the live row, so the old cells change too.
     */
    public void shuffleCells() {
        int[][] cells = getCells();
        int[][] temp = new int[cells.length][];
        for (int index = 0; index < cells.length; index++) {
            int[] target = cells[index];
            ArrayList<Integer> arr = new ArrayList<>();
            for (int n = 0; n < target.length; n++) {
                arr.add(target[n]);
            }
            for (int i = 0; i < target.length; i++) {
                target[i] = arr.remove(BoardUtil.randomBelow(arr.size()));
            }
            temp[index] = target;
        }
        setCells(temp);
    }
}
