/*
 * Drives the same listener notifications from broadcast intents instead of the fingerprint sensor,
 * so swipes can be fired on demand. start registers a receiver for the four swipe actions and stop
 * unregisters it. The receiver maps each action to its notify method, which posts the delivery to
 * the handler held by the base class. Detection is always reported as available.
 */
package com.privenex.fingerprintscroll.server;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.privenex.taflib.helpers.LogHelper;

public class FingerprintGestureDetectorTestImpl extends FingerprintGestureDetectorBase {
    public static String TAG = FingerprintGestureDetectorTestImpl.class.getSimpleName();

    /**
     * A broadcast must carry exactly one of these action strings to trigger the matching swipe.
     */
    public static String ACTION_SWIPE_UP = "fingerprintscroll.swipeUp";
    public static String ACTION_SWIPE_DOWN = "fingerprintscroll.swipeDown";
    public static String ACTION_SWIPE_RIGHT= "fingerprintscroll.swipeRight";
    public static String ACTION_SWIPE_LEFT= "fingerprintscroll.swipeLeft";
    /**
     * Non-null only while registered; stop and registerReceiver use it to decide whether to
     * unregister first.
     */
    private BroadcastReceiver mGestureReceiver;


    public FingerprintGestureDetectorTestImpl(Context context, AccessibilityService service, Handler handler)
    {
        super(context, service, handler);

    }

    @Override
    public void start()
    {
        super.start();
        registerReceiver();
    }

    @Override
    public void stop()
    {
        super.stop();

        // When stop runs twice or before start, the field is null and unregistering is skipped;
        // unregisterReceiver would otherwise throw IllegalArgumentException.
        if (mGestureReceiver != null) {
            mContext.unregisterReceiver(mGestureReceiver);
            mGestureReceiver = null;
        }

    }

    @Override
    public boolean isGestureDetectionAvailable()
    {
        return true;
    }

    public void release()
    {
        super.release();

        mListeners.clear();
        // The base release already called stop, so the receiver was unregistered before the
        // handler and service were dropped.
        mHandler = null;
        mAccessibilityService = null;
    }

    public void addListener(Listener listener){
        if( !mListeners.contains(listener))
            mListeners.add(listener);
    }
    public void removeListener(Listener listener){
        mListeners.remove(listener);
    }

    private void registerReceiver(){
        LogHelper.log("registerReceiver");

        // A second start without a stop replaces the receiver instead of leaving the old one
        // registered alongside it.
        if (mGestureReceiver != null) {
            mContext.unregisterReceiver(mGestureReceiver);
        }

        mGestureReceiver = new GestureReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SWIPE_UP);
        intentFilter.addAction(ACTION_SWIPE_DOWN);
        intentFilter.addAction(ACTION_SWIPE_RIGHT);
        intentFilter.addAction(ACTION_SWIPE_LEFT);
        // Only a sender holding DUMP (the adb shell, not an installed app) can send the swipes.
        mContext.registerReceiver(mGestureReceiver, intentFilter, android.Manifest.permission.DUMP, null);
    }

    private class GestureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Null intents are ignored.
            if (intent != null) {
                processSwipeEvent(intent);
            }
        }

        void processSwipeEvent(Intent intent) {
            String action = intent.getAction();
            LogHelper.log(TAG, "onReceive " + action);
            // Actions outside the four do nothing here; the intent filter already limits delivery
            // to those four.
            if (action.equals(ACTION_SWIPE_UP)) {
                notifyOnSwipeUpListeners();
            } else if (action.equals(ACTION_SWIPE_RIGHT)) {
                notifyOnSwipeRightListeners();
            } else if (action.equals(ACTION_SWIPE_DOWN)) {
                notifyOnSwipeDownListeners();
            } else if (action.equals(ACTION_SWIPE_LEFT)) {
                notifyOnSwipeLeftListeners();
            }

        }
    }
}
