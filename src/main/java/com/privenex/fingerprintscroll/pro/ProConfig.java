/*
 * Holds the Play licence key, the pro purchase product id and the free-tier target app limit.
 */
package com.privenex.fingerprintscroll.pro;

public final class ProConfig {
    public static final String GOOGLE_PLAY_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    public final static String SKU_PRO = "com.privenex.fingerprintscroll2.permanent.pro";
    static public int RESTRICTION_MAX_APPS = 5;


 }
