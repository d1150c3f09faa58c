package com.synerel;

/**
 * This is a process-wide singleton created eagerly. Every screen shares one mutable instance, and
 * there is no synchronization.
 */
public class GameState {
    private static GameState instance = new GameState();

    /**
     * The default names the main menu, so getActivityClass(getScreenName()) maps to a real screen
     * before any screen is set.
     */
    private String screenName = "MainMenuActivity";
    private int level = 0;
    /**
     * String fields start empty rather than null, so callers can call equals on them without a
     * null check.
     */
    private String difficulty = "";
    private String puzzleName = "";
    private boolean musicEnabled = false;
    private String backTarget = "";

    private String lastPuzzleId = "";
    private int moveCount = 0;
    private int hintCount = 0;

    private GameState() {}

    public static GameState getInstance() {
        return instance;
    }

    public String getScreenName() {
        return screenName;
    }

    public int getLevel() {
        return level;
    }

    public String getDifficulty() {
        return difficulty;
    }

    public String getPuzzleName() {
        return puzzleName;
    }

    public void setScreenName(String name) {
        this.screenName = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setDifficulty(String d) {
        this.difficulty = d;
    }

    public void setPuzzleName(String name) {
        this.puzzleName = name;
    }

    public boolean isMusicEnabled() {
        return musicEnabled;
    }
    public void setMusicEnabled(boolean musicEnabled) {
        this.musicEnabled = musicEnabled;
    }
    public void setBackTarget(String backTarget) {
        this.backTarget = backTarget;
    }
    public String getBackTarget() {
        return backTarget;
    }
    public String getLastPuzzleId() {
        return lastPuzzleId;
    }
    public int getHintCount() {
        return hintCount;
    }
    public int getMoveCount() {
        return moveCount;
    }
    public void setLastPuzzleId(String lastPuzzleId) {
        this.lastPuzzleId = lastPuzzleId;
    }
    public void setHintCount(int hintCount) {
        this.hintCount = hintCount;
    }
    public void setMoveCount(int moveCount) {
        this.moveCount = moveCount;
    }

    /**
     * Maps a screen name to its activity class; unknown names give the main menu.
     */
    public static Class<?> getActivityClass(String name) {
        // Switching on a null name throws NullPointerException and does not reach the default
        // case.
        switch (name) {
            case "MainMenuActivity":
                return MainMenuActivity.class;
            case "PlayStarBattleActivity":
                return PlayStarBattleActivity.class;
            // Lookup is by exact string, so these keys must match character for character the
            // names that callers store with setScreenName or setBackTarget.
            case "GenerateStarBattleActivty":
                return MainMenuActivity.class;
            case "StarBattleChallangeActivty":
                return StarBattleChallengeActivity.class;
            case "CreateStarBattleActivity":
                return CreateStarBattleActivity.class;
            // Any unmatched name, including an empty string, goes to the main menu.
            default:
                return MainMenuActivity.class;
        }
    }

}
