/*
 * Counts or finds solutions of a two-stars-per-house puzzle by backtracking one row at a time over
 * a table of row patterns. solve sets the time limits and calls runSearch, which deduces with
 * Deduction, builds per-row candidate tables, runs a SearchThread that calls countSolutions, and
 * waits until addResult marks it finished; when two or more solutions appear and fixing is on,
 * PatternFixer changes the board and the search repeats. fillSolution uses the same tables on the
 * calling thread through findSolution to return one solution. Time limits and the technique list
 * are static, so all instances share them.
 */
package app.solver;

import app.grid.pair.CandidateGrid;
import app.grid.pair.PairGrid;
import app.grid.solve.FullGrid;
import app.grid.solve.RingGrid;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import patterns.fix.PatternFixer;

public class PuzzleSolver {

    /**
     * Ten times limitSeconds; bounds every attempt, including those after a fix, while
     * limitSeconds bounds only attempt 0.
     */
    private static double fixLimitSeconds;

    /**
     * Modes runSearch passes to Deduction; each constructor replaces this static list for all
     * instances, and none of its lists holds BruteForce.
     */
    private static List<StarBattleSolver.SolverMode> techniques;

    /**
     * stars is the row being filled and index the allRows index chosen for the row above, so
     * candidates[stars][index] lists the patterns allowed to follow it. Each candidate must pass
     * the column and house checks before recursing. The first complete board is copied, because
     * rows are references into allRows that backtracking resets, and limitReached then makes every
     * pending call return at once, passing that copy up.
     */
    private int[][] findSolution(int stars, int index, int[][] allRows, int[][][] candidates, int[][] currentBoard, int[][] ringBoard, int[] emptyRow, int[][] solution, int depth)
    {
        if (limitReached) return solution;
        if (stars == currentBoard.length && isComplete(currentBoard, ringBoard))
        {
            int[][] foundSolution = copyGrid(currentBoard);
            limitReached = true; // stop the search when a solution is found
            return foundSolution;
        }
        for (int i = 0; i < candidates[stars][index].length; i++)
        {
            currentBoard[stars] = allRows[candidates[stars][index][i]];
            if (isValidPrefix(currentBoard, stars + 1))
                if (isNotOverfull(currentBoard, ringBoard))
                    solution = findSolution(stars + 1, candidates[stars][index][i], allRows, candidates, currentBoard, ringBoard, emptyRow, solution, depth + 1);
        }
        // Clears the row so isNotOverfull counts no stars from it while the caller tries its next
        // candidate.
        currentBoard[stars] = emptyRow;
        return solution;
    }

    /**
     * A 2 in the deduced row demands a 1 in the pattern at that column, a 1 forbids it, any other
     * value allows either. Example: deduced {2,0,1} accepts {1,0,0} and {1,1,0} but rejects
     * {0,1,0} and {1,0,1}.
     */
    private static boolean isCompatible(int[] firstRow, int[] secondRow)
    {
        for (int i=0; i<firstRow.length;i++)
        {
            if ((firstRow[i] == 2 && secondRow[i] != 1) || (firstRow[i] == 1 && secondRow[i] == 1))
                return false;
        }
        return true;
    }
    /**
     * stars is the count of placed rows; for each star in the newest row, stars in rows 0..stars-3
     * are counted, leaving out the row just above, and two already there reject the board.
     * Example: stars = 4 checks row 3 against rows 0 and 1. Loops over currentBoard.length
     * columns, so the board must be square.
     */
    private static boolean isValidPrefix(int[][] currentBoard, int stars)
    {
        for (int c = 0; c < currentBoard.length; c++)
        {
            if (currentBoard[stars - 1][c] == 1)
            {
                int countInColumn = 0;
                for (int r = 0; r < stars - 2; r++)
                {
                    countInColumn += currentBoard[r][c];
                }
                if (countInColumn > 1)
                    return false;
            }
        }
        return true;
    }

