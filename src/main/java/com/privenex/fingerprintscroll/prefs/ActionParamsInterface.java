/*
 * Gives access to the ActionParamsDialog that holds an object's dismiss listeners.
 */
package com.privenex.fingerprintscroll.prefs;

public interface ActionParamsInterface {
    ActionParamsDialog listeners();
}
