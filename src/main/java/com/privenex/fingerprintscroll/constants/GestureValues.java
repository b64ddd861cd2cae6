/*
 * Declares two string constants, one per gesture mode, as implicitly static final interface
 * fields.
 */
package com.privenex.fingerprintscroll.constants;

public interface GestureValues {

    String MANUAL_MODE = "manualMode";
    String AUTOMATIC_MODE = "automaticMode";

}
