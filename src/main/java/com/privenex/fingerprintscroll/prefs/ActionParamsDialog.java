package com.privenex.fingerprintscroll.prefs;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Holds dismiss listeners; add, remove, clear and count are synchronized, and a listener already
 * present is not added twice.
 */
public class ActionParamsDialog {
    public static class Listener {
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
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Iterates without the lock, so adding or removing a listener from another thread during
     * dismissal can break the loop.
     */
    public void notifyOnDismissListenerListeners(DialogInterface dialog) {
        for (Listener item : mListeners) {
            item.onDismiss(dialog);
        }
    }


}
