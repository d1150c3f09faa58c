/*
 * Lists the puzzle records of one stored set, chosen by the set id passed to newInstance, and lets
 * the user inspect and act on each. The set is a string set of puzzle keys in shared preferences,
 * and each key also maps to a pipe-delimited record of 15 fields. onCreate fills the static labels
 * and overlay, onViewCreated creates the adapter, and onResume calls loadEntries, which needs that
 * adapter to exist already. Tapping a row opens a detail dialog whose controls rewrite record
 * fields, start the play or editor activity, or start a background DifficultyLoader.
 */
package com.synerel;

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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ArchiveListFragment extends Fragment {

    public String setId;
    /**
     * Static so the static nested ArchiveEntry can draw with them without a fragment reference;
     * onCreate assigns them, so each new fragment instance overwrites the values seen by all
     * others. overlayAlpha 200 of 255 lets the puzzle show through the play icon.
     */
    static Bitmap overlayBitmap = null;
    static int overlayAlpha = 200;
    /**
     * Localized spinner labels; the dialog compares the spinner's selected text against these to
     * decide which stored state (new game, victory, favourite, created or resume) a button acts
     * on, so the five texts must stay distinct.
     */
    static String newGameLabel = null;
    static String resumeLabel = null;
    static String favoriteLabel = null;
    static String victoryLabel = null;
    static String createLabel = null;
    SettingsStore settings;
    /**
     * Copied from settings in onCreate; it decides whether PuzzleRenderer draws hearts, and images
     * already cached in entries keep the theme that was active when they were rendered.
     */
    static boolean heartTheme = false;

    /**
     * Icon for a favourited entry: a heart or a star, depending on the settings.
     */
    private int favoriteIcon() {
        return settings.isStarsAreHearts() ? R.drawable.cool_heart_fav_100 : R.drawable.cool_star_100__fav_h;
    }

    /**
     * Icon for an entry that is not favourited: a heart or a star, depending on the settings.
     */
    private int plainIcon() {
        return settings.isStarsAreHearts() ? R.drawable.cool_heart_100 : R.drawable.cool_star_100_h;
    }

    /**
     * Collects each key read by loadEntries.
     */
    ArrayList<String> setKeys = new ArrayList<>();

    /**
     * Stores the set id under SETIDKEY in the arguments bundle, which the framework keeps across
     * re-creation; onCreate reads it back into setId. The 2 passed to Bundle is only a capacity
     * hint.
     */
    public static ArchiveListFragment newInstance(String setId) {
        ArchiveListFragment fragment = new ArchiveListFragment();
        Bundle args = new Bundle(2);
        args.putString("SETIDKEY",setId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor that the framework calls when re-creating the fragment; all state
     * comes from the arguments set by newInstance.
     */
    public ArchiveListFragment() {
    }

    /* list related */

    ArrayList<ArchiveEntry> entries = new ArrayList<>();
    /**
     * Created in onViewCreated; loadEntries and the click handlers call notifyDataSetChanged on
     * it, so none of them may run before the view exists.
     */
    ArchiveAdapter adapter;
    /**
     * Keys of rows marked by a long press, in marking order; cleared on every reload.
     */
    ArrayList<String> selectedKeys = new ArrayList<>();

    /**
     * Adapts entries to list rows. getItem and getItemId return placeholders, so every click
     * handler works with the row position and looks the entry up in entries itself.
     */
    class ArchiveAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView( int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row view when one is given and inflates a new layout only when
            // view is null.
            View v = view;
            if (v == null) {
                v = View.inflate( getContext(), R.layout.star_battle_list_view_image3, null);
            }

            ArchiveEntry entry = entries.get( i);

            // Apply entry to layout
            entry.thumbView = v.findViewById(R.id.listItemIVSBN);
            entry.headerView = v.findViewById(R.id.listItemTVHeader);
            entry.subHeaderView = v.findViewById(R.id.listItemTVSubHeader);
            entry.dateView = v.findViewById(R.id.listItemTVDate);
            entry.commentView = v.findViewById(R.id.listItemTVComment);
            entry.scoreView = v.findViewById(R.id.listItemTVScore);
            entry.favoriteToggle = v.findViewById(R.id.listItemTBFavorited);

            entry.bound = true;
            // getThumbnail picks the plain or X-marked thumbnail from the entry's selected flag,
            // which the long-click handler toggles.
            entry.thumbView.setImageBitmap(entry.getThumbnail());
            entry.headerView.setText(entry.title);
            entry.subHeaderView.setText(entry.subtitle);
            entry.dateView.setText(entry.dateText);
            entry.commentView.setText(entry.comment);
            entry.scoreView.setText(entry.bestTimeText);
            // The same settings symbol is used for both toggle states, so the text does not change
            // with the checked state; only the toggle's own styling shows it.
            final String starSymbol = settings.getStarSymbol();
            entry.favoriteToggle.setTextOff(starSymbol);
            entry.favoriteToggle.setTextOn(starSymbol);
            // The click listener flips entry.favorited itself instead of reading the toggle's
            // checked state.
            entry.favoriteToggle.setChecked(entry.favorited);
            entry.favoriteToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Favouriting writes the puzzle's own key into field 1 as the favourite board
                    // and the current comment into field 6, then adds the key to the favourites
                    // string set; unfavouriting clears field 1 and removes the key. Each branch
                    // puts both edits into one editor and applies once.
                    entry.favorited = !entry.favorited;
                    if (entry.favorited) {
                        entry.favoriteKey = entry.key;
                        SharedPreferences prefs = getActivity().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS",Context.MODE_PRIVATE);
                        String setData = prefs.getString(entry.key,"DNE");
                        // The limit -1 keeps trailing empty fields: "5|k||" splits into 4 tokens
                        // rather than 2, so every field keeps its position.
                        String[] tokens = setData.split("\\|",-1);

                        // fill our set data with empties if fields are missing
                        if (tokens.length < 15) {
                            // Pads short records: a 3-field record "5|k|v" gets 12 empty strings
                            // appended to reach 15, so writing any index below 15 stays in range.
                            // A key with no record reads as the single token DNE and is padded the
                            // same way.
                            String[] newTokens = new String[15];
                            for (int p = 0; p < 15; p++) {
                                if (p < tokens.length) {
                                    newTokens[p] = tokens[p];
                                } else {
                                    newTokens[p] = "";
                                }
                            }
                            tokens = newTokens;
                        }
                        tokens[1] = entry.key;
                        tokens[6] = entry.comment;
                        SharedPreferences.Editor editor = prefs.edit();
                        // Joins the fields back with | starting from field 0, giving the same
                        // format the split reads; a record with more than 15 fields keeps its
                        // extra fields.
                        StringBuilder sb = new StringBuilder(tokens[0]);
                        for (int k = 1; k < tokens.length; k++) {
                            sb.append("|").append(tokens[k]);
                        }
                        editor.putString(entry.key,sb.toString());
                        // A missing favourites set is read as an empty LinkedHashSet, so the add
                        // also works on first use; the contains check only skips a redundant add.
                        Set<String> set = prefs.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET",new LinkedHashSet<String>());
                        if (!set.contains(entry.key)) {
                            set.add(entry.key);
                        }

                        editor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET",set);
                        editor.apply();
                    } else {
                        // Clearing the in-memory favourite board means the dialog's spinner leaves
                        // out the favourite state the next time it is built.
                        entry.favoriteKey = "";
                        SharedPreferences prefs = getActivity().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS",Context.MODE_PRIVATE);
                        String setData = prefs.getString(entry.key,"DNE");
                        String[] tokens = setData.split("\\|",-1);

                        // fill our set data with empties if fields are missing
                        if (tokens.length < 15) {
                            String[] newTokens = new String[15];
                            for (int p = 0; p < 15; p++) {
                                if (p < tokens.length) {
                                    newTokens[p] = tokens[p];
                                } else {
                                    newTokens[p] = "";
                                }
                            }
                            tokens = newTokens;
                        }
                        tokens[1] = "";
                        SharedPreferences.Editor editor = prefs.edit();
                        StringBuilder sb = new StringBuilder(tokens[0]);
                        for (int k = 1; k < tokens.length; k++) {
                            sb.append("|").append(tokens[k]);
                        }
                        editor.putString(entry.key,sb.toString());
                        Set<String> set = prefs.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET",new LinkedHashSet<String>());
                        if (set.contains(entry.key)) {
                            set.remove(entry.key);
                        }
                        editor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET",set);
                        editor.apply();
                    }
                    ((ArchiveActivity)getActivity()).refreshFavorites();
                }
            });

            return v;
        }
    }

    /**
     * Holds one parsed record plus lazily rendered images for each of its stored states. Being
     * static, it reads the fragment's static overlay, alpha and theme fields rather than instance
     * fields.
     */
    static class ArchiveEntry {

        private boolean bound;  // set once the entry is bound to a list row

        /**
         * key is the puzzle key the record is stored under; favoriteKey, victoryKey, createdKey
         * and resumeKey hold the board of each saved state and are empty strings when that state
         * does not exist.
         */
        String key;
        String favoriteKey;
        String victoryKey;
        String createdKey;
        String resumeKey;
        /**
         * selectedThumbnail is built from baseThumbnail the first time it is asked for while the
         * entry is selected and is then kept for later selections.
         */
        Bitmap baseThumbnail;
        Bitmap selectedThumbnail;

        /**
         * Per-state preview images, each rendered at 240 px with the play overlay on first request
         * and cached for the life of the entry; a reload creates new entries and therefore new
         * images.
         */
        Bitmap playedImage;
        Bitmap victoryImage;
        Bitmap favoriteImage;
        Bitmap createdImage;
        Bitmap resumeImage;

        /**
         * Values parsed by loadEntries; any field that fails to parse becomes 0. createdAt is used
         * as epoch milliseconds for the date text and as the sort key.
         */
        long createdAt = 0L;
        long bestClockTime = 0L;
        long resumeClockTime = 0L;
        long favoriteClockTime = 0L;
        String bestTimeText;
        String dateText;
        String title;
        String subtitle;
        String comment;
        boolean favorited;

        /**
         * Views of the list row this entry was last bound to by getView; null until the first
         * bind.
         */
        ImageView thumbView;
        TextView headerView;
        TextView subHeaderView;
        TextView dateView;
        TextView commentView;
        TextView scoreView;
        ToggleButton favoriteToggle;

        /**
         * Toggled by a long press; decides which thumbnail getThumbnail returns.
         */
        private boolean selected = false;
        /**
         * Empty until rated; an empty value makes the dialog start a DifficultyLoader.
         */
        String difficulty = "";


        /**
         * Returns the plain thumbnail unless the entry is selected; then it draws a 112-pixel
         * serif X over a copy the first time and returns that copy afterwards.
         */
        public Bitmap getThumbnail() {
            if (!selected)
                return baseThumbnail;

            if (selectedThumbnail == null) {
                selectedThumbnail = Bitmap.createBitmap(baseThumbnail);
                Canvas c = new Canvas(selectedThumbnail);
                Paint paint = new Paint();
                paint.setAlpha(255);
                final float textSize = 112f;
                paint.setTextSize(textSize);
                paint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
                paint.setAntiAlias(true);
                String s = "X";
                Rect r = new Rect();
                paint.getTextBounds(s,0,1,r);
                // Centres the glyph at half of Style.thumbnailSize on both axes: for a 60x80 glyph and
                // Style.thumbnailSize 240, x = 120 - 30 = 90, baseline y = 120 + 40 = 160.
                c.drawText(s, Style.thumbnailSize / 2 - (r.width() /2), Style.thumbnailSize / 2 + (r.height() / 2), paint);
            }
            return selectedThumbnail;
        }

        /**
         * Renders createdKey, or the entry's own key when createdKey is empty, then blends the
         * shared play overlay on top at overlayAlpha; overlayBitmap must already have been set by
         * onCreate.
         */
        public Bitmap getCreatedImage() {
            if (createdImage == null) {
                String key = createdKey.equals("") ? this.key : createdKey;
                createdImage = PuzzleRenderer.renderPuzzleScaled(key,240, heartTheme);
                Canvas c = new Canvas(createdImage);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setAlpha(overlayAlpha);
                c.drawBitmap(overlayBitmap,0,0,paint);
            }

            return createdImage;
        }

        /**
         * Same pattern for favoriteKey: with no favourite board the preview falls back to the
         * puzzle's own key.
         */
        public Bitmap getFavoriteImage() {
            if (favoriteImage == null) {
                String key = favoriteKey.equals("") ? this.key : favoriteKey;
                favoriteImage = PuzzleRenderer.renderPuzzleScaled(key,240, heartTheme);
                Canvas c = new Canvas(favoriteImage);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setAlpha(overlayAlpha);
                c.drawBitmap(overlayBitmap,0,0,paint);
            }

            return favoriteImage;
        }

        /**
         * The new-game preview always renders the entry's own key, so it needs no empty-key
         * fallback.
         */
        public Bitmap getPlayedImage() {
            if (playedImage == null) {
                playedImage = PuzzleRenderer.renderPuzzleScaled(key,240, heartTheme);
                Canvas c = new Canvas(playedImage);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setAlpha(overlayAlpha);
                c.drawBitmap(overlayBitmap,0,0,paint);
            }

            return playedImage;
        }

        /**
         * Same pattern for resumeKey, falling back to the puzzle's own key when there is no saved
         * progress.
         */
        public Bitmap getResumeImage() {
            if (resumeImage == null) {
                String key = resumeKey.equals("") ? this.key : resumeKey;
                resumeImage = PuzzleRenderer.renderPuzzleScaled(key,240, heartTheme);
                Canvas c = new Canvas(resumeImage);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setAlpha(overlayAlpha);
                c.drawBitmap(overlayBitmap,0,0,paint);
            }

            return resumeImage;
        }

        /**
         * Same pattern for victoryKey, falling back to the puzzle's own key when there is no
         * solved board.
         */
        public Bitmap getVictoryImage() {
            if (victoryImage == null) {
                String key = victoryKey.equals("") ? this.key : victoryKey;
                victoryImage = PuzzleRenderer.renderPuzzleScaled(key,240, heartTheme);
                Canvas c = new Canvas(victoryImage);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setAlpha(overlayAlpha);
                c.drawBitmap(overlayBitmap,0,0,paint);
            }

            return victoryImage;
        }


    }

    // details
    String selectedKey;
    /**
     * dialog is replaced on each showDetailDialog call. selectedKey and selectedIndex remember
     * which entry it shows so onResume can reopen it after onPause; dialogOpened stops the same
     * dialog from being shown twice, and the dismiss listener clears both visibility flags.
     */
    Dialog dialog;
    boolean dialogVisible = false;
    boolean dialogOpened = false;
    boolean reopenPending = false;
    /**
     * Index of the spinner item last acted on; the item listener compares against it to ignore a
     * callback for the item already shown.
     */
    int spinnerPosition = 0;
    int selectedIndex = 0;
    /**
     * Builds and shows the detail dialog for entries[position]: preview image, state spinner,
     * score, date, title, difficulty, comment box and the favourite, copy, play and create
     * buttons. Every listener captures the entry object, so it keeps acting on that object even if
     * entries is reloaded while the dialog is open.
     */
    private void showDetailDialog(final int position) {

        //configure dialog
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        selectedIndex = position;

        dialog.setContentView(R.layout.popup_archives_list_item);
        Window window = dialog.getWindow();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        final ArchiveEntry entry = entries.get(position);
        selectedKey = entry.key;

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogVisible = false;
                dialogOpened = false;
            }
        });

        TextView dialogSkipppedB = dialog.findViewById(R.id.dialogSkipppedB);
        dialogSkipppedB.setVisibility(View.GONE);

        TextView dialogDismissX = dialog.findViewById(R.id.dialogDismissX);
        dialogDismissX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final ImageView previewImage = dialog.findViewById(R.id.archives_PreviewIV);
        final TextView scoreText = dialog.findViewById(R.id.archives_TVScore);
        scoreText.setText(getResources().getString(R.string.score_col, entry.bestTimeText));
        // Picks the state shown first: created for the created set, favourite for the favourites
        // set, otherwise resume if a resume board exists and new game if not. Resume and favourite
        // show their saved clock time instead of the best score.
        String selectionString = newGameLabel;

        if (setId.equals("SABERTOOTH.STAR_BATTLE_INFINITY.CREATED_SBNS_SET")) {
            selectionString = createLabel;
            previewImage.setImageBitmap(entry.getCreatedImage());
        } else if (setId.equals("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET")) {
            selectionString = favoriteLabel;
            previewImage.setImageBitmap(entry.getFavoriteImage());
            scoreText.setText(getResources().getString(R.string.resume_time_col, PlayStarBattleActivity.formatTime(entry.favoriteClockTime)));
        } else if (entry.resumeKey.equals("")) {
            previewImage.setImageBitmap(entry.getPlayedImage());
        } else {
            selectionString = resumeLabel;
            previewImage.setImageBitmap(entry.getResumeImage());
            scoreText.setText(getResources().getString(R.string.resume_time_col, PlayStarBattleActivity.formatTime(entry.resumeClockTime)));
        }

        // Only states with a non-empty board are offered, always after New game; an entry with
        // victory and resume boards lists New game, Victory, Resume.
        final List<String> items = new ArrayList<>();
        items.add(newGameLabel);
        if (!entry.victoryKey.equals("")) {
            items.add(victoryLabel);
        }
        if (!entry.favoriteKey.equals("")) {
            items.add(favoriteLabel);
        }
        if (!entry.createdKey.equals("")) {
            items.add(createLabel);
        }
        if (!entry.resumeKey.equals("")) {
            items.add(resumeLabel);
        }


        final Spinner spinner = dialog.findViewById(R.id.archives_state_spinner);
        final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_row, items);
        spinner.setAdapter(spinnerAdapter);
        // getPosition returns -1 when the initial label was not added, for example the created
        // label for an entry whose createdKey is empty; the spinner then starts at New game.
        spinnerPosition = spinnerAdapter.getPosition(selectionString);
        if (spinnerPosition < 0) {
            spinnerPosition = 0;
        }
        // Passing false selects without animation; the listener is attached afterwards, and a
        // first callback for this same position is ignored by the spinnerPosition check.
        spinner.setSelection(spinnerPosition,false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only a change of item re-renders, using the same image getters and score texts
                // as the initial choice, so images rendered before are reused from the entry's
                // cache.
                if (spinnerPosition != i) {
                    spinnerPosition = i;
                    String selectionText = spinner.getSelectedItem().toString();
                    if (selectionText.equals(newGameLabel)) {
                        previewImage.setImageBitmap(entry.getPlayedImage());
                        scoreText.setText(getResources().getString(R.string.score_col, entry.bestTimeText));
                    } else if (selectionText.equals(victoryLabel)) {
                        previewImage.setImageBitmap(entry.getVictoryImage());
                        scoreText.setText(getResources().getString(R.string.score_col, entry.bestTimeText));
                    } else if (selectionText.equals(favoriteLabel)) {
                        previewImage.setImageBitmap(entry.getFavoriteImage());
                        scoreText.setText(getResources().getString(R.string.resume_time_col, PlayStarBattleActivity.formatTime(entry.favoriteClockTime)));
                    } else if (selectionText.equals(createLabel)) {
                        previewImage.setImageBitmap(entry.getCreatedImage());
                        scoreText.setText(getResources().getString(R.string.score_col, entry.bestTimeText));
                    } else if (selectionText.equals(resumeLabel)) {
                        previewImage.setImageBitmap(entry.getResumeImage());
                        scoreText.setText(getResources().getString(R.string.resume_time_col, PlayStarBattleActivity.formatTime(entry.resumeClockTime)));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        final TextView dateText = dialog.findViewById(R.id.archives_TVDate);
        dateText.setText(entry.dateText);
        final TextView headerText = dialog.findViewById(R.id.archives_TVHeader);
        headerText.setText(entry.title);
        final TextView subHeaderText = dialog.findViewById(R.id.archives_TVSubHeader);
        subHeaderText.setText(entry.subtitle);
        final TextView difficultyText = dialog.findViewById(R.id.archives_TVDifficulty);
        // Shows the stored rating, or the evaluating text while none is stored.
        String difficultyString = entry.difficulty;
        if (difficultyString.equals("")) {
            difficultyString = getResources().getString(R.string.evaluating);
        }
        difficultyText.setText(getResources().getString(R.string.difficulty_col, difficultyString));

        // load on background thread
        if (entry.difficulty.equals("")) {
            // new Handler() binds to the looper of the calling thread, here the UI thread, so the
            // ArchiveDifficultyUpdater that the worker thread posts runs where it may update
            // difficultyText.
            Handler handler = new Handler();
            DifficultyLoader loader = new DifficultyLoader(this,entry,handler,difficultyText);
            new Thread( loader).start();
        }


        final EditText commentEdit = dialog.findViewById(R.id.archives_commentET);
        commentEdit.setText( entry.comment);
        Button saveButton = dialog.findViewById(R.id.archives_save_comment);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save rewrites only field 6 of the stored record with the edit box text, then
                // mirrors it into entry.comment and refreshes the list so the row's comment text
                // updates.
                SharedPreferences prefs = getActivity().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS",Context.MODE_PRIVATE);
                String setData = prefs.getString(entry.key,"DNE");
                String[] tokens = setData.split("\\|",-1);

                // fill our set data with empties if fields are missing
                if (tokens.length < 15) {
                    String[] newTokens = new String[15];
                    for (int p = 0; p < 15; p++) {
                        if (p < tokens.length) {
                            newTokens[p] = tokens[p];
                        } else {
                            newTokens[p] = "";
                        }
                    }
                    tokens = newTokens;
                }
                tokens[6] = commentEdit.getText().toString();
                SharedPreferences.Editor editor = prefs.edit();
                StringBuilder sb = new StringBuilder(tokens[0]);
                for (int k = 1; k < tokens.length; k++) {
                    sb.append("|").append(tokens[k]);
                }
                editor.putString(entry.key,sb.toString());
                editor.apply();
                entry.comment = commentEdit.getText().toString();
                adapter.notifyDataSetChanged();
                // notify
                Toast toast = Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.toast_comment_saved), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        ImageButton favoriteB = dialog.findViewById(R.id.archives_favorite_IB);
        favoriteB.setImageResource(entry.favorited ? favoriteIcon() : plainIcon());
        favoriteB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same storage steps as the row toggle, with two differences: favouriting also
                // saves the edit box's current text as the comment, and the button icon is swapped
                // at once.
                entry.favorited = !entry.favorited;
                if (entry.favorited) {
                    favoriteB.setImageResource(favoriteIcon());
                    entry.favoriteKey = entry.key;
                    entry.comment = commentEdit.getText().toString();
                    SharedPreferences prefs = getActivity().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS",Context.MODE_PRIVATE);
                    String setData = prefs.getString(entry.key,"DNE");
                    String[] tokens = setData.split("\\|",-1);

                    // fill our set data with empties if fields are missing
                    if (tokens.length < 15) {
                        String[] newTokens = new String[15];
                        for (int p = 0; p < 15; p++) {
                            if (p < tokens.length) {
                                newTokens[p] = tokens[p];
                            } else {
                                newTokens[p] = "";
                            }
                        }
                        tokens = newTokens;
                    }
                    tokens[1] = entry.key;
                    tokens[6] = entry.comment;
                    SharedPreferences.Editor editor = prefs.edit();
                    StringBuilder sb = new StringBuilder(tokens[0]);
                    for (int k = 1; k < tokens.length; k++) {
                        sb.append("|").append(tokens[k]);
                    }
                    editor.putString(entry.key,sb.toString());
                    Set<String> set = prefs.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET",new LinkedHashSet<String>());
                    if (!set.contains(entry.key)) {
                        set.add(entry.key);
                    }

                    editor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET",set);
                    editor.apply();
                } else {
                    favoriteB.setImageResource(plainIcon());
                    entry.favoriteKey = "";
                    SharedPreferences prefs = getActivity().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS",Context.MODE_PRIVATE);
                    String setData = prefs.getString(entry.key,"DNE");
                    String[] tokens = setData.split("\\|",-1);

                    // fill our set data with empties if fields are missing
                    if (tokens.length < 15) {
                        String[] newTokens = new String[15];
                        for (int p = 0; p < 15; p++) {
                            if (p < tokens.length) {
                                newTokens[p] = tokens[p];
                            } else {
                                newTokens[p] = "";
                            }
                        }
                        tokens = newTokens;
                    }
                    tokens[1] = "";
                    SharedPreferences.Editor editor = prefs.edit();
                    StringBuilder sb = new StringBuilder(tokens[0]);
                    for (int k = 1; k < tokens.length; k++) {
                        sb.append("|").append(tokens[k]);
                    }
                    editor.putString(entry.key,sb.toString());
                    Set<String> set = prefs.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET",new LinkedHashSet<String>());
                    if (set.contains(entry.key)) {
                        set.remove(entry.key);
                    }

                    editor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET",set);
                    editor.apply();
                }
                ((ArchiveActivity)getActivity()).refreshFavorites();
                // Refreshing the adapter rebinds the rows so the row's toggle matches the new
                // favourite state.
                adapter.notifyDataSetChanged();
            }
        });

        // Copy to clipboard
        Button copyClipButton = dialog.findViewById(R.id.archives_copy_to_clip);
        copyClipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses the board of the state selected in the spinner; the link text joins that
                // board, title and subtitle with ~, adds a fixed web address in front and passes
                // it through StarBattleImporter.encodeLink before it goes to the clipboard.
                String selectionText = spinner.getSelectedItem().toString();
                String key = "";
                if (selectionText.equals(newGameLabel)) {
                    key = entry.key;
                } else if (selectionText.equals(victoryLabel)) {
                    key = entry.victoryKey;
                } else if (selectionText.equals(favoriteLabel)) {
                    key = entry.favoriteKey;
                } else if (selectionText.equals(createLabel)) {
                    key = entry.createdKey;
                } else if (selectionText.equals(resumeLabel)) {
                    key = entry.resumeKey;
                }
                String copyText = key + "~" + entry.title + "~" + entry.subtitle;
                copyText = "www.puzzles.example/play/"+copyText;
                copyText = StarBattleImporter.encodeLink(copyText);

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("SBN", copyText);
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.toast_sbn_saved_to_clip), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        // Shows the dialog once per opening; the dismiss listener resets dialogOpened, so after a
        // dismissal the next call shows the newly built dialog.
        if (!dialogOpened) {
            dialog.show();
            dialogOpened = true;
            dialogVisible = true;
        }


        // The same listener serves the play button and a tap on the preview image.
        Button playButton = dialog.findViewById(R.id.archives_play_B);

        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentClockTime = 0;
                boolean gameComplete = false;

                String superTitle = "";
                String subtype = "VALUE_SUBTYPE_UNKNOWN";

                // Maps the set id to a heading and subtype for the play activity; an unknown id
                // leaves an empty heading and the unknown subtype.
                switch (setId) {
                    case "SABERTOOTH.STAR_BATTLE_INFINITY.HISTORICAL_SBNS_SET":
                        superTitle = getResources().getString(R.string.played_list);
                        subtype = "VALUE_SUBTYPE_PLAYED_LIST";
                        break;
                    case "SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET":
                        superTitle = getResources().getString(R.string.favorites_list);
                        subtype = "VALUE_SUBTYPE_FAVORITE_LIST";
                        break;
                    case "SABERTOOTH.STAR_BATTLE_INFINITY.IMPORTED_SBNS_SET":
                        superTitle = getResources().getString(R.string.imported_list);
                        subtype = "VALUE_SUBTYPE_IMPORTED_LIST";
                        break;
                    case "SABERTOOTH.STAR_BATTLE_INFINITY.CREATED_SBNS_SET":
                        superTitle = getResources().getString(R.string.created_list);
                        subtype = "VALUE_SUBTYPE_CREATED_LIST";
                        break;
                }

                // The index passed is the tapped row position, which matches the entry's place in
                // keys because keys follows entries order; the entry appended temporarily goes at
                // the end, so earlier positions are unaffected.
                int index = position;

                // an unfavourited entry of the favourites list is briefly put back to build the key list
                if (setId.equals("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET")) {
                    if (!entry.favorited) {
                        entries.add(entry);
                    }
                }
                // keys lists every entry's puzzle key in display order so the play activity can
                // move through the whole list.
                String[] keys = new String[entries.size()];
                int f = 0;

                for (ArchiveEntry listEntry : entries) {
                    keys[f] = listEntry.key;
                    f++;
                }
                if (setId.equals("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET")) {
                    if (!entry.favorited) {
                        entries.remove(entry);
                    }
                }


                // Maps the selected state to the board to load and its clock: victory passes the
                // best time and marks the game complete, favourite and resume pass their saved
                // times, and new game and created start at 0.
                String selectionText =  spinner.getSelectedItem().toString();
                String SBN = "";
                if (selectionText.equals(newGameLabel)) {
                    SBN = entry.key;
                } else if (selectionText.equals(victoryLabel)) {
                    SBN = entry.victoryKey;
                    currentClockTime = entry.bestClockTime;
                    gameComplete = true;
                } else if (selectionText.equals(favoriteLabel)) {
                    SBN = entry.favoriteKey;
                    currentClockTime = entry.favoriteClockTime;
                } else if (selectionText.equals(createLabel)) {
                    SBN = entry.createdKey;
                } else if (selectionText.equals(resumeLabel)) {
                    SBN = entry.resumeKey;
                    currentClockTime = entry.resumeClockTime;
                }

                Intent intent = new Intent( getActivity(), PlayStarBattleActivity.class);
                Bundle sbBundle = new Bundle();
                sbBundle.putString( "PARM_ALL_STAR_BATTLE_TYPE", "VALUE_TYPE_MULTI_SBN");
                sbBundle.putString( "PARM_ALL_STAR_BATTLE_SUBTYPE", subtype);
                sbBundle.putLong("PARM_ALL_BEST_CLOCK_TIME", entry.bestClockTime);
                sbBundle.putLong( "PARM_ALL_CURRENT_CLOCK_TIME", currentClockTime);
                sbBundle.putBoolean( "PARM_ALL_FAVORITED", entry.favorited);
                sbBundle.putBoolean( "PARM_ALL_GAME_COMPLETE", gameComplete);
                sbBundle.putString( "PARM_ALL_GENERATOR", "");
                sbBundle.putBoolean( "PARM_ALL_INCLUDE_BOARD_STATE", true);
                sbBundle.putString( "PARM_ALL_SUPER_TITLE", superTitle);
                sbBundle.putString( "PARM_ALL_TITLE", entry.title);
                sbBundle.putString( "PARM_ALL_SUBTITLE", entry.subtitle);
                sbBundle.putString( "PARM_SINGLE_SBN", SBN);
                sbBundle.putInt( "PARM_MULTI_GAME_INDEX", index);
                sbBundle.putStringArray("PARM_MULTI_GAME_SBN_ARRAY_LIST", keys);
                // Finishes the running play activity, if any, before starting a new one with the
                // bundle under INTENT_BUNDLE.
                if (PlayStarBattleActivity.currentActivity != null) {
                    PlayStarBattleActivity.currentActivity.finish();
                }
                intent.putExtra("INTENT_BUNDLE",sbBundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        };
        playButton.setOnClickListener(playListener);
        previewImage.setOnClickListener(playListener);

        // create button, prefilled with the selected state
        Button createButton = dialog.findViewById(R.id.archives_create_B);
        // Opens the editor with the board of the selected state as ARG_SBN, first finishing any
        // editor instance already open.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( getActivity(), CreateStarBattleActivity.class);
                String key = "";
                String selectionText = spinner.getSelectedItem().toString();
                if (selectionText.equals(newGameLabel)) {
                    key = entry.key;
                } else if (selectionText.equals(victoryLabel)) {
                    key = entry.victoryKey;
                } else if (selectionText.equals(favoriteLabel)) {
                    key = entry.favoriteKey;
                } else if (selectionText.equals(createLabel)) {
                    key = entry.createdKey;
                } else if (selectionText.equals(resumeLabel)) {
                    key = entry.resumeKey;
                }

                if (CreateStarBattleActivity.activity != null) {
                    CreateStarBattleActivity.activity.finish();
                }
                intent.putExtra("ARG_SBN",key);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Row taps open the detail dialog for that position; long presses toggle the row's
        // selection mark instead.
        ListView listView = view.findViewById(R.id.listView2);
        adapter = new ArchiveAdapter();
        listView.setAdapter( adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showDetailDialog(i);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling selected makes getThumbnail return the X-marked copy on the rebind that
                // notifyDataSetChanged triggers. Returning true consumes the long press so no tap
                // is reported.
                entries.get(position).selected = !entries.get(position).selected;
                adapter.notifyDataSetChanged();
                if (entries.get(position).selected) {
                    selectedKeys.add(entries.get(position).key);
                } else {
                    selectedKeys.remove(entries.get(position).key);
                }
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads settings, the set id and the localized labels into fields, and renders the
        // 240-pixel play overlay to match the 240-pixel previews; getArguments must be non-null,
        // so the fragment has to be created through newInstance.
        settings = new SettingsStore(getActivity());
        heartTheme = settings.isStarsAreHearts();

        Bundle args = getArguments();
        setId = args.getString("SETIDKEY");
        overlayBitmap = PuzzleRenderer.createPlayIcon(240);
        newGameLabel = getResources().getString(R.string.new_game);
        resumeLabel = getResources().getString(R.string.resume);
        favoriteLabel = getResources().getString(R.string.favorite);
        victoryLabel = getResources().getString(R.string.victory);
        createLabel = getResources().getString(R.string.create);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.activity_list_star_battle, container, false);
        getActivity().getIntent().getBundleExtra("SBNLIST");

        return v;
    }

    /**
     * Dismisses an open dialog and marks it to be reopened on resume.
     */
    @Override
    public void onPause() {
        // Dismissing fires the dismiss listener, which clears dialogVisible and dialogOpened;
        // reopenPending stays set so onResume can rebuild the dialog.
        super.onPause();
        if (dialog != null && dialogVisible) {
            reopenPending = true;
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every entry from storage on each resume, so changes made in the play or editor
        // activities appear in the list.
        loadEntries();

        adapter.notifyDataSetChanged();

        Collections.sort(entries, new Comparator<ArchiveEntry>() {
            @Override
            public int compare(ArchiveEntry entry1, ArchiveEntry entry2) {
                // Sorts by createdAt descending: an entry created at 5 comes before one created at
                // 3, and equal times compare as 0.
                return (entry2.createdAt < entry1.createdAt) ? -1
                        : ((entry1.createdAt == entry2.createdAt) ? 0 : 1);
            }
        });

        // reopen the dialog that onPause closed
        if (reopenPending) {
            reopenPending = false;
            // Looks the remembered key up again because the reload may have moved the entry; if it
            // is gone, selectedIndex keeps its old value and the bounds check only keeps the index
            // in range.
            int index = 0;
            for (ArchiveEntry entry : entries) {
                if (entry.key.equals(selectedKey)) {
                    selectedIndex = index;
                    break;
                }
                index++;
            }
            if (entries.size() > 0 && selectedIndex < entries.size()) {
                showDetailDialog(selectedIndex);
            }
        }
    }

    /**
     * Rebuilds entries from shared preferences: reads the key set for setId, parses each key's
     * record into an ArchiveEntry, sorts newest first and keeps at most 100. The adapter must
     * already exist, since the first step notifies it.
     */
    public void loadEntries() {

        entries.clear();
        selectedKeys.clear();
        adapter.notifyDataSetChanged();
        SharedPreferences prefs = getActivity().getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
        // A missing set reads as an empty set, leaving the list empty.
        Set<String> set = prefs.getStringSet(setId,new LinkedHashSet<String>());

        for (String entry: set) {
            setKeys.add(entry);
            String setData = prefs.getString(entry,"DNE");
            String[] tokens = setData.split("\\|",-1);

            // fill our set data with empties if fields are missing
            if (tokens.length < 15) {
                String[] newTokens = new String[15];
                for (int p = 0; p < 15; p++) {
                    if (p < tokens.length) {
                        newTokens[p] = tokens[p];
                    } else {
                        newTokens[p] = "";
                    }
                }
                tokens = newTokens;
            }

            // Dates are shown in a fixed year/month/day hour:minute pattern with the English
            // locale, whatever the device language.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);

            ArchiveEntry newEntry = new ArchiveEntry();

            // Each numeric field falls back to 0 when it is empty or not a number; a padded empty
            // field 13 gives resumeClockTime 0, and a createdAt of 0 shows the epoch date and
            // sorts after every positive time.
            try {
                newEntry.createdAt = Long.parseLong(tokens[0]);
            } catch (Exception e) {
                newEntry.createdAt = 0L;
            }

            try {
                newEntry.bestClockTime = Long.parseLong(tokens[7]);
            } catch (Exception e) {
                newEntry.bestClockTime = 0L;
            }

            try {
                newEntry.resumeClockTime = Long.parseLong(tokens[13]);
            } catch (Exception e) {
                newEntry.resumeClockTime = 0L;
            }

            try {
                newEntry.favoriteClockTime = Long.parseLong(tokens[14]);
            } catch (Exception e) {
                newEntry.favoriteClockTime = 0L;
            }

            // Fields read here: 1 favourite board, 2 victory board, 3 title, 4 subtitle, 6
            // comment, 8 created board, 10 difficulty and 12 resume board, besides the times at 0,
            // 7, 13 and 14.
            newEntry.key = entry;
            newEntry.favoriteKey = tokens[1];
            newEntry.victoryKey = tokens[2];
            newEntry.createdKey = tokens[8];
            newEntry.resumeKey = tokens[12];
            newEntry.bestTimeText = PlayStarBattleActivity.formatTime( newEntry.bestClockTime);
            newEntry.dateText = df.format(new Date(newEntry.createdAt));
            newEntry.title = tokens[3];
            newEntry.subtitle = tokens[4];
            newEntry.comment = tokens[6];
            // The thumbnail is rendered from the puzzle key itself, not from any saved state,
            // using the theme in heartTheme.
            newEntry.baseThumbnail = PuzzleRenderer.renderPuzzle(entry,heartTheme);
            newEntry.difficulty = tokens[10];
            // An entry counts as favourited exactly when field 1 is non-empty.
            newEntry.favorited = !newEntry.favoriteKey.equals("");
            // A resume board whose text contains null in any letter case is treated as no resume
            // state.
            if (newEntry.resumeKey !=null && newEntry.resumeKey.toLowerCase().contains("null")) {
                newEntry.resumeKey = "";
            }

            entries.add(newEntry);
        }

        Collections.sort(entries, new Comparator<ArchiveEntry>() {
            @Override
            public int compare(ArchiveEntry entry1, ArchiveEntry entry2) {
                return (entry2.createdAt < entry1.createdAt) ? -1
                        : ((entry1.createdAt == entry2.createdAt) ? 0 : 1);
            }
        });

        // keep only the 100 newest entries
        try {
            // With 103 entries, the three at indexes 100 to 102, the oldest after the sort, are
            // dropped from entries and from the key set, which is then written back under setId;
            // their own records stay in preferences.
            if (entries.size() > 100) {
                List<ArchiveEntry> toRemove = new ArrayList<>();
                for (int i = 100 ; i < entries.size(); i++) {
                    ArchiveEntry store = entries.get(i);
                    set.remove(store.key);
                    toRemove.add(store);
                }
                for (ArchiveEntry ae : toRemove) {
                    entries.remove(ae);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putStringSet(setId,set);
                editor.apply();
            }
        } catch (Exception e) {
            // A failure while trimming is only printed; the method still returns with whatever
            // entries remain.
            e.printStackTrace();
        }

    }
}
