/*
 * Implementers answer through a boolean whether a back press may proceed.
 */
package com.privenex.fingerprintscroll.utils;

public interface BackNavInterface {
    public boolean allowBackPress();
}
