/*
 * Answers which player the audio screens use, and the answer is always STREAM whatever context is
 * passed.
 */
package com.obtano.straykids;

import android.content.Context;

/**
 * The player settings of the audio screens. Streaming is the only player the app has.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
