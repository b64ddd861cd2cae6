/*
 * Runs as an accessibility service that, once connected, starts a background handler thread,
 * builds a fingerprint gesture detector on it and forwards each swipe to a SwipeGestureProcessor.
 * Window state changes are captured on the callback thread and posted to that handler, which
 * passes the package, class and window bounds to RunningAppsManager. updateServiceInfo rebuilds
 * the requested event types and the fingerprint-gesture flag from Server's started and resumed
 * state, and starts or stops the detector to match. The static instance lets onServerStateChanged
 * and reset trigger that rebuild from other code; it is set on connect and cleared by release.
 */
package com.privenex.fingerprintscroll.server;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.fingerprintscroll.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.managers.RunningAppsManager;

public class MainAccessibilityServiceBase extends AccessibilityService {
    public static String TAG = MainAccessibilityServiceBase.class.getSimpleName();
    /**
     * Set in onServiceConnected and cleared in release, so static callers see null while the
     * service is not connected.
     */
    private static MainAccessibilityServiceBase sInstance = null;
    /**
     * Created by startBackgroundThread and nulled by stopBackgroundThread; volatile so a callback
     * on another thread reads the latest reference.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;
    protected FingerprintGestureDetectorBase mGestureDetector;
    /**
     * Application context taken in onCreate; passed to the gesture detector and used for the toast
     * in updateServiceInfo.
     */
    private Context mContext;
    private SwipeGestureProcessor mSwipeGestureProcessor;
    @Override
    public void onCreate() {
        LogHelper.log(TAG, "onCreate");
        mContext = getApplicationContext();
    }

    private void init(){
        // The thread must exist first, because its handler is handed to the detector below.
        startBackgroundThread();
        // From API 26 (O) the real detector implementation is used; older versions get the test
        // implementation.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
            mGestureDetector = new FingerprintGestureDetectorImpl(mContext, this, mAsyncHandler);
        } else {
            mGestureDetector = new FingerprintGestureDetectorTestImpl(mContext, this, mAsyncHandler);
        }

        mSwipeGestureProcessor = new SwipeGestureProcessor();

