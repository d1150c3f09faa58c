/*
 * Runs one Star Battle board inside an Android activity as a single game, an entry of a list, a
 * challenge or a tutorial, and builds the toolbar actions and popup dialogs around the PuzzleView
 * that GamePanel supplies. onCreate reads the launch intent (saved state, a raw SBN extra or a
 * bundle), loads the puzzle and records it as played. The board then calls back into this
 * activity: onCellTap plays sounds, onScore stops the clock and records the solve, and onReset
 * opens the matching victory or challenge dialog. A java.util.Timer redraws the clock every 100 ms
 * from startTime until endTime is set, and onResume and onPause restart, stop and persist that
 * clock. State is stored in several SharedPreferences files: the activity state, a pipe-separated
 * record per SBN, a favorites set, theme completion counts and a '#'-separated statistics string
 * per challenge.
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
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import solver.facade.SolverFacade;

/**
 * Plays an SBN either as a tutorial or as a normal game.
 */
public class PlayStarBattleActivity extends ThemedActivity implements GameListener {

	// Stored data to reuse
	private String starBattleType        = "VALUE_TYPE_SINGLE_SBN";
	/**
	 * The type selects how updateTitleViews, onReset and restoreFromBundle treat the game: single,
	 * multi or challenge. The subtype marks tutorial and imported games for onResume,
	 * applyPlayedSbn and saveState. Both are compared as plain strings, so a value that matches no
	 * case falls into the default branches.
	 */
	private String starBattleSubtype     = "VALUE_SUBTYPE_UNKNOWN";
	/**
	 * Clock value in milliseconds that is shown and persisted for the current board. refreshClock
	 * recomputes it from startTime while the game runs. onResume rebuilds startTime from it, so
	 * the clock carries on after a pause.
	 */
	private Long currentClockTime 		 = 0L;
    /**
     * Best solve time in milliseconds, taken from field 7 of the played record. It is 0 when the
     * board was never solved, and onScore treats 0 as a first solve that earns a victory star.
     */
    private Long bestClockTime    		 = 0L;
    /**
     * Set by onScore, or by onCreate when the board is already solved. While it is true the clock
     * stays frozen, and saveState clears the in-progress fields of the played record.
     */
    private Boolean gameComplete	 	 = false;
    /**
     * Read by applyPendingCleanup at the end of onCreate, which stops the clock and clears the
     * flag when it is set.
     */
    private Boolean pendingCleanup	 	 = false;
    /**
     * Generator, size and difficulty of a challenge, passed to the canned challenge loader by
     * startNextChallenge. sizeCode must parse as an int there.
     */
    private String generator			 = "";
    private String sizeCode				 = "";
    private String difficultyCode		 = "";
    /**
     * Mirrors whether the current board's short SBN is in the favorites set. The favorite button
     * uses it to choose between opening the save dialog and removing the favorite.
     */
    private Boolean favorited           = false;
    private Boolean includeBoardState	 = true;
    /**
     * The author is kept in subtitle. When the SBN was played before, applyPlayedSbn overwrites
     * title and subtitle with fields 3 and 4 of the stored record.
     */
    private String title 				 = "";
    private String subtitle 			 = "";
    private String superTitle			 = "";
    /**
     * True for games played from a list. It drives the next and previous arrows, the supertitle
     * and the numbered heading.
     */
    private boolean multiGameType   	 = false;
    /**
     * The SBN loaded by onCreate. saveState replaces it with the full serialization including
     * stars and marks, so a resumed game reopens with its board state.
     */
    private String singleSbn    		 = "";
    /**
     * List file name. A name containing endless_sea picks music track 3 in onResume. A non-empty
     * name makes a first solve increment the theme's completion count in updatePlayedRecord.
     */
    private String multiFileName 		 = "";
    /**
     * Position in multiGameSbns. goToNextGame and goToPrevGame clamp it to 0..length-1.
     */
    private int multiIndex      		 = 0;
    /**
     * Parallel arrays: entry i of the titles and authors belongs to SBN i. They are persisted as
     * '|'-joined strings, so no entry may contain '|' itself, or it would split into two entries
     * on restore.
     */
    private String[] multiGameSbns 		 = new String[0];
    private String[] multiGameTitles 	 = new String[0];
    private String[] multiGameAuthors 	 = new String[0];
    /**
     * Key under which this challenge's statistics string is stored in the challenge statistics
     * preferences.
     */
    private String challengeId			 = "";
    /**
     * File name and position handed to TutorialPlayer in onResume. saveState refreshes the chapter
     * and subchapter from the controller.
     */
    private String tutorialFileName		 = "main_tutorial";
    private int tutorialChapter			 = 1;
    private int tutorialSubchapter		 = 1;
    /**
     * Best time before the latest solve. onScore copies bestClockTime here before updating it, so
     * the victory dialogs can show '(+1)' for a first solve (0) and compare the new time against
     * the old record.
     */
    private Long previousBestTime		 = 0L;

	// Activity, game panel and board
	@SuppressLint("StaticFieldLeak")
	public static Activity currentActivity;
	/**
	 * Panel that hosts the board. initGamePanel hands it this activity and takes the board from
	 * its screen manager.
	 */
	GamePanel gamePanel;
	/**
	 * Board view taken from the GamePanel in initGamePanel. Every board read or write in this
	 * class goes through it, so initGamePanel must run before any of them.
	 */
	PuzzleView sceneBoard;
	
	// Music track resources
	int[] musicTracks = new int[5];
	
	/**
	 * Header views bound in bindViews. The victory dialogs copy the text of titleView and
	 * authorView.
	 */
	private TextView titleView, authorView, timerView, supertitleView;
	/**
	 * Title shown in the screenshot-mode header; tapping it toggles screenshot mode on and off.
	 */
	TextView sTitleView;
	/**
	 * The 36 views of the challenge results dialog. Indices 0-31 line up with achievedFlags, so a
	 * set flag highlights the view at the same index; 32-35 hold the completion count, the header,
	 * the challenge id and the solve time.
	 */
	TextView[] statViews;

	// Top Row
	private ImageButton helpButton, homeButton, settingsButton, musicButton, nextButton, prevButton;
	// Action Buttons
	private ImageButton undoButton, redoButton, clearButton, shareButton, favoriteButton, highlightButton, hintButton;

	/**
	 * Layouts swapped by setHeaderVisibility. The first three are the normal controls; the last
	 * two, together with specialReturnView, form the screenshot header.
	 */
	LinearLayout upperRegion, mainButtonPanel, nextPrevLayout, specialHeader, specialRulesLayout;
	TextView specialReturnView;
	
	/**
	 * Copy-to-clipboard controls. The checkbox decides whether the copied SBN includes the stars
	 * and marks.
	 */
	private ImageButton copySbnButton;
    private CheckBox copySbnCheck;
    private ImageButton copySbnInfoButton;

	
	// Timer
    volatile long startTime = 0;
    /**
     * startTime and endTime are epoch milliseconds and elapsedTime is a duration. They are
     * volatile because onScore and the timer callbacks can run on different threads. endTime stays
     * 0 while the game runs; the clock task cancels itself once endTime is set.
     */
    volatile long endTime = 0;
    volatile long elapsedTime = 0;
    /**
     * The repeating clock. startClockUpdates cancels any previous instance before creating a new
     * one, so only the newest task redraws timerView.
     */
    Timer clockTimer;

    /**
     * Guards against stacking popups: the show paths check it and set it, and each dismiss
     * listener clears it.
     */
    volatile boolean dialogShowing = false;
	
    // Tutorial Controller (Only used if the SBN is a tutorial)
    TutorialPlayer tutorialController;
	
	// Storage of the challenge statistics.
    SharedPreferences challengeStatsPrefs;

	/**
	 * Filled by updateChallengeStats for the challenge dialog. totalPlayTime covers all
	 * challenges, challengePlayTime is this challenge's count times its average, and
	 * totalStarsEarned is the victory star counter that is also saved in settings.
	 */
	long totalPlayTime = 0;
	long challengePlayTime = 0;
	int totalStarsEarned = 0;

    
	// Audio settings
	int musicVolume = 100;
	/**
	 * Audio settings read from SettingsStore in onCreate and changed in the audio dialog. Volumes
	 * are percentages from 0 to 100, which toVolume converts.
	 */
	boolean musicMuted = false;
	int sfxVolume = 100;
	boolean sfxMuted = false;
	
	// Canned Challenge Loader
	CannedChallengeLoader challengeLoader = new CannedChallengeLoader(this);
	/**
	 * Set only when the activity resumes from saved state. In that case onBackPressed starts the
	 * main menu explicitly instead of using the default back behavior.
	 */
	boolean fromMenu = false;

	// Settings
	SettingsStore settings;
	
	// Color Picker
	int pickedColor = -1;
	/**
	 * pickedArgb is the color the picker's Confirm button applies, i.e. the RGB values shown in
	 * the fields. pickedColor is the full-brightness hue behind the wheel and the gradient. Both
	 * start at -1 until a picker sets them.
	 */
	int pickedArgb = -1;

	/**
	 * Lets the first tap on the favorite comment field clear it once per dialog; the dismiss
	 * listener resets it.
	 */
	private boolean favoriteCommentEdited = false;

	// Dialog
	Dialog currentDialog = null;
	
	/**
	 * True between onResume and onPause. Dialogs are only shown while it is true, so no window is
	 * shown for a paused activity.
	 */
	volatile boolean activityResumed = false;

	// Average Stats
	long averageAllTime;
	/**
	 * Averages in milliseconds over all completions, over the ten best times and over the ten most
	 * recent times.
	 */
	long averageBestTime;
	long averageLastTime;
	
	// Best Times Stats
	long[] bestTimes;

    // Last Times Stats
    Long[] lastTimes;
    /**
     * The last ten times sorted ascending, with empty slots (<= 0) replaced by Long.MAX_VALUE so
     * they sort last. updateChallengeStats uses it to find the rank of a new time.
     */
    List<Long> sortedTimes;
	
	// Rank Stats
    List<TimedEvent> rankedTimes;
    
	// Streak Stats
	long[] streakTimes;
	
	// Achievement Stats
	boolean[] achievedFlags;
	
	// Improvement Stats
	long[] improvements;

	// Achieved Views
	List<TextView> achievedViews;
	/**
	 * Plain text of each highlighted view, captured before highlighting. Each timer tick rebuilds
	 * the view from this text, so the star marks do not pile up.
	 */
	List<String> achievedTexts;
	
	// Challenge
	String challengeStatsText;
	
	/**
	 * challengesComplete counts completions of all challenges and is stored under
	 * TOTAL_CHALLENGES_COMPLETE. challengeCount counts this challenge's completions and comes from
	 * field 0 of its statistics string.
	 */
	Integer challengesComplete;
	Integer challengeCount;

    /**
     * Initial creation of the Activity's content and view elements.
     *
     * @param savedInstanceState  The bundle used to restore the Activity to a previous state.
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Static handle to the newest instance, readable from other classes; each new instance
        // overwrites it.
        currentActivity = this;

        // Initialization, bind(), and listener elements
        settings = new SettingsStore(this);
        MusicManager.init(this, settings);
        // These values seed the seek bars and mute icons of the audio dialog. totalStarsEarned
        // starts from settings, and restoreSavedState may replace it with the value saved in the
        // activity state.
        musicVolume = settings.getBgmVolume();
        musicMuted = settings.isBgmMuted();
        sfxVolume = settings.getSfxVolume();
        sfxMuted = settings.isSfxMuted();
        totalStarsEarned = settings.getTotalVictoryStars();

        // Record the screen size
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the passed object in place; the pixel size is stored in GameLimits'
        // static fields for use elsewhere.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GameLimits.defaultWidth = metrics.widthPixels;
        GameLimits.defaultHeight = metrics.heightPixels;

        // setContentView must come before bindViews, because every findViewById there searches
        // this layout.
        setContentView(com.synerel.R.layout.activity_play_star_battle2);
        bindViews();
        // Only slots 3 and 4 of the track array are filled here; slots 0-2 keep 0.
        musicTracks[3] = com.synerel.R.raw.untitled_39;

        musicTracks[4] = com.synerel.R.raw.lost_ocean_v13;

        // Restore the state of the game.  Start from scratch if nothing else is known.
        boolean actionLoadGame = false;
		Intent intent = getIntent();
        // Stays empty when the intent carries no extras. An empty key matches no case below, so
        // singleSbn stays empty as well.
        String parameterKeyName = "";

        // If there are extra parameters (likely), read them.
        if (intent.getExtras() != null && intent.getExtras().keySet() != null) {
            // Only the first extra key is used.
            Object[] keySetList = intent.getExtras().keySet().toArray();
            // Only the first key of the extras decides the launch mode, so the intent should carry
            // a single extra.
            parameterKeyName = (String)keySetList[0];
        }

        // Process Parameter Key.
        switch(parameterKeyName) {
			// Resume path: restores every field from the activity-state preferences, then parses
			// the challenge statistics if the game is a challenge. actionLoadGame keeps
			// applyPlayedSbn from running afterwards, because it would reset the restored clock
			// and best time.
			case "INTENT_RESUME":
				restoreSavedState();
                loadChallengeIfNeeded();
				fromMenu = true;
				actionLoadGame = true;
				break;

			// Both keys take the SBN from the PLAY_STAR_BATTLE_SBN extra. All other fields keep
			// their initializer defaults, which describe a single SBN game.
			case "PLAY_STAR_BATTLE_PRELOADED_MAPS":
			case "PLAY_STAR_BATTLE_SBN":
				singleSbn = intent.getStringExtra("PLAY_STAR_BATTLE_SBN");
				break;

			case "INTENT_BUNDLE":
				// The bundle carries the type, titles and clock values and, for lists, the
				// parallel SBN, title and author arrays. restoreFromBundle keeps the current value
				// of any field whose key is missing.
				Bundle gameBundle = intent.getBundleExtra("INTENT_BUNDLE");
				assert gameBundle != null;
				restoreFromBundle(gameBundle);
                loadChallengeIfNeeded();
				break;
		}


		// initGamePanel sets sceneBoard, which every following step uses.
		initGamePanel();
		updateNavVisibility();

		sceneBoard.loadPuzzle(singleSbn, 100);

        // A board whose short serialization equals this fixed string switches the star symbol to
        // hearts, both on the board and in the saved settings, and a toast tells the user.
        if (sceneBoard.serialize(false).equals("BB2W8Wm0jCothUpzthUAs3Ga49jFIC2810b8D83Gb")) {
            sceneBoard.setStarsAreHearts(true);
            settings.setStarsAreHearts(true);
			Toast.makeText(getBaseContext(), getResources().getString(com.synerel.R.string.toast_stars_are_hearts), Toast.LENGTH_LONG).show();
        }

        // altStarMark is a static symbol shared with refreshClock and the favorite dialog header.
        // It is read after the hearts check above so it reflects that setting.
        MainActivity.altStarMark = settings.getStarSymbol();

        // A title containing 'brown' in any letter case makes the board load an empty saved state.
        if (title.toLowerCase().contains("brown")) {
            sceneBoard.loadSavedState("");
        }
        // Check to see if the game has been completed; lock buttons if so.
        if (gameComplete || sceneBoard.isSolved()) {
            // Either a restored completion flag or a board that is already solved counts as
            // complete. The board's startTimer is called, the activity clock stops, and the
            // favorite icon is set from the stored favorites.
            gameComplete = true;
            sceneBoard.startTimer();
            stopClockUpdates();

            // Update flags
            SharedPreferences detailsMap = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", 0);

            // The favorites set holds short serializations without board state, so this lookup
            // uses serialize(false), as saveFavorite and removeFavorite do.
            Set<String> favoriteList = detailsMap.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", new LinkedHashSet<String>());
            if (favoriteList.contains(sceneBoard.serialize(false))) {
                favoriteButton.setImageResource(getFavoriteOnIcon());
                favorited = true;
            } else {
                favoriteButton.setImageResource(getFavoriteOffIcon());
                favorited = false;
            }
        }

        // Track the played games
        if (!actionLoadGame && !gameComplete)
            applyPlayedSbn(sceneBoard.serialize(false));

        // Runs after the puzzle is loaded, so the board's startTimer call and the clock stop act
        // on the new board.
        applyPendingCleanup();

        // The title views are filled last because applyPlayedSbn may have replaced title and
        // subtitle from the played record.
        updateTitleViews();
	}
	
	/**
	 * Gets the special list of icons that changes if using the heart theme.
	 * 
	 * @return int representing the icon id.
	 */
	private int getFavoriteOnIcon() {
		// Reads the setting on every call, so the icon follows a hearts toggle made in the
		// settings dialog.
		if (settings.isStarsAreHearts())
			return com.synerel.R.drawable.cool_heart_fav_100;
		else
			return com.synerel.R.drawable.cool_star_100__fav_h;
	}

	/**
	 * Gets the special list of icons that changes if using the heart theme.
	 *
	 * @return int representing the icon id.
	 */
	private int getFavoriteOffIcon() {
		if (settings.isStarsAreHearts())
			return com.synerel.R.drawable.cool_heart_100;
		else
			return com.synerel.R.drawable.cool_star_100_h;
	}

