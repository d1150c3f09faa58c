/*
 * Robolectric tests of the board on the play screen: how GamePanel's drawing thread paints a
 * loaded puzzle, how PuzzleRenderer sizes thumbnails, how taps change cells and feed undo and
 * redo, how the last star scores, and how a tutorial step shades the board. Taps come from tap,
 * which repeats BoardView's layout: the board bitmap is centred on a panel of GameLimits' default
 * size, and centre finds each cell's middle within it. ChallengeArchiveTest reuses the tap helper.
 */
package com.synerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import com.synerel.board.CellState;
import java.util.HashSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardViewsTest {

    static final String PUZZLE = "992WI5MZ4oAa0aH496WgTgOcxf82";

    /**
     * Robolectric's MediaPlayer needs media info for every data source, so each one gets a 1000 ms
     * length and no prepare delay, and the play screen's sounds load.
     */
    @Before
    public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Opens the play screen on a puzzle code, as the main menu's load button does. */
    static PlayStarBattleActivity play(Intent intent) {
        // setup runs create, start and resume, so the board exists before the test reads it.
        return Robolectric.buildActivity(PlayStarBattleActivity.class, intent).setup().get();
    }

    static Intent puzzle(String sbn) {
        // The extra from which the play screen reads a single puzzle code.
        return new Intent().putExtra("PLAY_STAR_BATTLE_SBN", sbn);
    }

    /** Centre of row or column i in the bitmaps BoardView draws, before they are placed on screen. */
    static int centre(BoardView board, int i) {
        // Cells are cellSize wide with a borderWidth line between them, after boardPadding; for
        // example, with padding 10, cells of 40 and borders of 2, i = 3 gives 10 + 3 × 42 + 20 =
        // 156.
        return ColorConstants.boardPadding + i * (board.cellSize + ColorConstants.borderWidth) + board.cellSize / 2;
    }

    /** A tap on cell (x, y), placed the way BoardView centres its board on the panel. */
    static void tap(GamePanel panel, BoardView board, int x, int y) {
        // The panel centres the board bitmap, so its left and top edges sit half the bitmap before
        // the panel's middle.
        int left = GameLimits.defaultWidth / 2 - board.boardBitmap.getWidth() / 2;
        int top = GameLimits.defaultHeight / 2 - board.boardBitmap.getHeight() / 2;
        // A single down event is enough for the tests' taps to change a cell.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                left + centre(board, x), top + centre(board, y), 0));
    }

    @Test
    public void gameThreadDrawsTheRegionsAndGridOfTheLoadedPuzzle() throws Exception {
        PlayStarBattleActivity activity = play(puzzle(PUZZLE));
        GamePanel panel = activity.findViewById(R.id.gamepanelview);
        BoardView board = panel.getScreenManager().getGameScreen().getEngine();
        Bitmap frame = Bitmap.createBitmap(GameLimits.defaultWidth, GameLimits.defaultHeight, Bitmap.Config.ARGB_8888);
        // A surface holder whose lockCanvas hands out a canvas over frame, so every draw lands in
        // that bitmap.
        ShadowSurfaceView.FakeSurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return new Canvas(frame);
            }
        };
        int left = GameLimits.defaultWidth / 2 - board.boardBitmap.getWidth() / 2;
        int top = GameLimits.defaultHeight / 2 - board.boardBitmap.getHeight() / 2;
        // surfaceCreated starts the drawing thread; the loop waits up to 5 s (250 × 20 ms) for the
        // first pixel inside the board, which stays at transparent zero until drawn, and
        // surfaceDestroyed stops the thread before pixels are read.
        panel.surfaceCreated(surface);
        for (int i = 0; i < 250 && frame.getPixel(left + 1, top + 1) == 0; i++) {
            Thread.sleep(20);
        }
        panel.surfaceDestroyed(surface);

        HashSet<Integer> regionColors = new HashSet<>();
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                regionColors.add(frame.getPixel(left + centre(board, x), top + centre(board, y)));
            }
        }
        // One colour per region: nine distinct colours across the 81 cell centres.
        assertEquals(9, regionColors.size());
        // The outer border, and the grid line between the first two cells of column 1, which
        // lie in one region.
        assertEquals(Color.BLACK, frame.getPixel(left + 1, top + board.boardBitmap.getHeight() / 2));
        // y = boardPadding + cellSize is the first pixel past cell 0, on the line before the next
        // row.
        int line = frame.getPixel(left + centre(board, 0), top + ColorConstants.boardPadding + board.cellSize);
        assertFalse(regionColors.contains(line) || line == Color.WHITE);
    }

    @Test
    public void thumbnailsTakeTheBoardsShapeAndABrokenCodeHasNone() throws Exception {
        // The formulas treat this board as four columns by three rows: the width fixes the cell
        // size, and the height must equal three such cells plus padding and steps.
        Bitmap thumb = PuzzleRenderer.renderPuzzle(PuzzleCodesTest.wide(), false);
        int cell = (thumb.getWidth() - 2 * Style.gridPadding - 3 * Style.stepSize) / 4;
        assertEquals(3 * cell + 2 * Style.gridPadding + 2 * Style.stepSize, thumb.getHeight());

        int size = Style.thumbnailSize;
        // A broken code gives null, and Style.thumbnailSize, which is shared static state, must be
        // back at its old value afterwards.
        assertNull(PuzzleRenderer.renderPuzzleScaled("99", 300, false));
        assertEquals(size, Style.thumbnailSize);
        assertNull(PuzzleRenderer.renderPuzzle("99", false));
    }

    @Test
    public void tapsCycleACellAndUndoRedoStepThroughThem() {
        PlayStarBattleActivity activity = play(puzzle(PUZZLE));
        GamePanel panel = activity.findViewById(R.id.gamepanelview);
        BoardView board = panel.getScreenManager().getGameScreen().getEngine();

        // Each tap steps the cell BLANK → NOT → STAR → BLANK.
        tap(panel, board, 3, 4);
        assertEquals(CellState.NOT, board.getBoard().getState(3, 4));
        tap(panel, board, 3, 4);
        assertEquals(CellState.STAR, board.getBoard().getState(3, 4));
        tap(panel, board, 3, 4);
        assertEquals(CellState.BLANK, board.getBoard().getState(3, 4));

        // Undo and redo step back and forth through those changes one tap at a time.
        activity.findViewById(R.id.undo_IB).performClick();
        assertEquals(CellState.STAR, board.getBoard().getState(3, 4));
        activity.findViewById(R.id.undo_IB).performClick();
        assertEquals(CellState.NOT, board.getBoard().getState(3, 4));
        activity.findViewById(R.id.redo_IB).performClick();
        assertEquals(CellState.STAR, board.getBoard().getState(3, 4));
    }

    @Test
    public void placingTheLastStarScoresTheGame() {
        PlayStarBattleActivity activity = play(puzzle(PUZZLE));
        GamePanel panel = activity.findViewById(R.id.gamepanelview);
        BoardView board = panel.getScreenManager().getGameScreen().getEngine();
        board.loadPresetStates();
        // After the preset states load, row 0 holds a star, and the loop finds its column.
        int x = 0;
        while (board.getBoard().getState(x, 0) != CellState.STAR) x++;

        // From STAR, two taps leave the cell BLANK and then NOT, so the board is one star short;
        // the third tap restores the star and completes the board.
        tap(panel, board, x, 0);
        tap(panel, board, x, 0);
        SettingsStore settings = new SettingsStore(activity);
        assertEquals(0, settings.getTotalVictoryStars());
        tap(panel, board, x, 0);
        // onScore counts the first solve as a victory star.
        assertEquals(1, settings.getTotalVictoryStars());
    }

    @Test
    public void tutorialHighlightsARowThenClearsIt() {
        // The strategy screen's basic lesson; its third step shades the board but for row 1.
        Bundle bundle = new Bundle();
        // A single-puzzle tutorial, naming the lesson file, chapter and subchapter.
        bundle.putString("PARM_ALL_STAR_BATTLE_TYPE", "VALUE_TYPE_SINGLE_SBN");
        bundle.putString("PARM_ALL_STAR_BATTLE_SUBTYPE", "VALUE_SUBTYPE_TUTORIAL");
        bundle.putString("PARM_SINGLE_SBN", "992e20O4L1GLbfXO51Ka922YKfIO000000000000000000000000000");
        bundle.putString("PARM_TUTORIAL_FILE_NAME", "strat_basic");
        bundle.putInt("PARM_TUTORIAL_CHAPTER", 1);
        bundle.putInt("PARM_TUTORIAL_SUBCHAPTER", 1);
        PlayStarBattleActivity activity = play(new Intent().putExtra("INTENT_BUNDLE", bundle));
        PuzzleView screen = ((GamePanel) activity.findViewById(R.id.gamepanelview)).getScreenManager().getGameScreen();
        // Two steps forward reach the step whose highlight is checked.
        activity.findViewById(R.id.tutorial_next_section).performClick();
        activity.findViewById(R.id.tutorial_next_section).performClick();

        BoardView board = screen.getEngine();
        // Alpha 0 means unshaded and 170 means shaded, checked at column 4 in rows 0 and 5.
        assertEquals(0, Color.alpha(board.highlightBitmap.getPixel(centre(board, 4), centre(board, 0))));
        assertEquals(170, Color.alpha(board.highlightBitmap.getPixel(centre(board, 4), centre(board, 5))));

        activity.findViewById(R.id.tutorial_next_section).performClick();
        // The board is read from the screen again after the step, before its highlight is checked.
        board = screen.getEngine();
        assertEquals(0, Color.alpha(board.highlightBitmap.getPixel(centre(board, 4), centre(board, 5))));
    }
}
