/*
 * Chooses themes and tints drawables based on the user's theme setting. Theme methods read
 * App.settings().getTheme(): "light" maps to the light styles, "dark" keeps the default on
 * settings screens but sets AppTheme_Dark in applyTheme, and any other value changes nothing. The
 * tint methods resolve a color from a theme attribute through ThemeHelper and apply it to a
 * wrapped drawable. getDialogTheme resolves the dialog style against the app-themed context, so
 * dialogs follow the chosen theme.
 */
package com.privenex.fingerprintscroll.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.taflib.helpers.ThemeHelper;

public class UiUtil {

    public static void closeNotificationBar( Context ctx) {
        // The system close-dialogs broadcast collapses the notification shade.
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        ctx.sendBroadcast(it);
    }

    public static int getDialogTheme( Context ctx) {
        return  ThemeHelper.getResourceId(getAppThemedContext(ctx), R.attr.customDialog);
    }


    public static Drawable setAlpha(Drawable icon, float alpha) {
        // Alpha is a 0..1 fraction scaled to the 0..255 drawable range, e.g. 0.5 gives 127 after
        // truncation; the same drawable is changed and returned.
        icon.setAlpha( (int) (alpha * 255 ));
        return icon;
    }

    public static Drawable tintIcon( Drawable icon, int color) {
        // Tints the given drawable through its wrapper with an explicit color.
        Drawable tintedIcon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(tintedIcon, color);

        return tintedIcon;
    }

    public static Drawable tintIcon(Activity activity, int iconResId, int color) {
        Drawable tintedIcon = DrawableCompat.wrap( ContextCompat.getDrawable(activity,iconResId));

        // mutate keeps the tint from spreading to other drawables loaded from the same resource.
        DrawableCompat.setTint(tintedIcon.mutate(), color);

        return tintedIcon;
    }

    public static Drawable tintDisabledIcon(Activity activity, int iconResId) {
        // The disabled look is a tint taken from a theme attribute, so it follows the active
        // theme.
        int tint = ThemeHelper.getColor(activity, R.attr.disabledBtnIconBackground);

        return tintIcon(activity, iconResId, tint);
    }

    public static Drawable tintSettingIcon( Activity activity, int iconResId) {
        return tintSettingIcon(activity, ContextCompat.getDrawable(activity, iconResId));
    }

    public static Drawable tintSettingIcon( Activity activity, Drawable icon) {
        int tintColor = ThemeHelper.getColor(activity,R.attr.settingIconTint);
        Drawable tintedIcon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(tintedIcon, tintColor);
        return tintedIcon;

    }

    public static Drawable tintIcon( Activity activity, int iconResId) {
        return tintIcon( activity, ContextCompat.getDrawable(activity, iconResId));
    }

    public static Drawable tintIcon( Activity activity, Drawable icon) {
        int tintColor = ThemeHelper.getColor(activity,R.attr.iconTint);
        Drawable tintedIcon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(tintedIcon, tintColor);
        return tintedIcon;

    }


    public static void applySettingsTheme( Activity activity) {
        String themePref = App.settings().getTheme();

        if ( themePref.equals("dark") ) {
            // dark keeps the default theme
        }
        else if (themePref.equals("light") )
            activity.setTheme(R.style.AppTheme_Light_Settings);

    }

    public static int getSettignsTheme( ) {
        // -1 means no override, so callers keep the current theme; only "light" returns a style.
        int res = -1;

        String themePref = App.settings().getTheme();

        if ( themePref.equals("dark") ) {
            // dark keeps the default theme
        }
        else if (themePref.equals("light") )
            res = R.style.AppTheme_Light_Settings;

        return res;
    }

    public static void applyTheme( Activity activity) {
        String themePref = App.settings().getTheme();

        // Unlike applySettingsTheme, "dark" here sets the dark style explicitly.
        if ( themePref.equals("dark") )
            activity.setTheme(R.style.AppTheme_Dark);
        else if (themePref.equals("light") )
            activity.setTheme(R.style.AppTheme_Light);
    }

    public static int getActivityTheme( ) {
        // Same mapping as getSettignsTheme, but it returns the general light style.
        int res = -1;

        String themePref = App.settings().getTheme();

        if ( themePref.equals("dark") ) {
            // dark keeps the default theme
        }
        else if (themePref.equals("light") )
            res = R.style.AppTheme_Light;

        return res;
    }

    public static ContextThemeWrapper getAppThemedContext(Context ctx) {
        int theme = 0;  // 0 to set to the default theme
        String themePref = App.settings().getTheme();

        // Only "light" selects a style here; every other value, "dark" included, passes 0.
        if (themePref.equals("light") )
            theme = R.style.AppTheme_Light;


        return  new ContextThemeWrapper(ctx, theme);
    }
}
