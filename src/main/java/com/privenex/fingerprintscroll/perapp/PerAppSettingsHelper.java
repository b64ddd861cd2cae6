/*
 * Keeps one app's scroll and paging settings in a preferences store of its own, named
 * "perAppPrefs" through getSharedPreferencesName, while they are edited. loadSettings copies a
 * TargetAppEntity's values into this store and storeSettings copies them back, so the usual order
 * is load, change keys, then store into the same entity. Each getter returns a fixed default when
 * its key is unset. Enum settings are kept as the int from getValue() and turned back through
 * parse. i() hands out one shared instance, built lazily.
 */
package com.privenex.fingerprintscroll.perapp;

import android.content.Context;

import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.fingerprintscroll.prefs.DefaultPrefs;
import com.privenex.taflib.helpers.BasePrefsHelper;
import com.privenex.tafscroll.eventor.Eventor;

public class PerAppSettingsHelper extends BasePrefsHelper {

    public static String TAG = PerAppSettingsHelper.class.getSimpleName();

    public static String SHARED_PREFERENCES_NAME = "perAppPrefs";

    /**
     * These are the keys inside that store; if one is renamed, values saved under the old key are
     * no longer read by the getters.
     */
    public static String KEY_PREF_ENABLED = "prefEnabled";
    public static String KEY_PREF_EXCLUDED = "prefExcluded";
    public static String KEY_PREF_USE_CUSTOM_SETTINGS = "prefUseCustomSettings";
    public static String KEY_PREF_CAT_SCROLL = "prefCatScroll";
    public static String KEY_PREF_CAT_PAGING = "prefCatPaging";
    public static String KEY_PREF_SCROLL_MODE = "prefScrollMode";
    public static String KEY_PREF_SCROLL_ORIENTATION = "prefScrollOrientation";
    public static String KEY_PREF_SCROLL_SPEED = "prefScrollSpeed";
    public static String KEY_PREF_INVERT_DIRECTION = "prefInvertDirection";
    public static String KEY_PREF_PAGING_SIZE = "prefPagingSize";
    public static String KEY_PREF_PAGING_DELAY = "prefPagingDelay";
    public static String KEY_PREF_SCROLL_TYPE ="prefScrollType";
    public static String KEY_PREF_SPEED_MODE ="prefSpeedMode";
    public static String KEY_PREF_INFINITE_PAGING = "prefInfinitePaging";
    public static String KEY_PREF_SCROLL_TIMEOUT ="prefScrollTimeout";
    public static String KEY_PREF_ENABLE_PAGING = "prefEnablePaging";


    private static PerAppSettingsHelper sInstance;
    /**
     * Synchronized so that two threads can't both see null and build two instances. Only the
     * Context from the first call is kept, and later ctx arguments are ignored. The constructor is
     * public, so separate instances can still be made beside this one.
     */
    public static synchronized PerAppSettingsHelper i(Context ctx) {
        if (sInstance == null) {
            sInstance = new PerAppSettingsHelper(ctx);
        }
        return sInstance;
    }


    public PerAppSettingsHelper(Context ctx) {
        super(ctx);

    }

    @Override
    protected String getSharedPreferencesName() {
        return SHARED_PREFERENCES_NAME;
    }


    /**
     * Copies nine values from the entity into the store, one put each. Scroll type, speed mode,
     * orientation and timeout are not among them, so they keep whatever the store already holds.
     */
    public void loadSettings(TargetAppEntity app) {
        setEnabled(app.getEnabled());
        setExcluded(app.getExcluded());
        setUseCustomSettings(app.getUseCustomSettings());
        setScrollSpeed(app.getScrollSpeed());
        setInvertDirection(app.getInvertDirection());
        setPagingSize(app.getPagingSize());
        setPagingDelay(app.getPagingDelay());
        setEnablePaging(app.getEnablePaging());
        setInfinitePaging(app.getInfinitePaging());
    }

    /**
     * Does the reverse of loadSettings for the same nine values. It writes the store's current
     * values, or the getters' defaults for unset keys, into the entity; nothing here saves the
     * entity itself.
     */
    public void storeSettings(TargetAppEntity app) {
        app.setEnabled(getEnabled());
        app.setExcluded(getExcluded());
        app.setUseCustomSettings(getUseCustomSettings());
        app.setScrollSpeed(getScrollSpeed());
        app.setInvertDirection(getInvertDirection());
        app.setPagingSize(getPagingSize());
        app.setPagingDelay(getPagingDelay());
        app.setEnablePaging(getEnablePaging());
        app.setInfinitePaging(getInfinitePaging());
    }

