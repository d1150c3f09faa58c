/*
 * Reads and writes the app's settings in one private SharedPreferences file, supplying a default
 * at each read for keys that are absent. Each setter opens a fresh editor, stores its key or keys
 * and calls apply(), which queues the write asynchronously and reports no success value. Island
 * colors live in one pipe-separated string in which each slot is a decimal color int or "R" for
 * random. setIslandColor rewrites one slot; the getters parse it, and getPlayIslandColor applies
 * the black-and-white options first. Static helpers make random translucent colors and match text
 * against fixed name lists; StarBattleImporter calls isSecretAuthor.
 */
package com.synerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.HashSet;
import java.util.Set;

public class SettingsStore {
    /**
     * Default that getPasscodes returns when no set is stored; because it is a single static set,
     * every such caller gets the same instance.
     */
    public static final Set<String> emptyPasscodes = new HashSet<>();
    /**
     * Case-insensitive substrings checked by matchesCreatorName.
     */
    private static String[] creatorNames = new String[]{"Moonbeams"};
    /**
     * Case-insensitive substrings checked by isSecretAuthor; any one of them appearing in the
     * trimmed text is enough.
     */
    private static String[] authorAliases = new String[]{"swiftheron", "lindli", "janlind12", "coralsleepyfox", "jane lind", "jane marie lind", "jan lind"};
    /**
     * Holds the editor of the latest write; each setter replaces it before use, so no state
     * carries over between setters.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    /**
     * Opens the private preferences file once; every getter and setter reads or writes through
     * this handle.
     */
    SettingsStore(Context context) {
        prefs = context.getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.PREFERENCE_DATA", Context.MODE_PRIVATE);
    }

    /**
     * Alpha is fixed at 100 of 255, so results are translucent; each channel is floor(random*256),
     * which stays in 0..255 because Math.random() is below 1.
     */
    public static int randomColor() {
        return Color.argb(100, (int) (Math.random() * 256d), (int) (Math.random() * 256d), (int) (Math.random() * 256d));
    }

