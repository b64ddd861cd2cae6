/*
 * Checks how AccessibilityEventor turns scroll commands into swipe strokes dispatched through an
 * AccessibilityService. Each test starts the eventor on a stub service with a fixed window and
 * finds the looper of its "ScrollInjector" thread. It drains that looper by hand, reads the
 * gestures the service shadow recorded, and completes them one at a time by running their
 * callbacks on that looper. Every state the eventor reports is kept in order in mStates, so tests
 * can check both the order and the last state.
 */
package com.privenex.tafscroll.eventor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import com.privenex.fingerprintscroll.server.ServerRig;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityEventorTest {
    /**
     * Its callbacks do nothing. The service only serves as context and gesture dispatcher for the
     * eventor.
     */
    public static class TestService extends AccessibilityService {
        @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
        @Override public void onInterrupt() {}
    }

    /**
     * 300 px wide and 300 px tall with its top at y = 100, so half a page is 150 px.
     */
    private static final Rect WINDOW = new Rect(0, 100, 300, 400);
    private TestService mService;
    private AccessibilityEventor mEventor;
    private final List<Eventor.State> mStates = new ArrayList<>();
    private final Eventor.Listener mListener = mStates::add;
    private Looper mLooper;

    @Before
    public void setUp() {
        mService = Robolectric.setupService(TestService.class);
        mEventor = new AccessibilityEventor(mService, mService);
        mEventor.addListener(mListener);
        assertTrue(mEventor.start());
        mEventor.setWindowBounds(WINDOW);
        // The eventor does its work on a thread named "ScrollInjector", which exists once start()
        // has succeeded. Its looper is kept so the tests can run its queue and advance its clock.
        for (Looper l : ShadowLooper.getAllLoopers())
            if (l.getThread().isAlive() && l.getThread().getName().equals("ScrollInjector")) mLooper = l;
    }

    @After
    public void tearDown() throws Exception {
        mEventor.stop();
        com.privenex.fingerprintscroll.Singletons.clear();
    }

    private List<GestureDispatch> strokes() {
        // Strokes reach the service only after the injector looper has run its queued work.
        shadowOf(mLooper).idle();
        return shadowOf(mService).getGesturesDispatched();
    }

    /** {x0, y0, x1, y1, durationMs} of stroke i. */
    private float[] stroke(int i) {
        return ServerRig.strokeOf(strokes().get(i));
    }

    private void complete(int i) {
        GestureDispatch d = strokes().get(i);
        // Runs the gesture's completion callback on the injector looper, as a finished gesture
        // would. Draining the looper then lets the eventor react, for example by sending the next
        // stroke.
        new Handler(mLooper).post(() -> d.callback().onCompleted(d.description()));
        shadowOf(mLooper).idle();
    }

    private void assertInWindow(float[] s) {
        // The casts truncate to whole pixels. Rect.contains includes the left and top edges but
        // excludes the right and bottom ones.
        assertTrue(WINDOW.contains((int) s[0], (int) s[1]) && WINDOW.contains((int) s[2], (int) s[3]));
    }

    @Test
    public void scrollDownMovesFingerUpStrokeAfterStroke() {
        mEventor.scrollDown();
        float[] s = stroke(0);
        // Scrolling down moves the finger up (y1 < y0) along a vertical line (x0 == x1).
        assertTrue(s[3] < s[1]);
        assertEquals(s[0], s[2], 0);
        assertInWindow(s);
        assertEquals(Eventor.State.SCROLL_STARTED, mStates.get(0));
        assertTrue(mEventor.isScrollingDown());
        complete(0);
        // Completing stroke 0 yields exactly one more stroke, so scrolling goes on stroke after
        // stroke.
        assertEquals(2, strokes().size());
        mEventor.scrollRight();
        s = stroke(2);
        // Scrolling right moves the finger to the left.
        assertTrue(s[2] < s[0]);
        assertInWindow(s);
    }

    @Test
    public void scrollUpWhileScrollingDownChangesDirection() {
        mEventor.scrollDown();
        strokes();
        // A change of direction sends stroke 1 at once, without waiting for stroke 0 to finish.
        mEventor.scrollUp();
        float[] s = stroke(1);
        assertTrue(s[3] > s[1]);
        assertTrue(mEventor.isScrollingUp());
        complete(0);
        // Completing the old stroke 0 adds nothing. Only completing stroke 1 leads to a new
        // stroke, which keeps moving the finger down.
        assertEquals(2, strokes().size());
        complete(1);
        assertTrue(stroke(2)[3] > stroke(2)[1]);
    }

    @Test
    public void reverseDirectionFlipsStrokes() {
        // When reversed, scrollDown moves the finger down, yet the eventor still reports that it
        // is scrolling down.
        mEventor.toggleScrollDirectionReverse(true);
        mEventor.scrollDown();
        float[] s = stroke(0);
        assertTrue(s[3] > s[1]);
        assertTrue(mEventor.isScrollingDown());
    }

    @Test
    public void higherSpeedMovesFingerFaster() {
        mEventor.setScrollSpeed(0);
        mEventor.scrollDown();
        float[] slow = stroke(0);
        mEventor.pauseScrolling();
        mEventor.setScrollSpeed(100);
        mEventor.scrollDown();
        float[] fast = stroke(1);
        // Speed is compared in pixels per millisecond of each stroke, and speed 100 must be more
        // than twice speed 0. The pause in between makes the second scrollDown start a new stroke.
        assertTrue((slow[1] - slow[3]) / slow[4] * 2 < (fast[1] - fast[3]) / fast[4]);
    }

    @Test
    public void pagingHalfMovesHalfTheWindow() {
        // HALF paging moves 150 px, give or take half a pixel. With the last argument true, the
        // next page follows only after the injector clock moves 1000 ms. With false, one page is
        // made and scrolling stops.
        mEventor.setPagingParams(Eventor.PagingMode.HALF, 1000, true);
        mEventor.scrollDown();
        float[] s = stroke(0);
        assertEquals(WINDOW.height() / 2, s[1] - s[3], 0.5);
        assertInWindow(s);
        assertTrue(mStates.contains(Eventor.State.PAGING_STARTED));
        assertTrue(mStates.contains(Eventor.State.SCROLL_STARTED));
        complete(0);
        assertEquals(1, strokes().size());
        shadowOf(mLooper).idleFor(Duration.ofMillis(1000));
        assertEquals(2, strokes().size());

        mEventor.pauseScrolling();
        mEventor.setPagingParams(Eventor.PagingMode.HALF, 1000, false);
        mEventor.scrollDown();
        complete(2);
        assertEquals(Eventor.State.SCROLL_STOPPED, mStates.get(mStates.size() - 1));
        assertFalse(mEventor.isScrolling());
    }

    @Test
    public void leapEndsInLeapCompleted() {
        // A leap to the top starts with a downward stroke of more than 150 px. The loop completes
        // strokes until LEAP_COMPLETED is reported and fails if that takes more than ten.
        mEventor.scrollToTop();
        float[] s = stroke(0);
        assertTrue(s[3] - s[1] > WINDOW.height() / 2);
        for (int i = 0; !mStates.contains(Eventor.State.LEAP_COMPLETED); i++) {
            assertTrue(i < 10);
            complete(i);
        }
        assertFalse(mEventor.isScrolling());
    }

    @Test
    public void pauseScrollingTellsScrollStopped() {
        mEventor.scrollDown();
        strokes();
        // A pause made before the stroke completes means the completion sends no further stroke
        // and ends in SCROLL_STOPPED.
        mEventor.pauseScrolling();
        complete(0);
        assertEquals(1, strokes().size());
        assertEquals(Eventor.State.SCROLL_STOPPED, mStates.get(mStates.size() - 1));
        assertFalse(mEventor.isScrolling());
    }

    @Test
    public void timeoutStopsScrolling() {
        // The test treats the value as seconds. Advancing the injector clock 2 s with no stroke
        // completed must end in SCROLL_STOPPED.
        mEventor.setScrollTimeout(2);
        mEventor.scrollDown();
        shadowOf(mLooper).idleFor(Duration.ofSeconds(2));
        assertEquals(Eventor.State.SCROLL_STOPPED, mStates.get(mStates.size() - 1));
        assertFalse(mEventor.isScrolling());
    }

    @Test
    public void startWithoutServiceFails() {
        // A null service makes start() return false.
        assertFalse(new AccessibilityEventor(RuntimeEnvironment.getApplication(), null).start());
    }
}
