/*
 * Queries the AccessibilityManager. One method tells whether a service with a given id is among
 * the enabled services of any feedback type, and the other logs the id of each installed service.
 */
package com.privenex.taflib.helpers;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public class SystemHelper {
	public static String TAG = SystemHelper.class.getSimpleName();

	// check if the accessibility service is enabled
	// return true if it is turned on
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean isAccessibilityEnabled(Context ctx, String id) {
		AccessibilityManager
				accessibilityManager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo>
				runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

		for (AccessibilityServiceInfo service : runningServices) {
			// Matching is exact string equality against the id the system reports, and a null id
			// argument throws NullPointerException.
			if (id.equals(service.getId())) {
				return true;
			}
		}

		return false;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void logInstalledAccessiblityServices(Context ctx) {
		AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Lists installed services whether or not they are enabled, which is useful for finding
		// the exact id string to pass to isAccessibilityEnabled.
		List<AccessibilityServiceInfo> runningServices = am.getInstalledAccessibilityServiceList();
		for (AccessibilityServiceInfo service : runningServices) {
			LogHelper.log(TAG, service.getId());
		}
	}
}
