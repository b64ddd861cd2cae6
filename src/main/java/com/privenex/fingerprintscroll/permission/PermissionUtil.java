/*
 * Helpers for runtime permission checks, plus two dialog fragments used around a request. The
 * static checks report whether any permission needs a rationale and whether all are granted.
 * ErrorDialog shows a message and finishes its activity on OK. PermissionRationaleDialog shows a
 * message, starts the request on OK through the parent fragment or activity so the result goes
 * there, and may finish the activity on Cancel. Both dialogs keep their inputs in the arguments
 * Bundle, so a dialog rebuilt by the framework shows the same content.
 */
package com.privenex.fingerprintscroll.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.privenex.fingerprintscroll.R;

public class PermissionUtil {

    public static final String FRAGMENT_DIALOG = "dialog";

    /**
     * Returns true as soon as one permission wants a rationale and stops there; an empty array
     * gives false.
     */
    public static boolean shouldShowRequestPermissionRationale(final Fragment fragment,final String[] permissions) {
        boolean shouldShow = false;
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                shouldShow = true;
                break;
            }
        }

        return shouldShow;
    }

    /**
     * Below API 23, permissions are granted at install, so true is returned without checking. From
     * 23 on, the first permission not granted returns false; an empty array gives true.
     */
    public static boolean hasPermissionsGranted(Context ctx, String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(ctx, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }


    public static class ErrorDialog extends DialogFragment {

        private static final String ARG_MESSAGE = "message";

        public static String TAG = ErrorDialog.class.getSimpleName();

        /**
         * Uses setArguments rather than a constructor argument, because a DialogFragment is
         * rebuilt through its no-argument constructor and gets only its arguments back.
         */
        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(R.string.tafDialog_ok, new OkClickListener(activity))
                    .create();
        }
        /**
         * Holds the activity found when the dialog was built and finishes it on OK, closing the
         * screen behind the error.
         */
        class OkClickListener implements DialogInterface.OnClickListener {
            final Activity activity;

            OkClickListener(Activity activity) {
                this.activity = activity;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.finish();
            }
        }
    }

    public static class PermissionRationaleDialog extends DialogFragment {
        static String KEY_PERMISSIONS = "keyPermissions";
        static String KEY_REQUEST_CODE = "keyRequestCode";

        static String KEY_MSG = "keyMsg";
        static String KEY_FINISH = "keyFinish";

        /**
         * finish decides whether Cancel also finishes the host activity; permissions and
         * requestCode are passed unchanged to the request made on OK.
         */
        public static PermissionRationaleDialog newInstance(String[] permissions, int requestCode, String msg, boolean finish) {
            final Bundle args = new Bundle();
            args.putStringArray(KEY_PERMISSIONS, permissions);
            args.putInt(KEY_REQUEST_CODE, requestCode);
            args.putString(KEY_MSG, msg);
            args.putBoolean(KEY_FINISH, finish);


            PermissionRationaleDialog fragment = new PermissionRationaleDialog();
            fragment.setArguments(args);
            return fragment;
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] permissions = getArguments().getStringArray(KEY_PERMISSIONS);
            final int requestCode = getArguments().getInt(KEY_REQUEST_CODE);

            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(KEY_MSG))
                    .setPositiveButton(R.string.tafDialog_ok,
                            new PositiveClickListener(permissions, requestCode))
                    .setNegativeButton(R.string.tafDialog_cancel,
                            new NegativeClickListener(getArguments().getBoolean(KEY_FINISH)))
                    .create();
        }

        class PositiveClickListener implements DialogInterface.OnClickListener {
            final String[] permissions;
            final int requestCode;

            PositiveClickListener(String[] permissions, int requestCode) {
                this.permissions = permissions;
                this.requestCode = requestCode;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request goes through the fragment that showed this dialog (or its activity),
                // so the result reaches it and not this dialog, which is gone by then.
                Fragment parent = getParentFragment();
                // getParentFragment is null when the dialog was shown from the activity's own
                // fragment manager, so the request then goes to the activity.
                if (parent != null)
                    parent.requestPermissions(permissions, requestCode);
                else
                    ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
            }
        }

        class NegativeClickListener implements DialogInterface.OnClickListener {
            final boolean finish;

            NegativeClickListener(boolean finish) {
                this.finish = finish;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With finish false, Cancel only closes the dialog and no request is made.
                if (finish) {
                    PermissionRationaleDialog.this.getActivity().finish();
                }
            }
        }
    }



}
