/*
 * Tests the solver engine on one 9 by 9 puzzle. Deduction with the search must give a full layout
 * that keeps every rule, and each technique alone must mark only cells that agree with it.
 * PuzzleSolver must count one solution there, at least two when every row is its own region, and
 * one again once fixing may reshape those regions.
 */
package app.solver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.grid.pair.PairGrid;
import app.grid.solve.FullGrid;
import app.grid.solve.RingGrid;
import org.junit.Test;

public class EngineTest {

    /** Region ids of PuzzleView's first built-in puzzle, 992WI5MZ4oAa0aH496WgTgOcxf82. */
    static int[][] puzzle() {
        return new int[][] {
            { 1, 1, 4, 4, 4, 6, 6, 6, 6 },
            { 1, 1, 4, 4, 6, 6, 8, 8, 6 },
            { 1, 4, 4, 6, 6, 6, 6, 8, 6 },
            { 2, 2, 2, 2, 7, 7, 7, 8, 6 },
            { 2, 2, 2, 7, 7, 7, 7, 6, 6 },
            { 2, 3, 3, 7, 7, 7, 6, 6, 6 },
            { 3, 3, 3, 3, 3, 3, 3, 6, 6 },
            { 3, 3, 5, 5, 5, 5, 9, 9, 9 },
            { 3, 3, 5, 5, 5, 5, 9, 9, 9 } };
    }

    @Test
    public void deductionSolvesAPuzzle() {
        int[][] regions = puzzle();
        // Marks come back as codes, 1 not a star and 2 star, so a full solution has no 0 left; the
        // first assert in the loop checks that.
        int[][] cells = Deduction.solve(new RingGrid(regions)).getCellsOrCopy(false);
        // houses is indexed by region id directly, so it has ten slots and slot 0 stays unused, as
        // the ids run from 1 to 9.
        int[] rows = new int[9], columns = new int[9], houses = new int[10];
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                assertTrue(cells[r][c] == 1 || cells[r][c] == 2);
                if (cells[r][c] == 2) {
                    rows[r]++;
                    columns[c]++;
                    houses[regions[r][c]]++;
                    for (int dr = -1; dr <= 1; dr++) {
                        for (int dc = -1; dc <= 1; dc++) {
                            int nr = r + dr, nc = c + dc;
                            // A star fails if any of its eight neighbours inside the grid is also
                            // a star; the centre and cells off the grid are skipped. For a star at
                            // 0,0 only 0,1, 1,0 and 1,1 are read.
                            assertTrue((dr == 0 && dc == 0) || nr < 0 || nc < 0 || nr > 8 || nc > 8 || cells[nr][nc] != 2);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 9; i++) {
            assertEquals(2, rows[i]);
            assertEquals(2, columns[i]);
            assertEquals(2, houses[i + 1]);
        }
        // Each technique alone marks only what the solution holds.
        for (StarBattleSolver.SolverMode mode : StarBattleSolver.SolverMode.values()) {
            int[][] marks = Deduction.solveWith(new RingGrid(puzzle()), java.util.List.of(mode)).getCellsOrCopy(false);
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 9; c++) {
                    // A 0 passes as left blank; since the puzzle has one solution, as the other
                    // test checks, any mark made must equal the one in cells.
                    assertTrue(mode + " at " + r + "," + c, marks[r][c] == 0 || marks[r][c] == cells[r][c]);
                }
            }
        }
    }

    @Test
    public void puzzleSolverCountsSolutions() {
        // The 1000 is the time limit in milliseconds, as SolverFacade passes it, and the last
        // argument keeps fixing off.
        assertEquals(1, new PuzzleSolver(9).solve(new RingGrid(puzzle()), new PairGrid(9, 9), 1000, false, false));
        // With each row as its region, every layout of two stars per row and column counts.
        int[][] open = new int[9][9];
        for (int r = 0; r < 9; r++) {
            // Row r gets region r + 1, so the ids run from 1 to 9 and each row is one whole
            // region.
            java.util.Arrays.fill(open[r], r + 1);
        }
        int count = new PuzzleSolver(9).solve(new RingGrid(open), new PairGrid(9, 9), 1000, false, false);
        // Only a lower bound is checked, as the count depends on how far the search gets within
        // its time limit.
        assertTrue("count " + count, count >= 2);
        // With fixing on, the regions are reshaped until one solution is left.
        assertEquals(1, new PuzzleSolver(9).solve(new RingGrid(open), new PairGrid(9, 9), 1000, false, true));
    }
}
