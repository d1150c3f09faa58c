/*
 * Runs the main menu screen. onCreate loads the audio levels from SettingsStore, starts
 * MusicManager and wires the menu views. Each button either starts another activity through an
 * Intent or builds a popup Dialog for audio, community, general settings, import or language. The
 * popups share the popupDialog field and the dialogOpen and resumed flags: a popup is shown only
 * while the menu is resumed and no other popup is flagged open, and each dismiss listener clears
 * the flag. Popup changes are written straight to SettingsStore, and language and theme changes
 * recreate the activity, while onResume restarts music and may start a Timer that recolours the
 * share and rate headers until onPause cancels it.
 */
package com.synerel;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Menu activity built on ThemedActivity. Its fields hold the views that onResume and the timers
 * touch after setup, the audio levels loaded at creation, and the flags that gate popups and music
 * pausing across the lifecycle callbacks.
 */
public class MainMenuActivity extends ThemedActivity {

    /**
     * Kept as fields because onResume rewrites their header text and the flashing timer replaces
     * it with recoloured HTML on every tick.
     */
    TextView shareView;
    TextView rateView;
    /**
     * Header-flashing timer. onResume creates it only when the victory-star count is a non-zero
     * multiple of four; onPause cancels and nulls it, so it is null whenever no flashing is
     * running.
     */
    Timer timer;
    Button random9Button;
    Button random10Button;
    /**
     * The menu's own SBN text box. The tutorial button and both branches of the import dialog's
     * play button clear it.
     */
    EditText sbnEditText;
    ImageButton settingsButton;
    /**
     * Settings store created in onCreate and read or written by every popup; it must exist before
     * any listener here runs.
     */
    SettingsStore prefs;
    /**
     * Set just before a menu button starts another menu screen, so the onPause that follows leaves
     * the music playing; onResume resets it to false.
     */
    boolean navigatingAway = false;
    /**
     * Holds the popup built most recently. Dismiss buttons, the audio header timer and onDestroy
     * all reach the dialog through this field.
     */
    Dialog popupDialog = null;
    /**
     * True while a popup from this menu is showing: set just before show and cleared in each
     * popup's dismiss listener. A new popup is shown only while it is false.
     */
    volatile boolean dialogOpen = false;
    /**
     * True between onResume and onPause; popups are shown only while it is true, so a tap that
     * arrives while the menu is pausing builds a dialog but does not show it.
     */
    volatile boolean resumed = false;
    /**
     * Music level from 0 to 100 as loaded from prefs. Muting leaves it unchanged, so unmuting can
     * restore the slider and player to the same level.
     */
    int musicVolume = 100;
    boolean musicMuted = false;
    /**
     * Sound-effect level and mute flag, handled the same way as the music pair above but applied
     * to MusicManager's controller.
     */
    int sfxVolume = 100;
    boolean sfxMuted = false;
    /**
     * Language picked in the language dialog. It is reloaded from prefs each time that dialog
     * opens and applied only when OK is pressed.
     */
    Locale locale = Locale.getDefault();
    /**
     * Row in the language list that currently carries the check mark, so the next tap can strip
     * the mark from it.
     */
    TextView selectedLanguageView = null;

    /**
     * Starts the play screen with the given SBN as its only extra. A play screen recorded in
     * PlayStarBattleActivity.currentActivity is finished first, so the new one replaces it instead
     * of stacking on top.
     */
    private void startPlayActivity(String sbn) {
        Intent showIntent = new Intent(this, PlayStarBattleActivity.class);
        showIntent.putExtra("PLAY_STAR_BATTLE_SBN", sbn);
        if (PlayStarBattleActivity.currentActivity != null) {
            PlayStarBattleActivity.currentActivity.finish();
        }
        showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(showIntent);
    }

    public void initSettings() {
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        prefs = new SettingsStore(this);
        MusicManager.init(this, prefs);
        musicVolume = prefs.getBgmVolume();
        musicMuted = prefs.isBgmMuted();
        sfxVolume = prefs.getSfxVolume();
        sfxMuted = prefs.isSfxMuted();
        initSettings();
        setupButtons();
    }

