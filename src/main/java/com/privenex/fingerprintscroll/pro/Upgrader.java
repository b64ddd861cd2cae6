/*
 * Connects the shared UpgraderBase purchase flow to this app. It supplies the Play key and pro
 * product id, reads the saved state from App.isPro(), and routes every state change to
 * ProHelper.updateProState.
 */
package com.privenex.fingerprintscroll.pro;

import android.app.Activity;

import com.privenex.fingerprintscroll.App;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.UpgraderBase;

public class Upgrader extends UpgraderBase {
    static String TAG = Upgrader.class.getSimpleName();

    public Upgrader(Activity activity) {
        super(activity,
                ProConfig.GOOGLE_PLAY_KEY,
                ProConfig.SKU_PRO
                );

        // Purchase checks are turned off when App.FORCE_PRO is set.
        setEnabled(!App.FORCE_PRO);

    }

    @Override
    protected boolean getSavedProState() {
        return App.isPro();
    }

    @Override
    protected void updateProState(boolean state) {
        LogHelper.log(TAG, "updateProState " + state);

        ProHelper.updateProState(state);

    }

}
