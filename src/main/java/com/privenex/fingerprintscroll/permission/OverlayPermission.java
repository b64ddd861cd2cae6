package com.privenex.fingerprintscroll.permission;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.privenex.fingerprintscroll.App;

public class OverlayPermission {
    public static final int REQUEST_CODE = 5469;

    /**
     * Before Android M, drawing over other apps needs no runtime grant.
     */
    public static boolean hasOverlayPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.canDrawOverlays(App.getContext());
        else
            return true;
    }

    public static void requestOverlayPermission(Fragment fragment) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + App.getContext().getPackageName()));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }
}
