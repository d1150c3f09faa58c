/*
 * Turns a region grid into row, column and region constraint groups and runs the selected
 * StarBattleSolver modes on a FullGrid, with an optional exhaustive search at the end. solve
 * supplies a default mode list, solveWith starts from an empty grid and solveInto from a caller's
 * grid; all three build the groups with buildConstraints and hand off to applyTechniques. The
 * deduction calls get the grid's cell array and return no grid, so startGrid carries their results
 * and is what gets returned.
 */
package app.solver;

import app.grid.solve.FullGrid;
import app.grid.solve.RingGrid;
import java.util.ArrayList;
import java.util.List;
import patterns.fix.BoardUtil;

public abstract class Deduction {

    /**
     * Builds 3n groups for an n×n board: indices 0..n-1 are regions (cell value minus one),
     * n..2n-1 are rows and 2n..3n-1 are columns, so every cell joins exactly three groups. Cell
     * values must lie in 1..n or the region index leaves the array. For n = 8, cell (2,5) with
     * value 3 goes to groups 2, 10 and 21.
     */
    private static StarBattleSolver.Island[] buildConstraints(RingGrid startBoard)
    {
        int[][] cellMatrix = startBoard.getCellsOrCopy(false);
        int boardSize = cellMatrix.length;
        int islandCount = boardSize * 3;
        StarBattleSolver.Island[] islandConstraints = new StarBattleSolver.Island[islandCount];
        for (int i = 0; i < islandCount; i++)
        {
            islandConstraints[i] = new StarBattleSolver.Island();
        }
        for (int i = 0; i < boardSize; i++)
        {
            for (int j = 0; j < boardSize; j++)
            {
                islandConstraints[cellMatrix[i][j]-1].cells.add(new BoardUtil.Point(i, j));
                islandConstraints[cellMatrix[i][j]-1].cellCount++;
                islandConstraints[i + boardSize].cells.add(new BoardUtil.Point(i, j));
                islandConstraints[i + boardSize].cellCount++;
                // Swapping the indices makes group 2n+i collect column i instead of row i.
                islandConstraints[i + boardSize * 2].cells.add(new BoardUtil.Point(j, i));
                islandConstraints[i + boardSize * 2].cellCount++;
            }
        }
        return islandConstraints;
    }

    /**
     * Uses every deduction mode plus slicing and brute force on a fresh grid; applyTechniques only
     * checks membership, so the order here has no effect.
     */
    public static final FullGrid solve(RingGrid startBoard)
    {
        FullGrid startGrid = new FullGrid(startBoard.getSize());
        List<StarBattleSolver.SolverMode> solverModes = new ArrayList<>(6);
        solverModes.add(StarBattleSolver.SolverMode.IslandsWithoutContext);
        solverModes.add(StarBattleSolver.SolverMode.StarsWithContext);
        solverModes.add(StarBattleSolver.SolverMode.StarsWithExtendedContext);
        solverModes.add(StarBattleSolver.SolverMode.NotStarsWithContext);
        solverModes.add(StarBattleSolver.SolverMode.NotStarsWithExtendedContext);

        solverModes.add(StarBattleSolver.SolverMode.BoardSlicer);
        solverModes.add(StarBattleSolver.SolverMode.BruteForce);
        return solveInto(startBoard, solverModes, startGrid);
    }

    /**
     * Same as solveInto but always starts from an empty grid.
     */
    public static final FullGrid solveWith(RingGrid startBoard, List<StarBattleSolver.SolverMode> techniques)
    {
        StarBattleSolver.Island[] islands = buildConstraints(startBoard);
        return applyTechniques(startBoard, techniques, new FullGrid(startBoard.getSize()), islands);
    }

    public static final FullGrid solveInto(RingGrid startBoard, List<StarBattleSolver.SolverMode> techniques, FullGrid startGrid)
    {
        StarBattleSolver.Island[] islands = buildConstraints(startBoard);
        return applyTechniques(startBoard, techniques, startGrid, islands);
    }

