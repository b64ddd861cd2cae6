/*
 * Persists two server flags, global activation and started, in the preferences store named by
 * SHARED_PREFERENCES_NAME through the base helper. A single lazily created instance uses the
 * application context, and both getters return false when a key has never been written.
 */
package com.privenex.fingerprintscroll.server;

import android.content.Context;

import com.privenex.fingerprintscroll.App;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;

public class ServerSavedState extends BasePrefsHelperMultiProcess {

	public static String TAG = ServerSavedState.class.getSimpleName();
	private static ServerSavedState sInstance;


	public static String SHARED_PREFERENCES_NAME = "serverSavedState";

	
	public static String KEY_FLAG_SERVER_GLOBAL_ACTIVATION = "flagServerGlobalActivation";
	public static String KEY_FLAG_SERVER_STARTED = "flagServerStarted";



	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static ServerSavedState i(){
        if(sInstance == null)
            sInstance = new ServerSavedState(App.getContext());

        return sInstance;
    }

    public ServerSavedState(Context ctx) {
		super(ctx);
	}

	protected String getSharedPreferencesName() {
		return SHARED_PREFERENCES_NAME;
	}
	
	/**
	 * Writes false for both keys rather than removing them.
	 */
	public void reset(){
		setGlobalActivation(false);
		setStarted(false);
	}


	public boolean globalActivation() {
		// The value is read twice, once for the log and once for the result.
		LogHelper.log(TAG,"globalActivation "+getBoolean(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, false));
		return getBoolean(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, false);
	}

	public void setGlobalActivation(boolean value) {
		LogHelper.log(TAG,"setGlobalActivation "+value);
		put(KEY_FLAG_SERVER_GLOBAL_ACTIVATION, value);
	}



	public boolean serverStarted() {
		LogHelper.log(TAG,"serverStarted "+ getBoolean(KEY_FLAG_SERVER_STARTED, false));
		return getBoolean(KEY_FLAG_SERVER_STARTED, false);
	}

	public void setStarted(boolean value) {
		LogHelper.log(TAG,"setServerStarted "+ value);
		put(KEY_FLAG_SERVER_STARTED, value);
	}

}
