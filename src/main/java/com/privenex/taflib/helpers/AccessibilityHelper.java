/*
 * Checks whether a given accessibility service class is enabled, and sends the user to the
 * accessibility settings with a toast telling them to turn the app's service on or off there. The
 * settings-opening methods first call IntentHelper.openAccessibilitySettings and then show the
 * matching message, which is built from the app label.
 */
package com.privenex.taflib.helpers;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import com.privenex.taflib.R;

import java.util.List;

public class AccessibilityHelper {
	
	public static String TAG = AccessibilityHelper.class.getSimpleName();
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean isAccessibilityServiceEnabled(Context context, Class<?> accessibilityService) {
		try{
			AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
			// FEEDBACK_ALL_MASK asks for enabled services of every feedback type, so the match
			// below depends only on the class name.
			List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

			for (AccessibilityServiceInfo service : runningServices) {
				// Compares the fully qualified class name with the name of each enabled service
				// and returns on the first match.
				if (accessibilityService.getName().equals(service.getResolveInfo().serviceInfo.name)) {
					return true;
				}
			}
		}catch (Exception e) {
			// Any exception, for example a null AccessibilityManager, is logged and the method
			// falls through to false.
			LogHelper.logx(e);
		}
		return false;
	}

	public static void openAccessibilitySettingsForEnable(Context ctx) {
		IntentHelper.openAccessibilitySettings(ctx);
		alertEnableHere(ctx);
	}

	public static void openAccessibilitySettingsForDisable(Context ctx) {
		IntentHelper.openAccessibilitySettings(ctx);
		alertDisableHere(ctx);
		
	}
	
	public static void alertEnableHere(Context ctx) {
		String appName = PackageHelper.getAppLabel(ctx);
        String msg = ResHelper.getResString(ctx, R.string.taf_accessibility_enableServiceHere, appName);
		MsgHelper.toastSlow(ctx, msg);
	}

	public static void alertDisableHere(Context ctx) {
		String appName = PackageHelper.getAppLabel(ctx);
        String msg = ResHelper.getResString(ctx, R.string.taf_accessibility_disableServiceHere, appName);
		MsgHelper.toastSlow(ctx, msg);
	}
	
}