    /**
     * True if the lowercased text contains any creator name as a substring, so a name followed by
     * other words still matches; a null text throws NullPointerException.
     */
    public static boolean matchesCreatorName(String text) {
        for (String creatorName : creatorNames) {
            if (text.toLowerCase().contains(creatorName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches in three ways. The first is any alias as a substring of the lowercased, trimmed
     * text. The second is a whole-string regex test through matches(), which, unlike contains(),
     * needs the entire text to fit. The third is the words queen, star and battle all appearing
     * somewhere, in any order.
     */
    public static boolean isSecretAuthor(String text) {
        for (String authorAlias : authorAliases) {
            if (text.toLowerCase().trim().contains(authorAlias.toLowerCase())) {
                return true;
            }
        }
        if (text.toLowerCase().matches("lind")) {
            return true;
        }
        if (text.toLowerCase().contains("queen")
                && text.toLowerCase().contains("starbattle")) {
            return true;
        }
        return text.toLowerCase().contains("queen")
                && text.toLowerCase().contains("star")
                && text.toLowerCase().contains("battle");
    }

    public boolean isScreenShotView() {
        return prefs.getBoolean("SCREEN_SHOT_VIEW", false);
    }

    public boolean isStarsAreHearts() {
        return prefs.getBoolean("STARS_ARE_HEARTS", false);
    }

    public boolean isSwipeControls() {
        return prefs.getBoolean("SWIPE_CONTROLS", false);
    }

    /**
     * The STARS_ARE_HEARTS flag alone decides which of the two MainActivity marks is drawn.
     */
    public String getStarSymbol() {
        if (isStarsAreHearts()) {
            return MainActivity.heartMark;
        }
        return MainActivity.starMark;
    }

    /**
     * Inverse of themeNameForId; any other non-null string falls back to the system radio id
     * instead of throwing.
     */
    public int themeToRadioId(String str) {
        switch (str) {
            case "DARK":
                return R.id.radio_apptheme_dark;
            case "LIGHT":
                return R.id.radio_apptheme_light;
            case "SYSTEM":
            default:
                return R.id.radio_apptheme_system;
        }
    }

    public int getTotalVictoryStars() {
        return prefs.getInt("TOTAL_VICTORY_STARS", 0);
    }

    /**
     * Stores the theme by name rather than by resource id; an id that is none of the three radio
     * buttons is saved as SYSTEM.
     */
    public void setAppTheme(int i) {
        editor = prefs.edit();
        String themeName = themeNameForId(i);
        editor.putString("APP_THEME_SELECTION", themeName);
        editor.apply();
    }

    /**
     * Both keys are written by the same editor in one apply(), so volume and mute state are saved
     * together.
     */
    public void setBgmVolume(int volume, boolean muted) {
        editor = prefs.edit();
        editor.putInt("BGM_VOLUME", volume);
        editor.putBoolean("BGM_MUTED", muted);
        editor.apply();
    }

    public void setCreateAuthorName(String text) {
        editor = prefs.edit();
        editor.putString("CREATE_AUTHOR_NAME", text);
        editor.apply();
    }

    public void setCreateShowIslandNumbers(boolean show) {
        editor = prefs.edit();
        editor.putBoolean("CREATE_SHOW_ISLAND_NUMBERS", show);
        editor.apply();
    }

    public void setCreateThickIslandBorders(boolean thick) {
        editor = prefs.edit();
        editor.putBoolean("CREATE_THICK_ISLAND_BORDERS", thick);
        editor.apply();
    }

    public void setDiscoMadness(boolean play) {
        editor = prefs.edit();
        editor.putBoolean("DISCO_MADNESS", play);
        editor.apply();
    }

    public void setHighlightSelectedIndex(int index) {
        editor = prefs.edit();
        editor.putInt("HIGHLIGHT_SELECTED_INDEX", index);
        editor.apply();
    }

    /**
     * Only the color string goes in, unchanged; the getters later parse it with Integer.parseInt,
     * so a non-numeric value other than R makes them throw. With the 13-slot default,
     * setIslandColor(2, "-65536") stores R|R|-65536|R|... while an index of 13 or more is past the
     * array, and the call stores nothing.
     */
    public void setIslandColor(int index, String color) {
        String islandColors = prefs.getString("ISLAND_COLORS", "R|R|R|R|R|R|R|R|R|R|R|R|R");
        // Limit -1 keeps empty trailing slots, so the slot count survives the round trip.
        String[] colors = islandColors.split("\\|", -1);
        if (colors.length > index) {
            colors[index] = color;
            // Rejoins the slots with | starting from slot 0, the reverse of the split above.
            StringBuilder newIslandColors = new StringBuilder(colors[0]);
            for (int i = 1; i < colors.length; i++) {
                newIslandColors.append("|");
                newIslandColors.append(colors[i]);
            }
            editor = prefs.edit();
            editor.putString("ISLAND_COLORS", newIslandColors.toString());
            editor.apply();
        }
    }

    public void setLanguage(String value) {
        editor = prefs.edit();
        editor.putString("LANGUAGE_PREFERENCE", value);
        editor.apply();
    }

    /**
     * Replaces the whole stored set with the one given.
     */
    public void setPasscodes(Set<String> passcodes) {
        editor = prefs.edit();
        editor.putStringSet("PASSCODES", passcodes);
        editor.apply();
    }

    public void setPlayBlackAndWhiteMode(boolean blackAndWhite) {
        editor = prefs.edit();
        editor.putBoolean("PLAY_BLACK_AND_WHITE_MODE", blackAndWhite);
        editor.apply();
    }

    public void setPlayBlackAndWhiteModeInverted(boolean inverted) {
        editor = prefs.edit();
        editor.putBoolean("PLAY_BLACK_AND_WHITE_MODE_INVERTED", inverted);
        editor.apply();
    }

    public void setPlayBlackAndWhiteModeMono(boolean mono) {
        editor = prefs.edit();
        editor.putBoolean("PLAY_BLACK_AND_WHITE_MODE_MONO", mono);
        editor.apply();
    }

    public void setPlayShowIslandNumbers(boolean show) {
        editor = prefs.edit();
        editor.putBoolean("PLAY_SHOW_ISLAND_NUMBERS", show);
        editor.apply();
    }

    public void setPlayThickIslandBorders(boolean thick) {
        editor = prefs.edit();
        editor.putBoolean("PLAY_THICK_ISLAND_BORDERS", thick);
        editor.apply();
    }

    public void setSfxVolume(int volume, boolean muted) {
        editor = prefs.edit();
        editor.putInt("SFX_VOLUME", volume);
        editor.putBoolean("SFX_MUTED", muted);
        editor.apply();
    }

    public void setScreenShotView(boolean set) {
        editor = prefs.edit();
        editor.putBoolean("SCREEN_SHOT_VIEW", set);
        editor.apply();
    }

    public void setStarsAreHearts(boolean hearts) {
        editor = prefs.edit();
        editor.putBoolean("STARS_ARE_HEARTS", hearts);
        editor.apply();
    }

    public void setSwipeControls(boolean swipes) {
        editor = prefs.edit();
        editor.putBoolean("SWIPE_CONTROLS", swipes);
        editor.apply();
    }

    /**
     * Maps a radio-button id to its stored theme name; unknown ids, e.g. 0, become SYSTEM.
     */
    public String themeNameForId(int themeId) {
        String theme;
        switch (themeId) {
            case R.id.radio_apptheme_dark:
                theme = "DARK";
                break;
            case R.id.radio_apptheme_light:
                theme = "LIGHT";
                break;
            case R.id.radio_apptheme_system:
            default:
                theme = "SYSTEM";
        }
        return theme;
    }

    public void setTotalVictoryStars(int totalStars) {
        editor = prefs.edit();
        editor.putInt("TOTAL_VICTORY_STARS", totalStars);
        editor.apply();
    }

    /**
     * The stored name defaults to SYSTEM when absent, so themeToRadioId never sees null from here.
     */
    public int getThemeRadioId() {
        String appTheme = prefs.getString("APP_THEME_SELECTION", "SYSTEM");
        return themeToRadioId(appTheme);
    }

    public boolean isAudioDynamic() {
        return prefs.getBoolean("AUDIO_DYNAMIC", false);
    }

    public boolean isBgmMuted() {
        return prefs.getBoolean("BGM_MUTED", false);
    }

    /**
     * Both volume defaults are 100 when nothing has been saved, and both mute flags default to
     * false.
     */
    public int getBgmVolume() {
        return prefs.getInt("BGM_VOLUME", 100);
    }

    public String getCreateAuthorName() {
        return prefs.getString("CREATE_AUTHOR_NAME", "");
    }

    /**
     * Indexes above 19 are always random. Otherwise the slot is parsed as a decimal int when it
     * exists and is not R. With the 13-slot default, indexes 13 through 19 fall off the end and
     * are random too.
     */
    public int getIslandColor(int index) {
        if (index > 19) {
            return randomColor();
        }
        String islandColors = prefs.getString("ISLAND_COLORS", "R|R|R|R|R|R|R|R|R|R|R|R|R");
        String[] colors = islandColors.split("\\|", -1);
        if (colors.length > index) {
            String color = colors[index];
            if (!color.equals("R")) {
                return Integer.parseInt(color);
            }
        }
        return randomColor();
    }

    /**
     * The create-mode defaults here are true, whereas the play-mode island numbers default to
     * false.
     */
    public boolean isCreateShowIslandNumbers() {
        return prefs.getBoolean("CREATE_SHOW_ISLAND_NUMBERS", true);
    }

    public boolean isCreateThickIslandBorders() {
        return prefs.getBoolean("CREATE_THICK_ISLAND_BORDERS", true);
    }

    public boolean isDiscoMadness() {
        return prefs.getBoolean("DISCO_MADNESS", false);
    }

    /**
     * Index 0 means the default text color, which follows the black-and-white inversion, rather
     * than stored entry 0. Other indexes read the stored list directly, so an index at or past its
     * length throws ArrayIndexOutOfBoundsException.
     */
    public int getHighlightColor() {
        int highlightSelectedIndex = getHighlightSelectedIndex();
        int[] highlightColors = getHighlightColors();
        if (highlightSelectedIndex == 0) {
            return getDefaultTextColor();
        }
        return highlightColors[highlightSelectedIndex];
    }

    /**
     * Parses the pipe-separated list of signed decimal color ints; the default has four entries.
     * Split without a limit drops trailing empty strings, and any non-numeric entry makes parseInt
     * throw.
     */
    public int[] getHighlightColors() {
        String highlightColors = prefs.getString("HIGHLIGHT_COLORS", "-16777216|-65536|-16711936|-16776961");
        String[] split = highlightColors.split("\\|");
        int[] result = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            result[i] = Integer.parseInt(split[i]);
        }
        return result;
    }

    public int getHighlightSelectedIndex() {
        return prefs.getInt("HIGHLIGHT_SELECTED_INDEX", 0);
    }

    /**
     * Mirrors the slot lookup of getIslandColor: true for indexes above 19, for slots past the
     * stored list, and for slots holding R.
     */
    public boolean isIslandRandom(int i) {
        if (i > 19) {
            return true;
        }
        String islandColors = prefs.getString("ISLAND_COLORS", "R|R|R|R|R|R|R|R|R|R|R|R|R");
        String[] colors = islandColors.split("\\|", -1);
        if (colors.length > i) {
            String color = colors[i];
            return color.equals("R");
        }
        return true;
    }

    /**
     * Indexes above 19 stay random even in black-and-white mode, because this check runs before
     * the mode check.
     */
    public int getPlayIslandColor(int index) {
        if (index > 19) {
            return randomColor();
        }
        if (isPlayBlackAndWhiteMode()) {
            boolean invert = isPlayBlackAndWhiteModeInverted();
            // Mono mode gives every island one opaque shade: light gray F0 normally, dark gray 33
            // when inverted.
            if (isPlayBlackAndWhiteModeMono()) {
                if (!invert) {
                    return Color.argb(0xFF, 0xF0, 0xF0, 0xF0);
                }
                return Color.argb(0xFF, 0x33, 0x33, 0x33);
            }
            int c;
            // Not inverted: 255 minus floor(random*55), so a near-white gray in 201..255.
            if (!invert) {
                c = 255 - (int) (Math.random() * 55d);
            } else {
                // Inverted: a value 0..24, negated about half the time, then raised by 60, so a
                // dark gray in 36..84; e.g. 10 negated gives 50.
                c = (int) (Math.random() * 25d);
                if (Math.random() <= 0.5) {
                    c *= -1;
                }
                c += 60;
            }
            // Equal channels give a neutral gray, fully opaque.
            return Color.argb(0xFF, c, c, c);
        }
        // Outside black-and-white mode the lookup matches getIslandColor.
        String islandColors = prefs.getString("ISLAND_COLORS", "R|R|R|R|R|R|R|R|R|R|R|R|R");
        String[] colors = islandColors.split("\\|", -1);
        if (colors.length > index) {
            String color = colors[index];
            if (!color.equals("R")) {
                return Integer.parseInt(color);
            }
        }
        return randomColor();
    }

    public String getLanguage() {
        return prefs.getString("LANGUAGE_PREFERENCE", "");
    }

    /**
     * White only when black-and-white mode and its inversion are both on, pairing with the dark
     * island shades above; black otherwise.
     */
    public int getDefaultTextColor() {
        if (isPlayBlackAndWhiteMode() && isPlayBlackAndWhiteModeInverted()) {
            return Color.WHITE;
        }
        return Color.BLACK;
    }

    /**
     * Returns the stored set or, when none is stored, the shared static emptyPasscodes.
     */
    public Set<String> getPasscodes() {
        return prefs.getStringSet("PASSCODES", SettingsStore.emptyPasscodes);
    }

    public boolean isPlayBlackAndWhiteMode() {
        return prefs.getBoolean("PLAY_BLACK_AND_WHITE_MODE", false);
    }

    public boolean isPlayBlackAndWhiteModeInverted() {
        return prefs.getBoolean("PLAY_BLACK_AND_WHITE_MODE_INVERTED", false);
    }

    public boolean isPlayBlackAndWhiteModeMono() {
        return prefs.getBoolean("PLAY_BLACK_AND_WHITE_MODE_MONO", false);
    }

    public boolean isPlayShowIslandNumbers() {
        return prefs.getBoolean("PLAY_SHOW_ISLAND_NUMBERS", false);
    }

    public boolean isPlayThickIslandBorders() {
        return prefs.getBoolean("PLAY_THICK_ISLAND_BORDERS", true);
    }

    public boolean isSfxMuted() {
        return prefs.getBoolean("SFX_MUTED", false);
    }

    public int getSfxVolume() {
        return prefs.getInt("SFX_VOLUME", 100);
    }

}
