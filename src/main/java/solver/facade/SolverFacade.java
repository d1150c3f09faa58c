package solver.facade;

import app.grid.pair.CandidateGrid;
import app.grid.pair.PairGrid;
import app.grid.solve.RingGrid;
import app.grid.solve.SolvedGrid;
import app.solver.Deduction;
import app.solver.PuzzleSolver;
import app.solver.StarBattleSolver.SolverMode;

import java.util.Arrays;

/**
 * The app's way into the engine. Grids are indexed [row][column]; regions run from 1 to n and
 * marks are 0 blank, 1 not a star, 2 star.
 */
public final class SolverFacade {

    /**
     * Handed to PuzzleSolver as milliseconds; it gives up after 2.95 times that (about 15 seconds)
     * and then reports 100 solutions.
     */
    private static final double VALIDATE_TIME_LIMIT = 5000;

    /**
     * The names the difficulty updaters compare; the last needs the search.
     */
    private static final String[] LEVELS = { "easy", "medium", "hard", "ludicrous" };

    /**
     * Set i, when its deduction fills the grid, gives level i. Each set grows the one before it,
     * and NotStarsWithExtendedContext comes only with StarsWithExtendedContext (else wrong marks).
     */
    private static final SolverMode[][] LEVEL_TECHNIQUES = {
            { SolverMode.IslandsWithoutContext },
            { SolverMode.IslandsWithoutContext, SolverMode.StarsWithContext, SolverMode.NotStarsWithContext },
            { SolverMode.IslandsWithoutContext, SolverMode.StarsWithContext, SolverMode.NotStarsWithContext,
                    SolverMode.StarsWithExtendedContext, SolverMode.NotStarsWithExtendedContext, SolverMode.BoardSlicer } };

    /**
     * A random layout with two stars in every row and column and none touching; a star is 1, any
     * other cell 0. When the search finds no layout (most of the time for size 8) SolvedGrid
     * leaves null rows and the copy throws a NullPointerException, which the callers catch.
     */
    public static int[][] createBoard(int size) {
        PairGrid pairGrid = new PairGrid(size, size);
        pairGrid.shuffleRows();
        CandidateGrid candidateGrid = new CandidateGrid(pairGrid);
        candidateGrid.shuffleCells();
        return new SolvedGrid(size, pairGrid, candidateGrid).getCellsOrCopy(true);
    }

    /**
     * True when the regions allow exactly one solution; none, several or a timeout give false.
     * fixEnabled lets PatternFixer change the regions.
     */
    public static boolean validate(int[][] regions, boolean fixEnabled) {
        int size = regions.length;
        // The grid is taken as square; one PairGrid of that size is built for the search.
        return new PuzzleSolver(size).solve(new RingGrid(regions), new PairGrid(size, size), VALIDATE_TIME_LIMIT,
                false, fixEnabled) == 1;
    }

    /**
     * Rates the difficulty: the level of the first technique set whose
     * deduction fills the grid, or "ludicrous" when none does.
     */
    public static String rateDifficulty(int[][] regions) {
        // Tried from easiest, so level i means every set before it left the grid unfilled.
        for (int level = 0; level < LEVEL_TECHNIQUES.length; level++) {
            // Each level starts from a new RingGrid.
            if (Deduction.solveWith(new RingGrid(regions), Arrays.asList(LEVEL_TECHNIQUES[level])).isFilled()) {
                return LEVELS[level];
            }
        }
        // LEVELS has one name more than LEVEL_TECHNIQUES, so this is index 3, "ludicrous".
        return LEVELS[LEVEL_TECHNIQUES.length];
    }

    /**
     * The hint: "row:col:state" joined by '|' for each cell whose mark differs from the solution
     * that deduction with the search finds, as PuzzleView.restoreMoves reads it.
     */
    public static String solveToString(int[][] regions, int[][] states) {
        int[][] solution = Deduction.solve(new RingGrid(regions)).getCellsOrCopy(false);
        StringBuilder moves = new StringBuilder();
        for (int row = 0; row < solution.length; row++) {
            // states must be at least as large as the solution.
            for (int col = 0; col < solution[0].length; col++) {
                if (states[row][col] != solution[row][col]) {
                    // The separator goes only between moves; a board already matching the solution
                    // gives "".
                    if (moves.length() > 0) {
                        moves.append("|");
                    }
                    // For example "0:3:2|1:5:1" sets a star at row 0, column 3 and a not-a-star
                    // mark at row 1, column 5.
                    moves.append(row).append(":").append(col).append(":").append(solution[row][col]);
                }
            }
        }
        return moves.toString();
    }
}
