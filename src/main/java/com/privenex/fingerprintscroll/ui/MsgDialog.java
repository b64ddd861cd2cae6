/*
 * Provides static helpers for confirmation and alert dialogs. confirm and alert each build and
 * show their dialog inside a Runnable posted to the main looper, so they can be called from any
 * thread; the dialog appears on a later main-loop pass. Each try block covers only the setup and
 * the post, so exceptions thrown while building or showing the dialog surface on the main thread
 * instead. alert picks its title and icon from AlertType and then lets callers set a caption and
 * callback for the single button.
 */
package com.privenex.fingerprintscroll.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.pro.ProHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class MsgDialog {
    /**
     * Only ERROR, APP and IMPORTANT change the title and icon. INFO, WARNING and SUCCESS keep the
     * app title and the initial icon value of -1.
     */
    enum AlertType {
        APP, INFO, WARNING, ERROR, SUCCESS, IMPORTANT
    };

    /**
     * The No button only closes the dialog. Yes runs okCallback when it is not null, then closes.
     */
    public static void confirm(final Activity activity, final String message, final Runnable okCallback) {

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String title = activity.getResources().getString(R.string.msg_confirm_title);
                    int theme = ThemeHelper.getResourceId(activity, R.attr.customDialog);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
                    builder.setIcon(R.drawable.ic_alert_warning_small);

                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setNegativeButton(R.string.no, null);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (okCallback != null) {
                                okCallback.run();
                            }

                        }
                    });


                    AppCompatDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
    public static void alertError(Activity activity, String message) {
        alert(AlertType.ERROR, activity, message);
    }

    /**
     * Like the two-argument alertError, but with a custom caption and a callback for the button.
     */
    public static void alertError(Activity activity, String message, String btnCaption, Runnable btnCallback){
        alert(AlertType.ERROR, activity, message, btnCaption, btnCallback);
    }

    public static void alertImportant(Activity activity, String message) {
        alert(AlertType.IMPORTANT, activity, message);
    }

    public static void alertAppMsg(Activity activity, String message) {
        alert(AlertType.APP, activity, message);
    }

    public static void alert(AlertType type, Activity activity, String message) {
        alert(type, activity, message, null, null);
    }

    /**
     * Works out the title and icon on the calling thread, then builds the dialog on the main
     * thread. A null btnCaption falls back to the platform OK text, and a null btnCallback makes
     * the button just close the dialog.
     */
    public static void alert(final AlertType type, final Activity activity, final String message, final String btnCaption, final Runnable btnCallback) {
        try {
        String title = ProHelper.getAppTitle(activity);
            int iconRes = -1;

            if(type ==  AlertType.ERROR){
                title = activity.getResources().getString(R.string.msg_error_title);
                iconRes = R.drawable.ic_alert_error_small;
            }
            else if (type ==  AlertType.APP){
                title = ProHelper.getAppTitle(activity);
                iconRes = R.mipmap.ic_launcher;
            }
            // The three type checks are mutually exclusive, so the separate if gives the same
            // result as another else-if branch.
            if(type ==  AlertType.IMPORTANT){
                title = activity.getResources().getString(R.string.msg_important_title);
                iconRes = R.drawable.ic_alert_info_small;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // title and iconRes are reassigned above, so they cannot be captured by the anonymous
            // Runnable. These final copies are captured instead.
            final int finalIconRes = iconRes;
            final String finalTitle = title;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = createDialog(activity, finalTitle, message, finalIconRes);
                    String _btnCaption = btnCaption;

                    if(_btnCaption == null) {
                        _btnCaption = activity.getString(android.R.string.ok);
                    }
                    // Replaces the default positive button that createDialog set, swapping in this
                    // caption and listener.
                    builder.setPositiveButton(_btnCaption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (btnCallback != null) {
                                btnCallback.run();
                            }
                        }
                    });


                    AppCompatDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Returns a themed builder that is not yet shown, with icon, title, message and an OK button
     * that only dismisses. Callers can still override the buttons before calling create().
     */
    public static AlertDialog.Builder createDialog(Activity context, String title, String message,int iconRes) {

        int theme = ThemeHelper.getResourceId(context, R.attr.customDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, theme);
        builder.setIcon(iconRes);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.tafDialog_ok, null);

        return builder;
    }

}
