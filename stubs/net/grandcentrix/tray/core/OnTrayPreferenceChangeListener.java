// A small replacement for the Tray library (net.grandcentrix.tray), which no registry serves,
// written from this project's callers (taflib's BasePrefsHelperMultiProcess).
package net.grandcentrix.tray.core;

import java.util.Collection;

/**
 * Told of changes to a store, with the changed items.
 */
public interface OnTrayPreferenceChangeListener {
    void onTrayPreferenceChanged(Collection<TrayItem> items);
}
