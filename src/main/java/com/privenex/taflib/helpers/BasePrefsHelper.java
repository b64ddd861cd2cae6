package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one SharedPreferences file, named by the subclass.
 */
public abstract class BasePrefsHelper {

    protected Context mContext;

    public BasePrefsHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Name of the preferences file.
     */
    protected abstract String getSharedPreferencesName();

    protected SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return getSharedPreferences().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int def) {
        return getSharedPreferences().getInt(key, def);
    }

    public void putInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public String getString(String key, String def) {
        return getSharedPreferences().getString(key, def);
    }

    public void putString(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }
}
