/*
 * Reads the chosen player type from the app's private shared preferences, defaulting to STREAM
 * when none is stored.
 */
package com.mivorio.dev693396.app725108;

import android.content.Context;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {
    private static final String PREFS = "com.mivorio.dev693396.app725108.PodcastPreferences";

    /**
     * A stored name that is not a PlayerType constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }

    private PodcastPreferences() {
    }
}
