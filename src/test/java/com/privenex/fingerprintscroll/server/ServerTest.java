/*
 * Robolectric tests that drive the server as a user and the system would. They use the main
 * screen's switches, the per-app settings screen, the notification's action intents and system
 * broadcasts, then check ServerState, the notification, dialogs, toasts and dispatched strokes.
 * Robolectric only records service starts, so runStartedService takes the next recorded start and
 * feeds it to a single ServiceController; tests call it after each step that asks for
 * ServerService. mRig is set once accessibility is connected and is torn down after each test,
 * followed by a singleton reset.
 */
package com.privenex.fingerprintscroll.server;

import static android.accessibilityservice.FingerprintGestureController.FINGERPRINT_GESTURE_SWIPE_DOWN;
import static com.privenex.fingerprintscroll.main.MainFragmentTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.MainActivity;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.Singletons;
import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.fingerprintscroll.main.MainFragmentTest;
import com.privenex.fingerprintscroll.perapp.PerAppSettingsActivity;
import com.privenex.fingerprintscroll.perapp.PerAppSettingsActivityTest;
import com.privenex.fingerprintscroll.perapp.PerAppSettingsHelper;
import com.privenex.taflib.helpers.AsyncHelper;
import com.privenex.taflib.interfaces.CallbackListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFingerprintGestureController.class)
public class ServerTest {
    /**
     * The test application, whose shadow records started services and activities and holds the
     * notification manager.
     */
    Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Null until the first start is run. From then on, every start intent goes to this same
     * service instance, so its state carries across starts.
     */
    ServiceController<ServerService> mService;
    /**
     * Stays null in tests that never connect accessibility, which is why tearDown checks it.
     */
    ServerRig mRig;

    @After
    public void tearDown() throws Exception {
        if (mRig != null) mRig.tearDown(); // a started server keeps listening to the next test's apps
        Singletons.clear();
    }

    /** Enables and connects the accessibility service, as the system does once the user enabled it. */
    void connectAccessibility() {
        // Building a rig grants the overlay permission and enables and connects the accessibility
        // service.
        mRig = new ServerRig();
    }

    /** Runs the next service start the app asked for, as Android would. */
    String runStartedService() {
        Intent intent;
        do { // billing's bind is recorded too
            // Recorded starts with no component are skipped. At least one real start must be
            // pending when this is called.
            intent = shadowOf(mApp).getNextStartedService();
        } while (intent.getComponent() == null);
        // The service is created on the first start only; later starts reuse it through
        // withIntent.
        if (mService == null) {
            mService = Robolectric.buildService(ServerService.class, intent).create();
        } else {
            mService.withIntent(intent);
        }
        // Delivers the intent through onStartCommand, then idles so all work it posts has run.
        mService.startCommand(0, 1);
        ServerRig.idle();
        // Returns the action, so callers can assert which start the app asked for.
        return intent.getAction();
    }

    /** Starts the server through the start switch. */
    MainActivity startServer() {
        connectAccessibility();
        runStartedService(); // the recovery asked for by the connected accessibility service
        MainActivity a = launch();
        // A click on the start switch.
        a.findViewById(R.id.start_server).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // "starting..."
        // Idles so the start request is recorded before it is run.
        ServerRig.idle();
        assertEquals(ServerService.ACTION_START, runStartedService());
        assertTrue(ServerState.i().isStarted());
        return a;
    }

