/*
 * Runs the scrolling feature as a sticky foreground Android service that takes commands as intent
 * actions and passes them to the Server singleton. onStartCommand reads the action, the optional
 * extras and an optional ResultReceiver, then posts a ProcessActionTask to a private
 * HandlerThread, so commands run one at a time off the main thread in the order they arrive.
 * processAction matches the action string to one handler method. Most handlers call the matching
 * Server method, catch and log any exception, and report success or failure through the receiver
 * under an action code. onCreate must build the handler before any command is posted, and
 * onDestroy drops queued commands and leaves the foreground.
 */
package com.privenex.fingerprintscroll.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import com.privenex.fingerprintscroll.utils.UiUtil;
import com.privenex.fingerprintscroll.widget.PauseWidget;
import com.privenex.fingerprintscroll.widget.VirtualSensorWidget;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.lang.ref.WeakReference;

/**
 * Started-only service: clients send intents whose action is one of the ACTION_ strings below, and
 * can get a reply by putting a ResultReceiver under KEY_RECEIVER.
 */
public class ServerService extends Service {
    public static String TAG = ServerService.class.getSimpleName();
    public static String EXTRA_ARGS = "extraArgs";
    /**
     * Marks a command sent from the notification; processAction checks only that the key is
     * present and ignores its value.
     */
    public static String KEY_FROM_NOTIFICATION = "argFromNotification";
    public static String KEY_RECEIVER = "dataReceiver";
    /**
     * Key of the boolean in a reply bundle: true only when the Server call returned without
     * throwing.
     */
    public static String KEY_RESULT = "dataResult";
    public static String KEY_STATE = "dataState";
    /**
     * Key of the int error code in a reply bundle; the two-argument sendResult always puts 0 here.
     */
    public static String KEY_ERROR = "keyError";
    public static int STATE_ERROR = -1;
    public static int STATE_IDLE = 0;
    public static int STATE_STARTED = 2;
    public static int STATE_STOPPED = 3;
    public static int STATE_ACTIVATED = 4;
    public static int STATE_DEACTIVATED = 5;
    public static int STATE_PAUSED = 6;
    public static int STATE_RESUMED = 7;
    public static int STATE_SCROLL_STARTED = 8;
    public static int STATE_SCROLL_STOPPED = 9;
    /**
     * Intent action names, compared with equals in processAction; an action that matches none of
     * its branches makes processAction return false and sends no reply.
     */
    public static String ACTION_DEACTIVATE = "fingerprintscroll.action.deactivate";
    public static String ACTION_ACTIVATE = "fingerprintscroll.action.activate";
    public static String ACTION_SETTINGS = "fingerprintscroll.action.settings";
    public static String ACTION_START = "fingerprintscroll.action.start";
    public static String ACTION_UNLOAD = "fingerprintscroll.action.unload";
    public static String ACTION_STOP = "fingerprintscroll.action.stop";
    public static String ACTION_START_STICKY_ACTIVATION = "fingerprintscroll.action.startGlobalActivationAction";
    public static String ACTION_STOP_STICKY_ACTIVATION = "fingerprintscroll.action.stopGlobalActivation";
    public static String ACTION_RESTART_ACTIVATION = "fingerprintscroll.action.restartActivation";
    public static String ACTION_PAUSE = "fingerprintscroll.action.pause";
    public static String ACTION_RESUME = "fingerprintscroll.action.resume";
    public static String ACTION_IS_STARTED = "fingerprintscroll.action.isStarted";
    public static String ACTION_IS_ACTIVATED = "fingerprintscroll.action.isActivated";
    public static String ACTION_IS_PAUSED = "fingerprintscroll.action.isPaused";
    public static String ACTION_FORCE_ACTIVATE = "fingerprintscroll.action.forceActivate";
    public static String ACTION_PAUSE_SCROLL = "fingerprintscroll.action.pauseScroll";
    public static String ACTION_SCROLL_UP = "fingerprintscroll.action.scrollUp";
    public static String ACTION_SCROLL_DOWN = "fingerprintscroll.action.scrollDown";
    public static String ACTION_SCROLL_RIGHT = "fingerprintscroll.action.scrollRight";
    public static String ACTION_SCROLL_LEFT = "fingerprintscroll.action.scrollLeft";
    public static String ACTION_SCROLLTO_TOP = "fingerprintscroll.action.scrollToEndUp";
    public static String ACTION_SCROLLTO_BOTTOM = "fingerprintscroll.action.scrollToEndDown";
    public static String ACTION_SCROLLTO_RIGHTMOST = "fingerprintscroll.action.scrollToEndRight";
    public static String ACTION_SCROLLTO_LEFTMOST = "fingerprintscroll.action.scrollToEndLeft";
    public static String ACTION_RECOVER = "fingerprintscroll.action.recover";
    public static String ACTION_HIDE_WIDGET = "fingerprintscroll.action.hideWidget";
    public static String ACTION_STOP_SCROLLING = "fingerprintscroll.action.stopScrolling";
    public static String ACTION_REQUEST_ACTIVATION = "fingerprintscroll.action.requestActivation";
    public static String ACTION_SHOW_VIRTUAL_SENSOR = "fingerprintscroll.action.showVirtualSensor";
    public static String ACTION_HIDE_VIRTUAL_SENSOR = "fingerprintscroll.action.hideVirtualSensor";


