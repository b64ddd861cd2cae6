/*
 * Base for the content view of a widget overlay. It stores the context, the owning overlay, a
 * background colour (black by default) and an alpha (1 by default), and keeps a list of listeners.
 * Most methods are empty or return 0 or null as defaults for subclasses.
 * notifyViewUpdatedListeners posts a pass over the listeners to mUiHandler, so each listener hears
 * of a change after the current work finishes.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.taflib.types.WeakArrayList;

import java.util.List;

public class WidgetViewBase {
    private static String TAG =WidgetViewBase.class.getSimpleName();
    protected Context mContext;
    protected Handler mUiHandler;
    protected WeakArrayList<Listener> mListeners;
    WidgetOverlayBase mWidgetOverlay;
    protected int mBackgroundColor;
    protected float mAlpha;

    public WidgetViewBase(Context context, WidgetOverlayBase overlay ) {
        mContext = context;
        mWidgetOverlay = overlay;
        // A no-argument Handler binds to the constructing thread's Looper, so this object must be
        // built on a thread that has one, normally the main thread.
        mUiHandler = new Handler();
        mListeners = new WeakArrayList<>();
        init();
    }

    private void init() {
        mAlpha = 1;
        mBackgroundColor = Color.BLACK;
    }

    public int getHeight() {
        return 0;
    }

    public void updateAlpha(float alpha) {

    }

    public void addListener(Listener l) {
        mListeners.addUnique(l);
    }

    public void removeListener(Listener l) {
        mListeners.remove(l);
    }

    public void setMenuColor(int color) {

    }

    public ViewGroup getView() {
        return null;
    }

    public Context getContext() {
        return mContext;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setup() {

    }

    public void release() {

    }


    public WidgetOverlayBase getWidgetOverlay() {
        return mWidgetOverlay;
    }

    public List<View> getDragHandles() {
        return null;
    }

    /**
     * Callbacks run on mUiHandler's thread, not inside this call.
     */
    protected void notifyViewUpdatedListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener l : mListeners) {
                    l.onWidgetViewUpdated();
                }
            }
        });
    }

    interface Listener {
        void onWidgetViewUpdated();
    }

}
