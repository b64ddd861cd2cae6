/*
 * Holds the current foreground package and window bounds and passes changes to registered
 * listeners. Callers feed observations through the updateCurrentRunningApp overloads. Those taking
 * a class name first filter to system UI, launchers and resolvable activities, while the others
 * drop anything that arrives before start(). A change updates the fields on the caller's thread,
 * then posts the listener notification to the manager's HandlerThread, so listeners run there in
 * posting order. start() must run before any notification is posted, since it creates that
 * handler.
 */
package com.privenex.taflib.managers;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

public class RunningAppsManager {
    public static String TAG = RunningAppsManager.class.getSimpleName();

    private static int RECENT_APPS_LIST_SIZE = 8;
    String PACKAGE_ANDROID_SYSTEM_UI = "com.android.systemui";
    private String mCurrentRunningApp;
    private Rect mWindowBounds;
    private WeakArrayList<RunningAppsListener> mRunningAppsListeners = new WeakArrayList<>();
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;
    /**
     * Makes start and stop idempotent; the package-only and package-with-bounds updates ignore
     * input while it is false.
     */
    protected boolean mStarted = false;

    public interface RunningAppsListener {
        void onRunningAppChanged(String packageName);
        void onRunningAppChanged(String packageName, Rect windowBounds);
        void onWindowBoundsChanged(Rect windowBounds);
    }

    private static class Loader {
        private static final RunningAppsManager INSTANCE = new RunningAppsManager();
    }

    public static RunningAppsManager getInstance() {
        return Loader.INSTANCE;
    }

    public static RunningAppsManager i() {
        return Loader.INSTANCE;
    }

    private RunningAppsManager() {
        reset();
    }

    public void reset() {
        mCurrentRunningApp = "";

        // Bounds start as the full screen, so the first same-app bounds update is compared against
        // the whole display.
        Size screenSize = DisplayHelper.getScreenSize(Gtaf.getContext());
        mWindowBounds = new Rect(0, 0, screenSize.width, screenSize.height);

    }

    public synchronized void start() {
        if (!mStarted) {
            // Creates the thread that delivers every listener notification; a second call while
            // started does nothing.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());

            mStarted = true;
        }

    }

    public synchronized void stop() {
        if (mStarted) {
            // Pending notifications are dropped before the looper quits, so listeners get nothing
            // that was queued before stop().
            mAsyncHandler.removeCallbacksAndMessages(null);
            mThread.getLooper().quit();

            mStarted = false;
        }

    }

    public String getRunningApp() {
        return mCurrentRunningApp;
    }


    /**
     * Re-posts the current package to every listener without any change check.
     */
    public void recallListeners() {
        onRunningAppChanged(mCurrentRunningApp);
    }

    public void updateCurrentRunningApp(String packageName) {
        if (!mStarted) {
            LogHelper.log(TAG, "not started");
            return;
        }
        // Unchanged packages are dropped here, so a poller may report the same package repeatedly
        // without causing notifications.
        if (!packageName.equals(mCurrentRunningApp)) {
            onRunningAppChanged(packageName);
        }
    }


    public void updateCurrentRunningApp(String packageName, Rect windowBounds) {

        if (!mStarted) {
            LogHelper.log(TAG, "not started");
            return;
        }

        if (!packageName.equals(mCurrentRunningApp)) {
            onRunningAppChanged(packageName, windowBounds);
        } else {
            // same app: only accept bounds inside the current ones that still cover most of them
            if (mWindowBounds.contains(windowBounds) && windowBounds.width() > mWindowBounds.width()*0.65f &&
                windowBounds.height() > mWindowBounds.height()*0.65f ) {
                // Example: with current bounds 1080x1920, new bounds inside them count only if
                // wider than 702 and taller than 1248. A smaller rectangle, or one partly outside,
                // is ignored.
                onWindowBoundsChanged(windowBounds);
            }

        }
    }

    public void updateCurrentRunningApp(String packageName, String className, Rect windowBounds) {

        // Package and bounds are both pre-checked so the activity lookup in isAllowed runs only on
        // a change. The inner call repeats the package check to choose between a full change and a
        // bounds-only update.
        if (!packageName.equals(mCurrentRunningApp) || !windowBounds.equals(mWindowBounds)) {
            if (isAllowed(packageName, className)) {
                i().updateCurrentRunningApp(packageName, windowBounds);
            }

        }
    }

    public void updateCurrentRunningApp(String packageName, String className) {

        if (!packageName.equals(mCurrentRunningApp)) {
            if (isAllowed(packageName, className)) {
                i().updateCurrentRunningApp(packageName);
            }
        }
    }

    private void onRunningAppChanged(final String packageName) {
        // Fields are written before posting, so getRunningApp reflects the change even before
        // listeners run.
        mCurrentRunningApp = packageName;
        notifyRunningAppStateListeners(packageName);
    }

    private void onRunningAppChanged(final String packageName, final Rect windowBounds) {
        mCurrentRunningApp = packageName;
        mWindowBounds = windowBounds;
        notifyRunningAppStateListeners(packageName, windowBounds);
    }
    private void onWindowBoundsChanged(final Rect windowBounds) {
        mWindowBounds = windowBounds;
        notifyRunningAppStateListeners(windowBounds);
    }

    private boolean isAllowed(String packageName, String className) {
        boolean allowed = false;
        // System UI and launcher packages pass without a lookup. Any other package counts only if
        // getActivityInfo finds that package and class pair as an activity; a
        // NameNotFoundException rejects it.
        if (packageName.equals(PACKAGE_ANDROID_SYSTEM_UI)
                || (PackageHelper.isLauncher(Gtaf.getContext(), packageName)
        )) {
            allowed = true;

        } else {
            ComponentName componentName = new ComponentName(packageName, className);
            ActivityInfo activityInfo = tryGetActivity(componentName);
            allowed = activityInfo != null;
        }

        return allowed;
    }

    private ActivityInfo tryGetActivity(ComponentName componentName) {
        ActivityInfo activityInfo = null;
        try {
            activityInfo = Gtaf.getContext().getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return activityInfo;
    }

    public void addListener(RunningAppsListener listener) {
        mRunningAppsListeners.addUnique(listener);
    }

    public void removeListener(RunningAppsListener listener) {
        mRunningAppsListeners.remove(listener);
    }

    public void notifyRunningAppStateListeners(final String packageName, final Rect windowBounds) {
        // Runs on the handler thread. The package and bounds are captured in the Runnable, so
        // later field updates do not change what this notification delivers.
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunningAppsListener l : mRunningAppsListeners) {
                    l.onRunningAppChanged(packageName, windowBounds);
                }
            }
        });
    }

    public void notifyRunningAppStateListeners(final String packageName) {
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunningAppsListener l : mRunningAppsListeners) {
                    l.onRunningAppChanged(packageName);
                }
            }
        });
    }
    public void notifyRunningAppStateListeners(final Rect windowBounds) {
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunningAppsListener l : mRunningAppsListeners) {
                    l.onWindowBoundsChanged(windowBounds);
                }
            }
        });
    }
}
