/*
 * Keeps a running text log in a multi-process preferences store and sends it out by email. Lines
 * reach the store through addLog, either called directly or through the callback from
 * getLogCallback, and each line is added to the end of one stored string. sendEmail puts the
 * device and app header from getLogHeader ahead of the log text and starts a send activity.
 * resetLog clears the stored text.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.privenex.taflib.Gtaf;

import java.util.Locale;

public class LogReporter extends BasePrefsHelperMultiProcess {

    private static LogReporter sInstance;


    public String KEY_LOGS = "keyLogs";


    public LogReporter(Context ctx) {
        super(ctx);

        // Declares the log key as a string entry with the base helper before any get or put uses
        // it.
        setPrefType(KEY_LOGS, TYPE_STRING);

    }

    /**
     * Builds the shared instance from Gtaf's context on first use. The method is synchronized so
     * that concurrent first calls within one process create only one instance.
     */
    public synchronized static LogReporter i() {
        if( sInstance == null)
            sInstance = new LogReporter(Gtaf.getContext());

        return sInstance;
    }


    public String getLog(){
        return getString(KEY_LOGS, "");
    }

    public void setLog(String value){
        put(KEY_LOGS, value);
    }

    /**
     * Reads the whole stored string and writes it back with the new line added to the end. For
     * example, a stored "> a\n" plus addLog("b") becomes "> a\n> b\n".
     */
    public void addLog(String value){
        put(KEY_LOGS, getLog() + "> "+value +"\n");
    }


    @Override
    protected String getSharedPreferencesName() {
        return "logReport";
    }


    /**
     * Each call returns a new callback object, and every line it receives goes through addLog.
     */
    public LogHelper.LogCallback getLogCallback(){
        return new LogHelper.LogCallback() {
            @Override
            public void onLog(String log) {
                LogReporter.this.addLog(log);
            }
        };
    }
    public void resetLog(){
        setLog("");
    }

    public String getLogHeader(){
        PackageManager pm = Gtaf.getContext().getPackageManager();
        PackageInfo packageInfo = null;

        // If the lookup fails, the exception is ignored and packageInfo stays null, which the
        // header shows as "(null)".
        try {
            packageInfo = pm.getPackageInfo(Gtaf.getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        String deviceModel = Build.MODEL;
        // Adds the manufacturer only when the model does not already begin with it. For example,
        // manufacturer "M" and model "Z1" give "M Z1", while model "M Z1" is left unchanged.
        if( !deviceModel.startsWith(Build.MANUFACTURER) )
            deviceModel = Build.MANUFACTURER+ " "+deviceModel;

        String msg = "";
        msg+="Android version : "+Build.VERSION.SDK_INT+"\n";
        msg+="Device : "+deviceModel+"\n";
        msg+="App version : "+((packageInfo == null)?"(null)":packageInfo.versionCode)+"\n";
        msg+="Language : "+ Locale.getDefault().getDisplayLanguage();



        return msg;
    }


    public void sendEmail(String email, String subject, String log){

        System.out.println("sending log...");
        System.out.println(email);
        System.out.println(subject);
        System.out.println(log);

        // Places the header, then a dashed separator between blank lines, then the log body.
        log = getLogHeader()+"\n\n----------------\n\n"+log;

        Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND);

        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, log);


        // FLAG_ACTIVITY_NEW_TASK lets startActivity be called from a context that is not an
        // Activity.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Gtaf.getContext().startActivity(emailIntent);
    }


    public void sendEmail(String email, String subject){
        sendEmail(email, subject, getLog());
    }

    /**
     * Sends the stored log to the fixed default recipient, with the subject "Log [app name]".
     */
    public void sendEmail(){
        sendEmail("contact@vendor.example", "Log ["+AppHelper.getAppName(Gtaf.getContext())+"]", getLog());
    }

    /**
     * Uses the same recipient and subject as the no-argument sendEmail, but sends the given text
     * instead of the stored log.
     */
    public void sendLog(String msg){
        sendEmail("contact@vendor.example", "Log ["+AppHelper.getAppName(Gtaf.getContext())+"]", msg);
    }
}
