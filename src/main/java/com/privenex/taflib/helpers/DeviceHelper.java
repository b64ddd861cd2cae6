/*
 * Holds only a TAG constant, the class's simple name.
 */
package com.privenex.taflib.helpers;

public class DeviceHelper {
	public static String TAG = DeviceHelper.class.getSimpleName();

}
