package com.synerel;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CannedChallengeLoader {

    Activity activity;
    SharedPreferences preferences;

    public CannedChallengeLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns one line of the challenge file for this type, size and profile. Each call advances a
     * stored index by a fixed random step, modulo 9973.
     */
    public String nextCannedLine(String type, int size, String profile) {
        preferences = activity.getSharedPreferences("SABERTOOTH.STAR_BATTLE_INFINITY.CANNED_CACHE", Activity.MODE_PRIVATE);
        String prefKeyIncrement = type.toLowerCase() + '_' + size + '_' + profile.toLowerCase() + "_increment";
        String prefKeyIndex = type.toLowerCase() + '_' + size + '_' + profile.toLowerCase() + "_index";
        int entryIncrement = 0;
        int entryIndex = 0;
        SharedPreferences.Editor editor = preferences.edit();
        if (!preferences.contains(prefKeyIncrement)) {
            entryIncrement = (int) (Math.random() * 9972) + 1; /*random step in 1..9972; 9973 is prime, so repeated
        steps visit every index before repeating.*/
            editor.putInt(prefKeyIncrement, entryIncrement);
            // On the first call the index starts at the step itself rather than 0.
            entryIndex = entryIncrement;

        } else {
            entryIncrement = preferences.getInt(prefKeyIncrement, 1);
            entryIndex = preferences.getInt(prefKeyIndex, 0) + entryIncrement;
        }
        entryIndex %= 9973; //wrap around at 9973 entries
        editor.putInt(prefKeyIndex, entryIndex);
        editor.apply();

        BufferedReader reader = null;
        String line = "";
        String filename = "challenges/" + type.toLowerCase() + '_' + size + '_' + profile.toLowerCase() + "_0.txt";
        try {
            reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(filename)));
            //Read the input file until we get to the line we want.
            int count = 0;

            // Reads entryIndex + 1 lines, so the result is the line at zero-based index
            // entryIndex; a shorter file yields null.
            while (count < entryIndex + 1) { //the last line read is line number entryIndex, counting from 0


                    line = reader.readLine();
                    count++;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) try {
                reader.close();

            } catch (IOException e) {
            }
        }

        return line;
    }
}
