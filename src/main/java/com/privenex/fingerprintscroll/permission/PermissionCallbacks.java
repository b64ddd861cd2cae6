/*
 * Adapts one runtime permission request to the EasyPermissions callback interface, holding the
 * requested permissions, request code, rationale text and a Runnable to run once they are granted.
 * The host fragment or activity is held through a WeakReference, so getHost returns null once the
 * host has been collected.
 */
package com.privenex.fingerprintscroll.permission;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.privenex.fingerprintscroll.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class PermissionCallbacks implements EasyPermissions.PermissionCallbacks {
    WeakReference<Object> hostPtr;
    String[] permissions;
    int requestCode;
    String rationaleMsg;
    Runnable grantedCallback;

    public PermissionCallbacks(Fragment f, String[] permissions, int requestCode, String rationaleMsg, Runnable grantedCallback) {
        this.hostPtr = new WeakReference<Object>(f);
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.rationaleMsg = rationaleMsg;
        this.grantedCallback = grantedCallback;
    }

    public PermissionCallbacks(Activity activity,  String[] permissions, int requestCode, String rationaleMsg, Runnable grantedCallback) {
        this.hostPtr = new WeakReference<Object>(activity);
        this.permissions = permissions;
        this.requestCode = requestCode;
        this.rationaleMsg = rationaleMsg;
        this.grantedCallback = grantedCallback;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Runs the callback only if the granted list covers every permission of this request; for
        // a request of CAMERA and RECORD_AUDIO, a grant of CAMERA alone runs nothing. The
        // requestCode argument is not compared.
        if(perms.containsAll(Arrays.asList(this.permissions))){
            if(grantedCallback != null)
                grantedCallback.run();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Passes only the denied perms, so a granted one (which reports no rationale) is not
        // taken for denied for good.
        EasyPermissions.checkDeniedPermissionsNeverAskAgain(
                this,
                rationaleMsg,
                R.string.perm_action_openSettings,
                R.string.perm_action_cancel,
                perms);
    }
    @Override
    public Object getHost(){
        return hostPtr.get();
    }
}
