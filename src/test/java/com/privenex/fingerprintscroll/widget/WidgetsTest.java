/*
 * Drives the virtual sensor and pause widgets against the Server, with ServerRig standing in for
 * the scroll machinery and the fingerprint controller shadowed. setUp puts com.example.reader on
 * the activation list and makes the rig active in it, so the widgets may appear. Touches go
 * straight to the widgets' window roots, and ServerRig.idle() follows each step so posted work
 * settles. The tests check the strokes recorded, how the sensor and pause widgets swap visibility,
 * saved settings, and the stop-scrolling service intent a tap on the pause widget sends.
 */
package com.privenex.fingerprintscroll.widget;

import static com.privenex.fingerprintscroll.db.TargetAppEntity.LIST_TYPE_ACTIVATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.Singletons;
import com.privenex.fingerprintscroll.server.Server;
import com.privenex.fingerprintscroll.server.ServerRig;
import com.privenex.fingerprintscroll.server.ServerService;
import com.privenex.fingerprintscroll.server.ShadowFingerprintGestureController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Installs the fingerprint shadow, so the accessibility side reports gesture detection as
 * available and keeps any registered callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFingerprintGestureController.class)
public class WidgetsTest {
    private ServerRig mRig;

    @Before
    public void setUp() {
        ServerRig.list("com.example.reader", LIST_TYPE_ACTIVATION);
        mRig = new ServerRig().activeIn("com.example.reader");
    }

    @After
    public void tearDown() throws Exception {
        mRig.tearDown();
        Singletons.clear();
    }

    /**
     * The widgets are windows added through the window manager rather than views of an activity,
     * so every root window is searched and the first view with the id is returned, or null when
     * none has it.
     */
    private static View find(int id) {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            View v = g.getRootView(name).findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    private static void showSensor(boolean on) {
        App.settings().setShowVirtualSensor(on);
        ServerRig.idle();
    }

    /** Sends a gesture through the points {x, y, x, y, ...}, 10 ms apart. */
    private static void touch(View v, int... xy) {
        // Every event shares the down time t and is stamped t + 5 * i; since i steps by 2 per
        // point, successive points land 10 ms apart, for example 0, 10, 20 and 30 ms for four
        // points.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first point is DOWN, the last is UP and all points between are MOVE; a single
            // pair would send only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, action, xy[i], xy[i + 1], 0));
        }
        ServerRig.idle();
    }

    private static void flingUpOnSensor() {
        // Four points straight up at x = 30, from y = 85 to y = 10, 25 px every 10 ms, which is
        // fast enough to count as a fling.
        touch(find(R.id.sensor).getRootView(), 30, 85, 30, 60, 30, 35, 30, 10);
    }