    @Test
    public void startSwitchStartsTheServerWithItsNotificationAndStopsIt() {
        MainActivity a = startServer();
        SwitchCompat start = a.findViewById(R.id.start_server);
        assertTrue(start.isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Notification notification = shadowOf(mService.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The title is the free app name, since the app is not upgraded here.
        assertEquals(a.getString(R.string.app_name_free), notification.extras.getString(Notification.EXTRA_TITLE));

        start.performClick();
        ServerRig.idle();
        // Switching off asks the service to unload.
        assertEquals(ServerService.ACTION_UNLOAD, runStartedService());

        assertFalse(ServerState.i().isStarted());
        assertFalse(start.isChecked());
        // The service has stopped itself, left the foreground and removed every notification.
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        assertTrue(shadowOf(mService.get()).isForegroundStopped());
        assertEquals(0, shadowOf(mApp.getSystemService(NotificationManager.class)).size());
    }

    static String message(Dialog dialog) {
        // Reading the message also asserts that the dialog is showing.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void stateListenersHearTheServerState() {
        final List<Integer> states = new ArrayList<>();
        ServerManager.ServerStateListener l = new ServerManager.ServerStateListener() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        };
        // The listener is added before the rig exists, so it hears every state change from the
        // start.
        ServerManager.i().addServerStateListener(l);
        ServerRig.list("com.example.reader", TargetAppEntity.LIST_TYPE_ACTIVATION);
        mRig = new ServerRig().activeIn("com.example.reader");
        // Only the latest state is checked; earlier ones may include intermediate states.
        assertEquals(ServerService.STATE_ACTIVATED, (int) states.get(states.size() - 1));
        Server.i().stopAction();
        ServerRig.idle();
        assertEquals(ServerService.STATE_STOPPED, (int) states.get(states.size() - 1));
        // Removed so it does not stay registered past this test.
        ServerManager.i().removeServerStateListener(l);
    }

    @Test
    public void anAnswerAfterTheTimeoutIsNotReportedAgain() {
        connectAccessibility();
        runStartedService(); // the recovery asked for by the connected accessibility service
        final List<Boolean> timeouts = new ArrayList<>();
        ServerManager.i().startAsync(new CallbackListener() {
            @Override
            public void onFinish(boolean result, boolean timedOut, int error, Object data) {
                timeouts.add(timedOut);
            }
        });
        ServerRig.idle();
        // Moving the clock by the slowest timeout makes the pending start report a timeout.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AsyncHelper.TIMEOUT_SLOWEST));
        ServerRig.idle();
        // The start is only run now, after the timeout.
        assertEquals(ServerService.ACTION_START, runStartedService()); // the service answers late
        // The callback ran once, with timedOut true, so the late answer was not reported a second
        // time.
        assertEquals(Collections.singletonList(true), timeouts);
    }

    @Test
    public void startIsRefusedWithoutOverlayPermissionOrAccessibilityService() {
        // Accessibility is never connected here and the overlay permission starts off, so both
        // refusals can be seen in order.
        MainActivity a = launch();
        SwitchCompat start = a.findViewById(R.id.start_server);

        start.performClick();
        ServerRig.idle();
        assertEquals(a.getString(R.string.perm_msg_enableOverlayPermission), message(ShadowDialog.getLatestDialog()));
        assertFalse(start.isChecked());

        // With the overlay granted, the next refusal is the missing accessibility service.
        ShadowSettings.setCanDrawOverlays(true);
        start.performClick();
        ServerRig.idle();
        assertEquals(a.getString(R.string.perm_msg_enableAccessibility), message(ShadowDialog.getLatestDialog()));
        assertFalse(start.isChecked());
        assertFalse(ServerState.i().isStarted());
    }


    @Test
    public void globalActivationNeedsAStartedServerAndPro() {
        MainActivity a = launch();
        SwitchCompat global = a.findViewById(R.id.global_activation);
        global.performClick();
        ServerRig.idle();
        // Global activation is refused while the server is not started.
        assertEquals(a.getString(R.string.msg_error_serverIsNotStarted), message(ShadowDialog.getLatestDialog()));
        assertFalse(global.isChecked());
        // Finishes this activity, since startServer launches its own.
        a.finish();

        a = startServer();
        global = a.findViewById(R.id.global_activation);
        global.performClick();
        ServerRig.idle();
        // Once started, global activation is refused for a free app, with 5 as the message's
        // argument.
        assertEquals(a.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg, 5), message(ShadowDialog.getLatestDialog()));
        assertFalse(global.isChecked());
        assertFalse(ServerState.i().isActivated());

        App.settings().setIsAppUpgraded(true);
        global.performClick();
        ServerRig.idle();
        // After the upgrade, the same click starts sticky activation and resumes the server.
        assertEquals(ServerService.ACTION_START_STICKY_ACTIVATION, runStartedService());
        assertTrue(ServerState.i().isGlobalActivation());
        assertTrue(ServerState.i().isResumed());
        assertTrue(global.isChecked());

        global.performClick();
        ServerRig.idle();
        // A second click stops sticky activation and turns the switch off.
        assertEquals(ServerService.ACTION_STOP_STICKY_ACTIVATION, runStartedService());
        assertFalse(ServerState.i().isActivated());
        assertFalse(global.isChecked());
    }

    /** Titles of the actions of the server's notification. */
    String actions() {
        // Titles are joined with a ';' after each, for example "Exit;Settings;Deactivate;".
        String titles = "";
        for (Notification.Action action : notificationActions()) {
            titles += action.title + ";";
        }
        return titles;
    }

    Notification.Action[] notificationActions() {
        // Reads the posted notification by its ID, so it must already be showing.
        return shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(ServerNotification.NOTIFICATION_ID).actions;
    }

    /** Taps the notification action at the given index and runs what it starts. */
    String tapAction(int index) {
        // Takes the intent saved inside the action's PendingIntent, then starts it as if it were
        // tapped.
        Intent intent = shadowOf(notificationActions()[index].actionIntent).getSavedIntent();
        mApp.startService(intent);
        return runStartedService();
    }

