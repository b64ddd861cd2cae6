/*
 * Robolectric tests of scrolling driven by fingerprint gestures, with
 * ShadowFingerprintGestureController standing in for the sensor. Before each test,
 * com.example.reader is put on the activation list, and a ServerRig starts and activates the
 * server with that app in front. Gestures go through ServerRig.swipe, and each dispatched stroke
 * is read back as {x0, y0, x1, y1, durationMs}. The tests cover direction, the leap on a repeated
 * swipe, per-app speed, which front app keeps activation, the exception list, the virtual sensor
 * and pause widgets, window bounds and rotation.
 */
package com.privenex.fingerprintscroll.server;

import static android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN;
import static android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_UP;
import static com.privenex.fingerprintscroll.db.TargetAppEntity.LIST_TYPE_ACTIVATION;
import static com.privenex.fingerprintscroll.db.TargetAppEntity.LIST_TYPE_EXCEPTION;
import static com.privenex.fingerprintscroll.server.ServerRig.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.Singletons;
import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.fingerprintscroll.widget.PauseWidget;
import com.privenex.fingerprintscroll.widget.VirtualSensorWidget;
import com.privenex.taflib.helpers.DisplayHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFingerprintGestureController.class)
public class FingerprintScrollTest {
    /**
     * Built in setUp; holds the connected accessibility service whose dispatched gestures are
     * inspected.
     */
    private ServerRig mRig;

    @Before
    public void setUp() {
        // The app is listed before the rig activates the server, so activeIn finds it on the
        // activation list.
        ServerRig.list("com.example.reader", LIST_TYPE_ACTIVATION);
        mRig = new ServerRig().activeIn("com.example.reader");
    }

    @After
    public void tearDown() throws Exception {
        // Stops a started server before the singletons are cleared, so it does not keep reacting
        // during the next test.
        mRig.tearDown();
        Singletons.clear();
    }

    @Test
    public void fingerprintSwipeScrollsTheAppInFront() {
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        float[] s = mRig.stroke(0);
        // An end y greater than the start y means a downward stroke, and the server reports this
        // swipe down as scrolling up.
        assertTrue(s[3] > s[1]);
        assertTrue(Server.i().isScrollingUp());
        assertTrue(PauseWidget.i().isShowing());
        swipe(FINGERPRINT_GESTURE_SWIPE_UP);
        s = mRig.stroke(1);
        assertTrue(s[3] < s[1]);
        // Exactly two strokes, one per swipe, with none added while idling.
        assertEquals(2, mRig.strokes().size());
    }

    @Test
    public void secondSwipeTheSameWayLeapsToTheEnd() {
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        float[] s = mRig.stroke(1);
        // The second swipe in the same direction produces a stroke longer than half the screen
        // height and leaves the server no longer scrolling.
        assertTrue(s[3] - s[1] > mRig.service.getResources().getDisplayMetrics().heightPixels / 2);
        assertFalse(Server.i().isScrolling());
    }

    /** Pixels per ms of the last stroke after a swipe down in the given app. */
    private float speedIn(String pkg) {
        mRig.front(pkg);
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        float[] s = mRig.stroke(mRig.strokes().size() - 1);
        // Divides the vertical travel by the duration. For example, 1000 px over 500 ms gives 2
        // px/ms.
        return (s[3] - s[1]) / s[4];
    }

    @Test
    public void profileSpeedOnlyWithCustomSettings() {
        // The global speed is 100, while the slow app has its own speed of 0 with custom settings
        // on.
        App.settings().setScrollSpeed(100);
        TargetAppEntity custom = ServerRig.list("com.example.slow", LIST_TYPE_ACTIVATION);
        custom.setScrollSpeed(0);
        custom.setUseCustomSettings(true);
        TargetAppDB.update(custom);
        // The same entity object is reused under a new package with custom settings off, so the
        // plain app falls back to the global speed.
        custom.setPackage("com.example.plain");
        custom.setUseCustomSettings(false);
        TargetAppDB.add(custom);
        // Each speedIn call brings its app to the front, swipes, and reads the newest stroke, so
        // the two calls measure separate strokes.
        assertTrue(speedIn("com.example.plain") > 2 * speedIn("com.example.slow"));
    }

