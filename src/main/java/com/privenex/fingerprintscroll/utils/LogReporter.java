/*
 * Keeps a growing text log in a multi-process shared-preferences file and can send it by email. A
 * single lazily created instance, from i(), is bound to the application context. getLogCallback
 * lets LogHelper feed messages into addLog, and each one is stored as a "> msg" line. sendEmail
 * puts a header first (SDK level, device, app version code, language) and then starts a send
 * intent.
 */
package com.privenex.fingerprintscroll.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.privenex.fingerprintscroll.App;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;

public class LogReporter extends BasePrefsHelperMultiProcess {
    private static LogReporter sInstance;

    public   String KEY_LOGS = "keyLogs";

    public LogReporter(Context ctx) {
        super(ctx);

        // Declares KEY_LOGS as a string-typed preference for the base helper.
        setPrefType(KEY_LOGS, TYPE_STRING);

    }

    public synchronized static LogReporter i() {
        if(sInstance == null)
            sInstance = new LogReporter( App.getContext() );

        return sInstance;
    }



    public  String getLog() {
        return getString(KEY_LOGS, "");
    }


    public  void setLog( String value) {
        put(KEY_LOGS,value);
    }


    public  void addLog( String value) {
        // Reads the whole stored string and writes it back longer, e.g. "> a\n" followed by
        // addLog("b") becomes "> a\n> b\n".
        put(KEY_LOGS,getLog() + "> "  + value + "\n");
    }


    public LogHelper.LogCallback getLogCallback() {
        return new LogHelper.LogCallback() {
            @Override
            public void onLog(String msg) {
                addLog(msg);
            }
        };
    }

    public void resetLog() {
        setLog("");
    }

    @Override
    protected String getSharedPreferencesName() {
        // Name of the preferences file that holds the log.
        return "logReport";
    }


    public String getLogHeader() {
        PackageManager manager = App.getContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(App.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }
        String model = Build.MODEL;
        // Avoids repeating the maker: for maker "M", model "5" becomes "M 5", while model "M 5"
        // stays as it is.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        String data = "";
        data += "Android version : " + Build.VERSION.SDK_INT + "\n";
        data += "Device : " + model  + "\n";
        // The version code falls back to "(null)" when the package lookup failed.
        data += "App version : " + (info == null ? "(null)" : info.versionCode) + "\n";
        data += "Language : " + App.settings().getLanguage();

        return data;

    }



    public void sendEmail(  String dest, String subject, String log) {

        System.out.println("sending log...");

        System.out.println(dest);
        System.out.println(subject);
        System.out.println(log);

        String data = getLogHeader();


        data += "\n\n" + "----------------" + "\n\n";

        data += log;

        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("plain/text");
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{dest});
        it.putExtra(Intent.EXTRA_SUBJECT, subject);
        it.putExtra(Intent.EXTRA_TEXT, data);
        // Required because the activity is started from the application context, not from an
        // activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(it);
    }

    public void sendEmail(  ) {
        // Sends the stored log, with a subject built from the app name.
        sendEmail("contact@app.example",  "Log [" + AppHelper.getAppName( App.getContext()) + "]", getLog());
    }

    public void sendLog( String log) {
        // Same as the no-argument version, but sends the given text instead of the stored log.
        sendEmail("contact@app.example",  "Log [" + AppHelper.getAppName( App.getContext()) + "]", log);
    }

}
