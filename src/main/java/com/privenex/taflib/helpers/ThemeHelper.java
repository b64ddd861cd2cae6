package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Resolves attributes of the context's theme.
 */
public class ThemeHelper {

    /**
     * The resource (e.g. a style) the theme attribute points at, 0 when it is not set.
     */
    public static int getResourceId(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // true follows references, so resourceId is the final resource, not the attribute.
        if (!ctx.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The colour the theme attribute holds or points at, 0 when it is not set.
     */
    public static int getColor(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{attr});
        // A missing attribute gives 0, i.e. transparent.
        int color = a.getColor(0, 0);
        // The TypedArray must be recycled after reading.
        a.recycle();
        return color;
    }
}
