/*
 * Declares constant default values for startup, scroll acceleration and deceleration, per-axis
 * scroll speeds, direction and widget options.
 */
package com.privenex.fingerprintscroll.constants;

public interface DefaultPrefs {
    boolean AUTOSTART_SERVER_ON_APP_OPENING  = false;
    int SCROLL_ACCELERATION  = 27;
    int SCROLL_DECELERATION  = 70;

    boolean SCROLL_ACCELERATION_BY_VOLUME_BUTTONS  = false;
    int VERTICAL_SCROLLING_SPEED = 75;
    int HORIZONTAL_SCROLLING_SPEED = 40;

    boolean INVERT_DIRECTION = false;

    boolean ONE_SHAKE_WIDGET = false;

    int WIDGET_TRANSPARENCY = 90;

}