    public boolean getEnablePaging() {
        return getBoolean(KEY_PREF_ENABLE_PAGING, false);
    }

    public void setEnablePaging(boolean value) {
        putBoolean(KEY_PREF_ENABLE_PAGING, value);
    }


    /**
     * Defaults to 0 when unset. The value is stored as given, with no range check, and is not part
     * of loadSettings or storeSettings.
     */
    public  int getScrollTimeout() {
        return getInt(KEY_PREF_SCROLL_TIMEOUT, 0);
    }

    public void setScrollTimeout(int seconds) {
        putInt(KEY_PREF_SCROLL_TIMEOUT, seconds);
    }

    public boolean getInfinitePaging() {
        return getBoolean(KEY_PREF_INFINITE_PAGING, false);
    }

    public void setInfinitePaging(boolean value) {
        putBoolean(KEY_PREF_INFINITE_PAGING, value);
    }


    /**
     * Reads the stored int, defaulting to DefaultPrefs.SPEED_MODE's value, and maps it back
     * through SpeedMode.parse. setSpeedMode stores value.getValue(), so a round trip returns the
     * mode that was saved, and a null value fails there. getScrollType and getScrollOrientation
     * use the same round trip, each with its own DefaultPrefs fallback.
     */
    public Eventor.SpeedMode getSpeedMode() {
            return Eventor.SpeedMode.parse(getInt(KEY_PREF_SPEED_MODE, DefaultPrefs.SPEED_MODE.getValue()));
    }

    public void setSpeedMode(Eventor.SpeedMode value) {
        putInt(KEY_PREF_SPEED_MODE, value.getValue());
    }

    public boolean getEnabled() {
        return getBoolean(KEY_PREF_ENABLED, false);
    }

    public void  setEnabled(boolean value) {
        putBoolean(KEY_PREF_ENABLED, value);
    }

    public boolean getExcluded() {
        return getBoolean(KEY_PREF_EXCLUDED, false);
    }

    public void  setExcluded(boolean value) {
        putBoolean(KEY_PREF_EXCLUDED, value);
    }

    public Eventor.ScrollType getScrollType(){
        return Eventor.ScrollType.parse(getInt(KEY_PREF_SCROLL_TYPE, DefaultPrefs.SCROLL_TYPE.getValue()));
    }

    public void setScrollType(Eventor.ScrollType value) {
        putInt(KEY_PREF_SCROLL_TYPE, value.getValue());
    }

    public boolean getUseCustomSettings() {
        return getBoolean(KEY_PREF_USE_CUSTOM_SETTINGS, false);
    }

    public void  setUseCustomSettings(boolean value) {
        putBoolean(KEY_PREF_USE_CUSTOM_SETTINGS, value);
    }

    /**
     * In seconds.
     */
    public int getPagingDelay() {
        return getInt(KEY_PREF_PAGING_DELAY, DefaultPrefs.PAGING_DELAY);
    }

    public void setPagingDelay(int value) {
        putInt(KEY_PREF_PAGING_DELAY, value);
    }



    /**
     * Kept as a String rather than an int, and copied to and from the entity as a String; the
     * default is DefaultPrefs.PAGING_SIZE.
     */
    public String getPagingSize() {
        return getString(KEY_PREF_PAGING_SIZE, DefaultPrefs.PAGING_SIZE);
    }

    public void setPagingSize(String value) {
        putString(KEY_PREF_PAGING_SIZE, value);
    }

    public boolean getInvertDirection() {
        return getBoolean(KEY_PREF_INVERT_DIRECTION, false);
    }

    public void  setInvertDirection(boolean value) {
        putBoolean(KEY_PREF_INVERT_DIRECTION, value);
    }


    public int getScrollSpeed() {
        return getInt(KEY_PREF_SCROLL_SPEED, DefaultPrefs.SCROLL_SPEED);
    }

    public void  setScrollSpeed(int value) {
        putInt(KEY_PREF_SCROLL_SPEED, value);
    }

    public Eventor.ScrollOrientation getScrollOrientation() {
        return Eventor.ScrollOrientation.parse(getInt(KEY_PREF_SCROLL_ORIENTATION, DefaultPrefs.SCROLL_ORIENTATION.getValue()));
    }

    public void setScrollOrientation(Eventor.ScrollOrientation value) {
        putInt(KEY_PREF_SCROLL_ORIENTATION,value.getValue());
    }
}
