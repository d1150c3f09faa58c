/*
 * Robolectric tests of the challenge screen and its statistics, the canned challenge loader, and
 * the archive screen. Puzzles reach the archive in two ways: by play through the app, where solve
 * uses the hint and a star toggle to score a game, and through store, which writes a record
 * straight into the played-puzzles preferences and adds its code to named sets. Screens are
 * reached with open, which clicks a button and follows the intent it started. Background results
 * such as difficulty evaluation are awaited with idleUntil, and archive tabs are fetched through
 * the pager adapter after they are selected.
 */
package com.synerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.synerel.board.CellState;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Issue 11: the challenge, challenge statistics and archive screens, reached from the main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeArchiveTest {

    /**
     * Preferences file holding puzzle records keyed by code, together with the code sets the
     * archive lists.
     */
    static final String PLAYED = "SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS";

    /** Clicks a button of a screen and follows the screen it starts. */
    private static Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        return AppStart.follow(shadowOf(from).getNextStartedActivity());
    }

    private static List<String> challengeLines(String difficulty) throws Exception {
        List<String> lines = new ArrayList<>();
        // One puzzle code per line in the asset for CasGen 9x9 at the given difficulty.
        BufferedReader reader = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open("challenges/casgen_9_" + difficulty + "_0.txt")));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        return lines;
    }

    private static BoardView board(Activity play) {
        return ((GamePanel) play.findViewById(R.id.gamepanelview)).getScreenManager().getGameScreen().getEngine();
    }

    /** Fills the board with the hint, then taps one of its stars away and back, which scores the game. */
    private static void solve(Activity play) {
        GamePanel panel = play.findViewById(R.id.gamepanelview);
        BoardView board = board(play);
        play.findViewById(R.id.hint_IB).performClick();
        // The scan finds the first star in row 0; three taps then take it STAR → BLANK → NOT →
        // STAR, so the last tap completes the board.
        int x = 0;
        while (board.getBoard().getState(x, 0) != CellState.STAR) x++;
        for (int i = 0; i < 3; i++) {
            BoardViewsTest.tap(panel, board, x, 0);
        }
    }

    /** Runs the main looper, for up to two seconds, until the background work shows its result. */
    private static void idleUntil(BooleanSupplier shown) throws InterruptedException {
        // Up to 100 tries, 20 ms apart (about 2 s); the loop stops early once shown is true, never
        // fails by itself, and leaves any failure to the caller's assertion.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** A puzzle record with the fields the play and create screens write, put in the given sets. */
    private static void store(String sbn, String record, String... sets) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PLAYED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit().putString(sbn, record);
        for (String set : sets) {
            // The stored set is copied because the set getStringSet returns must not be changed in
            // place, and a new set makes the editor save the new contents.
            LinkedHashSet<String> keys = new LinkedHashSet<>(prefs.getStringSet(set, new LinkedHashSet<>()));
            keys.add(sbn);
            editor.putStringSet(set, keys);
        }
        editor.commit();
    }

    private static ArchiveListFragment tab(Activity archive, int position) {
        ((TabLayout) archive.findViewById(R.id.tabs)).getTabAt(position).select();
        // Selecting the tab and idling lets the pager attach its fragment before the caller reads
        // its view.
        shadowOf(Looper.getMainLooper()).idle();
        return (ArchiveListFragment) ((ArchiveActivity.ArchivePagerAdapter) ((ViewPager) archive.findViewById(R.id.container)).getAdapter()).getItem(position);
    }

    @Test
    public void beginChallengeOpensAPuzzleOfItsKindAndSolvingItShowsTheResults() throws Exception {
        Activity challenge = open(AppStart.launch(null), R.id.star_battle_challange);
        // Defaults are the CasGen generator and 9x9 size; of the four difficulties, index 1 is
        // Medium, as the results header shows.
        assertEquals("CasGen", ((Spinner) challenge.findViewById(R.id.spinnerGenerator)).getSelectedItem());
        assertEquals("9x9", ((Spinner) challenge.findViewById(R.id.spinnerSize)).getSelectedItem());
        Spinner difficulty = challenge.findViewById(R.id.spinnerDifficulty);
        assertEquals(4, difficulty.getCount());
        difficulty.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        PlayStarBattleActivity play = (PlayStarBattleActivity) open(challenge, R.id.buttonBeginChallenge);
        List<String> medium = challengeLines("medium");
        // The play screen's puzzle must be one of the medium asset lines.
        assertTrue(medium.contains(play.sceneBoard.serialize(false)));

        solve(play);
        // A tap on the solved board brings up the results.
        BoardViewsTest.tap(play.findViewById(R.id.gamepanelview), board(play), 0, 0);
        // The results dialog names the kind and counts one completion.
        Dialog results = ShadowDialog.getLatestDialog();
        assertEquals("9x9 / Medium / CasGen", text(results.findViewById(R.id.textViewPopupChallengeID)));
        assertTrue(text(results.findViewById(R.id.textViewNumCompleted)).endsWith(" 1"));
        // The results show the elapsed time in formatTime's form.
        String time = PlayStarBattleActivity.formatTime(play.elapsedTime);
        assertTrue(text(results.findViewById(R.id.textViewPopupTime)).contains(time));
        // The first time is a record: the best list marks it, on the dialog's next highlight.
        TextView best = results.findViewById(R.id.textViewBest1);
        idleUntil(() -> text(best).endsWith(MainActivity.sparkMark));
        assertEquals("1. " + time + " " + MainActivity.sparkMark, text(best));

        // Next challenge loads another medium puzzle on an unsolved board.
        results.findViewById(R.id.buttonNextChallengeReal).performClick();
        assertTrue(medium.contains(play.sceneBoard.serialize(false)));
        assertFalse(board(play).isSolved());
    }

    @Test
    public void everyChallengeKindHasAPuzzleAtTheLastIndexTheLoaderSteps() throws Exception {
        // A bare activity serves only as the Context for the loader and the repository.
        Activity activity = Robolectric.setupActivity(Activity.class);
        CannedChallengeLoader loader = new CannedChallengeLoader(activity);
        for (String difficulty : new GeneratorRepository(activity).getDifficulties("CasGen")) {
            String kind = "casgen_9_" + difficulty.toLowerCase();
            // Seeds the loader's cache for this kind, so it continues from index 9971 with a step
            // of 1.
            activity.getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.CANNED_CACHE", Context.MODE_PRIVATE).edit()
                    .putInt(kind + "_increment", 1).putInt(kind + "_index", 9971).commit();
            // Index 9972, the last before the step wraps round 9973, then index 0.
            List<String> lines = challengeLines(difficulty.toLowerCase());
            // Both calls advance the same cached position one step each.
            assertEquals(lines.get(9972), loader.nextCannedLine("CasGen", 9, difficulty));
            assertEquals(lines.get(0), loader.nextCannedLine("CasGen", 9, difficulty));
        }
    }

    @Test
    public void statisticsShowTheStoredResultsAndCopyAndResetThem() {
        // Two results of 1:00 and 1:30, as the play screen stores them.
        RuntimeEnvironment.getApplication().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.CHALLANGE_STATISTICS", Context.MODE_PRIVATE).edit()
                .putInt("TOTAL_CHALLENGES_COMPLETE", 2)
                .putString("9x9 / Easy / CasGen", "2#75000#75000#75000#60000|90000|0|0|0|0|0|0|0|0#90000|60000|0|0|0|0|0|0|0|0#150000|0|0|0|0|0|0|0|0#"
                        + "false|false|false|true|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false|false")
                .commit();
        // The seeded 60000 and 90000 ms read back as 01:00.000 and 01:30.000, and the streak line
        // is expected to show their 150000 ms sum as 02:30.000.
        Activity challenge = open(AppStart.launch(null), R.id.star_battle_challange);
        assertTrue(text(challenge.findViewById(R.id.textViewTotalChallenges)).endsWith(" 2"));
        // The best list puts 01:00.000 first, marked with altStarMark.
        assertEquals("1. 01:00.000 " + MainActivity.altStarMark, text(challenge.findViewById(R.id.textViewBest1)));
        assertEquals("1. 01:00.000 (2)", text(challenge.findViewById(R.id.textViewLast1)));
        assertTrue(text(challenge.findViewById(R.id.textViewStreak2)).contains("02:30.000"));

        challenge.findViewById(R.id.buttonCopyStats).performClick();
        ClipboardManager clipboard = (ClipboardManager) challenge.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("1. 01:00.000 (2)"));

        // Reset needs confirming; afterwards best shows ∞ and the count shows 0.
        challenge.findViewById(R.id.buttonResetChallengeStats).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupOKCANCELokB).performClick();
        assertEquals("1. ∞", text(challenge.findViewById(R.id.textViewBest1)));
        assertTrue(text(challenge.findViewById(R.id.textViewNumCompleted)).endsWith(" 0"));
    }

    @Test
    public void archiveTabsListTheStoredPuzzlesAndATapOpensTheirDialog() throws Exception {
        // Played, imported and favourite through the app: a shared link, solved, then favourited.
        Activity play = AppStart.launch("https://www.puzzles.example/play/992WI5MZ4oAa0aH496WgTgOcxf82~My%02Puzzle~Ann");
        solve(play);
        play.findViewById(R.id.favorite_IB).performClick();
        Dialog favorite = ShadowDialog.getLatestDialog();
        ((EditText) favorite.findViewById(R.id.editTextComment)).setText("Nice one");
        // Saves the comment with the favourite.
        favorite.findViewById(R.id.buttonSaveFavorite).performClick();
        // The time just scored, in the form the archive's score column shows it.
        String best = PlayStarBattleActivity.formatTime(((PlayStarBattleActivity) play).elapsedTime);
        // A created puzzle, as the create screen's save writes it.
        store("992WL5A9ouXOaa4X44upCdecfbO4", "1700000000000|||Mine|Bob||made|0|992eL5A9ouXOaa4X44upCdecfbO4000000000000000000000000000||||null|null|null",
                "SABERTOOTH.STAR_BATTLE_INFINITY.CREATED_SBNS_SET");

        // The record is put only in the created set, so it appears only in tab 3.
        Activity archive = open(open(play, R.id.home_IB), R.id.main_menu_archive_b);
        // Tabs 0 to 2 each list the played puzzle once; tab 3 lists the created one, which has no
        // time and shows ∞.
        for (int i = 0; i < 4; i++) {
            ListView list = tab(archive, i).getView().findViewById(R.id.listView2);
            assertEquals(1, list.getCount());
            View row = list.getChildAt(0);
            assertNotNull(((ImageView) row.findViewById(R.id.listItemIVSBN)).getDrawable());
            assertFalse(text(row.findViewById(R.id.listItemTVDate)).isEmpty());
            assertEquals(i < 3 ? "My Puzzle" : "Mine", text(row.findViewById(R.id.listItemTVHeader)));
            assertEquals(i < 3 ? "Nice one" : "made", text(row.findViewById(R.id.listItemTVComment)));
            assertEquals(i < 3 ? best : "∞", text(row.findViewById(R.id.listItemTVScore)));
        }

        ListView played = tab(archive, 0).getView().findViewById(R.id.listView2);
        // Tapping the row opens its details dialog, which carries the saved comment.
        played.performItemClick(played.getChildAt(0), 0, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Nice one", text(details.findViewById(R.id.archives_commentET)));
        TextView difficulty = details.findViewById(R.id.archives_TVDifficulty);
        // Difficulty is evaluated in the background, and any of the four levels passes.
        idleUntil(() -> !text(difficulty).contains(archive.getString(R.string.evaluating)));
        assertTrue(Arrays.asList(R.string.easy, R.string.medium, R.string.hard, R.string.ludicrous).stream()
                .anyMatch(level -> text(difficulty).equals(archive.getString(R.string.difficulty_col, archive.getString(level)))));
        details.findViewById(R.id.archives_copy_to_clip).performClick();
        ClipboardManager clipboard = (ClipboardManager) archive.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("www.puzzles.example/play/992WI5MZ4oAa0aH496WgTgOcxf82~My%02Puzzle~Ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Unfavouriting from the dialog empties tab 1, the favourites tab.
        details.findViewById(R.id.archives_favorite_IB).performClick();
        assertEquals(0, tab(archive, 1).entries.size());
        details.findViewById(R.id.archives_play_B).performClick();
        PlayStarBattleActivity replay = (PlayStarBattleActivity) AppStart.follow(shadowOf(archive).getNextStartedActivity());
        assertEquals("992WI5MZ4oAa0aH496WgTgOcxf82", replay.sceneBoard.serialize(false));
        details.findViewById(R.id.archives_create_B).performClick();
        // Create starts the create screen with the code in ARG_SBN; that intent is only inspected,
        // not followed.
        Intent create = shadowOf(archive).getNextStartedActivity();
        assertEquals(CreateStarBattleActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("992WI5MZ4oAa0aH496WgTgOcxf82", create.getStringExtra("ARG_SBN"));
    }

    @Test
    public void longPressSelectsRowsForDeleteAfterARecreateAndDeleteWithoutSelectionClearsTheList() {
        String set = "SABERTOOTH.STAR_BATTLE_INFINITY.HISTORICAL_SBNS_SET";
        // Two played records in the historical set; row 0 is expected to be A, the record with the
        // larger first field.
        store("992WI5MZ4oAa0aH496WgTgOcxf82", "1700000000002|||A|Ann||one|0||||false|||", set);
        store("992WL5A9ouXOaa4X44upCdecfbO4", "1700000000001|||B|Bob||two|0||||false|||", set);
        Activity archive = open(AppStart.launch(null), R.id.main_menu_archive_b);
        // A configuration change: the pager shows the fragments it restored.
        archive.recreate();
        // Runs the posted recreate, then reads the new activity from the shadow's controller
        // field.
        shadowOf(Looper.getMainLooper()).idle();
        archive = ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(archive), "controller")).get();
        // Taken from the fragment manager, which holds the fragments restored after the recreate.
        ArchiveListFragment played = (ArchiveListFragment) ((ArchiveActivity) archive).getSupportFragmentManager().getFragments().get(0);
        ListView list = played.getView().findViewById(R.id.listView2);
        // Calls the long-click listener directly to select row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);

        // With a row selected, the fab asks to remove the selection, and OK leaves only B.
        archive.findViewById(R.id.fab).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(archive.getString(R.string.remove_selected), text(confirm.findViewById(R.id.popupOKCANCELMessageTV)));
        confirm.findViewById(R.id.popupOKCANCELokB).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("B", played.entries.get(0).title);

        // With nothing selected, the fab asks to remove the whole list, and OK empties both the
        // list and the stored set.
        archive.findViewById(R.id.fab).performClick();
        confirm = ShadowDialog.getLatestDialog();
        assertEquals(archive.getString(R.string.remove_list), text(confirm.findViewById(R.id.popupOKCANCELMessageTV)));
        confirm.findViewById(R.id.popupOKCANCELokB).performClick();
        assertEquals(0, list.getCount());
        assertEquals(0, archive.getSharedPreferences(PLAYED, Context.MODE_PRIVATE).getStringSet(set, null).size());
    }
}
