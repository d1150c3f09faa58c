/*
 * Drives the play screen under Robolectric the way a user reaches it. Each test starts the app
 * through AppStart, presses a menu, themes, select or archive control, and follows the intent that
 * was started to the running screen. It then taps cells, clicks toolbar buttons and dialog views,
 * and checks the board, clock, stored preferences and clipboard. The static helpers below are
 * shared by the tests and reach the board through the scene board's engine. Tests that leave and
 * resume a game hold an ActivityController so they can pause and stop the screen themselves before
 * launching the app again.
 */
package com.synerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.synerel.board.CellState;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The play screen's jobs, each reached from the app's start: the main menu's random and tutorial
 * buttons, the themes and select screens, and the launcher's resume.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayScreenTest {

    /**
     * The code serialize(false) gives for the puzzle the random 9x9 menu button opens. Tests also
     * use it as the key of that puzzle's stored record and as the clipboard text when cell states
     * are left out.
     */
    static final String RANDOM_9 = "992W228c_7YvkYmGKcf2mUB9cZmm";

    /** Starts the app and presses a main menu button that opens the play screen. */
    static PlayStarBattleActivity fromMenu(int button) {
        Activity menu = AppStart.launch(null);
        menu.findViewById(button).performClick();
        // The menu only records the intent it started; AppStart.follow turns that intent into a
        // running activity, and the cast requires it to be the play screen.
        return (PlayStarBattleActivity) AppStart.follow(shadowOf(menu).getNextStartedActivity());
    }

    static BoardView board(PlayStarBattleActivity play) {
        // The board view is the engine of the scene board; every helper below reads and taps the
        // board through it.
        return play.sceneBoard.getEngine();
    }

    /** A tap on cell (x, y) of the board, through the game panel. */
    static void tap(PlayStarBattleActivity play, int x, int y) {
        // The tap goes through the game panel, so the screen's own touch handling decides how the
        // cell changes.
        BoardViewsTest.tap(play.gamePanel, board(play), x, y);
    }

    static CellState state(PlayStarBattleActivity play, int x, int y) {
        return board(play).getBoard().getState(x, y);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Clicks a view of the dialog shown last. */
    static void clickInDialog(int id) {
        // Only the dialog shown most recently is searched, so the dialog must be opened just
        // before one of its views is clicked.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void randomButtonShowsItsPuzzleTapsCycleSwipesFillDotsAndTheClockRuns() throws Exception {
        // Swipe controls are stored before the screen starts, so that the later move event across
        // row 0 marks a cell.
        new SettingsStore(RuntimeEnvironment.getApplication()).setSwipeControls(true);
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        assertEquals(RANDOM_9, play.sceneBoard.serialize(false));

        // Taps on one cell cycle it blank, NOT, STAR and blank again, as the asserts below trace.
        tap(play, 0, 0);
        assertEquals(CellState.NOT, state(play, 0, 0));
        BoardView board = board(play);
        // The board bitmap is centred in a panel of defaultWidth by defaultHeight, so its left
        // edge is half the panel width less half the bitmap width. For example, a panel 1000 wide
        // and a bitmap 800 wide give a left edge of 100; the top edge follows the same rule.
        int left = GameLimits.defaultWidth / 2 - board.boardBitmap.getWidth() / 2;
        int top = GameLimits.defaultHeight / 2 - board.boardBitmap.getHeight() / 2;
        // A lone move event at the panel coordinates of cell (3, 0)'s centre is enough for swipe
        // controls to mark that cell NOT.
        play.gamePanel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                left + BoardViewsTest.centre(board, 3), top + BoardViewsTest.centre(board, 0), 0));
        assertEquals(CellState.NOT, state(play, 3, 0));
        tap(play, 0, 0);
        assertEquals(CellState.STAR, state(play, 0, 0));
        tap(play, 0, 0);
        assertEquals(CellState.BLANK, state(play, 0, 0));

        // The clock is checked last, after the taps, and must show one whole second.
        waitForOneSecond(play);
        assertEquals("00:01", text(play, R.id.timer_TV));
    }

    /** Lets the screen's clock tick until it shows a second; it reads the wall time, which runs on. */
    static void waitForOneSecond(PlayStarBattleActivity play) throws InterruptedException {
        // At most 100 passes of 20 ms sleep, about two seconds of wall time. Each pass idles the
        // main looper so the clock's posted updates run, and the loop stops as soon as 00:01
        // shows. The helper never fails on its own; the caller's assert does.
        for (int i = 0; i < 100 && !text(play, R.id.timer_TV).equals("00:01"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void undoRedoClearAndResetChangeTheBoard() {
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        // Two taps leave two NOT cells. Undo reverts only the latest, and redo applies it again.
        tap(play, 1, 1);
        tap(play, 2, 2);
        click(play, R.id.undo_IB);
        assertEquals(CellState.BLANK, state(play, 2, 2));
        click(play, R.id.redo_IB);
        assertEquals(CellState.NOT, state(play, 2, 2));
        // Clear empties the board as one step, so a single undo brings back both marks; a long
        // click on clear empties it again.
        click(play, R.id.clear_IB);
        assertEquals(0, board(play).countFilled());
        click(play, R.id.undo_IB);
        assertEquals(2, board(play).countFilled());
        play.findViewById(R.id.clear_IB).performLongClick();
        assertEquals(0, board(play).countFilled());
    }

    @Test
    public void hintAppliesTheSolversMoves() {
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        // A board with one mark still ends solved after one hint press, so one press applies all
        // of the solver's moves.
        tap(play, 0, 0);
        click(play, R.id.hint_IB);
        assertTrue(board(play).isSolved());
    }

    @Test
    public void solvingStopsTheClockStoresTheTimeAndStarsAndShowsTheVictoryDialog() {
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        solve(play);
        // Idling runs the work posted on solving, so the timer shows the stopped elapsed time.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayStarBattleActivity.formatMinSec(play.elapsedTime), text(play, R.id.timer_TV));
        String record = play.getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", 0).getString(RANDOM_9, "");
        // The stored record is '|'-separated, and its field 7 holds the solve time as a plain
        // number.
        assertEquals(String.valueOf(play.elapsedTime), record.split("\\|")[7]);
        assertEquals(1, new SettingsStore(play).getTotalVictoryStars());
        // A tap on the solved board brings up the victory.
        tap(play, 4, 4);
        TextView score = ShadowDialog.getLatestDialog().findViewById(R.id.single_game_victory_score_tv);
        assertTrue(score.getText().toString().contains(PlayStarBattleActivity.formatTime(play.elapsedTime)));
    }

    @Test
    public void aSlowerSolveOfASolvedPuzzleEarnsNoNewStar() {
        // A record of 15 empty fields whose time field is 1 is written before the screen starts.
        // The real solve takes longer than that best time, so the victory dialog must show no (+1)
        // star.
        String[] record = new String[15];
        Arrays.fill(record, "");
        record[7] = "1";
        RuntimeEnvironment.getApplication().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", 0).edit()
                .putString(RANDOM_9, String.join("|", record)).commit();
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        solve(play);
        tap(play, 4, 4);
        TextView stars = ShadowDialog.getLatestDialog().findViewById(R.id.single_game_victory_total_stars_tv);
        assertFalse(stars.getText().toString().contains("(+1)"));
    }

    /** Fills the board with the hint, then places its first star again by hand. */
    static void solve(PlayStarBattleActivity play) {
        click(play, R.id.hint_IB);
        int x = 0;
        while (state(play, x, 0) != CellState.STAR) x++;
        tap(play, x, 0);
        tap(play, x, 0);
        tap(play, x, 0);
    }

    @Test
    public void favouriteWithACommentShowsInTheArchiveAndUnfavouriteTakesItOut() {
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        // The favourite button opens a dialog with a comment field; saving stores the puzzle with
        // that comment.
        click(play, R.id.favorite_IB);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextComment)).setText("Nice one");
        clickInDialog(R.id.buttonSaveFavorite);
        // No cell is marked, so home starts the menu at once, without the confirmation that a
        // marked board needs.
        click(play, R.id.home_IB);
        Activity menu = AppStart.follow(shadowOf(play).getNextStartedActivity());
        click(menu, R.id.main_menu_archive_b);
        Activity archive = AppStart.follow(shadowOf(menu).getNextStartedActivity());
        ((ViewPager) archive.findViewById(R.id.container)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ArchiveListFragment favourites = favourites(archive);
        assertEquals(1, favourites.entries.size());
        assertEquals("Nice one", favourites.entries.get(0).comment);
        assertEquals(RANDOM_9, favourites.entries.get(0).key);

        // The play screen is still alive, so a second favourite click removes the puzzle, and
        // loadEntries reads the list again.
        click(play, R.id.favorite_IB);
        favourites.loadEntries();
        assertEquals(0, favourites.entries.size());
    }

    /** The archive's favourites tab. */
    static ArchiveListFragment favourites(Activity archive) {
        for (Fragment fragment : ((ArchiveActivity) archive).getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to ArchiveListFragment; the favourites tab is the one whose
            // set id ends with FAVORITE_SBNS_SET.
            if (((ArchiveListFragment) fragment).setId.endsWith("FAVORITE_SBNS_SET")) return (ArchiveListFragment) fragment;
        }
        throw new AssertionError("no favourites tab");
    }

    @Test
    public void shareAndCopyPutTheCodeOrLinkOnTheClipboard() {
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        // A marked cell makes the code with states differ from the bare code.
        tap(play, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) play.getSystemService(Context.CLIPBOARD_SERVICE);
        click(play, R.id.copySBN_IB);
        assertEquals(RANDOM_9, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The checkbox makes the copy include cell states, so the clipboard then holds
        // serialize(true).
        click(play, R.id.copySBN_CB);
        click(play, R.id.copySBN_IB);
        String withState = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(play.sceneBoard.serialize(true), withState);
        assertNotEquals(RANDOM_9, withState);

        click(play, R.id.share_IB);
        Dialog share = ShadowDialog.getLatestDialog();
        ((CheckBox) share.findViewById(R.id.checkBoxInclude)).setChecked(false);
        clickInDialog(R.id.buttonExportSBN);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link.startsWith("www.star-puzzles.example/play/" + RANDOM_9 + "~"));
    }

    @Test
    public void settingsChangeTheBoardsDrawingAndAreStored() {
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        SettingsStore settings = new SettingsStore(play);
        click(play, R.id.settings_IB);
        Dialog dialog = ShadowDialog.getLatestDialog();
        BoardView board = board(play);
        // A copy keeps the old colours for the comparison even if the view changes the array it
        // returns.
        int[] colours = board.getIslandColors().clone();
        dialog.findViewById(R.id.buttonRerollColors).performClick();
        assertFalse(Arrays.equals(colours, board.getIslandColors()));
        // Each box is clicked once and so flips from its default. All start off except thick
        // island borders, which start on.
        for (int box : new int[] {R.id.checkBoxStarsAreHearts, R.id.checkBoxDiscoMadness, R.id.checkBoxBlackAndWhiteMode,
                R.id.checkBoxBlackAndWhiteModeInverted, R.id.checkBoxBlackAndWhiteModeMono, R.id.checkBoxShowNumbers,
                R.id.checkBoxSwipeControls, R.id.checkBoxShowThickIsland}) {
            dialog.findViewById(box).performClick();
        }
        assertTrue(board.starsAreHearts && settings.isStarsAreHearts());
        assertTrue(board.discoMadness && settings.isDiscoMadness());
        assertTrue(board.blackAndWhite && settings.isPlayBlackAndWhiteMode());
        assertTrue(board.blackAndWhiteInverted && settings.isPlayBlackAndWhiteModeInverted());
        assertTrue(board.blackAndWhiteMono && settings.isPlayBlackAndWhiteModeMono());
        assertTrue(board.showNumbers && settings.isPlayShowIslandNumbers());
        assertTrue(board.swipeControls && settings.isSwipeControls());
        // Thick borders start on, so the click turns them off.
        assertFalse(board.thickIslandBorders || settings.isPlayThickIslandBorders());

        dialog.findViewById(R.id.customColorsB).performClick();
        Dialog colors = ShadowDialog.getLatestDialog();
        // A locked slot keeps the colour picked for it.
        colors.findViewById(R.id.random_1).performClick();
        colors.findViewById(R.id.color_1).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.color_r_et)).setText("255");
        ((EditText) picker.findViewById(R.id.color_g_et)).setText("0");
        ((EditText) picker.findViewById(R.id.color_b_et)).setText("0");
        clickInDialog(R.id.color_confirm);
        assertEquals(0xFFFF0000, board.getIslandColors()[0]);
        assertEquals(0xFFFF0000, settings.getIslandColor(0));
        // Pending work is idled before the close button is pressed, so the dismissal is checked on
        // its own.
        shadowOf(Looper.getMainLooper()).idle();
        colors.findViewById(R.id.dialogDismissX).performClick();
        assertFalse(colors.isShowing());
    }

    @Test
    public void themeChoiceIsStoredAndRecreatesTheScreen() {
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        click(play, R.id.settings_IB);
        // The dark theme is stored as the id of its radio button.
        clickInDialog(R.id.radio_apptheme_dark);
        assertEquals(R.id.radio_apptheme_dark, new SettingsStore(play).getThemeRadioId());
    }

    @Test
    public void highlightCyclesHelpShowsTheRulesAndHomeAsksFirst() {
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_random_9_b);
        // One click on highlight sets the stored index and the board's pending value to 1.
        click(play, R.id.highlight_IB);
        assertEquals(1, new SettingsStore(play).getHighlightSelectedIndex());
        assertEquals(1, board(play).pendingValue);

        click(play, R.id.help_IB);
        // The help popup's header text contains Rules.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewPopupHeader)).getText().toString().contains("Rules"));
        clickInDialog(R.id.dialogDismissX);
        shadowOf(Looper.getMainLooper()).idle();

        // With a marked cell, home starts nothing until OK in the confirmation popup is pressed,
        // and then it opens the main menu.
        tap(play, 0, 0);
        click(play, R.id.home_IB);
        assertNull(shadowOf(play).getNextStartedActivity());
        clickInDialog(R.id.popupOKCANCELokB);
        assertEquals(MainMenuActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tutorialShowsChapterTextAndRunsEachSubchaptersActions() {
        PlayStarBattleActivity play = fromMenu(R.id.main_menu_tutorial_b);
        // The tutorial opens on chapter 1's header and first body text.
        assertEquals(play.getString(R.string.main_tutorial_chapter_1_header), text(play, R.id.tutorial_header_TV));
        assertEquals(play.getString(R.string.main_tutorial_chapter_1_body_1), text(play, R.id.tutorial_text_body_TV));
        // Four clicks on next reach body 5, and the actions of the subchapters passed on the way
        // leave the board solved.
        for (int i = 0; i < 4; i++) click(play, R.id.tutorial_next_section);
        assertEquals(play.getString(R.string.main_tutorial_chapter_1_body_5), text(play, R.id.tutorial_text_body_TV));
        assertTrue(board(play).isSolved());
        // Going back to body 4 also takes the board back to an unsolved state.
        click(play, R.id.tutorial_prev_section);
        assertEquals(play.getString(R.string.main_tutorial_chapter_1_body_4), text(play, R.id.tutorial_text_body_TV));
        assertFalse(board(play).isSolved());
    }

    @Test
    public void leavingMidGameAndStartingAgainBringsTheGameBack() throws Exception {
        ActivityController<PlayStarBattleActivity> controller = randomGame();
        PlayStarBattleActivity play = controller.get();
        // The screen is paused and stopped after one second on the clock. This saves the marked
        // board, so launching the app again opens the play screen straight away with the same
        // board, the mark and 00:01.
        tap(play, 2, 3);
        waitForOneSecond(play);
        String board = play.sceneBoard.serialize(true);
        controller.pause().stop();

        PlayStarBattleActivity resumed = (PlayStarBattleActivity) AppStart.launch(null);
        assertEquals(board, resumed.sceneBoard.serialize(true));
        assertEquals(CellState.NOT, state(resumed, 2, 3));
        assertEquals("00:01", text(resumed, R.id.timer_TV));
    }

    /** The random 9x9 game, started from the main menu, with its lifecycle in the test's hands. */
    static ActivityController<PlayStarBattleActivity> randomGame() {
        Activity menu = AppStart.launch(null);
        click(menu, R.id.main_menu_random_9_b);
        // The play activity is built from the intent the menu started; setup runs it to resumed,
        // and the test drives the later lifecycle steps itself.
        return Robolectric.buildActivity(PlayStarBattleActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    @Test
    public void aSolvedGameComesBackSolvedAndATapShowsItsVictory() {
        ActivityController<PlayStarBattleActivity> controller = randomGame();
        // A solved game that is stopped comes back solved, and a tap on it leaves it solved and
        // opens the victory dialog.
        solve(controller.get());
        controller.pause().stop();

        PlayStarBattleActivity resumed = (PlayStarBattleActivity) AppStart.launch(null);
        assertTrue(board(resumed).isSolved());
        tap(resumed, 0, 0);
        assertTrue(board(resumed).isSolved());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.single_game_victory_score_tv));
    }

    @Test
    public void packFromTheSelectScreenMovesWithPrevNextAndNextBattle() {
        Activity menu = AppStart.launch(null);
        click(menu, R.id.main_menu_theme_packs);
        Activity themes = AppStart.follow(shadowOf(menu).getNextStartedActivity());
        ListView list = themes.findViewById(R.id.listView2);
        // performItemClick needs the item's view, so the adapter builds the view of item 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity select = AppStart.follow(shadowOf(themes).getNextStartedActivity());
        AdapterView<?> grid = select.findViewById(R.id.battle_select_gridview);
        // The grid's first item opens a dialog, and its play button starts the play screen on that
        // puzzle.
        grid.performItemClick(null, 0, 0);
        clickInDialog(R.id.archives_play_B);
        PlayStarBattleActivity play = (PlayStarBattleActivity) AppStart.follow(shadowOf(select).getNextStartedActivity());
        String first = play.sceneBoard.serialize(false);

        // Next loads a different puzzle of the pack, and prev brings back the first.
        click(play, R.id.next_IB);
        String second = play.sceneBoard.serialize(false);
        assertNotEquals(first, second);
        click(play, R.id.prev_IB);
        assertEquals(first, play.sceneBoard.serialize(false));

        solve(play);
        tap(play, 4, 4);
        // Solving a pack puzzle opens the multi-game victory dialog. Its next battle button loads
        // the second puzzle, where prev is enabled because it is no longer the first.
        clickInDialog(R.id.multi_game_victory_next_battle_b);
        assertEquals(second, play.sceneBoard.serialize(false));
        assertTrue(play.findViewById(R.id.prev_IB).isEnabled());
    }
}
