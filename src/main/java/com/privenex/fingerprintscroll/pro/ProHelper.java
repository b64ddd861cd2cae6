/*
 * Shows pro-upgrade prompts and enforces the free-tier app limit. Each alert or message method
 * resolves its text and hands it to setupDialog. setupDialog builds a themed dialog whose positive
 * button runs the caller's upgrade callback and whose negative button only closes it.
 * updateProState saves the purchase state to the app settings and then calls applyProState. When
 * the app is neither upgraded nor forced pro, applyProState trims the stored target apps down to
 * ProConfig.RESTRICTION_MAX_APPS entries.
 */
package com.privenex.fingerprintscroll.pro;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.taflib.helpers.ThemeHelper;

import java.util.List;

public class ProHelper {
    static String TAG = ProHelper.class.getSimpleName();

    /**
     * The limit is passed as the format argument of the string resource, so changing
     * ProConfig.RESTRICTION_MAX_APPS also changes the number shown. The callback runs only if the
     * user presses the positive button.
     */
    static public void alertMaxAppsRestriction(Activity ctx, Runnable runnable){
        String msg =  ctx.getResources().getString(
                R.string.pro_proFeatureDialog_maxAppsRestrictionMsg,
                ProConfig.RESTRICTION_MAX_APPS);
        AppCompatDialog dialog = getProFeatureMsgDialog(ctx, msg, runnable);

        dialog.show();
    }

    static public void alertSpeedRestriction(Activity ctx, Runnable runnable){
        String msg =  ctx.getResources().getString(R.string.pro_proFeatureDialog_speedRestrictionMsg
                );
        AppCompatDialog dialog = getProFeatureMsgDialog(ctx, msg, runnable);

        dialog.show();
    }

    /**
     * Returns the dialog without showing it, so the caller must call show.
     */
    static public AppCompatDialog getProFeatureMsgDialog(Activity ctx, String msg , Runnable upgradeCallback){


        AppCompatDialog dialog = setupDialog(ctx, msg, upgradeCallback);

        return dialog;
    }

    /**
     * Same as the String overload, except that the message is looked up here from a string
     * resource id.
     */
    static public AppCompatDialog getProFeatureMsgDialog(Activity ctx, int msgId , Runnable upgradeCallback){
        String msg =  ctx.getResources().getString(msgId);

        AppCompatDialog dialog = setupDialog(ctx, msg , upgradeCallback);

        return dialog;
    }

    static public void showProMessage(Activity ctx, int msg , Runnable upgradeCallback){
        String message =  ctx.getResources().getString(msg);

        AppCompatDialog dialog = setupDialog(ctx, message , upgradeCallback);

        dialog.show();
    }

    /**
     * Persists the new state before enforcing it, so the saved setting changes even when no apps
     * need trimming.
     */
    static public void updateProState(boolean isUpgraded){
        App.settings().setIsAppUpgraded(isUpgraded);
        applyProState(isUpgraded);
    }


    static public void applyProState(boolean isUpgraded){

        // Trimming is skipped when the app is upgraded or when App.FORCE_PRO is set, so forced pro
        // keeps every app even with a false state.
        if (!isUpgraded && !App.FORCE_PRO ) {
            // Restriction: only the first RESTRICTION_MAX_APPS apps are kept
            List<TargetAppEntity> list = TargetAppDB.getAll();
            if (list.size() > ProConfig.RESTRICTION_MAX_APPS ) {
                // Keeps indices 0 to limit-1 in the order getAll returned them; with a limit of 5
                // and 8 stored apps, entries 5, 6 and 7 are deleted.
                for (int i = ProConfig.RESTRICTION_MAX_APPS; i < list.size(); i++) {
                    TargetAppDB.delete(list.get(i));
                }
            }
        }
    }

    /**
     * The title follows App.isPro(), not the isUpgraded flag, so it reflects whatever that method
     * combines.
     */
    static public String getAppTitle(Context ctx)
    {
        if ( App.isPro() ) {
            return ctx.getResources().getString(R.string.app_name_pro);
        }
        else {
            return ctx.getResources().getString(R.string.app_name_free);
        }
    }

    /**
     * Builds the dialog without showing it. OkCallback is run without a null check, so it must be
     * non-null or pressing the positive button throws.
     */
    static private AppCompatDialog setupDialog(Activity activity, String msg, final Runnable OkCallback){
        String title = activity.getString(R.string.pro_proFeatureDialog_title);
        // The dialog theme comes from the customDialog attribute of the activity's current theme,
        // so the style follows whichever theme the activity uses.
        int dialogTheme = ThemeHelper.getResourceId(activity, R.attr.customDialog);


        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity, dialogTheme);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setPositiveButton(R.string.pro_proFeatureDialog_okBtn, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
               OkCallback.run();
            }
        });

        // A null listener still lets the button dismiss the dialog, because AlertDialog closes
        // itself after any button click.
        builder.setNegativeButton(R.string.pro_proFeatureDialog_cancelBtn, null);

        AppCompatDialog dialog = builder.create();

        return dialog;
    }
}
