package com.garnevia.lagudidikempotoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, kept in the default shared preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getAudioPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("audio_player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
