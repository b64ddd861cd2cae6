/*
 * Logs the action of any broadcast it receives and, when the autostart-on-boot setting is on and
 * FeatureUtil reports start conditions, asks ServerManager to recover the server with the
 * receiver's context. The action itself is not checked.
 */
package com.privenex.fingerprintscroll.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.utils.FeatureUtil;
import com.privenex.taflib.helpers.LogHelper;

public class OnBootReceiver extends BroadcastReceiver {
    public static String TAG = OnBootReceiver.class.getSimpleName();
    private Context mContext;


    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        LogHelper.log(TAG, "onReceive : "+intent.getAction());
        if(App.settings().getAutostartServerOnBoot())
        if(FeatureUtil.hasStartConditions()) {
            recoverService();
        }
    }

    private void recoverService() {
        LogHelper.log(TAG, "recoverService");
        ServerManager.recover(mContext);
    }

}
