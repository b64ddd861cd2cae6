/*
 * Logs each received broadcast and, whenever FeatureUtil reports start conditions, asks
 * ServerManager to recover the server; unlike the boot receiver it does not consult the autostart
 * setting.
 */
package com.privenex.fingerprintscroll.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.fingerprintscroll.utils.FeatureUtil;
import com.privenex.taflib.helpers.LogHelper;

public class OnUpdateReceiver extends BroadcastReceiver {
    public static String TAG = OnUpdateReceiver.class.getSimpleName();
    private Context mContext;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept only for recoverService, which runs within this same call.
        mContext = context;
        LogHelper.log(TAG, "onReceive : "+intent.getAction());

        if(
                FeatureUtil.hasStartConditions()) {
            recoverService();
        }
    }

    private void recoverService() {
        LogHelper.log(TAG, "recoverService");
        ServerManager.recover(mContext);
    }

}
