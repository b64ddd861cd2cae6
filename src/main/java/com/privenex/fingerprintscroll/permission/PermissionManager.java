/*
 * Static helpers that send the user to system settings screens for permissions a normal prompt
 * can't grant, and that build the dialogs leading there. Each dialog shows the app name and icon,
 * a message and one positive button whose click runs a given Runnable. The overlay and
 * accessibility builders supply Runnables that open the matching settings screen. Screens are
 * started from the application Context, so every startActivity call in this class adds
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.privenex.fingerprintscroll.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class PermissionManager {
    public static String TAG = PermissionManager.class.getSimpleName();


    /**
     * From API 23 on, the WRITE_SETTINGS grant is checked with Settings.System.canWrite; below
     * that level the check doesn't exist, and true is returned.
     */
    public static boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(App.getContext());
        else
            return true;

    }

    /**
     * Opens the write-settings screen for this package, named by a package: URI. If starting it
     * throws, the error is logged and the general settings screen opens instead; that second start
     * is not guarded.
     */
    public static void showWriteSettingsPermissionSetting() {
        try {
            Intent intent1 = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent1.setData(Uri.parse("package:" + App.getContext().getPackageName()));
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(intent1);
        } catch (Exception e) {
            LogHelper.logx(e);

            Intent intent1 = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(intent1);
        }
    }


    public static AppCompatDialog createRequestOverlayPermissionDialog(final Fragment fragment) {
        return createRequestPermissionDialog(fragment, R.string.perm_msg_enableOverlayPermission, R.string.perm_action_openSettings
                , new Runnable() {
                    @Override
                    public void run() {
                        OverlayPermission.requestOverlayPermission(fragment);
                    }
                });
    }

    /**
     * If AccessibilityHelper throws while opening the accessibility screen, the same fallback to
     * the general settings screen is used.
     */
    public static AppCompatDialog createRequestAccessibilityPermissionDialog(final Fragment fragment) {
        return createRequestPermissionDialog(fragment, R.string.perm_msg_enableAccessibility, R.string.perm_action_openSettings
                , new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AccessibilityHelper.openAccessibilitySettingsForEnable(App.getContext());
                        } catch (Exception e) {
                            LogHelper.logx(e);
                            Intent intent1 = new Intent(android.provider.Settings.ACTION_SETTINGS);
                            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getContext().startActivity(intent1);
                        }
                    }
                });
    }

    /**
     * The fragment must be attached to an activity, since the builder is made from getActivity()
     * with the theme read from R.attr.customDialog. callback must be non-null, because the click
     * runs it without a check. This form sets no dismiss listener.
     */
    public static AppCompatDialog createRequestPermissionDialog(final Fragment fragment, int msgRes, int buttonTitle, final Runnable callback) {
        final Activity activity = fragment.getActivity();
        String title = ResHelper.getResString(App.getContext(), R.string.app_name);
        String msg = App.getContext().getString(msgRes);

        int customDialogID = ThemeHelper.getResourceId(activity, R.attr.customDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, customDialogID);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);

        builder.setMessage(msg);


        builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                callback.run();
            }
        });


        return builder.create();
    }

    /**
     * Takes the message as text instead of a resource id and delegates with no dismiss callback.
     */
    public static AppCompatDialog createRequestPermissionDialog(final Fragment fragment, String msg, int buttonTitle, final Runnable callback) {
        return createRequestPermissionDialog(fragment, msg, buttonTitle, callback, null);
    }

        public static AppCompatDialog createRequestPermissionDialog(final Fragment fragment, String msg, int buttonTitle, final Runnable callback, final Runnable dismissCB) {
        final Activity activity = fragment.getActivity();
        String title = ResHelper.getResString(App.getContext(), R.string.app_name);


        int customDialogID = ThemeHelper.getResourceId(activity, R.attr.customDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, customDialogID);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);

        builder.setMessage(msg);


        builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // dismissCB is left to the dismiss listener, since closing the dialog after the
                // click also fires onDismiss.
                callback.run();
            }
        });

        // Runs on every close, after a button click as well as on cancel, so dismissCB may run
        // after callback. Unlike callback, it may be null.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(dismissCB != null)
                    dismissCB.run();
            }
        });


        return builder.create();
    }



}
