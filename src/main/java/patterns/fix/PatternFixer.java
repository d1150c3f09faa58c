package patterns.fix;

import app.grid.solve.RingGrid;
import java.util.List;

/**
 * Changes the regions of a puzzle that has more than one solution, so that not every solution
 * found so far still fits.
 */
public class PatternFixer {

    private boolean debug;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Finds a cell where the first two solutions differ and hands it to a neighbouring region. One
     * of the two solutions then has three stars in one region and one in another. The attempt
     * number shifts the starting cell, so repeated calls try other cells. Returns true if the
     * board was changed.
     */
    public boolean fixPuzzle(RingGrid board, List<int[][]> solutions, int attempt) {
        if (solutions.size() < 2) {
            return false;
        }
        int[][] regions = board.getCellsOrCopy(false);
        int[][] first = solutions.get(0);
        int[][] second = solutions.get(1);
        // The grid is taken as square, n by n, and both solutions must be at least that size.
        int n = regions.length;
        int[][] sides = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
        // Visits every cell once, starting attempt cells into the grid.
        for (int k = 0; k < n * n; k++) {
            // For n=9 and attempt=5, k=0 gives index 5, so r=0 and c=5; k=80 wraps to index 4.
            int r = (k + attempt) % (n * n) / n;
            int c = (k + attempt) % n;
            // Only a cell where the two solutions differ is moved, so at least one of them stops
            // fitting.
            if (first[r][c] == second[r][c]) {
                continue;
            }
            for (int[] side : sides) {
                int nr = r + side[0];
                int nc = c + side[1];
                // A neighbour in the same region changes nothing, so the next side is tried.
                if (nr >= 0 && nr < n && nc >= 0 && nc < n && regions[nr][nc] != regions[r][c]) {
                    if (debug) {
                        System.out.println("Cell " + r + "," + c + " moved from region " + regions[r][c] + " to " + regions[nr][nc]);
                    }
                    regions[r][c] = regions[nr][nc];
                    return true;
                }
            }
        }
        return false;
    }
}
