/*
 * Builds package-name lists for the app's exclusion handling with plain static helpers.
 */
package com.privenex.fingerprintscroll.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {


    public static void loadInitialExcludedApps(Context ctx) {
        List<String> list = new ArrayList<String>();
    }

    /**
     * Package names of keyboard apps; nothing calls it.
     */
    private static List<String> keyboardApps() {
        // A new ArrayList is built on every call, so a caller can change it without affecting
        // later calls; entries keep insertion order.
        List<String> ka = new ArrayList<String>();
        ka.add ( "com.syntellia.fleksy.keyboard");
        ka.add ( "com.google.android.inputmethod.latin");
        ka.add ( "com.cootek.smartinputv5");
        ka.add ( "com.touchtype.swiftkey");
        ka.add ( "com.nuance.swype.dtc");
        ka.add ( "com.jb.gokeyboard");
        ka.add ( "com.nuance.swype.trial");
        ka.add ( "com.nuance.swype");
        ka.add ( "com.touchtype.swiftkey.beta");
        ka.add ( "com.qisiemoji.inputmethod");
        ka.add ( "com.pinssible.fancykey");
        return ka;
    }

}
