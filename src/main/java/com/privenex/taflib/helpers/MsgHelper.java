package com.privenex.taflib.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts and alerts; callable from any thread, they are shown on the main thread.
 */
public class MsgHelper {

    public static void toast(Context ctx, String msg) {
        show(ctx, msg, Toast.LENGTH_SHORT);
    }

    public static void toastLong(Context ctx, String msg) {
        show(ctx, msg, Toast.LENGTH_LONG);
    }

    /**
     * A long toast, for a message read over another screen.
     */
    public static void toastSlow(Context ctx, String msg) {
        // Same duration as toastLong.
        show(ctx, msg, Toast.LENGTH_LONG);
    }

    public static void toastSlow(Context ctx, int resId) {
        toastSlow(ctx, ctx.getResources().getString(resId));
    }

    /**
     * A dialog with the message and an OK button.
     */
    public static void alert(Activity activity, String msg) {
        alert(activity, msg, null);
    }

    /**
     * A dialog with the message and an OK button; onClose runs when the dialog is closed.
     */
    public static void alert(final Activity activity, final String msg, final Runnable onClose) {
        // Dialogs must be built on the UI thread; runOnUiThread runs at once when already there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null);
                if (onClose != null) {
                    // A dismiss listener rather than a button listener, so onClose also runs on
                    // back press or an outside tap.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onClose.run();
                        }
                    });
                }
                builder.show();
            }
        });
    }

    private static void show(Context ctx, final String msg, final int duration) {
        // The application context keeps a toast posted from a background thread from holding on to
        // an activity.
        final Context appContext = ctx.getApplicationContext();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, duration).show();
            }
        };
        // Toast needs a Looper thread; from any other thread the toast is posted to the main one.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
