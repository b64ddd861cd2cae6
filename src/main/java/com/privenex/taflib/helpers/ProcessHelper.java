/*
 * Reports whether the given service class is among the services that ActivityManager lists as
 * running, matching on the fully qualified class name. Passing Integer.MAX_VALUE sets no practical
 * limit on the list length.
 */
package com.privenex.taflib.helpers;

import android.app.ActivityManager;
import android.content.Context;

public class ProcessHelper {

	public static String TAG = ProcessHelper.class.getSimpleName();
	public static    boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
