package solver;

/**
 * Names shared by the solvers.
 */
public final class Solver {

    private Solver() {
    }

    /**
     * What a cell is marked with: codes 0, 1 and 2.
     */
    public enum Mark {
        /**
         * Ordinals are the codes; keep the order in step with CellState.
         */
        Unmarked, NotStar, Star
    }
}
