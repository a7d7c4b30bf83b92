/*
 * Static helpers: isEnabled reads the sounds setting, and play starts one raw sound without
 * reading that setting itself.
 */
package app.extensions;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's short sounds; the sounds setting turns them on.
 */
public final class SoundPlayer {
    private SoundPlayer() {
    }

    public static boolean isEnabled(Context context) {
        return AppPreferencesKt.isSoundsEnabled(context);
    }

    public static void play(Context context, int rawRes) {
        MediaPlayer player = MediaPlayer.create(context, rawRes);
        // create gives null when the sound can't be prepared, and then nothing plays; each started
        // player releases itself when it finishes.
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
