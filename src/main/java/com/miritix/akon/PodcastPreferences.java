/*
 * Reads the stored player type by name from the default shared preferences, falling back to
 * STREAM; unlike the intent extra, which carries an ordinal, the preference holds the constant's
 * name.
 */
package com.miritix.akon;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    /**
     * The player type saved under "player_type" by its name; STREAM when unset or unknown.
     */
    public static PlayerType getPlayerType(Context context) {

        // Null when the key is unset.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);

        for (PlayerType type : PlayerType.values()) {

            // A null or unknown stored string never equals a name, so the loop ends and STREAM is
            // returned.
            if (type.name().equals(name)) {

                return type;
            }
        }

        return PlayerType.STREAM;
    }
}
