package patterns.fix;

import java.util.Random;

/**
 * Small helpers shared by the grids and the solver.
 */
public final class BoardUtil {

    private static final Random RANDOM = new Random();

    private BoardUtil() {
    }

    /**
     * Returns a random int from 0 to n - 1.
     */
    public static int randomBelow(int n) {
        // n must be positive; Random.nextInt throws IllegalArgumentException for 0 or less.
        return RANDOM.nextInt(n);
    }

    /**
     * Adds delta to every cell of the array in place.
     */
    public static void addToAll(int[][] cells, int delta) {
        for (int[] row : cells) {
            for (int j = 0; j < row.length; j++) {
                // No overflow check: a sum past Integer.MAX_VALUE wraps to a negative number.
                row[j] += delta;
            }
        }
    }

    /**
     * A cell position: x is the row and y the column.
     */
    public static class Point {
        /**
         * The reverse of Cell, where x is the column.
         */
        public int x;
        public int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }
}
