/*
 * Feeds real fingerprint-sensor swipes, available from Android O, to the base class listeners. The
 * accessibility service's FingerprintGestureController is fetched once at construction. start
 * registers mFGCallback with it on mHandler, and stop unregisters it. The callback maps each
 * controller gesture constant to the matching notify method, which posts delivery back onto that
 * same handler. When there is no controller, start only shows an error toast, but the running flag
 * is still set.
 */
package com.privenex.fingerprintscroll.server;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.FingerprintGestureController;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.privenex.fingerprintscroll.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;

@TargetApi(Build.VERSION_CODES.O)
public class FingerprintGestureDetectorImpl extends FingerprintGestureDetectorBase {
    public static String TAG = FingerprintGestureDetectorImpl.class.getSimpleName();

    private FingerprintGestureController mFGController;

    /**
     * Created as a field initialiser, so it already exists when the constructor finishes and start
     * registers it.
     */
    FingerprintGestureController.FingerprintGestureCallback mFGCallback = new FingerprintGestureController.FingerprintGestureCallback(){

        @Override
        public void onGestureDetectionAvailabilityChanged(boolean available) {
            LogHelper.log(TAG, " FingerprintGestureCallback available: " + available);
            notifyGestureDetectionAvailabilityListeners(available);
        }

        @Override
        public void onGestureDetected(int gesture) {
            LogHelper.log( "FingerprintGestureCallback gesture: " + gesture);
            // Any gesture other than the four swipes is logged only and then passed to the
            // superclass.
            if ( gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP ){
                LogHelper.log("FINGERPRINT_GESTURE_SWIPE_UP");
                notifyOnSwipeUpListeners();
            }
            else if ( gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN ){
                LogHelper.log("FINGERPRINT_GESTURE_SWIPE_DOWN");
                notifyOnSwipeDownListeners();
            }
            else if ( gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_RIGHT ){
                LogHelper.log("FINGERPRINT_GESTURE_SWIPE_RIGHT");
                notifyOnSwipeRightListeners();
            } else if ( gesture == FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_LEFT ){
                LogHelper.log("FINGERPRINT_GESTURE_SWIPE_LEFT");
                notifyOnSwipeLeftListeners();
            }

            // Calls the platform callback's own default onGestureDetected after the swipe has been
            // dispatched.
            super.onGestureDetected(gesture);
        }
    };


    public FingerprintGestureDetectorImpl(Context context, AccessibilityService service, Handler handler)
    {
        super(context, service, handler);

        // The service can return null here, which is why start and stop check mFGController before
        // using it.
        mFGController = mAccessibilityService.getFingerprintGestureController();
        LogHelper.log(TAG, "mFGController " + mFGController);
    }

    @Override
    public void start()
    {
        super.start();

        // The callback runs on mHandler, so both gesture detection and the posted listener calls
        // happen on that handler's thread.
        if ( mFGController != null ) {
            mFGController.registerFingerprintGestureCallback(mFGCallback, mHandler);
            LogHelper.log(TAG, "isGestureDetectionAvailable " + mFGController.isGestureDetectionAvailable());
        }
        else {
            MsgHelper.toastLong(mContext,mContext.getResources().getString(R.string.msg_error_fingerprintGesturesNotAvailable));
        }
    }

    @Override
    public void stop()
    {
        super.stop();
        if ( mFGController != null )
            mFGController.unregisterFingerprintGestureCallback(mFGCallback);
    }

    @Override
    public boolean isGestureDetectionAvailable()
    {
        return mFGController.isGestureDetectionAvailable();
    }

    /**
     * The base release stops first, which unregisters the callback while the references are still
     * set; only afterwards are the handler and service dropped.
     */
    public void release()
    {
        super.release();
        mHandler = null;
        mAccessibilityService = null;
    }

    /**
     * Adds only listeners that are not already present, like the base method.
     */
    public void addListener(Listener listener){
        if( !mListeners.contains(listener))
            mListeners.add(listener);
    }
    public void removeListener(Listener listener){
        mListeners.remove(listener);
    }

}
