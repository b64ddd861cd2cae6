// A small replacement for the Tray library (net.grandcentrix.tray), which no registry serves,
// written from this project's callers (taflib's BasePrefsHelperMultiProcess).
package net.grandcentrix.tray.core;

/**
 * Kinds of storage. Callers only name the Type; this replacement keeps every type the same way
 * (see TrayPreferences).
 */
public abstract class TrayStorage {

    public enum Type {
        UNDEFINED, USER, DEVICE
    }
}