    /**
     * Looks up each menu view and attaches its click listener. Most listeners play a random star
     * sound through MusicManager before acting; those that leave for another menu screen set
     * navigatingAway first so onPause keeps the music going.
     */
    private void setupButtons() {

        random9Button = findViewById(R.id.main_menu_random_9_b);
        random10Button = findViewById(R.id.main_menu_random_10_b);
        Button loadButton = findViewById(R.id.main_menu_load_sbn_b);

        sbnEditText = findViewById(R.id.main_menu_load_sbn_et);
        // Limits the box through NameInputFilters with 160 as the argument, the same filter the
        // import dialog puts on its own box.
        sbnEditText.setFilters(NameInputFilters.createNameFilters(160));

        settingsButton = findViewById(R.id.main_menu_settings_b);

        CheckBox includeCb = findViewById(R.id.main_menu_include_cb);

        final Button themeButton = findViewById(R.id.main_menu_theme_packs);

        // Opens the themes screen after the star sound, flagging navigatingAway so the music is
        // not paused by this activity's onPause.
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent showIntent = new Intent(MainMenuActivity.this, ThemesActivity.class);
                navigatingAway = true;
                showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(showIntent);
            }
        });

        // Each random button passes its own fixed SBN string to startPlayActivity, which hands it
        // to the play screen unchanged.
        random9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sbn = "992W228c_7YvkYmGKcf2mUB9cZmm";
                startPlayActivity(sbn);
            }
        });

        random10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sbn = "BB2W0YH0P2Xi3ACLtBkB88WGG0oBfTgJ3AiSvHc50";
                startPlayActivity(sbn);
            }
        });

        ImageButton importButton = findViewById(R.id.main_menu_import_b);
        // Opens the import popup, where pasted or typed puzzle text is parsed or checked against
        // unlock passcodes.
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                showImportDialog();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        final Button testGenerationButton = findViewById(R.id.test_generate_activity);
        testGenerationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Opens the challenge screen, flagging navigatingAway before startActivity like the other
        // screen-changing buttons.
        Button star_battle_challange = findViewById(R.id.star_battle_challange);
        star_battle_challange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent showIntent = new Intent(MainMenuActivity.this, StarBattleChallengeActivity.class);
                navigatingAway = true;
                showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(showIntent);
            }
        });

        Button main_menu_create_b = findViewById(R.id.explore_menu_create_b_mm);
        // Finishes an open editor recorded in CreateStarBattleActivity.activity, then opens the
        // editor with a fixed SBN under ARG_SBN, so only one editor instance is running.
        main_menu_create_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent showIntent = new Intent(MainMenuActivity.this, CreateStarBattleActivity.class);
                if (CreateStarBattleActivity.activity != null) {
                    CreateStarBattleActivity.activity.finish();
                }
                showIntent.putExtra("ARG_SBN", "992W000000000000000000000000");
                showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(showIntent);
            }
        });

        Button main_menu_archive_b = findViewById(R.id.main_menu_archive_b);
        // Opens the archive screen, flagging navigatingAway so the music continues across the
        // switch.
        main_menu_archive_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent showIntent = new Intent(MainMenuActivity.this, ArchiveActivity.class);
                navigatingAway = true;
                showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(showIntent);
            }
        });

        Button main_menu_explore_b = findViewById(R.id.main_menu_explore_b);
        // Opens the explore screen, flagging navigatingAway so the music continues across the
        // switch.
        main_menu_explore_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent showIntent = new Intent(MainMenuActivity.this, ExploreActivity.class);
                navigatingAway = true;
                showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(showIntent);
            }
        });

        // start tutorial
        Button tutorialButton = findViewById(R.id.main_menu_tutorial_b);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent showIntent = new Intent(MainMenuActivity.this, PlayStarBattleActivity.class);
                // Builds the INTENT_BUNDLE the play screen reads: single-SBN type with the
                // tutorial subtype, both clock times at zero, not favourited or complete, board
                // state included, the localized tutorial title, and the tutorial file
                // main_tutorial starting at chapter 1, subchapter 1.
                Bundle bundle = new Bundle();
                bundle.putString("PARM_ALL_STAR_BATTLE_TYPE", "VALUE_TYPE_SINGLE_SBN");
                bundle.putString("PARM_ALL_STAR_BATTLE_SUBTYPE", "VALUE_SUBTYPE_TUTORIAL");
                bundle.putLong("PARM_ALL_BEST_CLOCK_TIME", 0L);
                bundle.putLong("PARM_ALL_CURRENT_CLOCK_TIME", 0L);
                bundle.putBoolean("PARM_ALL_FAVORITED", false);
                bundle.putBoolean("PARM_ALL_GAME_COMPLETE", false);
                bundle.putString("PARM_ALL_GENERATOR", "");
                bundle.putBoolean("PARM_ALL_INCLUDE_BOARD_STATE", true);
                bundle.putString("PARM_ALL_TITLE", getResources().getString(R.string.tutorial));
                bundle.putString("PARM_ALL_SUBTITLE", "Star Battle Infinity");
                bundle.putString("PARM_SINGLE_SBN", "992WI5MZ4oAa0aH496WgTgOcxf82");
                bundle.putString("PARM_TUTORIAL_FILE_NAME", "main_tutorial");
                bundle.putInt("PARM_TUTORIAL_CHAPTER", 1);
                bundle.putInt("PARM_TUTORIAL_SUBCHAPTER", 1);
                showIntent.putExtra("INTENT_BUNDLE", bundle);
                // As in startPlayActivity, an existing play screen is finished so the tutorial
                // replaces it; the menu's SBN box is then cleared.
                if (PlayStarBattleActivity.currentActivity != null) {
                    PlayStarBattleActivity.currentActivity.finish();
                }
                sbnEditText.setText("");
                navigatingAway = true;
                showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(showIntent);
            }
        });

        Button community_b = findViewById(R.id.main_menu_community_b);
        // Opens the community popup with its open-link and copy-link buttons.
        community_b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                showCommunity();
            }
        });

        TextView main_menu_link_tv = findViewById(R.id.main_menu_link_tv);
        // Opens the forum address in whatever app handles ACTION_VIEW for it.
        main_menu_link_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent openLink = new Intent(Intent.ACTION_VIEW);
                openLink.setData(Uri.parse("https://community.example/forum"));
                startActivity(openLink);
            }
        });

        shareView = findViewById(R.id.main_menu_share_tv);
        // Copies the store listing address to the clipboard as plain text labelled URL and
        // confirms with a short toast; nothing is sent to another app.
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("URL", "https://play.google.com/store/apps/details?id=com.synerel");
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_url_copied_to_clip), Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        rateView = findViewById(R.id.main_menu_rate_tv);
        rateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                // The market URI is built from getPackageName at run time, so the link follows the
                // installed package id; ACTION_VIEW hands it to the store app.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);
            }
        });

        ImageButton audioButton = findViewById(R.id.main_menu_audio_b);
        // Opens the audio popup with its volume sliders, mute toggles and credit links.
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                showAudioSettings();
            }
        });
        ImageButton languageButton = findViewById(R.id.main_menu_language_b);
        // Opens the language popup; the choice takes effect only through its OK button.
        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                showLanguageDialog();
            }
        });
        // Same view id as settingsButton, so this listener replaces the empty one set earlier; a
        // view keeps only its last click listener.
        ImageButton generalSettingsButton = findViewById(R.id.main_menu_settings_b);
        generalSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                showGeneralSettings();
            }
        });
    }

    /**
     * Builds the audio popup: credit links, two sliders from 0 to 100, two mute toggles, and a
     * header that a private Timer recolours every 250 ms. Slider moves and mute taps save to prefs
     * at once and set the MusicManager player or controller volume live, and the dismiss listener
     * cancels the timer.
     */
    private void showAudioSettings() {
        // Local and final so both the dismiss listener and the scheduling call below reach the
        // same Timer.
        final Timer timerAudio = new Timer();

        popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.popup_audio_settings);
        // A transparent window background lets the layout's own shape show, and touching outside
        // the popup cancels it, which runs the dismiss listener.
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCanceledOnTouchOutside(true);
        final TextView headerTextView = popupDialog.findViewById(R.id.textViewPopupHeader);
        String symbol = getResources().getString(R.string.music_note);
        // The display_header format takes three arguments, the symbol, the title and the symbol
        // again, so the music note frames the title on both sides.
        headerTextView.setText(getResources().getString(R.string.display_header, symbol, getResources().getString(R.string.header_audio_settings), symbol));
        // soundclick
        TextView soundclick = popupDialog.findViewById(R.id.credits_contact_2_soundclick);
        // Each credit link is made clickable two ways: the HTML anchor with LinkMovementMethod,
        // and a click listener that plays the star sound and opens the same address with
        // ACTION_VIEW. The links after this one repeat the pattern with their own addresses.
        soundclick.setClickable(true);
        soundclick.setMovementMethod(LinkMovementMethod.getInstance());
        soundclick.setText(Html.fromHtml("<a href='https://music.example/soundclick'>SoundClick </a>"));
        soundclick.setTypeface(soundclick.getTypeface(), Typeface.ITALIC);
        soundclick.setPaintFlags(soundclick.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        soundclick.setTextColor(Color.WHITE);
        soundclick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent home = new Intent(Intent.ACTION_VIEW);
                home.setData(Uri.parse("https://music.example/soundclick"));
                startActivity(home);
            }
        });
        // bandcamp
        TextView bandcamp = popupDialog.findViewById(R.id.credits_contact_2_bandcamp);
        bandcamp.setClickable(true);
        bandcamp.setMovementMethod(LinkMovementMethod.getInstance());
        bandcamp.setText(Html.fromHtml("<a href='https://music.example/bandcamp'>Bandcamp</a>"));
        bandcamp.setTypeface(bandcamp.getTypeface(), Typeface.ITALIC);
        bandcamp.setPaintFlags(bandcamp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        bandcamp.setTextColor(Color.WHITE);
        bandcamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent home = new Intent(Intent.ACTION_VIEW);
                home.setData(Uri.parse("https://music.example/bandcamp"));
                startActivity(home);
            }
        });
        // youtube
        TextView youtube = popupDialog.findViewById(R.id.credits_contact_2_youtube);
        youtube.setClickable(true);
        youtube.setMovementMethod(LinkMovementMethod.getInstance());
        youtube.setText(Html.fromHtml("<a href='https://music.example/youtube'>YouTube </a>"));
        youtube.setTypeface(youtube.getTypeface(), Typeface.ITALIC);
        youtube.setPaintFlags(youtube.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        youtube.setTextColor(Color.WHITE);
        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent home = new Intent(Intent.ACTION_VIEW);
                home.setData(Uri.parse("https://music.example/youtube"));
                startActivity(home);
            }
        });
        // spotify
        TextView spotify = popupDialog.findViewById(R.id.credits_contact_2_spotify);
        spotify.setClickable(true);
        spotify.setMovementMethod(LinkMovementMethod.getInstance());
        spotify.setText(Html.fromHtml("<a href='https://music.example/spotify'>Spotify</a>"));
        spotify.setTypeface(spotify.getTypeface(), Typeface.ITALIC);
        spotify.setPaintFlags(spotify.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        spotify.setTextColor(Color.WHITE);
        spotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent home = new Intent(Intent.ACTION_VIEW);
                home.setData(Uri.parse("https://music.example/spotify"));
                startActivity(home);
            }
        });
        // email
        TextView email = popupDialog.findViewById(R.id.credits_contact_2_email);
        email.setClickable(true);
        email.setMovementMethod(LinkMovementMethod.getInstance());
        email.setText(Html.fromHtml("<a href=\"mailto:musician@mail.example\">Email </a>"));
        email.setTypeface(email.getTypeface(), Typeface.ITALIC);
        email.setPaintFlags(email.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        email.setTextColor(Color.WHITE);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                // Unlike the web links, this builds an ACTION_SENDTO mailto intent with empty
                // subject and body and wraps it in a chooser, so the user picks the mail app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "musician@mail.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, "Send email..."));
            }
        });
        // Dismissing clears the single-dialog flag and stops this dialog's colour timer. The timer
        // is local to this call, and this is the only place it is cancelled; onDestroy dismisses a
        // dialog still open.
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogOpen = false;
                timerAudio.cancel();
            }
        });
        // The X label closes the popup through dismiss, so the dismiss listener runs as it does
        // for an outside touch.
        TextView dismissX = popupDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        final TextView textViewMusicSetting = popupDialog.findViewById(R.id.textViewMusicVolume);
        final TextView textViewSFXSetting = popupDialog.findViewById(R.id.textViewSFXVolume);

        final SeekBar seekMusic = popupDialog.findViewById(R.id.seekBarMusicVolume);
        final SeekBar seekSFX = popupDialog.findViewById(R.id.seekBarSFXVolume);

        // Sliders run from 0 to 100 like the stored levels. Progress is set before the listeners
        // are attached, so these starting values neither save to prefs nor touch the player.
        seekMusic.setMax(100);
        seekMusic.setProgress(musicVolume);
        textViewMusicSetting.setText(getResources().getString(R.string.music_volume_col, musicVolume, getResources().getString(R.string.percent_symbol)));

        seekSFX.setMax(100);
        seekSFX.setProgress(sfxVolume);
        textViewSFXSetting.setText(getResources().getString(R.string.sfx_volume_col, sfxVolume, getResources().getString(R.string.percent_symbol)));

        seekMusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a drag by the user changes musicVolume and saves it; setProgress calls from
                // the mute button only relabel the slider.
                if (fromUser) {
                    musicVolume = progress;
                    prefs.setBgmVolume(musicVolume, musicMuted);
                }
                // The label shows progress, not musicVolume: after muting at 70, the label reads 0
                // while musicVolume still holds 70.
                textViewMusicSetting.setText(getResources().getString(R.string.music_volume_col, progress, getResources().getString(R.string.percent_symbol)));
                // The player volume comes from musicVolume, not from progress, and stays at 0
                // while the music is muted.
                int playerVolume = musicMuted ? 0 : musicVolume;
                MusicManager.getInstance().player.setVolume(PlayStarBattleActivity.toVolume(playerVolume), PlayStarBattleActivity.toVolume(playerVolume));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekSFX.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same rule as the music slider: only user drags change sfxVolume and save it
                // together with the current mute flag.
                if (fromUser) {
                    sfxVolume = progress;
                    prefs.setSfxVolume(sfxVolume, sfxMuted);
                }
                textViewSFXSetting.setText(getResources().getString(R.string.sfx_volume_col, progress, getResources().getString(R.string.percent_symbol)));
                // The controller takes a single volume value; it stays at 0 while sound effects
                // are muted.
                MusicManager.getInstance().controller.setVolume(PlayStarBattleActivity.toVolume(sfxMuted ? 0 : sfxVolume));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final ImageButton buttonMuteMusic = popupDialog.findViewById(R.id.imageButtonMuteMusic);
        buttonMuteMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the level and the new mute flag together; for example, muting at 70 stores
                // (70, true). Unmuting later moves the slider back to 70 and sets the player to
                // toVolume(70).
                musicMuted = !musicMuted;
                prefs.setBgmVolume(musicVolume, musicMuted);
                if (musicMuted) {
                    buttonMuteMusic.setImageResource(R.drawable.speaker_with_cancellation_stroke3);
                    // setProgress(0) fires onProgressChanged with fromUser false. That leaves
                    // musicVolume unchanged, and the player is already set to 0 as musicMuted is
                    // set.
                    seekMusic.setProgress(0);
                    MusicManager.getInstance().player.setVolume(0.0F, 0.0F);
                } else {
                    buttonMuteMusic.setImageResource(R.drawable.speaker_with_three_sound_waves3);
                    seekMusic.setProgress(musicVolume);
                    MusicManager.getInstance().player.setVolume(
                            PlayStarBattleActivity.toVolume(musicVolume), PlayStarBattleActivity.toVolume(musicVolume));
                }
            }
        });

        final ImageButton buttonMuteSFX = popupDialog.findViewById(R.id.imageButtonMuteSFX);
        buttonMuteSFX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the music toggle for sound effects: saves (sfxVolume, flag), moves the
                // slider to 0 or back to sfxVolume, and sets the controller to 0 or
                // toVolume(sfxVolume).
                sfxMuted = !sfxMuted;
                prefs.setSfxVolume(sfxVolume, sfxMuted);
                if (sfxMuted) {
                    buttonMuteSFX.setImageResource(R.drawable.speaker_with_cancellation_stroke3);
                    seekSFX.setProgress(0);
                    MusicManager.getInstance().controller.setVolume(0.0F);
                } else {
                    buttonMuteSFX.setImageResource(R.drawable.speaker_with_three_sound_waves3);
                    seekSFX.setProgress(sfxVolume);
                    MusicManager.getInstance().controller.setVolume(PlayStarBattleActivity.toVolume(sfxVolume));
                }
            }
        });

        // Starting icons follow the mute flags loaded in onCreate; the toggles above swap them on
        // each tap.
        buttonMuteMusic.setImageResource(musicMuted ? R.drawable.speaker_with_cancellation_stroke3 : R.drawable.speaker_with_three_sound_waves3);
        buttonMuteSFX.setImageResource(sfxMuted ? R.drawable.speaker_with_cancellation_stroke3 : R.drawable.speaker_with_three_sound_waves3);

        // Every 250 ms, starting at once, posts a header rebuild to the UI thread with a random
        // colour around the two music notes. The colour is three random bytes masked to 24 bits,
        // so red 18, green 52 and blue 86 give #123456. The isShowing check skips ticks while the
        // popup in popupDialog is not on screen.
        timerAudio.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (popupDialog != null && popupDialog.isShowing()) {
                            String rgb = String.format("#%06X", 0xFFFFFF & Color.argb(255, (int) (Math.random() * 256), (int) (Math.random() * 256), (int) (Math.random() * 256)));
                            String header = getResources().getString(R.string.header_audio_settings);
                            String symbol = getResources().getString(R.string.music_note);
                            String headerHtml = "<big><font color='" + rgb + "'>" + symbol + "</font></big> " + header + " <big><font color='" + rgb + "'>" + symbol + "</font></big>";
                            headerTextView.setText(Html.fromHtml(headerHtml));
                        }
                    }
                });
            }
        }, 0, 250);
        // Shown only when no other popup is flagged open and the menu is resumed; dialogOpen is
        // set first so a second tap cannot show another popup before this one is dismissed.
        if (!dialogOpen && resumed) {
            dialogOpen = true;
            popupDialog.show();
        }
    }

    /**
     * Builds the community popup. Three buttons open the forum, chat and store listing addresses
     * with ACTION_VIEW after the star sound; three copy buttons put the same addresses on the
     * clipboard with a toast. The header uses the star symbol from prefs.
     */
    private void showCommunity() {
        popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.popup_community);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCanceledOnTouchOutside(true);
        TextView textViewPopupHeader = popupDialog.findViewById(R.id.textViewPopupHeader);
        String symbol = prefs.getStarSymbol();
        textViewPopupHeader.setText(getResources().getString(R.string.display_header, symbol, getResources().getString(R.string.header_community), symbol));
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogOpen = false;
            }
        });
        TextView dismissX = popupDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        ImageButton reddit = popupDialog.findViewById(R.id.community_reddit_ib);
        reddit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent openLink = new Intent(Intent.ACTION_VIEW);
                openLink.setData(Uri.parse("https://community.example/forum"));
                startActivity(openLink);
            }
        });
        ImageButton discord = popupDialog.findViewById(R.id.community_discord_ib);
        discord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent openLink = new Intent(Intent.ACTION_VIEW);
                openLink.setData(Uri.parse("https://community.example/chat"));
                startActivity(openLink);
            }
        });
        ImageButton google = popupDialog.findViewById(R.id.community_google_ib);
        google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent openLink = new Intent(Intent.ACTION_VIEW);
                openLink.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.synerel"));
                startActivity(openLink);
            }
        });
        ImageButton copyDiscord = popupDialog.findViewById(R.id.community_copy_discord_ib);
        copyDiscord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy buttons play no sound; each stores its address as plain text labelled
                // url and confirms with a short toast.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("url", "https://community.example/chat");
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_url_copied_to_clip), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        ImageButton copyReddit = popupDialog.findViewById(R.id.community_copy_reddit_ib);
        copyReddit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("url", "https://community.example/forum");
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_url_copied_to_clip), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        ImageButton copyGoogle = popupDialog.findViewById(R.id.community_copy_google_ib);
        copyGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("url", "https://play.google.com/store/apps/details?id=com.synerel");
                clipboard.setPrimaryClip(clip);
                Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_url_copied_to_clip), Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        if (!dialogOpen && resumed) {
            dialogOpen = true;
            popupDialog.show();
        }
    }

    /**
     * Builds the settings popup from stored values. Each checkbox writes its new state to prefs as
     * soon as it changes, with no OK step, and its listener is attached after setChecked, so
     * loading the stored values does not write them back.
     */
    private void showGeneralSettings() {
        popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.popup_general_settings);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCanceledOnTouchOutside(true);
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogOpen = false;
            }
        });
        final TextView textViewPopupHeader = popupDialog.findViewById(R.id.textViewPopupHeader);
        String symbol = prefs.getStarSymbol();
        textViewPopupHeader.setText(getResources().getString(R.string.display_header, symbol, getResources().getString(R.string.header_settings_title), symbol));
        TextView dismissX = popupDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        // Checks the stored theme radio id in the group; the stored value is a view id, as saved
        // by onRadioButtonClicked.
        int themeRadioId = prefs.getThemeRadioId();
        ((RadioGroup) popupDialog.findViewById(R.id.radio_apptheme_group)).check(themeRadioId);

        final CheckBox differentStars = popupDialog.findViewById(R.id.checkBoxStarsAreHearts);
        differentStars.setChecked(prefs.isStarsAreHearts());

        final LinearLayout starsAreHearts = popupDialog.findViewById(R.id.stars_are_hearts_layout);
        differentStars.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // After saving, the star symbol is read back from prefs into
                // MainActivity.altStarMark, which onResume and the language dialog use, and the
                // header is redrawn so the change shows at once.
                prefs.setStarsAreHearts(isChecked);
                MainActivity.altStarMark = prefs.getStarSymbol();
                textViewPopupHeader.setText(getResources().getString(R.string.display_header, MainActivity.altStarMark, getResources().getString(R.string.header_settings_title), MainActivity.altStarMark));
            }
        });

        final CheckBox discoMadness = popupDialog.findViewById(R.id.checkBoxDiscoMadness);
        discoMadness.setChecked(prefs.isDiscoMadness());
        final LinearLayout discoMadnessLayout = popupDialog.findViewById(R.id.disco_madness_layout);
        // Unlike the passcode-gated rows, the disco row is always made visible.
        discoMadnessLayout.setVisibility(View.VISIBLE);
        discoMadness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setDiscoMadness(isChecked);
            }
        });

        final CheckBox screenShotMode = popupDialog.findViewById(R.id.checkBoxScreenShotMode);
        screenShotMode.setChecked(prefs.isScreenShotView());
        final LinearLayout screenShotLayout = popupDialog.findViewById(R.id.screen_shot_mode_layout);
        // The screenshot row is shown only when the passcodes contain UNLOCK_SCREEN_SHOT_MODE,
        // which the import dialog adds for the entry screenshotmode; otherwise the layout's own
        // visibility stays.
        boolean screenShotViewCapable = prefs.getPasscodes().contains("UNLOCK_SCREEN_SHOT_MODE");
        if (screenShotViewCapable) {
            screenShotLayout.setVisibility(View.VISIBLE);
        }
        screenShotMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setScreenShotView(isChecked);
            }
        });

        final TextView blackAndWhiteInverted = popupDialog.findViewById(R.id.textViewBlackAndWhiteModeInverted);
        final TextView blackAndWhiteMono = popupDialog.findViewById(R.id.textViewBlackAndWhiteModeMono);
        final CheckBox blackAndWhiteModeInverted = popupDialog.findViewById(R.id.checkBoxBlackAndWhiteModeInverted);
        // The inverted and mono sub-options, both checkbox and label, are enabled only while
        // black-and-white mode is stored as on.
        blackAndWhiteModeInverted.setEnabled(prefs.isPlayBlackAndWhiteMode());
        blackAndWhiteInverted.setEnabled(prefs.isPlayBlackAndWhiteMode());
        blackAndWhiteModeInverted.setChecked(prefs.isPlayBlackAndWhiteModeInverted());
        blackAndWhiteModeInverted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setPlayBlackAndWhiteModeInverted(isChecked);
            }
        });

        final CheckBox blackAndWhiteModeMono = popupDialog.findViewById(R.id.checkBoxBlackAndWhiteModeMono);
        blackAndWhiteModeMono.setEnabled(prefs.isPlayBlackAndWhiteMode());
        blackAndWhiteMono.setEnabled(prefs.isPlayBlackAndWhiteMode());
        blackAndWhiteModeMono.setChecked(prefs.isPlayBlackAndWhiteModeMono());
        blackAndWhiteModeMono.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setPlayBlackAndWhiteModeMono(isChecked);
            }
        });

        CheckBox blackAndWhiteMode = popupDialog.findViewById(R.id.checkBoxBlackAndWhiteMode);
        blackAndWhiteMode.setChecked(prefs.isPlayBlackAndWhiteMode());
        blackAndWhiteMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the main mode on or off enables or disables the four sub-option views;
                // their stored values are kept either way.
                prefs.setPlayBlackAndWhiteMode(isChecked);
                blackAndWhiteModeInverted.setEnabled(isChecked);
                blackAndWhiteModeMono.setEnabled(isChecked);
                blackAndWhiteInverted.setEnabled(isChecked);
                blackAndWhiteMono.setEnabled(isChecked);
            }
        });

        // The hearts row is shown only when that passcode is stored, and hidden otherwise.
        if (prefs.getPasscodes().contains("EASTER_EGG_3")) {
            starsAreHearts.setVisibility(View.VISIBLE);
        } else {
            starsAreHearts.setVisibility(View.GONE);
        }

        final CheckBox showNumbers = popupDialog.findViewById(R.id.checkBoxShowNumbers);
        showNumbers.setChecked(prefs.isPlayShowIslandNumbers());
        showNumbers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setPlayShowIslandNumbers(isChecked);
            }
        });

        final CheckBox swipeControls = popupDialog.findViewById(R.id.checkBoxSwipeControls);
        swipeControls.setChecked(prefs.isSwipeControls());
        swipeControls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setSwipeControls(isChecked);
            }
        });

        final CheckBox showThickIsland = popupDialog.findViewById(R.id.checkBoxShowThickIsland);
        showThickIsland.setChecked(prefs.isPlayThickIslandBorders());
        showThickIsland.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setPlayThickIslandBorders(isChecked);
            }
        });

        // The reroll and custom-colour controls are shown but disabled in this popup.
        ImageButton reroll = popupDialog.findViewById(R.id.buttonRerollColors);
        reroll.setEnabled(false);
        Button customColorsB = popupDialog.findViewById(R.id.customColorsB);
        customColorsB.setEnabled(false);
        TextView chromakeytv = popupDialog.findViewById(R.id.textViewCreateReroll);
        chromakeytv.setEnabled(false);

        // Same show gate as the other popups.
        if (!dialogOpen && resumed) {
            dialogOpen = true;
            popupDialog.show();
        }
    }

    /**
     * Builds the import popup. A text box, a paste button and an include-board-state checkbox feed
     * StarBattleImporter.parsePuzzleUrl. A parse that returns starts the play screen with an
     * imported-subtype bundle; a thrown exception treats the text as a possible passcode and
     * answers with a toast.
     */
    private void showImportDialog() {
        popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.popup_import_star_battle);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCanceledOnTouchOutside(true);
        final TextView textViewPopupHeader = popupDialog.findViewById(R.id.textViewPopupHeader);
        String symbol = prefs.getStarSymbol();
        textViewPopupHeader.setText(getResources().getString(R.string.display_header, symbol, getResources().getString(R.string.header_import_star_battle), symbol));
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogOpen = false;
            }
        });
        TextView dismissX = popupDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });
        final CheckBox includeBoardState = popupDialog.findViewById(R.id.checkBoxInclude);
        // Board state is included by default; the checkbox value is passed to the parser when Play
        // is pressed.
        includeBoardState.setChecked(true);
        // This local box shadows the sbnEditText field, so the menu's own box is reached below
        // through MainMenuActivity.this.sbnEditText.
        final EditText sbnEditText = popupDialog.findViewById(R.id.main_menu_load_sbn_et);
        sbnEditText.setFilters(NameInputFilters.createNameFilters(160));

        Button buttonPlayGame = popupDialog.findViewById(R.id.importPlayGameB);
        buttonPlayGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String sbn = sbnEditText.getText().toString();
                String author = getResources().getString(R.string.create_unknown_author);
                boolean include = includeBoardState.isChecked();
                boolean parsed = false;
                StarBattleImporter.PuzzleInfo result;
                // Any exception from the parser counts as not a puzzle; parsed becomes true only
                // when the call returns.
                try {
                    result = StarBattleImporter.parsePuzzleUrl(sbn, include, prefs);
                    parsed = true;
                } catch (Exception ignored) {
                    result = null;
                }
                String title;
                String code;
                // A returned result supplies code, title and author; when parsing returns null,
                // the title falls back to Imported Star Battle, the code to an empty string and
                // the author to the unknown-author text.
                if (result != null) {
                    code = result.code;
                    title = result.title;
                    author = result.author;
                } else {
                    title = "Imported Star Battle";
                    code = "";
                }

                if (parsed) {
                    Intent showIntent = new Intent(MainMenuActivity.this, PlayStarBattleActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("PARM_ALL_STAR_BATTLE_TYPE", "VALUE_TYPE_SINGLE_SBN");
                    bundle.putString("PARM_ALL_STAR_BATTLE_SUBTYPE", "VALUE_SUBTYPE_IMPORTED");
                    bundle.putLong("PARM_ALL_BEST_CLOCK_TIME", 0L);
                    bundle.putLong("PARM_ALL_CURRENT_CLOCK_TIME", 0L);
                    bundle.putBoolean("PARM_ALL_FAVORITED", false);
                    bundle.putBoolean("PARM_ALL_GAME_COMPLETE", false);
                    bundle.putString("PARM_ALL_GENERATOR", "");
                    bundle.putBoolean("PARM_ALL_INCLUDE_BOARD_STATE", true);
                    bundle.putString("PARM_ALL_TITLE", title);
                    // The author fills the subtitle slot that the tutorial bundle uses for its own
                    // subtitle.
                    bundle.putString("PARM_ALL_SUBTITLE", author);
                    bundle.putString("PARM_SINGLE_SBN", code);
                    showIntent.putExtra("INTENT_BUNDLE", bundle);

                    // As on the other play paths, an existing play screen is finished so the
                    // imported game replaces it.
                    if (PlayStarBattleActivity.currentActivity != null) {
                        PlayStarBattleActivity.currentActivity.finish();
                    }

                    MainMenuActivity.this.sbnEditText.setText("");
                    showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(showIntent);
                } else {
                    // not a puzzle: check for unlock passcodes
                    Toast toast;
                    // Checked in order: text accepted by SettingsStore.matchesCreatorName unlocks
                    // DAYDREAMS, the exact string screenshotmode unlocks screenshot mode, and
                    // anything else gets the import-failed toast.
                    if (SettingsStore.matchesCreatorName(sbn)) {
                        Set<String> passcodes = prefs.getPasscodes();
                        // The passcode is added and saved only when missing, so entering it again
                        // just repeats the toast without rewriting prefs.
                        if (!passcodes.contains("DAYDREAMS")) {
                            passcodes.add("DAYDREAMS");
                            prefs.setPasscodes(passcodes);
                        }
                        toast = Toast.makeText(getBaseContext(), "Daydreams theme unlocked", Toast.LENGTH_LONG);
                    } else if (!sbn.equals("screenshotmode")) {
                        toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_import_failed), Toast.LENGTH_SHORT);
                    } else {
                        Set<String> passcodes = prefs.getPasscodes();
                        if (!passcodes.contains("UNLOCK_SCREEN_SHOT_MODE")) {
                            passcodes.add("UNLOCK_SCREEN_SHOT_MODE");
                            prefs.setPasscodes(passcodes);
                        }
                        toast = Toast.makeText(getBaseContext(), "Screenshot Mode unlocked", Toast.LENGTH_LONG);
                    }
                    toast.show();
                    // The menu's box is cleared on this branch too, so it is empty after any Play
                    // press.
                    MainMenuActivity.this.sbnEditText.setText("");
                }
            }
        });

        Button buttonPaste = popupDialog.findViewById(R.id.importPasteB);
        buttonPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies only the first clip item's text into the popup's box; an empty clipboard
                // or an item with no text leaves the box unchanged.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence clipText = clip.getItemAt(0).getText();
                    if (clipText != null) {
                        sbnEditText.setText(clipText.toString());
                    }
                }
            }
        });

        // Same show gate as the other popups.
        if (!dialogOpen && resumed) {
            dialogOpen = true;
            popupDialog.show();
        }
    }

    /**
     * Lists MainActivity.supportedLanguages as tappable rows, marking the current language with a
     * check symbol. Taps only move the mark and update the locale field; OK saves the language,
     * makes it the default, updates the resource configuration and recreates the activity.
     */
    private void showLanguageDialog() {
        popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.setContentView(R.layout.popup_language_select);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCanceledOnTouchOutside(true);

        // Reloaded from prefs on each open, so a choice left without pressing OK is dropped.
        locale = new Locale(prefs.getLanguage());
        Paint checkPaint = new Paint();
        String checkMark = getResources().getString(R.string.symbol_globe);
        // fall back to the star symbol when the font has no globe glyph
        if (!androidx.core.graphics.PaintCompat.hasGlyph(checkPaint, checkMark)) {
            checkMark = MainActivity.altStarMark;
        }

        LinearLayout languages = popupDialog.findViewById(R.id.linearLayoutForLanguage);

        for (String candidate : MainActivity.supportedLanguages) {
            Locale lang = new Locale(candidate);
            TextView tv = new TextView(this);
            // Compares language codes only, so a stored en matches the candidate en whatever
            // region the default locale carries.
            Boolean currentLanguage = locale.getLanguage().equals(lang.getLanguage());
            if (currentLanguage) {
                selectedLanguageView = tv;
            }
            // Each name is shown in its own language through getDisplayLanguage(lang): de shows
            // Deutsch and fr shows français, with the mark and a space in front of the current
            // one.
            tv.setText(((currentLanguage ?  checkMark + " " : "") + lang.getDisplayLanguage(lang)));
            tv.setTextAppearance(this, R.style.sbi_language_tv);
            // Copied to a final local because checkMark may be reassigned above, and the anonymous
            // listener can capture only final or effectively final locals; lang and tv are held in
            // listener fields for each row.
            final String itemMark = checkMark;
            tv.setOnClickListener(new View.OnClickListener() {
                Locale itemLocale = lang;
                TextView itemView = tv;

                @Override
                public void onClick(View v) {
                    // Strips the mark by rewriting the old row from the current locale, then marks
                    // the tapped row. Switching from en to de sets the old row to English and the
                    // new one to the mark plus Deutsch.
                    selectedLanguageView.setText(locale.getDisplayLanguage(locale));
                    itemView.setText(itemMark + " " + itemLocale.getDisplayLanguage(itemLocale));
                    selectedLanguageView = itemView;
                    locale = itemLocale;
                }
            });
            languages.addView(tv);
        }

        final TextView textViewPopupHeader = popupDialog.findViewById(R.id.textViewPopupHeader);
        textViewPopupHeader.setText(getResources().getString(R.string.display_header, checkMark, getResources().getString(R.string.language), checkMark));
        popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogOpen = false;
            }
        });
        TextView dismissX = popupDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        Button buttonOk = popupDialog.findViewById(R.id.popupOKCANCELokB);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the language code, makes it the JVM default and pushes it into the base
                // context's resources, then recreates the activity so its layouts load strings in
                // the new language.
                popupDialog.dismiss();
                prefs.setLanguage(locale.getLanguage());
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(
                        config,
                        getBaseContext().getResources().getDisplayMetrics());
                recreate();
                // Computed from the default locale set just above, so choosing ar makes isLtr
                // false and choosing en makes it true.
                MainActivity.isLtr = androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
            }
        });

        if (!dialogOpen && resumed) {
            dialogOpen = true;
            popupDialog.show();
        }
    }

    /**
     * Stores the clicked view's id as the app theme and recreates the activity so it is rebuilt
     * with that setting. It is public with a single View parameter, the form a layout onClick
     * attribute requires.
     */
    public void onRadioButtonClicked(View view) {
        prefs.setAppTheme(view.getId());
        recreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (MusicManager.getInstance().player != null && !navigatingAway) {
            MusicManager.getInstance().player.pause();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        navigatingAway = false;
        MusicManager.getInstance().play(5);

        // share/rate headers; every fourth victory star their symbols flash in random colors
        String symbol = MainActivity.altStarMark;
        shareView.setText(getResources().getString(R.string.display_header, symbol, getResources().getString(R.string.header_share), symbol));
        rateView.setText(getResources().getString(R.string.display_header, symbol, getResources().getString(R.string.header_rate), symbol));
        int stars = prefs.getTotalVictoryStars();
        // The count must be non-zero and divisible by four: 8 stars start the timer, 6 do not, and
        // 0 is excluded even though 0 % 4 is 0.
        if (stars != 0 && (stars % 4 == 0)) {
            timer = new Timer();
            // Ticks every 250 ms from the start, posting each header rebuild to the UI thread
            // because the Timer runs its tasks on a background thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        // Read when each tick builds its Runnable, on the timer thread, so a
                        // change to the hearts setting shows from the next tick and picks the
                        // heart or spark mark.
                        boolean starsAreHearts = prefs.isStarsAreHearts();
                        @Override
                        public void run() {
                            String rgb = String.format("#%06X", 0xFFFFFF & Color.argb(255, (int) (Math.random() * 256), (int) (Math.random() * 256), (int) (Math.random() * 256)));
                            String shareHeader = getResources().getString(R.string.header_share);
                            String rateHeader = getResources().getString(R.string.header_rate);
                            String star = starsAreHearts ? MainActivity.heartMark : MainActivity.sparkMark;
                            String shareHeaderHtml = "<big><font color='" + rgb + "'>" + star + "</font></big> " + shareHeader + " <big><font color='" + rgb + "'>" + star + "</font></big>";
                            String rateHeaderHtml = "<big><font color='" + rgb + "'>" + star + "</font></big> " + rateHeader + " <big><font color='" + rgb + "'>" + star + "</font></big>";
                            shareView.setText(Html.fromHtml(shareHeaderHtml));
                            rateView.setText(Html.fromHtml(rateHeaderHtml));
                        }
                    });
                }
            }, 0, 250);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        GameState.getInstance().setScreenName(MainMenuActivity.class.getName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveLastScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still open goes with the menu; its dismiss listener stops the audio dialog's
        // colour timer.
        if (popupDialog != null) {
            popupDialog.dismiss();
        }
    }

    /**
     * Writes the simple class name MainMenuActivity under ACTIVITY_NAME in the shared state
     * preferences file; apply saves in the background, so onStop does not wait on the disk.
     */
    private void saveLastScreen() {
        GameState.getInstance();
        SharedPreferences settings = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.STAR_BATTLE_STATE", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ACTIVITY_NAME", MainMenuActivity.class.getSimpleName());
        editor.apply();
    }
}