    @Test
    public void freeStateScrollsOnlyInTheListedApp() {
        // With the system UI in front, activation is kept.
        mRig.front("com.android.systemui");
        assertTrue(Server.i().isActivated());
        mRig.front("com.example.other");
        // An unlisted app in front turns activation off, and the swipe below dispatches nothing.
        assertFalse(Server.i().isActivated());
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        assertEquals(0, mRig.strokes().size());
        assertFalse(Server.i().requestActivationAction());
        mRig.front("com.example.reader");
        // After the listed app and then the system UI, a request to activate succeeds again, so
        // the system UI does not replace the listed app as the target.
        mRig.front("com.android.systemui");
        assertTrue(Server.i().requestActivationAction());
        assertTrue(Server.i().isActivated());
    }

    @Test
    public void exceptionListPausesUnderGlobalActivation() {
        ServerRig.list("com.example.game", LIST_TYPE_EXCEPTION);
        // Deactivating first lets global activation start from a plain started state.
        Server.i().deactivateAction();
        assertTrue(Server.i().startGlobalActivationAction());
        mRig.front("com.example.game");
        // Under global activation, an app on the exception list pauses the server, and any other
        // app resumes it.
        assertTrue(Server.i().isPaused());
        mRig.front("com.example.other");
        assertTrue(Server.i().isResumed());
        assertTrue(Server.i().isGlobalActivation());
    }

    @Test
    public void stopHidesTheSensorOfAnAppActivation() {
        App.settings().setShowVirtualSensor(true);
        // Idles so the changed setting reaches the sensor widget before it is checked.
        ServerRig.idle();
        assertTrue(VirtualSensorWidget.i().isShowing());
        Server.i().stopAction();
        ServerRig.idle();
        assertFalse(VirtualSensorWidget.i().isShowing());
    }

    @Test
    public void screenOffDuringAScrollHidesTheSensor() {
        App.settings().setShowVirtualSensor(true);
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        // The screen-off broadcast arrives while the scroll from the swipe is running.
        App.getContext().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ServerRig.idle();
        assertTrue(Server.i().isPaused());
        assertFalse(VirtualSensorWidget.i().isShowing());
    }

    @Test
    public void strokesFollowTheWindowWhenItsBoundsChange() {
        int w = DisplayHelper.getScreenSize(App.getContext()).width;
        int h = DisplayHelper.getScreenSize(App.getContext()).height;
        // The system UI comes between, then the reader arrives full-screen and then with lower
        // bounds. The strokes must therefore follow a change of bounds within the same app, not
        // only the first bounds seen.
        mRig.front("com.android.systemui");
        mRig.front("com.example.reader", new Rect(0, 0, w, h));
        // The window starts 30% down the screen. With h = 2000, for example, its top is 600.
        Rect lower = new Rect(0, h * 3 / 10, w, h);
        mRig.front("com.example.reader", lower);
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        // Two swipes down make the second one the long leap, the stroke most likely to leave the
        // window.
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        float[] s = mRig.stroke(1);
        assertTrue(Math.min(s[1], s[3]) >= lower.top);
        App.settings().setScrollSpeed(40); // the settings are applied again
        ServerRig.idle();
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        // Stroke 3 is the leap after the settings were applied again; the window bounds must still
        // be respected.
        s = mRig.stroke(3);
        assertTrue(Math.min(s[1], s[3]) >= lower.top);
    }

    @Test
    public void rotationStopsTheScrollAndRecentresStrokes() {
        // A ServerService is built separately so that its onConfigurationChanged can be called
        // directly.
        ServerService server = Robolectric.buildService(ServerService.class).create().get();
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        // The qualifiers and the display rotation are both switched, so the configuration and the
        // display agree on landscape.
        RuntimeEnvironment.setQualifiers("+land");
        Display display = ((WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(Surface.ROTATION_90);
        server.onConfigurationChanged(App.getContext().getResources().getConfiguration());
        assertFalse(Server.i().isScrolling());
        swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        float[] s = mRig.stroke(1);
        // The stroke's x must sit at half the screen width measured after rotation, within 1 px.
        assertEquals(DisplayHelper.getScreenSize(App.getContext()).width / 2, s[0], 1);
    }
}
