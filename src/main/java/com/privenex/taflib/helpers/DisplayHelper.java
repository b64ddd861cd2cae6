package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.privenex.taflib.types.Size;

/**
 * Screen size, density and orientation.
 */
public class DisplayHelper {

    /**
     * The display size available to apps in px, in the current orientation.
     */
    public static Size getScreenSize(Context ctx) {
        Point p = new Point();
        getDisplay(ctx).getSize(p);
        return new Size(p.x, p.y);
    }

    public static float getDensity(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(Context ctx, float dp) {
        return dp * getDensity(ctx);
    }

    public static int dpToPx(Context ctx, int dp) {
        return Math.round(dp * getDensity(ctx));
    }

    /**
     * The current orientation as an ActivityInfo.SCREEN_ORIENTATION_* value, reverse ones
     * included, whatever the device's natural orientation.
     */
    public static int getScreenOrientation(Context ctx) {
        Display display = getDisplay(ctx);
        int rotation = display.getRotation();
        Point p = new Point();
        display.getSize(p);
        boolean upright = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        boolean naturalPortrait = upright ? p.y > p.x : p.x > p.y;
        switch (rotation) {
            case Surface.ROTATION_90:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_180:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            default:
                return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * The display rotation in degrees: 0, 90, 180 or 270.
     */
    public static int getScreenOrientationAngle(Context ctx) {
        switch (getDisplay(ctx).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Display getDisplay(Context ctx) {
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
