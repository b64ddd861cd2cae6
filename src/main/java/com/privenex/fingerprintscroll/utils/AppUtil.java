/*
 * Hands out sequential ints from 1; synchronized so concurrent callers never share one.
 */
package com.privenex.fingerprintscroll.utils;

public class AppUtil {
    static int sIntId = 0;
    public static synchronized int nextInt() {
        return ++sIntId;
    }
}
