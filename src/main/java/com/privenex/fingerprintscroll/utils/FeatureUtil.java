package com.privenex.fingerprintscroll.utils;

import com.privenex.fingerprintscroll.server.ServerManager;
import com.privenex.taflib.helpers.LogHelper;

/*
* helper class that takes the final decision as
* whether a feature has the needed conditions
* to start.
* */
public class FeatureUtil {
    /**
     * True only when the accessibility service is enabled; any exception is logged and treated as
     * false.
     */
    public static boolean hasStartConditions() {

        boolean hsa = false;
        try {

            ServerManager svm = ServerManager.i();
            hsa =  svm.isAccessibilityServiceEnabled();
        }
        catch ( Exception e) {
            LogHelper.logx(e);
        }

        return hsa;
    }

    public static boolean hasActivationConditions() {

        // No activation conditions are checked, so this always returns true.
        return true;
    }

}
