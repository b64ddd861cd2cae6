package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Facts about installed packages.
 */
public class PackageHelper {

    /**
     * The app's label, "" when the package is unknown.
     */
    public static String getAppLabel(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        try {
            // Flags 0: only the label fields are needed.
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            // loadLabel falls back to the package name when the app has no label.
            return info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * This app's label.
     */
    public static String getAppLabel(Context ctx) {
        return getAppLabel(ctx, ctx.getPackageName());
    }

    /**
     * The app's icon, null when the package is unknown.
     */
    public static Drawable getAppIcon(Context ctx, String pkg) {
        try {
            return ctx.getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Packages of non-system apps that have a launcher activity.
     */
    public static List<String> getLaunchableUserApps(Context ctx) {
        return getLaunchableApps(ctx, false);
    }

    /**
     * Packages of system apps that have a launcher activity.
     */
    public static List<String> getLaunchableSystemApps(Context ctx) {
        return getLaunchableApps(ctx, true);
    }

    /**
     * True when the package is a home screen app.
     */
    public static boolean isLauncher(Context ctx, String pkg) {
        // Every home activity is queried; a match on its package name counts.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.packageName.equals(pkg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the package can be started from the launcher.
     */
    public static boolean isLaunchable(Context ctx, String pkg) {
        // Null when the package has no launcher activity or is not installed.
        return ctx.getPackageManager().getLaunchIntentForPackage(pkg) != null;
    }

    /**
     * system picks system apps (true) or the others (false); each package appears once, in the
     * order the package manager returns.
     */
    private static List<String> getLaunchableApps(Context ctx, boolean system) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : ctx.getPackageManager().queryIntentActivities(intent, 0)) {
            String pkg = info.activityInfo.packageName;
            // FLAG_SYSTEM stays set on updated system apps, so they count as system.
            boolean isSystem = (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // One app may have several launcher activities, hence the duplicate check; contains is
            // a linear scan.
            if (isSystem == system && !packages.contains(pkg)) {
                packages.add(pkg);
            }
        }
        return packages;
    }
}
