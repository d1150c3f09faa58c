package com.synerel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.text.TextUtilsCompat;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Launcher activity that applies the language setting, then forwards to an imported puzzle, the
 * main menu or the last saved screen, and finishes nothing itself.
 */
public class MainActivity extends Activity {

	// Marker symbols
	public static String heartMark = "\u2661";
	public static String starMark = "\u2605";
	public static String sparkMark = "\u272d";
	public static String altStarMark = "\u2605";

	/**
	 * Checked in order by exact match against the device language code, so regional variants must
	 * reduce to these two- or three-letter codes to be picked up.
	 */
	static final String[] supportedLanguages = new String[] { "af", "am", "ar",
			"az", "bn", "ceb", "cs", "de", "el", "en", "es", "fa", "fil", "fr",
			"gu", "ha", "hi", "hu", "ig", "in", "it", "ja", "jv", "kk", "km",
			"kn", "ko", "ku", "mk", "ml", "mr", "ms", "ne", "nl", "or", "pa",
			"pl", "ps", "pt", "ro", "ru", "rw", "sd", "si", "so", "sq", "sr",
			"st", "su", "sv", "sw", "ta", "te", "th", "tr", "uk", "ur", "uz",
			"vi", "xh", "yo", "zh", "zu", };

	GeneratorRepository generatorRepository = GeneratorRepository.getInstance();

	public static boolean isLtr = true;
	SettingsStore settings;