    @Test
    public void notificationActionsActivateOpenSettingsDeactivateAndExit() {
        // Custom settings are on, so the Settings action opens this app's own per-app settings.
        TargetAppEntity listed = new TargetAppEntity("com.example.listed", TargetAppEntity.LIST_TYPE_ACTIVATION, true);
        listed.setUseCustomSettings(true);
        TargetAppDB.add(listed);
        startServer();
        mRig.front("com.example.listed");
        // Action 2 is the activation slot: it activates here and deactivates later. Action 1 is
        // Settings, and action 0 is Exit.
        assertEquals(ServerService.ACTION_REQUEST_ACTIVATION, tapAction(2));
        assertTrue(ServerState.i().isResumed());
        assertFalse(ServerState.i().isGlobalActivation());

        assertEquals(ServerService.ACTION_SETTINGS, tapAction(1));
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PerAppSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The per-app screen is told which app to show through KEY_TARGET_APP.
        assertEquals("com.example.listed", settings.getStringExtra(PerAppSettingsActivity.KEY_TARGET_APP));

        // The same slot now deactivates.
        assertEquals(ServerService.ACTION_STOP_STICKY_ACTIVATION, tapAction(2));
        assertFalse(ServerState.i().isActivated());

        // free: activation is refused in an app off the list
        Intent activate = shadowOf(notificationActions()[2].actionIntent).getSavedIntent();
        // The saved activate intent is sent while an unlisted app is in front.
        mRig.front("com.example.other");
        mApp.startService(activate);
        runStartedService();
        assertFalse(ServerState.i().isActivated());
        // The refusal is shown as a toast carrying the free-version restriction message.
        assertEquals(mApp.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg, 5), ShadowToast.getTextOfLatestToast());

