package com.privenex.fingerprintscroll.server;

import static com.privenex.fingerprintscroll.main.MainFragmentTest.enableStartConditions;
import static com.privenex.fingerprintscroll.main.MainFragmentTest.idleAll;
import static com.privenex.fingerprintscroll.main.MainFragmentTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;

import com.privenex.fingerprintscroll.MainActivity;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.Singletons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    Application mApp = RuntimeEnvironment.getApplication();
    ServiceController<ServerService> mService;

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    /** Enables and connects the accessibility service, as the system does once the user enabled it. */
    void connectAccessibility() {
        enableStartConditions();
        Robolectric.setupService(MainAccessibilityService.class).onServiceConnected();
    }

    /** Runs the next service start the app asked for, as Android would. */
    String runStartedService() {
        Intent intent;
        do { // billing's bind is recorded too
            intent = shadowOf(mApp).getNextStartedService();
        } while (intent.getComponent() == null);
        if (mService == null) {
            mService = Robolectric.buildService(ServerService.class, intent).create();
        } else {
            mService.withIntent(intent);
        }
        mService.startCommand(0, 1);
        idleAll();
        return intent.getAction();
    }

    @Test
    public void startSwitchStartsTheServerWithItsNotificationAndStopsIt() {
        connectAccessibility();
        runStartedService(); // the recovery asked for by the connected accessibility service
        MainActivity a = launch();
        SwitchCompat start = a.findViewById(R.id.start_server);

        start.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "starting..."
        idleAll();
        assertEquals(ServerService.ACTION_START, runStartedService());

        assertTrue(ServerState.i().isStarted());
        assertTrue(start.isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(a.getString(R.string.app_name_free), notification.extras.getString(Notification.EXTRA_TITLE));

        start.performClick();
        idleAll();
        assertEquals(ServerService.ACTION_UNLOAD, runStartedService());

        assertFalse(ServerState.i().isStarted());
        assertFalse(start.isChecked());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        assertEquals(0, shadowOf(mApp.getSystemService(NotificationManager.class)).size());
    }
}
