/*
 * Static helpers that read or change a view's alpha, background, layout size, position and layout
 * direction, run a task once after layout, and release bitmaps and drawable callbacks. Size
 * changes edit the view's existing layout params and set them back, and the position helpers build
 * new Point or Rect objects from the view's coordinates.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * View helpers.
 */
public class ViewHelper {

    public static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Sets the background on the main thread: at once when called there, else posted.
     */
    public static void setBackgroundOnUi(Context ctx, final View view, final Drawable drawable) {
        // Looper.myLooper() is null on a thread without a looper, which also fails this test and
        // takes the posting branch.
        if (Looper.myLooper() == ctx.getMainLooper()) {
            view.setBackground(drawable);
        } else {
            AppHelper.postOnUi(ctx, new Runnable() {
                @Override
                public void run() {
                    view.setBackground(drawable);
                }
            });
        }
    }

    /**
     * Runs the task once, after the view's next layout.
     */
    public static void addOnGlobalLayoutTask(final View view, final Runnable task) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before running the task, so a layout that the task
                // triggers does not run it again.
                removeOnGlobalLayoutListener(view, this);
                task.run();
            }
        });
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static Point getLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }

    public static Rect getBoundsOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Right and bottom add the current width and height, so a view not yet laid out gives an
        // empty rect at its screen position.
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        // Setting the params back makes the view request a new layout; editing the fields alone
        // would not.
        view.setLayoutParams(lp);
    }

    public static void resizeViewWidth(View view, int width) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        view.setLayoutParams(lp);
    }

    /**
     * Grows (or shrinks, for negative deltas) the view's size, neither side below minSize.
     */
    public static void updateViewSize(View view, int dw, int dh, int minSize) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (dw != 0) {
            // A negative lp.width means MATCH_PARENT or WRAP_CONTENT, so the measured width is the
            // base instead; e.g. a view 120 px wide with dw -80 and minSize 50 gets max(50, 40) =
            // 50.
            lp.width = Math.max(minSize, (lp.width >= 0 ? lp.width : view.getWidth()) + dw);
        }
        if (dh != 0) {
            lp.height = Math.max(minSize, (lp.height >= 0 ? lp.height : view.getHeight()) + dh);
        }
        view.setLayoutParams(lp);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Already recycled bitmaps are skipped, so repeated calls do nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Detaches the drawables of the view and its children from them, so they no longer hold the
     * views; a null view is ignored.
     */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            ((ImageView) view).getDrawable().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each child is visited depth first.
                unbindDrawables(group.getChildAt(i));
            }
        }
    }

    /**
     * Lays the view out in the direction of the context's locale (right to left for RTL ones).
     */
    public static void fixViewGroupRtl(Context ctx, View view) {
        // Uses the configuration's primary locale; an Arabic or Hebrew one gives right to left.
        view.setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(
                ctx.getResources().getConfiguration().locale));
    }
}
