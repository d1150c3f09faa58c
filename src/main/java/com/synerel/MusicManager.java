package com.synerel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;

/**
 * Process-wide holder for the background music player and the sound effect controller.
 */
public class MusicManager {
	@SuppressLint("StaticFieldLeak")
	private static MusicManager instance;
	private static Context appContext;
	public MediaPlayer player;
	/**
	 * Only indexes 2 to 5 hold tracks; 0 means silence and 1 is left unset.
	 */
	private int trackIds[] = new int[6];
	private static SettingsStore settings;
	private static boolean musicDisabled = false;
	public int volume = 100;
	public boolean musicMuted = false;
	public int sfxVolume = 100;

	public boolean fxMuted = false;
	public int currentTrack = -1; // keep track of the current songID
	
	public SoundPlayer controller;
	
	/**
	 * Reads settings, so init must have been called before the first getInstance.
	 */
	private MusicManager(Context context) {
		if (musicDisabled) {
			return;
		}
		
		appContext = context;
		
		// These are the ones being used for music
		trackIds[2] = R.raw.untitled_39;
		trackIds[3] = R.raw.lost_ocean_v13;
		trackIds[4] = R.raw.untitled_40_b;		
		// Track 5 is the one the strategies and themes screens request.
		trackIds[5] = R.raw.untitled_45_3_intro;		
		
		controller = new SoundPlayer(context);
		fxMuted = settings.isSfxMuted();
		sfxVolume = settings.getSfxVolume();
		if (fxMuted) {
			controller.setVolume(PlayStarBattleActivity.toVolume(0));
		} else {
			controller.setVolume(PlayStarBattleActivity.toVolume(sfxVolume));
		}
	}
	
	/**
	 * Lazily built with the last context passed to init.
	 */
	public static MusicManager getInstance() {
		if (instance == null) {
			instance = new MusicManager(appContext);
		}
		return instance;
	}
	
	public static void init(Context context, SettingsStore settings) {
		appContext = context;
		MusicManager.settings = settings;
	}
	
	public void play(int songId) {
		if (musicDisabled) {
			return;
		}
		
		// disjoined behavior depending on whether the song is new or old
		if (songId != currentTrack) {
			// A new id always falls through to release the old player and start the new track.
			currentTrack = songId;
		} else {
			// if the player does not exist, proceed to process the song since it was unloaded
			if (player != null) {
				// The same track that is only paused resumes where it stopped instead of
				// restarting.
				if (!player.isPlaying()) {
					// if paused, resume; otherwise do nothing
					player.start();
				}
				return; // return here in both cases
			}
		}
		
		// refresh global music settings before playing music
		volume = settings.getBgmVolume();
		musicMuted = settings.isBgmMuted();
		sfxVolume = settings.getSfxVolume();
		fxMuted = settings.isSfxMuted();
		
		
		// We get to here only if the media player wasn't playing
		if (player != null) {
			player.release();
			player = null;
		}
		// Id 0 stops music: the old player is released and no new one starts.
		if (songId == 0) {
			return;
		}
		// Ids at or beyond the table length start nothing.
		if (songId < trackIds.length)
		{
			player = MediaPlayer.create(appContext, trackIds[songId]);
			player.setLooping(true);

			int cur_volume = (musicMuted) ? 0 : volume;
			player.setVolume(PlayStarBattleActivity.toVolume(cur_volume), PlayStarBattleActivity.toVolume(cur_volume));
			player.start();

		}
		
		
	}
	
	/**
	 * Plays a random remove sound through the controller; the music player is left as it is.
	 */
	public void playRandomRemove() {
		if (musicDisabled) {
			return;
		}
		controller.playRandomRemove();
	}
	
	public void playRandomStar() {
		if (musicDisabled) {
			return;
		}
		
		controller.playRandomStar();
	}
	

}
