// A small replacement for the Tray library (net.grandcentrix.tray), which no registry serves,
// written from this project's callers (taflib's BasePrefsHelperMultiProcess).
package net.grandcentrix.tray.core;

/**
 * One stored entry: its key and its value as text (null when unset).
 */
public class TrayItem {

    private final String mKey;
    private final String mValue;

    public TrayItem(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public String key() {
        return mKey;
    }

    public String value() {
        return mValue;
    }

    @Override
    public String toString() {
        return mKey + "=" + mValue;
    }
}
