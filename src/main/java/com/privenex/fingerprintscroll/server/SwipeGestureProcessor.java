/*
 * Turns the four swipe directions into scroll commands on the object returned by Server.i(). Each
 * handler acts only while that object reports isResumed(); otherwise the swipe is ignored. When a
 * scroll in the direction mapped to the swipe is already running, a repeat swipe escalates to the
 * matching scroll-to-end action. Otherwise it starts a normal scroll in that direction.
 */
package com.privenex.fingerprintscroll.server;

public class SwipeGestureProcessor {
    public static String TAG = SwipeGestureProcessor.class.getSimpleName();


    /**
     * The mapping is inverted: a downward swipe scrolls up, and a second downward swipe during an
     * upward scroll jumps to the top. The other three handlers pair their directions in the same
     * inverted way.
     */
    public void onSwipeDown() {
        if (Server.i().isResumed()) {
            if (Server.i().isScrollingUp())
                Server.i().scrollToTopAction();
            else
                Server.i().scrollUpAction();
        }
    }

    public void onSwipeUp() {
        if (Server.i().isResumed()) {
            if (Server.i().isScrollingDown())
                Server.i().scrollToBottomAction();
            else
                Server.i().scrollDownAction();
        }
    }

    public void onSwipeLeft() {
        if (Server.i().isResumed()) {
            if (Server.i().isScrollingRight())
                Server.i().scrollToRightmostAction();
            else
                Server.i().scrollRightAction();
        }
    }

    public void onSwipeRight() {
        if (Server.i().isResumed()) {
            if (Server.i().isScrollingLeft())
                Server.i().scrollToLeftmostAction();
            else
                Server.i().scrollLeftAction();
        }
    }
}
