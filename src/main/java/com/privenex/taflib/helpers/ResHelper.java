package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Reads resources.
 */
public class ResHelper {

    public static String getResString(Context ctx, int resId) {
        return ctx.getResources().getString(resId);
    }

    /**
     * A string resource formatted with one argument.
     */
    public static String getResString(Context ctx, int resId, String arg) {
        // arg fills the string's first format specifier, e.g. %1$s.
        return ctx.getResources().getString(resId, arg);
    }

    public static Drawable getResDrawable(Context ctx, int resId) {
        // ContextCompat picks the getter the running API level supports.
        return ContextCompat.getDrawable(ctx, resId);
    }

    /**
     * A dimension in px.
     */
    public static float getResDimension(Context ctx, int resId) {
        // A float, not rounded to whole pixels.
        return ctx.getResources().getDimension(resId);
    }

    public static int getResColor(Context ctx, int resId) {
        return ContextCompat.getColor(ctx, resId);
    }

    /**
     * The id resource of that name in this app, 0 when there is none.
     */
    public static int getViewId(Context ctx, String name) {
        // The id is found by name at run time; a misspelt name gives 0, not an error.
        return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
    }
}