    /**
     * Result codes passed as the first argument of ResultReceiver.send, so a receiver can tell
     * which command a reply belongs to. For example, a scroll-up request replies with code 19.
     */
    public static int ACTION_CODE_STATE_CHANGED = 0;
    public static int ACTION_CODE_START = 1;
    public static int ACTION_CODE_UNLOAD = 2;
    public static int ACTION_CODE_ACTIVATE = 3;
    public static int ACTION_CODE_DEACTIVATE = 4;
    public static int ACTION_CODE_START_FOREGROUND = 5;
    public static int ACTION_CODE_STOP_FOREGROUND = 6;
    public static int ACTION_CODE_FORCE_ACTIVATE = 7;
    public static int ACTION_CODE_RESTART_ACTIVATION = 8;
    public static int ACTION_CODE_START_STICKY_ACTIVATION = 9;
    public static int ACTION_CODE_STOP_STICKY_ACTIVATION = 10;
    public static int ACTION_CODE_PAUSE = 11;
    public static int ACTION_CODE_RESUME = 12;
    public static int ACTION_CODE_IS_STARTED = 13;
    public static int ACTION_CODE_IS_ACTIVATED = 14;
    public static int ACTION_CODE_IS_PAUSED = 15;
    public static int ACTION_CODE_STOP = 16;
    public static int ACTION_CODE_SET_LISTENER = 17;
    public static int ACTION_CODE_PAUSE_SCROLL = 18;
    public static int ACTION_CODE_SCROLL_UP = 19;
    public static int ACTION_CODE_SCROLL_DOWN = 20;
    public static int ACTION_CODE_SCROLL_RIGHT = 21;
    public static int ACTION_CODE_SCROLL_LEFT = 22;
    public static int ACTION_CODE_SCROLLTO_TOP = 23;
    public static int ACTION_CODE_SCROLLTO_BOTTOM = 24;
    public static int ACTION_CODE_SCROLLTO_RIGHTMOST = 25;
    public static int ACTION_CODE_SCROLLTO_LEFTMOST = 26;
    public static int ACTION_CODE_RECOVER = 27;
    public static int ACTION_CODE_REQUEST_ACTIVATION = 28;
    /**
     * Application context set in onCreate; later calls use it instead of the service itself,
     * including calls made on the worker thread.
     */
    Context mContext;
    /**
     * Written once on the main thread in onCreate and read in onStartCommand and onDestroy;
     * volatile keeps those reads from seeing a stale null.
     */
    protected volatile HandlerThread mThread;
    protected volatile Handler mAsyncHandler;
    /**
     * Last screen rotation angle seen. onConfigurationChanged compares against it so only a real
     * rotation triggers onOrientationChanged.
     */
    protected int mCurrentOrientationAngle;

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.log(TAG, "onCreate");
        // Must be set before init, because init reads the orientation through mContext.
        mContext = this.getApplicationContext();
        // init runs before toggleForeground because it first touches Server.i(), and
        // toggleForeground then asks that Server for the notification. It also creates the handler
        // that onStartCommand posts to, and Android calls onCreate before any onStartCommand.
        init();
        toggleForeground(true);
    }

    private void init() {
        mCurrentOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);

        // Called only to create or obtain the singleton; the returned instance is not kept.
        Server.i();
        startThreads();
    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();
        // Leaves the foreground and removes notifications, then stops the worker; stopThreads
        // discards any commands still queued, so they never run or reply.
        toggleForeground(false);
        stopThreads();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding; clients talk to the service only through start intents
        // and ResultReceiver replies.
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Every configuration change re-reads the angle, but only a changed angle acts. For
        // example, going from 0 to 90 stores 90 and calls onOrientationChanged, while a change
        // with the angle still 90 does nothing.
        int newAngle = DisplayHelper.getScreenOrientationAngle(mContext);
        if (newAngle != mCurrentOrientationAngle) {
            mCurrentOrientationAngle = newAngle;
            onOrientationChanged();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action;
        Bundle extras = null;
        ResultReceiver receiver = null;

        // Android passes a null intent when it restarts a START_STICKY service after killing it.
        // That case becomes a recover command with no extras and no receiver, so no reply is sent.
        if (intent == null) {
            LogHelper.log(TAG, "onStartCommand   intent is null");
            action = ACTION_RECOVER;
        } else {
            LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction());
            action = intent.getAction();
            receiver = intent.getParcelableExtra(KEY_RECEIVER);
            extras = intent.getExtras();
        }

        try {

            if (null != action) {
                if (null == action) {
                    throw new Exception("Action is null");
                }

                // The command runs later on the worker thread, not here; onStartCommand returns
                // before the Server sees it. A command whose action is null is never posted.
                mAsyncHandler.post(new ProcessActionTask(this, action, extras, receiver));

            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }
        // Returned for every intent, so the system recreates the service after a kill and the
        // null-intent branch above triggers recovery.
        return START_STICKY;
    }

    /**
     * The sensor widget is shown only while Server reports the feature activated; otherwise the
     * request is dropped silently.
     */
    public synchronized void showVirtualSensor() {
        if (Server.i().isActivated()) {
            VirtualSensorWidget.i().showOnUi();
        }
    }

    /**
     * Hiding has no activation check and runs even if the widget is not shown.
     */
    public synchronized void hideVirtualSensor() {
        VirtualSensorWidget.i().hideOnUi();
    }

    public synchronized void stopScrolling() {
        Server.i().stopScrolling();
    }

    public synchronized void hideWidget() {
        PauseWidget.i().hideOnUi();
    }

    /**
     * Template for the action methods below. The result starts false and becomes true only if the
     * Server call returns normally; any exception is logged, not rethrown. The finally block sends
     * the reply in both cases. The method is synchronized on the service, so calls from other
     * threads cannot interleave with commands from the worker.
     */
    public synchronized boolean recoverAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().recoverAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_RECOVER, result);
            }
        }
        return result;
    }

    public synchronized boolean startAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            // Foreground is entered before starting, so if Server.startAction throws, the service
            // is already foreground and the reply still says false.
            toggleForeground(true);
            Server.i().startAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_START, result);
            }
        }
        return result;
    }

    public synchronized boolean stopAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            // Stop runs before leaving the foreground; if it throws, toggleForeground(false) is
            // skipped and the notification stays.
            Server.i().stopAction();
            toggleForeground(false);
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_STOP, result);
            }
        }
        return result;
    }

    public synchronized boolean activateAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().activateAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_ACTIVATE, result);
            }

        }
        return result;
    }

    public synchronized boolean deactivateAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().deactivateAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_DEACTIVATE, result);
            }
        }
        return result;
    }

    public synchronized boolean startGlobalActivationAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().startGlobalActivationAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_START_STICKY_ACTIVATION, result);
            }
        }
        return result;
    }

    public synchronized boolean stopGlobalActivationAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().stopGlobalActivation();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_STOP_STICKY_ACTIVATION, result);
            }
        }
        return result;
    }

    /**
     * Unlike the other commands it is not synchronized, catches nothing and sends no reply. After
     * the Server unloads, the service leaves the foreground and stops itself, which leads to
     * onDestroy, where the foreground is dropped again and the worker thread is stopped.
     */
    public void unloadAction() {
        Server.i().unloadAction();
        toggleForeground(false);
        this.stopSelf();
    }

    public synchronized boolean resumeAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().resumeAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);

        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_RESUME, result);
            }
        }
        return result;
    }

    public synchronized boolean pauseAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().pauseAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {

            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_PAUSE, result);
            }
        }
        return result;
    }

    public synchronized boolean forceActivateAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().forceActivateAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_FORCE_ACTIVATE, result);
            }
        }
        return result;
    }


    /**
     * Sends no reply even when the intent carried a receiver; failures are only logged.
     */
    public synchronized void showSettingsAction() {

        try {
            Server.i().showSettingsAction();
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public synchronized boolean requestActivationAction(ResultReceiver receiver) {
        boolean result = false;
        LogHelper.log("requestActivationAction");
        try {
            Server.i().requestActivationAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_REQUEST_ACTIVATION, result);
            }
        }
        return result;
    }

    public synchronized boolean scrollUpAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().scrollUpAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_SCROLL_UP, result);
            }
        }
        return result;
    }

    public synchronized boolean scrollRightAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().scrollRightAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_SCROLL_RIGHT, result);
            }
        }
        return result;
    }

    public synchronized boolean scrollDownAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().scrollDownAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_SCROLL_DOWN, result);
            }
        }
        return result;
    }

    public synchronized boolean scrollLeftAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().scrollLeftAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_SCROLL_LEFT, result);
            }
        }
        return result;
    }

    public synchronized boolean scrollToTopAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().scrollToTopAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_SCROLLTO_TOP, result);
            }
        }
        return result;
    }

    public synchronized boolean scrollToRightmostAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().scrollToRightmostAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_SCROLLTO_RIGHTMOST, result);
            }
        }
        return result;
    }

    public synchronized boolean scrollToBottomAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().scrollToBottomAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_SCROLLTO_BOTTOM, result);
            }
        }
        return result;
    }

    public synchronized boolean scrollToLeftmostAction(ResultReceiver receiver) {
        boolean result = false;
        try {
            Server.i().scrollToLeftmostAction();
            result = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        } finally {
            if (null != receiver) {
                sendResult(receiver, ACTION_CODE_SCROLLTO_LEFTMOST, result);
            }
        }
        return result;
    }

    /**
     * Static and holding the service only through a WeakReference, so a queued task does not keep
     * a destroyed service reachable. If the service has been collected, run does nothing and no
     * reply is sent.
     */
    protected static class ProcessActionTask implements Runnable {
        WeakReference<ServerService> outerPtr;
        ResultReceiver receiver;
        Bundle extras;
        String action;

        public ProcessActionTask(ServerService obj, String action, Bundle extras, ResultReceiver receiver) {
            this.outerPtr = new WeakReference<ServerService>(obj);
            this.action = action;
            this.receiver = receiver;
            this.extras = extras;
        }

        public void run() {
            ServerService obj = outerPtr.get();
            // The boolean from processAction is discarded here, so an unmatched action produces no
            // reply.
            if (null != obj)
                obj.processAction(action, extras, receiver);
        }
    }

    /**
     * Any scroll in progress is stopped before the Server is told of the rotation, so the Server
     * handles the new orientation with scrolling stopped.
     */
    public void onOrientationChanged() {
        LogHelper.log(TAG, "onOrientationChanged");
        if (Server.i().isScrolling()) {
            Server.i().stopScrolling();
        }
        Server.i().onOrientationChanged();
    }

    /**
     * Reports with error code 0. For example, a successful scroll-down sends code 20 with
     * KEY_RESULT true and KEY_ERROR 0.
     */
    protected void sendResult(ResultReceiver receiver, int actionCode, boolean result) {
        sendResult(receiver, actionCode, result, 0);
    }

    /**
     * receiver must be non-null; every caller in this class checks that first.
     */
    protected void sendResult(ResultReceiver receiver, int actionCode, boolean result, int errorCode) {
        Bundle dataBundle = new Bundle();
        dataBundle.putBoolean(KEY_RESULT, result);
        dataBundle.putInt(KEY_ERROR, errorCode);
        receiver.send(actionCode, dataBundle);
    }

    /**
     * true shows the Server's notification under ServerNotification.NOTIFICATION_ID as the
     * foreground notification. false removes it and then cancels every notification through
     * ServerNotification, so nothing stays behind.
     */
    protected void toggleForeground(boolean on) {
        if (on) {
            startForeground(ServerNotification.NOTIFICATION_ID, Server.i().buildNotification());
        } else {
            stopForeground(true);
            ServerNotification.cancelAll(mContext);
        }
    }

    private void startThreads() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
        mThread = new HandlerThread("");

        mThread.start();
        // The handler is bound to the new thread's looper, so every posted ProcessActionTask runs
        // in order on that one thread.
        mAsyncHandler = new Handler(mThread.getLooper());
    }

    private void stopThreads() {
        // A null token removes every pending callback and message, not just some, so queued
        // commands are dropped before the looper quits.
        mAsyncHandler.removeCallbacksAndMessages(null);
        mThread.getLooper().quit();
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Runs on the worker thread. action must be non-null because equals is called on it;
     * onStartCommand posts only non-null actions. Returns true when a branch matched, even if that
     * handler failed, and false otherwise.
     */
    protected boolean processAction(String action, Bundle extras, ResultReceiver receiver) {
        boolean ret = true;

        boolean fromNotification = false;
        if (null != extras && extras.containsKey(KEY_FROM_NOTIFICATION)) {
            fromNotification = true;
        }

        // The notification shade is closed before the command runs, so a tap on a notification
        // action also dismisses the shade.
        if (fromNotification) {
            UiUtil.closeNotificationBar(mContext);
        }

        // The first matching branch wins, and each action string maps to one handler; the order of
        // these checks has no other effect.
        if (action.equals(ACTION_RECOVER)) {
            recoverAction(receiver);
        } else if (action.equals(ACTION_SCROLL_UP)) {
            scrollUpAction(receiver);
        } else if (action.equals(ACTION_SCROLL_DOWN)) {
            scrollDownAction(receiver);
        } else if (action.equals(ACTION_SCROLL_RIGHT)) {
            scrollRightAction(receiver);
        } else if (action.equals(ACTION_SCROLL_LEFT)) {
            scrollLeftAction(receiver);
        } else if (action.equals(ACTION_SCROLLTO_TOP)) {
            scrollToTopAction(receiver);
        } else if (action.equals(ACTION_SCROLLTO_BOTTOM)) {
            scrollToBottomAction(receiver);
        } else if (action.equals(ACTION_SCROLLTO_RIGHTMOST)) {
            scrollToRightmostAction(receiver);
        } else if (action.equals(ACTION_SCROLLTO_LEFTMOST)) {
            scrollToLeftmostAction(receiver);
        } else if (action.equals(ACTION_FORCE_ACTIVATE)) {
            forceActivateAction(receiver);
        } else if (action.equals(ACTION_STOP)) {
            stopAction(receiver);
        } else if (action.equals(ACTION_PAUSE)) {
            pauseAction(receiver);
        } else if (action.equals(ACTION_RESUME)) {
            resumeAction(receiver);
        } else if (action.equals(ACTION_START_STICKY_ACTIVATION)) {
            startGlobalActivationAction(receiver);
        } else if (action.equals(ACTION_STOP_STICKY_ACTIVATION)) {
            stopGlobalActivationAction(receiver);
        } else if (action.equals(ACTION_REQUEST_ACTIVATION)) {
            requestActivationAction(receiver);
        } else if (action.equals(ACTION_SETTINGS)) {
            // Settings, unload, widget hiding, stop scrolling and the virtual sensor commands take
            // no receiver, so these branches never reply.
            showSettingsAction();
        } else if (action.equals(ACTION_START)) {
            startAction(receiver);
        } else if (action.equals(ACTION_ACTIVATE)) {
            activateAction(receiver);
        } else if (action.equals(ACTION_DEACTIVATE)) {
            deactivateAction(receiver);
        } else if (action.equals(ACTION_UNLOAD)) {
            unloadAction();
        } else if (action.equals(ACTION_HIDE_WIDGET)) {
            hideWidget();
        } else if (action.equals(ACTION_STOP_SCROLLING)) {
            stopScrolling();
        } else if (action.equals(ACTION_SHOW_VIRTUAL_SENSOR)) {
            showVirtualSensor();
        } else if (action.equals(ACTION_HIDE_VIRTUAL_SENSOR)) {
            hideVirtualSensor();
        } else {
            ret = false;
        }

        return ret;
    }

}
