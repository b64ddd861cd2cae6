/*
 * Runs ScrollAreaSelectorActivity with a start position and a ResultReceiver. It drags the
 * position pointer, then taps away from it, and checks that the receiver gets RESULT_OK with the
 * new point in screen coordinates and that the activity finishes.
 */
package com.privenex.tafscroll.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.privenex.scrolllib.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollAreaSelectorActivityTest {
    @After
    public void tearDown() throws Exception {
        com.privenex.fingerprintscroll.Singletons.clear();
    }

    /**
     * Coordinates are local to the view. Down time and event time are both now, with no meta
     * state.
     */
    private static void touch(AreaSelectorView v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void dragThenTapOutsideHandsThePointToTheReceiver() {
        final int[] code = {0};
        final Point[] point = {null};
        // With a null handler, results are delivered directly on the sending thread. One-slot
        // arrays carry them out of the callback.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                code[0] = resultCode;
                point[0] = data.getParcelable(ScrollAreaSelectorActivity.EXTRA_POSITION);
            }
        };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollAreaSelectorActivity.class)
                .putExtra(ScrollAreaSelectorActivity.EXTRA_POSITION, new Point(100, 150))
                .putExtra(ScrollAreaSelectorActivity.EXTRA_RECEIVER, receiver);
        Activity activity = Robolectric.buildActivity(ScrollAreaSelectorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AreaSelectorView view = (AreaSelectorView) activity.findViewById(R.id.area_selector);
        int[] at = new int[2];
        // The view's screen offset converts the screen points of the extra and the result into
        // view-local touch coordinates.
        view.getLocationOnScreen(at);
        assertEquals(new Point(100, 150), view.getPositionPointer());

        // Drags the pointer from its start at screen (100, 150) to (130, 190).
        touch(view, MotionEvent.ACTION_DOWN, 100 - at[0], 150 - at[1]);
        touch(view, MotionEvent.ACTION_MOVE, 130 - at[0], 190 - at[1]);
        touch(view, MotionEvent.ACTION_UP, 130 - at[0], 190 - at[1]);
        // A tap at local (5, 5), away from the pointer, should confirm the choice and send the
        // dragged point.
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, code[0]);
        assertEquals(new Point(130, 190), point[0]);
        assertTrue(activity.isFinishing());
    }
}
