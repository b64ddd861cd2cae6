package com.privenex.fingerprintscroll;

import android.app.Application;
import android.content.Context;

import com.privenex.fingerprintscroll.db.DbHelper;
import com.privenex.fingerprintscroll.prefs.SettingsHelper;
import com.privenex.fingerprintscroll.utils.UpdateUtil;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.AppHelper;

/**
 * The application: process-wide access to the context, the settings and the database.
 */
public class App extends Application {
    public static String TAG = App.class.getSimpleName();

    public static final boolean FORCE_PRO = false;
    public static final String VENDOR_EMAIL = "contact@app.example";

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        Gtaf.init(sContext);

        if (settings().getFirstTime())
            settings().loadDefaultPrefs();

        int oldVersion = settings().getVersionCode();
        int newVersion = AppHelper.getVersionCode(sContext);
        if (oldVersion != newVersion) {
            UpdateUtil.runUpdates(oldVersion, newVersion);
            settings().setVersionCode(newVersion);
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static SettingsHelper settings() {
        return SettingsHelper.i(sContext);
    }

    public static boolean isPro() {
        return FORCE_PRO || settings().getIsAppUpgraded();
    }

    public static DbHelper getDbHelper() {
        return DbHelper.i(sContext);
    }
}
