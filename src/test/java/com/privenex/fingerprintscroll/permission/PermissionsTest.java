/*
 * Tests the permission helpers against an AppCompatActivity that is built anew for each test,
 * since JUnit makes a new instance per test. In the cases shown, PermissionCallbacks runs its
 * grant action on a full grant but not a partial one. On denial it shows the rationale, whose
 * button opens the app's system settings page. PermissionUtil's rationale dialog requests the
 * missing permissions and, when shown from a fragment, hands the result to that fragment.
 * PermissionManager's dialog runs both of its callbacks once on a positive click.
 */
package com.privenex.fingerprintscroll.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.privenex.fingerprintscroll.Singletons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * Two permissions, so a grant of only the first is partial.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final AppCompatActivity mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private boolean mGranted;

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    @Test
    public void deniedForGoodLeadsToTheAppSettingsPage() {
        PermissionCallbacks callbacks = new PermissionCallbacks(mActivity, PERMS, 7, "Camera needed", () -> mGranted = true);
        // A list with only CAMERA leaves the action unrun; the full list of both runs it.
        callbacks.onPermissionsGranted(7, Collections.singletonList(PERMS[0]));
        assertFalse(mGranted);
        callbacks.onPermissionsGranted(7, Arrays.asList(PERMS));
        assertTrue(mGranted);

        callbacks.onPermissionsDenied(7, Collections.singletonList(PERMS[0]));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Camera needed", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, so the settings intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The page is chosen by a package: URI that names this app.
        assertEquals("package:" + mActivity.getPackageName(), settings.getDataString());
    }

    @Test
    public void rationaleDialogRequestsTheMissingPermissions() {
        assertFalse(PermissionUtil.hasPermissionsGranted(mActivity, PERMS));
        // Robolectric grants nothing by default, as the first assert shows; this call grants both
        // permissions.
        shadowOf(mActivity.getApplication()).grantPermissions(PERMS);
        assertTrue(PermissionUtil.hasPermissionsGranted(mActivity, PERMS));

        PermissionUtil.PermissionRationaleDialog.newInstance(PERMS, 9, "Why", false)
                .show(mActivity.getSupportFragmentManager(), PermissionUtil.FRAGMENT_DIALOG);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The support library may put a fragment index in the upper 16 bits; the lower 16 bits
        // hold the code passed in, 9.
        assertEquals(9, shadowOf(mActivity).getLastRequestedPermission().requestCode & 0xffff);
        assertTrue(Arrays.equals(PERMS, shadowOf(mActivity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void positiveClickRunsTheDismissCallbackOnce() {
        // A platform Fragment, because createRequestPermissionDialog takes one; commitNow attaches
        // it before the dialog is built.
        android.app.Fragment host = new android.app.Fragment();
        mActivity.getFragmentManager().beginTransaction().add(host, "host").commitNow();
        // One counter per callback; after a single click each must read exactly 1.
        int[] runs = new int[2];
        AlertDialog dialog = (AlertDialog) PermissionManager.createRequestPermissionDialog(host, "Why",
                android.R.string.ok, () -> runs[0]++, () -> runs[1]++);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
        assertEquals(1, runs[1]);
    }

    /**
     * Records the grant results the framework hands to this fragment.
     */
    public static class Requester extends Fragment {
        int[] mResults;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            mResults = grantResults;
        }
    }

    @Test
    public void rationaleDialogShownByAFragmentHandsItTheResult() {
        Requester requester = new Requester();
        mActivity.getSupportFragmentManager().beginTransaction().add(requester, "requester").commitNow();
        PermissionUtil.PermissionRationaleDialog.newInstance(PERMS, 9, "Why", false)
                .show(requester.getChildFragmentManager(), PermissionUtil.FRAGMENT_DIALOG);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // Robolectric delivers no results by itself; passing the recorded code back lets the
        // activity route them by its upper bits to requester.
        mActivity.onRequestPermissionsResult(shadowOf(mActivity).getLastRequestedPermission().requestCode, PERMS, granted);
        assertTrue(Arrays.equals(granted, requester.mResults));
    }
}
