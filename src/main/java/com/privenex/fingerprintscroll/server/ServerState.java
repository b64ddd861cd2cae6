/*
 * Keeps the server's run state as boolean flags in a named preferences store, read and written
 * through the inherited getBoolean and put. The flags form a chain: each getter ANDs its own
 * stored flag with its parent's getter (started, then activated, then paused or resumed, then
 * scrolling), so a child reads false while any parent is off, even if its own key still holds
 * true. Setters write only their own key, except that setStarted clears paused and activated, and
 * setActivated(false) clears paused. Because of this, callers must call setStarted(true) before
 * setActivated(true), and setActivated(true) before setting paused or scrolling.
 */
package com.privenex.fingerprintscroll.server;

import android.content.Context;

import com.privenex.fingerprintscroll.App;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;

public class ServerState extends BasePrefsHelperMultiProcess {
    public static String TAG = ServerState.class.getSimpleName();

    public static String SHARED_PREFERENCES_NAME= "serverState";
    public static String KEY_FLAG_SERVER_GLOBAL_ACTIVATION= "flagServerGlobalActivation";
    public static String KEY_FLAG_SERVER_STARTED= "flagServerStarted";
    public static String KEY_FLAG_SERVER_ACTIVATED= "flagServerActivated";
    public static String KEY_FLAG_SERVER_PAUSED= "flagServerPaused";
    public static String KEY_FLAG_SERVER_SCROLLING= "flagServerScrolling";


    private static ServerState sInstance;

    /**
     * Creates the single shared instance from the application context on first call. The method is
     * synchronized so that two threads calling it first at the same time cannot each build an
     * instance.
     */
    public synchronized static ServerState i() {
        if (sInstance == null) {
            sInstance = new ServerState(App.getContext());
        }
        return sInstance;
    }

    public ServerState(Context ctx){
        super(ctx);
    }

    protected String getSharedPreferencesName(){
        return SHARED_PREFERENCES_NAME;
    }

    /**
     * Ends with every flag false. setStarted and setActivated already clear paused, so that key is
     * written several times along the way.
     */
    public void reset(){
        setStarted(false);
        setActivated(false);
        setGlobalActivation(false);
        setPaused(false);
        setScrolling(false);
    }

    public boolean isScrolling(){
        // Example: started, activated and scrolling all stored true with paused false gives true.
        // Storing paused as true then makes this false, while the scrolling key itself stays true.
        return isResumed() && getBoolean(KEY_FLAG_SERVER_SCROLLING, false);
    }

    public void setScrolling(boolean value){
        put(KEY_FLAG_SERVER_SCROLLING, value);
    }

    /**
     * Reads false whenever activation is off, even if the global-activation key was left true.
     */
    public boolean isGlobalActivation() {
        return isActivated() && getBoolean(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, false);
    }

    public void setGlobalActivation(boolean value){
        put(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, value);
    }

    public boolean isActivated(){
        return isStarted() && getBoolean(KEY_FLAG_SERVER_ACTIVATED, false);
    }

    public void setActivated(boolean value){
        put(KEY_FLAG_SERVER_ACTIVATED, value);
        if(value == false){
            setPaused(false);
        }
    }

    public boolean isStarted(){
        return getBoolean(KEY_FLAG_SERVER_STARTED, false);
    }

    /**
     * Clears paused and activated for both true and false. Calling setStarted(true) on an active
     * server therefore drops its activation until setActivated(true) is called again.
     */
    public void setStarted(boolean value){
        put(KEY_FLAG_SERVER_STARTED, value);
        setPaused(false);
        setActivated(false);
    }

    /**
     * isResumed and isPaused never both read true, and both read false while the server is not
     * activated.
     */
    public boolean isResumed(){
        return isActivated() && !getBoolean(KEY_FLAG_SERVER_PAUSED, false);
    }
    public boolean isPaused(){
        return isActivated() && getBoolean(KEY_FLAG_SERVER_PAUSED, false);
    }

    public void setPaused(boolean value){
        put(KEY_FLAG_SERVER_PAUSED, value);
    }

}
