/*
 * Checks the puzzle codes and the importer. It decodes codes into boards and encodes them back
 * unchanged, with and without cell states, and reads share links with a title and author. It also
 * checks that bad or ambiguous codes are refused, and how the solved check reacts to a moved star.
 */
package com.synerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.synerel.board.Board;
import com.synerel.board.BoardRules;
import com.synerel.board.CellState;
import com.synerel.codec.SbnCodec;
import com.synerel.error.BoardException;
import com.synerel.options.Bounds;
import org.junit.Test;

public class PuzzleCodesTest {

    static final String CODE = "992WI5MZ4oAa0aH496WgTgOcxf82";
    /**
     * Read with decodeWithHints, this code holds cell states: a full solution with a star at (0,
     * 0) and NOT at (1, 0).
     */
    static final String SOLVED = "992eI5MZ4oAa0aH496WgTgOcxf82bPLMLPbMLLbPPMLLbMPLbLPMMLb";

    @Test
    public void aCodeDecodesToItsRegionsAndEncodesBack() throws Exception {
        Board board = SbnCodec.decode(CODE);
        assertEquals(9, board.getWidth());
        assertEquals(9, board.getHeight());
        assertEquals(9, board.getRegions().size());
        // Encoding with Bounds(9) and no states gives back exactly the code that was decoded.
        assertEquals(CODE, SbnCodec.encode(new Bounds(9), board, false));

        Board solved = SbnCodec.decodeWithHints(SOLVED, true);
        assertEquals(CellState.STAR, solved.getState(0, 0));
        assertEquals(CellState.NOT, solved.getState(1, 0));
        assertEquals(SOLVED, SbnCodec.encode(new Bounds(9), solved, true));

        // A board wider than it is tall reads its walls back in place.
        assertArrayEquals(WIDE, BoardRules.toRegionGrid(SbnCodec.decode(wide())));
    }

    /**
     * Three rows of four columns, so the width and height differ.
     */
    static final int[][] WIDE = { { 1, 1, 3, 3 }, { 1, 2, 2, 3 }, { 2, 2, 4, 4 } };

    static String wide() throws Exception {
        // The all-zero states leave every cell blank.
        return SbnCodec.encode(new Bounds(4), BoardRules.buildBoard(WIDE, new int[3][4]), false);
    }

    @Test
    public void aSolvedBoardStopsBeingSolvedWhenAStarMoves() throws Exception {
        Board board = SbnCodec.decodeWithHints(SOLVED, true);
        assertTrue(BoardRules.isSolved(board));
        // Moving the star from (0, 0) to the neighbouring cell (1, 0) breaks the solution.
        board.setState(0, 0, CellState.NOT);
        board.setState(1, 0, CellState.STAR);
        assertFalse(BoardRules.isSolved(board));
    }

    @Test
    public void aSharedLinkImportsWithItsTitleAndAuthor() {
        StarBattleImporter.PuzzleInfo info = StarBattleImporter.parsePuzzleUrl(
                "www.puzzles.example/play/" + CODE + "~My%02Puzzle~Ann", false, null);
        assertEquals(CODE, info.code);
        assertEquals("My Puzzle", info.title);
        assertEquals("Ann", info.author);
    }

    @Test
    public void importRefusesAnUnreadableCodeAndOneWithManySolutions() throws Exception {
        // Every row is its own region, so the layout has many solutions and the importer must
        // refuse it.
        int[][] rows = new int[9][9];
        for (int r = 0; r < 9; r++) {
            java.util.Arrays.fill(rows[r], r + 1);
        }
        String open = SbnCodec.encode(new Bounds(9), BoardRules.buildBoard(rows, new int[9][9]), false);
        for (String code : new String[] { "992W!!", open }) {
            try {
                StarBattleImporter.parsePuzzleUrl(code, false, null);
                // Both codes must throw IllegalArgumentException; fail names the code that got
                // through.
                fail(code);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void aShareLinkKeepsSpacesInTitleAndAuthor() {
        // encodeLink removes the spaces, and decodeLink gives back the exact text, '&' included.
        String link = StarBattleImporter.encodeLink("www.puzzles.example/play/" + CODE + "~My Puzzle & More~Ann Lee");
        assertFalse(link.contains(" "));
        assertEquals("www.puzzles.example/play/" + CODE + "~My Puzzle & More~Ann Lee", StarBattleImporter.decodeLink(link));
    }

    @Test
    public void aBrokenCodeFailsWithItsCauseAsSource() {
        try {
            SbnCodec.decode("99");
            fail();
        } catch (BoardException e) {
            // The BoardException must carry a non-null source.
            assertTrue(e.getSource() != null);
        }
    }
}