    /**
     * Each mode in the list only sets a flag, so order and duplicates do not matter; a null
     * startGrid becomes an empty grid of the board's size.
     */
    public static FullGrid applyTechniques(RingGrid startBoard, List<StarBattleSolver.SolverMode> techniques, FullGrid startGrid,
                                   StarBattleSolver.Island[] islands)
    {
        if (startGrid == null)
            startGrid = new FullGrid(startBoard.getSize());
        boolean withIslands = techniques.contains(StarBattleSolver.SolverMode.IslandsWithoutContext);
        boolean secondOrderNothingAroundStars = techniques.contains(StarBattleSolver.SolverMode.StarsWithContext);
        boolean secondOrderNothingAroundStarsExtended = techniques.contains(StarBattleSolver.SolverMode.StarsWithExtendedContext);
        boolean thirdOrderAliveRowsInHouses = techniques.contains(StarBattleSolver.SolverMode.NotStarsWithContext);
        boolean thirdOrderAliveRowsInHousesExtended =  techniques.contains(StarBattleSolver.SolverMode.NotStarsWithExtendedContext);
        boolean boardSlicer = techniques.contains(StarBattleSolver.SolverMode.BoardSlicer);

        // One entry per constraint group, each 1 before the first pass; later passes use the array
        // collectEliminations returns.
        int islandCount = startBoard.getCellsOrCopy(false).length * 3;
        int[] iterations = new int[islandCount];
        for (int i = 0; i < islandCount; i++)
        {
            iterations[i] = 1;
        }
        if (withIslands || secondOrderNothingAroundStars || thirdOrderAliveRowsInHouses ||
                secondOrderNothingAroundStarsExtended || thirdOrderAliveRowsInHousesExtended)
        {
            // With slicing, a first pass returning false ends here with the grid as is; otherwise
            // slicing and solver passes alternate until runSolver returns false.
            if (boardSlicer) {
                if (!StarBattleSolver.runSolver(startBoard, islands, secondOrderNothingAroundStars, secondOrderNothingAroundStarsExtended, thirdOrderAliveRowsInHouses,
                        thirdOrderAliveRowsInHousesExtended, startGrid.getCellsOrCopy(false), true, iterations))
                    return startGrid;
                do {
                    iterations = StarBattleSolver.collectEliminations(startGrid.getCellsOrCopy(false), startBoard,
                            islands,true);
                }
                while (StarBattleSolver.runSolver(startBoard, islands, secondOrderNothingAroundStars, secondOrderNothingAroundStarsExtended, thirdOrderAliveRowsInHouses,
                        thirdOrderAliveRowsInHousesExtended, startGrid.getCellsOrCopy(false), true, iterations));
            }
            else {
                // Without slicing, one call whose result is not checked.
                StarBattleSolver.solve(startBoard, islands, secondOrderNothingAroundStars, secondOrderNothingAroundStarsExtended, thirdOrderAliveRowsInHouses,
                        thirdOrderAliveRowsInHousesExtended, startGrid.getCellsOrCopy(false), true);
            }
        }
        else if (!(withIslands || secondOrderNothingAroundStars || thirdOrderAliveRowsInHouses ||
                thirdOrderAliveRowsInHouses || secondOrderNothingAroundStarsExtended || thirdOrderAliveRowsInHousesExtended) && boardSlicer)
        {
            StarBattleSolver.collectEliminations(startGrid.getCellsOrCopy(false), startBoard, islands,true);
        }
        // Runs only when BruteForce is listed and deduction left the grid unfilled; startGrid is
        // replaced by the grid fillSolution returns.
        if (techniques.contains(StarBattleSolver.SolverMode.BruteForce) && !startGrid.isFilled())
        {
            startGrid = bruteForce(startBoard, startGrid);
            startGrid.fillWithOnes();
        }
        return startGrid;
    }

    /**
     * The row count becomes PuzzleSolver's level, which also resets its shared technique list.
     */
    private static FullGrid bruteForce(RingGrid startBoard, FullGrid startGrid) {
        PuzzleSolver puzzleSolver = new PuzzleSolver(startBoard.getRows());
        startGrid = puzzleSolver.fillSolution(startBoard, startGrid);
        return startGrid;
    }

}