        mGestureDetector.addListener(mGestureDetectorCallback);
        // Runs after the listener is attached, since it may start the detector right away.
        updateServiceInfo();
    }
    /**
     * Returns null before the service connects and after release.
     */
    public static MainAccessibilityServiceBase i(){
        return sInstance;
    }



    /**
     * Synchronized on the class and does nothing while no instance is connected; reset below
     * performs the same rebuild.
     */
    public static synchronized void onServerStateChanged(){
        LogHelper.log(TAG,"onServerStateChanged");
        if(sInstance!= null) {
            sInstance.updateServiceInfo();
        }

    }

    public static synchronized void reset() {
        if(sInstance!= null) {
            sInstance.updateServiceInfo();
        }
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        LogHelper.log(TAG, "onServiceConnected");
        sInstance = this;
        init();
        ServerManager.recover(mContext);
    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        LogHelper.log(TAG, "onAccessibilityEvent " + getEventType(event));
        if (event == null) {
            return;
        }

        try {
            // Events are dropped while the server is not started, so nothing is posted to the
            // handler.
            if(!Server.i().isStarted())
                return;

            final int eventType = event.getEventType();
            final CharSequence packageName = event.getPackageName();
            // Bounds stay all zero when the event has no source node.
            final Rect bounds = new Rect();
            // Everything the handler needs is copied out here, so the posted task never touches
            // the event or node after this callback returns; the node is recycled as soon as its
            // bounds are read.
            AccessibilityNodeInfo source = event.getSource();
            if (source != null) {
                source.getBoundsInScreen(bounds);
                source.recycle();
            }
            final CharSequence className = event.getClassName();


            // handle the event on the background thread
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    processAccessibilityEvent(eventType, packageName, className, bounds);
                }
            });

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    @Override
    public void onInterrupt() {
        LogHelper.log(TAG, "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log(TAG, "onUnbind");
        // Tears down the detector and the thread before the framework unbinds.
        release();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
        // Skipped when onUnbind already ran release, which cleared the instance.
        if(sInstance != null) {
            release();
        }
    }

    private void startBackgroundThread() {
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        }catch(Exception e){
            LogHelper.logx(e);
        }
    }

    private void stopBackgroundThread() {
        try {
            if (mThread != null) {
                // quitSafely (API 18+) lets messages already due run before the looper stops;
                // older versions quit at once and drop queued work.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                } else {
                    mThread.quit();
                }

                // Waits until the thread has ended before the references are cleared.
                mThread.join();
                mThread = null;
            }
            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }
        }catch(Exception e){
            LogHelper.logx(e);
        }
    }


    private  void updateServiceInfo(){
        LogHelper.log(TAG,  "updateServiceInfo ");

        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        if(serviceInfo != null) {
            // Both fields are rebuilt from zero on each call, so a bit set earlier is dropped
            // unless its condition still holds; for example, started but paused gives only
            // TYPE_WINDOW_STATE_CHANGED and no fingerprint flag.
            serviceInfo.eventTypes = 0;
            serviceInfo.flags = 0;

            LogHelper.log(TAG,  "isResumed " + Server.i().isResumed());
            if(Server.i().isStarted()) {
                serviceInfo.eventTypes |= AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            }

            if(Server.i().isResumed()) {
                LogHelper.log(TAG,  "FLAG_REQUEST_FINGERPRINT_GESTURES ");
                serviceInfo.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FINGERPRINT_GESTURES;
            }

            setServiceInfo(serviceInfo);

        }

        // The detector follows the resumed state even when getServiceInfo returned null.
        if(Server.i().isResumed()) {
            mGestureDetector.start();
            // Checked after start; when detection is unavailable the user gets a long toast with
            // the sensor error string.
            if(!mGestureDetector.isGestureDetectionAvailable()) {
                MsgHelper.toastLong(mContext, mContext.getResources().getString(R.string.msg_error_fingerprintSensorUsed));
            }
        }else{
            mGestureDetector.stop();
        }
    }

    private void processAccessibilityEvent(int eventType, CharSequence packageName,CharSequence className,Rect windowBounds) {
        LogHelper.log(TAG, "processAccessibilityEvent " + eventType);
        // Only window state changes that carry both a package and a class update the current app;
        // any other type is logged and ignored.
        if (eventType ==
                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        ) {

            if (packageName != null && className != null) {
                RunningAppsManager.i().updateCurrentRunningApp(packageName.toString(),className.toString(), windowBounds);
            }
        }
    }

    private void release() {

        // The detector is released before the thread whose handler it was given is stopped.
        mGestureDetector.release();
        stopBackgroundThread();
        sInstance = null;

    }

    /**
     * Maps the event type to a name for logging only; any type not listed returns "default".
     */
    private String getEventType(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                return "TYPE_NOTIFICATION_STATE_CHANGED";


            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return "TYPE_VIEW_LONG_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                return "TYPE_VIEW_SCROLLED";
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "TYPE_VIEW_SELECTED";
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "TYPE_VIEW_FOCUSED";

            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                return "TYPE_GESTURE_DETECTION_START";
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return "TYPE_GESTURE_DETECTION_END";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                return "TYPE_TOUCH_INTERACTION_START";
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                return "TYPE_TOUCH_INTERACTION_END";
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "TYPE_WINDOW_STATE_CHANGED";
            default:
                break;
        }
        return  "default";

    }

    /**
     * Receives detector callbacks and forwards the four swipe directions to the processor; up and
     * down also log the resumed state.
     */
    FingerprintGestureDetectorBase.Listener mGestureDetectorCallback = new FingerprintGestureDetectorBase.Listener() {
        @Override
        public void onSwipeUp() {
            LogHelper.log(TAG,  "isResumed " + Server.i().isResumed());
            mSwipeGestureProcessor.onSwipeUp();
        }


        @Override
        public void onSwipeDown() {
            LogHelper.log(TAG,  "isResumed " + Server.i().isResumed());
            mSwipeGestureProcessor.onSwipeDown();
        }

        @Override
        public void onSwipeLeft() {
            mSwipeGestureProcessor.onSwipeLeft();

        }

        @Override
        public void onSwipeRight() {
            mSwipeGestureProcessor.onSwipeRight();
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        // Availability changes are ignored here; updateServiceInfo checks availability itself
        // after starting the detector.
        @Override
        public void onGestureDetectionAvailabilityChanged(boolean available) {

        }
    };
}
