/*
 * Gives the player type for a context, which is STREAM on every call.
 */
package com.mivorio.dev842139.app1023827;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
