/*
 * Polls the system for the foreground app once per refresh delay and reports each detection to
 * RunningAppsManager. The constructor creates a HandlerThread. start() makes the WatcherRunnable
 * poll once on the caller's thread, then reschedule itself on that thread's handler until stop()
 * clears its flag and removes pending posts. release() stops polling and quits the thread, and
 * setup() can create a new one afterwards.
 */
package com.privenex.taflib.managers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.Gtaf;

import java.util.ArrayList;
import java.util.List;

public class RunningAppsWatcher {
    public static String TAG = RunningAppsWatcher.class.getSimpleName();

    private static int WATCHER_REFRESH_DELAY = 1000;
    private String mCurrentRunningAppPackage;
    private Context mContext;
    private boolean mIsSetup = false;
    private Handler mAsyncHandler;
    private HandlerThread mThread;
    private WatcherRunnable mWatcher;
    /**
     * Read at every reschedule, so setWatcherRefreshDelay takes effect from the next poll;
     * defaults to 1000 ms.
     */
    long mWatcherRefreshDelay = WATCHER_REFRESH_DELAY;


    public interface LaunchAppListener {
        void onLaunchApp(String packageName);
    }

    public class WatcherRunnable implements Runnable {
        /**
         * Packages seen in the foreground on the previous poll, used to spot one that has just
         * appeared.
         */
        List<String> mOldActivePackages;
        boolean mIsRunning = false;

        public WatcherRunnable() {
            mOldActivePackages = new ArrayList<>();
        }

        public synchronized  void run() {
            if (mIsRunning) {
                String newPackage;
                // Lollipop and later: foreground processes; older versions: running tasks
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
                    newPackage = getActivePackage();

                }else {
                    newPackage = getActivePackageCompat();
                }

                // A null result means nothing new was found. The manager also ignores a package
                // equal to the current one, so repeated compat reports cause no notification.
                if (newPackage != null) {
                    onNewAppStarted(newPackage);
                }

                if (mIsRunning) {
                    mAsyncHandler.postDelayed(this, mWatcherRefreshDelay);
                }
            }
        }

        public synchronized  void start() {

            // A watcher already running keeps its one poll chain.
            if (!mIsRunning) {
                mIsRunning = true;
                // The first poll runs synchronously on the calling thread; later ones run on the
                // handler thread.
                run();
            }
        }

        public synchronized  void stop() {
            mIsRunning = false;
            // Clearing the history makes every foreground package count as new on the next start.
            mOldActivePackages.clear();
        }

        public boolean ismIsRunning() {
            return mIsRunning;
        }

        String getNewPackage(List<String> activePackages) {
            String pkg = "";
            for (String p : activePackages) {
                if (!mOldActivePackages.contains(p)) {
                    pkg = p;
                    break;
                }
            }
            return pkg;
        }

        private String getActivePackageCompat() {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Takes the top activity of the most recent task on each poll, so it reports the same
            // package every time rather than only on changes.
            return am.getRunningTasks(1).get(0).topActivity
                    .getPackageName();
        }


        private String getActivePackage() {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

            String newPkg = null;
            List<String> activePackages = new ArrayList<>();

            if (processInfos != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                    // Only foreground processes with importance reason REASON_UNKNOWN and at least
                    // one package are counted, using the first package of each.
                    if (processInfo != null &&
                            processInfo.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN &&
                            processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && processInfo.pkgList.length > 0) {

                        activePackages.add(processInfo.pkgList[0]);

                        // Example: a previous poll of [A] and this poll of [A, B] returns B. A
                        // following poll of [A, B] returns null, so an app is reported only when
                        // it newly enters the foreground set.
                        if (newPkg == null && !mOldActivePackages.contains(processInfo.pkgList[0])) {
                            newPkg = processInfo.pkgList[0];
                        }
                    }
                }
            }

            // The history is replaced even when nothing new was found, so each poll compares only
            // against the one before it.
            mOldActivePackages.clear();
            mOldActivePackages = activePackages;

            return newPkg;
        }

    }

    private static class Loader {
        private static final RunningAppsWatcher INSTANCE = new RunningAppsWatcher();
    }

    public static RunningAppsWatcher i() {
        return Loader.INSTANCE;
    }

    private RunningAppsWatcher() {
        mContext = Gtaf.getContext();
        mWatcher = new WatcherRunnable();
        setup();
    }

    public void setWatcherRefreshDelay(long delay){
        mWatcherRefreshDelay = delay;
    }

    public void setup() {
        if (!mIsSetup) {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
            mIsSetup = true;
        }
    }

    public void release() {
        if (mIsSetup) {
            stop();
            mThread.quit();
            mIsSetup = false;
        }
    }

    public void start() {
        mWatcher.start();
    }

    public void stop() {
        mAsyncHandler.removeCallbacksAndMessages(null);
        mWatcher.stop();
    }


    private void onNewAppStarted(String packageName) {
        RunningAppsManager.i().updateCurrentRunningApp(packageName);
    }

}
