package com.peldalio.fuelbook.utility;

import android.content.Context;
import android.media.AudioManager;

/**
 * Short UI sounds. They go through the system's sound effects, so they follow the user's
 * "touch sounds" setting.
 */
public class SoundHelper {

    /** The sound of a main (orange) button. */
    public static void playOrangeButton(Context context) {
        play(context, AudioManager.FX_KEY_CLICK);
    }

    /** The sound of a popup opening. */
    public static void playPopup(Context context) {
        play(context, AudioManager.FX_KEYPRESS_STANDARD);
    }

    private static void play(Context context, int effect) {
        if (context == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.playSoundEffect(effect);
        }
    }
}
