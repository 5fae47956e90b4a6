/*
 * Gives the user a single half-second buzz at the device's default strength, and only on Android
 * 8.0 (API 26) or newer.
 */
package com.elsatec.smartgateunlock.Utils;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class HapticResponse {


    private Context context;
    private Vibrator vibrator;

    public HapticResponse(Context context){

        this.context = context;

    }

    public void startVibrate(Context context){


        // The vibrator is looked up again on every call, using the context passed in.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Below API 26 no vibration happens at all, because VibrationEffect only exists from API
        // 26 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE);

            vibrator.vibrate(vibrationEffect);
        }
    }


}
