/*
 * Keeps a synchronized list of dismiss listeners with no duplicates and passes a dialog's
 * dismissal on to each of them. Adding, removing, counting and clearing all lock the list, while
 * notification copies it under the lock and calls the listeners outside it.
 */
package com.privenex.fingerprintscroll.prefs;

import android.content.DialogInterface;

import java.util.ArrayList;

public class ActionParamsDialog {
    public static class Listener {
        /**
         * Does nothing by default, so a subclass overrides only what it needs.
         */
        public void onDismiss(DialogInterface dialog) {
        }

    }

    private ArrayList<Listener> mListeners = new ArrayList<Listener>();

    public synchronized void clearListeners() {
        mListeners.clear();
    }

    public synchronized int count() {
        return mListeners.size();
    }

    public synchronized void addListener(Listener listener) {
        // Duplicates are found with equals, so adding the same listener twice still notifies it
        // only once.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Iterates over a copy taken under the lock, so a listener may be added or removed (also by
     * itself) during dismissal.
     */
    public void notifyOnDismissListenerListeners(DialogInterface dialog) {
        ArrayList<Listener> listeners;
        synchronized (this) {
            listeners = new ArrayList<Listener>(mListeners);
        }
        for (Listener item : listeners) {
            item.onDismiss(dialog);
        }
    }


}