	/**
	 * Records that the app crashed, so the next launch starts from the main
	 * menu.
	 * 
	 * @param thread
	 *            The current thread
	 * @param throwable
	 *            The error encountered
	 */
	public void recordCrash(Thread thread, Throwable throwable) {
		// Runs from the default uncaught exception handler, so it only records a flag; the handler
		// then passes the crash on to the one it replaced, which ends the process.
		throwable.printStackTrace();

		SharedPreferences preferences = getSharedPreferences(
				"SABERTOOTH.STAR_BATTLE_INFINITY.STAR_BATTLE_STATE", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("crash", true);
		// commit() writes before returning, as the process ends right after this.
		editor.commit();
	}

	/**
	 * On app load, resume the app state by checking the Shared Preferences, or
	 * load a new app if this is a new run.
	 * 
	 * @param savedInstanceState
	 *            The current app state
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.noAnimDarkTheme);

		// requestWindowFeature must run before any content view is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SharedPreferences preferences = getSharedPreferences(
				"SABERTOOTH.STAR_BATTLE_INFINITY.STAR_BATTLE_STATE", MODE_PRIVATE);
		settings = new SettingsStore(this);
		MusicManager.init(this, settings);

		// Language settings
		String userLanguage = settings.getLanguage();
		String deviceLanguage = Locale.getDefault().getLanguage();

		// An empty stored language means first run: adopt the device language if supported,
		// otherwise English, and persist the choice so this runs once.
		if (userLanguage.equals("")) {
			boolean found = false;

			for (String item : supportedLanguages) {
				if (item.equals(deviceLanguage)) {
					found = true;
					break;
				}
			}

			if (found) {
				settings.setLanguage(deviceLanguage);
				userLanguage = deviceLanguage;
			} else {
				settings.setLanguage("en");
				userLanguage = "en";
			}
		}

		// Only override the locale when the chosen language differs from the device, leaving the
		// default configuration untouched otherwise.
		if (!userLanguage.equals(deviceLanguage)) {
			// Force the language settings
			Locale locale = new Locale(userLanguage);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		// Read after any locale override so the direction matches the language actually in use.
		if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
			isLtr = true;
		} else {
			isLtr = false;
		}

		// Get the list of languages
		Locale[] locales = Locale.getAvailableLocales();
		ArrayList<String> languages = new ArrayList<String>();
		for (Locale locale : locales) {
			String language = locale.getDisplayLanguage().toString();
			languages.add(language);
		}
		for (String language : languages.toArray(new String[languages.size()])) {
		}

		// Check if we've been invoked via an Intent
		Intent callingIntent = getIntent();
		String action = callingIntent.getAction();
		Uri intentUri = callingIntent.getData();
		
		try {
			// A null action throws here; the surrounding catch swallows it and startup continues
			// with the normal restore path.
			if (action.equals(Intent.ACTION_VIEW)) {
				if (intentUri != null) {
					final String url = intentUri.getEncodedPath();

					// Build a new game from the imported URL
					boolean valid = false;
					String sbn = "";
					String title = "Imported Star Battle";
					String author = getResources().getString(R.string.create_unknown_author);
					StarBattleImporter.PuzzleInfo result = null;
					// Any parse failure leaves valid false, which routes to the error toast and
					// the main menu.
					try {
						result = StarBattleImporter.parsePuzzleUrl(url, true,
								settings);
						valid = true;
					} catch (Exception e) {

					}
					if (result != null) {
						sbn = result.code;
						title = result.title;
						author = result.author;
					}
					// Switch to the PlayStarBattle Activity
					if (valid) {
						Intent intent = new Intent(this,
								PlayStarBattleActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("PARM_ALL_STAR_BATTLE_TYPE",
								"VALUE_TYPE_SINGLE_SBN");
						bundle.putString("PARM_ALL_STAR_BATTLE_SUBTYPE",
								"VALUE_SUBTYPE_IMPORTED");
						bundle.putLong("PARM_ALL_BEST_CLOCK_TIME", 0);
						bundle.putLong("PARM_ALL_CURRENT_CLOCK_TIME", 0);
						bundle.putBoolean("PARM_ALL_FAVORITED", false);
						bundle.putBoolean("PARM_ALL_GAME_COMPLETE", false);
						bundle.putString("PARM_ALL_GENERATOR", "");
						bundle.putBoolean("PARM_ALL_INCLUDE_BOARD_STATE", true);
						bundle.putString("PARM_ALL_TITLE", title);
						bundle.putString("PARM_ALL_SUBTITLE", author);
						bundle.putString("PARM_SINGLE_SBN", sbn);
						intent.putExtra("INTENT_BUNDLE", bundle);
						// Finish an existing play screen first so only one instance holds the
						// static reference after the imported game starts.
						if (PlayStarBattleActivity.currentActivity != null) {
							PlayStarBattleActivity.currentActivity.finish();
						}
						// NEW_TASK is added to every launch here, as the target is started from
						// this launcher activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						return;
					} else {
						// Put an error toast
						CharSequence text = getResources().getString(
								R.string.toast_could_not_load_url);
						Toast toast = Toast.makeText(getBaseContext(), text,
								Toast.LENGTH_SHORT);
						toast.show();
						Intent intent = new Intent(this,
								MainMenuActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						return;
					}
				}
			}
		} catch (Exception e) {
		}

		Class activityClass = null;
		boolean gameInProgress = false;
		GameState gameState = GameState.getInstance();

		// Each stored value falls back to what the singleton already holds, so missing keys keep
		// the current state rather than resetting it.
		gameState.setScreenName(preferences.getString(
				"ACTIVITY_NAME", gameState.getScreenName()));

		gameState.setGameInProgress(preferences.getBoolean(
				"GAME_IN_PROGRESS", gameState.isGameInProgress()));
		gameState.setSbn(preferences.getString("SBN",
				gameState.getSbn()));

		gameState.setGameFromActivity(preferences.getString(
				"GAME_FROM_ACTIVITY", gameState.getGameFromActivity()));
		gameState.setTimerValueSeconds(preferences.getInt(
				"TIMER_VALUE_SECONDS", gameState.getTimerValueSeconds()));
		gameState.setChallengeSize(preferences.getInt("CHALLENGE_SIZE",
				gameState.getChallengeSize()));
		gameState.setChallengeBattles(preferences.getInt("CHALLENGE_BATTLES",
				gameState.getChallengeBattles()));
		gameState.setChallengeDifficulty(preferences.getString(
				"CHALLENGE_DIFFICULTY", gameState.getChallengeDifficulty()));
		gameState.setChallengeGenerator(preferences.getString(
				"CHALLENGE_GENERATOR", gameState.getChallengeGenerator()));

		// Reload happens before the activity class is looked up from the restored screen name.
		generatorRepository.reload(this);
		activityClass = GameState.getActivityClass(gameState.getScreenName());

		Intent restoreIntent = new Intent(this, activityClass);

		// Installed only on the normal restore path; an imported URL returns before this and
		// leaves the handler unset.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread,
					Throwable throwable) {
				recordCrash(thread, throwable);
				previousHandler.uncaughtException(thread, throwable);
			}
		});

		// After a crash, fall back to the main menu
		if (preferences.getBoolean("crash", false)) {
			gameInProgress = false;
			activityClass = MainMenuActivity.class;
			restoreIntent.setClass(this, activityClass);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("crash", gameInProgress);
			editor.putString("ACTIVITY_NAME",
					MainMenuActivity.class.getSimpleName());
			editor.apply();
		}
		// Decide what to show
		if (activityClass.getSimpleName().equals(
				PlayStarBattleActivity.class.getSimpleName())) {
			restoreIntent.putExtra("INTENT_RESUME", "");
			// If resuming the Play game screen, remove it from the stack if it
			// exists
			if (PlayStarBattleActivity.currentActivity != null) {
				PlayStarBattleActivity.currentActivity.finish();
			}
		} else if (activityClass.getSimpleName().equals(
				CreateStarBattleActivity.class.getSimpleName())) {
			// The same key is read twice, so the literal default is used whenever no create state
			// was saved.
			restoreIntent.putExtra("ARG_SBN", preferences.getString(
					"CREATE_STATE_SBN", preferences.getString(
							"CREATE_STATE_SBN",
							"992W000000000000000000000000")));
			restoreIntent.putExtra("INTENT_TYPE", "INTENT_TYPE_RESUME");
			// If resuming the Create Puzzle screen, remove it from the stack if
			// it exists
			if (CreateStarBattleActivity.activity != null) {
				CreateStarBattleActivity.activity.finish();
			}
		}
		
		restoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(restoreIntent);
	}
}
