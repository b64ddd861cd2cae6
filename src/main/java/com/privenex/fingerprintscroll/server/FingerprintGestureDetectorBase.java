/*
 * Base for gesture sources that relay swipes to registered listeners. Subclasses override start
 * and stop to attach their input and call the notify methods when a gesture arrives. Each notify
 * method posts a Runnable to the supplied Handler, so listeners run on that handler's thread
 * rather than the caller's. The running flag is shared between start, stop and the posted swipe
 * tasks, and those tasks check it before each listener.
 */
package com.privenex.fingerprintscroll.server;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

public class FingerprintGestureDetectorBase {

   public static String TAG = FingerprintGestureDetectorBase.class.getSimpleName();

    interface Listener {
        public void onSwipeUp();
        public void onSwipeDown();
        public void onSwipeLeft();
        public void onSwipeRight();
        public void onGestureDetectionAvailabilityChanged (boolean available);

    }

    protected Context mContext;
    /**
     * Volatile so a handler cleared by a subclass's release on one thread is seen by threads that
     * post notifications.
     */
    protected volatile Handler mHandler;
    protected AccessibilityService mAccessibilityService;
    protected boolean mIsRunning;

    /**
     * Holds listeners in the order they were added and without duplicates, because addListener
     * checks before adding.
     */
    protected ArrayList<Listener> mListeners;


    public FingerprintGestureDetectorBase(Context context, AccessibilityService service, Handler handler)
    {
        mContext = context;
        mAccessibilityService = service;
        mHandler = handler;
        mListeners = new ArrayList<>();

        mIsRunning = false;
    }

    public void start()
    {
        mIsRunning = true;
    }

    public void stop()
    {
        mIsRunning = false;
    }

    public boolean isRunning()
    {
        return mIsRunning;
    }

    /**
     * The base always reports false; subclasses override this with their real availability.
     */
    public boolean isGestureDetectionAvailable()
    {
        return false;
    }

    /**
     * Listeners are cleared before stopping, so any swipe task already posted to the handler
     * iterates an empty list.
     */
    public void release()
    {
        mListeners.clear();

        if ( mIsRunning ) stop();
    }

    /**
     * A listener added twice is stored once and so receives each gesture once.
     */
    public void addListener(Listener listener){
        if( !mListeners.contains(listener))
            mListeners.add(listener);
    }
    public void removeListener(Listener listener){
        mListeners.remove(listener);
    }

    /**
     * Unlike the swipe notifications, availability changes are delivered whether or not the
     * detector is running.
     */
    protected void notifyGestureDetectionAvailabilityListeners(final boolean available)
    {
        mHandler.post(new Runnable()
            {
                public void run()
                {
                    for( Listener listener : mListeners )
                    {
                        listener.onGestureDetectionAvailabilityChanged(available);
                    }
                }
            }
        );
    }

    protected void notifyOnSwipeUpListeners()
    {
        mHandler.post(new Runnable()
        {
            public void run()
            {
                for( Listener listener : mListeners )
                {
                    // Checked before each listener, so a stop that happens before the task runs,
                    // or a stop made by an earlier listener, cancels delivery to the rest.
                    if ( ! mIsRunning ) return;
                    listener.onSwipeUp();
                }
            }
        }
        );
    }

    protected void notifyOnSwipeRightListeners()
    {
        mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        for( Listener listener : mListeners )
                        {
                            if ( ! mIsRunning ) return;
                            listener.onSwipeRight();
                        }
                    }
                }
        );
    }

    protected void notifyOnSwipeDownListeners()
    {
        mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        for( Listener listener : mListeners )
                        {
                            if ( ! mIsRunning ) return;
                            listener.onSwipeDown();
                        }
                    }
                }
        );
    }

    protected void notifyOnSwipeLeftListeners()
    {
        mHandler.post(new Runnable()
                {
                    public void run()
                    {
                        for( Listener listener : mListeners )
                        {
                            if ( ! mIsRunning ) return;
                            listener.onSwipeLeft();
                        }
                    }
                }
        );
    }
}
