/*
 * Gives a short haptic tick through the system vibrator and logs failures instead of throwing.
 */
package com.privenex.fingerprintscroll.utils;

import android.content.Context;
import android.os.Vibrator;

import com.privenex.taflib.helpers.LogHelper;

public class FeedbackUtil {

    public static void vibrate( Context ctx) {
        try {
            // A missing service (null) or a refused permission ends up in the catch block.
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 25 milliseconds
            vibrator.vibrate(25);
        }catch (Exception e) {
            LogHelper.logx(e);
        }
    }

}
