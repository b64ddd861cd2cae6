package com.privenex.fingerprintscroll.perapp;

import android.content.Context;
import android.graphics.Rect;

import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.fingerprintscroll.server.Server;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Size;

/**
 * Follows the app in front for the server: its stored entity (its own profile), its window bounds,
 * and whether the server may scroll in it.
 */
public class PerAppManager {
    public static String TAG = PerAppManager.class.getSimpleName();
    private static final String PACKAGE_SYSTEM_UI = "com.android.systemui";

    private Context mContext;
    private Server mServer;
    private TargetAppEntity mApp;
    private Rect mWindowBounds;
    private boolean mPausedForException;

    public PerAppManager(Context ctx, Server server) {
        mContext = ctx;
        mServer = server;
        release();
    }

    public void onRunningAppChanged(String pkg, Rect windowBounds) {
        LogHelper.log(TAG, "onRunningAppChanged " + pkg);
        // System UI (the notification shade) opens over the app, which stays the app in front:
        // the notification's activate toggle applies to it.
        if (PACKAGE_SYSTEM_UI.equals(pkg)) {
            return;
        }
        mWindowBounds = windowBounds;
        mApp = TargetAppDB.getOneByPackage(pkg);
        mServer.updatePrefs();

        if (mServer.isActivated() && !mServer.isGlobalActivation()) {
            // Without global activation the server scrolls only in the apps of the activation list.
            if (!isAppActivation()) {
                mServer.deactivateAction();
            }
        } else if (mServer.isGlobalActivation()) {
            boolean excepted = mApp != null && mApp.getListType() == TargetAppEntity.LIST_TYPE_EXCEPTION
                    && mApp.getExcluded();
            if (excepted && mServer.isResumed()) {
                mPausedForException = mServer.pauseAction();
            } else if (!excepted && mPausedForException) {
                mPausedForException = false;
                if (mServer.isPaused()) {
                    mServer.resumeAction();
                }
            }
        }
    }

    public boolean isAppContext() {
        return mApp != null && mApp.getUseCustomSettings();
    }

    public TargetAppEntity getApp() {
        return mApp;
    }

    public boolean isAppActivation() {
        return mApp != null && mApp.getListType() == TargetAppEntity.LIST_TYPE_ACTIVATION
                && mApp.getEnabled();
    }

    public boolean isAppAllowed() {
        return isAppActivation();
    }

    public Rect getWindowBounds() {
        return mWindowBounds;
    }

    public void setWindowBounds(Rect windowBounds) {
        mWindowBounds = windowBounds;
    }

    public void release() {
        mApp = null;
        mPausedForException = false;
        // Until a window reports its bounds, the whole screen is scrolled.
        Size screenSize = DisplayHelper.getScreenSize(mContext);
        mWindowBounds = new Rect(0, 0, screenSize.width, screenSize.height);
    }
}
