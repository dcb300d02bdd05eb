/*
 * Vibrates the device once for ms milliseconds at the given amplitude, through the system Vibrator
 * service and a one-shot VibrationEffect.
 */
package com.alsara.hrvtrain.utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationUtils {

    public static void vibrate(Context context, long ms, int amplitude) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VibrationEffect.createOneShot(ms, amplitude));
    }
}
