/*
 * Holds the default values for the app's preferences as interface constants: general behavior,
 * scrolling, paging, theme, and the floating widget and virtual sensor.
 */
package com.privenex.fingerprintscroll.prefs;

import android.graphics.Color;
import android.graphics.Point;

import com.privenex.tafscroll.eventor.Eventor;

public interface DefaultPrefs {

    /* General */
    boolean AUTOSTART_SERVER_ONBOOT = false;
    boolean PERSISTENT_NOTIFICATION = true;
    boolean MINIMIZE_SENSOR_AFTER_GESTURE = true;

    /* Scrolling */
    Eventor.ScrollType SCROLL_TYPE = Eventor.ScrollType.SMOOTH;
    Eventor.ScrollOrientation SCROLL_ORIENTATION = Eventor.ScrollOrientation.VERTICAL;
    boolean INVERT_DIRECTION = false;
    int SCROLL_SPEED = 33;
    int SCROLL_TIMEOUT = 0;

    /* Paging */
    boolean ENABLE_PAGING = false;
    boolean INFINITE_PAGING = false;
    /**
     * Stored as a PagingSizeValues string, which PagingSizeValues.unwrap turns into an
     * Eventor.PagingMode.
     */
    String PAGING_SIZE = PagingSizeValues.THREE_QUARTER;
    int PAGING_DELAY = 1;
    int PAGING_SPEED = 60;
    boolean DISABLE_PAGING_ANIMATION = false;

    boolean GLOBAL_ACTIVATION = false;
    String THEME = "light";
    int WIDGET_TRANSPARENCY = 15;
    /**
     * Parsed once when the interface is initialized, and parseColor throws
     * IllegalArgumentException on a malformed string.
     */
    int WIDGET_BACKGROUND_COLOR = Color.parseColor("#05A396");

    // This point (0,0) correspond to the top left position
    Point WIDGET_POS = new Point(0,0);
    Point VIRTUAL_SENSOR_POS = new Point(0, 0);
    boolean SHOW_VIRTUAL_SENSOR = false;
    boolean VIRTUAL_SENSOR_PINNED = false;

    Eventor.SpeedMode SPEED_MODE = Eventor.SpeedMode.CONSTANT;


}
