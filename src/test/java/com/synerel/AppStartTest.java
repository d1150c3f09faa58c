/*
 * Robolectric tests that start the app through AppStart.launch, with or without a shared link,
 * then walk the main menu's buttons, dialogs, settings, theme packs, explore and strategy screens,
 * checking what each shows and what it stores. The helpers chain together: click taps a view,
 * drains the main looper so posted work runs, and hands the intent the tap started to
 * AppStart.follow to get the next screen. open returns the dialog a menu button shows, and
 * recreated swaps in the activity a recreate builds. Checks read the app's preference files
 * directly, as well as the clipboard and toasts. Tests that change process-wide state, the default
 * uncaught-exception handler and the default Locale, put it back in a finally block.
 */
package com.synerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 8: the app's start, its main menu and dialogs, themes, explore and strategies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Puzzle code embedded in LINK, and the board a play screen is expected to hold once that link
     * is opened.
     */
    static final String PUZZLE = "992WI5MZ4oAa0aH496WgTgOcxf82";
    /**
     * A shared link: the puzzle code followed by '~'-separated fields, from which the tests expect
     * the title "My Puzzle".
     */
    static final String LINK = "https://www.puzzles.example/play/" + PUZZLE + "~My%02Puzzle~Ann";

    /**
     * Runs every task queued on Robolectric's paused main looper, so work posted by clicks,
     * dismissals and recreates finishes before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs(String name) {
        // Every name gets the prefix the app itself uses, so the tests seed and read exactly the
        // files the app writes; mode 0 is MODE_PRIVATE.
        return app().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY." + name, 0);
    }

    private static MainMenuActivity menu() {
        // A start with no link is expected to land on the main menu, and the cast throws if it
        // does not.
        return (MainMenuActivity) AppStart.launch(null);
    }

    /** Taps a view of a screen and follows the screen the tap starts. */
    private static Activity click(Activity screen, View view) {
        view.performClick();
        idle();
        // getNextStartedActivity takes the intent the tap recorded, and follow builds the activity
        // that intent names.
        return AppStart.follow(shadowOf(screen).getNextStartedActivity());
    }

    private static Activity click(Activity screen, int id) {
        return click(screen, screen.findViewById(id));
    }

    /** Taps a main menu button and returns the dialog it shows. */
    private static Dialog open(Activity menu, int id) {
        menu.findViewById(id).performClick();
        // Robolectric keeps the last dialog created, so the assert fails if the click showed
        // nothing and that dialog is no longer showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void close(Dialog dialog) {
        // Closes through the dialog's own X button so its dismiss handling runs, then idles so the
        // dismissal completes.
        dialog.findViewById(R.id.dialogDismissX).performClick();
        idle();
    }

    /** The screen that recreate() builds in place of the given one. */
    private static Activity recreated(Activity screen) {
        // recreate is posted, so the looper must run before the old screen is destroyed and its
        // replacement exists.
        idle();
        assertTrue(screen.isDestroyed());
        // The shadow keeps the ActivityController that built the screen in a private field, and
        // after a recreate that controller holds the new activity, so reflection reads it out.
        return ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(screen), "controller")).get();
    }

    /** The puzzle the board of a play or create screen holds, without marks. */
    private static String puzzleOf(Activity screen) {
        GamePanel panel = screen.findViewById(R.id.gamepanelview);
        // false serializes the board without the player's marks, giving a bare code that can be
        // compared with PUZZLE.
        return panel.getScreenManager().getGameScreen().serialize(false);
    }

    private static String clip() {
        // Reads the first item of the current clip as text; it throws if nothing has been copied.
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The list of one tab of the themes screen, after the tab is shown. */
    private static ListView tab(ThemesActivity themes, int page) {
        ViewPager pager = themes.findViewById(R.id.container);
        // Setting the page and idling lets the pager lay out that tab before its fragment's view
        // is read.
        pager.setCurrentItem(page);
        idle();
        return ((ThemesActivity.ThemePagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.listView2);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter directly, so off-screen rows are included too;
            // each entry reads "title completion", for example "First Steps 08 / 08 ★".
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.theme_list_title_tv) + " " + text(row, R.id.theme_list_completion_tv));
        }
        return rows;
    }

    @Test
    public void startShowsTheMenuAfterACrashAndOpensSharedLinks() {
        // The system handler is kept so that the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // The recording handler is installed before launch, so the handler the start installs
        // wraps it, and any crash passed on lands in passedOn.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        try {
            assertTrue(AppStart.launch(null) instanceof MainMenuActivity);
            // The start's handler records the crash and hands it on, so the process still ends.
            RuntimeException crash = new RuntimeException("crash");
            // Calls the default handler as it now stands, which is the one launch installed.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertTrue(prefs("STAR_BATTLE_STATE").getBoolean("crash", false));
            assertEquals(Arrays.asList(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }

        // Leftover state of a crash while a play screen was open: the flag, and the name of the
        // last activity.
        prefs("STAR_BATTLE_STATE").edit().putString("ACTIVITY_NAME", "PlayStarBattleActivity").putBoolean("crash", true).commit();
        // Even with a play screen named, a flagged start opens the menu and clears the flag.
        assertTrue(AppStart.launch(null) instanceof MainMenuActivity);
        assertFalse(prefs("STAR_BATTLE_STATE").getBoolean("crash", true));

        // A link with a readable code opens a play screen on that puzzle.
        assertEquals(PUZZLE, puzzleOf(AppStart.launch(LINK)));
        // A link whose code cannot be read falls back to the menu and shows the load-failure
        // toast.
        assertTrue(AppStart.launch("https://www.puzzles.example/play/nonsense") instanceof MainMenuActivity);
        assertEquals(app().getString(R.string.toast_could_not_load_url), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        MainMenuActivity menu = menu();
        // Every button is tapped on the same menu instance, and each call returns the screen its
        // intent names.
        assertTrue(click(menu, R.id.main_menu_theme_packs) instanceof ThemesActivity);
        assertTrue(click(menu, R.id.star_battle_challange) instanceof StarBattleChallengeActivity);
        Activity create = click(menu, R.id.explore_menu_create_b_mm);
        assertTrue(create instanceof CreateStarBattleActivity);
        assertEquals("992W000000000000000000000000", puzzleOf(create));
        assertTrue(click(menu, R.id.main_menu_archive_b) instanceof ArchiveActivity);
        assertTrue(click(menu, R.id.main_menu_explore_b) instanceof ExploreActivity);
        // The tutorial button opens a play screen in tutorial mode, starting at chapter 1.
        PlayStarBattleActivity tutorial = (PlayStarBattleActivity) click(menu, R.id.main_menu_tutorial_b);
        assertTrue(tutorial.isTutorial());
        assertEquals(app().getString(R.string.main_tutorial_chapter_1_header), text(tutorial.getWindow().getDecorView(), R.id.tutorial_header_TV));
        // The random buttons' picks are pinned to exact codes, so they must come out the same on
        // every run here.
        assertEquals("992W228c_7YvkYmGKcf2mUB9cZmm", puzzleOf(click(menu, R.id.main_menu_random_9_b)));
        assertEquals("BB2W0YH0P2Xi3ACLtBkB88WGG0oBfTgJ3AiSvHc50", puzzleOf(click(menu, R.id.main_menu_random_10_b)));
    }

    @Test
    public void importDialogOpensPastedOrTypedPuzzlesAndUnlocksScreenshotMode() {
        MainMenuActivity menu = menu();
        Dialog dialog = open(menu, R.id.main_menu_import_b);
        // The code box that the paste button fills and the play button reads.
        TextView box = dialog.findViewById(R.id.main_menu_load_sbn_et);
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", LINK));
        // Pasting copies the clipboard link into the box; the play button then opens it, taking
        // the title from the link.
        dialog.findViewById(R.id.importPasteB).performClick();
        Activity play = click(menu, dialog.findViewById(R.id.importPlayGameB));
        assertEquals(PUZZLE, puzzleOf(play));
        assertEquals("My Puzzle", text(play.getWindow().getDecorView(), R.id.title_TV));

        // A bare code typed into the box opens as well, with no link around it.
        box.setText("992W228c_7YvkYmGKcf2mUB9cZmm");
        assertEquals("992W228c_7YvkYmGKcf2mUB9cZmm", puzzleOf(click(menu, dialog.findViewById(R.id.importPlayGameB))));

        // Both an empty box and text that is not a code show the failure toast, and the dialog
        // stays usable for the next try.
        for (String broken : new String[] {"", "not a puzzle"}) {
            box.setText(broken);
            dialog.findViewById(R.id.importPlayGameB).performClick();
            assertEquals(app().getString(R.string.toast_import_failed), ShadowToast.getTextOfLatestToast());
        }

        // A keyword typed in place of a puzzle reveals the screenshot-mode block in the settings
        // dialog.
        box.setText("screenshotmode");
        dialog.findViewById(R.id.importPlayGameB).performClick();
        close(dialog);
        assertEquals(View.VISIBLE, open(menu, R.id.main_menu_settings_b).findViewById(R.id.screen_shot_mode_layout).getVisibility());
    }

    @Test
    public void generalSettingsRecreateInTheChosenThemeAndKeepTheCheckboxes() {
        Activity menu = menu();
        int[] boxes = {R.id.checkBoxDiscoMadness, R.id.checkBoxBlackAndWhiteMode, R.id.checkBoxBlackAndWhiteModeInverted,
            R.id.checkBoxBlackAndWhiteModeMono, R.id.checkBoxShowNumbers, R.id.checkBoxSwipeControls, R.id.checkBoxShowThickIsland};
        boolean[] before = new boolean[boxes.length];
        Dialog dialog = open(menu, R.id.main_menu_settings_b);
        // Each box's state is recorded and then flipped with a click, so the check holds whatever
        // the defaults are.
        for (int i = 0; i < boxes.length; i++) {
            before[i] = ((CheckBox) dialog.findViewById(boxes[i])).isChecked();
            dialog.findViewById(boxes[i]).performClick();
        }
        close(dialog);
        // The reopened dialog is built from the stored settings, so every box must show its
        // flipped value.
        dialog = open(menu, R.id.main_menu_settings_b);
        for (int i = 0; i < boxes.length; i++) {
            assertEquals(!before[i], ((CheckBox) dialog.findViewById(boxes[i])).isChecked());
        }
        close(dialog);

        // Each pair holds a theme radio button and the background colour its theme resolves to;
        // the system choice is expected to resolve to the same white as light here.
        int[][] themes = {{R.id.radio_apptheme_dark, 0xFF202020}, {R.id.radio_apptheme_system, 0xFFFFFFFF}, {R.id.radio_apptheme_light, 0xFFFFFFFF}};
        for (int[] theme : themes) {
            open(menu, R.id.main_menu_settings_b).findViewById(theme[0]).performClick();
            // A theme click recreates the menu, so every later step must use the new instance.
            menu = recreated(menu);
            TypedValue background = new TypedValue();
            // true follows references, so data holds the final colour value and not a resource id.
            menu.getTheme().resolveAttribute(R.attr.att_background_color, background, true);
            assertEquals(theme[1], background.data);
            assertTrue(((RadioButton) open(menu, R.id.main_menu_settings_b).findViewById(theme[0])).isChecked());
            // The latest dialog is the one just opened on the recreated menu.
            close(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void audioDialogStoresVolumesAndMutesTheMenuMusic() throws InterruptedException {
        MainMenuActivity menu = menu();
        // The shared player of the MusicManager singleton, which the menu has already started.
        MediaPlayer music = MusicManager.getInstance().player;
        assertTrue(music.isPlaying());
        Dialog dialog = open(menu, R.id.main_menu_audio_b);
        SeekBar musicBar = dialog.findViewById(R.id.seekBarMusicVolume);
        SeekBar soundBar = dialog.findViewById(R.id.seekBarSFXVolume);
        // A DPAD_LEFT press moves a SeekBar down by its key step as a user change, which fires the
        // dialog's listener; setProgress would report the change as not from the user.
        musicBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        soundBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // A fresh SettingsStore reads back what the dialog wrote.
        SettingsStore settings = new SettingsStore(menu);
        assertEquals(musicBar.getProgress(), settings.getBgmVolume());
        assertTrue(settings.getBgmVolume() < 100);
        assertEquals(soundBar.getProgress(), settings.getSfxVolume());
        // The player's volume is the stored value mapped through toVolume, within 0.001.
        assertEquals(PlayStarBattleActivity.toVolume(settings.getBgmVolume()), shadowOf(music).getLeftVolume(), 0.001f);

        dialog.findViewById(R.id.imageButtonMuteMusic).performClick();
        dialog.findViewById(R.id.imageButtonMuteSFX).performClick();
        assertTrue(settings.isBgmMuted());
        assertTrue(settings.isSfxMuted());
        // A muted player has its volume set to zero.
        assertEquals(0f, shadowOf(music).getLeftVolume(), 0f);
        // Unmuting restores the bar to the stored volume instead of leaving it at zero.
        dialog.findViewById(R.id.imageButtonMuteMusic).performClick();
        assertFalse(settings.isBgmMuted());
        assertEquals(settings.getBgmVolume(), musicBar.getProgress());

        // Stopping the music twice leaves no released player behind.
        MusicManager.getInstance().play(0);
        MusicManager.getInstance().play(0);
        assertNull(MusicManager.getInstance().player);

        // A recreate takes the open dialog down with the menu, and its header stops changing colour.
        TextView header = dialog.findViewById(R.id.textViewPopupHeader);
        // The header comes from the old dialog, so its text can still be watched after the menu is
        // gone.
        menu.recreate();
        idle();
        // The text is captured after the recreate; 300 ms later the very same CharSequence must
        // still be there, so no timer has set new text.
        CharSequence shown = header.getText();
        Thread.sleep(300);
        idle();
        assertSame(shown, header.getText());
    }

    @Test
    public void languageDialogStoresTheChoiceAndRecreatesTheMenu() {
        // The default Locale is process-wide, so it is kept for the finally block to restore.
        Locale device = Locale.getDefault();
        try {
            MainMenuActivity menu = menu();
            Dialog dialog = open(menu, R.id.main_menu_language_b);
            LinearLayout rows = dialog.findViewById(R.id.linearLayoutForLanguage);
            // Rows follow supportedLanguages order, so the index of "fr" in that array picks the
            // French row.
            rows.getChildAt(Arrays.asList(MainActivity.supportedLanguages).indexOf("fr")).performClick();
            dialog.findViewById(R.id.popupOKCANCELokB).performClick();
            // recreated also checks that the old menu was destroyed, and the new instance must
            // differ from it.
            assertNotSame(menu, recreated(menu));
            // The destroyed menu still serves as a Context for reading the stored choice.
            assertEquals("fr", new SettingsStore(menu).getLanguage());
            assertEquals("fr", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void communityShareAndRateOpenOrCopyTheirLinks() {
        MainMenuActivity menu = menu();
        Dialog dialog = open(menu, R.id.main_menu_community_b);
        // The first community button starts an ACTION_VIEW intent on a web address, and the second
        // copies another address to the clipboard.
        dialog.findViewById(R.id.community_discord_ib).performClick();
        Intent view = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://community.example/chat", view.getDataString());
        dialog.findViewById(R.id.community_copy_reddit_ib).performClick();
        assertEquals("https://community.example/forum", clip());

        // Share copies the store page address, while rate starts a view intent on a market:
        // address.
        menu.findViewById(R.id.main_menu_share_tv).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.synerel", clip());
        menu.findViewById(R.id.main_menu_rate_tv).performClick();
        assertEquals("market://details?id=com.synerel", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void themesTabsListThePacksWithSolvedCountsAndOpenOne() {
        // Seeds the pack cache in the form the app writes, with 8 in the second field, so the
        // First Steps row shows 08 / 08.
        prefs("THEMES_CACHE").edit().putString("first_steps_9x9", "o|8").commit();
        ThemesActivity themes = (ThemesActivity) click(menu(), R.id.main_menu_theme_packs);
        // Endless Sea: 135 puzzles and the 4 endless ones released since its first day.
        assertEquals(Arrays.asList("Endless Sea 00 / 139 ★", "Daydreams 00 / 08 ★"), rows(tab(themes, 0)));
        assertEquals(Arrays.asList("First Steps 08 / 08 ★"), rows(tab(themes, 1)));

        // Position 1 of tab 0 is the Daydreams row.
        tab(themes, 0).performItemClick(null, 1, 0);
        Intent select = shadowOf(themes).getNextStartedActivity();
        assertEquals("daydreams_9x9", select.getStringExtra("FILE_KEY"));
        // The summary fields are joined with '|', as the select screen receives them.
        assertEquals("daydreams_9x9|Daydreams|8|992WH0oiYzZOHI89H43IiwU69XKY|hard|9|Puzzle Team|o", select.getStringExtra("SUMMARY_DATA"));
        // Following the intent opens the select screen with one grid cell per puzzle, 8 here.
        assertEquals(8, ((GridView) AppStart.follow(select).findViewById(R.id.battle_select_gridview)).getCount());
    }

    @Test
    public void selectScreenShowsThePackAndItsPuzzleDialogActs() throws InterruptedException {
        ThemesActivity themes = (ThemesActivity) click(menu(), R.id.main_menu_theme_packs);
        tab(themes, 0).performItemClick(null, 1, 0);
        StarBattleSelectActivity select = (StarBattleSelectActivity) AppStart.follow(shadowOf(themes).getNextStartedActivity());
        GridView grid = select.findViewById(R.id.battle_select_gridview);
        // 139 cells, matching the total in the tab row for Endless Sea.
        assertEquals(139, grid.getCount());
        // Both the first and the last cell get a rendered preview.
        for (int i : new int[] {0, 138}) {
            assertNotNull(((ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_view_preview_image)).getDrawable());
        }
        assertEquals("Endless Sea - Tide 4", select.items[138].titleText);

        // Tapping cell 1 opens its puzzle dialog, whose difficulty is worked out in the
        // background.
        grid.performItemClick(null, 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String sbn = select.items[1].sbnCode;
        String evaluating = app().getString(R.string.difficulty_col, app().getString(R.string.evaluating));
        // Polls up to 400 times, 25 ms apart (about 10 s), idling each time so a result posted to
        // the main thread reaches the view.
        for (int i = 0; i < 400 && text(dialog.getWindow().getDecorView(), R.id.archives_TVDifficulty).equals(evaluating); i++) {
            Thread.sleep(25);
            idle();
        }
        assertEquals(app().getString(R.string.difficulty_col, app().getString(R.string.easy)), text(dialog.getWindow().getDecorView(), R.id.archives_TVDifficulty));
        ((TextView) dialog.findViewById(R.id.archives_commentET)).setText("calm");
        // The comment is saved into the puzzle's record, and the favourite click adds the code to
        // the favourites set.
        dialog.findViewById(R.id.archives_save_comment).performClick();
        dialog.findViewById(R.id.archives_favorite_IB).performClick();
        // The record is a '|'-joined list and field 6 holds the comment; the limit of -1 keeps
        // empty trailing fields, so the indexes stay put.
        assertEquals("calm", prefs("PLAYED_SBNS").getString(sbn, "").split("\\|", -1)[6]);
        assertTrue(prefs("PLAYED_SBNS").getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", null).contains(sbn));
        dialog.findViewById(R.id.archives_copy_to_clip).performClick();
        // The copied share link carries the code and the pack's author field.
        assertEquals("www.sharelinks.example/play/" + sbn + "~02~Puzzle%02Team", clip());

        // The dialog's play and create buttons both open screens on the same puzzle.
        assertEquals(sbn, puzzleOf(click(select, dialog.findViewById(R.id.archives_play_B))));
        Activity create = click(select, dialog.findViewById(R.id.archives_create_B));
        assertTrue(create instanceof CreateStarBattleActivity);
        assertEquals(sbn, puzzleOf(create));

        // Skip asks for confirmation, and OK marks the puzzle as skipped.
        dialog.findViewById(R.id.dialogSkipppedB).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupOKCANCELokB).performClick();
        // Field 11 of the record becomes "true" after the skip.
        assertEquals("true", prefs("PLAYED_SBNS").getString(sbn, "").split("\\|", -1)[11]);
        // The skip also counts toward the pack's cache entry, now 1 in its second field.
        assertEquals("o|1", prefs("THEMES_CACHE").getString("endless_sea_9x9", ""));
    }

    @Test
    public void exploreOpensStrategiesAndEachStrategyItsTutorial() {
        // Opens explore first, then its strategies button.
        Activity strategies = click(click(menu(), R.id.main_menu_explore_b), R.id.explore_menu_strategies_b);
        // Strategy buttons, with the chapter 1 header each lesson is expected to show at the same
        // index in headers.
        int[] buttons = {R.id.strategies_menu_basic_b, R.id.strategies_menu_big_picture_b, R.id.strategies_menu_square_rule_b,
            R.id.strategies_menu_expelled_star_b};
        int[] headers = {R.string.strat_basic_chapter_1_header, R.string.strat_big_picture_chapter_1_header,
            R.string.strat_square_rule_chapter_1_header, R.string.strat_expelled_star_chapter_1_header};
        for (int i = 0; i < buttons.length; i++) {
            PlayStarBattleActivity tutorial = (PlayStarBattleActivity) click(strategies, buttons[i]);
            assertTrue(tutorial.isTutorial());
            assertEquals(app().getString(headers[i]), text(tutorial.getWindow().getDecorView(), R.id.tutorial_header_TV));
        }
    }
}
