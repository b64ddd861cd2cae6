package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Starts common system screens; works from the application context.
 */
public class IntentHelper {

    /**
     * Opens the address in the browser; a bare address gets "http://".
     */
    public static void openURL(Context ctx, String url) {
        // Without a scheme, ACTION_VIEW has no browser to match the URI.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because ctx may be the application context, which is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void openAccessibilitySettings(Context ctx) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