    @Test
    public void flingOnSensorScrollsAndPauseWidgetTapStops() {
        showSensor(true);
        assertTrue(VirtualSensorWidget.i().isShowing());
        flingUpOnSensor();
        float[] s = mRig.stroke(0);
        assertTrue(s[3] < s[1]);
        // An upward fling starts scrolling down; while it scrolls the sensor is hidden and the
        // pause widget takes its place.
        assertTrue(Server.i().isScrollingDown());
        assertFalse(VirtualSensorWidget.i().isShowing());
        assertTrue(PauseWidget.i().isShowing());

        // Two identical points make a DOWN and an UP on the same spot: a tap on the pause widget.
        touch(find(R.id.content).getRootView(), 20, 20, 20, 20);
        Intent stop;
        // Earlier started services are skipped one by one until the stop-scrolling intent is
        // reached.
        do stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!ServerService.ACTION_STOP_SCROLLING.equals(stop.getAction()));
        // The tap only records a request to start the service, so the test runs the service with
        // that intent itself for the stop to reach the Server.
        Robolectric.buildService(ServerService.class, stop).create().startCommand(0, 1);
        ServerRig.idle();
        assertFalse(Server.i().isScrolling());
        assertFalse(PauseWidget.i().isShowing());
        // Completing stroke 0 ends it; the stop kept any second stroke from being sent, and the
        // sensor returns.
        mRig.complete(0);
        assertEquals(1, mRig.strokes().size());
        assertTrue(VirtualSensorWidget.i().isShowing());
    }

    @Test
    public void sensorFollowsTheSettingOnlyWhileActivated() {
        showSensor(true);
        assertTrue(VirtualSensorWidget.i().isShowing());
        showSensor(false);
        assertFalse(VirtualSensorWidget.i().isShowing());
        // After deactivation the setting alone no longer shows the sensor; activating again and
        // idling brings it back.
        Server.i().deactivateAction();
        showSensor(true);
        assertFalse(VirtualSensorWidget.i().isShowing());
        Server.i().activateAction();
        ServerRig.idle();
        assertTrue(VirtualSensorWidget.i().isShowing());
    }

    @Test
    public void shownWidgetRepaintsAndSavesDraggedPositionOnHide() {
        showSensor(true);
        // Changing the colour while the widget is shown must repaint its background at once, which
        // the check below reads from the shape.
        App.settings().setWidgetBackgroundColor(Color.RED);
        ServerRig.idle();
        GradientDrawable bg = (GradientDrawable) find(R.id.content).getBackground();
        assertEquals(Color.RED, bg.getColor().getDefaultColor());
        Point p = App.settings().getVirtualSensorPos();
        // Down at (4, 48), then two moves of (-15, +15) and an up at the same spot give a net drag
        // of (-30, +30), the shift expected in the saved position.
        touch(find(R.id.sensor).getRootView(), 4, 48, -11, 63, -26, 78, -26, 78);
        // The dragged position is checked only after hiding, which is where the widget writes it
        // to settings.
        showSensor(false);
        assertEquals(new Point(p.x - 30, p.y + 30), App.settings().getVirtualSensorPos());
    }

    @Test
    public void pagingGesturePinsTheSensorWhenMinimizeIsOn() {
        // With paging on, the same fling pages instead of scrolling: the sensor hides and the
        // pinned flag is set, and it comes back pinned once the stroke completes.
        App.settings().setEnablePaging(true);
        showSensor(true);
        flingUpOnSensor();
        assertFalse(VirtualSensorWidget.i().isShowing());
        assertTrue(App.settings().getVirtualSensorPinned());
        mRig.complete(0);
        assertFalse(Server.i().isScrolling());
        assertTrue(VirtualSensorWidget.i().isShowing());
        assertTrue(VirtualSensorWidget.i().getOverlayor().isPinned());
    }

    @Test
    public void pauseWidgetTapStopsAlsoWhenTheFrameworkRecyclesItsEvents() {
        showSensor(true);
        flingUpOnSensor();
        View panel = find(R.id.content).getRootView();
        long t = SystemClock.uptimeMillis();
        // a tap and the next press dispatched in one turn, each event recycled after its dispatch
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, 20, 20, 0);
            panel.dispatchTouchEvent(e);
            // After recycle the pool may hand the same object to the next obtain, so the tap must
            // still be recognised even though its event object is reused for the following press.
            e.recycle();
        }
        ServerRig.idle();
        boolean stopped = false;
        // Drains every started service intent; finding a stop-scrolling one anywhere among them is
        // enough.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            stopped |= ServerService.ACTION_STOP_SCROLLING.equals(i.getAction());
        }
        assertTrue(stopped);
    }

    @Test
    public void shownPauseWidgetRepaintsAndParsesItsOrientation() {
        showSensor(true);
        flingUpOnSensor();
        App.settings().setWidgetBackgroundColor(Color.RED);
        ServerRig.idle();
        assertEquals(Color.RED, ((GradientDrawable) find(R.id.content).getBackground()).getColor().getDefaultColor());

        // Parse maps 2 to HORIZONTAL and 0 to VERTICAL.
        assertEquals(PauseWidget.WidgetOrientation.HORIZONTAL, PauseWidget.WidgetOrientation.parse(2));
        assertEquals(PauseWidget.WidgetOrientation.VERTICAL, PauseWidget.WidgetOrientation.parse(0));
    }
}