	/**
	 * Gets the comment saved with the current SBN when it was favorited.
	 *
	 * @return the saved comment, or an empty string.
	 */
	private String getFavoriteComment() {
		// Played records are keyed by the short SBN and hold '|'-separated fields; field 6 is the
		// comment that saveFavorite writes. The -1 limit keeps trailing empty fields, so 'a|b||'
		// yields four entries instead of two.
		SharedPreferences detailsMap = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", 0);
		String SBN = sceneBoard.serialize(false);
		if (detailsMap.contains(SBN)) {
			String firstLine = detailsMap.getString(SBN, "");
			assert firstLine != null;
			return firstLine.split("\\|", -1)[6];
		}
		return "";
	}
	
	/**
	 * Binds every header, toolbar and screenshot-mode view and attaches their listeners. It reads
	 * settings for the highlight icon and the screenshot mode, so settings must exist before it
	 * runs. sceneBoard is only used inside the listeners, which fire after initGamePanel has run.
	 */
	void bindViews() {
		titleView = findViewById(com.synerel.R.id.title_TV);
		supertitleView = findViewById(com.synerel.R.id.supertitle_TV);
		authorView = findViewById(com.synerel.R.id.author_TV);
		timerView = findViewById(com.synerel.R.id.timer_TV);

		// Top Row
		helpButton = findViewById(com.synerel.R.id.help_IB);
		homeButton = findViewById(com.synerel.R.id.home_IB);
		settingsButton = findViewById(com.synerel.R.id.settings_IB);
		musicButton = findViewById(com.synerel.R.id.music_IB);
		nextButton = findViewById(com.synerel.R.id.next_IB);
		prevButton = findViewById(com.synerel.R.id.prev_IB);

		// Action Buttons
		undoButton = findViewById(com.synerel.R.id.undo_IB);
		redoButton = findViewById(com.synerel.R.id.redo_IB);
		clearButton = findViewById(com.synerel.R.id.clear_IB);

		shareButton = findViewById(com.synerel.R.id.share_IB);
        favoriteButton = findViewById(com.synerel.R.id.favorite_IB);
		highlightButton = findViewById(com.synerel.R.id.highlight_IB);
		hintButton = findViewById(com.synerel.R.id.hint_IB);

		copySbnButton = findViewById(com.synerel.R.id.copySBN_IB);
		copySbnCheck = findViewById(com.synerel.R.id.copySBN_CB);
		copySbnInfoButton = findViewById(com.synerel.R.id.copySBNinfo_IB);

		// Opens the share dialog, which shows the SBN text and can copy an encoded link.
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showShareDialog();
			}});
		
		musicButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAudioSettings();
			}});
		
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showGeneralSettings();
			}});
		
	    favoriteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Adding goes through the comment dialog, whose Save button sets the flag.
				// Removing happens at once: the flag and icon change first, then the favorites set
				// is updated.
				if (!favorited) {
					showFavoriteDialog();
				} else {
					favorited = false;
                    favoriteButton.setImageResource(getFavoriteOffIcon());
                    removeFavorite();
					Toast.makeText(getBaseContext(), getResources().getString(com.synerel.R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
				}
			}});
        // The highlight icon is drawn from the text and highlight colors. It is redrawn wherever
        // those colors or the heart setting change.
        highlightButton.setImageDrawable(new BitmapDrawable(getResources(), PuzzleRenderer.createStarIcon(settings.getDefaultTextColor(), settings.getHighlightColor(), settings.isStarsAreHearts())));
		highlightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cycles the highlight index 0, 1, 2, 3, 0: for example 3 becomes 4 and wraps to
				// 0. The index is saved, passed to the engine as its default value, and the board
				// recolors.
				int i = settings.getHighlightSelectedIndex();
				i++;
				if (i > 3)
					i = 0;
                settings.setHighlightSelectedIndex(i);
				sceneBoard.getEngine().setDefaultValue(i);
                sceneBoard.refreshColors();
                highlightButton.setImageDrawable(new BitmapDrawable(getResources(), PuzzleRenderer.createStarIcon(settings.getDefaultTextColor(), settings.getHighlightColor(), settings.isStarsAreHearts())));
			}});
		
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHelp();
			}});

		copySbnButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checkbox decides whether stars and marks go into the copied serialization.
				boolean alsoBS = copySbnCheck.isChecked();
				String SBN = sceneBoard.serialize(alsoBS);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("SBN", SBN);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getBaseContext(), getResources().getString(com.synerel.R.string.toast_sbn_saved_to_clip), Toast.LENGTH_SHORT).show();
			}});

		copySbnInfoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String info = "Saves the Star Battle Notation for this board " +
                    "to the clipboard so that this board can be shared. " +
                    "Check \"Include BoardState\" to include your Stars and Nots.";
				Toast.makeText(getBaseContext(), info, Toast.LENGTH_LONG).show();
			}});

		// Home button PopUp
		homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No confirmation is needed when leaving loses nothing: an empty board, a solved
				// board or a tutorial.
				if (sceneBoard.countFilled() == 0 || sceneBoard.isSolved() || isTutorial()) {
					returnToMainMenu();
					return; }

				// Let the user know that the current game will be abandoned.
				currentDialog = new Dialog(PlayStarBattleActivity.this);
		        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        currentDialog.setContentView(com.synerel.R.layout.popup_okcancel);
		        currentDialog.setTitle("");
		        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		        currentDialog.setCanceledOnTouchOutside(true);

		        TextView popupOKCANCELHeaderTV = currentDialog.findViewById(com.synerel.R.id.popupOKCANCELHeaderTV);
		        // The header shows the heart or the star mark on both sides of the title,
		        // depending on the setting.
		        String starSymbol = (settings.isStarsAreHearts()) ? MainActivity.heartMark : MainActivity.starMark;
		        popupOKCANCELHeaderTV.setText(getResources().getString(com.synerel.R.string.display_header, starSymbol, getResources().getString(com.synerel.R.string.header_game_in_progress), starSymbol));

		        TextView popupOKCANCELMessageTV = currentDialog.findViewById(com.synerel.R.id.popupOKCANCELMessageTV);
		        popupOKCANCELMessageTV.setText(getResources().getString(com.synerel.R.string.navigate_away));

		        Button popupOKCANCELokB = currentDialog.findViewById(com.synerel.R.id.popupOKCANCELokB);
		        // Dismisses before navigating, so dialogShowing is cleared by the dismiss listener
		        // before the activity finishes.
		        popupOKCANCELokB.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	currentDialog.dismiss();
		            	returnToMainMenu();
		            }
		        });

		        // Clears the guard on every way of closing: OK, X, Cancel or a touch outside.
		        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						dialogShowing = false;
					}});

		        // Make the X button dismiss the small dialog.
                TextView dismissX = currentDialog.findViewById(com.synerel.R.id.dialogDismissX);
                dismissX.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                 	   	currentDialog.dismiss();
                    }});

		        // Make the cB button dismiss the small dialog.
		        Button cancelButton = currentDialog.findViewById(com.synerel.R.id.popuoOKCANCELcB);
		        cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						currentDialog.dismiss(); }});

		        // Show the dialog only when the activity is resumed.
		        if (activityResumed && !dialogShowing) {
	                dialogShowing = true;
	   		        currentDialog.show();}
			}});
		
		// Next button PopUp
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the same rule as the home button; a confirmed jump loads the next list
				// entry through goToNextGame.
				if (sceneBoard.countFilled() == 0 || sceneBoard.isSolved() || isTutorial()) {
                    goToNextGame();
					return; }

				// Let the user know that the current game will be abandoned.
				currentDialog = new Dialog(PlayStarBattleActivity.this);
		        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        currentDialog.setContentView(com.synerel.R.layout.popup_okcancel);
		        currentDialog.setTitle("");
		        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		        currentDialog.setCanceledOnTouchOutside(true);

		        TextView popupOKCANCELHeaderTV = currentDialog.findViewById(com.synerel.R.id.popupOKCANCELHeaderTV);
		        String starSymbol = (settings.isStarsAreHearts()) ? MainActivity.heartMark : MainActivity.starMark;
		        popupOKCANCELHeaderTV.setText(getResources().getString(com.synerel.R.string.display_header, starSymbol, getResources().getString(com.synerel.R.string.header_game_in_progress), starSymbol));

		        TextView popupOKCANCELMessageTV = currentDialog.findViewById(com.synerel.R.id.popupOKCANCELMessageTV);
		        popupOKCANCELMessageTV.setText(getResources().getString(com.synerel.R.string.navigate_away));

		        Button popupOKCANCELokB = currentDialog.findViewById(com.synerel.R.id.popupOKCANCELokB);
		        popupOKCANCELokB.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
                        // Loads the next game first and dismisses afterwards; the dismiss listener
                        // then clears dialogShowing.
                        goToNextGame();
		            	currentDialog.dismiss();
		            }
		        });
		        
		        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						dialogShowing = false;
					}});
		        
		        // Make the X button dismiss the small dialog.
                TextView dismissX = currentDialog.findViewById(com.synerel.R.id.dialogDismissX);
                dismissX.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                 	   	currentDialog.dismiss();
                    }});
		        
		        // Make the cB button dismiss the small dialog.
		        Button cancelButton = currentDialog.findViewById(com.synerel.R.id.popuoOKCANCELcB);
		        cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						currentDialog.dismiss(); }});
		        
		        // Show the dialog only when the activity is resumed.
		        if (activityResumed && !dialogShowing) {
	                dialogShowing = true;
	   		        currentDialog.show();}
			}});
		
		// Previous Button PopUp
		prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlike next and home, only an empty board skips the confirmation here; a solved
				// board or a tutorial still asks.
				if (sceneBoard.countFilled() == 0) {
                    goToPrevGame();
					return; }

				// Let the user know that the current game will be abandoned.
				currentDialog = new Dialog(PlayStarBattleActivity.this);
		        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        currentDialog.setContentView(com.synerel.R.layout.popup_okcancel);
		        currentDialog.setTitle("");
		        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		        currentDialog.setCanceledOnTouchOutside(true);

		        TextView popupOKCANCELHeaderTV = currentDialog.findViewById(com.synerel.R.id.popupOKCANCELHeaderTV);
		        String starSymbol = (settings.isStarsAreHearts()) ? MainActivity.heartMark : MainActivity.starMark;
		        popupOKCANCELHeaderTV.setText(getResources().getString(com.synerel.R.string.display_header, starSymbol, getResources().getString(com.synerel.R.string.header_game_in_progress), starSymbol));

		        TextView popupOKCANCELMessageTV = currentDialog.findViewById(com.synerel.R.id.popupOKCANCELMessageTV);
		        popupOKCANCELMessageTV.setText(getResources().getString(com.synerel.R.string.navigate_away));

		        Button popupOKCANCELokB = currentDialog.findViewById(com.synerel.R.id.popupOKCANCELokB);
		        popupOKCANCELokB.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
                        goToPrevGame();
		            	currentDialog.dismiss();
		            }
		        });
		        
		        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						dialogShowing = false;
					}});
		        
		        // Make the X button dismiss the small dialog.
                TextView dismissX = currentDialog.findViewById(com.synerel.R.id.dialogDismissX);
                dismissX.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                 	   	currentDialog.dismiss();
                    }});
		        
		        // Make the cB button dismiss the small dialog.
		        Button cancelButton = currentDialog.findViewById(com.synerel.R.id.popuoOKCANCELcB);
		        cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						currentDialog.dismiss(); }});
		        
		        // Show the dialog only when the activity is resumed.
		        if (activityResumed && !dialogShowing) {
	                dialogShowing = true;
	   		        currentDialog.show();}
			}});
		
		// Apply the solver's result to the board.
		hintButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The solver receives a copy of the board and the current marks and returns a
				// board-state string, which restoreMoves applies to the board.
				String boardstate = SolverFacade.solveToString(sceneBoard.getBoardCopy(), sceneBoard.getBoardState());
				sceneBoard.restoreMoves(boardstate);
			}});
		
		undoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sceneBoard.undo();
			}});
		
		redoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sceneBoard.redo();
			}});
		
		clearButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A short tap calls resetBoard on the board.
				sceneBoard.resetBoard();
			}});
		// A long press calls resetToStart instead. Returning true consumes the press, so the click
		// handler does not also run.
		clearButton.setOnLongClickListener(new View.OnLongClickListener() {
		    public boolean onLongClick(View v) {
		    	sceneBoard.resetToStart();
		        return true;
		    }});

		// Bound after the listeners but before setHeaderVisibility, which needs all six of these
		// views.
		upperRegion = findViewById(com.synerel.R.id.layoutUpperRegion);
		mainButtonPanel = findViewById(com.synerel.R.id.linearLayoutMainButtonPanel);
		nextPrevLayout = findViewById(com.synerel.R.id.layoutNextPrev);
		specialHeader = findViewById(com.synerel.R.id.special_header);
		specialRulesLayout = findViewById(com.synerel.R.id.special_rules_layout);
		specialReturnView = findViewById(com.synerel.R.id.special_return_settings_tv);

		// The saved screenshot setting decides which header set is visible at start.
		boolean screenShotView = settings.isScreenShotView();
		setHeaderVisibility(screenShotView);

		sTitleView = findViewById(com.synerel.R.id.s_title_tv);
		// Flips the screenshot setting, saves it and swaps the header in one step.
		sTitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean newSetting = !settings.isScreenShotView();
				settings.setScreenShotView(newSetting);
				setHeaderVisibility(newSetting);
			}
		});
	}

	/**
	 * Init the GamePanel and register this activity as the board's listener.
	 */
	void initGamePanel() {
		// The panel gets this activity through its interface setter, and the board gets it as its
		// listener, so the board's callbacks reach this activity.
		gamePanel = findViewById(com.synerel.R.id.gamepanelview);
		gamePanel.setStarBattleActivityInterface(this);
		sceneBoard = gamePanel.getScreenManager().getGameScreen();
		sceneBoard.setListener(this);
	}

    /**
     * Display a Toast of the requested message.
     *
     * @param message  string representing the message to display
     */
	@Override
	public void onMessage(String message) {
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();}


	/**
	 * Carries one swatch's state from the custom colors dialog into showColorPicker: the color,
	 * the swatch to repaint, its island index, and whether the swatch was locked when the picker
	 * opened.
	 */
	static class ColorPickTarget {
		int argb;
		ImageButton swatch;
		int index;
		boolean locked;
	}
	
	/**
	 * Show a dialog for selecting a color.
	 * 
	 * @param color The start color.
	 */
	void showColorPicker(int color, final ColorPickTarget target) {
		// The start color is stored at once. Confirm overwrites it with the picked color; a cancel
		// leaves this value in place.
		target.argb = color;
		
		final int alpha = Color.alpha(color);
		final int red = Color.red(color);
		final int green = Color.green(color);
		final int blue = Color.blue(color);
		
		// Blend the color over white according to its alpha.
		final int bwRed = (int) (red * alpha / 255d + (255 - alpha));
		final int bwGreen = (int) (green * alpha / 255d + (255 - alpha));
		final int bwBlue = (int) (blue * alpha / 255d + (255 - alpha));
		
		// Brightness is the largest blended channel, and the hue is that color scaled so its
		// largest channel becomes 255. Example: opaque (100, 50, 0) blends to itself, brightness
		// 100, hue (255, 127, 0); half-transparent red with alpha 128 blends to (255, 127, 127)
		// with brightness 255.
		final int brightness = Math.max(Math.max(bwRed, bwGreen), bwBlue);
		// A black start color gives brightness 0. The double divisions then yield NaN, which Java
		// casts to 0, so the hue is black.
		final int redS = (int) (bwRed / (double) brightness * 255);
		final int greenS = (int) (bwGreen / (double) brightness * 255);
		final int blueS = (int) (bwBlue / (double) brightness * 255);
		
		// The hue is kept at full brightness; the seek bar supplies the brightness separately.
		pickedColor = Color.argb(255, redS, greenS, blueS);
		
		// The picker opens over the custom colors dialog, which is the current one again once the
		// picker closes.
		final Dialog colorsDialog = currentDialog;
		currentDialog = new Dialog(PlayStarBattleActivity.this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_color_picker);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);
        
        // Restoring the saved dialog on dismiss makes the custom colors dialog current again, so
        // its X button and onPause act on the right dialog.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				currentDialog = colorsDialog;
			}});

        // Seek
		final SeekBar seek = currentDialog.findViewById(R.id.color_brightness_seeker);
		final ImageView gradient = currentDialog.findViewById(R.id.color_gradient);
		// The gradient is built from the hue and the current brightness and is redrawn whenever
		// either changes.
		gradient.setImageBitmap(GradientFactory.createGradient(pickedColor, brightness));
		
		// Preview.
		final ImageButton preview = currentDialog.findViewById(R.id.color_preview);
		// The preview starts with the original color, alpha included, until the first edit.
		preview.setBackgroundColor(color);
		
		final ImageView wheel = currentDialog.findViewById(R.id.color_wheel);
		final EditText redEt = currentDialog.findViewById(R.id.color_r_et);
		// The fields start at the blended values, which equal the hue scaled by the brightness up
		// to rounding.
		redEt.setText(String.valueOf(bwRed));
		final EditText greenEt = currentDialog.findViewById(R.id.color_g_et);
		greenEt.setText(String.valueOf(bwGreen));
		final EditText blueEt = currentDialog.findViewById(R.id.color_b_et);
		blueEt.setText(String.valueOf(bwBlue));

		final TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty fields count as 0. A parse failure prints the stack trace and leaves that
				// channel and every channel after it at 0. Values above 255 are clamped to 255.
				int redT = 0, greenT = 0, blueT = 0;
				try {
					String redS = redEt.getText().toString();
					if (!redS.equals(""))
						redT = Integer.parseInt(redS);
					String greenS = greenEt.getText().toString();
					if (!greenS.equals(""))
						greenT = Integer.parseInt(greenS);
					String blueS = blueEt.getText().toString();
					if (!blueS.equals(""))
						blueT = Integer.parseInt(blueS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (redT > 255)
					redT = 255;
				if (greenT > 255)
					greenT = 255;
				if (blueT > 255)
					blueT = 255;
				
				// The typed channels become the color Confirm applies, always fully opaque.
				int newArgb = Color.argb(255, redT, greenT, blueT);
				preview.setBackgroundColor(newArgb);
				pickedArgb = newArgb;
				
				// The seek bar follows the largest channel. setProgress from code is not a user
				// change, so the seek listener leaves the text fields alone.
				int maxV = Math.max(Math.max(redT, greenT), blueT);
				seek.setProgress(maxV);
				// Example: typed (200, 100, 0) gives maxV 200 and hue (255, 127, 0).
				double redHue = redT / (double) maxV * 255;
				double greenHue = greenT / (double) maxV * 255;
				double blueHue = blueT / (double) maxV * 255;
				
				pickedColor = Color.argb(255, (int) redHue, (int) greenHue, (int) blueHue);
				
				gradient.setImageBitmap(GradientFactory.createGradient(pickedColor, maxV));
			}
			@Override
			public void afterTextChanged(Editable s) {}
		};
		redEt.addTextChangedListener(watcher);
		greenEt.addTextChangedListener(watcher);
		blueEt.addTextChangedListener(watcher);
		
		
		// inScaled false keeps the wheel bitmap at its resource pixel size instead of density
		// scaling, which the 510-pixel coordinate range below relies on.
		final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inScaled = false;
	    final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.color_510, options);
		wheel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touch coordinates are scaled from view pixels to bitmap pixels: in a view 340 px
				// wide, a touch at (170, 85) maps to (255, 127).
				float localSize = v.getWidth();
				
				float ratio = 510f / localSize;
				
				int x = (int) (event.getX() * ratio);
				int y = (int) (event.getY() * ratio);
				
				// Only points with both coordinates from 1 to 509 are sampled.
				if (x > 0 && y > 0 && x < 510 && y < 510) {
					int c = bitmap.getPixel(x, y);
					int tRed = Color.red(c);
					int tGreen = Color.green(c);
					int tBlue = Color.blue(c);
					
					int tBrightness = Math.max(Math.max(tRed, tGreen), tBlue);

					// Do not accept coordinates that lead to anything less than peak brightness.
					if (tBrightness != 255) {
						return true; }
					
					// The wheel pixel becomes the new hue, while the seek bar keeps the current
					// brightness.
					pickedColor = c;
					
					// The shown values scale the hue by the current brightness: brightness 200 and
					// pixel (255, 128, 0) give (200, 100, 0).
					int shownR = (int) (seek.getProgress() * (tRed / (double) 255));
					int shownG = (int) (seek.getProgress() * (tGreen / (double) 255));
					int shownB = (int) (seek.getProgress() * (tBlue / (double) 255));

					// The watchers are detached while the fields are rewritten. Otherwise each
					// setText would run onTextChanged and recompute pickedColor and the seek
					// position from the rounded values.
					redEt.removeTextChangedListener(watcher);
					greenEt.removeTextChangedListener(watcher);
					blueEt.removeTextChangedListener(watcher);
					
					redEt.setText(String.valueOf(shownR));
					greenEt.setText(String.valueOf(shownG));
					blueEt.setText(String.valueOf(shownB));
					
					redEt.addTextChangedListener(watcher);
					greenEt.addTextChangedListener(watcher);
					blueEt.addTextChangedListener(watcher);
					
					int newArgb = Color.argb(255, shownR, shownG, shownB);
					pickedArgb = newArgb;
					preview.setBackgroundColor(newArgb);

					// The gradient is redrawn for the new hue at the unchanged brightness.
					gradient.setImageBitmap(GradientFactory.createGradient(pickedColor, seek.getProgress()));
				}
				
				// Returns true for every touch so the view keeps receiving the move events of a
				// drag across the wheel.
				return true;
			}
		});
		
		// The seek bar spans 0-255 and starts at the start color's brightness.
		seek.setMax(255);
		seek.setProgress(brightness);
		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags rescale the text fields. Programmatic setProgress calls from the
				// watcher are ignored, which avoids a feedback loop between the two.
				if (fromUser) {
					int red = Color.red(pickedColor);
					int green = Color.green(pickedColor);
					int blue = Color.blue(pickedColor);

					// Example: hue (255, 127, 0) at progress 128 gives (128, 63, 0).
					int redS = (int) ((red / (double) 255) * progress);
					int greenS = (int) ((green / (double) 255) * progress);
					int blueS = (int) ((blue / (double) 255) * progress);

					redEt.removeTextChangedListener(watcher);
					greenEt.removeTextChangedListener(watcher);
					blueEt.removeTextChangedListener(watcher);
					
					redEt.setText(String.valueOf(redS));
					greenEt.setText(String.valueOf(greenS));
					blueEt.setText(String.valueOf(blueS));

					redEt.addTextChangedListener(watcher);
					greenEt.addTextChangedListener(watcher);
					blueEt.addTextChangedListener(watcher);
					
					int newArgb = Color.argb(255, redS, greenS, blueS);
					pickedArgb = newArgb;
					preview.setBackgroundColor(newArgb);
				}
			}
		});
		
        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(com.synerel.R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                 	   	currentDialog.dismiss();
                    }});
        
        // Make the Cancel button dismiss the small dialog.
        Button cancelButton = currentDialog.findViewById(com.synerel.R.id.color_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentDialog.dismiss(); }});
        
        // Make the Confirm button apply the color and dismiss the small dialog.
        Button confirmButton = currentDialog.findViewById(com.synerel.R.id.color_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The swatch and the target take the picked color in every case. Only a locked
				// swatch also saves it to settings and repaints the board's island.
				target.swatch.setBackgroundColor(pickedArgb);
				target.argb = pickedArgb;
				if (target.locked) {
					settings.setIslandColor(target.index, String.valueOf(pickedArgb));
					sceneBoard.setIslandColor(target.index, pickedArgb);
				}
				currentDialog.dismiss();
				}});
        
        // The dialog is only shown while the activity is resumed; otherwise it is built but not
        // shown, and currentDialog still points to it.
        if (activityResumed)
        	currentDialog.show();
	}
	
	/**
	 * Show a dialog for selecting viewport colors.
	 */
	void showCustomColors() {
		System.out.println("DEBUG CUSTOM C");
		// The current dialog, such as the settings dialog whose button opens this one, is
		// dismissed first, and its dismiss listener clears dialogShowing.
		if (currentDialog != null) {
			currentDialog.dismiss();
		}
		
		currentDialog = new Dialog(PlayStarBattleActivity.this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_custom_colors);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);
        
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
			}});
        
        TextView popupHeader = currentDialog.findViewById(R.id.textViewPopupHeader);
        String starSymbol = settings.getStarSymbol();
        popupHeader.setText(getResources().getString(R.string.display_header, starSymbol, getResources().getString(R.string.header_custom_colors_title), starSymbol));
        
        // The board supplies the island colors, one per swatch. The loop reads indices 0-12, so
        // the array must hold at least 13 colors.
        final int[] colorList = sceneBoard.getIslandColors();
        
        // Each of the 13 rows finds its views by generated id names: row i = 4 uses color_5,
        // random_5 and reroll_5.
        for (int i = 0; i < 13; i++) {
        	String colorName = "color_" + (i + 1);
        	int colorId = getResources().getIdentifier(colorName, "id", getPackageName());
        	final ImageButton swatch = currentDialog.findViewById(colorId);
        	
        	String randomName = "random_" + (i + 1);
        	int randomId = getResources().getIdentifier(randomName, "id", getPackageName());
        	final CheckBox lockBox = currentDialog.findViewById(randomId);
        	// The checkbox is checked when the island color is locked, meaning not random, and its
        	// label names the current state.
        	boolean random = settings.isIslandRandom(i);
        	lockBox.setText(getResources().getString(random ? R.string.random : R.string.locked));
        	lockBox.setChecked(!random);
        	
        	String rerollName = "reroll_" + (i + 1);
        	int rerollId = getResources().getIdentifier(rerollName, "id", getPackageName());
        	final ImageButton rerollButton = currentDialog.findViewById(rerollId);

        	swatch.setBackgroundColor(colorList[i]);
        	
        	final int index = i;
        	
        	rerollButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// Rerolling only applies to unlocked islands and changes only the board and
    				// the swatch. Nothing is saved, which matches the 'R' that settings holds for
    				// random islands.
    				if (!lockBox.isChecked()) {
						int c = SettingsStore.randomColor();
						
						swatch.setBackgroundColor(c);
						sceneBoard.setIslandColor(index, c);
    				}
				}});
        	
        	lockBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				// Locking saves the swatch's current color as a decimal ARGB string, and
    				// unlocking saves 'R'. The cast relies on the background set by
    				// setBackgroundColor being a ColorDrawable.
    				if (isChecked) {
    					int c = ((ColorDrawable) swatch.getBackground()).getColor();
    					
    					settings.setIslandColor(index, String.valueOf(c));
    					
    					lockBox.setText(getResources().getString(R.string.locked));
    				} else {
    					settings.setIslandColor(index, "R");
    					lockBox.setText(getResources().getString(R.string.random));
    				}
    			}});
        	
        	swatch.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The picker opens with the swatch's current color, including a color picked
    				// earlier or a reroll.
    				int c = ((ColorDrawable) swatch.getBackground()).getColor();

    				ColorPickTarget target = new ColorPickTarget();
    				target.swatch = swatch;
    				target.index = index;
    				// The lock state is captured when the picker opens, and it decides whether
    				// Confirm saves the color.
    				target.locked = lockBox.isChecked();
    				
    				showColorPicker(c, target);
    			}});
        }
        
        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentDialog.dismiss(); }});
        
        // Shown only while resumed, like the other dialogs of this activity.
        if (activityResumed)
        	currentDialog.show();
	}

    /**
     * Now that the user has won the game, record the time and stop the clock.
     *
     * @param score  the time at which the puzzle was solved
     */
	@Override
	public void onScore(Long score) {
        // Stop the clock
        stopClockUpdates();
        // score must be on the same clock as startTime for the difference to be a duration.
        // Example: startTime 1,000,000 and score 1,060,000 give 60,000 ms, displayed as 01:00.
        endTime = score;
        elapsedTime = endTime - startTime;
        currentClockTime = elapsedTime;
        // Setting endTime to a nonzero value also makes any remaining clock task cancel itself on
        // its next tick.
        gameComplete = true;

        // Increment Total Stars (unless this is a re-solve)
		if (bestClockTime == 0L) {
		    // bestClockTime is 0 only when the played record has no solve, so the counter grows
		    // once per puzzle, and the new total is saved to settings immediately.
		    totalStarsEarned++;
		    settings.setTotalVictoryStars(totalStarsEarned);
        }

        // Saved before the best time changes. Example: an old best of 80,000 and an elapsed time
        // of 70,000 leave previousBestTime at 80,000 and bestClockTime at 70,000.
        previousBestTime = bestClockTime;
        // Update the time and the best time saved in the recordkeeping.
        if (bestClockTime == 0L || bestClockTime > elapsedTime) {
            bestClockTime = elapsedTime;
        }

        // runOnUiThread puts the view update on the UI thread, whichever thread reports the score.
        runOnUiThread(new Runnable() {
            public void run() {
                timerView.setText(formatMinSec(elapsedTime));
                timerView.setTypeface(Typeface.SERIF, Typeface.BOLD);
            }});
		
		// For challenges, the in-memory statistics that showChallengeDialog reads are updated and
		// stored under challengeId.
		if ("VALUE_TYPE_CHALLENGE".equals(starBattleType))
            recordChallengeResult();
		
		// saveState runs with gameComplete already true, so it clears the in-progress fields of
		// the played record. updatePlayedRecord then stores the best time and the solved board.
		saveState();

        // Update puzzle record in Played Map.
        updatePlayedRecord(sceneBoard.serialize(false));
	}

    /**
     * Depending on the Star Battle Type, either show the Challenge Victory window or the Game
     * Victory window.
     */
	@Override
	public void onReset() {
        // The dialog depends on the type string; any other type shows nothing. Each of the three
        // dialogs returns early if another popup is already showing.
        runOnUiThread(new Runnable() {
            public void run() {
                switch(starBattleType) {
                    case "VALUE_TYPE_CHALLENGE":
                        showChallengeDialog();
                        break;

                    case "VALUE_TYPE_SINGLE_SBN":
                        showSingleGameVictory();
                        break;

                    case "VALUE_TYPE_MULTI_SBN":
                        showMultiGameVictory();
                        break;
                }
            }});
	}

    /**
     * Initialize the Tutorial screen.  In addition to the initial creation, it also binds the
     * directional buttons between the subchapters and advances to them.
     */
    public void initTutorialViews() {
        // Initialize the GUI.
        LinearLayout layout = findViewById(R.id.tutorial_layout);
        // Must run after tutorialController exists, which onResume ensures. Every text, image and
        // button state comes from the controller.
        final TextView header = findViewById(R.id.tutorial_header_TV);
        final TextView body = findViewById(R.id.tutorial_text_body_TV);
        final ImageView profile = findViewById(R.id.tutorial_profile_IV);

        // Define the buttons
        final ImageButton nextTutorial = findViewById(R.id.tutorial_next_section);
        final ImageButton prevTutorial = findViewById(R.id.tutorial_prev_section);

        // In LTR mode, the LEFT ImageButton is the back button and in RTL the RIGHT ImageButton is.
        if (MainActivity.isLtr) {
            nextTutorial.setImageResource(R.drawable.triangle_right_100);
            prevTutorial.setImageResource(R.drawable.triangle_left_100);
        } else {
            nextTutorial.setImageResource(R.drawable.triangle_left_100);
            prevTutorial.setImageResource(R.drawable.triangle_right_100);
        }

        // Choose the first body and bitmap to display.
        header.setText(tutorialController.getHeader());
        body.setText(tutorialController.getBody());
        profile.setImageBitmap(tutorialController.getBitmap());

        // Next Section Button
        nextTutorial.setEnabled(!tutorialController.isChapterComplete());
        // Next is disabled once the chapter is complete, and previous at the first subchapter.
        // Both are recomputed after every step.
        nextTutorial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                tutorialController.advanceSubchapter();
                nextTutorial.setEnabled(!tutorialController.isChapterComplete());
                prevTutorial.setEnabled(!tutorialController.isAtStart());

				header.setText(tutorialController.getHeader());
				body.setText(tutorialController.getBody());
				profile.setImageBitmap(tutorialController.getBitmap());
				// The new subchapter's actions run after its text and image are shown.
				tutorialController.runActions();
				
				// Reaching the end of the chapter hands the board to the player: the engine is
				// enabled and its timer starts.
				if (tutorialController.isChapterComplete()) {
					sceneBoard.getEngine().enabled = true;
					sceneBoard.getEngine().startTimer();
				}
    		}});

        // Previous Section Button
        prevTutorial.setEnabled(!tutorialController.isAtStart());
        prevTutorial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tutorialController.retreatSubchapter();
                nextTutorial.setEnabled(!tutorialController.isChapterComplete());
                prevTutorial.setEnabled(!tutorialController.isAtStart());

                header.setText(tutorialController.getHeader());
                body.setText(tutorialController.getBody());
                profile.setImageBitmap(tutorialController.getBitmap());
                tutorialController.runActions();

                // Stepping back locks the board and stops the engine timer again, including when
                // leaving the chapter end.
                sceneBoard.getEngine().enabled = false;
                sceneBoard.getEngine().stopTimer();
            }});

        // Called from onResume after activityResumed is set, so the tutorial layout becomes
        // visible there.
        if (activityResumed)
            layout.setVisibility(View.VISIBLE);
        // The current subchapter's actions run once at setup, and a chapter that is already
        // complete unlocks the board right away.
        tutorialController.runActions();

        if (tutorialController.isChapterComplete()) {
            sceneBoard.getEngine().enabled = true;
            sceneBoard.getEngine().startTimer();
        }
    }

    /**
     * Play a sound when there is a tap that changes a cell's state.
     *
     * @param row  row of the tapped cell.
     * @param col  column of the tapped cell.
     * @param state  new state of the tapped cell.
     */
    @Override
    public void onCellTap(int row, int col, com.synerel.board.CellState state) {
        // The base sound follows a triangle over the diagonal index: p = (row + col) mod 8 maps
        // 0..7 to 0, 1, 2, 3, 4, 3, 2, 1, and multiplying by 3 gives a base of 0-12.
        int p = (col + row) % 8;

        int effect = ((p > 4) ? 8 - p : p) * 3;
        int variant = 0;

        // BLANK adds 2, STAR adds 1 and other states add 0. Example: row 2, col 3 gives p 5 and
        // base 9, so a star plays sound 10; indices range from 0 to 14.
        switch (state) {
            case BLANK:
                variant = 2;
                break;

            case STAR:
                variant = 1;
                break;

            default:
                break;}

        playEffect(effect + variant);
    }

	/**
	 * Swaps the normal controls and the screenshot header. INVISIBLE keeps each hidden layout's
	 * space, so the board does not move when the mode changes.
	 */
	void setHeaderVisibility(boolean screenShotView) {
		if (screenShotView) {
			upperRegion.setVisibility(View.INVISIBLE);
			mainButtonPanel.setVisibility(View.INVISIBLE);
			nextPrevLayout.setVisibility(LinearLayout.INVISIBLE);
			specialHeader.setVisibility(View.VISIBLE);
			specialRulesLayout.setVisibility(View.VISIBLE);
			specialReturnView.setVisibility(View.VISIBLE);
		} else {
			upperRegion.setVisibility(View.VISIBLE);
			mainButtonPanel.setVisibility(View.VISIBLE);
			nextPrevLayout.setVisibility(LinearLayout.VISIBLE);
			specialHeader.setVisibility(View.INVISIBLE);
			specialRulesLayout.setVisibility(View.INVISIBLE);
			specialReturnView.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Pressing back when started from the menu returns to the Main Menu.
     */
    @Override
    public void onBackPressed() {
        // The removal sound plays on every back press, before navigating.
        MusicManager.getInstance().playRandomRemove();
        // When resumed from saved state, the menu class is looked up through GameState, started in
        // a new task, and this activity finishes; otherwise the default back behavior applies.
        if (fromMenu) {
            Class<?> nextClass = GameState.getActivityClass(MainMenuActivity.class.getName());
            Intent intent = new Intent(this, nextClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.finish();
        } else {
            super.onBackPressed();
        }
    }

	/**
	 * Go to the next game in the queue.
	 */
	private void goToNextGame() {
        // The index is clamped to 0..length-1 and the arrows are enabled to match. With 5 games,
        // index 3 becomes 4, the last, so next is disabled; another call clamps back to 4.
        multiIndex++;
        if (multiIndex < 0) { multiIndex = 0; }
        if (multiIndex == multiGameSbns.length) { multiIndex = multiGameSbns.length-1; }
        if (multiIndex == 0) { prevButton.setEnabled(false); } else { prevButton.setEnabled(true); }
        if (multiIndex == (multiGameSbns.length-1)) { nextButton.setEnabled(false); } else { nextButton.setEnabled(true); }

        loadMultiGame();
    }

    /**
     * Return to the previous game in the queue.
     */
    private void goToPrevGame() {
        // Mirror of goToNextGame: from index 1 it reaches 0 and disables previous; from 0 it goes
        // to -1 and is clamped back to 0.
        multiIndex--;
        if (multiIndex < 0) { multiIndex = 0; }
        if (multiIndex == multiGameSbns.length) { multiIndex = multiGameSbns.length-1; }
        if (multiIndex == 0) { prevButton.setEnabled(false); } else { prevButton.setEnabled(true); }
        if (multiIndex == (multiGameSbns.length-1)) { nextButton.setEnabled(false); } else { nextButton.setEnabled(true); }

        loadMultiGame();
    }

    /**
     * Same navigation as the fromMenu branch of onBackPressed; the home button and its
     * confirmation use it.
     */
    void returnToMainMenu() {
        MusicManager.getInstance().playRandomRemove();

        Class<?> nextClass = GameState.getActivityClass(MainMenuActivity.class.getName());
        Intent intent = new Intent(this, nextClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        this.finish();
    }

    /**
     * Load the next canned challenge.  This method is called when the results dialog starts
     * the next challenge.
     */
    private void startNextChallenge() {
        // sizeCode must hold an integer, or parseInt throws. The new puzzle is recorded as played,
        // which resets startTime, endTime and gameComplete, and the clock updates restart.
        String line = challengeLoader.nextCannedLine(generator, Integer.parseInt(sizeCode), difficultyCode);
        sceneBoard.loadPuzzle(line, 100);
        applyPlayedSbn(sceneBoard.serialize(false));
        startClockUpdates();
    }

    /**
     * Start the current game of the multi game list, updating its record, titles and clock.
     */
    private void loadMultiGame() {
        // singleSbn follows the index, so saveState and a later resume refer to the current list
        // entry. applyPlayedSbn resets the clock and may replace title and subtitle from the
        // played record before the header is refreshed.
        singleSbn = multiGameSbns[multiIndex];
        sceneBoard.loadPuzzle(multiGameSbns[multiIndex], 100);
        applyPlayedSbn(sceneBoard.serialize(false));

        updateTitleViews();
        startClockUpdates();
    }

    /**
     * Restore the settings from the last state.
     */
	private void restoreSavedState() {	
		// Reads the keys that saveState writes, each with a fallback for a missing key. The list
		// arrays come back from '|'-joined strings.
		SharedPreferences activityState = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.STAR_BATTLE_STATE", 0);

        // A missing type gives an empty string, which updateTitleViews shows as an unknown game
        // type and onReset ignores.
        starBattleType = activityState.getString("STAR_BATTLE_TYPE", "");
		starBattleSubtype = activityState.getString("STAR_BATTLE_SUBTYPE", "VALUE_SUBTYPE_UNKNOWN");
    	currentClockTime = activityState.getLong("CURRENT_CLOCK_TIME", 0L);
    	bestClockTime = activityState.getLong("BEST_CLOCK_TIME", 0L);
    	gameComplete = activityState.getBoolean("GAME_COMPLETE", false);
        generator = activityState.getString("GENERATOR", "Unknown");
        sizeCode = activityState.getString("PSBA_SIZE", "Unknown");
        difficultyCode = activityState.getString("PSBA_DIFFICULTY", "Unknown");
        favorited = activityState.getBoolean("FAVORITE", false);
        // Not read from storage; a resumed game always sets it to true.
        includeBoardState = true;
        superTitle = activityState.getString("SUPER_TITLE", "Unknown ST");
    	title = activityState.getString("TITLE", "Unknown Title");
    	subtitle = activityState.getString("AUTHOR", "Unknown Author");
    	singleSbn = activityState.getString("SINGLE_SBN", "");
    	multiFileName = activityState.getString("MULTI_SBN_FILE_NAME", "");
    	multiIndex = activityState.getInt("MULTI_SBN_INDEX", 0);
    	multiGameType = activityState.getBoolean("MULTI_GAME_TYPE", false);
    	multiGameSbns = splitSbnList(activityState.getString("PSBA_MULTI_GAME_LIST", ""));
        multiGameTitles = splitSbnList(activityState.getString("PSBA_MULTI_TITLE_LIST", ""));
        multiGameAuthors = splitSbnList(activityState.getString("PSBA_MULTI_AUTHOR_LIST", ""));

    	challengeId = activityState.getString("CHALLENGE_ID", "");
    	totalStarsEarned = activityState.getInt("TOTAL_STARS_EARNED", 0);
    	tutorialFileName = activityState.getString("TUTORIAL_FILE_NAME", "main_tutorial");
    	// The tutorial position is not read back here, so a resumed tutorial starts at chapter 1,
    	// subchapter 1.
    	tutorialChapter = 1;
        tutorialSubchapter = 1;
	}

	/**
	 * Load Star Battle values from the bundle.
	 */
    private void restoreFromBundle(Bundle gameBundle) {
		// Each read falls back to the current field value, so absent keys keep the initializer
		// defaults.
		starBattleType = gameBundle.getString("PARM_ALL_STAR_BATTLE_TYPE", starBattleType);
		starBattleSubtype = gameBundle.getString("PARM_ALL_STAR_BATTLE_SUBTYPE", starBattleSubtype);
		currentClockTime = gameBundle.getLong("PARM_ALL_CURRENT_CLOCK_TIME", currentClockTime);
		bestClockTime = gameBundle.getLong("PARM_ALL_BEST_CLOCK_TIME", bestClockTime);
		gameComplete = gameBundle.getBoolean("PARM_ALL_GAME_COMPLETE", gameComplete);
		generator = gameBundle.getString("PARM_ALL_GENERATOR", generator);
		sizeCode = gameBundle.getString("PARM_ALL_SIZE", sizeCode);
		difficultyCode = gameBundle.getString("PARM_ALL_DIFFICULTY", difficultyCode);
		favorited = gameBundle.getBoolean("PARM_ALL_FAVORITED", favorited);
		includeBoardState = gameBundle.getBoolean("PARM_ALL_INCLUDE_BOARD_STATE", includeBoardState);
		// This read has no fallback, so superTitle becomes null when the key is absent.
		superTitle = gameBundle.getString("PARM_ALL_SUPER_TITLE");
		title = gameBundle.getString("PARM_ALL_TITLE", title);
		subtitle = gameBundle.getString("PARM_ALL_SUBTITLE", subtitle);

		// The type string picks which SBN fields apply. Single, generated and challenge values
		// read one SBN; list values also read the index, the parallel arrays and the list file
		// name.
		switch(starBattleType) {
			case "VALUE_TYPE_SINGLE_SBN":
			case "VALUE_SUBTYPE_GENERATED":
			case "VALUE_TYPE_CHALLENGE":
				singleSbn = gameBundle.getString("PARM_SINGLE_SBN", singleSbn);
				multiGameType = false;
				break;

			case "VALUE_TYPE_MULTI_SBN":
			case "VALUE_SUBTYPE_PRELOADED":
			case "VALUE_SUBTYPE_PLAYED_LIST":
			case "VALUE_SUBTYPE_FAVORITE_LIST":
				singleSbn = gameBundle.getString("PARM_SINGLE_SBN", singleSbn);
				multiIndex = gameBundle.getInt("PARM_MULTI_GAME_INDEX", 0);
                // getStringArray returns null for a missing key, and that null replaces the empty
                // array default.
                multiGameSbns = gameBundle.getStringArray("PARM_MULTI_GAME_SBN_ARRAY_LIST");
                multiGameTitles = gameBundle.getStringArray("PARM_MULTI_GAME_TITLE_ARRAY_LIST");
                multiGameAuthors = gameBundle.getStringArray("PARM_MULTI_GAME_AUTHOR_ARRAY_LIST");
				multiFileName = gameBundle.getString("PARM_MULTI_FILE_NAME", multiFileName);
				multiGameType = true;
				break;
		}

		// The challenge id is only read for challenges; the tutorial fields are only read for the
		// tutorial subtype.
		if ("VALUE_TYPE_CHALLENGE".equals(starBattleType))
            challengeId = gameBundle.getString("PARM_CHALLENGE_ID", challengeId);

		if (starBattleSubtype.equals("VALUE_SUBTYPE_TUTORIAL")) {
            tutorialFileName = gameBundle.getString("PARM_TUTORIAL_FILE_NAME", tutorialFileName);
            tutorialChapter = gameBundle.getInt("PARM_TUTORIAL_CHAPTER", tutorialChapter);
            tutorialSubchapter = gameBundle.getInt("PARM_TUTORIAL_SUBCHAPTER", tutorialSubchapter);
        }
	}

	/**
	 * Save the state of the game and the in-progress board of the played record.
	 */
	private void saveState() {
		// Writes every restorable field to the activity-state preferences, then updates the
		// in-progress fields of this board's played record. onPause and onScore both call it.
		SharedPreferences activityState = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.STAR_BATTLE_STATE", 0);
		SharedPreferences.Editor editor = activityState.edit();
		
	    // Stores this class's simple name under ACTIVITY_NAME alongside the game fields.
	    editor.putString("ACTIVITY_NAME", PlayStarBattleActivity.class.getSimpleName());
        editor.putString("STAR_BATTLE_TYPE", starBattleType);
        editor.putString("STAR_BATTLE_SUBTYPE", starBattleSubtype);
	    editor.putLong("CURRENT_CLOCK_TIME", currentClockTime);
	    editor.putLong("BEST_CLOCK_TIME", bestClockTime);
	    editor.putBoolean("GAME_COMPLETE", gameComplete);
        editor.putString("GENERATOR", generator);
        editor.putString("PSBA_SIZE", sizeCode);
        editor.putString("PSBA_DIFFICULTY", difficultyCode);
        editor.putBoolean("FAVORITE", favorited);
        editor.putString("SUPER_TITLE", superTitle);
	    editor.putString("AUTHOR", subtitle);
	    editor.putString("TITLE", title);
	    // The assignment also sets singleSbn to the serialization with stars and marks, so a
	    // resume restores the board as it was left.
	    editor.putString("SINGLE_SBN", singleSbn = sceneBoard.serialize(true));
	    editor.putString("MULTI_SBN_FILE_NAME", multiFileName);
	    editor.putInt("MULTI_SBN_INDEX", multiIndex);
	    editor.putBoolean("MULTI_GAME_TYPE", multiGameType);
	    editor.putString("PSBA_MULTI_GAME_LIST", joinSbnList(multiGameSbns));
        editor.putString("PSBA_MULTI_TITLE_LIST", joinSbnList(multiGameTitles));
        editor.putString("PSBA_MULTI_AUTHOR_LIST", joinSbnList(multiGameAuthors));

        // Tutorial progress is taken from the controller when one exists. The controller is
        // created in onResume; before that, the stored fields are written unchanged.
        if (starBattleSubtype.equals("VALUE_SUBTYPE_TUTORIAL")) {
			if (tutorialController != null) {
                tutorialChapter = tutorialController.chapter;
                tutorialSubchapter = tutorialController.subchapter;
            }

            editor.putString("TUTORIAL_FILE_NAME", tutorialFileName);
            editor.putInt("TUTORIAL_CHAPTER", tutorialChapter);
            editor.putInt("TUTORIAL_SUBCHAPTER", tutorialSubchapter);
		}

		editor.putString("CHALLENGE_ID", challengeId);
		editor.putInt("TOTAL_STARS_EARNED", totalStarsEarned);

		// apply() writes asynchronously. The played record below uses commit(), which finishes the
		// write before returning.
		editor.apply();

		SharedPreferences detailsMap = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", 0);
		String key = sceneBoard.serialize(false);
		// DNE marks a missing record; a board that was never recorded gets no in-progress entry.
		String firstLine = detailsMap.getString(key, "DNE");
        assert firstLine != null;

        if (!firstLine.equals("DNE")) {
			String[] details = firstLine.split("\\|", -1);
			// Records with fewer than 15 fields are padded with empty strings, so indices 12 and
			// 13 exist.
			if (details.length < 15) {
				String[] padded = new String[15];
				for (int i = 0; i < 15; i++) {
					padded[i] = (i < details.length) ? details[i] : "";
				}
				details = padded;
			}

			// Fields 12 and 13 hold the board with marks and its clock while a game is in
			// progress. They are cleared for an empty or completed board, and for a serialization
			// that contains 'null' in any letter case.
			if (sceneBoard.getEngine().countFilled() > 0 && !gameComplete) {
                String SBN = sceneBoard.serialize(true);

                if (SBN != null && !SBN.toLowerCase().contains("null")) {
					details[12] = SBN;
					details[13] = String.valueOf(currentClockTime);
				} else {
					details[12] = "";
					details[13] = "";
				}
			} else {
				details[12] = "";
				details[13] = "";
			}

			SharedPreferences.Editor detailsMapEditor = detailsMap.edit();

            // Rejoins the fields with '|' in the same order, keeping any fields beyond index 14.
            StringBuilder builder = new StringBuilder(details[0]);
            for (int i = 1; i < details.length; i++) {
                builder.append("|");
                builder.append(details[i]); }

			// Write the new details to the Play Record Activities Map.
			detailsMapEditor.putString(key, builder.toString());

			// Commit changes.
			detailsMapEditor.commit();
		}
	}

    /**
     * Record this activity as the current one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Records this class name as the current screen in GameState each time the activity
        // becomes visible.
        GameState.getInstance().setScreenName(PlayStarBattleActivity.class.getName());
    }

    /**
     * Start things that are accessible once the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Set first, because initTutorialViews and the dialog helpers only show views while it is
        // true.
        activityResumed = true;

        // A new tutorial controller is built on each resume from the stored file and position, and
        // the action buttons are hidden during tutorials.
        if (starBattleSubtype.equals("VALUE_SUBTYPE_TUTORIAL")) {
            tutorialController = new TutorialPlayer(sceneBoard, this, tutorialFileName, tutorialChapter, tutorialSubchapter);
            mainButtonPanel.setVisibility(View.INVISIBLE);
            initTutorialViews();}

        // Rebases startTime so the clock continues: with currentClockTime at 90,000 ms, startTime
        // lies 90 s in the past and refreshClock shows 01:30.
        startTime = System.currentTimeMillis() - currentClockTime;
        refreshClock();

        // A running game restarts the clock updates. A completed game keeps its time: elapsedTime
        // and endTime are rebuilt from currentClockTime and no clock task is started.
        if (!gameComplete) {
            startClockUpdates(); } else {
            elapsedTime = currentClockTime;
            endTime = startTime + elapsedTime;}

        // Starts a track when there is no player or the current track is 5; otherwise the paused
        // player resumes. Lists whose file name contains 'endless_sea' use track 3, and everything
        // else uses track 2.
        if (MusicManager.getInstance().player == null || MusicManager.getInstance().currentTrack == 5) {
            int track = (multiFileName != null && multiFileName.contains("endless_sea")) ? 3 : 2;
            playTrack(track);
        } else {
            MusicManager.getInstance().player.start();
        }

        // The icon is refreshed on every resume because the hearts setting may have changed in the
        // meantime.
        if (favorited) {
            favoriteButton.setImageResource(getFavoriteOnIcon());}
        else {
            favoriteButton.setImageResource(getFavoriteOffIcon());}
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Saves the clicked view's id as the theme, runs onPause to dismiss dialogs and save the game,
     * then recreate() rebuilds the activity.
     */
    public void onRadioButtonClicked(View view) {
        settings.setAppTheme(view.getId());
        onPause();
        recreate();
    }

    /**
     * Dismiss dialogs, pause the clock and the music, and save the state of the game.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Prevent leaks.
        activityResumed = false;
        // Dismissing runs the dialog's dismiss listener, which clears dialogShowing and, where the
        // dialog has one, cancels its animation timer.
        if (currentDialog != null) {
            currentDialog.dismiss(); }

    	// The clock of a completed game was already stopped by onScore.
    	if (!gameComplete) {
            stopClockUpdates();
    	}

    	if (MusicManager.getInstance().player != null) {
    		MusicManager.getInstance().player.pause();
    	}

        // Saved last, after the clock has stopped, so currentClockTime holds its final value.
        saveState();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Depending on whether this is a multi game, this method shows or hides the next and
     * previous buttons and the supertitle, and disables them at the ends of the list.
     */
    public void updateNavVisibility() {
        // Only disables the arrows at the ends of the list and never re-enables them;
        // goToNextGame, goToPrevGame and the next-battle button handle enabling.
        if (!multiGameType) {
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
            supertitleView.setVisibility(TextView.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            supertitleView.setVisibility(TextView.VISIBLE);

            if (multiIndex == 0) {  // This is the first game.
                prevButton.setEnabled(false);
            }

            if (multiIndex == (multiGameSbns.length - 1)) {  // This is the last game.
                nextButton.setEnabled(false);
            }
        }
    }

    /**
     * Update the titleViews by getting the title and author, adding "by " to the author string
     * and then displaying them.
     * In addition, this method also handles the Challenges and Alternate Title combinations that are
     * created.  Otherwise return the normal title.
     */
    public void updateTitleViews() {
        // Works on local copies, so the decorations added here never change the stored title,
        // author or supertitle.
        String title = this.title;
        String author = this.subtitle;
        String supertitle = this.superTitle;
        String byString = getResources().getString(R.string.by_col) + " ";

        if (multiGameType) {
            // Example: at index 2 of 5 games, the formatted '3 of 5' text is appended to the
            // supertitle, and the screenshot title uses number 3.
            supertitle += getResources().getString(R.string.theme_num_of_num_new, " ", multiIndex+1, getResources().getString(R.string.of), multiGameSbns.length);
            sTitleView.setText(getResources().getString(R.string.multi_game_title, title, (multiIndex+1)));
        }

        switch(starBattleType) {
            // Challenges show the author line without the 'by' prefix.
            case "VALUE_TYPE_CHALLENGE":
                byString = "";
                break;
            case "VALUE_TYPE_SINGLE_SBN":
                break;

            case "VALUE_TYPE_MULTI_SBN":
                // The entry's own title is appended only when the titles array has a non-empty
                // entry at this index.
                String mini = "";
                if (multiGameTitles != null && multiGameTitles.length > multiIndex && !multiGameTitles[multiIndex].equals(""))
                    mini = " - " + multiGameTitles[multiIndex];
                title += mini;
                break;

            // An unrecognized type replaces both the title and the author with placeholders.
            default:
                title = "Unknown Game Type";
                author = getResources().getString(R.string.create_unknown_author);
        }

        // An empty author shows the unknown-author string instead of a bare prefix.
        if (author.equals(""))
        	author = getResources().getString(R.string.create_unknown_author);

        // The tutorial subtype overrides every earlier choice of title, author and prefix.
        if (starBattleSubtype.equals("VALUE_SUBTYPE_TUTORIAL")) {
            title = getResources().getString(R.string.tutorial);
            author = "Star Battle Infinity";
            byString = "";
        }

        titleView.setText(title);
        authorView.setText(getResources().getString(R.string.display_author, byString, author));
        supertitleView.setText(supertitle);

        // Non-list games show the final title in the screenshot header; lists keep the numbered
        // title set above.
        if (!multiGameType)
            sTitleView.setText(title);
    }

    /**
     * Update the length of time with a new time.  This can be used with the stopwatch for active
     * timing or with the high score for persistent display.
     */
    private void refreshClock() {
        // While the game runs, the time is recomputed from startTime in a normal typeface; a
        // completed game shows the stored time in bold.
        if (!gameComplete) {
            currentClockTime = (System.currentTimeMillis() - startTime);
            timerView.setTypeface(Typeface.SERIF, Typeface.NORMAL);
        } else {
            timerView.setTypeface(Typeface.SERIF, Typeface.BOLD);
        }

        String newTimeText = formatMinSec(currentClockTime);
        // The star marks frame the time once the board has a best time, so a previously solved
        // board is recognizable while it is replayed.
        if (bestClockTime != 0)
            newTimeText = MainActivity.altStarMark + " " + newTimeText + " " + MainActivity.altStarMark;
        timerView.setText(newTimeText);
    }

    /**
     * Tell the timer to start updating its display.
     */
    private void startClockUpdates() {
        // Cancelling first keeps a single timer. A cancelled java.util.Timer cannot be reused, so
        // a new one is created each time.
        if (clockTimer != null)
            clockTimer.cancel();

        clockTimer = new Timer();
        // Every 100 ms after a 100 ms delay, the task posts to the UI thread. There it refreshes
        // the clock while endTime is 0, and cancels the timer once a score has set endTime.
        clockTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run () {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (endTime == 0) {
                            refreshClock();
                        } else {
                            clockTimer.cancel(); } }});

            }

        }, 100, 100);
    }

    /**
     * Stop the timer from updating the clock display.
     */
    private void stopClockUpdates() {
        // Safe to call with no timer yet; a timer that is already cancelled is unaffected.
        if (clockTimer != null)
            clockTimer.cancel();
    }

    /**
     * Reset the board and stop the clock if a cleanup is pending.
     */
    private void applyPendingCleanup() {
        // Calls the board's startTimer, stops the activity clock, and clears the flag so this runs
        // only once per request.
        if (pendingCleanup) {
            sceneBoard.startTimer();
            stopClockUpdates();
            pendingCleanup = false;
        }
    }

    /**
     * Sum the play time of every challenge in the challenge statistics.
     */
    private long computeTotalPlayTime() {
        // Sums count × average-all over every key of the challenge statistics preferences.
        // Example: a challenge with count 4 and an average of 30,000 ms adds 120,000 ms.
        long count;
        long time;
        long totalTime = 0;

        try {
            // The outer catch also covers challengeStatsPrefs being null when no challenge
            // statistics were loaded, and the total stays 0.
            Set<String> keys = challengeStatsPrefs.getAll().keySet();

            for (String key : keys) {
                // Keys whose value is not a statistics string, such as the int
                // TOTAL_CHALLENGES_COMPLETE, throw on getString or on parsing and are skipped
                // here.
                try {
                    String value = challengeStatsPrefs.getString(key, "0#0#0#0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0#F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F");
                    assert value != null;
                    String[] dataSet = value.split("#");

                    count = Integer.valueOf(dataSet[0]);
                    time = Long.valueOf(dataSet[1]);
                    totalTime += (count * time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalTime;
    }

    /**
     * Load the statistics of the current challenge if this game is a challenge.
     */
    private void loadChallengeIfNeeded() {
        if ("VALUE_TYPE_CHALLENGE".equals(starBattleType)) {
            loadChallengeStats(challengeId);
        }
    }

    /**
     * Load the statistics of the given challenge.
     *
     * @param challengeId the challenge ID
     */
    private void loadChallengeStats(String challengeId) {
		// The preferences name is used exactly as spelled. The default string describes an empty
		// challenge: eight '#'-separated fields (count, three averages, ten best times, ten last
		// times, nine streaks, 32 flags), with the lists separated by '|'.
		challengeStatsPrefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.CHALLANGE_STATISTICS", 0);
		challengeStatsText = challengeStatsPrefs.getString(challengeId, "0#0#0#0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0|0#0|0|0|0|0|0|0|0|0#F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F|F");
		// The global completion count sits in the same preferences file as the per-challenge
		// strings.
		challengesComplete = challengeStatsPrefs.getInt("TOTAL_CHALLENGES_COMPLETE", 0);
        parseChallengeStats();
    }

    /**
     * Reset the clock for a newly loaded SBN and record it in the played games.
     *
     * @param sbn the SBN of the loaded puzzle
     */
    private void applyPlayedSbn(String sbn) {
		// Resets the clock for a fresh start, creates or refreshes the SBN's played record, adds
		// the SBN to the history set (and, for imported games, the imported set), then syncs the
		// favorite icon. Because it zeroes bestClockTime and gameComplete, it must not run when a
		// saved game is being restored.
		SharedPreferences playedSbnPrefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", 0);

        // The display resets at once, before the first clock tick redraws it.
        timerView.setText(getResources().getString(R.string.time_zero));
        timerView.setTypeface(Typeface.SERIF, Typeface.NORMAL);

        // Set these constants to initial values
        startTime = System.currentTimeMillis();  // Resets with each SBN loading
        endTime = 0L;
        elapsedTime = 0L;
        gameComplete = false;
        
        bestClockTime = 0L;
        previousBestTime = 0L;

        // Update flags
        String firstLine = playedSbnPrefs.getString(sbn, "DNE");
        assert firstLine != null;

        // Existing records are padded to 15 fields. Field 0 gets the current time, and field 7
        // gives the best time, where a blank or unparsable value counts as never solved.
        String[] details = null;
        if (!firstLine.equals("DNE")) {
            // Split by pipe
            details = firstLine.split("\\|", -1);
            if (details.length < 15) {
                String[] temp = new String[15];
                for (int i = 0; i < 15; i++) {
                    temp[i] = (i < details.length) ? details[i] : "";
                }

                details = temp;
            }

            // Let's get all of the time values
            details[0] = Long.toString(System.currentTimeMillis());
            try {
                bestClockTime = Long.parseLong(details[7]);
            } catch (Exception e) {
                bestClockTime = 0L;
            }


            // The stored author and title replace the fields, so the names recorded at first play
            // take precedence over the caller's.
            subtitle = details[4];
            this.title = details[3];
        } else {
            // No entry exists.  Make one.
            details = new String[15];
            // Layout of a new record: 0 update time, 1 favorite board, 2 solved board, 3 title, 4
            // author, 5 list file name, 6 favorite comment, 7 best time, 11 'false', 12-13
            // in-progress board and clock, 14 clock when favorited; 8-10 are written empty.
            details[1] = "";
            details[2] = "";
            details[7] = String.valueOf(0L);

            // Add title, author, and time solved
            details[0] = Long.toString(System.currentTimeMillis());
            details[3] = title;
            details[4] = subtitle;
            details[5] = multiFileName;
            details[6] = "";

            details[8] = "";
            details[9] = "";
            details[10] = "";
            details[11] = "false";
            details[12] = "";
            details[13] = "";
            details[14] = "";
        }

        // Let's rebuild that firstLine!
        StringBuilder builder = new StringBuilder(details[0]);
        for (int i = 1; i < details.length; i++) {
            builder.append("|");
            builder.append(details[i]);
        }

        SharedPreferences.Editor editor = playedSbnPrefs.edit();

        // Write the new details to the Play Record Activities Map.
        editor.putString(sbn, builder.toString());

        // Add the SBN to the history set.
        String universalListString =  "SABERTOOTH.STAR_BATTLE_INFINITY.HISTORICAL_SBNS_SET";
        // The history set gains each SBN once; it is written back only when the SBN was new.
        Set<String> universalList = playedSbnPrefs.getStringSet(universalListString, new LinkedHashSet<String>());assert universalList != null;
        if (!universalList.contains(sbn)) {
            universalList.add(sbn);
            editor.putStringSet(universalListString, universalList);
        }


        // Add imported SBNs to the imported set.
        if (starBattleSubtype.equals("VALUE_SUBTYPE_IMPORTED")) {
            // Imported games are tracked in a separate set, but only for the imported subtype.
            String importListString =  "SABERTOOTH.STAR_BATTLE_INFINITY.IMPORTED_SBNS_SET";
            Set<String> importList = playedSbnPrefs.getStringSet(importListString, new LinkedHashSet<String>());assert importList != null;
            if (!importList.contains(sbn)) {
                importList.add(sbn);
                editor.putStringSet(importListString, importList);
            }
        }

        // Commit changes.
        editor.apply();

        // The favorite flag and icon are re-read for the new SBN, because the previous puzzle's
        // state may differ.
        Set<String> favorites = playedSbnPrefs.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", new LinkedHashSet<String>());assert favorites != null;
        if (favorites.contains(sbn)) {
            favoriteButton.setImageResource(getFavoriteOnIcon());
            favorited = true;
        } else {
            favoriteButton.setImageResource(getFavoriteOffIcon());
            favorited = false;
        }
    }

    /**
     * Record the best time and solution of a solved puzzle, and count the first solve of a theme
     * puzzle.
     */
    private void updatePlayedRecord(String sbn) {
        // For an existing record, stores the update time, the new best time (field 7) and the
        // solved board with marks (field 2); a missing record is left alone.
        SharedPreferences playedSbnPrefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", 0);

        // Update flags
        String firstLine = playedSbnPrefs.getString(sbn, "DNE");
        SharedPreferences.Editor editor = playedSbnPrefs.edit();
        assert firstLine != null;

        if (!firstLine.equals("DNE")) {
            String[] details = null;

            // Split by pipe
            details = firstLine.split("\\|", -1);

            // Let's get all of the time values
            details[0] = String.valueOf(System.currentTimeMillis());
            details[7] = String.valueOf(bestClockTime);

            details[2] = sceneBoard.serialize(true);

            // Let's rebuild that firstLine!
            StringBuilder builder = new StringBuilder(details[0]);
            for (int i = 1; i < details.length; i++) {
                builder.append("|");
                builder.append(details[i]);
            }

            // Write the new details to the Play Record Activities Map.
            editor.putString(sbn, builder.toString());

        }

        // Commit changes.
        editor.apply();

        // The theme's completion count rises only for list games solved for the first time, since
        // previousBestTime is 0 only then.
        if (!multiFileName.equals("") && previousBestTime == 0) {
            SharedPreferences themesPrefs = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.THEMES_CACHE", 0);
            firstLine = themesPrefs.getString(multiFileName, "DNE");
            editor = themesPrefs.edit();
            assert firstLine != null;

            if (!firstLine.equals("DNE")) {
                String[] details = null;

                // Split by pipe
                details = firstLine.split("\\|", -1);

                // Let's increment the player's completions.
                int wins = Integer.valueOf(details[1]);
                wins++;
                details[1] = String.valueOf(wins);

                // Let's rebuild that firstLine!
                StringBuilder builder = new StringBuilder(details[0]);
                for (int i = 1; i < details.length; i++) {
                    builder.append("|");
                    builder.append(details[i]);
                }

                // Write the new details to the Themes Cache Map.
                editor.putString(multiFileName, builder.toString());
            }

            // Commit changes.
            editor.apply();
        }
    }

    /**
     * Remove a puzzle from the list of Favorites.
     */
    private void removeFavorite() {
        // Get the FilesContentsMap and the currently active SBN.
        SharedPreferences detailsMap = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", 0);
        // Copies the stored set into a new LinkedHashSet before removing the SBN, and writes only
        // when the SBN was present.
        String SBN = sceneBoard.serialize(false);

        // Create the favorites list or get it if it exists.
        Set<String> favoriteList = new LinkedHashSet<>(detailsMap.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", new LinkedHashSet<String>()));
        assert favoriteList != null;
        if (favoriteList.contains(SBN)) {
            favoriteList.remove(SBN);

            SharedPreferences.Editor detailsMapEditor = detailsMap.edit();
            detailsMapEditor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", favoriteList);
            detailsMapEditor.apply();
        }
    }

    /**
     * Save a favorite SBN to to the Shared Preferences.
     *
     * @param comment the comment saved with the favorite
     */
    private void saveFavorite(String comment) {
        // Get the FilesContentsMap and the currently active SBN.
        SharedPreferences detailsMap = getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PLAYED_SBNS", 0);
        // Favoriting requires a played record for this SBN. It writes the comment (field 6), the
        // board with marks (field 1), the time (field 0) and, for records of 15 fields, the clock
        // (field 14), then adds the SBN to the favorites set.
        String SBN = sceneBoard.serialize(false);
        String firstLine = detailsMap.getString(SBN, "DNE");
        assert firstLine != null;

        if (!firstLine.equals("DNE")) {
            String[] details = null;

            // Split by pipe
            details = firstLine.split("\\|", -1);
            details[6] = comment;

            details[1] = sceneBoard.serialize(true);
            details[0] = Long.toString(System.currentTimeMillis());

            if (details.length > 14)
                details[14] = String.valueOf(currentClockTime);

            SharedPreferences.Editor detailsMapEditor = detailsMap.edit();

            // Let's rebuild that firstLine!
            StringBuilder builder = new StringBuilder(details[0]);
            for (int i = 1; i < details.length; i++) {
                builder.append("|");
                builder.append(details[i]);
            }

            // Write the new details to the Play Record Activities Map.
            detailsMapEditor.putString(SBN, builder.toString());

            // Create the favorites list or get it if it exists.
            Set<String> favoriteList = detailsMap.getStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", new LinkedHashSet<String>());
            assert favoriteList != null;

            if (!favoriteList.contains(SBN)) {
                favoriteList.add(SBN);
            }
            detailsMapEditor.putStringSet("SABERTOOTH.STAR_BATTLE_INFINITY.FAVORITE_SBNS_SET", favoriteList);

            detailsMapEditor.apply();
        }
    }

    /**
     * Parse the statistics text of the current challenge into the statistics fields.
     */
    private void parseChallengeStats() {
        // Splits the statistics string into the fields described in loadChallengeStats. Each list
        // needs at least its fixed number of entries (10, 10, 9, 32), or the indexed reads throw.
        String[] data = challengeStatsText.split("#");
        challengeCount = Integer.valueOf(data[0]);

        averageAllTime = Long.parseLong(data[1]);
        averageBestTime = Long.parseLong(data[2]);
        averageLastTime = Long.parseLong(data[3]);

        String[] bestTimesList = data[4].split("\\|");
        String[] lastTimesList = data[5].split("\\|");
        String[] streaksList = data[6].split("\\|");
        String[] achievedList = data[7].split("\\|");

        bestTimes = new long[10];
        lastTimes = new Long[10];
        streakTimes = new long[9];
        achievedFlags = new boolean[32];
        improvements = new long[12];

        for (int i = 0; i < 10; i++) {
            bestTimes[i] = Long.parseLong(bestTimesList[i]);
            lastTimes[i] = Long.parseLong(lastTimesList[i]);
        }

        for (int i = 0; i < 9; i++) {
            streakTimes[i] = Long.parseLong(streaksList[i]);
        }

        for (int i = 0; i < 32; i++) {
            // A flag counts as achieved only when its text is 'T' in any letter case.
            achievedFlags[i] = achievedList[i].toUpperCase().equals("T");
        }

        // Convert to sortable list
        sortedTimes = new ArrayList<Long>(Arrays.asList(lastTimes));
        // Example: recent times [40, 0, ...] sort to [40, MAX, ...], so empty slots come last.
        for (int i = 0; i < sortedTimes.size(); i++) {
            if (sortedTimes.get(i) <= 0L) { sortedTimes.set(i, Long.MAX_VALUE); }
        }
        Collections.sort(sortedTimes);

        // Pairs each time with its slot in lastTimes, so the dialog can show both a time's rank
        // and which recent game it was. The sort uses TimedEvent's own ordering.
        rankedTimes = new ArrayList<TimedEvent>(10);
        for (int i = 0; i < 10; i++) {
            long time = (lastTimes[i] <= 0) ? Long.MAX_VALUE : lastTimes[i];
            rankedTimes.add(new TimedEvent(time, i));
        }
        Collections.sort(rankedTimes);

        // Deltas start at 0, so the dialog shows none until a new result produces some.
        for (int i = 0; i < improvements.length; i++) { improvements[i] = 0; }
    }

    /**
     * Update the statistics of the current challenge with the winning time and save them.
     */
    private void recordChallengeResult() {
        // Update first, then save; the save writes every field the update changed.
        updateChallengeStats();
        saveChallengeStats();
    }

    /**
     * Folds elapsedTime into the statistics: rotates the recent times, inserts it into the best
     * times, recomputes streaks and averages, and sets achievedFlags at the indices of the dialog
     * views to highlight. parseChallengeStats must have run first, because it creates every array
     * used here.
     */
    private void updateChallengeStats() {
        // Initialization for ResultsDialog
        for (int i = 0; i < 32; i++) {
            achievedFlags[i] = false;
        }

        // Completions of this challenge.
        challengeCount++;

        // Completions of all challenges; then the most recent time is recorded.
        challengesComplete++;
        // Shifts the recent times one slot right and drops the oldest: [a, b, ..., j] becomes
        // [new, a, ..., i].
        System.arraycopy(lastTimes, 0, lastTimes, 1, 9);
        lastTimes[0] = elapsedTime;

        // Convert to sortable list
        sortedTimes = new ArrayList<Long>(Arrays.asList(lastTimes));
        for (int i = 0; i < sortedTimes.size(); i++) {
            if (sortedTimes.get(i) <= 0L) { sortedTimes.set(i, Long.MAX_VALUE); }
        }
        Collections.sort(sortedTimes);

        rankedTimes = new ArrayList<TimedEvent>(10);
        for (int i = 0; i < 10; i++) {
            long time = (lastTimes[i] <= 0) ? Long.MAX_VALUE : lastTimes[i];
            rankedTimes.add(new TimedEvent(time, i));
        }
        Collections.sort(rankedTimes);

        // Get the ranking of the current victory
        int index = 0;
        // The new time's position in the sorted list is its rank; flags 13-22 mark ranks 1-10.
        // With equal times the first match counts.
        for (Long time : sortedTimes) {
            if (time.equals(elapsedTime)) { break; }
            index++;
        }
        achievedFlags[13 + index] = true;

        // Player's time beat our best time!
        for (int i = 0; i < 10; i++) {
            // Inserts into the first slot that is empty or slower, shifts later entries and drops
            // the tenth. Example: [50, 60, 70, 0, ...] with 55 becomes [50, 55, 60, 70, 0, ...]
            // and sets flag 4.
            if (bestTimes[i] <= 0L || elapsedTime < bestTimes[i]) {
                System.arraycopy(bestTimes, i, bestTimes, i + 1, 9 - i);
                bestTimes[i] = elapsedTime;
                achievedFlags[3 + i] = true;
                break; }
        }

        // Get Time Streak
        for (int streak = 0; streak < 9; streak++) {
            // Streak index s sums the s + 2 most recent times, and an empty slot among them
            // cancels that streak. Example: recent [40, 50, 60, 0, ...] give 90 for s = 0, 150 for
            // s = 1 and nothing for s = 2.
            int streakSum = 0;
            for (int game = 0; game < streak+2; game++) {
                if (lastTimes[game] <= 0) {
                    streakSum = 0;
                    break;
                } else {
                    streakSum += lastTimes[game];
                }
            }

            // A record streak is a lower total, or the first complete one. Its improvement is
            // stored at index streak + 3, next to the three averages.
            if (streakSum > 0 && (streakSum < streakTimes[streak] || streakTimes[streak] <= 0)) {
                improvements[streak+3] = streakSum - streakTimes[streak];
                streakTimes[streak] = streakSum;
                achievedFlags[23 + streak] = true;
            }
        }

        // Update All Average Record
        long newAverageAllTime = ((challengeCount-1) * averageAllTime + elapsedTime) / challengeCount;
        if (newAverageAllTime < averageAllTime && averageAllTime > 0) {
            achievedFlags[0] = true;
        }
        if (averageAllTime > 0) {
            improvements[0] = newAverageAllTime - averageAllTime;
        }

        averageAllTime = newAverageAllTime;

        // Update Best Average Record
        long sum = 0;
        long bestSum = 0;
        int bestCompleted = 0;
        int lastCompleted = 0;

        // The best and recent averages only count filled slots (> 0).
        for (int i = 0; i < 10; i++) {
            if (bestTimes[i] > 0) {
                bestCompleted++;
                bestSum += bestTimes[i];
            }

            if (lastTimes[i] > 0) {
                lastCompleted++;
                sum += lastTimes[i];
            }
        }

        // bestCompleted and lastCompleted count the filled slots, which include the new time
        // whenever it is positive.
        long newAverageBestTime = bestSum / bestCompleted;
        if (newAverageBestTime < averageBestTime && averageBestTime > 0) {
            achievedFlags[1] = true;
        }
        if (averageBestTime > 0) {
            improvements[1] = newAverageBestTime - averageBestTime;
        }

        averageBestTime = newAverageBestTime;

        // Update Last Average Record
        long newAverageLastTime = sum / lastCompleted;
        if (newAverageLastTime < averageLastTime && averageLastTime > 0) {
            achievedFlags[2] = true;
        }
        if (averageLastTime > 0) {
            improvements[2] = newAverageLastTime - averageLastTime;
        }

        averageLastTime = newAverageLastTime;

        // This challenge's play time is estimated as count × average. The total re-sums every
        // challenge from the preferences, where this challenge still has its previous values until
        // saveChallengeStats runs; that is why the dialog adds elapsedTime to it.
        challengePlayTime = challengeCount * averageAllTime;
        totalPlayTime = computeTotalPlayTime();
    }

    /**
     * Save the statistics of the current challenge as a string under the key of the Challenge ID.
     */
    private void saveChallengeStats() {
        // Writes the eight '#'-separated fields in the order parseChallengeStats reads them, plus
        // the global completion count, in a single apply.
        String countText = String.valueOf(challengeCount);
        String averageAllText = String.valueOf(averageAllTime);
        String averageBestText = String.valueOf(averageBestTime);
        String averageLastText = String.valueOf(averageLastTime);
        String bestTimesText = "";
        String lastTimesText = "";
        String streaksText = "";
        String achievedFlagsText = "";

        for (int i = 0; i < 10; i++) {
            bestTimesText += bestTimes[i];
            lastTimesText += lastTimes[i];

            if (i != 9) {
                bestTimesText += "|";
                lastTimesText += "|"; }
        }

        for (int i = 0; i < 9; i++) {
            streaksText += streakTimes[i];

            if (i != 8) {
                streaksText += "|"; }
        }

        for (int i = 0; i < 32; i++) {
            achievedFlagsText += achievedFlags[i];

            if (i != 31) {
                achievedFlagsText += "|"; }
        }

        String statsText = countText + "#" + averageAllText + "#" + averageBestText + "#" + averageLastText + "#" + bestTimesText + "#" + lastTimesText + "#" + streaksText + "#" + achievedFlagsText;

        SharedPreferences.Editor statsEditor = challengeStatsPrefs.edit();
        statsEditor.putInt("TOTAL_CHALLENGES_COMPLETE", challengesComplete);
        statsEditor.putString(challengeId, statsText);
        statsEditor.apply();
    }

    /**
     * Converts a volume percentage into a volume the audio players accept.
     *
     * @param level  Percent amount of volume from 0 to 100.
     * @return value between 0 amd 1.0
     */
    public static float toVolume(int level) {
        // Squares the percentage to make a curve: 50 gives 0.25, 100 gives 1.0, and 0 gives 0.
        return (float) (Math.pow(level, 2) / Math.pow(100, 2));
    }

    /**
     * Uses whole seconds when the delta is at least one second either way, otherwise milliseconds,
     * always with a sign: -2,500 gives '-2s' because integer division truncates, and 400 gives
     * '+400ms'.
     */
    public String formatTimeDelta(long delta) {
        long deltaSec = delta / 1000L;

        if (Math.abs(deltaSec) >= 1L) {
            return String.format(Locale.ENGLISH, "%+ds", deltaSec);}
        else {
            return String.format(Locale.ENGLISH, "%+dms", delta);}
    }

    /**
     * Format a time in milliseconds as hours, minutes and seconds.
     */
    public static String formatHourMinSec(Long time) {
        // Both 0 and Long.MAX_VALUE, the marker for an empty slot, print '∞'. Example: 3,725,000
        // ms gives '01:02:05'.
        if (time.longValue() == Long.MAX_VALUE)
            time = 0L;
        if (time.longValue() == 0L)
            return "\u221e";

        int seconds = (int) (time / 1000L);
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * Format a time in milliseconds as minutes and seconds.
     */
    public static String formatMinSec(Long time) {
        // Hours are folded into the minutes: 3,725,000 ms gives '62:05'.
        if (time.longValue() == Long.MAX_VALUE)
            time = 0L;
        if (time.longValue() == 0L)
            return "\u221e";

        int seconds = (int) (time / 1000L);
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes + hours * 60, secs);
    }

    /**
     * Format a time in milliseconds as minutes, seconds and milliseconds.
     */
    public static String formatTime(Long time) {
        // Same folding with milliseconds appended: 3,725,042 ms gives '62:05.042'.
        if (time.longValue() == Long.MAX_VALUE)
            time = 0L;
        if (time.longValue() == 0L)
            return "\u221e";

        int seconds = (int) (time / 1000L);
        int millis = (int) (time - seconds * 1000);
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d.%03d", minutes + hours * 60, secs, millis);
    }

    /**
     * Split a "|" separated list.
     *
     * @param fullSbn  "|" separated string
     * @return  array of strings, empty for an empty string
     */
    private String[] splitSbnList(String fullSbn) {
        // An empty string gives an empty array rather than one empty entry; otherwise trailing
        // empty entries are kept, so 'a|b|' gives three entries.
        if (fullSbn.equals(""))
            return new String[0];

        return fullSbn.split("\\|", -1);
    }

    /**
     * Join a list of strings with "|".
     *
     * @param sbnList array of strings
     * @return a "|" separated string
     */
    private String joinSbnList(String[] sbnList) {
        // A null or empty array gives an empty string, which splitSbnList turns back into an empty
        // array; an array holding only "" also comes back empty.
        StringBuilder builder = new StringBuilder();
        if (sbnList != null && sbnList.length > 0) {
            builder = new StringBuilder(sbnList[0]);
            for (int i = 1; i < sbnList.length; i++) {
                builder.append("|");
                builder.append(sbnList[i]); }
        }

        return builder.toString();
    }

    /**
     * Tutorial status comes from the subtype only, whatever the type.
     */
    public boolean isTutorial() {
        return starBattleSubtype.equals("VALUE_SUBTYPE_TUTORIAL");
    }

    /**
     * The index is passed straight to MusicManager; onResume uses tracks 2 and 3.
     */
    public void playTrack(int index) {
        MusicManager.getInstance().play(index);
    }

    /**
     * The index is passed straight to the sound controller; onCellTap produces indices 0-14.
     */
    public void playEffect(int index) {
        MusicManager.getInstance().controller.playSound(index);
    }

    /**
     * Show the audio settings dialog with the music credits.
     */
    private void showAudioSettings() {
        // headerTimer animates the header and is cancelled in the dismiss listener, so it stops
        // when the dialog closes.
        final Timer headerTimer = new Timer();
        currentDialog = new Dialog(this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_audio_settings);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);

        final TextView popupHeader = currentDialog.findViewById(R.id.textViewPopupHeader);
        String musicNote = getResources().getString(R.string.music_note);
        popupHeader.setText(getResources().getString(R.string.display_header, musicNote, getResources().getString(R.string.header_audio_settings), musicNote));
        currentDialog.show();

        // Each credit link gets an underlined, italic white label. Tapping one plays a sound and
        // opens an external view intent; the email link opens a chooser for sending a message
        // instead.
        TextView soundClickLink = currentDialog.findViewById(R.id.credits_contact_2_soundclick);
        soundClickLink.setClickable(true);
        soundClickLink.setMovementMethod(LinkMovementMethod.getInstance());
        soundClickLink.setText(Html.fromHtml("<a href='https://composer-music.example'>SoundClick </a>"));
        soundClickLink.setTypeface(soundClickLink.getTypeface(), Typeface.ITALIC);
        soundClickLink.setPaintFlags(soundClickLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        soundClickLink.setTextColor(Color.WHITE);
        soundClickLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.soundclick.com/artist/default.cfm?bandID=100000"));
                startActivity(intent);
            }});

        TextView bandcampLink = currentDialog.findViewById(R.id.credits_contact_2_bandcamp);
        bandcampLink.setClickable(true);
        bandcampLink.setMovementMethod(LinkMovementMethod.getInstance());
        bandcampLink.setText(Html.fromHtml("<a href='https://composer-music.example'>Bandcamp</a>"));
        bandcampLink.setTypeface(bandcampLink.getTypeface(), Typeface.ITALIC);
        bandcampLink.setPaintFlags(bandcampLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        bandcampLink.setTextColor(Color.WHITE);
        bandcampLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://composer-music.example"));
                startActivity(intent);
            }});

        TextView youTubeLink = currentDialog.findViewById(R.id.credits_contact_2_youtube);
        youTubeLink.setClickable(true);
        youTubeLink.setMovementMethod(LinkMovementMethod.getInstance());
        youTubeLink.setText(Html.fromHtml("<a href='https://www.youtube.com/user/SampleComposer'>YouTube </a>"));
        youTubeLink.setTypeface(youTubeLink.getTypeface(), Typeface.ITALIC);
        youTubeLink.setPaintFlags(youTubeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        youTubeLink.setTextColor(Color.WHITE);
        youTubeLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.youtube.com/user/SampleComposer"));
                startActivity(intent);
            }});

        TextView spotifyLink = currentDialog.findViewById(R.id.credits_contact_2_spotify);
        spotifyLink.setClickable(true);
        spotifyLink.setMovementMethod(LinkMovementMethod.getInstance());
        spotifyLink.setText(Html.fromHtml("<a href='https://open.spotify.com/artist/SAMPLE_ARTIST_ID'>Spotify</a>"));
        spotifyLink.setTypeface(spotifyLink.getTypeface(), Typeface.ITALIC);
        spotifyLink.setPaintFlags(spotifyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        spotifyLink.setTextColor(Color.WHITE);
        spotifyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://open.spotify.com/artist/SAMPLE_ARTIST_ID"));
                startActivity(intent);
            }});

        TextView emailLink = currentDialog.findViewById(R.id.credits_contact_2_email);
        emailLink.setClickable(true);
        emailLink.setMovementMethod(LinkMovementMethod.getInstance());
        emailLink.setText(Html.fromHtml("<a href=\"mailto:composer@music.example\">Email </a>"));
        emailLink.setTypeface(emailLink.getTypeface(), Typeface.ITALIC);
        emailLink.setPaintFlags(emailLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        emailLink.setTextColor(Color.WHITE);
        emailLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MusicManager.getInstance().playRandomStar();
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "composer@music.example", null));
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, "Send email..."));
            }});

        // Clears the guard and stops the header animation however the dialog closes.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                headerTimer.cancel();
            }});

        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss(); }});

        final TextView musicVolumeText = currentDialog.findViewById(R.id.textViewMusicVolume);
        final TextView sfxVolumeText = currentDialog.findViewById(R.id.textViewSFXVolume);
        final SeekBar musicSeek = currentDialog.findViewById(R.id.seekBarMusicVolume);
        final SeekBar sfxSeek = currentDialog.findViewById(R.id.seekBarSFXVolume);

        musicSeek.setMax(100);
        // The bars start at the stored volumes even while muted; only the mute buttons set a bar
        // to 0.
        musicSeek.setProgress(musicVolume);
        musicVolumeText.setText(getResources().getString(R.string.music_volume_col, musicVolume, getResources().getString(R.string.percent_symbol)));
        sfxSeek.setMax(100);
        sfxSeek.setProgress(sfxVolume);
        sfxVolumeText.setText(getResources().getString(R.string.sfx_volume_col, sfxVolume, getResources().getString(R.string.percent_symbol)));

        musicSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change and save the stored volume; programmatic changes just
                // update the label and reapply the volume.
                if (fromUser) {
                    musicVolume = progress;
                    settings.setBgmVolume(progress, musicMuted);
                }
                musicVolumeText.setText(getResources().getString(R.string.music_volume_col, progress, getResources().getString(R.string.percent_symbol)));
                // This runs for programmatic changes too, such as the mute button setting progress
                // to 0. It applies the stored musicVolume, not the bar's progress, or 0 while muted.
                int playerVolume = musicMuted ? 0 : musicVolume;
                MusicManager.getInstance().player.setVolume(toVolume(playerVolume), toVolume(playerVolume));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        sfxSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // As with music, the listener applies the stored volume, or 0 while muted, rather
                // than the bar's progress.
                if (fromUser) {
                    sfxVolume = progress;
                    settings.setSfxVolume(progress, sfxMuted);
                }
                sfxVolumeText.setText(getResources().getString(R.string.sfx_volume_col, progress, getResources().getString(R.string.percent_symbol)));
                MusicManager.getInstance().controller.setVolume(toVolume(sfxMuted ? 0 : sfxVolume));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        final ImageButton muteMusicButton = currentDialog.findViewById(R.id.imageButtonMuteMusic);
        muteMusicButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Toggles mute and saves it with the unchanged volume. Muting moves the bar to 0
                // in code, which the listener treats as a non-user change, so musicVolume survives
                // for unmuting.
                musicMuted ^= true;
                settings.setBgmVolume(musicVolume, musicMuted);
                if (musicMuted) {
                    muteMusicButton.setImageResource(R.drawable.speaker_with_cancellation_stroke3);
                    musicSeek.setProgress(0);
                    MusicManager.getInstance().player.setVolume(0f, 0f);
                } else {
                    muteMusicButton.setImageResource(R.drawable.speaker_with_three_sound_waves3);
                    musicSeek.setProgress(musicVolume);
                    MusicManager.getInstance().player.setVolume(toVolume(musicVolume), toVolume(musicVolume));
                }
            }});

        final ImageButton muteSfxButton = currentDialog.findViewById(R.id.imageButtonMuteSFX);
        muteSfxButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same toggle for sound effects; sfxVolume is kept so unmuting restores the bar
                // and the volume.
                sfxMuted ^= true;
                settings.setSfxVolume(sfxVolume, sfxMuted);
                if (sfxMuted) {
                    muteSfxButton.setImageResource(R.drawable.speaker_with_cancellation_stroke3);
                    sfxSeek.setProgress(0);
                    MusicManager.getInstance().controller.setVolume(0f);
                } else {
                    muteSfxButton.setImageResource(R.drawable.speaker_with_three_sound_waves3);
                    sfxSeek.setProgress(sfxVolume);
                    MusicManager.getInstance().controller.setVolume(toVolume(sfxVolume));
                }
            }});

        muteMusicButton.setImageResource(musicMuted ? R.drawable.speaker_with_cancellation_stroke3 : R.drawable.speaker_with_three_sound_waves3);
        muteSfxButton.setImageResource(!sfxMuted ? R.drawable.speaker_with_three_sound_waves3 : R.drawable.speaker_with_cancellation_stroke3);

        // Cycle the header decoration through random colors.
        headerTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (currentDialog != null && currentDialog.isShowing()) {
                            // Masking to the RGB bits gives a six-digit code such as '#3FA2C0' for
                            // the font tag.
                            String colorHex = String.format("#%06X", Color.argb(255, (int) (Math.random() * 256.0), (int) (Math.random() * 256.0), (int) (Math.random() * 256.0)) & 0xFFFFFF);
                            String headerTitle = getResources().getString(R.string.header_audio_settings);
                            String note = getResources().getString(R.string.music_note);
                            String message = "<big><font color='" + colorHex + "'>" + note + "</font></big> " + headerTitle + " <big><font color='" + colorHex + "'>" + note + "</font></big>";
                            popupHeader.setText(Html.fromHtml(message));
                        }
                    }});
            }
        }, 0, 250);

        // The dialog is only shown when no other popup is open and the activity is resumed.
        if (!dialogShowing && activityResumed) {
            dialogShowing = true;
            currentDialog.show();
        }
    }

    /**
     * Show the results and statistics of a completed challenge.
     */
    private void showChallengeDialog() {
        // Returns early if another popup is open, so a victory that arrives during another dialog
        // shows no results.
        if (dialogShowing)
            return;

        // The spark mark is used here instead of the star mark unless hearts are on.
        final String starSymbol = settings.isStarsAreHearts() ? MainActivity.heartMark : MainActivity.sparkMark;
        final Timer highlightTimer = new Timer();
        currentDialog = new Dialog(this, R.style.Theme_Dialog);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_challenge);
        currentDialog.setTitle(challengeId);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                highlightTimer.cancel();
            }});

        achievedViews = new ArrayList<TextView>();
        achievedTexts = new ArrayList<String>();

        // Views are indexed to match achievedFlags: 0-2 averages, 3-12 best times, 13-22 ranked
        // recent times, 23-31 streaks of 2-10 games; 32-35 are extra views outside the flags.
        statViews = new TextView[36];
        statViews[0] = currentDialog.findViewById(R.id.textViewAverageAll);
        statViews[1] = currentDialog.findViewById(R.id.textViewAverageBest);
        statViews[2] = currentDialog.findViewById(R.id.textViewAverageLast);
        for (int i = 0; i < 10; i++) {
            int id = getResources().getIdentifier("textViewBest" + (i + 1), "id", getPackageName());
            statViews[i + 3] = currentDialog.findViewById(id);
        }
        for (int i = 0; i < 10; i++) {
            int id = getResources().getIdentifier("textViewLast" + (i + 1), "id", getPackageName());
            statViews[i + 13] = currentDialog.findViewById(id);
        }
        for (int i = 0; i < 9; i++) {
            // Streak view names start at 2 because index s covers s + 2 games.
            int id = getResources().getIdentifier("textViewStreak" + (i + 2), "id", getPackageName());
            statViews[i + 23] = currentDialog.findViewById(id);
        }
        statViews[32] = currentDialog.findViewById(R.id.textViewNumCompleted);
        statViews[33] = currentDialog.findViewById(R.id.textViewPopupHeader);
        statViews[34] = currentDialog.findViewById(R.id.textViewPopupChallengeID);
        statViews[35] = currentDialog.findViewById(R.id.textViewPopupTime);

        ((TextView) currentDialog.findViewById(R.id.textViewTotalVictoryStars)).setText(getResources().getString(R.string.total_victory_stars_col, totalStarsEarned, ""));
        ((TextView) currentDialog.findViewById(R.id.textViewTotalChallengesComplete)).setText(getResources().getString(R.string.total_challenges_complete_col, challengesComplete));
        ((TextView) currentDialog.findViewById(R.id.textViewTotalPlayTime)).setText(getResources().getString(R.string.total_play_time_col, formatTime(totalPlayTime + elapsedTime)));
        ((TextView) currentDialog.findViewById(R.id.textViewPlayTime)).setText(getResources().getString(R.string.challenge_time_col, formatTime(challengePlayTime)));

        // Deltas appear only when nonzero; a 10-second improvement shows as ' (-10s)'.
        String allDelta = (improvements[0] != 0L) ? " (" + formatTimeDelta(improvements[0]) + ")" : "";
        String bestDelta = (improvements[1] != 0L) ? " (" + formatTimeDelta(improvements[1]) + ")" : "";
        String lastDelta = (improvements[2] != 0L) ? " (" + formatTimeDelta(improvements[2]) + ")" : "";
        statViews[0].setText(getResources().getString(R.string.average_time_all_col, formatTime(averageAllTime) + allDelta));
        statViews[1].setText(getResources().getString(R.string.average_time_best_col, formatTime(averageBestTime) + bestDelta));
        statViews[2].setText(getResources().getString(R.string.average_time_last_col, formatTime(averageLastTime) + lastDelta));

        for (int i = 0; i < 10; i++) {
            statViews[i + 3].setText(getResources().getString(R.string.display_rank, i + 1, formatTime(bestTimes[i])));
        }

        for (int i = 0; i < 10; i++) {
            // Recent times are listed by rank. The number in parentheses is the game's position by
            // recency, 1 being the latest.
            statViews[i + 13].setText(getResources().getString(R.string.display_rank, i + 1, formatTime(rankedTimes.get(i).time) + " (" + (rankedTimes.get(i).index + 1) + ")"));
        }

        for (int i = 0; i < 9; i++) {
            int games = i + 2;
            // Each streak shows its sum and its per-game average; an empty streak prints '∞' for
            // both.
            String streak = getResources().getString(R.string.game_streaks_new, games, getResources().getString(R.string.games_col), formatTime(streakTimes[i]) + " (S.) / " + formatTime(streakTimes[i] / games) + " (A.)");
            statViews[i + 23].setText(streak);
        }

        statViews[32].setText(getResources().getString(R.string.completed_col, challengeCount));
        statViews[33].setText(getResources().getString(R.string.star_battle_challenge));
        statViews[34].setText(subtitle);
        statViews[35].setText(getResources().getString(R.string.time_col, formatTime(elapsedTime)));

        // Highlight the achieved records.
        for (int i = 0; i < 32; i++) {
            // Each flagged view is collected together with its current plain text; the solve time
            // is always highlighted, and the streak heading is added when any streak set a record.
            if (achievedFlags[i]) {
                achievedViews.add(statViews[i]);
                achievedTexts.add(statViews[i].getText().toString());
            }
        }
        achievedViews.add(statViews[35]);
        achievedTexts.add(statViews[35].getText().toString());

        TextView timeStreaksView = currentDialog.findViewById(R.id.textViewTimeStreaks);
        boolean anyStreak = false;
        for (int i = 0; i < 9; i++) {
            if (achievedFlags[i + 23]) {
                anyStreak = true;
                break;
            }
        }
        if (anyStreak) {
            achievedViews.add(timeStreaksView);
            achievedTexts.add(timeStreaksView.getText().toString());
        }

        // Every 200 ms, each highlighted view is rebuilt from its saved text with a newly colored
        // star after it; the solve time view also gets a star in front.
        highlightTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (currentDialog != null && currentDialog.isShowing()) {
                            int c = Color.argb(255, (int) (Math.random() * 256.0), (int) (Math.random() * 256.0), (int) (Math.random() * 256.0));
                            String colorHex = String.format("#%06X", c & 0xFFFFFF);
                            for (int i = 0; i < achievedViews.size(); i++) {
                                TextView view = achievedViews.get(i);
                                String text = achievedTexts.get(i);
                                StringBuilder builder = new StringBuilder();
                                if (view.equals(statViews[35])) {
                                    builder.append("<font color='");
                                    builder.append(colorHex);
                                    builder.append("'>");
                                    builder.append(starSymbol);
                                    builder.append("</font> ");
                                }
                                view.setText(Html.fromHtml(builder.append(text).append(" <font color='").append(colorHex).append("'>").append(starSymbol).append("</font>").toString()));
                            }
                        }
                    }});
            }
        }, 0, 200);

        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss(); }});

        Button returnButton = currentDialog.findViewById(R.id.buttonReturnToMenu);
        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss();
                onBackPressed();
            }});

        // Loads and starts the next canned challenge before dismissing this dialog.
        Button nextChallengeButton = currentDialog.findViewById(R.id.buttonNextChallengeReal);
        nextChallengeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startNextChallenge();
                currentDialog.dismiss();
            }});

        if (!dialogShowing && activityResumed) {
            dialogShowing = true;
            currentDialog.show();
        }
    }

    /**
     * Show the general settings dialog.
     */
    private void showGeneralSettings() {
        currentDialog = new Dialog(this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_general_settings);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }});

        final TextView popupHeader = currentDialog.findViewById(R.id.textViewPopupHeader);
        String starSymbol = settings.getStarSymbol();
        popupHeader.setText(getResources().getString(R.string.display_header, starSymbol, getResources().getString(R.string.header_settings_title), starSymbol));

        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss(); }});

        // The stored theme radio id is preselected in the theme group.
        int themeId = settings.getThemeRadioId();
        ((RadioGroup) currentDialog.findViewById(R.id.radio_apptheme_group)).check(themeId);

        CheckBox starsAreHeartsBox = currentDialog.findViewById(R.id.checkBoxStarsAreHearts);
        starsAreHeartsBox.setChecked(sceneBoard.isStarsAreHearts());
        LinearLayout starsAreHeartsLayout = currentDialog.findViewById(R.id.stars_are_hearts_layout);
        // Toggling hearts updates the board, the setting, the shared star mark, this dialog's
        // header, the favorite icon and the highlight icon together.
        starsAreHeartsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sceneBoard.setStarsAreHearts(isChecked);
                settings.setStarsAreHearts(isChecked);
                MainActivity.altStarMark = settings.getStarSymbol();
                popupHeader.setText(getResources().getString(R.string.display_header, MainActivity.altStarMark, getResources().getString(R.string.header_settings_title), MainActivity.altStarMark));
                if (favorited)
                    favoriteButton.setImageResource(getFavoriteOnIcon());
                else
                    favoriteButton.setImageResource(getFavoriteOffIcon());
                highlightButton.setImageDrawable(new BitmapDrawable(getResources(), PuzzleRenderer.createStarIcon(settings.getDefaultTextColor(), settings.getHighlightColor(), isChecked)));
            }});

        CheckBox discoMadnessBox = currentDialog.findViewById(R.id.checkBoxDiscoMadness);
        discoMadnessBox.setChecked(sceneBoard.isDiscoMadness());
        currentDialog.findViewById(R.id.disco_madness_layout).setVisibility(View.VISIBLE);
        discoMadnessBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sceneBoard.setDiscoMadness(isChecked);
                settings.setDiscoMadness(isChecked);
            }});

        CheckBox screenShotBox = currentDialog.findViewById(R.id.checkBoxScreenShotMode);
        screenShotBox.setChecked(settings.isScreenShotView());
        LinearLayout screenShotLayout = currentDialog.findViewById(R.id.screen_shot_mode_layout);
        // The screenshot option is made visible only when its passcode is stored; the hearts
        // option is handled the same way below.
        if (settings.getPasscodes().contains("UNLOCK_SCREEN_SHOT_MODE"))
            screenShotLayout.setVisibility(View.VISIBLE);
        screenShotBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setScreenShotView(isChecked);
                setHeaderVisibility(isChecked);
            }});

        final TextView invertedLabel = currentDialog.findViewById(R.id.textViewBlackAndWhiteModeInverted);
        final TextView monoLabel = currentDialog.findViewById(R.id.textViewBlackAndWhiteModeMono);

        final CheckBox invertedBox = currentDialog.findViewById(R.id.checkBoxBlackAndWhiteModeInverted);
        // The inverted and mono options only apply within black-and-white mode, so they and their
        // labels are enabled only while that mode is on.
        invertedBox.setEnabled(settings.isPlayBlackAndWhiteMode());
        invertedLabel.setEnabled(settings.isPlayBlackAndWhiteMode());
        invertedBox.setChecked(settings.isPlayBlackAndWhiteModeInverted());
        invertedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setPlayBlackAndWhiteModeInverted(isChecked);
                sceneBoard.refreshColors();
                highlightButton.setImageDrawable(new BitmapDrawable(getResources(), PuzzleRenderer.createStarIcon(settings.getDefaultTextColor(), settings.getHighlightColor(), settings.isStarsAreHearts())));
            }});

        final CheckBox monoBox = currentDialog.findViewById(R.id.checkBoxBlackAndWhiteModeMono);
        monoBox.setEnabled(settings.isPlayBlackAndWhiteMode());
        monoLabel.setEnabled(settings.isPlayBlackAndWhiteMode());
        monoBox.setChecked(settings.isPlayBlackAndWhiteModeMono());
        monoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setPlayBlackAndWhiteModeMono(isChecked);
                sceneBoard.refreshColors();
                highlightButton.setImageDrawable(new BitmapDrawable(getResources(), PuzzleRenderer.createStarIcon(settings.getDefaultTextColor(), settings.getHighlightColor(), settings.isStarsAreHearts())));
            }});

        CheckBox blackAndWhiteBox = currentDialog.findViewById(R.id.checkBoxBlackAndWhiteMode);
        blackAndWhiteBox.setChecked(settings.isPlayBlackAndWhiteMode());
        blackAndWhiteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setPlayBlackAndWhiteMode(isChecked);
                sceneBoard.refreshColors();
                invertedBox.setEnabled(isChecked);
                monoBox.setEnabled(isChecked);
                invertedLabel.setEnabled(isChecked);
                monoLabel.setEnabled(isChecked);
                highlightButton.setImageDrawable(new BitmapDrawable(getResources(), PuzzleRenderer.createStarIcon(settings.getDefaultTextColor(), settings.getHighlightColor(), settings.isStarsAreHearts())));
            }});

        // The hearts option is shown only when its passcode is stored; otherwise its row takes no
        // space.
        if (settings.getPasscodes().contains("EASTER_EGG_3"))
            starsAreHeartsLayout.setVisibility(View.VISIBLE);
        else
            starsAreHeartsLayout.setVisibility(View.GONE);

        CheckBox showNumbersBox = currentDialog.findViewById(R.id.checkBoxShowNumbers);
        showNumbersBox.setChecked(sceneBoard.isShowIslandNumbers());
        showNumbersBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sceneBoard.setShowIslandNumbers(isChecked);
                settings.setPlayShowIslandNumbers(isChecked);
            }});

        CheckBox swipeControlsBox = currentDialog.findViewById(R.id.checkBoxSwipeControls);
        swipeControlsBox.setChecked(sceneBoard.isSwipeControls());
        swipeControlsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sceneBoard.setSwipeControls(isChecked);
                settings.setSwipeControls(isChecked);
            }});

        CheckBox thickIslandBox = currentDialog.findViewById(R.id.checkBoxShowThickIsland);
        thickIslandBox.setChecked(sceneBoard.isThickIslandBorders());
        thickIslandBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sceneBoard.setThickIslandBorders(isChecked);
                settings.setPlayThickIslandBorders(isChecked);
            }});

        // Re-rolls the island colors on the board directly; the custom colors dialog below gives
        // control per island.
        ImageButton rerollButton = currentDialog.findViewById(R.id.buttonRerollColors);
        rerollButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sceneBoard.reloadIslandColors();
            }});

        Button customColorsButton = currentDialog.findViewById(R.id.customColorsB);
        customColorsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCustomColors();
            }});

        if (!dialogShowing && activityResumed) {
            dialogShowing = true;
            currentDialog.show();
        }
    }

    /**
     * Show the rules dialog.
     */
    private void showHelp() {
        // A plain rules popup that follows the same dialog guard as the others.
        currentDialog = new Dialog(this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_help);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }});

        TextView popupHeader = currentDialog.findViewById(R.id.textViewPopupHeader);
        String starSymbol = settings.getStarSymbol();
        popupHeader.setText(getResources().getString(R.string.display_header, starSymbol, getResources().getString(R.string.header_rules), starSymbol));

        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss(); }});

        if (!dialogShowing && activityResumed) {
            currentDialog.show();
            dialogShowing = true;
        }
    }

    /**
     * Show the victory dialog of a game in a multi game list.
     */
    private void showMultiGameVictory() {
        // Returns early if another popup is already open.
        if (dialogShowing)
            return;

        boolean hearts = settings.isStarsAreHearts();
        String starSymbol = hearts ? MainActivity.heartMark : MainActivity.starMark;
        final Timer flashTimer = new Timer();
        currentDialog = new Dialog(this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_multi_game_victory);
        currentDialog.setTitle(getResources().getString(R.string.display_header, starSymbol, getResources().getString(R.string.victory), starSymbol));
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                flashTimer.cancel();
            }});

        ((TextView) currentDialog.findViewById(R.id.multi_game_victory_supertitle_tv)).setText(getResources().getString(R.string.theme_num_of_num_new, superTitle, multiIndex + 1, getResources().getString(R.string.of), multiGameSbns.length));
        ((TextView) currentDialog.findViewById(R.id.multi_game_victory_title_tv)).setText(titleView.getText());
        ((TextView) currentDialog.findViewById(R.id.multi_game_victory_subtitle_tv)).setText(authorView.getText());

        TextView scoreView = currentDialog.findViewById(R.id.multi_game_victory_score_tv);
        String timeText = getResources().getString(R.string.time_col, formatTime(elapsedTime));
        scoreView.setText(getResources().getString(R.string.display_score, starSymbol, timeText, starSymbol));

        TextView totalStarsView = currentDialog.findViewById(R.id.multi_game_victory_total_stars_tv);
        // '(+1)' marks a first solve, matching the star that onScore awarded when no best time
        // existed.
        String newStar = (previousBestTime == 0L) ? " (+1)" : "";
        totalStarsView.setText(getResources().getString(R.string.total_victory_stars_col, totalStarsEarned, newStar));

        TextView highScoreView = currentDialog.findViewById(R.id.multi_game_victory_high_score_tv);
        String highScoreText = getResources().getString(R.string.score_col, formatTime(bestClockTime));
        highScoreView.setText(highScoreText);

        // Without a previous best, the high score line is hidden; improved compares the new time
        // against the old best.
        boolean hasHighScore = previousBestTime != 0L;
        boolean improved = elapsedTime < previousBestTime;
        if (!hasHighScore)
            highScoreView.setVisibility(View.GONE);

        ImageView previewImage = currentDialog.findViewById(R.id.multi_game_victory_preview_image);
        ImageView starImage = currentDialog.findViewById(R.id.multi_game_victory_star_image);
        // The preview is rendered from the list entry's SBN at size 300.
        previewImage.setImageBitmap(PuzzleRenderer.renderPuzzleScaled(multiGameSbns[multiIndex], 300, hearts));
        Bitmap starBitmap = !hearts ? PuzzleRenderer.createStarOutlineIcon(300) : PuzzleRenderer.createHeartIcon(300);
        // The flash task receives every view and text it animates, and the dismiss listener
        // cancels it.
        flashTimer.scheduleAtFixedRate(new FlashTextTask(this, true, starSymbol, timeText, scoreView, hasHighScore, improved, highScoreText, highScoreView, starBitmap, starImage), 0, 200);

        Button nextBattleButton = currentDialog.findViewById(R.id.multi_game_victory_next_battle_b);
        // Hidden on the last game; the click handler also checks the bounds.
        if (multiIndex + 1 >= multiGameSbns.length)
            nextBattleButton.setVisibility(View.GONE);
        nextBattleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The arrow states are set here because loadMultiGame does not touch them.
                multiIndex++;
                if (multiIndex < multiGameSbns.length) {
                    prevButton.setEnabled(true);
                    nextButton.setEnabled(multiIndex < multiGameSbns.length - 1);
                    loadMultiGame();
                    currentDialog.dismiss();
                }
            }});

        Button returnButton = currentDialog.findViewById(R.id.multi_game_victory_return_b);
        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss();
                onBackPressed();
            }});

        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss(); }});

        if (!dialogShowing && activityResumed) {
            dialogShowing = true;
            currentDialog.show();
        }
    }

    /**
     * Show the dialog for saving the current puzzle to the favorites with a comment.
     */
    private void showFavoriteDialog() {
        final Timer headerTimer = new Timer();
        currentDialog = new Dialog(this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_favorite_star_battle);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);

        TextView popupHeader = currentDialog.findViewById(R.id.textViewPopupHeader);
        // Uses the shared star mark, which follows the hearts setting.
        String starSymbol = MainActivity.altStarMark;
        popupHeader.setText(getResources().getString(R.string.display_header, starSymbol, getResources().getString(R.string.header_save_to_favorites), starSymbol));

        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                favoriteCommentEdited = false;
                headerTimer.cancel();
                dialogShowing = false;
            }});

        final EditText commentText = currentDialog.findViewById(R.id.editTextComment);
        commentText.setFilters(NameInputFilters.createNameFilters(30));
        // Prefilled with any saved comment, with the cursor placed at its end.
        commentText.setText(getFavoriteComment());
        commentText.setSelection(commentText.getText().length());
        commentText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The first tap after opening clears the field, so a new comment does not start
                // with the old text.
                if (!favoriteCommentEdited) {
                    favoriteCommentEdited = true;
                    commentText.setText("");
                }
            }});

        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss(); }});

        Button saveButton = currentDialog.findViewById(R.id.buttonSaveFavorite);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The record and the favorites set are written before the flag and the icon
                // change.
                saveFavorite(commentText.getText().toString());
                if (favoriteButton != null) {
                    favoriteButton.setImageResource(getFavoriteOnIcon());
                    favorited = true;
                }
                currentDialog.dismiss();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_added_to_favorites), Toast.LENGTH_SHORT).show();
            }});

        // The header color cycles every 200 ms until the dismiss listener cancels the timer.
        headerTimer.scheduleAtFixedRate(new ColorCycleTask(this, popupHeader), 0, 200);

        if (!dialogShowing && activityResumed) {
            dialogShowing = true;
            currentDialog.show();
        }
    }

    /**
     * Show the dialog for sharing the current puzzle.
     */
    private void showShareDialog() {
        currentDialog = new Dialog(this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_share_star_battle);
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }});

        TextView popupHeader = currentDialog.findViewById(R.id.textViewPopupHeader);
        String starSymbol = settings.getStarSymbol();
        popupHeader.setText(getResources().getString(R.string.display_header, starSymbol, getResources().getString(R.string.header_share_star_battle), starSymbol));

        final TextView sbnText = currentDialog.findViewById(R.id.editTextCopySBN);
        final CheckBox includeBox = currentDialog.findViewById(R.id.checkBoxInclude);
        // The text uses the checkbox's current state and is rebuilt on every toggle.
        sbnText.setText(getResources().getString(R.string.display_sbn, sceneBoard.serialize(includeBox.isChecked()), title, subtitle));
        includeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sbnText.setText(getResources().getString(R.string.display_sbn, sceneBoard.serialize(isChecked), title, subtitle));
            }});

        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss(); }});

        Button exportButton = currentDialog.findViewById(R.id.buttonExportSBN);
        exportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean alsoBS = includeBox.isChecked();
                // The export line joins SBN, title and author with '~' behind a fixed path, and
                // StarBattleImporter encodes the whole string into the copied link.
                String sbnLine = sceneBoard.serialize(alsoBS) + "~" + title + "~" + subtitle;
                String link = StarBattleImporter.encodeLink("www.star-puzzles.example/play/" + sbnLine);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("SBN", link));
                currentDialog.dismiss();
                Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_sbn_saved_to_clip), Toast.LENGTH_SHORT).show();
            }});

        if (!dialogShowing && activityResumed) {
            dialogShowing = true;
            currentDialog.show();
        }
    }

    /**
     * Show the victory dialog of a single game.
     */
    private void showSingleGameVictory() {
        if (dialogShowing)
            return;

        boolean hearts = settings.isStarsAreHearts();
        String starSymbol;
        if (hearts)
            starSymbol = MainActivity.heartMark;
        else
            starSymbol = MainActivity.starMark;
        final Timer flashTimer = new Timer();
        currentDialog = new Dialog(this);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        currentDialog.setContentView(R.layout.popup_single_game_victory);
        currentDialog.setTitle(getResources().getString(R.string.display_header, starSymbol, getResources().getString(R.string.victory), starSymbol));
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
                flashTimer.cancel();
            }});

        TextView supertitleText = currentDialog.findViewById(R.id.single_game_victory_supertitle_tv);
        supertitleText.setText(superTitle);
        // Single games carry no supertitle worth showing, so the view is hidden even though it is
        // filled.
        supertitleText.setVisibility(View.GONE);
        ((TextView) currentDialog.findViewById(R.id.single_game_victory_title_tv)).setText(titleView.getText());
        ((TextView) currentDialog.findViewById(R.id.single_game_victory_subtitle_tv)).setText(authorView.getText());

        TextView scoreView = currentDialog.findViewById(R.id.single_game_victory_score_tv);
        String timeText = getResources().getString(R.string.time_col, formatTime(elapsedTime));
        scoreView.setText(getResources().getString(R.string.display_score, starSymbol, timeText, starSymbol));

        TextView totalStarsView = currentDialog.findViewById(R.id.single_game_victory_total_stars_tv);
        String newStar = (previousBestTime == 0L) ? " (+1)" : "";
        totalStarsView.setText(getResources().getString(R.string.total_victory_stars_col, totalStarsEarned, newStar));

        TextView highScoreView = currentDialog.findViewById(R.id.single_game_victory_high_score_tv);
        String highScoreText = getResources().getString(R.string.score_col, formatTime(bestClockTime));
        highScoreView.setText(highScoreText);

        boolean hasHighScore = previousBestTime != 0L;
        boolean improved = elapsedTime < previousBestTime;
        if (!hasHighScore)
            highScoreView.setVisibility(View.GONE);

        ImageView previewImage = currentDialog.findViewById(R.id.single_game_victory_preview_image);
        ImageView starImage = currentDialog.findViewById(R.id.single_game_victory_star_image);
        // The preview is rendered from the board's short serialization at size 300.
        previewImage.setImageBitmap(PuzzleRenderer.renderPuzzleScaled(sceneBoard.serialize(false), 300, hearts));
        Bitmap starBitmap = !hearts ? PuzzleRenderer.createStarOutlineIcon(300) : PuzzleRenderer.createHeartIcon(300);
        // The fade task receives every view and text it animates, and the dismiss listener cancels
        // it.
        flashTimer.scheduleAtFixedRate(new FadeInTask(this, hearts, true, timeText, scoreView, hasHighScore, improved, highScoreText, highScoreView, starBitmap, starImage), 0, 200);

        Button menuButton = currentDialog.findViewById(R.id.single_game_victory_next_battle_b);
        // The layout's next-battle button is relabeled as a main menu button; it dismisses the
        // dialog and runs back navigation.
        menuButton.setText(getResources().getString(R.string.main_menu));
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss();
                onBackPressed();
            }});

        // Make the X button dismiss the small dialog.
        TextView dismissX = currentDialog.findViewById(R.id.dialogDismissX);
        dismissX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentDialog.dismiss(); }});

        if (!dialogShowing && activityResumed) {
            dialogShowing = true;
            currentDialog.show();
        }
    }
}
