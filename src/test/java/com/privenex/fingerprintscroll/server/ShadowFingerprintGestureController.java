package com.privenex.fingerprintscroll.server;

import android.accessibilityservice.FingerprintGestureController;
import android.accessibilityservice.FingerprintGestureController.FingerprintGestureCallback;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the fingerprint sensor these machines lack: detection is available, the
 * registered callback is kept and swipe() hands it a gesture on the handler it was given.
 */
@Implements(FingerprintGestureController.class)
public class ShadowFingerprintGestureController {
    /**
     * These are static so swipe() reaches the callback without an instance. The resetter clears
     * only sCallback.
     */
    static FingerprintGestureCallback sCallback;
    static Handler sHandler;

    @Implementation
    protected boolean isGestureDetectionAvailable() {
        return true;
    }

    @Implementation
    protected void registerFingerprintGestureCallback(FingerprintGestureCallback callback, Handler handler) {
        sCallback = callback;
        sHandler = handler;
    }

    @Implementation
    protected void unregisterFingerprintGestureCallback(FingerprintGestureCallback callback) {
        // Only the registered callback is cleared; unregistering a different one leaves it in
        // place.
        if (sCallback == callback) sCallback = null;
    }

    @Resetter
    public static void reset() {
        sCallback = null;
    }

    /** A gesture on the sensor: it reaches only a registered callback. */
    static void swipe(final int gesture) {
        // The callback is read now, so a later unregister does not stop this post.
        final FingerprintGestureCallback callback = sCallback;
        // The gesture runs only when the handler's looper is idled.
        if (callback != null) sHandler.post(() -> callback.onGestureDetected(gesture));
    }
}
