/*
 * Answers questions about the platform version by comparing Build.VERSION.SDK_INT with fixed
 * version codes. The Marshmallow check also counts preview builds of the version before it.
 */
package com.privenex.taflib.helpers;

import android.os.Build;

import java.lang.reflect.Field;

public class ApiHelper {
	
	public static boolean appsWatcherNeedsAccessibility() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
	}
	
	public static boolean appsWatcherMayNeedAccessibility() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
	}
	
	public static boolean isFromLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	public static boolean isFromMarshmallow() {
		// A device that reports a lower SDK_INT still counts as Marshmallow when isMPreview finds
		// a preview build.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? true:isMPreview();
	}
	
	public static boolean isFromKitkat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	public static boolean isFrom24() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	private static boolean isMPreview(){
		boolean b=false;
		try{
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1){
				// Reads PREVIEW_SDK_INT by reflection so the code still runs where the field does
				// not exist. A missing or unreadable field leaves the result false, and only a
				// value above zero counts as a preview.
				Field prevField = Build.VERSION.class.getField("PREVIEW_SDK_INT");
				int preview = prevField.getInt(null);
				if (preview>0){
					b=true;
				}
			}
		} catch (NoSuchFieldException | IllegalAccessException e){ }

		return b;
	}

}
