package com.privenex.fingerprintscroll.server;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device for the server tests: overlay permission, the accessibility service enabled
 * and connected, apps brought in front through window events, and every looper idled.
 */
public class ServerRig {
    public final MainAccessibilityService service;

    public ServerRig() {
        // These conditions must be set before the service is created, so that it sees them.
        enableStartConditions();
        service = Robolectric.setupService(MainAccessibilityService.class);
        // Robolectric's setupService only creates the service, so the connection is delivered
        // here.
        service.onServiceConnected();
    }

    /** Grants the overlay permission and enables the app's accessibility service. */
    public static void enableStartConditions() {
        Context ctx = App.getContext();
        ShadowSettings.setCanDrawOverlays(true);
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = ctx.getPackageName();
        ri.serviceInfo.name = MainAccessibilityService.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(ri);
        shadowOf((AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** Started and activated, the given app listed and in front. */
    public ServerRig activeIn(String pkg) {
        // The app is put in front between start and activation, so the activation sees the listed
        // app.
        Server.i().startAction();
        front(pkg);
        Server.i().activateAction();
        idle();
        return this;
    }

    public static TargetAppEntity list(String pkg, int listType) {
        TargetAppEntity app = new TargetAppEntity(pkg, listType, true);
        TargetAppDB.add(app);
        return app;
    }

    public void front(String pkg) {
        front(pkg, null);
    }

    /** As front(pkg), the window's bounds on screen given by the event's source node. */
    public void front(String pkg, Rect bounds) {
        // The component is registered with the package manager so the event's class name resolves
        // to an installed activity.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(App.getContext().getPackageManager()).addActivityIfNotPresent(cn);
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cn.getClassName());
        // With null bounds the event has no source node.
        if (bounds != null) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setBoundsInScreen(bounds);
            ((ShadowAccessibilityRecord) Shadow.extract(e)).setSourceNode(node);
        }
        service.onAccessibilityEvent(e);
        idle();
    }

    /**
     * Idles every looper that can still run until two passes in a row find nothing to run.
     * A looper quit meanwhile (a worker thread ending on another thread) is skipped.
     */
    public static void idle() {
        // clean counts passes in a row in which every looper was already idle. The cap of 20
        // passes stops the loop when loopers keep posting work forever.
        for (int clean = 0, i = 0; clean < 2 && i < 20; i++) {
            clean++;
            // The looper list is copied, because idling can start new loopers.
            for (Looper l : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (!l.getThread().isAlive() || shutDown(l)) continue;
                if (!shadowOf(l).isIdle()) clean = 0;
                try {
                    shadowOf(l).idle();
                } catch (IllegalStateException e) {
                    // A looper can shut down between the check and the idle. Only that case is
                    // swallowed; any other error is thrown again.
                    if (!shutDown(l)) throw e;
                }
            }
        }
    }

    /** Robolectric refuses to idle a looper once it is shut down (quit, or its thread failed). */
    private static boolean shutDown(Looper l) {
        // This reads Robolectric's internal fields by name, so it depends on how the installed
        // Robolectric lays them out.
        Object control = ReflectionHelpers.getField(shadowOf(l), "looperControlService");
        Object state = ReflectionHelpers.getField(control, "state");
        return "SHUTDOWN".equals(state.toString());
    }

    /** A gesture on the fingerprint sensor (the test's shadow of it). */
    public static void swipe(int gesture) {
        ShadowFingerprintGestureController.swipe(gesture);
        idle();
    }

    public List<GestureDispatch> strokes() {
        idle();
        return shadowOf(service).getGesturesDispatched();
    }

    /** {x0, y0, x1, y1, durationMs} of stroke i. */
    public float[] stroke(int i) {
        return strokeOf(strokes().get(i));
    }

    /** {x0, y0, x1, y1, durationMs} of the dispatched one-stroke gesture. */
    public static float[] strokeOf(GestureDispatch d) {
        GestureDescription.StrokeDescription s = d.description().getStroke(0);
        // approximate gives triples of (fraction, x, y). A straight stroke gives [0, x0, y0, 1,
        // x1, y1], so n is 6 and the end point is at p[4] and p[5].
        float[] p = s.getPath().approximate(0.5f);
        int n = p.length;
        return new float[] {p[1], p[2], p[n - 2], p[n - 1], s.getDuration()};
    }

    /**
     * Reports stroke i as completed to its callback, as the system does when a gesture ends.
     */
    public void complete(int i) {
        GestureDispatch d = strokes().get(i);
        d.callback().onCompleted(d.description());
        idle();
    }

    public void tearDown() {
        // Stops the server only if it was started, then idles so the stop is fully applied before
        // the next test.
        if (Server.i().isStarted()) Server.i().stopAction();
        idle();
    }
}
