/*
 * Starts the server through ServerManager.start when a broadcast's action matches BOOT_COMPLETED,
 * ignoring case, and both the autostart-on-boot setting and FeatureUtil's activation conditions
 * hold; any other action is only logged.
 */
package com.privenex.fingerprintscroll.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.utils.FeatureUtil;
import com.privenex.taflib.helpers.LogHelper;

public class ServerStarterReceiver extends BroadcastReceiver{  
	
	public static String TAG = ServerStarterReceiver.class.getSimpleName(); 
	private Context mContext;


    private final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";


	@Override  
        public void onReceive(Context context, Intent intent) {  
        mContext = context;
		LogHelper.log(TAG, "onReceive : "+intent.getAction());
		// Unlike OnBootReceiver, this checks the action and starts the server rather than
		// recovering it.
		if(intent.getAction().equalsIgnoreCase(BOOT_ACTION)) {
		    if(App.settings().getAutostartServerOnBoot())
                if(
                        FeatureUtil. hasActivationConditions())
                    startServer();
        }
	}

	private void startServer() {
		LogHelper.log(TAG, "startServer : ");
		ServerManager.start(mContext);
	}

	 
	 
}
