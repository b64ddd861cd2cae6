package com.privenex.taflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.privenex.fingerprintscroll.Singletons;
import com.privenex.fingerprintscroll.server.ServerRig;
import com.privenex.taflib.helpers.LogReporter;
import com.privenex.taflib.managers.RecentAppsManager;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.managers.RunningAppsWatcher;
import com.privenex.taflib.services.deviceAdmin.DeviceAdminManager;
import com.privenex.taflib.services.deviceAdmin.MyDeviceAdminReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final List<String> mEvents = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    @Test
    public void deviceAdminIsRequestedAndTheReceiverForwardsItsEvents() {
        DeviceAdminManager admin = DeviceAdminManager.i(mContext);
        DeviceAdminManager.Listener listener = new DeviceAdminManager.Listener() {
            public void onEnableResult(Boolean enabled) {
                mEvents.add("result " + enabled);
            }

            public void onEnabled(Context context) {
                mEvents.add("enabled");
            }

            public void onPasswordChanged(Context context) {
                mEvents.add("password");
            }
        };
        admin.addListener(listener);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        admin.enableDeviceAdmin(activity);
        // The request is the system add-admin screen, naming MyDeviceAdminReceiver as the admin.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName receiver = request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(MyDeviceAdminReceiver.class.getName(), receiver.getClassName());
        // Nothing grants admin rights here, so the shadow policy manager is told the receiver is
        // active.
        shadowOf(mContext.getSystemService(DevicePolicyManager.class)).setActiveAdmin(receiver);
        // onActivityResult claims request code 50 with RESULT_OK and reports "result true".
        assertTrue(admin.onActivityResult(50, Activity.RESULT_OK, null));
        // Explicit-component broadcasts reach the receiver, which passes each event on to the
        // listeners in order.
        mContext.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(receiver));
        mContext.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(receiver));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("result true", "enabled", "password"), mEvents);
        assertTrue(admin.isDeviceAdminEnabled());
    }

    private void bringToFront(String pkg) {
        // Replaces the process list with a single foreground process.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[]{pkg});
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(mContext.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
        // Runs main-looper work due within a second, then ServerRig's, so the change is seen
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ServerRig.idle();
    }

    @Test
    public void watchedAppsFormARingOfRecentApps() {
        // Each package gets a MAIN/LAUNCHER activity before the managers start.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        for (String pkg : new String[]{"a.app", "b.app", "c.app"}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        RunningAppsManager.i().start();
        RecentAppsManager recent = RecentAppsManager.i();
        recent.start(mContext);
        // a.app is in front before the watcher starts, yet it still ends up in the ring.
        bringToFront("a.app");
        RunningAppsWatcher.i().start();
        bringToFront("b.app");
        bringToFront("c.app");
        // Stopped in the reverse order of starting. The assertions below read the state kept after
        // stopping.
        RunningAppsWatcher.i().stop();
        recent.stop();
        RunningAppsManager.i().stop();

        assertEquals("c.app", RunningAppsManager.i().getRunningApp());
        assertEquals("b.app", recent.getPreviousApp());
        // After c and b, moving on wraps back to a.app, so the three apps form a ring.
        assertEquals("a.app", recent.moveToNextApp());
    }

    @Test
    public void anAppChangeWaitsWhileAnotherThreadUsesTheRecentApps() throws Exception {
        RecentAppsManager recent = RecentAppsManager.i();
        recent.start(mContext);
        // Passes only if onRunningAppChanged synchronizes on the RecentAppsManager instance.
        Thread change = new Thread(() -> recent.onRunningAppChanged("a.app"));
        ThreadInfo info;
        // While this thread holds the monitor, the change may only block on it.
        synchronized (recent) {
            change.start();
            // Until the change either ends or waits for this thread's hold on the list.
            while ((info = ManagementFactory.getThreadMXBean().getThreadInfo(change.getId())) != null
                    && info.getLockOwnerId() != Thread.currentThread().getId()) {
                Thread.yield();
            }
        }
        change.join();
        recent.stop();

        // info is null only if the change finished while the monitor was held.
        assertNotNull("the app change ran while the list was in use", info);
    }

    @Test
    public void libraryLogReporterKeepsLinesInOrderAndMailsThem() {
        LogReporter reporter = LogReporter.i();
        reporter.resetLog();
        reporter.addLog("first");
        reporter.getLogCallback().onLog("second");
        // addLog and the log callback write to one log. Each line is stored as "> " + line + "\n",
        // in call order.
        assertEquals("> first\n> second\n", reporter.getLog());

        reporter.sendEmail("dev@example.com", "Log");
        assertMailed("dev@example.com", "> first\n> second\n");
    }

    @Test
    public void appLogReporterKeepsLinesInOrderAndMailsThem() {
        com.privenex.fingerprintscroll.utils.LogReporter reporter = com.privenex.fingerprintscroll.utils.LogReporter.i();
        reporter.resetLog();
        reporter.addLog("first");
        reporter.getLogCallback().onLog("second");
        assertEquals("> first\n> second\n", reporter.getLog());

        reporter.sendEmail();
        assertMailed("contact@app.example", "> first\n> second\n");
    }

    private void assertMailed(String to, String log) {
        // The mail is started from the application context, as an ACTION_SEND intent.
        Intent mail = shadowOf(mContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(to, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body begins with a device header, and the log follows the separator line. The full
        // text is the failure message.
        assertTrue(text, text.startsWith("Android version : ") && text.endsWith("----------------\n\n" + log));
    }
}
