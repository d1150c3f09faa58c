package solver.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synerel.board.BoardRules;
import com.synerel.codec.SbnCodec;
import java.util.Arrays;
import org.junit.Test;

public class SolverFacadeTest {

    /** The region grid the app builds from a code, as DifficultyLoader does. */
    static int[][] regions(String sbn) throws Exception {
        return BoardRules.toRegionGrid(SbnCodec.decode(sbn));
    }

    /** Each row as its region, so any layout with two stars per row and column fits. */
    static int[][] rowRegions(int size) {
        // With two stars per row, a row region asks no more than the row rule, so many layouts
        // fit.
        int[][] regions = new int[size][size];
        for (int r = 0; r < size; r++) {
            Arrays.fill(regions[r], r + 1);
        }
        return regions;
    }

    @Test
    public void validateTellsOneSolutionFromSeveral() throws Exception {
        assertTrue(SolverFacade.validate(regions("992WI5MZ4oAa0aH496WgTgOcxf82"), false));
        // Many solutions count as invalid, the same as none.
        assertFalse(SolverFacade.validate(rowRegions(9), false));
    }

    @Test
    public void validateRejectsABoardWithNoSolution() {
        // Region 1 is the corner cell alone, which cannot hold two stars.
        int[][] regions = rowRegions(9);
        Arrays.fill(regions[0], 2);
        regions[0][0] = 1;
        assertFalse(SolverFacade.validate(regions, false));
    }

    @Test
    public void rateDifficultyGoesByDeductionNeeded() throws Exception {
        assertEquals("easy", SolverFacade.rateDifficulty(regions("992WbAR29Pal5sWe0JbQjYmwMBA0")));
        assertEquals("hard", SolverFacade.rateDifficulty(regions("992WI5MZ4oAa0aH496WgTgOcxf82")));
    }

    @Test
    public void createBoardGivesTwoApartStarsPerRowAndColumn() {
        // Both 9 and 10 are checked.
        for (int size = 9; size <= 10; size++) {
            int[][] board = SolverFacade.createBoard(size);
            // As the callers do, every non-zero cell becomes a star.
            int[][] states = new int[size][size];
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) {
                    // In states, 2 is a star, 1 is NOT and 0 is blank.
                    states[r][c] = board[r][c] != 0 ? 2 : 0;
                }
            }
            assertTrue(BoardRules.isSolved(BoardRules.buildBoard(rowRegions(size), states)));
            boolean differs = false;
            // Up to ten more boards; createBoard is random, so all ten matching would count as a
            // failure.
            for (int i = 0; i < 10 && !differs; i++) {
                differs = !Arrays.deepEquals(board, SolverFacade.createBoard(size));
            }
            assertTrue(differs);
        }
    }

    @Test
    public void solveToStringGivesTheMovesThatCompleteTheBoard() throws Exception {
        int[][] regions = regions("992WI5MZ4oAa0aH496WgTgOcxf82");
        // The top two rows marked as holding no star, some of them wrongly; the rest blank.
        int[][] states = new int[9][9];
        Arrays.fill(states[0], 1);
        Arrays.fill(states[1], 1);
        // Applied as PuzzleView.restoreMoves reads them.
        for (String move : SolverFacade.solveToString(regions, states).split("\\|", -1)) {
            String[] parts = move.split(":", -1);
            states[Integer.parseInt(parts[0])][Integer.parseInt(parts[1])] = Integer.parseInt(parts[2]);
        }
        assertTrue(BoardRules.isSolved(BoardRules.buildBoard(regions, states)));
    }
}
