/*
 * Loads fifteen sound clips into one static SoundPool and plays them either by index or at random
 * within a kind. The clips come in five groups of three, each group holding a dot, a star and a
 * remove sound. The constructor also copies the pool ids into three per-kind arrays of five. Every
 * play uses the volume last passed to setVolume for both channels.
 */
package com.synerel;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
    /**
     * Pool ids in groups of three: slot 3k is a dot, 3k+1 a star and 3k+2 a remove, for k 0..4;
     * e.g. slot 10 is the star of the fourth group.
     */
    int[] soundIds = new int[15];
    int[] starSoundIds = new int[5];
    int[] removeSoundIds = new int[5];
    int[] dotSoundIds = new int[5];
    private static SoundPool soundPool;
    private float volume = 1.0f;

    public SoundPlayer(Context context) {
        // Allows at most three sounds to play at once. Loading is asynchronous, so playing right
        // after construction may be silent. A pool from an earlier SoundPlayer is released first.
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);

        soundIds[0] = soundPool.load(context, R.raw.a_dot, 1);
        soundIds[1] = soundPool.load(context, R.raw.a_star, 1);
        soundIds[2] = soundPool.load(context, R.raw.a_remove, 1);

        soundIds[3] = soundPool.load(context, R.raw.c_dot, 1);
        soundIds[4] = soundPool.load(context, R.raw.c_star, 1);
        soundIds[5] = soundPool.load(context, R.raw.c_remove, 1);

        soundIds[6] = soundPool.load(context, R.raw.d_dot, 1);
        soundIds[7] = soundPool.load(context, R.raw.d_star, 1);
        soundIds[8] = soundPool.load(context, R.raw.d_remove, 1);

        soundIds[9] = soundPool.load(context, R.raw.e_dot, 1);
        soundIds[10] = soundPool.load(context, R.raw.e_star, 1);
        soundIds[11] = soundPool.load(context, R.raw.e_remove, 1);

        soundIds[12] = soundPool.load(context, R.raw.g_dot, 1);
        soundIds[13] = soundPool.load(context, R.raw.g_star, 1);
        soundIds[14] = soundPool.load(context, R.raw.g_remove, 1);

        // Takes the star slot of each group (1, 4, 7, 10, 13) so playRandomStar can choose among
        // them.
        starSoundIds[0] = soundIds[1];
        starSoundIds[1] = soundIds[4];
        starSoundIds[2] = soundIds[7];
        starSoundIds[3] = soundIds[10];
        starSoundIds[4] = soundIds[13];

        // Remove slots 2, 5, 8, 11 and 14.
        removeSoundIds[0] = soundIds[2];
        removeSoundIds[1] = soundIds[5];
        removeSoundIds[2] = soundIds[8];
        removeSoundIds[3] = soundIds[11];
        removeSoundIds[4] = soundIds[14];

        // Dot slots 0, 3, 6, 9 and 12.
        dotSoundIds[0] = soundIds[0];
        dotSoundIds[1] = soundIds[3];
        dotSoundIds[2] = soundIds[6];
        dotSoundIds[3] = soundIds[9];
        dotSoundIds[4] = soundIds[12];
    }

    /**
     * sid indexes soundIds directly, so it must be 0..14; each play uses priority 1, no loop and
     * normal rate.
     */
    public void playSound(int sid) {
        soundPool.play(soundIds[sid], volume * 1, volume * 1, 1, 0, 1f);
    }

    public void playRandomRemove() {
        // floor(random*5) gives 0..4, an equally likely choice among the five clips.
        soundPool.play(removeSoundIds[(int) (Math.random() * removeSoundIds.length)], volume * 1, volume * 1, 1, 0, 1f);
    }

    public void playRandomStar() {
        soundPool.play(starSoundIds[(int) (Math.random() * starSoundIds.length)], volume * 1, volume * 1, 1, 0, 1f);
    }

    /**
     * Stored as given, with no clamping, and used from the next play call on; sounds already
     * playing keep their volume.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }
}
