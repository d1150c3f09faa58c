/*
 * Runs the star battle puzzle editor. setupGamePanel takes the game screen out of the GamePanel
 * into puzzle, which serializes, loads and draws the board, and onCreate then builds that board
 * from the launching intent. After that it wires a four-page tool pager and a toolbar. Popups for
 * settings, audio, sharing, saving, help and island colours all share the single dialog field.
 * Each popup shows only while the resumed flag, set in onResume and cleared in onPause, is true.
 * Board events come back through the GameListener callbacks, and onPause writes the serialized
 * board to shared preferences.
 */
package com.synerel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.synerel.board.CellState;
import com.synerel.error.BoardException;
import solver.facade.SolverFacade;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements GameListener so the game screen can report messages, cell taps and resets here;
 * setupGamePanel registers this instance with puzzle.setListener.
 */
public class CreateStarBattleActivity extends ThemedActivity implements GameListener
{
    /**
     * Static handle to the most recently created instance, assigned in onCreate so other code can
     * reach the running editor without holding a reference.
     */
    @SuppressLint("StaticFieldLeak")
    public static Activity activity;
    TextView validateConsole;
    Button arrowLeftButton, arrowRightButton;
    SettingsStore settings;

    /**
     * Shows a short toast pinned to the top centre of the screen, using the application context
     * rather than the activity's.
     */
    public void showToast(String text){
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    public int getBoardSize()
    {
        return puzzle.getBoardSize();
    }
    /**
     * Asks the shared MusicManager to play a music entry by position, while playEffect below
     * routes a position to its sound-effect controller instead; onResume uses the first and
     * onCellTap the second.
     */
    public void playSound(int position)
    {
        MusicManager.getInstance().play(position);
    }
    public void playEffect(int position)
    {
        MusicManager.getInstance().controller.playSound(position);
    }
    private FragmentListPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    GamePanel gamePanel;
    PuzzleView puzzle;

    /**
     * One entry per island tile button; refreshButtons redraws only non-null entries, but its
     * visibility loops dereference indexes 0 to 13, so those must be assigned before it runs.
     */
    Button[] numberButtons = new Button[15];
    /**
     * Index of the island tile drawn as selected by renderIslandTile; setupControls and a
     * board-size change both put it back to 1.
     */
    int selectedNumber = 1;
    boolean showTileNumbers = true;
    /**
     * Lock marker per island tile, parallel to numberButtons and passed to renderIslandTile;
     * cleared in setupControls and whenever the board size changes.
     */
    boolean[] lockedIslands = new boolean[15];
    /**
     * Passed unchanged to createEngine, loadPuzzle and startPuzzle, so every board this activity
     * builds uses the same mode.
     */
    int gameMode = 201;
    /**
     * Copy of the last generated seed in which every non-zero cell is 2; stays null until the seed
     * button succeeds, and the restore button does nothing while it is null.
     */
    int[][] lastSeedGrid = null;
    /**
     * Only entries 3 and 4 are filled, at the end of onCreate.
     */
    int[] rawResIds = new int[5];
    /**
     * For boards larger than 10, the one button among indexes 7 to 13 that refreshButtons shows;
     * reset to 7 when the board size changes.
     */
    int visiblePage = 7;
    /**
     * Set in onCreate when the intent type contains the resume marker; it switches onBackPressed
     * to open the main menu instead of the default back action.
     */
    boolean resumeMode = false;
    /**
     * True while one of the gated popups is on screen; every show path checks it, and each dismiss
     * listener except those of the colour dialogs clears it.
     */
    boolean dialogOpen = false;
    /**
     * Volume percentages in 0 to 100 and their mute flags, loaded from settings in onCreate and
     * edited by the audio dialog.
     */
    int musicVolume=100;
    boolean musicMuted=false;
    int sfxVolume=100;
    boolean sfxMuted=false;

    /**
     * The most recently built popup; each show method overwrites it, so onDestroy can only dismiss
     * whichever popup was created last.
     */
    Dialog dialog = null;
    /**
     * Set true in onResume and false in onPause; every popup checks it so none is shown while the
     * activity is not in the foreground.
     */
    volatile boolean resumed = false;

    /**
     * Binds the toolbar and pager-arrow listeners and resets the console text and selection state;
     * onCreate calls it after setupPager, so viewPager is already set when an arrow is clicked.
     */
    public void setupControls(){
        validateConsole = findViewById(R.id.validateConsoleTV);
        validateConsole.setText(getResources().getString(R.string.one_solution_col,""));
        selectedNumber = 1;
        // All 15 island locks start unlocked whenever the controls are set up.
        for(int i = 0; i < lockedIslands.length; i ++) lockedIslands[i] = false;
        ImageButton previousFragmentButton = findViewById(R.id.previousFragment);
        previousFragmentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Wraps around the four pager pages: from page 0 the previous arrow goes to 3, and
                // from page 3 the next arrow below goes back to 0. The bounds 3 and 4 match the
                // four fragments added in setupPager.
                int selected = viewPager.getCurrentItem() - 1;
                if(selected < 0) selected = 3;
                viewPager.setCurrentItem(selected);
            }
        });
        ImageButton nextFragmentButton = findViewById(R.id.nextFragment);
        nextFragmentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int selected = viewPager.getCurrentItem() + 1;
                if(selected >= 4) selected = 0;
                viewPager.setCurrentItem(selected);
            }
        });
        ImageButton undoButton = findViewById(R.id.undo_IB);
        ImageButton redoButton = findViewById(R.id.redo_IB);
        ImageButton resetButton = findViewById(R.id.clear_IB);
        ImageButton settingsButton = findViewById(R.id.settings_IB);
        ImageButton soundsButton = findViewById(R.id.audio_IB);
        ImageButton shareButton = findViewById(R.id.share_IB);
        Button modeButton = findViewById(R.id.mode_b);
        TextView mode = findViewById(R.id.mode_tv);
        modeButton.setText(getResources().getString(R.string.mode_col, getResources().getString(R.string.i)));
        mode.setText(getResources().getString(R.string.mode_col, getResources().getString(R.string.i)));
        undoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                puzzle.undo();
            }
        });
        redoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                puzzle.redo();
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                puzzle.resetBoard();
            }
        });
        // A long press on the clear button calls resetToStart, while a plain tap calls resetBoard.
        resetButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                puzzle.resetToStart();
                // Returning true consumes the long press, so the tap listener above does not also
                // fire when the finger lifts.
                return true;
            }
        });
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showSettingsDialog();

            }
        });
        soundsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                showAudioDialog();

            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });
        ImageButton homeButton = findViewById(R.id.home_IB);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Plays a removal sound, resolves the main menu class through GameState, then
                // starts it in a new task and finishes this activity, so the editor is not left
                // underneath.
                MusicManager.getInstance().playRandomRemove();
                Class<?> cls = GameState.getActivityClass(MainMenuActivity.class.getName());
                Intent intent = new Intent(CreateStarBattleActivity.this,cls);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CreateStarBattleActivity.this.startActivity(intent);
                CreateStarBattleActivity.this.finish();
            }
        });
        ImageButton helpButton = findViewById(R.id.help_IB);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelpDialog();
            }
        });
    }

    /**
     * Page order follows the addFragment calls, giving indexes 0 to 3 that the arrow buttons and
     * the board-size handler depend on.
     */
    private void setupPager(ViewPager viewPager) {
        pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new CreateIslandsFragment(), "Tools1");
        pagerAdapter.addFragment(new CreateToolsPageStarSeedsFragment(), "Tools2");
        pagerAdapter.addFragment(new ValidationFragment(), "Tools3");
        pagerAdapter.addFragment(new CreateToolsPageTandtFragment(), "Tools4");
        viewPager.setAdapter(pagerAdapter);
    }
    /**
     * Must run after setContentView so the panel view exists, and before any code reads puzzle. It
     * also registers this activity as the listener for board events.
     */
    void setupGamePanel(){
        gamePanel = findViewById(R.id.gamepanelview);
        gamePanel.setStarBattleActivityInterface(this);
        puzzle = gamePanel.getScreenManager().getGameScreen();
        puzzle.setListener(this);
    }
    /**
     * Stores this activity's simple name and the board from serialize(true) in the state
     * preferences; called from onPause so an interrupted session can be picked up later.
     */
    private void saveState()
    {
        SharedPreferences state = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.STAR_BATTLE_STATE",MODE_PRIVATE);
        SharedPreferences.Editor editor = state.edit();
        editor.putString("ACTIVITY_NAME", CreateStarBattleActivity.class.getSimpleName());
        editor.putString("CREATE_STATE_SBN", puzzle.serialize(true));
        editor.apply();
    }
    /**
     * Scores are ignored in the editor.
     */
    @Override
    public void onScore(Long score) {

    }
    @Override
    public void onMessage(String msg){

        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Redraws every existing tile button from the puzzle, then sets visibility by board size.
     * Tiles are drawn with the current number setting, selection and lock flags.
     */
    public void refreshButtons(){
        for(int i = 0; i < numberButtons.length; i++){
            if(numberButtons[i] != null){
                // Every created button is redrawn so the selection, numbers and lock markers
                // stay in sync.
                Bitmap bitmap = puzzle.renderIslandTile(i, showTileNumbers, i == selectedNumber, lockedIslands[i]);
                Drawable d = new BitmapDrawable(getResources(), bitmap);
                numberButtons[i].setBackground(d);
            }
        }
        // Example for an 8x8 board: buttons 0 to 7 are visible, 8 and 9 are INVISIBLE so they keep
        // their layout space, and 10 to 13 are GONE together with both arrows.
        if(getBoardSize() <= 10){
            arrowLeftButton.setVisibility(View.GONE);
            arrowRightButton.setVisibility(View.GONE);
            for(int i = 0; i < 14; i++){
                if(i < 10) {
                    if(i < getBoardSize()){
                        numberButtons[i].setVisibility(View.VISIBLE);
                    } else {
                        numberButtons[i].setVisibility(View.INVISIBLE);
                    }
                } else {
                    numberButtons[i].setVisibility(View.GONE);
                }
            }
        } else {
            // For boards above 10, the arrows appear and only numberButtons[visiblePage] among
            // indexes 7 to 13 is shown. With the default visiblePage of 7, only button 7 is
            // visible from that range.
            arrowLeftButton.setVisibility(View.VISIBLE);
            for(int i = 7; i < 14; i++){
                if(i == visiblePage){
                    numberButtons[i].setVisibility(View.VISIBLE);
                } else {
                    numberButtons[i].setVisibility(View.GONE);
                }
            }
            arrowRightButton.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Redraws a single tile after its selection or lock changes; unlike refreshButtons it does not
     * skip a null entry, so the button at index must exist.
     */
    public void refreshButton(int index){
        Button btn = numberButtons[index];
        Bitmap bitmap = puzzle.renderIslandTile(index, showTileNumbers, index == selectedNumber, lockedIslands[index]);
        Drawable d = new BitmapDrawable(getResources(), bitmap);
        btn.setBackground(d);
    }
    /**
     * Builds the rules popup into the shared dialog field with a header framed by the current star
     * symbol. It is shown only when no other gated popup is open and the activity is resumed;
     * otherwise it is built and left unshown.
     */
    private void showHelpDialog()
    {
        dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_help);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        TextView header =  dialog.findViewById(R.id.textViewPopupHeader);
        String symbol = settings.getStarSymbol();
        header.setText(getResources().getString(R.string.display_header,symbol,getResources().getString(R.string.header_rules),symbol));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                dialogOpen=false;
            }
        });
        TextView dismiss =  dialog.findViewById(R.id.dialogDismissX);
        dismiss.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        if (!dialogOpen&&resumed)
        {
            dialog.show();
            dialogOpen=true;
        }
    }
    /**
     * Builds the audio popup: credit links, music and sound-effect volume bars, mute toggles, and
     * a header whose note symbols change colour on a timer while it shows.
     */
    private void showAudioDialog()
    {
        final Timer titleTimer = new Timer();
        dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_audio_settings);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        final TextView header =  dialog.findViewById(R.id.textViewPopupHeader);
        String use_symbol = getResources().getString(R.string.symbol_2notes);
        header.setText(getResources().getString(R.string.display_header, use_symbol, getResources().getString(R.string.header_audio_settings), use_symbol));
        // Each credit link below follows the same pattern: an HTML anchor with LinkMovementMethod,
        // an italic underlined white style, and a click listener that plays a star sound before
        // opening the address with ACTION_VIEW.
        TextView soundClickLink =  dialog.findViewById(R.id.credits_contact_2_soundclick);
        soundClickLink.setClickable(true);
        soundClickLink.setMovementMethod(LinkMovementMethod.getInstance());
        soundClickLink.setText(Html.fromHtml("<a href='https://composer.example'>SoundClick </a>"));
        soundClickLink.setTypeface(soundClickLink.getTypeface(), Typeface.ITALIC);
        soundClickLink.setPaintFlags(soundClickLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        soundClickLink.setTextColor(Color.WHITE);
        soundClickLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.soundclick.com/artist/default.cfm?bandID=000000"));
                startActivity(browserIntent);
            }
        });
        TextView bandcampLink =  dialog.findViewById(R.id.credits_contact_2_bandcamp);
        bandcampLink.setClickable(true);
        bandcampLink.setMovementMethod(LinkMovementMethod.getInstance());
        bandcampLink.setText(Html.fromHtml("<a href='https://composer.example'>Bandcamp</a>"));
        bandcampLink.setTypeface(bandcampLink.getTypeface(), Typeface.ITALIC);
        bandcampLink.setPaintFlags(bandcampLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        bandcampLink.setTextColor(Color.WHITE);
        bandcampLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://composer.example"));
                startActivity(browserIntent);
            }
        });
        TextView youTubeLink =  dialog.findViewById(R.id.credits_contact_2_youtube);
        youTubeLink.setClickable(true);
        youTubeLink.setMovementMethod(LinkMovementMethod.getInstance());
        youTubeLink.setText(Html.fromHtml("<a href='https://www.youtube.com/user/ExampleComposer'>YouTube </a>"));
        youTubeLink.setTypeface(youTubeLink.getTypeface(), Typeface.ITALIC);
        youTubeLink.setPaintFlags(youTubeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        youTubeLink.setTextColor(Color.WHITE);
        youTubeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/ExampleComposer"));
                startActivity(browserIntent);
            }
        });
        TextView spotifyLink =  dialog.findViewById(R.id.credits_contact_2_spotify);
        spotifyLink.setClickable(true);
        spotifyLink.setMovementMethod(LinkMovementMethod.getInstance());
        spotifyLink.setText(Html.fromHtml("<a href='https://open.spotify.com/artist/EXAMPLE_ARTIST_ID'>Spotify</a>"));
        spotifyLink.setTypeface(spotifyLink.getTypeface(), Typeface.ITALIC);
        spotifyLink.setPaintFlags(spotifyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        spotifyLink.setTextColor(Color.WHITE);
        spotifyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/artist/EXAMPLE_ARTIST_ID"));
                startActivity(browserIntent);
            }
        });
        TextView emailLink =  dialog.findViewById(R.id.credits_contact_2_email);
        emailLink.setClickable(true);
        emailLink.setMovementMethod(LinkMovementMethod.getInstance());
        emailLink.setText(Html.fromHtml("<a href=\"mailto:composer@mail.example\">Email </a>"));
        emailLink.setTypeface(emailLink.getTypeface(), Typeface.ITALIC);
        emailLink.setPaintFlags(emailLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        emailLink.setTextColor(Color.WHITE);
        emailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                String subject = "";
                String body = "";
                // ACTION_SENDTO with a mailto URI limits the handlers to email apps; the chooser
                // lets the user pick one, and subject and body start empty.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","composer@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
        // Cancelling the title timer here stops the recolour ticks once the popup closes, however
        // it is closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                dialogOpen=false;
                titleTimer.cancel();
            }
        });
        TextView dismiss =  dialog.findViewById(R.id.dialogDismissX);
        dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        TextView musicVolumeTV =  dialog.findViewById(R.id.textViewMusicVolume);
        TextView SFXVolumeTV =  dialog.findViewById(R.id.textViewSFXVolume);
        final SeekBar musicVolumeSeekBar = dialog.findViewById(R.id.seekBarMusicVolume);
        final SeekBar SFXVolumeSeekBar = dialog.findViewById(R.id.seekBarSFXVolume);
        // Both bars run from 0 to 100, matching the stored percentages that toVolume maps to
        // player gain.
        musicVolumeSeekBar.setMax(100);
        musicVolumeSeekBar.setProgress(musicVolume);
        musicVolumeTV.setText(getResources().getString(R.string.music_volume_col, musicVolume, getResources().getString(R.string.percent_symbol)));
        SFXVolumeSeekBar.setMax(100);
        SFXVolumeSeekBar.setProgress(sfxVolume);
        SFXVolumeTV.setText(getResources().getString(R.string.sfx_volume_col, sfxVolume, getResources().getString(R.string.percent_symbol)));
        musicVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    musicVolume = progress;
                    // Persists the new volume together with the current mute flag, so dragging
                    // while muted keeps the popup muted.
                    settings.setBgmVolume(musicVolume, musicMuted);
                }
                musicVolumeTV.setText(getResources().getString(R.string.music_volume_col, progress, getResources().getString(R.string.percent_symbol)));
                // Runs on every progress change, including the setProgress calls from the mute
                // buttons, so the player follows musicVolume, or 0 while muted. Only user drags
                // store a new volume.
                int playerVolume = musicMuted ? 0 : musicVolume;
                MusicManager.getInstance().player.setVolume(toVolume(playerVolume), toVolume(playerVolume));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // Same scheme as the music bar, but it drives the sound-effect controller, which takes a
        // single volume value. Example: sfxVolume 60, unmuted, gives toVolume(60) = 0.36.
        SFXVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser){
                    sfxVolume = progress;
                    settings.setSfxVolume(sfxVolume, sfxMuted);
                }
                SFXVolumeTV.setText(getResources().getString(R.string.sfx_volume_col, progress, getResources().getString(R.string.percent_symbol)));
                MusicManager.getInstance().controller.setVolume(toVolume(sfxMuted ? 0 : sfxVolume));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        final ImageButton muteMusicButton = dialog.findViewById(R.id.imageButtonMuteMusic);
        muteMusicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling mute persists the flag and moves the bar. setProgress(0) fires the
                // listener with fromUser false, so the stored volume survives. Example: with
                // volume 60, muting shows 0 while musicVolume stays 60, and unmuting restores the
                // bar and player to 60.
                musicMuted = !musicMuted;
                settings.setBgmVolume(musicVolume, musicMuted);
                if(musicMuted){
                    muteMusicButton.setImageResource(R.drawable.speaker_with_cancellation_stroke3);
                    musicVolumeSeekBar.setProgress(0);
                    MusicManager.getInstance().player.setVolume(0,0);
                } else {
                    muteMusicButton.setImageResource(R.drawable.speaker_with_three_sound_waves3);
                    musicVolumeSeekBar.setProgress(musicVolume);
                    MusicManager.getInstance().player.setVolume(toVolume(musicVolume), toVolume(musicVolume));
                }
            }
        });
        final ImageButton muteSFXButton = dialog.findViewById(R.id.imageButtonMuteSFX);
        muteSFXButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the music mute, applied to sfxMuted, the sound-effect bar and the
                // controller volume.
                sfxMuted = !sfxMuted;
                settings.setSfxVolume(sfxVolume, sfxMuted);
                if(sfxMuted){
                    muteSFXButton.setImageResource(R.drawable.speaker_with_cancellation_stroke3);
                    SFXVolumeSeekBar.setProgress(0);
                    MusicManager.getInstance().controller.setVolume(0);
                } else {
                    muteSFXButton.setImageResource(R.drawable.speaker_with_three_sound_waves3);
                    SFXVolumeSeekBar.setProgress(sfxVolume);
                    MusicManager.getInstance().controller.setVolume(toVolume(sfxVolume));
                }
            }
        });
        // Initial icons reflect the mute flags loaded from settings, since the click listeners
        // only change them on a toggle.
        muteMusicButton.setImageResource(musicMuted
            ?R.drawable.speaker_with_cancellation_stroke3
            :R.drawable.speaker_with_three_sound_waves3);
        muteSFXButton.setImageResource(sfxMuted
            ?R.drawable.speaker_with_cancellation_stroke3
            :R.drawable.speaker_with_three_sound_waves3);
        // Recolours the header notes every 375 ms while the dialog shows. The timer is cancelled
        // in the dismiss listener, or below when the dialog is not shown, and each tick is
        // marshalled to the UI thread before touching views.
        titleTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing())
                        {
                            int red =  (int) (Math.random()*256);
                            int green = (int) (Math.random()*256);
                            int blue =  (int) (Math.random()*256);
                            // Masking off the alpha byte leaves a 24-bit value, so %06X yields
                            // exactly six hex digits for the HTML font colour; with alpha 255
                            // kept, the int would be negative and format to eight digits.
                            int color = Color.argb(255, red, green, blue)& 0x00FFFFFF;
                            String title = "<big><font color='" + String.format("#%06X", color) + "'>♫</font></big> " + getResources().getString(R.string.header_audio_settings)  + " <big><font color='" + String.format("#%06X", color) + "'>♫</font></big>";
                            header.setText(Html.fromHtml(title));
                        }
                    }
                });
            }
        }, 0, 375);
        // When the popup is not shown, its dismiss listener never runs, so the timer started above
        // is cancelled here instead.
        if (!dialogOpen&&resumed)
        {
            dialogOpen=true;
            dialog.show();
        } else {
            titleTimer.cancel();
        }
    }
    /**
     * Maps a 0 to 100 percentage to a squared gain in 0.0 to 1.0, so low settings are quieter than
     * a straight line would give. Example: 50 gives 2500 / 10000 = 0.25, and 100 gives 1.0.
     */
    float toVolume(int i){
        return (float) (Math.pow(i,2)/Math.pow(100,2));
    }
    /**
     * Builds the settings popup, which toggles display options, changes board size, regenerates
     * colours and star seeds, validates the board and opens the custom colour editor.
     */
    private void showSettingsDialog()
    {
        dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_create_create_settings);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                dialogOpen=false;
            }
        });
        TextView header =  dialog.findViewById(R.id.textViewPopupHeader);
        String use_symbol = settings.getStarSymbol();
        header.setText(getResources().getString(R.string.display_header, use_symbol, getResources().getString(R.string.header_settings_and_tools), use_symbol));
        TextView dismiss = dialog.findViewById(R.id.dialogDismissX);

        dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        final CheckBox heartCheckBox = dialog.findViewById(R.id.checkBoxStarsAreHearts);
        heartCheckBox.setChecked(puzzle.isStarsAreHearts());
        final LinearLayout starsAreHeartsLayout = dialog.findViewById(R.id.stars_are_hearts_layout);
        heartCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Applies the heart mode to the board and settings, refreshes the global star mark
                // from the stored symbol and redraws the tiles so they pick up the new mark.
                puzzle.setStarsAreHearts(isChecked);
                settings.setStarsAreHearts(isChecked);
                MainActivity.altStarMark = settings.getStarSymbol();
                refreshButtons();
            }
        });
        Set<String> passcodes = settings.getPasscodes();
        // The hearts option is only visible once the passcode set contains EASTER_EGG_3, which the
        // secret-author watchers in the share and save popups add.
        if(passcodes.contains("EASTER_EGG_3")) {
            starsAreHeartsLayout.setVisibility(View.VISIBLE);
        } else {
            starsAreHeartsLayout.setVisibility(View.GONE);
        }
        final CheckBox showNumbersCheckBox = dialog.findViewById(R.id.checkBoxShowNumbers);
        showNumbersCheckBox.setChecked(puzzle.isShowIslandNumbers());
        showNumbersCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Island numbers and thick borders are saved to settings; the marks and islands
                // toggles below change only the puzzle view.
                puzzle.setShowIslandNumbers(isChecked);
                settings.setCreateShowIslandNumbers(isChecked);
            }
        });
        final CheckBox showStarsCheckBox = dialog.findViewById(R.id.checkBoxShowStars);
        showStarsCheckBox.setChecked(puzzle.isShowMarks());
        showStarsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                puzzle.setShowMarks(isChecked);
            }
        });
        final CheckBox showIslandsCheckBox = dialog.findViewById(R.id.checkBoxShowIslands);
        showIslandsCheckBox.setChecked(puzzle.isShowIslands());
        showIslandsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                puzzle.setShowIslands(isChecked);
            }
        });
        final CheckBox showThickIslandBorders = dialog.findViewById(R.id.checkBoxShowThickIsland);
        showThickIslandBorders.setChecked(puzzle.isThickIslandBorders());
        showThickIslandBorders.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                puzzle.setThickIslandBorders(isChecked);
                settings.setCreateThickIslandBorders(isChecked);
            }
        });
        Spinner spinner =  dialog.findViewById(R.id.spinnerCreateSize);
        //[9..12], widened to hold a loaded 8x8, 13x13 or 14x14 board
        final int firstSize = Math.min(9, puzzle.getBoardSize());
        List<String> supportedBoards = new ArrayList<>();
        // Loop bound examples: an 8x8 board lists 8 to 12, a 10x10 board lists 9 to 12, and a
        // 14x14 board lists 9 to 14.
        for(int i = firstSize ; i<Math.max(13, puzzle.getBoardSize()+1);i++)
        {
            supportedBoards.add(i+" x "+i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, supportedBoards);

        spinner.setAdapter(adapter);
        // The spinner lists sizes firstSize..12 or up to the board size, so position = board size -
        // firstSize. Example: an 11x11 board selects position 2.
        spinner.setSelection(puzzle.getBoardSize()-firstSize);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                // Converts the spinner position back to a board size. The cases for 8, 13 and 14
                // are listed only while such a board is loaded.
                selected += firstSize;
                // Choosing the current size does nothing. This guard also covers the callback a
                // Spinner can deliver for its preselected entry, which would otherwise wipe the
                // board on opening.
                if(selected == getBoardSize()) return;
                String newBoard;
                // Each size maps to a fixed serialized board string passed to loadPuzzle; 9, and
                // any value not listed, falls to the default string.
                switch (selected){
                    case  8: newBoard = "882W0000000000000000000"; break;
                    case 10: newBoard = "AA2W000000000000000000000000000000"; break;
                    case 11: newBoard = "BB2W0000000000000000000000000000000000000"; break;
                    case 12: newBoard = "CC2W00000000000000000000000000000000000000000000"; break;
                    case 13: newBoard = "DD2W0000000000000000000000000000000000000000000000000000"; break;
                    case 14: newBoard = "EE2W0000000000000000000000000000000000000000000000000000000000000"; break;
                    default: newBoard = "992W000000000000000000000000"; break;
                }
                // Island locks, the selected number and the button page are reset to match the
                // empty board.
                for(int i = 0; i < lockedIslands.length; i ++) lockedIslands[i] = false;
                puzzle.loadPuzzle(newBoard, gameMode);
                selectedNumber = 1;
                visiblePage = 7;

                // Detaching and reattaching the visible pager fragment makes it rebuild its view
                // for the new board; refreshButtons then redraws the tiles to match.
                Fragment f = pagerAdapter.getItem(viewPager.getCurrentItem());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.detach(f);
                ft.attach(f);
                ft.commit();

                refreshButtons();

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        ImageButton rerollColorsButton = dialog.findViewById(R.id.buttonRerollColors);
        rerollColorsButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Asks the puzzle for new island colours and redraws the tiles so their
                // backgrounds match.
                puzzle.reloadIslandColors();
                refreshButtons();
            }
        });

        ImageButton seedButton = dialog.findViewById(R.id.buttonRandomStarSeed);
        seedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // Asks the solver for a grid of the current size. Non-zero cells become 2 and
                    // are copied into a fresh lastSeedGrid of board.length by board.length, and
                    // the modified grid is loaded into the puzzle.
                    int[][] board = SolverFacade.createBoard(puzzle.getBoardSize());
                    lastSeedGrid = new int[board.length][board.length];
                    for (int row = 0; row < board.length; row++) {
                        for (int col = 0; col < board[0].length; col++) {
                            if (board[row][col] != 0) {
                                board[row][col] = 2;
                                lastSeedGrid[row][col] = board[row][col];
                            }
                        }
                    }
                    puzzle.loadBoard(board);
                } catch (Exception ex){
                    // Any failure from generation or loading only shows an error toast; the board
                    // is then left as it was.
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_error_001), Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button restoreLastSeedB = dialog.findViewById(R.id.restoreLastSeed);
        restoreLastSeedB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the last generated seed, so the user can return to it after editing;
                // before any seed exists the button does nothing.
                if(lastSeedGrid != null){
                    puzzle.loadBoard(lastSeedGrid);
                }
            }
        });
        TextView validateTV = dialog.findViewById(R.id.create_validate_tv);
        // Seeds the popup's result text from the console, and the validate button hands this view
        // to SolveClickListener.
        validateTV.setText(validateConsole.getText().toString());
        Button validateButton = dialog.findViewById(R.id.create_validate_b);
        validateButton.setOnClickListener(new SolveClickListener(this, validateTV));
        Button customColorsB = dialog.findViewById(R.id.customColorsB);
        customColorsB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomColorsDialog();
            }
        });
        if (!dialogOpen&&resumed)
        {
            dialogOpen=true;
            dialog.show();
        }
    }
    /**
     * Builds the share popup, which edits title, author and comment, previews and exports the SBN
     * link, imports an SBN, saves to the created archive and emails the puzzle.
     */
    private void showShareDialog()
    {
        dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_create_share_star_battle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                dialogOpen=false;
            }
        });
        TextView header =  dialog.findViewById(R.id.textViewPopupHeader);
        String use_symbol = settings.getStarSymbol();
        header.setText(getResources().getString(R.string.display_header, use_symbol, getResources().getString(R.string.header_share_star_battle), use_symbol));
        TextView dismiss = dialog.findViewById(R.id.dialogDismissX);
        dismiss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        final EditText customComment = dialog.findViewById(R.id.commentEditText);
        // Title, author and comment fields use the name filters with a limit of 30; the import
        // field below uses 160.
        customComment.setFilters(NameInputFilters.createNameFilters(30));
        final EditText customNameET = dialog.findViewById(R.id.titleET);
        customNameET.setFilters(NameInputFilters.createNameFilters(30));
        final EditText customComposerET = dialog.findViewById(R.id.authorET);
        customComposerET.setFilters(NameInputFilters.createNameFilters(30));
        // The stored author name is the default, but a saved record for this board overrides it
        // with its fields 3 and 4.
        customComposerET.setText(settings.getCreateAuthorName());
        String key = puzzle.serialize(false);
        SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
        // Records are keyed by serialize(false) and hold pipe-separated fields; split with limit
        // -1 keeps trailing empty fields, so the index positions stay stable.
        if(prefs.contains(key)){
            String data = prefs.getString(key, "DNE");
            String[] fields = data.split("\\|", -1);//pipes have to be escaped with \\
            customNameET.setText(fields[3]);
            customComposerET.setText(fields[4]);
        }
        final CheckBox includeForExport = dialog.findViewById(R.id.checkBoxIncludeForExport);
        final TextView sbnDisplay = dialog.findViewById(R.id.sbnDisplayTV);
        // The first preview uses literal fallbacks, while the watchers and export below use the
        // string resources for an empty title or author.
        String displayName = customNameET.getText().toString().equals("") ? "Created Star Battle" : customNameET.getText().toString();
        String composer = customComposerET.getText().toString().equals("") ? "Unknown" : customComposerET.getText().toString();
        sbnDisplay.setText(getResources().getString(R.string.display_sbn, puzzle.serialize(includeForExport.isChecked()), displayName, composer));
        customComposerET.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke saves the author field, so the name persists even if the popup
                // is closed without saving.
                settings.setCreateAuthorName(s.toString());
                if(SettingsStore.isSecretAuthor(s.toString())){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_stars_are_hearts), Toast.LENGTH_LONG).show();
                    Set<String> passcodes = settings.getPasscodes();
                    // Matching the secret author shows the toast each time, but turns on hearts,
                    // switches the star mark and records EASTER_EGG_3 only the first time.
                    if(!passcodes.contains("EASTER_EGG_3")){
                        puzzle.setStarsAreHearts(true);
                        settings.setStarsAreHearts(true);
                        MainActivity.altStarMark = MainActivity.heartMark;
                        refreshButtons();
                        passcodes.add("EASTER_EGG_3");
                        settings.setPasscodes(passcodes);
                    }
                }
                // The preview rebuild keeps only the text before the first "~", so the display_sbn
                // format must put the SBN first and the SBN must contain no "~".
                String title = customNameET.getText().toString().equals("") ? getResources().getString(R.string.create_unknown_title) : customNameET.getText().toString();
                String author = customComposerET.getText().toString().equals("") ? getResources().getString(R.string.create_unknown_author) : customComposerET.getText().toString();
                // keep the shown SBN, replace title and author
                sbnDisplay.setText(sbnDisplay.getText().toString().split("~", -1)[0] + "~" + title + "~" + author);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        customNameET.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String title = customNameET.getText().toString().equals("") ? getResources().getString(R.string.create_unknown_title) : customNameET.getText().toString();
                String author = customComposerET.getText().toString().equals("") ? getResources().getString(R.string.create_unknown_author) : customComposerET.getText().toString();
                // Same rebuild as in the author watcher, triggered by title edits.
                sbnDisplay.setText(sbnDisplay.getText().toString().split("~", -1)[0] + "~" + title + "~" + author);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        includeForExport.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String title = customNameET.getText().toString().equals("") ? getResources().getString(R.string.create_unknown_title) : customNameET.getText().toString();
                String author = customComposerET.getText().toString().equals("") ? getResources().getString(R.string.create_unknown_author) : customComposerET.getText().toString();
                // Toggling the checkbox regenerates the SBN part itself, since the flag changes
                // what serialize returns.
                sbnDisplay.setText(getResources().getString(R.string.display_sbn, puzzle.serialize(isChecked), title, author));
            }
        });
        Button exportButton = dialog.findViewById(R.id.buttonExportSBN);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exported text is the SBN, a "~", the title, a "~" and the author, prefixed
                // with the play path; the whole is passed through encodeLink and copied to the
                // clipboard.
                String sbn = puzzle.serialize(includeForExport.isChecked());
                String title = customNameET.getText().toString().equals("") ? getResources().getString(R.string.create_unknown_title) : customNameET.getText().toString();
                sbn = sbn + "~" + title;
                String author = customComposerET.getText().toString().equals("") ? getResources().getString(R.string.create_unknown_author) : customComposerET.getText().toString();
                sbn = sbn + "~" + author;
                String link = StarBattleImporter.encodeLink("www.puzzles.example/play/" + sbn);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("SBN", link));
                Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_sbn_saved_to_clip), Toast.LENGTH_SHORT).show();
            }
        });
        final EditText importET = dialog.findViewById(R.id.importSBNEditText);
        importET.setFilters(NameInputFilters.createNameFilters(160));
        final CheckBox includeForImport = dialog.findViewById(R.id.checkBoxIncludeForImport);
        includeForImport.setChecked(true);
        Button importButton = dialog.findViewById(R.id.buttonImportSBN);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Import reads the include checkbox, which starts checked, and assumes success
                // until startPuzzle throws.
                boolean include = includeForImport.isChecked();
                String message = getResources().getString(R.string.toast_import_success);
                String input = importET.getText().toString();
                // accept a full link or just the SBN part
                String sbn = StarBattleImporter.decodeLink(input.contains("/play/") ? input.substring(input.indexOf("/play/") + 6) : input).split("~", -1)[0].trim();
                // A secret-author string in place of an SBN is replaced with a fixed SBN and turns
                // the hearts setting on.
                if(SettingsStore.isSecretAuthor(sbn)){
                    sbn = "BB2W8Wm0jCothUpzthUAs3Ga49jFIC2810b8D83Gb";
                    settings.setStarsAreHearts(true);
                }
                // A BoardException switches the toast to the failure message; in both cases the
                // popup is dismissed before the toast appears.
                try {
                    puzzle.startPuzzle(sbn, include, gameMode);
                    // The new puzzle keeps the stored heart mode.
                    puzzle.setStarsAreHearts(settings.isStarsAreHearts());
                    MainActivity.altStarMark = settings.getStarSymbol();
                    refreshButtons();
                } catch (BoardException ex){
                    message = getResources().getString(R.string.toast_import_failed);
                }
                dialog.dismiss();
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        Button saveButton = dialog.findViewById(R.id.saveToArchive);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving reuses the record keyed by serialize(false) when one exists; otherwise it
                // creates a 15-field record.
                String displayName = customNameET.getText().toString().equals("") ? "Created Star Battle" : customNameET.getText().toString();
                String composer = customComposerET.getText().toString().equals("") ? "Unknown" : customComposerET.getText().toString();
                String comments = customComment.getText().toString().equals("") ? "" : customComment.getText().toString();
                String key = puzzle.serialize(false);
                SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
                String data = prefs.getString(key, "DNE");
                String[] fields;

                if(!data.equals("DNE")){
                    fields = data.split("\\|", -1);//pipes have to be escaped with \\
                    // Shorter records are padded with empty strings so indexes up to 14 are valid.
                    // Example: a 12-field record gains three empty fields, 12 to 14; longer
                    // records keep all their fields.
                    if(fields.length < 15){
                        String[] fieldsPadded = new String[15];
                        for(int i = 0; i < fieldsPadded.length; i++){
                            if(i < fields.length) {
                                fieldsPadded[i] = fields[i];
                            } else fieldsPadded[i] = "";
                        }
                        fields = fieldsPadded;
                    }
                    // Field 0 always gets the current time in milliseconds, and field 8 the board
                    // from serialize(true).
                    fields[0] = Long.toString(System.currentTimeMillis());
                    // Title and author in fields 3 and 4 are only overwritten while field 5 is
                    // empty; the comment in field 6 is always replaced.
                    if(fields[5].equalsIgnoreCase("")){
                        fields[3] = displayName;
                        fields[4] = composer;
                    }
                    fields[6] = comments;
                    String state = puzzle.serialize(true);
                    fields[8] = state;
                } else {
                    // New record layout: 0 timestamp, 3 title, 4 author, 6 comment, 7 "0", 8 board
                    // state, 11 "false", and every other field empty.
                    fields = new String[15];
                    fields[1] = "";
                    fields[2] = "";
                    fields[7] = String.valueOf(0L);
                    fields[0] = Long.toString(System.currentTimeMillis());
                    fields[3] =  displayName;
                    fields[4] = composer;
                    fields[5] = "";
                    fields[6] = comments;
                    String state = puzzle.serialize(true);
                    fields[8] = state;
                    fields[9] = "";
                    fields[10] = "";
                    fields[11] = "false";
                    fields[12] = "";
                    fields[13] = "";
                    fields[14] = "";
                }
                // Rejoins the fields with "|" in index order, the same separator the split above
                // uses.
                StringBuilder builder = new StringBuilder(fields[0]);
                for(int i = 1; i < fields.length; i++){
                    builder.append("|");
                    builder.append(fields[i]);
                }
                data = builder.toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, data);
                // The key is added to the created set only when it is not already there, so saving
                // the same board twice keeps one entry.
                Set<String> createdSet = prefs.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.CREATED_SBNS_SET", new LinkedHashSet<>());
                if(!createdSet.contains(key)){
                    createdSet.add(key);
                    editor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.CREATED_SBNS_SET", createdSet);
                }
                editor.apply();

                Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_saved_to_created_list), Toast.LENGTH_SHORT).show();
            }
        });
        TextView emailHeader = dialog.findViewById(R.id.emailTV);
        emailHeader.setText(getResources().getString(R.string.display_header, use_symbol, getResources().getString(R.string.header_share_your_star_battle_with_us), use_symbol));
        final TextView composerEmail = dialog.findViewById(R.id.textViewComposerEmail);
        composerEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recipient address is taken from the text of the composerEmail view. The
                // subject and body carry title and author with "Unknown" fallbacks, and the body
                // adds the serialize(false) board and the comment.
                String composer = customComposerET.getText().toString().equals("") ? "Unknown" : customComposerET.getText().toString();
                String displayName = customNameET.getText().toString().equals("") ? "Unknown" : customNameET.getText().toString();
                String subject = "Created Star Battle ~ " + displayName + " ~ " + composer;
                String body = puzzle.serialize(false) + "~" + displayName + "~" + composer + "\nComments: " + customComment.getText().toString() + "\n";
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", composerEmail.getText().toString(), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
        if (!dialogOpen&&resumed)
        {
            dialogOpen=true;
            dialog.show();
        }
    }
    /**
     * Carries one colour slot's button, index, current colour and lock state from the custom
     * colour popup into the colour picker, whose confirm button writes back through it.
     */
    static class ColorSlot{
        ImageButton button;
        int index, color;
        boolean locked;
    }
    /**
     * Picks a sound effect from the cell's diagonal and new state. Example: row 3, col 3 gives 6 %
     * 8 = 6, mirrored to 2, times 3 = 6, and a STAR adds 1 for effect 7. Results span 0 to 14.
     */
    @Override
    public void onCellTap(int row, int col, CellState state)
    {
        int index = row + col;
        index = index % 8;
        if(index > 4) index = 4 - (index - 4); // mirror values above 4
        index = index * 3;
        // STAR adds 1, BLANK adds 2, and any other state keeps the base index.
        switch(state){
            case STAR: index = index + 1; break;
            case BLANK: index = index + 2;
        }
        playEffect(index);
    }
    /**
     * Plays a removal sound; in resume mode it starts the main menu in a new task instead of
     * running the default back behaviour.
     */
    @Override
    public void onBackPressed()
    {
        MusicManager.getInstance().playRandomRemove();
        if(resumeMode){
            Class<?> cls = GameState.getActivityClass(MainMenuActivity.class.getName());
            Intent intent = new Intent(this,cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Set-up order matters: settings before MusicManager.init, the layout before setupGamePanel,
     * createEngine before any serialize, and setupPager before setupControls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = this;
        settings = new SettingsStore(this);
        MusicManager.init(this, settings);
        musicVolume = settings.getBgmVolume();
        musicMuted = settings.isBgmMuted();
        sfxVolume = settings.getSfxVolume();
        sfxMuted = settings.isSfxMuted();

        // Records the display size in GameLimits before the layout is inflated.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        GameLimits.defaultWidth = displaymetrics.widthPixels;
        GameLimits.defaultHeight = displaymetrics.heightPixels;
        setContentView(R.layout.activity_create_star_battle_with_f);
        setupGamePanel();

        Intent intent = getIntent();
        String sbn = intent.getStringExtra("ARG_SBN");
        String intentType = intent.getStringExtra("INTENT_TYPE");
        // Resume mode is on only when the intent carries a type containing the resume marker; a
        // missing type leaves it false.
        if(intentType != null && intentType.contains("INTENT_TYPE_RESUME")) resumeMode = true;
        // Builds the board from the intent's SBN, which may be null, together with the resume flag
        // and gameMode.
        gamePanel.getScreenManager().getGameScreen().createEngine(sbn,resumeMode, gameMode);
        // A board that serializes to the same fixed SBN the import path substitutes turns hearts
        // on in both the puzzle and settings.
        if (puzzle.serialize(false).equals("BB2W8Wm0jCothUpzthUAs3Ga49jFIC2810b8D83Gb")) {
            puzzle.setStarsAreHearts(true);
            settings.setStarsAreHearts(true);
        }
        // Set after the heart check, so the global star mark reflects any heart mode just enabled.
        MainActivity.altStarMark = settings.getStarSymbol();
        viewPager = findViewById(R.id.container);
        setupPager(viewPager);
        setupControls();
        rawResIds[3] = R.raw.untitled_39;
        rawResIds[4] = R.raw.untitled_40_b;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Clearing resumed first keeps popups from showing while paused; music is paused when a
        // player exists, and the board is saved.
        resumed = false;
        if(MusicManager.getInstance().player != null) MusicManager.getInstance().player.pause();
        saveState();
    }
    @Override
    protected void onDestroy() {
        // Closing an open dialog runs its dismiss listener, which stops the audio dialog's timer.
        if(dialog != null) dialog.dismiss();
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Starts playback entry 4 when no player exists or the current track is 5; otherwise it
        // resumes the paused player.
        if(MusicManager.getInstance().player == null || MusicManager.getInstance().currentTrack == 5){
            playSound(4);
        } else {
            MusicManager.getInstance().player.start();
        }
    }
    /**
     * Builds the save popup, a reduced form of the share popup's title, author, comment and
     * archive-save parts; unlike the share popup, its save button also stores the author name and
     * closes the popup.
     */
    public void showSaveDialog(){
        dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_create_save);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
                dialogOpen = false;
            }
        });
        TextView header =  dialog.findViewById(R.id.textViewPopupHeader);
        String use_symbol = settings.getStarSymbol();
        header.setText(getResources().getString(R.string.display_header,use_symbol,getResources().getString(R.string.header_save_stars),use_symbol));
        TextView dismiss =  dialog.findViewById(R.id.dialogDismissX);
        dismiss.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.dismiss();
            }
        });
        final EditText customComment = dialog.findViewById(R.id.commentEditText);
        customComment.setFilters(NameInputFilters.createNameFilters(30));
        final EditText customNameET = dialog.findViewById(R.id.titleET);
        customNameET.setFilters(NameInputFilters.createNameFilters(30));
        final EditText customComposerET = dialog.findViewById(R.id.authorET);
        customComposerET.setFilters(NameInputFilters.createNameFilters(30));
        // Prefill follows the share popup: the stored author first, then fields 3 and 4 of an
        // existing record for this board.
        customComposerET.setText(settings.getCreateAuthorName());
        String key = puzzle.serialize(false);
        SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
        if(prefs.contains(key)){
            String data = prefs.getString(key, "DNE");
            String[] fields = data.split("\\|", -1);//pipes have to be escaped with \\
            customNameET.setText(fields[3]);
            customComposerET.setText(fields[4]);
        }
        customComposerET.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                settings.setCreateAuthorName(s.toString());
                if(SettingsStore.isSecretAuthor(s.toString())){
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_stars_are_hearts), Toast.LENGTH_LONG).show();
                    Set<String> passcodes = settings.getPasscodes();
                    if(!passcodes.contains("EASTER_EGG_3")){
                        puzzle.setStarsAreHearts(true);
                        settings.setStarsAreHearts(true);
                        MainActivity.altStarMark = MainActivity.heartMark;
                        refreshButtons();
                        passcodes.add("EASTER_EGG_3");
                        settings.setPasscodes(passcodes);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Button saveButton = dialog.findViewById(R.id.saveToArchive);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String displayName = customNameET.getText().toString().equals("") ? "Created Star Battle" : customNameET.getText().toString();
                String composer = customComposerET.getText().toString().equals("") ? "Unknown" : customComposerET.getText().toString();
                String comments = customComment.getText().toString().equals("") ? "" : customComment.getText().toString();
                // Stores the raw author text, so an empty field saves an empty name even though
                // the record gets "Unknown".
                settings.setCreateAuthorName(customComposerET.getText().toString());
                String key = puzzle.serialize(false);
                SharedPreferences prefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", Context.MODE_PRIVATE);
                String data = prefs.getString(key, "DNE");
                String[] fields;

                // Builds and joins the record exactly as the share popup's save button does.
                if(!data.equals("DNE")){
                    fields = data.split("\\|", -1);//pipes have to be escaped with \\
                    if(fields.length < 15){
                        String[] fieldsPadded = new String[15];
                        for(int i = 0; i < fieldsPadded.length; i++){
                            if(i < fields.length) {
                                fieldsPadded[i] = fields[i];
                            } else fieldsPadded[i] = "";
                        }
                        fields = fieldsPadded;
                    }
                    fields[0] = Long.toString(System.currentTimeMillis());
                    // As in the share dialog, names are replaced only while field 5 is empty.
                    if(fields[5].equalsIgnoreCase("")){
                        fields[3] = displayName;
                        fields[4] = composer;
                    }
                    fields[6] = comments;
                    String state = puzzle.serialize(true);
                    fields[8] = state;
                } else {
                    fields = new String[15];
                    fields[1] = "";
                    fields[2] = "";
                    fields[7] = String.valueOf(0L);
                    fields[0] = Long.toString(System.currentTimeMillis());
                    fields[3] =  displayName;
                    fields[4] = composer;
                    fields[5] = "";
                    fields[6] = comments;
                    String state = puzzle.serialize(true);
                    fields[8] = state;
                    fields[9] = "";
                    fields[10] = "";
                    fields[11] = "false";
                    fields[12] = "";
                    fields[13] = "";
                    fields[14] = "";
                }
                StringBuilder builder = new StringBuilder(fields[0]);
                for(int i = 1; i < fields.length; i++){
                    builder.append("|");
                    builder.append(fields[i]);
                }
                data = builder.toString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, data);
                Set<String> createdSet = prefs.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.CREATED_SBNS_SET", new LinkedHashSet<>());
                if(!createdSet.contains(key)){
                    createdSet.add(key);
                    editor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.CREATED_SBNS_SET", createdSet);
                }
                editor.apply();

                // Closing the popup runs its dismiss listener, which clears dialogOpen before the
                // confirmation toast.
                dialog.dismiss();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_saved_to_created_list), Toast.LENGTH_SHORT).show();
            }
        });
        if (!dialogOpen&&resumed) {
            dialogOpen = true;
            dialog.show();
        }
    }
    /**
     * Builds the island colour editor. It first dismisses whatever popup is in the dialog field,
     * which clears dialogOpen through that popup's listener. It then shows whenever the activity
     * is resumed, without checking dialogOpen.
     */
    void showCustomColorsDialog(){
        if(dialog != null) dialog.dismiss();
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_custom_colors);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        // The empty listener leaves dialogOpen untouched when the colour editor closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog){
            }
        });
        TextView header =  dialog.findViewById(R.id.textViewPopupHeader);
        String use_symbol = settings.getStarSymbol();
        header.setText(getResources().getString(R.string.display_header,use_symbol,getResources().getString(R.string.header_custom_colors_title),use_symbol));
        // A colour picker opened from here replaces the dialog field, so the X keeps its own dialog.
        final Dialog colorsDialog = dialog;
        TextView dismiss =  dialog.findViewById(R.id.dialogDismissX);
        dismiss.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                colorsDialog.dismiss();
            }
        });
        int[] colorValues = puzzle.getIslandColors();

        // 13 slots, each found by resource name: color_N, random_N and reroll_N for N from 1 to
        // 13, looked up with getIdentifier.
        final int slotCount = 13;
        for (int i = 0; i < slotCount; i++) {
            // Get imageButton view
            final int slot = i;
            String idName = "color_"+(slot+1);
            int resID = getResources().getIdentifier(idName, "id", getPackageName());
            final ImageButton colorButton = dialog.findViewById(resID);

            final String randomButtonIDString = "random_"+(slot+1);
            int randomButtonResID = getResources().getIdentifier(randomButtonIDString, "id", getPackageName());
            final CheckBox randomButton =  dialog.findViewById(randomButtonResID);

            final String rerollButtonIDString = "reroll_"+(slot+1);
            int rerollButtonResID = getResources().getIdentifier(rerollButtonIDString, "id", getPackageName());
            final ImageButton rerollButton =  dialog.findViewById(rerollButtonResID);
            // A checked box means the colour is locked and an unchecked one means it is random, so
            // the checked state is the inverse of isIslandRandom.
            boolean random = settings.isIslandRandom(slot);
            randomButton.setText(random ? "Random" : "Locked");
            randomButton.setChecked(!random);

            colorButton.setBackgroundColor(colorValues[slot]);

            // Rerolling applies only to random slots. The new colour goes to the button, the
            // puzzle and the tiles but not to settings, since a random slot stays stored as "R".
            rerollButton.setOnClickListener(new View.OnClickListener() {
                int slotIndex = slot;
                ImageButton colorView = colorButton;
                CheckBox randomCheck = randomButton;

                @Override
                public void onClick(View v) {
                    if(!randomCheck.isChecked()){ //unchecked means random here
                        int colorRand = SettingsStore.randomColor();
                        colorView.setBackgroundColor(colorRand);
                        puzzle.setIslandColor(slotIndex,colorRand);
                        refreshButtons();
                    }
                }
            });
            // Locking saves the button's current colour as a decimal string; unlocking stores "R"
            // and relabels the box.
            randomButton.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                int slotIndex = slot;
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        // The cast holds because setBackgroundColor leaves a ColorDrawable as the
                        // background.
                        int colorValue = ((ColorDrawable) colorButton.getBackground()).getColor();
                        settings.setIslandColor(slotIndex, String.valueOf(colorValue));
                        randomButton.setText(getResources().getString(R.string.locked));
                    } else {
                        settings.setIslandColor(slotIndex, "R");
                        randomButton.setText(getResources().getString(R.string.random));
                    }
                }
            });
            // Opens the picker seeded with the slot's current colour and its lock state at the
            // time of the click.
            colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int colorValue = ((ColorDrawable) colorButton.getBackground()).getColor();
                    ColorSlot slotInfo = new ColorSlot();
                    slotInfo.button = colorButton;
                    slotInfo.index = slot;
                    slotInfo.locked = randomButton.isChecked();
                    showColorPickerDialog(colorValue, slotInfo);
                }
            });
        }
        if(resumed) dialog.show();
    }
    @Override
    public void onReset() {
    }
    /**
     * selectedColor is what the confirm button applies, and pickedColor is the full-brightness hue
     * that the brightness bar scales; both start at -1 and are reset when the picker opens.
     */
    int selectedColor = -1;
    int pickedColor = -1;
    /**
     * Opening the picker replaces the dialog field with its own popup, which is why the colour
     * editor's close button uses its captured reference.
     */
    void showColorPickerDialog(int initialColor, final ColorSlot slot) {
        slot.color = initialColor;
        selectedColor = initialColor;
        int alpha = Color.alpha(initialColor);
        int red = Color.red(initialColor);
        int green = Color.green(initialColor);
        int blue = Color.blue(initialColor);
        // blend the color over white by its alpha
        red = (int) (red * alpha / 255.0 + (255-alpha));
        green = (int) (green * alpha / 255.0 + (255-alpha));
        blue = (int) (blue * alpha / 255.0 + (255-alpha));
        // Normalizes so the largest channel becomes 255. Example: (100, 50, 25) becomes (255, 127,
        // 63) with maxRGB 100. For black, 0 / 0.0 is NaN, which casts to 0, so pickedColor is
        // black.
        int maxRGB = Math.max(Math.max(red, green), blue);
        int desaturatedRed = (int) (red / (double) maxRGB * 255);
        int desaturatedGreen = (int) (green / (double) maxRGB * 255);
        int desaturatedBlue = (int) (blue / (double) maxRGB * 255);
        pickedColor = Color.argb(255, desaturatedRed, desaturatedGreen, desaturatedBlue);

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_color_picker);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });
        final SeekBar brightness = dialog.findViewById(R.id.color_brightness_seeker);
        final ImageView gradient = dialog.findViewById(R.id.color_gradient);
        gradient.setImageBitmap(GradientFactory.createGradient(pickedColor, maxRGB));
        final ImageButton preview = dialog.findViewById(R.id.color_preview);
        preview.setBackgroundColor(initialColor);
        final ImageView wheel = dialog.findViewById(R.id.color_wheel);
        final EditText red_et = dialog.findViewById(R.id.color_r_et);
        red_et.setText(String.valueOf(red));
        final EditText green_et = dialog.findViewById(R.id.color_g_et);
        green_et.setText(String.valueOf(green));
        final EditText blue_et = dialog.findViewById(R.id.color_b_et);
        blue_et.setText(String.valueOf(blue));
        // Added after the edit texts are filled, so the initial values do not trigger it. Every
        // edit rebuilds the preview, selected colour, brightness and gradient from the three
        // fields.
        TextWatcher RGBChangeTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty fields count as 0. A parse failure stops at the failing field, so it and
                // later fields stay 0; values above 255 are clamped.
                int red = 0, green = 0, blue = 0;
                try {
                    String red_et_text = red_et.getText().toString();
                    if(!red_et_text.equals(""))
                        red = Integer.parseInt(red_et_text);
                    String green_et_text = green_et.getText().toString();
                    if(!green_et_text.equals(""))
                        green = Integer.parseInt(green_et_text);
                    String blue_et_text = blue_et.getText().toString();
                    if(!blue_et_text.equals(""))
                        blue = Integer.parseInt(blue_et_text);
                } catch(Exception ex){
                    ex.printStackTrace();
                }
                //maximum is 255
                if(red > 255) red = 255;
                if(green > 255) green = 255;
                if(blue > 255) blue = 255;
                int newColor = Color.argb(255, red, green, blue);
                preview.setBackgroundColor(newColor);
                selectedColor = newColor;
                // The largest typed channel drives the brightness slider, mirroring how maxRGB is
                // derived above.
                int brightnessLevel = Math.max(Math.max(red,green),blue);
                brightness.setProgress(brightnessLevel);
                // Same normalization as above, so the wheel and slider work from a colour whose top
                // channel is 255.
                int desaturatedRed = (int) (red / (double) brightnessLevel * 255);
                int desaturatedGreen = (int) (green / (double) brightnessLevel * 255);
                int desaturatedBlue = (int) (blue / (double) brightnessLevel * 255);
                pickedColor = Color.argb(255, desaturatedRed, desaturatedGreen, desaturatedBlue);
                gradient.setImageBitmap(GradientFactory.createGradient(pickedColor, brightnessLevel));

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        red_et.addTextChangedListener(RGBChangeTextWatcher);
        green_et.addTextChangedListener(RGBChangeTextWatcher);
        blue_et.addTextChangedListener(RGBChangeTextWatcher);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // load without density scaling
        // inScaled=false keeps the bitmap at its native 510x510 pixels, which the touch math
        // below relies on.
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.color_510, options);
        wheel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Maps view coordinates onto the 510-pixel bitmap. Example: a view 255 pixels wide
                // gives scale 2, so a touch at (100, 60) reads pixel (200, 120).
                float scale = 510.0f / v.getWidth();
                int x = (int) (event.getX() * scale);
                int y = (int) (event.getY() * scale);
                // check if we are inside the bitmap.
                if (x > 0 && y > 0 && x < 510 && y < 510) {
                    int px = bitmap.getPixel(x, y);
                    int red = Color.red(px);
                    int green = Color.green(px);
                    int blue = Color.blue(px);
                    int max = Math.max(Math.max(red,green),blue);
                    // Only pixels with a channel at 255 count as wheel hues; any other pixel is
                    // ignored, but the touch is still consumed.
                    if(max != 255) return true;
                    pickedColor = px;

                    // Scales the hue by the current brightness. Example: pixel (255, 128, 0) with
                    // brightness 200 gives (200, 100, 0).
                    int red_mod = (int) ((red / (double)max) * (brightness.getProgress()));
                    int green_mod = (int) ((green / (double)max) * (brightness.getProgress()));
                    int blue_mod = (int) ((blue / (double)max) * (brightness.getProgress()));
                    //update rgb edittexts
                    red_et.removeTextChangedListener(RGBChangeTextWatcher);
                    green_et.removeTextChangedListener(RGBChangeTextWatcher);
                    blue_et.removeTextChangedListener(RGBChangeTextWatcher);
                    red_et.setText(String.valueOf(red_mod));
                    green_et.setText(String.valueOf(green_mod));
                    blue_et.setText(String.valueOf(blue_mod));
                    // The same watcher instance is reattached, so it must stay the one registered
                    // above.
                    red_et.addTextChangedListener(RGBChangeTextWatcher);
                    green_et.addTextChangedListener(RGBChangeTextWatcher);
                    blue_et.addTextChangedListener(RGBChangeTextWatcher);
                    int color = Color.argb(255, red_mod, green_mod, blue_mod);
                    selectedColor = color;
                    preview.setBackgroundColor(color);
                    gradient.setImageBitmap(GradientFactory.createGradient(pickedColor, brightness.getProgress()));
                }
                return true;
            }
        });
        // setMax comes first so a starting brightness above the SeekBar default maximum of 100 is
        // not clamped.
        brightness.setMax(255);
        brightness.setProgress(maxRGB);
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags recolour; progress set by the text watcher is skipped, so typed
                // values are not overwritten by rounding.
                if (fromUser) {
                    int red_mod = Color.red(pickedColor);
                    int green_mod = Color.green(pickedColor);
                    int blue_mod = Color.blue(pickedColor);
                    // Example: pickedColor (255, 128, 0) at progress 100 gives (100, 50, 0), since
                    // 128 / 255 × 100 truncates to 50.
                    red_mod = (int) ((red_mod / 255.0) * progress);
                    green_mod = (int) ((green_mod / 255.0) * progress);
                    blue_mod = (int) ((blue_mod / 255.0) * progress);
                    //update rgb edittexts
                    red_et.removeTextChangedListener(RGBChangeTextWatcher);
                    green_et.removeTextChangedListener(RGBChangeTextWatcher);
                    blue_et.removeTextChangedListener(RGBChangeTextWatcher);
                    red_et.setText(String.valueOf(red_mod));
                    green_et.setText(String.valueOf(green_mod));
                    blue_et.setText(String.valueOf(blue_mod));
                    red_et.addTextChangedListener(RGBChangeTextWatcher);
                    green_et.addTextChangedListener(RGBChangeTextWatcher);
                    blue_et.addTextChangedListener(RGBChangeTextWatcher);
                    int color = Color.argb(255, red_mod, green_mod, blue_mod);
                    selectedColor = color;
                    preview.setBackgroundColor(color);
                }

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        TextView dismiss = dialog.findViewById(R.id.dialogDismissX);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button canceled = dialog.findViewById(R.id.color_cancel);
        canceled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button confirmed = dialog.findViewById(R.id.color_confirm);

        // Applies the picked colour to the slot button and the puzzle, then redraws the tiles.
        // Only a locked slot also writes it to settings.
        confirmed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slot.button.setBackgroundColor(selectedColor);
                slot.color = selectedColor;
                // Only locked slots write the colour to preferences; a random slot keeps "R". Both
                // show it in the puzzle view.
                if(slot.locked){
                    settings.setIslandColor(slot.index, String.valueOf(slot.color));
                }
                puzzle.setIslandColor(slot.index,selectedColor);
                refreshButtons();
                dialog.dismiss();
            }
        });
        // Shown whenever the activity is resumed, on top of the colour editor, without checking
        // dialogOpen.
        if(resumed) dialog.show();
    }
}
