/*
 * Names the two theme strings stored under the theme setting's key.
 */
package com.privenex.fingerprintscroll.prefs;

public interface ThemeValues {
    String LIGHT = "light";
    String DARK = "dark";
}