        // Exit unloads the server.
        assertEquals(ServerService.ACTION_UNLOAD, tapAction(0));
        assertFalse(ServerState.i().isStarted());
    }

    /** From the app in front, the user opens its own settings, taps a box and goes back to it. */
    void tapPerAppBox(String pkg, String key) {
        // The app's own package comes to the front, as when the user opens the per-app screen.
        mRig.front(mApp.getPackageName());
        ActivityController<PerAppSettingsActivity> perApp = PerAppSettingsActivityTest.open(pkg);
        PerAppSettingsActivityTest.tap(perApp.get(), key);
        // The screen goes through its whole lifecycle before the user returns to the app.
        perApp.pause().stop().destroy();
        // The listed app is brought back to the front, so the server sees the new box state.
        mRig.front(pkg);
    }

    @Test
    public void activationListBoxDecidesWhetherActivateScrollsInTheApp() {
        ServerRig.list("com.example.listed", TargetAppEntity.LIST_TYPE_ACTIVATION);
        startServer();
        mRig.front("com.example.listed");
        // The activate intent is saved now, while the action still exists; unticking the box
        // removes it.
        Intent activate = shadowOf(notificationActions()[2].actionIntent).getSavedIntent();

        tapPerAppBox("com.example.listed", PerAppSettingsHelper.KEY_PREF_ENABLED); // unticked
        assertEquals(2, notificationActions().length); // Exit and Settings, no Activate
        // The saved intent sent anyway does not activate the server.
        mApp.startService(activate);
        runStartedService();
        assertFalse(ServerState.i().isActivated());
        ServerRig.swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        assertEquals(0, mRig.strokes().size());

        tapPerAppBox("com.example.listed", PerAppSettingsHelper.KEY_PREF_ENABLED); // ticked again
        // Ticked again, slot 2 is Activate once more and works.
        assertEquals(ServerService.ACTION_REQUEST_ACTIVATION, tapAction(2));
        assertTrue(ServerState.i().isResumed());
        ServerRig.swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        assertEquals(1, mRig.strokes().size());
    }

    @Test
    public void appAddedUnderGlobalActivationIsExceptedUntilItsBoxIsUnticked() {
        // Installs an app the picker can show under the label "Game".
        MainFragmentTest.install("com.example.game", "Game", false);
        MainActivity a = startServer();
        App.settings().setIsAppUpgraded(true);
        a.findViewById(R.id.global_activation).performClick();
        ServerRig.idle();
        // Runs the sticky-activation start requested by the switch.
        runStartedService();
        MainFragmentTest.pick(a, MainFragmentTest.openPicker(a), "Game");
        // An app added while global activation is on is stored as excluded.
        assertTrue(TargetAppDB.getOneByPackage("com.example.game").getExcluded());

        mRig.front("com.example.game");
        // Being excluded, the app pauses the server when it comes to the front.
        assertTrue(ServerState.i().isPaused());
        tapPerAppBox("com.example.game", PerAppSettingsHelper.KEY_PREF_EXCLUDED); // unticked
        // Unticking the box resumes the server in that app, and a swipe scrolls.
        assertTrue(ServerState.i().isResumed());
        ServerRig.swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        assertEquals(1, mRig.strokes().size());
    }

    /** Started, with the server activated from the notification in a listed app and a scroll running. */
    void scrollingInAListedApp() {
        ServerRig.list("com.example.listed", TargetAppEntity.LIST_TYPE_ACTIVATION);
        // Starting the server also connects accessibility, so mRig exists for the steps below.
        startServer();
        mRig.front("com.example.listed");
        assertEquals(ServerService.ACTION_REQUEST_ACTIVATION, tapAction(2));
        ServerRig.swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        // The swipe leaves a scroll running, which the callers then interrupt.
        assertTrue(Server.i().isScrolling());
    }

    @Test
    public void deactivateStopsARunningScroll() {
        scrollingInAListedApp();
        assertEquals(ServerService.ACTION_STOP_STICKY_ACTIVATION, tapAction(2));
        mRig.complete(0); // the stroke in flight ends
        // Only the first stroke exists after it completes, so no further stroke followed the
        // deactivation.
        assertEquals(1, mRig.strokes().size());
    }

    @Test
    public void screenOffStopsTheScrollAndActivateBehindTheKeyguardResumes() {
        scrollingInAListedApp();
        // The keyguard is locked before the screen goes off, so screen-on will not resume the
        // server.
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ServerRig.idle();
        mRig.complete(0);
        // After the in-flight stroke completes, no new stroke starts.
        assertEquals(1, mRig.strokes().size());
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ServerRig.idle();
        // With the keyguard locked, the server stays paused after the screen turns on.
        assertTrue(ServerState.i().isPaused());

        assertEquals(ServerService.ACTION_REQUEST_ACTIVATION, tapAction(2)); // Activate
        assertTrue(ServerState.i().isResumed());
        ServerRig.swipe(FINGERPRINT_GESTURE_SWIPE_DOWN);
        // The activation from the notification scrolls again, giving a second stroke.
        assertEquals(2, mRig.strokes().size());
    }

    @Test
    public void screenOffPausesAndScreenOnResumes() {
        MainActivity a = startServer();
        App.settings().setIsAppUpgraded(true);
        a.findViewById(R.id.global_activation).performClick();
        ServerRig.idle();
        runStartedService();
        assertTrue(ServerState.i().isResumed());
        // Exit and Settings are always the first two actions here; only the third title changes
        // with the state.
        String exitAndSettings = a.getString(R.string.notif_exit) + ";" + a.getString(R.string.notif_settings) + ";";
        // While resumed, the third action reads Deactivate.
        assertEquals(exitAndSettings + a.getString(R.string.notif_deactivate) + ";", actions());

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ServerRig.idle();
        assertTrue(ServerState.i().isPaused());
        // Once paused by screen-off, the third action reads Activate.
        assertEquals(exitAndSettings + a.getString(R.string.notif_activate) + ";", actions());

        // behind the keyguard the server waits for the user
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ServerRig.idle();
        assertTrue(ServerState.i().isPaused());
        // Unlocking with ACTION_USER_PRESENT resumes the server.
        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ServerRig.idle();
        assertTrue(ServerState.i().isResumed());

        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ServerRig.idle();
        // With the keyguard unlocked, screen-on alone resumes the server.
        shadowOf(mApp.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ServerRig.idle();
        assertTrue(ServerState.i().isResumed());
    }

    @Test
    public void bootAndUpdateRecoverASavedStartedAndGloballyActivatedServer() {
        App.settings().setIsAppUpgraded(true);
        App.settings().setAutostartServerOnBoot(true);
        // Saved state says the server was started and globally activated before the reboot.
        ServerSavedState.i().setStarted(true);
        ServerSavedState.i().setGlobalActivation(true);
        connectAccessibility();
        // Drops the start recorded when accessibility connected, so the next starts read are those
        // caused by the boot.
        shadowOf(mApp).clearStartedServices();

        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServerRig.idle();
        // The boot broadcast leads to a recover start, which in turn asks for the start itself.
        assertEquals(ServerService.ACTION_RECOVER, runStartedService());
        assertEquals(ServerService.ACTION_START, runStartedService());

        assertTrue(ServerState.i().isStarted());
        assertTrue(ServerState.i().isGlobalActivation());
        // The recovered server is started, globally activated and resumed, as saved.
        assertTrue(ServerState.i().isResumed());

        // an update recovers it too
        mApp.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ServerRig.idle();
        // A package-replaced broadcast triggers the same recovery start.
        assertEquals(ServerService.ACTION_RECOVER, runStartedService());
    }
}
