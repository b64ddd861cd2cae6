/*
 * Uses MainAccessibilityServiceBase unchanged and only adds a TAG holding its simple class name.
 */
package com.privenex.fingerprintscroll.server;

public class MainAccessibilityService extends MainAccessibilityServiceBase {
    public static String TAG = MainAccessibilityService.class.getSimpleName();


}
