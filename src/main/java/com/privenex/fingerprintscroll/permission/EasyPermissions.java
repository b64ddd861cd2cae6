package com.privenex.fingerprintscroll.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.util.List;

/**
 * Handles runtime permissions that were denied for good: the user is sent to the app's settings
 * page, the only place left to grant them.
 */
public class EasyPermissions {

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);

        Object getHost();
    }

    /**
     * Shows the rationale with a button to the app's settings page when one of the denied
     * permissions may no longer be asked for. Returns true when such a permission was found.
     */
    public static boolean checkDeniedPermissionsNeverAskAgain(Object object, String rationale,
            int positiveButton, int negativeButton, List<String> deniedPerms) {
        Object host = object instanceof PermissionCallbacks ? ((PermissionCallbacks) object).getHost() : object;
        final Activity activity = host instanceof Fragment ? ((Fragment) host).getActivity()
                : host instanceof android.app.Fragment ? ((android.app.Fragment) host).getActivity()
                : (Activity) host;
        if (activity == null) {
            return false;
        }
        for (String perm : deniedPerms) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                new AlertDialog.Builder(activity)
                        .setMessage(rationale)
                        .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(intent);
                            }
                        })
                        .setNegativeButton(negativeButton, null)
                        .show();
                return true;
            }
        }
        return false;
    }
}