    /**
     * Deep copy, so stored solutions keep their values after the search reuses its rows.
     */
    private static int[][] copyGrid(int[][] source)
    {
        int width = source.length;
        int height = source[0].length;
        int[][] duplicate = new int[width][height];
        for (int i = 0; i < source.length; i++)
        {
            System.arraycopy(source[i], 0, duplicate[i], 0, source[0].length);
        }
        return duplicate;
    }

    /**
     * Counts PatternFixer passes in the current solve; the limitSeconds check stops applying once
     * this is non-zero.
     */
    private int attempt;

    /**
     * Each pass rebuilds deductions and candidate tables from starBoard, so changes PatternFixer
     * made are picked up. Counters and limitReached are reset before the thread starts because
     * countSolutions and addResult read them. Returns the total of the last pass.
     */
    private int runSearch(RingGrid starBoard, PairGrid pairBoard, boolean checkManySolutions, boolean fixEnabled)
    {
        PatternFixer patternFixer = new PatternFixer();
        patternFixer.setDebug(verbose);
        boolean retryFix = false;

        do
        {
            // Fresh each pass, so PatternFixer sees only this pass's solutions.
            solutions = Collections.synchronizedList(new ArrayList<>(3));

            FullGrid deductionGrid = Deduction.solveWith(starBoard, techniques);
            int[][] pairCells = pairBoard.getCellsOrCopy(false);
            int[][][] candidates = buildCandidates(pairBoard, deductionGrid);
            // Only patterns matching the deduced first row start the search.
            List<Integer> startIndices = filterRows(deductionGrid.getCellsOrCopy(false)[0], pairCells);
            solutionCount = 0;
            finishedThreads = 0;
            limitReached = false;
            finished = false;

            // One thread covers all start indices; threadCount must equal the number of addResult
            // calls or runSearch never wakes.
            threadCount = 1;
            startTime = System.currentTimeMillis();
            SearchThread searchThread = new SearchThread("Thread-" + 0, 0, startIndices.size(), pairCells, startIndices, candidates, starBoard, this, checkManySolutions);
            searchThread.start();

            // addResult sets finished under this same lock, so looping on it here cannot miss a
            // notify sent before wait and survives spurious wakeups.
            synchronized (this) { // wait for threads to finish.
                while (!finished) {
                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(PuzzleSolver.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
            // On the first attempt an overrun returns at once; countSolutions has already reported
            // it as 100.
            if (attempt == 0)
                if ((System.currentTimeMillis() - startTime) / 1000.0 > limitSeconds)
                    return solutionCount;
            // A true result from fixPuzzle repeats the search on the changed board; any other
            // outcome ends the loop.
            if (solutions.size() >= 2 && fixEnabled)
            {
                retryFix = patternFixer.fixPuzzle(starBoard, solutions,attempt);
                attempt++;

            }
            else retryFix = false;
        } while (retryFix);

        if (verbose && solutionCount != 1)
        {
            System.out.println("No Good.");
        }
        return solutionCount;
    }


    /**
     * Counts solutions for first-row candidates in [startIndex, endIndex) on its own board,
     * sharing allRows, the candidate table and the start list with the solver; houses is the row
     * count and size the column count.
     */
    class SearchThread extends Thread {

        final private boolean checkManySolutions;

        /**
         * Running total threaded through every countSolutions call and reported once to addResult.
         */
        private long solutionCount = 0;

        final private int size;

        final private int houses;

        final private RingGrid starBoard;

        final private int startIndex;

        final private int endIndex;

        // Each thread has its own set of matrices and attributes:
        final private int[][] allRows;
        final private List<Integer> firstRowCandidates;
        final private int[][][] allowedIndices;
        final private int[][] currentBoard;

        SearchThread(String threadName, int startIndex, int endIndex, int[][] allRows, List<Integer> firstRowCandidates, int[][][] allowedIndices, RingGrid starBoard, PuzzleSolver outer, boolean checkManySolutions) {
            houses = starBoard.getRows();
            size = starBoard.getColumns();

            this.starBoard = starBoard;
            this.startIndex = startIndex;
            this.endIndex = endIndex;

            // Copy reference to shared data:
            this.allRows = allRows;
            this.firstRowCandidates = firstRowCandidates;
            this.allowedIndices = allowedIndices;
            currentBoard = new int[houses][size];
            this.checkManySolutions = checkManySolutions;
        }
        @Override
        public void run()
        {
            int[] emptyRow = new int[size];
            // The first row is copied rather than referenced, unlike the rows countSolutions
            // places; the running count carries over, so a limit hit on one first row stays in
            // force for the rest.
            for (int firstRow = startIndex; firstRow < endIndex; firstRow++)
            {
                int i = firstRowCandidates.get(firstRow);
                System.arraycopy(allRows[i], 0, currentBoard[0], 0, size);
                solutionCount = countSolutions(1, i, allRows, allowedIndices, currentBoard, starBoard.getCellsOrCopy(checkManySolutions), emptyRow, solutionCount, 0);
            }
            // Reports even after a limit so finishedThreads reaches threadCount and runSearch
            // wakes.
            PuzzleSolver.this.addResult(solutionCount, checkManySolutions);
        }
    }

    /**
     * Same row-by-row search as findSolution, but counting: each complete board adds one and a
     * copy to solutions. The count is passed in and returned so each thread keeps its own total.
     */
    private long countSolutions(int numStars, int previousStarRow, int[][] allRows, int[][][] allowedIndices,
                              int[][] currentBoard, int[][] ringBoard, int[] emptyRow, long solutionCount, int depth)
    {
        // if already reached limit, stop searching:
        if (limitReached) return solutionCount;

        // When all houses are filled, check if it's a valid solution:
        if (numStars == currentBoard.length)
        {
            if (isComplete(currentBoard, ringBoard))
            {
                solutionCount += 1;
                solutions.add(copyGrid(currentBoard));
            }
            // Once the count passes 1, all threads stop, so no more than two solutions are ever
            // counted.
            if (solutionCount > 1) limitReached = true;

            return solutionCount;
        }
        // Either limit sets the count to 100 and stops all searches. Example: solve with 1000 ms
        // gives limitSeconds 2.95 and fixLimitSeconds 29.5; the first bounds only attempt 0, the
        // second every attempt.
        if (attempt == 0)
            if ((System.currentTimeMillis() - startTime) / 1000.0 > limitSeconds)
            {
                if (verbose)
                    System.out.println("Too long to count solutions.");

                limitReached = true;
                solutionCount = 100;
                return solutionCount;
            }

        if ((System.currentTimeMillis() - startTime) / 1000.0 > fixLimitSeconds)
        {
            if (verbose)
                System.out.println("Too long to count solutions during fix.");

            limitReached = true;
            solutionCount = 100;
            return solutionCount;
        }

        for (int i = 0; i < allowedIndices[numStars][previousStarRow].length; i++) {
            currentBoard[numStars] = allRows[allowedIndices[numStars][previousStarRow][i]];
            if (isValidPrefix(currentBoard, numStars + 1))
                if (isNotOverfull(currentBoard, ringBoard)) // only check if not overfull
                    solutionCount = countSolutions(numStars + 1, allowedIndices[numStars][previousStarRow][i], allRows, allowedIndices, currentBoard, ringBoard, emptyRow, solutionCount, depth + 1);
        }
        // Clears the row before returning so later isNotOverfull checks do not count it.
        currentBoard[numStars] = emptyRow;
        return solutionCount;
    }

    /**
     * For each board row, candidateGrid is refiltered against the deduction grid with scratchRows
     * as a two-row work area, and its cells become candidates[row], indexed by the previous row's
     * pattern index. The inner arrays allocated first are all replaced in the loop.
     */
    private static int[][][] buildCandidates(PairGrid pairGrid, FullGrid deductionGrid)
    {
        int size = deductionGrid.getCellsOrCopy(false).length;
        int[][] allRows = pairGrid.getCellsOrCopy(false);
        CandidateGrid candidateGrid = new CandidateGrid(pairGrid);
        int[][][] candidates = new int[size][allRows.length][];
        int width = allRows[0].length;
        int height = 2;
        int[][] scratchRows = new int[height][width];
        for (int i = 0; i < deductionGrid.getCellsOrCopy(false).length; i++)
        {
            int stars = i;
            candidateGrid.filterCandidates(pairGrid, deductionGrid, scratchRows, stars);
            candidates[stars] = candidateGrid.getCellsOrCopy(false);

        }
        return candidates;
    }

    /**
     * Collects, in ascending order, the allRows indices that pass isCompatible.
     */
    private static List<Integer> filterRows(int[] firstRow, int[][] allRows)
    {
        List<Integer> compatibleIndices = new ArrayList<>(allRows.length);
        for (int i = 0; i < allRows.length; i++) {
            if (isCompatible(firstRow, allRows[i])) {
                compatibleIndices.add(i);
            }
        }
        return compatibleIndices;
    }

    /**
     * Uses ringBoard values 1..n as house numbers and fails as soon as a house reaches three
     * stars. Unplaced rows hold zeros, so partial boards can be pruned.
     */
    private static boolean isNotOverfull(int[][] currentBoard, int[][] ringBoard) {
        int[] houseCounters = new int[currentBoard.length];
        for (int r = 0; r < currentBoard.length; r++) {
            for (int c = 0; c < currentBoard[0].length; c++) {
                if (currentBoard[r][c] == 1) {
                    houseCounters[ringBoard[r][c]-1]++;
                    if (houseCounters[ringBoard[r][c]-1] > 2)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Only houses are checked here; columns are handled by isValidPrefix while rows are placed.
     */
    private static boolean isComplete(int[][] currentBoard, int[][] ringBoard)
    {
        int size = currentBoard.length;
        // Check each house for exactly two stars
        int[] houseCounters = new int[size];
        for (int r = 0; r < currentBoard.length; r++)
            for (int c = 0; c < currentBoard[0].length; c++)
                if (currentBoard[r][c] == 1)
                    houseCounters[ringBoard[r][c]-1]++;

        for (int i = 0; i < size; i++) {
            if (houseCounters[i] != 2)
                return false;
        }
        return true;
    }

    /**
     * Volatile so a stop set by one thread or by addResult is seen by every search call.
     */
    private volatile boolean limitReached = false;
    private volatile int threadCount = 0;

    /**
     * Synchronized because search threads add to it.
     */
    private List<int[][]> solutions = Collections.synchronizedList(new ArrayList<>());

    /**
     * Condition runSearch waits on; set by the last addResult.
     */
    private volatile boolean finished;

    /**
     * Synchronized so thread totals add without loss and finished is set under the lock runSearch
     * waits on. A timed-out thread adds 100, keeping the total at 100 or more.
     */
    private synchronized void addResult(long numberOfSolutions, boolean checkManySolutions)
    {
        solutionCount += numberOfSolutions;
        if (solutionCount > 1 && checkManySolutions)
        {
            limitReached = true;
        }
        finishedThreads++;
        if (finishedThreads == threadCount) {
            finished = true;
            this.notifyAll();
        }
    }

    /**
     * Total over all threads for the current pass; runSearch returns it.
     */
    private volatile int solutionCount = 0;
    private volatile int finishedThreads = 0;
    /**
     * Set just before the thread starts; both time limits measure from it.
     */
    private long startTime;

    private final boolean verbose;

    /**
     * Bounds only attempt 0; the milliseconds passed to solve, in seconds, times 2.95.
     */
    private static double limitSeconds;

    /**
     * All deduction modes except BruteForce, logging off.
     */
    public PuzzleSolver()
    {
        techniques = new ArrayList<>();
        techniques.add(StarBattleSolver.SolverMode.IslandsWithoutContext);
        techniques.add(StarBattleSolver.SolverMode.StarsWithContext);
        techniques.add(StarBattleSolver.SolverMode.StarsWithExtendedContext);
        techniques.add(StarBattleSolver.SolverMode.NotStarsWithContext);
        techniques.add(StarBattleSolver.SolverMode.NotStarsWithExtendedContext);
        techniques.add(StarBattleSolver.SolverMode.BoardSlicer);
        verbose = false;
    }

    /**
     * Levels 8 to 10 get three modes, 11 adds the extended modes, and any other value also adds
     * NotStarsWithContext. Deduction passes the board's row count as level.
     */
    public PuzzleSolver(int level)
    {
        techniques = new ArrayList<>();
        switch (level)
        {
            case 8,9,10 ->
            {
                techniques.add(StarBattleSolver.SolverMode.IslandsWithoutContext);
                techniques.add(StarBattleSolver.SolverMode.StarsWithContext);
                techniques.add(StarBattleSolver.SolverMode.BoardSlicer);
            }
            case 11 ->
            {
                techniques.add(StarBattleSolver.SolverMode.IslandsWithoutContext);
                techniques.add(StarBattleSolver.SolverMode.StarsWithContext);
                techniques.add(StarBattleSolver.SolverMode.BoardSlicer);
                techniques.add(StarBattleSolver.SolverMode.StarsWithExtendedContext);
                techniques.add(StarBattleSolver.SolverMode.NotStarsWithExtendedContext);
            }
            default ->
            {
                techniques.add(StarBattleSolver.SolverMode.IslandsWithoutContext);
                techniques.add(StarBattleSolver.SolverMode.StarsWithContext);
                techniques.add(StarBattleSolver.SolverMode.BoardSlicer);
                techniques.add(StarBattleSolver.SolverMode.StarsWithExtendedContext);
                techniques.add(StarBattleSolver.SolverMode.NotStarsWithExtendedContext);
                techniques.add(StarBattleSolver.SolverMode.NotStarsWithContext);
            }
        }

        verbose = false;
    }

    /**
     * Resets attempt so the first pass is bounded by limitSeconds. Returns the solution count: at
     * most 2, or 100 or more after a timeout.
     */
    public int solve(RingGrid starBoard, PairGrid pairBoard, double timeLimitInMillis, boolean checkManySolutions, boolean fixEnabled)
    {
        double fraction = 2.95;
        limitSeconds = timeLimitInMillis / 1000 * fraction;
        fixLimitSeconds = limitSeconds * 10;
        attempt = 0;
        // Run search and return solution count
        return runSearch(starBoard, pairBoard, checkManySolutions, fixEnabled);
    }

    /**
     * Finds one solution consistent with startGrid on the calling thread, with no time limit.
     * Candidates and first rows are filtered by startGrid's values, and limitReached ends further
     * searching once findSolution finds a board. If none is found, the grid receives an all-zero
     * board of the board's size.
     */
    public FullGrid fillSolution(RingGrid starBoard, FullGrid startGrid)
    {
        PairGrid pairGrid = new PairGrid(starBoard.getColumns(), starBoard.getRows());
        PatternFixer patternFixer = new PatternFixer();
        patternFixer.setDebug(verbose);
        solutions = Collections.synchronizedList(new ArrayList<>(3));
        int[][] allRows = pairGrid.getCellsOrCopy(false);
        int[][][] candidates = buildCandidates(pairGrid, startGrid);
        List<Integer> startIndices = filterRows(startGrid.getCellsOrCopy(false)[0], allRows);

        limitReached = false;

        int size = starBoard.getSize();
        int[][] solution = new int[size][size];
        int[] emptyRow = new int[size];
        int[][] currentBoard = new int[size][size];
        for (int startIndex = 0; startIndex < startIndices.size(); startIndex++)
        {
            int i = startIndices.get(startIndex);
            // Choose first row
            System.arraycopy(allRows[i], 0, currentBoard[0], 0, size);
            solution = findSolution(1, i, allRows, candidates, currentBoard, starBoard.getCellsOrCopy(true), emptyRow, solution, 0);
        }
        startGrid.setCells(solution);
        return startGrid;
    }
}
