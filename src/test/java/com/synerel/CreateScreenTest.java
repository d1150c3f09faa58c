/*
 * Drives the puzzle editor end to end under Robolectric. Each test opens the editor from the main
 * menu with create() and then works it only through its views: tool-page buttons, board taps and
 * drags, and dialogs. It then checks the editor's puzzle model, toasts, console text, clipboard
 * and saved preferences. The helpers assume an order: a tool page must be shown with page() before
 * its buttons are used, idle() runs posted main-looper work, and await() polls the validate
 * console because solver results arrive from another thread. Several tests fetch getIslandBoard()
 * once and read it after later edits, so they expect edits to change that array in place.
 */
package com.synerel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The create screen's jobs, reached from the main menu's create button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateScreenTest {

    /**
     * The board-views tests' puzzle code, reused so the import, validation and archive tests share
     * one board; the tests here expect it to rate hard, have one solution and serialize back
     * unchanged.
     */
    static final String PUZZLE = BoardViewsTest.PUZZLE;

    /** The main menu's create button: the editor on an empty 9x9 board. */
    static CreateStarBattleActivity create() {
        // With no editor state saved, the launch is expected to land on the main menu;
        // startingTheAppAgainResumesTheSameBoard shows the same call returning the editor once a
        // board has been left paused.
        Activity menu = AppStart.launch(null);
        menu.findViewById(R.id.explore_menu_create_b_mm).performClick();
        // The click only records an intent on the menu's shadow, so the helper hands that intent
        // to AppStart.follow and casts the result to the editor.
        return (CreateStarBattleActivity) AppStart.follow(shadowOf(menu).getNextStartedActivity());
    }

    /** Shows tool page i (0 islands, 1 star seeds, 2 validation, 3 transform) and returns its view. */
    static View page(CreateStarBattleActivity activity, int i) {
        ViewPager pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(i);
        // Pager work runs on the main looper, so it is drained before the page's fragment view is
        // fetched.
        idle();
        return ((FragmentListPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button that opens a dialog, after the last dialog's dismissal has been handled. */
    static Dialog open(Activity activity, int button) {
        idle();
        activity.findViewById(button).performClick();
        // getLatestDialog returns whatever dialog was shown last, so a click that opens nothing
        // would hand back the previous dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Waits, bounded, for a solver thread to post the expected text to the console; returns the text shown. */
    static String await(TextView console, String expected) throws InterruptedException {
        // The bound is 500 polls of 20 ms, about ten seconds; on timeout the actual text is
        // returned so the caller's assertEquals reports what the console showed instead.
        for (int i = 0; i < 500 && !console.getText().toString().equals(expected); i++) {
            // Sleeping gives the solver thread time to run, and idle() then delivers the console
            // update it posted.
            Thread.sleep(20);
            idle();
        }
        return console.getText().toString();
    }

    static void tap(CreateStarBattleActivity activity, int x, int y) {
        // Passes the editor's game panel and its board engine, so x is the cell's column and y its
        // row, matching the regions[y][x] reads in the tests.
        BoardViewsTest.tap(activity.findViewById(R.id.gamepanelview), activity.puzzle.getEngine(), x, y);
    }

    /** A finger put down on cell (0, y) and moved along row y to cell (toX, y). */
    static void drag(CreateStarBattleActivity activity, int y, int toX) {
        tap(activity, 0, y);
        BoardView board = activity.puzzle.getEngine();
        // The board bitmap is drawn centred in a panel of the default size, so left and top are
        // the pixel offsets of its top-left corner; for a 1080-wide panel and a 900-wide bitmap,
        // left would be 540 - 450 = 90.
        int left = GameLimits.defaultWidth / 2 - board.boardBitmap.getWidth() / 2;
        int top = GameLimits.defaultHeight / 2 - board.boardBitmap.getHeight() / 2;
        // One move event per column from 1 to toX, so every cell along the row is crossed; with
        // toX 2 the moves reach cells 1 and 2 after the tap on cell 0. No up event follows the
        // last move.
        for (int x = 1; x <= toX; x++) {
            // The event's coordinates are panel pixels: the bitmap offset plus the cell centre in
            // bitmap pixels.
            activity.findViewById(R.id.gamepanelview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                    left + BoardViewsTest.centre(board, x), top + BoardViewsTest.centre(board, y), 0));
        }
    }

    static void importCode(CreateStarBattleActivity activity, String code) {
        // The share dialog holds both the import field and the export fields; a bad or good code
        // is answered with a failure or success toast.
        Dialog share = open(activity, R.id.share_IB);
        ((TextView) share.findViewById(R.id.importSBNEditText)).setText(code);
        share.findViewById(R.id.buttonImportSBN).performClick();
    }

    static void pickSecondColour(Dialog custom) {
        // Slot 2 in the custom colours dialog opens a picker dialog; confirming it with RGB 200,
        // 10, 20 is expected to set island index 1 to Color.rgb(200, 10, 20).
        custom.findViewById(R.id.color_2).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((TextView) picker.findViewById(R.id.color_r_et)).setText("200");
        ((TextView) picker.findViewById(R.id.color_g_et)).setText("10");
        ((TextView) picker.findViewById(R.id.color_b_et)).setText("20");
        picker.findViewById(R.id.color_confirm).performClick();
    }

    /**
     * Counts cells in state 2, the state two taps of the star tool reach; a star seed on the 9x9
     * board is expected to give 18.
     */
    static int stars(int[][] states) {
        int count = 0;
        for (int[] row : states) {
            for (int state : row) {
                count += state == 2 ? 1 : 0;
            }
        }
        return count;
    }

    static int[][] copy(int[][] grid) {
        // Each row is cloned on its own, because cloning only the outer array would share rows
        // with the model and later in-place edits would change the copy too.
        int[][] copy = new int[grid.length][];
        for (int i = 0; i < grid.length; i++) {
            copy[i] = grid[i].clone();
        }
        return copy;
    }

    @Test
    public void islandsPagePaintsDragsLocksAndPlacesStars() {
        CreateStarBattleActivity activity = create();
        View islands = page(activity, 0);
        int[][] regions = activity.puzzle.getIslandBoard();
        // Selecting the island 4 brush makes a tap paint that island number into
        // regions[row][column].
        islands.findViewById(R.id.island_IB_4).performClick();
        tap(activity, 2, 2);
        assertEquals(4, regions[2][2]);
        islands.findViewById(R.id.island_IB_5).performClick();
        drag(activity, 5, 2);
        // Dragging along row 5 to column 2 paints columns 0 to 2 with island 5; column 3 keeps
        // island 1, the number every cell of the empty board starts with.
        assertArrayEquals(new int[] {5, 5, 5, 1}, new int[] {regions[5][0], regions[5][1], regions[5][2], regions[5][3]});

        // A long click locks island 5, so painting island 1 over a cell of island 5 leaves it
        // unchanged.
        islands.findViewById(R.id.island_IB_5).performLongClick();
        assertEquals(activity.getString(R.string.toast_island_locked), ShadowToast.getTextOfLatestToast());
        islands.findViewById(R.id.island_IB_1).performClick();
        tap(activity, 1, 5);
        assertEquals(5, regions[5][1]);
        // A second long click unlocks it, and the same brush then repaints cell (0, 5) to island
        // 1.
        islands.findViewById(R.id.island_IB_5).performLongClick();
        assertEquals(activity.getString(R.string.toast_island_unlocked), ShadowToast.getTextOfLatestToast());
        tap(activity, 0, 5);
        assertEquals(1, regions[5][0]);

        islands.findViewById(R.id.island_IB_UStar).performClick();
        // Each tap with the star tool steps the cell's state; the second tap reaches 2, and the
        // cell's island stays 1.
        tap(activity, 4, 4);
        tap(activity, 4, 4);
        assertEquals(2, activity.puzzle.getBoardState()[4][4]);
        assertEquals(1, regions[4][4]);
    }

    @Test
    public void islandButtonsAndArrowsServeBoardsLargerThanTen() {
        CreateStarBattleActivity activity = create();
        ((Spinner) open(activity, R.id.settings_IB).findViewById(R.id.spinnerCreateSize)).setSelection(3);
        // The size change is handled on the main looper, so it is drained before the island page
        // is read.
        idle();
        View islands = page(activity, 0);
        // The island buttons show a window of numbers: at first it ends at 8H and 9H is hidden.
        assertEquals(View.VISIBLE, islands.findViewById(R.id.island_IB_8H).getVisibility());
        assertEquals(View.GONE, islands.findViewById(R.id.island_IB_9H).getVisibility());
        // Four right-arrow clicks move the window until 12H is shown, after which the arrow is
        // disabled because no higher island exists.
        for (int i = 0; i < 4; i++) {
            islands.findViewById(R.id.island_IB_arrow_right).performClick();
        }
        assertEquals(View.VISIBLE, islands.findViewById(R.id.island_IB_12H).getVisibility());
        assertFalse(islands.findViewById(R.id.island_IB_arrow_right).isEnabled());
        // The test expects both taps to paint island 12, the brush reached after the arrows.
        tap(activity, 11, 11);
        tap(activity, 10, 11);
        int[][] regions = activity.puzzle.getIslandBoard();
        assertArrayEquals(new int[] {12, 12}, new int[] {regions[11][10], regions[11][11]});

        // Undo keeps islands 10 and up: the history holds one character per cell.
        activity.findViewById(R.id.undo_IB).performClick();
        // One undo reverts only the last tap, at (10, 11), back to island 1.
        assertArrayEquals(new int[] {1, 12}, new int[] {regions[11][10], regions[11][11]});
        activity.findViewById(R.id.redo_IB).performClick();
        assertArrayEquals(new int[] {12, 12}, new int[] {regions[11][10], regions[11][11]});
    }

    @Test
    public void undoRedoClearAndToolPages() {
        CreateStarBattleActivity activity = create();
        page(activity, 0).findViewById(R.id.island_IB_3).performClick();
        tap(activity, 1, 1);
        int[][] regions = activity.puzzle.getIslandBoard();
        activity.findViewById(R.id.undo_IB).performClick();
        assertEquals(1, regions[1][1]);
        activity.findViewById(R.id.redo_IB).performClick();
        assertEquals(3, regions[1][1]);
        activity.findViewById(R.id.clear_IB).performClick();
        // Clear puts every cell back to island 1.
        assertEquals(1, regions[1][1]);

        ViewPager pager = activity.findViewById(R.id.container);
        // The pages wrap: previous from page 0 goes to page 3, the last of four, and next from 3
        // goes back to 0.
        activity.findViewById(R.id.previousFragment).performClick();
        assertEquals(3, pager.getCurrentItem());
        activity.findViewById(R.id.nextFragment).performClick();
        assertEquals(0, pager.getCurrentItem());
        activity.findViewById(R.id.nextFragment).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void settingsDialogDisplaySizeColoursSeedsAndValidation() throws InterruptedException {
        CreateStarBattleActivity activity = create();
        page(activity, 0).findViewById(R.id.island_IB_UStar).performClick();
        int[] boxes = {R.id.checkBoxShowNumbers, R.id.checkBoxShowStars, R.id.checkBoxShowIslands, R.id.checkBoxShowThickIsland};
        Dialog settings = open(activity, R.id.settings_IB);
        // One click on each box turns its option off; reopening the dialog shows all four
        // unchecked, so the choices outlast the dialog, and a second click turns each back on.
        for (int box : boxes) {
            ((CheckBox) settings.findViewById(box)).performClick();
        }
        settings.dismiss();
        settings = open(activity, R.id.settings_IB);
        for (int box : boxes) {
            assertFalse(((CheckBox) settings.findViewById(box)).isChecked());
            ((CheckBox) settings.findViewById(box)).performClick();
        }
        assertTrue(activity.puzzle.isShowIslandNumbers() && activity.puzzle.isShowMarks() && activity.puzzle.isShowIslands() && activity.puzzle.isThickIslandBorders());

        int[] colours = activity.puzzle.getIslandColors().clone();
        settings.findViewById(R.id.buttonRerollColors).performClick();
        assertNotEquals(colours[0], activity.puzzle.getIslandColors()[0]);

        // A random seed on the 9x9 board places 18 stars; clear removes them and restoreLastSeed
        // brings back that exact grid.
        settings.findViewById(R.id.buttonRandomStarSeed).performClick();
        int[][] seed = activity.puzzle.getBoardState();
        assertEquals(18, stars(seed));
        activity.findViewById(R.id.clear_IB).performClick();
        assertEquals(0, stars(activity.puzzle.getBoardState()));
        settings.findViewById(R.id.restoreLastSeed).performClick();
        assertArrayEquals(seed, activity.puzzle.getBoardState());

        // With all cells in one island the seeded stars leave more than one solution, so the check
        // reports "false" both in the console and in the dialog's own text view.
        settings.findViewById(R.id.create_validate_b).performClick();
        String notUnique = activity.getString(R.string.one_solution_col, "false");
        assertEquals(notUnique, await(activity.validateConsole, notUnique));
        assertEquals(notUnique, ((TextView) settings.findViewById(R.id.create_validate_tv)).getText().toString());

        settings.findViewById(R.id.customColorsB).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        // Rerolling slot 1 changes island index 0's colour, so slot numbers are one above the
        // island index.
        custom.findViewById(R.id.reroll_1).performClick();
        assertNotEquals(colours[0], activity.puzzle.getIslandColors()[0]);
        pickSecondColour(custom);
        assertEquals(Color.rgb(200, 10, 20), activity.puzzle.getIslandColors()[1]);

        ((Spinner) open(activity, R.id.settings_IB).findViewById(R.id.spinnerCreateSize)).setSelection(1);
        idle();
        assertEquals(10, activity.getBoardSize());
        assertEquals(0, stars(activity.puzzle.getBoardState()));
        assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.island_IB_10).getVisibility());
    }

    @Test
    public void settingsSizeListHoldsALoadedThirteenByThirteenBoard() {
        CreateStarBattleActivity activity = create();
        // The import code loads a board that the test expects to be 13 by 13, and the size spinner
        // must include that size so it can show it as selected.
        importCode(activity, "DD2W0000000000000000000000000000000000000000000000000000");
        Spinner size = open(activity, R.id.settings_IB).findViewById(R.id.spinnerCreateSize);
        idle();
        assertEquals("13 x 13", size.getSelectedItem());
        assertEquals(13, activity.getBoardSize());
    }

    @Test
    public void colourPickerConfirmKeepsAnUntouchedColourAndSavesOnlyLockedSlots() {
        CreateStarBattleActivity activity = create();
        open(activity, R.id.settings_IB).findViewById(R.id.customColorsB).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        int first = activity.puzzle.getIslandColors()[0];
        // Confirming the picker without typing anything keeps island 0's colour, and slot 0 stays
        // random in the saved settings.
        custom.findViewById(R.id.color_1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.color_confirm).performClick();
        assertEquals(first, activity.puzzle.getIslandColors()[0]);
        assertTrue(activity.settings.isIslandRandom(0));

        ((CheckBox) custom.findViewById(R.id.random_2)).performClick();
        pickSecondColour(custom);
        assertEquals(Color.rgb(200, 10, 20), activity.puzzle.getIslandColors()[1]);
        assertEquals(Color.rgb(200, 10, 20), activity.settings.getIslandColor(1));
    }

    @Test
    public void starSeedsPageSeedsSearchesFixesAndSaves() throws InterruptedException {
        CreateStarBattleActivity activity = create();
        page(activity, 0).findViewById(R.id.island_IB_UStar).performClick();
        View seeds = page(activity, 1);
        seeds.findViewById(R.id.star_seed_IB).performClick();
        int[][] seed = activity.puzzle.getBoardState();
        assertEquals(18, stars(seed));
        activity.findViewById(R.id.clear_IB).performClick();
        // repeat_seed puts back the grid of the last seed after clear removed it.
        seeds.findViewById(R.id.repeat_seed_IB).performClick();
        assertArrayEquals(seed, activity.puzzle.getBoardState());

        List<String> console = new ArrayList<>();
        // The watcher records every text the console shows, because await() sees only the final
        // message and the trial count is an intermediate one.
        activity.validateConsole.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                console.add(s.toString());
            }
        });
        seeds.findViewById(R.id.search_seed_b).performClick();
        // One island takes any layout, so the first trial fits.
        String found = activity.getString(R.string.star_seed_search_col, activity.getString(R.string.found_after, 0));
        assertEquals(found, await(activity.validateConsole, found));
        // The console is expected to have reported trial 1 of a limit of 1000 before the found
        // message.
        assertTrue(console.contains(activity.getString(R.string.trials_new, activity.getString(R.string.trial), 1, activity.getString(R.string.of), 1000)));
        // The layout found by the search becomes the last seed and is placed on the board.
        assertArrayEquals(activity.lastSeedGrid, activity.puzzle.getBoardState());

        page(activity, 0).findViewById(R.id.island_IB_2).performClick();
        // Cells (0, 0) and (8, 8) both get island 2 although they do not touch; fix islands gives
        // them different numbers and puts the last seed's stars back.
        tap(activity, 0, 0);
        tap(activity, 8, 8);
        seeds = page(activity, 1);
        seeds.findViewById(R.id.fix_islands_b).performClick();
        int[][] regions = activity.puzzle.getIslandBoard();
        assertNotEquals(regions[0][0], regions[8][8]);
        assertArrayEquals(activity.lastSeedGrid, activity.puzzle.getBoardState());

        seeds.findViewById(R.id.island_save_IB).performClick();
        // Saving to the archive adds the serialized puzzle to the set of created puzzles in the
        // app's private preferences and stores a record for it under that code, which is expected
        // to end with "|false|||".
        ShadowDialog.getLatestDialog().findViewById(R.id.saveToArchive).performClick();
        assertEquals(activity.getString(R.string.toast_saved_to_created_list), ShadowToast.getTextOfLatestToast());
        SharedPreferences played = activity.getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
        assertTrue(played.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.CREATED_SBNS_SET", null).contains(activity.puzzle.serialize(false)));
        assertTrue(played.getString(activity.puzzle.serialize(false), "").endsWith("|false|||"));
    }

    @Test
    public void seedSearchFindsNoSeedWhenEveryTrialFails() throws InterruptedException {
        CreateStarBattleActivity activity = create();
        // Ten islands on a 9x9 board: no trial can count stars per island.
        importCode(activity, "992W_m3-00000000u03W0E00u020");
        // The search is expected to end with the not-found message once its trials are used up.
        page(activity, 1).findViewById(R.id.search_seed_b).performClick();
        String notFound = activity.getString(R.string.star_seed_search_col, activity.getString(R.string.seed_not_found));
        assertEquals(notFound, await(activity.validateConsole, notFound));
    }

    @Test
    public void validationPageRatesAndChecksUniqueness() throws InterruptedException {
        CreateStarBattleActivity activity = create();
        importCode(activity, PUZZLE);
        View validation = page(activity, 2);
        // Rating runs on another thread, so the result is awaited before the uniqueness check
        // starts.
        validation.findViewById(R.id.rate_difficulty_b).performClick();
        String hard = activity.getString(R.string.difficulty_col, activity.getString(R.string.hard));
        assertEquals(hard, await(activity.validateConsole, hard));
        validation.findViewById(R.id.create_validate_b).performClick();
        // Turning the device recreates the screen while the check runs; its result still lands.
        activity.recreate();
        String unique = activity.getString(R.string.one_solution_col, "true");
        assertEquals(unique, await(activity.validateConsole, unique));
    }

    @Test
    public void validationJudgesTheIslandsShownAfterUndo() throws InterruptedException {
        CreateStarBattleActivity activity = create();
        importCode(activity, PUZZLE);
        int[][] regions = activity.puzzle.getIslandBoard();
        // Picks the brush that differs from cell (1, 0)'s island, so the tap surely changes that
        // cell and the undo has something to restore; validation must then judge the restored
        // islands and report one solution.
        page(activity, 0).findViewById(regions[0][1] == 2 ? R.id.island_IB_3 : R.id.island_IB_2).performClick();
        tap(activity, 1, 0);
        activity.findViewById(R.id.undo_IB).performClick();
        page(activity, 2).findViewById(R.id.create_validate_b).performClick();
        String unique = activity.getString(R.string.one_solution_col, "true");
        assertEquals(unique, await(activity.validateConsole, unique));
    }

    @Test
    public void validationNumbersTheIslandsWithoutGapsAfterFixIslands() throws InterruptedException {
        CreateStarBattleActivity activity = create();
        importCode(activity, "992W9IOsLOHSp8G22HmcHXeI4R0G");
        // Painting cell (4, 8) with island 1 breaks the imported layout; after fix islands
        // renumbers the islands, the cell is painted back with island 3 and the check is expected
        // to report one solution again.
        page(activity, 0).findViewById(R.id.island_IB_1).performClick();
        tap(activity, 4, 8);
        page(activity, 1).findViewById(R.id.fix_islands_b).performClick();
        // Fix islands numbers column by column: the island of (8,3) is now island 3.
        page(activity, 0).findViewById(R.id.island_IB_3).performClick();
        tap(activity, 4, 8);
        page(activity, 2).findViewById(R.id.create_validate_b).performClick();
        String unique = activity.getString(R.string.one_solution_col, "true");
        assertEquals(unique, await(activity.validateConsole, unique));
    }

    @Test
    public void transformPageShiftsRotatesAndMirrorsIslandsAndStars() {
        CreateStarBattleActivity activity = create();
        importCode(activity, "992eI5MZ4oAa0aH496WgTgOcxf82bPLMLPbMLLbPPMLLbMPLbLPMMLb");
        View transform = page(activity, 3);
        int[] buttons = {R.id.shift_up, R.id.shift_down, R.id.shift_left, R.id.shift_right, R.id.rotate_clockwise,
            R.id.rotate_counter_cockwise, R.id.mirror_left_to_right, R.id.mirror_top_to_bottom};
        // Where each button moves cell (row, col) of a 9x9 board, as row * 9 + col.
        IntBinaryOperator[] moves = {
            (r, c) -> (r + 8) % 9 * 9 + c, (r, c) -> (r + 1) % 9 * 9 + c,
            (r, c) -> r * 9 + (c + 8) % 9, (r, c) -> r * 9 + (c + 1) % 9,
            (r, c) -> c * 9 + 8 - r, (r, c) -> (8 - c) * 9 + r,
            (r, c) -> r * 9 + 8 - c, (r, c) -> (8 - r) * 9 + c};
        // Spinner option 0 moves islands and stars together, option 1 moves only the islands and
        // leaves stars in place, and option 2 moves only the stars.
        for (int option = 0; option < 3; option++) {
            ((Spinner) transform.findViewById(R.id.tandtspinner)).setSelection(option);
            // The transforms are chained, each applied to the result of the one before, so the
            // expected cells are always taken from the board just before the click.
            for (int b = 0; b < buttons.length; b++) {
                // The islands are copied first because the model's island array is read again
                // after the click.
                int[][] regions = copy(activity.puzzle.getIslandBoard());
                int[][] states = activity.puzzle.getBoardState();
                transform.findViewById(buttons[b]).performClick();
                int[][] movedRegions = activity.puzzle.getIslandBoard();
                int[][] movedStates = activity.puzzle.getBoardState();
                for (int r = 0; r < 9; r++) {
                    for (int c = 0; c < 9; c++) {
                        int to = moves[b].applyAsInt(r, c);
                        int[] island = option == 2 ? new int[] {r, c} : new int[] {to / 9, to % 9};
                        int[] star = option == 1 ? new int[] {r, c} : new int[] {to / 9, to % 9};
                        assertEquals(regions[r][c], movedRegions[island[0]][island[1]]);
                        assertEquals(states[r][c], movedStates[star[0]][star[1]]);
                    }
                }
            }
        }
    }

    @Test
    public void shareDialogExportsImportsAndSavesToTheCreatedList() {
        CreateStarBattleActivity activity = create();
        // A malformed code is rejected with the import-failed toast.
        importCode(activity, "992W-not-a-code");
        assertEquals(activity.getString(R.string.toast_import_failed), ShadowToast.getTextOfLatestToast());
        // A link holding the code followed by title and author parts, joined by ~, is accepted,
        // and only the code is kept on the board.
        importCode(activity, "www.puzzles.example/play/" + PUZZLE + "~My%02Puzzle~Ann");
        assertEquals(activity.getString(R.string.toast_import_success), ShadowToast.getTextOfLatestToast());
        assertEquals(PUZZLE, activity.puzzle.serialize(false));

        Dialog share = open(activity, R.id.share_IB);
        ((TextView) share.findViewById(R.id.titleET)).setText("My Puzzle");
        ((TextView) share.findViewById(R.id.authorET)).setText("Ann");
        ((TextView) share.findViewById(R.id.commentEditText)).setText("Two stars each");
        // Export puts the same link form on the clipboard, built from the code, the title and the
        // author.
        share.findViewById(R.id.buttonExportSBN).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("www.puzzles.example/play/" + PUZZLE + "~My%02Puzzle~Ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The comment is not part of the exported link but is saved with the archive entry.
        share.findViewById(R.id.saveToArchive).performClick();
        assertEquals(activity.getString(R.string.toast_saved_to_created_list), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.home_IB).performClick();
        Activity menu = AppStart.follow(shadowOf(activity).getNextStartedActivity());
        menu.findViewById(R.id.main_menu_archive_b).performClick();
        Activity archive = AppStart.follow(shadowOf(menu).getNextStartedActivity());
        ViewPager tabs = archive.findViewById(R.id.container);
        // Tab 3 of the archive is the list of created puzzles; after idle() it is expected to hold
        // just the one entry saved here.
        tabs.setCurrentItem(3);
        idle();
        ArchiveListFragment created = (ArchiveListFragment) ((ArchiveActivity.ArchivePagerAdapter) tabs.getAdapter()).getItem(3);
        assertEquals(1, created.entries.size());
        assertEquals(PUZZLE, created.entries.get(0).key);
        assertEquals("Two stars each", created.entries.get(0).comment);
        // The created entry's own create button opens it in the editor again.
        ((ListView) created.getView().findViewById(R.id.listView2)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.archives_create_B).performClick();
        CreateStarBattleActivity again = (CreateStarBattleActivity) AppStart.follow(shadowOf(archive).getNextStartedActivity());
        assertEquals(PUZZLE, again.puzzle.serialize(false));
    }

    @Test
    public void startingTheAppAgainResumesTheSameBoard() {
        CreateStarBattleActivity activity = create();
        importCode(activity, PUZZLE);
        page(activity, 0).findViewById(R.id.island_IB_UStar).performClick();
        tap(activity, 3, 3);
        // The serialized board, star states included, is taken after the star tap so it can be
        // compared after the restart.
        String board = activity.puzzle.serialize(true);
        activity.findViewById(R.id.home_IB).performClick();
        // The home button is expected to start the main menu.
        assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Leaving the screen pauses it, as the system does.
        activity.onPause();

        // Starting the app again is expected to open the editor on the saved board instead of the
        // main menu.
        Activity resumed = AppStart.launch(null);
        assertEquals(board, ((CreateStarBattleActivity) resumed).puzzle.serialize(true));
    }
}
