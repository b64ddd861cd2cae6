package com.privenex.fingerprintscroll.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;

/**
 * Notification look of the current system theme.
 */
public class NotifyUtil {

    /**
     * Brightness (0 to 255) of the notification background, read from the colour of the
     * notification title text: a dark title stands on a light background.
     */
    public static int getStatusBarBackgroundLightValue(Context ctx) {
        int style = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? android.R.style.TextAppearance_Material_Notification_Title
                : android.R.style.TextAppearance_StatusBar_EventContent_Title;
        TypedArray a = ctx.obtainStyledAttributes(style, new int[]{android.R.attr.textColor});
        int textColor = a.getColor(0, Color.BLACK);
        a.recycle();

        int textBrightness = (Color.red(textColor) * 299 + Color.green(textColor) * 587
                + Color.blue(textColor) * 114) / 1000;
        return 255 - textBrightness;
    }
}
