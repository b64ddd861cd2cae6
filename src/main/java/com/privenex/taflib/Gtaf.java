package com.privenex.taflib;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Library globals: the application context and the raw screen size.
 */
public class Gtaf {

    private static volatile Context sContext;

    /**
     * Keeps the application context of the given context, never an activity.
     */
    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        sContext = appContext != null ? appContext : context;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Full display width in px, system bars included, in the current orientation.
     */
    public static int getScreenRawWidth(Context ctx) {
        return getRealSize(ctx).x;
    }

    /**
     * Full display height in px, system bars included, in the current orientation.
     */
    public static int getScreenRawHeight(Context ctx) {
        return getRealSize(ctx).y;
    }

    private static Point getRealSize(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
