/*
 * Reads the playback mode from the default shared preferences under the key "PlayerType".
 */
package com.lorvaza.sfxclashroyale;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences, read from the app's default shared preferences.
 */
public class PodcastPreferences {

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PlayerType", PlayerType.STREAM.name()));
    }
}
