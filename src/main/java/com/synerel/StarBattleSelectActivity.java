/*
 * Shows the puzzles of one theme file as a grid and opens a detail dialog for each one. onCreate
 * reads puzzle lines of the form code~title~author from an asset file, and for one theme appends a
 * day-based slice of a second file, then sizes the items array. onResume fills that array through
 * loadPlayedSbns, which merges each puzzle with its pipe-separated record in the played-puzzles
 * preferences. The grid adapter and the dialogs read those SbnEntry objects, and the comment,
 * favorite and skip edits are written back to the record and mirrored on the entry. Records are
 * padded to 15 fields before any index is read for writing.
 */
package com.synerel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.synerel.board.Board;
import com.synerel.codec.SbnCodec;
import com.synerel.options.Bounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class StarBattleSelectActivity extends ThemedActivity {
    /**
     * Most recently built archives dialog; onPause dismisses it and onResume rebuilds it for
     * selectedIndex.
     */
    Dialog archivesDialog;
    /**
     * Set just before this screen starts another one, so onPause leaves the music playing;
     * onResume clears it.
     */
    boolean navigatingAway = false;
    /**
     * Theme key from the intent. With ".txt" it names the asset file; it is also the key of this
     * theme's line in the themes cache and field 5 of new records.
     */
    String fileKey;
    /**
     * Pipe-separated theme summary from the intent; field 1 serves as the title and field 6 as the
     * subtitle and default author.
     */
    String summaryData;
    /**
     * One entry per puzzle line, in file order. It is sized in onCreate, shared by reference with
     * the grid adapter, and filled in place by loadPlayedSbns.
     */
    SbnEntry[] items;

    GridAdapter gridAdapter;

    int previewSize = 150;  // px for grid preview
    int thumbSize = 240;    // px for dialog thumbnails
    Bitmap badgeBitmap;     // star or heart badge icon, created once
    Bitmap overlayBitmap;   // overlay for dialog thumbnails, created once
    int overlayAlpha = 200; // ~80% opacity
    Bitmap markBitmap;      // icon for skipped puzzles, created once
    SettingsStore settings;

    /**
     * Parallel lists: every line read adds one element to each, so index i in all three belongs to
     * items[i].
     */
    ArrayList<String> sbnList = new ArrayList<>();
    ArrayList<String> titleList = new ArrayList<>();
    ArrayList<String> authorList = new ArrayList<>();

    /**
     * Read from settings in onCreate and again in each onResume; it picks heart or star icons and
     * is passed to every render call.
     */
    boolean heartTheme = false;
    /**
     * Symbol placed around dialog headers and in-progress grid labels; swapped for the heart mark
     * when heartTheme is set.
     */
    String displayName = MainActivity.starMark;
    boolean easterEggUnlocked = false;
    /**
     * Keeps a second archives or message dialog from opening while one is marked showing; the
     * dismiss listeners clear it.
     */
    boolean dialogShowing = false;
    /**
     * Position of the entry last opened in the archives dialog; onResume reopens the dialog at it.
     */
    int selectedIndex = 0;
    /**
     * True only while the archives dialog is open, so onPause knows whether to close it and reopen
     * it later.
     */
    boolean archivesVisible = false;
    /**
     * Spinner position already handled; the selection listener ignores callbacks for this
     * position.
     */
    int spinnerPosition = 0;
    boolean reopenArchives = false;  // archives dialog was closed by onPause and is shown again on resume
    /**
     * Spinner labels loaded from resources in onCreate; the dialog tells the saved states apart by
     * comparing the selected text with these.
     */
    static String newGameLabel;
    static String resumeLabel;
    static String favoriteLabel;
    static String victoryLabel;
    static String createLabel;

    /**
     * Merged view of one puzzle: its normalised code, the fields of its played record and lazily
     * built bitmaps. loadPlayedSbns creates a new entry for every position on each call, so cached
     * bitmaps last until the next refresh.
     */
    class SbnEntry {
        /**
         * Normalised code; it is also the preferences key that every write for this entry uses.
         */
        String sbnCode;
        Bitmap baseBitmap;      // pre-rendered puzzle (never modified)
        Bitmap badgedBitmap;    // baseBitmap + badge (cached copy for in-progress)
        Bitmap skippedBitmap;   // baseBitmap + skipped icon (cached copy for skipped)
        Bitmap newGameBitmap;   // puzzle thumbnail + overlay (cached)
        Bitmap victoryBitmap;   // victory SBN thumbnail + overlay (cached)
        Bitmap favoriteBitmap;  // favorite SBN thumbnail + overlay (cached)
        Bitmap createBitmap;    // create SBN thumbnail + overlay (cached)
        Bitmap resumeBitmap;    // resume SBN thumbnail + overlay (cached)
        /**
         * Set by loadPlayedSbns when field 2 of the stored record is non-empty; it selects the
         * badge bitmap and the displayName grid label.
         */
        boolean inProgress = false;
        /**
         * Record field 11. When field 2 is empty, toggling it changes the theme's solved count.
         */
        boolean skipped = false;
        /**
         * Two-digit 1-based position, e.g. "07" for index 6; shown in the grid and put into share
         * links.
         */
        String indexLabel;
        String favoriteSbn = "";
        String victorySbn = "";
        String createSbn = "";
        String resumeSbn = "";
        String scoreText;
        String dateText = "∞";
        String titleText = "Unknown Title";
        /**
         * Resource default; loadPlayedSbns replaces it with record field 4.
         */
        String authorText = getResources().getString(R.string.create_unknown_author);
        /**
         * Record field 10. Empty means not yet rated, which makes the archives dialog start a
         * DifficultyFetcher.
         */
        String difficulty;
        String comment = "";
        long playedTimestamp = 0;
        long bestTime = 0;
        boolean favorited = false;
        boolean hasMessage = false;
        /**
         * The raw line code when it differs from its re-encoded form, otherwise empty.
         */
        String messageInABottle = "";
        /**
         * Clock values in milliseconds from record fields 13 and 14; 0 when the field is absent or
         * unparsable.
         */
        long resumeTime = 0;
        long favoriteResumeTime = 0;

        /** Returns the base bitmap, with the badge or skipped icon overlaid when needed. Cached per entry. */
        public Bitmap getPreviewBitmap() {
            // inProgress is checked first, so an entry that is both in progress and skipped shows
            // the badge.
            if (inProgress) {
                if (badgedBitmap == null) {
                    // Copy on first use - never modifies baseBitmap
                    badgedBitmap = Bitmap.createBitmap(baseBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Canvas canvas = new Canvas(badgedBitmap);
                    canvas.drawBitmap(badgeBitmap, 0, 0, paint);
                }
                return badgedBitmap;

            } else if (skipped) {
                if (skippedBitmap == null) {
                    skippedBitmap = Bitmap.createBitmap(baseBitmap);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Canvas canvas = new Canvas(skippedBitmap);
                    canvas.drawBitmap(markBitmap, 0, 0, paint);
                }
                return skippedBitmap;

            } else {
                return baseBitmap;
            }
        }

        /**
         * Rendered at thumbSize only on the first call and then cached. Later changes to createSbn
         * do not redraw it until the entry is rebuilt.
         */
        public Bitmap getCreateBitmap() {
            // create sbn if there is one, else the puzzle itself, with the overlay on top
            if (createBitmap == null) {
                String evalSbn;
                String createSbn;

                evalSbn = sbnCode;
                createSbn = this.createSbn.equals("") ? evalSbn : this.createSbn;
                createBitmap = PuzzleRenderer.renderPuzzleScaled(createSbn, thumbSize, heartTheme);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Canvas canvas = new Canvas(createBitmap);
                // The play overlay is blended at overlayAlpha, 200 of 255, over the rendered
                // puzzle.
                paint.setAlpha(overlayAlpha);
                canvas.drawBitmap(overlayBitmap, 0, 0, paint);

            }
            return createBitmap;
        }

        /**
         * Cached like the other thumbnails: toggling the favorite on this entry does not redraw a
         * bitmap that was already built.
         */
        public Bitmap getFavoriteBitmap() {
            // favorite sbn if there is one, else the puzzle itself, with the overlay on top
            if (favoriteBitmap == null) {
                String evalSbn;
                String favoriteSbn;

                evalSbn = sbnCode;
                favoriteSbn = this.favoriteSbn.equals("") ? evalSbn : this.favoriteSbn;
                favoriteBitmap = PuzzleRenderer.renderPuzzleScaled(favoriteSbn, thumbSize, heartTheme);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Canvas canvas = new Canvas(favoriteBitmap);
                paint.setAlpha(overlayAlpha);
                canvas.drawBitmap(overlayBitmap, 0, 0, paint);

            }
            return favoriteBitmap;
        }

        public Bitmap getNewGameBitmap() {
            // the puzzle itself with the overlay on top
            if (newGameBitmap == null) {
                String evalSbn;
                String newGameSbn;

                evalSbn = sbnCode;
                newGameSbn = evalSbn;
                newGameBitmap = PuzzleRenderer.renderPuzzleScaled(newGameSbn, thumbSize, heartTheme);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Canvas canvas = new Canvas(newGameBitmap);
                paint.setAlpha(overlayAlpha);
                canvas.drawBitmap(overlayBitmap, 0, 0, paint);

            }
            return newGameBitmap;
        }

        public Bitmap getResumeBitmap() {
            // resume sbn if there is one, else the puzzle itself, with the overlay on top
            if (resumeBitmap == null) {
                String evalSbn;
                String resumeSbn;

                evalSbn = sbnCode;
                // Unlike the other fallbacks this also accepts null; loadPlayedSbns already clears
                // values that contain "null".
                resumeSbn = this.resumeSbn == null || this.resumeSbn.equals("") ? evalSbn : this.resumeSbn;
                resumeBitmap = PuzzleRenderer.renderPuzzleScaled(resumeSbn, thumbSize, heartTheme);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Canvas canvas = new Canvas(resumeBitmap);
                paint.setAlpha(overlayAlpha);
                canvas.drawBitmap(overlayBitmap, 0, 0, paint);

            }
            return resumeBitmap;
        }

        public Bitmap getVictoryBitmap() {
            // victory sbn if there is one, else the puzzle itself, with the overlay on top
            if (victoryBitmap == null) {
                String evalSbn;
                String victorySbn;

                evalSbn = sbnCode;
                victorySbn = this.victorySbn.equals("") ? evalSbn : this.victorySbn;
                victoryBitmap = PuzzleRenderer.renderPuzzleScaled(victorySbn, thumbSize, heartTheme);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Canvas canvas = new Canvas(victoryBitmap);
                paint.setAlpha(overlayAlpha);
                canvas.drawBitmap(overlayBitmap, 0, 0, paint);

            }
            return victoryBitmap;
        }
    }

    /**
     * Reads the setting at each call rather than heartTheme, so the icon follows a change made
     * since the last resume.
     */
    private int getFavoriteIconRes() {
        return settings.isStarsAreHearts() ? R.drawable.cool_heart_fav_100 : R.drawable.cool_star_100__fav_h;
    }

    private int getUnfavoriteIconRes() {
        return settings.isStarsAreHearts() ? R.drawable.cool_heart_100 : R.drawable.cool_star_100_h;
    }
    /**
     * Rebuilds every SbnEntry from the line lists and the played-puzzles preferences, creating a
     * default record for puzzles never seen. It counts entries whose record field 2 is non-empty,
     * plus skipped entries without it, and writes that count into field 1 of this theme's cache
     * line. Records are keyed by the re-encoded code, so two lines that re-encode to the same code
     * share one record.
     */
    private void loadPlayedSbns() {
        // get resolved value tracker
        int solved = 0;

        // Read played data from SharedPreferences
        SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);

        for (int i = 0; i < items.length; i++) {
            String originalSbn = sbnList.get(i);
            String evaluatedSbn = originalSbn;
            boolean messageInaBottle = false;

            // Convert to full board
            try {
                // Decoding and re-encoding normalises the line. If either step throws,
                // evaluatedSbn stays the raw line, which then equals originalSbn and counts as
                // having no message.
                Board board = SbnCodec.decodeWithHints(originalSbn, false);
                evaluatedSbn = SbnCodec.encode(new Bounds(board.getSize()), board, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // a line that differs from its re-encoded form carries a message in a bottle
            if (!originalSbn.equals(evaluatedSbn)) {
                messageInaBottle = true;
            } else {
                originalSbn = "";   // clear out the garbage, it's not a message
            }

            // the data we're going to put in sbn items
            String[] playedData;

            // check if the played data has any value there
            String playedDataPrefsString = prefs.getString(evaluatedSbn, "");

            // Both paths call apply; a put is made only when no record exists yet.
            SharedPreferences.Editor editor = prefs.edit();

            // Lookup is under the normalised code. An empty result means a first visit, so a
            // 15-field default record is built. Fields 12 to 14 stay null in the array, and
            // StringBuilder writes them as the text "null".
            if (playedDataPrefsString.equals("")) {
                playedData = new String[15];
                playedData[0] = String.valueOf(0);          // played timestamp
                playedData[1] = "";                     // favorited sbn
                playedData[2] = "";                     // victory sbn
                // Default title and author come from summary fields 1 and 6; the record keeps them
                // even if the summary changes later.
                playedData[3] = this.summaryData.split("\\|", -1)[1];                     // title
                playedData[4] = this.summaryData.split("\\|", -1)[6];                     // author or subtitle
                playedData[5] = this.fileKey;                            // source filename
                playedData[6] = "";                    // comment
                playedData[7] = String.valueOf(0);                   // best completion time in millis
                playedData[8] = "";                    // create sbn
                // Field 9 is written empty and is not read back anywhere in this class.
                playedData[9] = "";
                playedData[10] = "";                    // difficulty
                playedData[11] = "false";    // skipped?

                StringBuilder sb = new StringBuilder(playedData[0]);
                for (int k = 1; k < playedData.length; k++) {
                    sb.append("|").append(playedData[k]);
                }

                editor.putString(evaluatedSbn, sb.toString());
                // Used below as if it had been read, so a first visit needs no second lookup.
                playedDataPrefsString = sb.toString();
            }
            editor.apply();

            SbnEntry item = new SbnEntry();
            // The normalised code, not the raw line, so the dialogs read and write the same record
            // that was looked up here.
            item.sbnCode = evaluatedSbn;
            // Grid preview scaled to previewSize
            item.baseBitmap = PuzzleRenderer.renderPuzzleScaled(evaluatedSbn, previewSize, heartTheme);

            // Index label
            item.indexLabel = String.format(Locale.ENGLISH, "%02d", i + 1);
            // A message exists exactly when the raw line and its re-encoded form differed.
            item.hasMessage = messageInaBottle;
            item.messageInABottle = originalSbn;

            // load values in
            String[] values = playedDataPrefsString.split("\\|", -1);
            // Older or shorter records are padded to 15 fields so that every index below can be
            // read; the padding is not written back here.
            if (values.length < 15) {
                String[] padded = new String[15];
                for (int k = 0; k < 15; k++) {
                    padded[k] = k < values.length ? values[k] : "";
                }
                values = padded;
            }

            // Built once per entry and used only for the played timestamp.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);

            // played timestamp
            try {
                // Each numeric field falls back to 0 when it is empty, reads "null" or cannot be
                // parsed as a long.
                item.playedTimestamp = Long.parseLong(values[0]);
            } catch (Exception e) {
                item.playedTimestamp = 0;
            }

            // best completion time
            try {
                item.bestTime = Long.parseLong(values[7]);
            } catch (Exception e) {
                item.bestTime = 0;
            }

            // resume time
            try {
                item.resumeTime = Long.parseLong(values[13]);
            } catch (Exception e) {
                item.resumeTime = 0;
            }

            // favorite resume time
            try {
                item.favoriteResumeTime = Long.parseLong(values[14]);
            } catch (Exception e) {
                item.favoriteResumeTime = 0;
            }

            // favorited sbn
            item.favoriteSbn = values[1];

            item.victorySbn = values[2];
            item.createSbn = values[8];

            // May hold the text "null" from a default record; this is cleared a few lines below.
            item.resumeSbn = values[12];

            // format score text
            item.scoreText = PlayStarBattleActivity.formatTime(item.bestTime);

            // format date text
            item.dateText = item.playedTimestamp != 0 ? sdf.format(new Date(item.playedTimestamp)) : "∞";
            // Record title plus the line's own title, e.g. field 3 "Theme" and line title "Intro"
            // give "Theme - Intro"; with no line title only the record title shows.
            item.titleText = values[3] + (titleList.get(i).equals("") ? "" : " - " + titleList.get(i));
            item.authorText = values[4];
            item.comment = values[6];
            item.difficulty = values[10];
            // parseBoolean gives true only for "true", ignoring case, so padded empty fields count
            // as not skipped.
            item.skipped = Boolean.parseBoolean(values[11]);

            // Derived from field 1 rather than stored separately, so clearing field 1 also
            // unfavorites the entry.
            item.favorited = !item.favoriteSbn.equals("");

            // A default record stores the text "null" in field 12, which would otherwise be
            // offered as a resume code, so it is cleared to empty.
            if (item.resumeSbn != null && item.resumeSbn.toLowerCase().contains("null")) {
                item.resumeSbn = "";
            }

            // The string is never empty here, because an empty lookup was replaced by the default
            // record above.
            if (!playedDataPrefsString.equals("")) {
                String[] splitData = playedDataPrefsString.split("\\|", -1);
                // Field 2 is read from an unpadded split. A non-empty value marks the entry in
                // progress and counts it as solved.
                String tempSolution = splitData[2];
                if (!tempSolution.equals("")) {
                    item.inProgress = true;
                    solved++;
                } else if (item.skipped) {
                    // This branch only adds entries whose field 2 is empty, so no puzzle is
                    // counted twice.
                    solved++;   // skipped puzzles count as solved
                }
            }

            // Stored in place, so the adapter, which holds this same array, sees the new entry
            // after notifyDataSetChanged.
            items[i] = item;
        }

        // update the value in the cache
        SharedPreferences cachePrefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.THEMES_CACHE", Context.MODE_PRIVATE);
        // The cache line is updated only when it already exists. Field 1 gets the count, e.g. 3
        // entries with field 2 set and 2 other skipped entries give "5".
        String tempData = cachePrefs.getString(this.fileKey, "DNE");
        SharedPreferences.Editor cachePrefsEditor = cachePrefs.edit();
        if (!tempData.equals("DNE")) {
            String[] splitData = tempData.split("\\|", -1);
            splitData[1] = String.valueOf(solved);
            StringBuilder sb = new StringBuilder(splitData[0]);
            for (int z = 1; z < splitData.length; z++) {
                sb.append("|").append(splitData[z]);
            }
            cachePrefsEditor.putString(this.fileKey, sb.toString());
        }
        cachePrefsEditor.apply();
    }

    /**
     * Asks the player to toggle an entry's skipped flag. On OK it flips the flag, writes it to
     * record field 11, refreshes the grid and adjusts the theme's cached solved count by at most
     * one.
     */
    private void showSkipConfirmDialog(final SbnEntry item) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_okcancel);
        dialog.setTitle("");
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        Button okB = dialog.findViewById(R.id.popupOKCANCELokB);

        TextView header = dialog.findViewById(R.id.popupOKCANCELHeaderTV);
        // displayName is passed twice, once for each side of the header text.
        header.setText(getResources().getString(R.string.display_header, displayName, getResources().getString(R.string.confirmation), displayName));

        TextView message = dialog.findViewById(R.id.popupOKCANCELMessageTV);
        // The wording follows the current flag, so the dialog offers to skip or to unskip.
        message.setText(!item.skipped ? getResources().getString(R.string.mark_as_skipped) : getResources().getString(R.string.mark_as_unskipped));

        // OK button click listener
        okB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipped before the write, so the stored text is the new value.
                item.skipped = !item.skipped;

                SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
                String tempData = prefs.getString(item.sbnCode, "DNE");
                String[] splitData = tempData.split("\\|", -1);
                if (splitData.length < 15) {
                    String[] padded = new String[15];
                    for (int k = 0; k < 15; k++) {
                        padded[k] = k < splitData.length ? splitData[k] : "";
                    }
                    splitData = padded;
                }

                splitData[11] = String.valueOf(item.skipped);

                SharedPreferences.Editor editor = prefs.edit();
                StringBuilder builder = new StringBuilder(splitData[0]);
                for (int i = 1; i < splitData.length; i++) {
                    builder.append("|").append(splitData[i]);
                }
                editor.putString(item.sbnCode, builder.toString());
                editor.apply();

                // The flag changed on the shared entry, so the grid's next bind picks the skipped
                // or plain preview.
                gridAdapter.notifyDataSetChanged();

                // Mirrors the counting in loadPlayedSbns: entries with field 2 set were already
                // counted. E.g. field 2 empty and now skipped gives +1, unskipped gives -1; field
                // 2 set gives 0.
                int updateSolvedFactor = splitData[2].equals("") ? (item.skipped ? 1 : -1) : 0;

                // update the value in the cache
                SharedPreferences cachePrefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.THEMES_CACHE", Context.MODE_PRIVATE);
                String tempCacheData = cachePrefs.getString(fileKey, "DNE");
                SharedPreferences.Editor cachePrefsEditor = cachePrefs.edit();
                if (!tempCacheData.equals("DNE")) {
                    String[] splitCacheData = tempCacheData.split("\\|", -1);
                    // Field 1 is parsed as an integer; loadPlayedSbns writes it there as a number.
                    splitCacheData[1] = String.valueOf(Integer.valueOf(splitCacheData[1]) + updateSolvedFactor);
                    StringBuilder sb = new StringBuilder(splitCacheData[0]);
                    for (int z = 1; z < splitCacheData.length; z++) {
                        sb.append("|").append(splitCacheData[z]);
                    }
                    cachePrefsEditor.putString(fileKey, sb.toString());
                }
                cachePrefsEditor.apply();


                dialog.dismiss();
            }
        });

        // X button for dialog dismiss
        TextView dismissX = dialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Cancel button click listener
        Button cancelB = dialog.findViewById(R.id.popuoOKCANCELcB);
        cancelB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Show dialog
        dialog.show();



    }

    /**
     * Builds the detail dialog for items[pos]: preview, score, a spinner of saved states,
     * difficulty, comment, favorite, copy, play and create. Each call creates a new Dialog and
     * assigns it to archivesDialog. The dialog is shown only when dialogShowing is false, and
     * every listener captures item, so it keeps editing the entry that existed when the dialog was
     * built.
     */
    private void showArchivesDialog(int pos) {
        // preload the dialog values
        final SbnEntry item = items[pos];
        archivesDialog = new Dialog(this);
        archivesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stored so onResume can rebuild this dialog after onPause closes it.
        this.selectedIndex = pos;
        archivesDialog.setContentView(R.layout.popup_archives_list_item);
        archivesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        archivesDialog.setCanceledOnTouchOutside(true);

        // Clearing both flags lets another dialog open and keeps onPause from reopening a dialog
        // the player closed.
        archivesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                archivesVisible = false;
            }
        });

        // X button for dialog dismiss
        TextView dismissX = archivesDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                archivesDialog.dismiss();
            }
        });

        // Skip
        TextView skipB = archivesDialog.findViewById(R.id.dialogSkipppedB);
        // The confirm dialog shows without checking dialogShowing, so it appears even though this
        // dialog is only dismissed afterwards.
        skipB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSkipConfirmDialog(item);
                archivesDialog.dismiss();
            }
        });

        // Score
        final TextView archivesTVScore = archivesDialog.findViewById(R.id.archives_TVScore);
        // Starts with the best score; the resume branch below may replace it.
        archivesTVScore.setText(getResources().getString(R.string.score_col, item.scoreText));

        // Load the view into the archives dialog box
        final ImageView archivesPreviewImage = archivesDialog.findViewById(R.id.archives_PreviewIV);
        archivesPreviewImage.setImageBitmap(item.getNewGameBitmap());

        // Load the array list of options
        String defaultSelection = newGameLabel;
        // Options follow a fixed order: new game first, then victory, favorite, create and resume,
        // each only when its stored code is non-empty.
        final List<String> options = new ArrayList<>();
        options.add(newGameLabel);

        if (!item.victorySbn.equals("")) {
            options.add(victoryLabel);
        }

        if (!item.favoriteSbn.equals("")) {
            options.add(favoriteLabel);
        }

        if (!item.createSbn.equals("")) {
            options.add(createLabel);
        }

        if (!item.resumeSbn.equals("")) {
            options.add(resumeLabel);
        }

        // A resume code makes resume the default choice and replaces the preview and score set
        // above.
        if (!item.resumeSbn.equals("")) {
            // switch to the resume on start
            defaultSelection = resumeLabel;
            archivesPreviewImage.setImageBitmap(item.getResumeBitmap());
            archivesTVScore.setText(getResources().getString(R.string.resume_time_col, PlayStarBattleActivity.formatTime(item.resumeTime)));
        }

        TextView bottomLeft = archivesDialog.findViewById(R.id.archives_bs_tv);
        final Spinner spinnerState = archivesDialog.findViewById(R.id.archives_state_spinner);

        // Create adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row, options);
        // Its rows follow options, so positions match the order built above.
        spinnerState.setAdapter(adapter);

        // Set default selection
        spinnerPosition = adapter.getPosition(defaultSelection);
        // getPosition returns -1 for a label that is missing; the fallback keeps new game at
        // position 0.
        if (spinnerPosition < 0) spinnerPosition = 0;
        // With animate false, spinnerPosition already equals this selection, so the listener
        // ignores its first callback for it.
        spinnerState.setSelection(spinnerPosition, false);

        spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change redraws, so repeated callbacks for the same position do not
                // switch the thumbnail and text again.
                if (spinnerPosition != position) {
                    spinnerPosition = position;
                    String selectedItem = spinnerState.getSelectedItem().toString();
                    if (selectedItem.equals(victoryLabel)) {
                        archivesPreviewImage.setImageBitmap(item.getVictoryBitmap());
                        archivesTVScore.setText(getResources().getString(R.string.score_col, item.scoreText));
                    } else if (selectedItem.equals(favoriteLabel)) {
                        archivesPreviewImage.setImageBitmap(item.getFavoriteBitmap());
                        // Favorite shows the favorite resume time and resume shows the resume
                        // time; victory, create and new game show the best score.
                        archivesTVScore.setText(getResources().getString(R.string.resume_time_col, PlayStarBattleActivity.formatTime(item.favoriteResumeTime)));
                    } else if (selectedItem.equals(createLabel)) {
                        archivesPreviewImage.setImageBitmap(item.getCreateBitmap());
                        archivesTVScore.setText(getResources().getString(R.string.score_col, item.scoreText));

                    } else if (selectedItem.equals(resumeLabel)) {
                        archivesPreviewImage.setImageBitmap(item.getResumeBitmap());
                        archivesTVScore.setText(getResources().getString(R.string.resume_time_col, PlayStarBattleActivity.formatTime(item.resumeTime)));

                    } else {
                        archivesPreviewImage.setImageBitmap(item.getNewGameBitmap());
                        archivesTVScore.setText(getResources().getString(R.string.score_col, item.scoreText));

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Optional: handle case when nothing is selected
            }
        });

        // Load the view into the archives dialog box
        TextView dateText = archivesDialog.findViewById(R.id.archives_TVDate);
        dateText.setText(item.dateText);

        // Load the view into the archives dialog box
        TextView shortTitle = archivesDialog.findViewById(R.id.archives_TVHeader);
        shortTitle.setText(item.titleText);

        // Load the view into the archives dialog box
        TextView shortSubtitle = archivesDialog.findViewById(R.id.archives_TVSubHeader);
        // Summary field 6 is shared by every puzzle of the theme, unlike the per-record author.
        shortSubtitle.setText(summaryData.split("\\|", -1)[6]);

        // Load the view into the archives dialog box
        TextView difficulty = archivesDialog.findViewById(R.id.archives_TVDifficulty);
        // Check if difficulty needs to be evaluated
        String evaluating = getResources().getString(R.string.evaluating);
        // An empty difficulty shows the evaluating text until DifficultyUpdater replaces it.
        String difficultyDisplayName = item.difficulty.equals("") ? evaluating : item.difficulty;

        difficulty.setText(getResources().getString(R.string.difficulty_col, difficultyDisplayName));

        if (item.difficulty.equals("")) {
            // need to evaluate
            Handler handler = new Handler();
            // The no-argument Handler binds to the calling thread's looper, here the main thread,
            // so the update can touch the view. The worker writes into this same item; reopening
            // the dialog before it finishes starts another fetch.
            final Runnable r = new DifficultyFetcher(this, item, handler, difficulty);
            Thread difficultyThread = new Thread(r);

            difficultyThread.start();
        }

        final EditText commentET = archivesDialog.findViewById(R.id.archives_commentET);
        commentET.setText(item.comment);

        // Button to save the comment
        Button saveButton = archivesDialog.findViewById(R.id.archives_save_comment);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persist to data store
                // Read played data from SharedPreferences
                SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);

                // A missing record comes back as the lookup default, is padded to 15 fields and is
                // saved as a new record.
                String tempData = prefs.getString(item.sbnCode, "DNE");

                String[] splitData = tempData.split("\\|", -1);
                if (splitData.length < 15) {
                    String[] padded = new String[15];
                    for (int k = 0; k < 15; k++) {
                        padded[k] = k < splitData.length ? splitData[k] : "";
                    }
                    splitData = padded;
                }

                // Only field 6 changes; the other fields are written back as read, padding
                // included.
                splitData[6] = commentET.getText().toString();

                SharedPreferences.Editor editor = prefs.edit();
                StringBuilder builder = new StringBuilder(splitData[0]);
                for (int i = 1; i < splitData.length; i++) {
                    builder.append("|").append(splitData[i]);
                }
                editor.putString(item.sbnCode, builder.toString());
                editor.apply();

                // apply changes locally
                item.comment = commentET.getText().toString();

                // Grid cells do not show the comment, but the entry now holds the same text as the
                // record.
                gridAdapter.notifyDataSetChanged();
                Toast.makeText(StarBattleSelectActivity.this, getResources().getString(R.string.toast_comment_saved), Toast.LENGTH_SHORT).show();
            }
        });

        // Load the view into the archives dialog box (favorite/unfavorite)
        final ImageButton favoriteIB = archivesDialog.findViewById(R.id.archives_favorite_IB);

        // load the correct icon
        favoriteIB.setImageResource(item.favorited ? getFavoriteIconRes() : getUnfavoriteIconRes());

        // button logic
        favoriteIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // persist favorite boolean for quick access
                item.favorited = !item.favorited;

                // The flag was flipped just above, so this branch writes the new state: either the
                // favorite or its removal.
                if (item.favorited) {
                    // Load the view into the archives dialog box (favorite/unfavorite)
                    favoriteIB.setImageResource(getFavoriteIconRes());
                    // Favoriting stores the entry's own code in field 1. It also saves the comment
                    // box text, as the save button would.
                    item.favoriteSbn = item.sbnCode;
                    item.comment = commentET.getText().toString();

                    // Persist to data store
                    // Read played data from SharedPreferences
                    SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
                    String tempData = prefs.getString(item.sbnCode, "DNE");
                    String[] splitData = tempData.split("\\|", -1);
                    if (splitData.length < 15) {
                        String[] padded = new String[15];
                        for (int i = 0; i < 15; i++) {
                            padded[i] = i < splitData.length ? splitData[i] : "";
                        }
                        splitData = padded;
                    }

                    splitData[1] = item.sbnCode;
                    splitData[6] = item.comment;

                    SharedPreferences.Editor editor = prefs.edit();

                    StringBuilder builder = new StringBuilder(splitData[0]);
                    for (int i = 1; i < splitData.length; i++) {
                        builder.append("|").append(splitData[i]);
                    }
                    editor.putString(item.sbnCode, builder.toString());

                    // update the saved map
                    Set<String> arraySet = prefs.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", new LinkedHashSet<String>());
                    // The favorites set in the same preferences file gains this code; a Set holds
                    // each code at most once.
                    if (!arraySet.contains(item.sbnCode)) {
                        arraySet.add(item.sbnCode);
                    }
                    editor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", arraySet);

                    editor.apply();

                } else {
                    favoriteIB.setImageResource(getUnfavoriteIconRes());
                    // Unfavoriting clears field 1 but leaves the stored comment untouched.
                    item.favoriteSbn = "";

                    // Persist to data store
                    // Read played data from SharedPreferences
                    SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
                    String tempData = prefs.getString(item.sbnCode, "DNE");
                    String[] splitData = tempData.split("\\|", -1);
                    if (splitData.length < 15) {
                        String[] padded = new String[15];
                        for (int i = 0; i < 15; i++) {
                            padded[i] = i < splitData.length ? splitData[i] : "";
                        }
                        splitData = padded;
                    }

                    splitData[1] = "";

                    SharedPreferences.Editor editor = prefs.edit();
                    StringBuilder builder = new StringBuilder(splitData[0]);
                    for (int i = 1; i < splitData.length; i++) {
                        builder.append("|").append(splitData[i]);
                    }
                    editor.putString(item.sbnCode, builder.toString());

                    // update the saved map
                    Set<String> arraySet = prefs.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", new LinkedHashSet<String>());
                    // Removal mirrors the add branch, so the set keeps only codes that are
                    // currently favorited.
                    if (arraySet.contains(item.sbnCode)) {
                        arraySet.remove(item.sbnCode);
                    }
                    editor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", arraySet);

                    editor.apply();

                }
                // Refreshes the grid; the dialog itself keeps its spinner options until it is
                // rebuilt.
                gridAdapter.notifyDataSetChanged();
            }
        });

        // Button to copy the puzzle code.
        Button copyShareButton = archivesDialog.findViewById(R.id.archives_copy_to_clip);
        copyShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied code follows the spinner choice; an unknown label leaves it empty.
                String selectedItem = spinnerState.getSelectedItem().toString();
                String linkCode;
                String longCode = "www.sharelinks.example/play/" ;
                String sbnCode = "";

                if (selectedItem.equals(newGameLabel)) {
                    sbnCode = item.sbnCode;

                } else if (selectedItem.equals(victoryLabel)) {
                    sbnCode = item.victorySbn;

                } else if (selectedItem.equals(favoriteLabel)) {
                    sbnCode = item.favoriteSbn;

                } else if (selectedItem.equals(createLabel)) {
                    sbnCode = item.createSbn;

                } else if (selectedItem.equals(resumeLabel)) {
                    sbnCode = item.resumeSbn;
                }

                // Share payload is "code~index~author", prefixed with the link base and then
                // passed to StarBattleImporter.encodeLink.
                linkCode = sbnCode + "~" + item.indexLabel + "~" + item.authorText;

                // E.g. code C, index "04" and author A append "C~04~A" to the link base before it
                // is encoded.
                longCode += linkCode;
                linkCode = StarBattleImporter.encodeLink(longCode);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("SBN", linkCode);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(StarBattleSelectActivity.this, getResources().getString(R.string.toast_sbn_saved_to_clip), Toast.LENGTH_SHORT).show();
            }
        });

        // Show dialog
        if (!this.dialogShowing) {
            // When dialogShowing is already set, the dialog is built but not shown, and the
            // listeners below attach to this hidden dialog.
            archivesDialog.show();
            this.dialogShowing = true;
            archivesVisible = true;
        }

        // Play button
        Button playB = archivesDialog.findViewById(R.id.archives_play_B);

        // Launches the play screen with the whole theme: all normalised codes, the title and
        // author lists, the selected index and the code for the spinner choice. The play button
        // and the preview image both use this listener.
        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int evalIndex = pos;    //the index of the sbn being evaluated
                // Built from the entries, so the play screen gets normalised codes, not raw lines.
                String[] resultSBN = new String[items.length];
                for (int i = 0; i < items.length; i++) {
                    resultSBN[i] = items[i].sbnCode;
                }

                String gameArenaSuperTitle = getResources().getString(R.string.level);
                String gameArenaSubTitle = summaryData.split("\\|", -1)[6];
                String passedSbn = resultSBN[evalIndex];
                long bestClockTime = 0;
                boolean favorite = false;
                String evalSbn = "";
                long currentClockTime = 0;
                boolean gameComplete = false;

                SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
                // The best time and the favorite flag come from the stored record, not the entry;
                // they stay 0 and false when no record exists.
                if (prefs.contains(passedSbn)) {
                    String tempData = prefs.getString(passedSbn, "DNE");
                    String[] splitData = tempData.split("\\|", -1);
                    if (splitData.length < 15) {
                        String[] padded = new String[15];
                        for (int k = 0; k < 15; k++) {
                            padded[k] = k < splitData.length ? splitData[k] : "";
                        }
                        splitData = padded;
                    }

                    // Get best for this puzzle
                    try {
                        // An unparsable field leaves bestClockTime at 0.
                        bestClockTime = Long.parseLong(splitData[7]);
                    } catch (Exception e) {

                    }

                    // Re-split without padding for the favorite check on field 1.
                    splitData = tempData.split("\\|", -1);
                    favorite = !splitData[1].equals("");
                }

                String value = spinnerState.getSelectedItem().toString();

                // Victory marks the game complete and starts the clock at the best time; favorite
                // and resume start at their saved times; new game and create start at 0.
                if (value.equals(newGameLabel)) {
                    evalSbn  = item.sbnCode;

                } else if (value.equals(victoryLabel)) {
                    evalSbn = item.victorySbn;
                    currentClockTime = item.bestTime;
                    gameComplete = true;

                } else if (value.equals(favoriteLabel)) {
                    evalSbn = item.favoriteSbn;
                    currentClockTime = item.favoriteResumeTime;

                } else if (value.equals(createLabel)) {
                    evalSbn = item.createSbn;

                } else if (value.equals(resumeLabel)) {
                    evalSbn = item.resumeSbn;
                    currentClockTime = item.resumeTime;

                }

                Intent intent = new Intent(StarBattleSelectActivity.this, PlayStarBattleActivity.class);
                Bundle intentBundle = new Bundle();

                intentBundle.putString("PARM_ALL_STAR_BATTLE_TYPE", "VALUE_TYPE_MULTI_SBN");
                intentBundle.putLong("PARM_ALL_BEST_CLOCK_TIME", bestClockTime);
                intentBundle.putLong("PARM_ALL_CURRENT_CLOCK_TIME", currentClockTime);
                intentBundle.putBoolean("PARM_ALL_FAVORITED", favorite);
                intentBundle.putBoolean("PARM_ALL_GAME_COMPLETE", gameComplete);
                intentBundle.putString("PARM_ALL_GENERATOR", "");
                intentBundle.putBoolean("PARM_ALL_INCLUDE_BOARD_STATE", false);
                intentBundle.putString("PARM_ALL_SUPER_TITLE", gameArenaSuperTitle);
                intentBundle.putString("PARM_ALL_TITLE", summaryData.split("\\|", -1)[1]);
                intentBundle.putString("PARM_ALL_SUBTITLE", gameArenaSubTitle);
                intentBundle.putString("PARM_SINGLE_SBN", evalSbn);
                intentBundle.putInt("PARM_MULTI_GAME_INDEX", evalIndex);
                intentBundle.putStringArray("PARM_MULTI_GAME_SBN_ARRAY_LIST", resultSBN);
                // These arrays line up with resultSBN because each line added one element to every
                // list.
                intentBundle.putStringArray("PARM_MULTI_GAME_TITLE_ARRAY_LIST", titleList.toArray(new String[0]));
                intentBundle.putStringArray("PARM_MULTI_GAME_AUTHOR_ARRAY_LIST", authorList.toArray(new String[0]));
                intentBundle.putString("PARM_MULTI_FILE_NAME", fileKey);

                // close any game screen that is still open
                Activity playActivity = PlayStarBattleActivity.currentActivity;
                // At most one play screen stays open: any screen still referenced is finished
                // before the new one starts.
                if (playActivity != null) {
                    playActivity.finish();
                }

                intent.putExtra("INTENT_BUNDLE", intentBundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        };

        playB.setOnClickListener(playListener);
        archivesPreviewImage.setOnClickListener(playListener);


        // Create button
        Button createButton = archivesDialog.findViewById(R.id.archives_create_B);
        // Opens the editor with the code of the spinner choice, finishing any editor still open
        // first.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StarBattleSelectActivity.this, CreateStarBattleActivity.class);
                String value = spinnerState.getSelectedItem().toString();
                String evalSbn = "";

                if (value.equals(newGameLabel)) {
                    evalSbn  = item.sbnCode;

                } else if (value.equals(victoryLabel)) {
                    evalSbn = item.victorySbn;

                } else if (value.equals(favoriteLabel)) {
                    evalSbn = item.favoriteSbn;

                } else if (value.equals(createLabel)) {
                    evalSbn = item.createSbn;

                } else if (value.equals(resumeLabel)) {
                    evalSbn = item.resumeSbn;

                }

                intent.putExtra("ARG_SBN", evalSbn);
                // As with play, an open editor is finished so only the new one remains.
                if (CreateStarBattleActivity.activity != null) {
                    CreateStarBattleActivity.activity.finish();
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

    }

    /**
     * Binds items to grid cells. getItem and getItemId return placeholders because the click
     * handler works from the position alone.
     */
    class GridAdapter extends BaseAdapter {

        /**
         * Same array object as the activity's items, so in-place updates show after
         * notifyDataSetChanged.
         */
        private final SbnEntry[] entries;

        public GridAdapter(Context context, SbnEntry[] entries) {
            this.entries = entries;
        }

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions index straight into the array, which loadPlayedSbns has filled by the time
            // the grid first draws after onResume.
            SbnEntry item = entries[position];

            // Cells are inflated only when the grid has none to recycle; a recycled cell gets
            // every property below set again.
            if (convertView == null) {
                convertView = View.inflate(getBaseContext(), R.layout.star_battle_grid_view, null);
            }

            ImageView imageView = convertView.findViewById(R.id.grid_view_preview_image);
            TextView title = convertView.findViewById(R.id.grid_view_title);
            TextView subtitle = convertView.findViewById(R.id.grid_view_sub_title);

            // Remove subtitle
            subtitle.setVisibility(View.GONE);
            // Style and size are applied on each bind because recycled cells may come from any
            // position.
            title.setTextAppearance(StarBattleSelectActivity.this, R.style.sbi_header);
            title.setTextSize(12);

            imageView.setImageBitmap(item.getPreviewBitmap());

            // The default label is tilde, index, tilde, e.g. "~07~"; in-progress entries swap the
            // tildes for displayName.
            title.setText(getResources().getString(R.string.display_grid_item, getResources().getString(R.string.symbol_tilde), item.indexLabel, getResources().getString(R.string.symbol_tilde)));
            if (item.inProgress) {
                title.setText(getResources().getString(R.string.display_grid_item, displayName, item.indexLabel, displayName));
            }

            ImageView miab = convertView.findViewById(R.id.message_in_a_bottle_iv);
            // INVISIBLE rather than GONE keeps the cell layout the same whether or not a message
            // exists.
            miab.setVisibility(!item.hasMessage ? View.INVISIBLE : View.VISIBLE);
            miab.setImageResource(!heartTheme ? R.drawable.messagebottlestar_300 : R.drawable.messagebottleheart_300);

            // The bottle opens only after a qualifying passcode is stored; this class never sets
            // easterEggUnlocked back to false.
            if (easterEggUnlocked) {
                miab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMessageInABottle(item.messageInABottle);
                    }
                });
            }

            return convertView;
        }

    }

    /**
     * Shows an entry's raw line text in a popup with a copy button, only when no other dialog is
     * marked showing.
     */
    public void showMessageInABottle(String sbn) {
        final String message = sbn;
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_message_in_a_bottle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        // only show this dialog once
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });

        // X button for dialog dismiss
        TextView topX = dialog.findViewById(R.id.dialogDismissX);
        topX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Title
        TextView textViewPopupHeader = dialog.findViewById(R.id.textViewPopupHeader);
        textViewPopupHeader.setText(getResources().getString(R.string.display_header, displayName, getResources().getString(R.string.header_message_in_a_bottle), displayName));

        // Message
        TextView textViewMessage = dialog.findViewById(R.id.message_in_a_bottle_tv);
        // The text is the raw line code, i.e. the line as read from the file before any
        // ~title~author part.
        textViewMessage.setText(message);

        // Bottle image
        ImageView iv = dialog.findViewById(R.id.message_in_a_bottle_iv);
        iv.setImageResource(!heartTheme ? R.drawable.messagebottlestar_300 : R.drawable.messagebottleheart_300);

        // Button handlers
        Button copyButton = dialog.findViewById(R.id.copy_miab_to_clip_b);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                // Copies the raw line text unchanged, unlike the share button, which encodes a
                // link.
                ClipData clip = ClipData.newPlainText("SBN", message);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(StarBattleSelectActivity.this, "Message in a Bottle saved to clipboard", Toast.LENGTH_SHORT).show();


            }
        });

        // Show dialog
        if (!this.dialogShowing) {
            // Shows only when no other dialog is marked showing; its dismiss listener clears the
            // flag again.
            dialog.show();
            dialogShowing = true;

        }

    }

    /**
     * Returns to the themes screen; setting navigatingAway keeps onPause from pausing the music
     * during the switch.
     */
    @Override
    public void onBackPressed() {
        MusicManager.getInstance().playRandomRemove();

        Intent intent = new Intent(this, ThemesActivity.class);
        navigatingAway = true;

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reads settings and intent extras, pre-renders the shared icons, loads the theme lines and
     * wires up the grid. Entries are filled later by onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_battle_select);
        // settings is assigned inside this call and is used by every later settings read in the
        // class.
        MusicManager.init(this, settings = new SettingsStore(this));

        String filename;
        heartTheme = settings.isStarsAreHearts();
        if (heartTheme) {
            displayName = MainActivity.heartMark;
        }


        Set<String> passcodes = settings.getPasscodes();
        // Either passcode unlocks the bottle popup in the grid.
        if (passcodes.contains("EASTER_EGG_1") || passcodes.contains("EASTER_EGG_3")) {
            easterEggUnlocked = true;
        }

        Intent mIntent = getIntent();
        this.fileKey = mIntent.getStringExtra("FILE_KEY");
        // Asset name for the theme, read below from the themes folder.
        filename = fileKey + ".txt";
        summaryData = mIntent.getStringExtra("SUMMARY_DATA");

        newGameLabel = getResources().getString(R.string.new_game);
        resumeLabel = getResources().getString(R.string.resume);
        favoriteLabel = getResources().getString(R.string.favorite);
        victoryLabel = getResources().getString(R.string.victory);
        createLabel = getResources().getString(R.string.create);

        // Pre-create icons once
        badgeBitmap = !heartTheme
                ? PuzzleRenderer.createStarOutlineIcon(previewSize)
                : PuzzleRenderer.createHeartIcon(previewSize);
        // Icons are drawn once and shared by every entry; the badge and skip mark match the grid
        // preview size and the overlay matches the thumbnails.
        markBitmap = PuzzleRenderer.createLetterIcon(previewSize);
        overlayBitmap = PuzzleRenderer.createPlayIcon(thumbSize);

        // Set title from SUMMARY_DATA parm
        TextView pageTitle = findViewById(R.id.battle_select_title);

        // Field 1 of the summary gives the page title.
        String[] splitTitle = summaryData.split("\\|", -1);
        String personalizedLevelName = splitTitle[1];
        pageTitle.setText(getResources().getString(R.string.display_cursive_extra_space, personalizedLevelName));


        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(getAssets().open("themes/" + filename)));

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                // Each line is split on "~"; missing parts become empty strings so the three lists
                // stay the same length. E.g. "X~Intro" gives code X, title "Intro" and an empty
                // author.
                String cleanedLine = mLine.split("~", -1)[0];

                sbnList.add(cleanedLine);

                if (mLine.split("~", -1).length > 1) {
                    titleList.add(mLine.split("~", -1)[1]);

                } else {
                    titleList.add("");
                }

                if (mLine.split("~", -1).length > 2) {
                    authorList.add(mLine.split("~", -1)[2]);

                } else {
                    authorList.add("");
                }

            }

        } catch (IOException e) {
            // A read failure keeps whatever lines were read before it.
            e.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {

                }
            }
        }


        // for the endless theme, append the endless puzzles released up to today
        try {

            // Only this theme key gets the extension file appended.
            if (fileKey.equals("endless_sea_9x9")) {
                BufferedReader endlessReader = null;
                String id = "endless_sea_9x9_endless";
                filename = id + ".txt";

                ArrayList<String> rotationReferenceTextLines = new ArrayList<>();

                try {
                    endlessReader = new BufferedReader(new InputStreamReader(getAssets().open("themes/" + filename)));

                    String mLine;
                    while ((mLine = endlessReader.readLine()) != null) {
                        // store in list
                        rotationReferenceTextLines.add(mLine);
                    }

                } catch (IOException e) {
                    e.printStackTrace();

                } finally {
                    if (endlessReader != null) {
                        try {
                            endlessReader.close();
                        } catch (IOException e) {

                        }
                    }
                }

                // build the new list from the number of days elapsed
                int rotationReferenceTextEndIndex = sbnList.size();
                int currentEndlessStartIndex = rotationReferenceTextLines.size();
                int endlessStartIndexConstant = 18470;
                long currentTime = new Date().getTime();
                long seconds = currentTime / 1000L;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long days = hours / 24;
                // Whole days from the millisecond clock since the epoch, minus
                // endlessStartIndexConstant. E.g. a day count of 18500 gives 30.
                int endlessEndIndex = (int) days - endlessStartIndexConstant;
                ArrayList<String> endlessExtension = new ArrayList<>();

                for (int i = rotationReferenceTextEndIndex - 135; i < endlessEndIndex; i++) {
                    if (i < rotationReferenceTextLines.size()) {
                        endlessExtension.add(rotationReferenceTextLines.get(i));
                    }
                }

                // Extension lines are parsed exactly like the main file, so the three lists stay
                // parallel.
                for (int i = 0; i < endlessExtension.size(); i++) {
                    String mLine = endlessExtension.get(i);
                    String cleanedLine = mLine.split("~", -1)[0];

                    sbnList.add(cleanedLine);

                    if (mLine.split("~", -1).length > 1) {
                        titleList.add(mLine.split("~", -1)[1]);

                    } else {
                        titleList.add("");
                    }

                    if (mLine.split("~", -1).length > 2) {
                        authorList.add(mLine.split("~", -1)[2]);

                    } else {
                        authorList.add("");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the extension step is printed and the grid keeps the main file's
            // lines plus whatever was already appended.
            e.printStackTrace();
        }

        // Sized for every line including the extension, but left full of nulls until onResume
        // calls loadPlayedSbns.
        this.items = new SbnEntry[sbnList.size()];


        GridView gridView = findViewById(R.id.battle_select_gridview);
        gridAdapter = new GridAdapter(this, items);
        gridView.setAdapter(gridAdapter);

        // Click to show dialog
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The grid position equals the index into items.
                showArchivesDialog(position);
            }
        });

        // Add home button
        ImageButton homeButton = findViewById(R.id.home_IB);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomRemove();

                Intent intent = new Intent(StarBattleSelectActivity.this, MainMenuActivity.class);
                navigatingAway = true;

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Add back button
        ImageButton backButton = findViewById(R.id.back_IB);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomRemove();

                Intent intent = new Intent(StarBattleSelectActivity.this, ThemesActivity.class);
                navigatingAway = true;

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Closes an open archives dialog and flags it for reopening, and pauses the music unless this
     * screen has just started another one.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // close archives if opened
        if (archivesDialog != null && this.archivesVisible) {
            // Set before dismiss, because the dismiss listener clears archivesVisible.
            this.reopenArchives = true;
            archivesDialog.dismiss();
        }

        // pause the music
        if (MusicManager.getInstance().player != null && !navigatingAway) {
            // Skipped when navigatingAway is set, so the music keeps playing across screen
            // switches.
            MusicManager.getInstance().player.pause();
        }
    }


    /**
     * Re-reads the theme and passcode settings, rebuilds all entries from preferences, refreshes
     * the grid and then reopens a dialog that onPause closed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each return, so a later pause of this screen pauses the music again.
        this.navigatingAway = false;
        MusicManager.getInstance().play(5);

        // Check heart theme on resume so changes show
        heartTheme = settings.isStarsAreHearts();
        // Only displayName follows at once; existing entry bitmaps are rebuilt by loadPlayedSbns
        // below with the new heartTheme.
        if (heartTheme) {
            displayName = MainActivity.heartMark;
        } else {
            displayName = MainActivity.starMark;
        }


        Set<String> passcodes = settings.getPasscodes();
        if (passcodes.contains("EASTER_EGG_1") || passcodes.contains("EASTER_EGG_3")) {
            easterEggUnlocked = true;
        }

        // Runs on every resume including the first, which is what fills the items array created in
        // onCreate.
        loadPlayedSbns();
        gridAdapter.notifyDataSetChanged();

        // Reopened last, so the dialog edits the entries the grid now shows.
        if (this.reopenArchives) {
            // Cleared first. The rebuilt dialog shows because its dismiss listener already reset
            // dialogShowing, and it reads entries that were rebuilt once more just before it.
            this.reopenArchives = false;

            // refresh the stats
            loadPlayedSbns();

            // refresh the illustrations
            showArchivesDialog(selectedIndex);
        }
    }
}
