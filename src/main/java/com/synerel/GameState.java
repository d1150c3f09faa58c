/*
 * Keeps one shared record of which screen is showing and of the settings for the current game or
 * challenge, so that separate screens can hand values to each other through plain getters and
 * setters. The single instance is created once when the class loads, and callers reach it through
 * getInstance. The static getActivityClass turns a screen name, such as the one kept in
 * screenName, back into the class to open. Apart from the defaults set on the fields, no method
 * checks or changes these values.
 */
package com.synerel;

public class GameState {
    /**
     * Created eagerly when the class loads, and the private constructor stops any other instance
     * from being made, so every getInstance call returns this same object.
     */
    private static GameState instance = new GameState();

    /**
     * The default is one of the keys that getActivityClass recognises, so a fresh state resolves
     * to the main menu class.
     */
    private String screenName = "MainMenuActivity";
    private int challengeBattles = 0;
    private String challengeDifficulty = "";
    private String gameFromActivity = "";
    private boolean gameInProgress = false;
    private String challengeGenerator = "";

    private String sbn = "";
    private int timerValueSeconds = 0;
    /**
     * Like the other numeric fields, it starts at 0 and changes only through its setter.
     */
    private int challengeSize = 0;

    private GameState() {}

    public static GameState getInstance() {
        return instance;
    }

    public String getScreenName() {
        return screenName;
    }

    public int getChallengeBattles() {
        return challengeBattles;
    }

    public String getChallengeDifficulty() {
        return challengeDifficulty;
    }

    public String getGameFromActivity() {
        return gameFromActivity;
    }

    public void setScreenName(String name) {
        this.screenName = name;
    }

    public void setChallengeBattles(int challengeBattles) {
        this.challengeBattles = challengeBattles;
    }

    public void setChallengeDifficulty(String d) {
        this.challengeDifficulty = d;
    }

    public void setGameFromActivity(String name) {
        this.gameFromActivity = name;
    }

    public boolean isGameInProgress() {
        return gameInProgress;
    }
    public void setGameInProgress(boolean gameInProgress) {
        this.gameInProgress = gameInProgress;
    }
    public void setChallengeGenerator(String challengeGenerator) {
        this.challengeGenerator = challengeGenerator;
    }
    public String getChallengeGenerator() {
        return challengeGenerator;
    }
    public String getSbn() {
        return sbn;
    }
    public int getChallengeSize() {
        return challengeSize;
    }
    public int getTimerValueSeconds() {
        return timerValueSeconds;
    }
    public void setSbn(String sbn) {
        this.sbn = sbn;
    }
    public void setChallengeSize(int challengeSize) {
        this.challengeSize = challengeSize;
    }
    public void setTimerValueSeconds(int timerValueSeconds) {
        this.timerValueSeconds = timerValueSeconds;
    }

    /**
     * Maps a screen name to its activity class; unknown names give the main menu.
     */
    public static Class<?> getActivityClass(String name) {
        // A switch on a String calls hashCode on it, so a null name throws NullPointerException
        // instead of reaching the default branch. For example, "CreateStarBattleActivity" gives
        // CreateStarBattleActivity.class, while "" or any unlisted name gives
        // MainMenuActivity.class.
        switch (name) {
            case "MainMenuActivity":
                return MainMenuActivity.class;
            case "PlayStarBattleActivity":
                return PlayStarBattleActivity.class;
            // Lookup is by exact string, so these keys must match character for character the
            // names that callers store with setScreenName.
            case "GenerateStarBattleActivty":
                // This key resolves to the main menu class, the same result the default branch
                // gives.
                return MainMenuActivity.class;
            case "StarBattleChallangeActivty":
                return StarBattleChallengeActivity.class;
            case "CreateStarBattleActivity":
                return CreateStarBattleActivity.class;
            default:
                return MainMenuActivity.class;
        }
    }

}
