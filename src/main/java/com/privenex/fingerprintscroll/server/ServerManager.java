/*
 * Forwards control commands from app components to ServerService, reads and repairs the stored
 * server state flags, and passes the service's replies back to waiting callers. Each command is an
 * Intent whose action names the request. The static helpers only start the service with it. The
 * ...Async methods wrap it in a ServerAsyncTask, which attaches mServerReceiver, registers a
 * one-shot response listener keyed by the action code and arms a timeout on the background
 * handler. Replies arrive through onReceiveResult and are dispatched to matching response
 * listeners, and whichever of reply or timeout comes first completes the caller's callback.
 * Separately, ServerState preference changes are folded into one state value and pushed to the
 * state listeners.
 */
package com.privenex.fingerprintscroll.server;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.permission.OverlayPermission;
import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.AsyncHelper;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ProcessHelper;
import com.privenex.taflib.interfaces.CallbackListener;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves as the result sink for mServerReceiver and as a preferences listener on ServerState, so
 * both reply traffic and state changes enter through this one object.
 */
public class ServerManager implements ServerResultReceiver.Receiver,
        BasePrefsHelperMultiProcess.PrefsListener {

    /**
     * Shared instance created on the first call to i(); it is package visible, so other classes in
     * this package can read or replace it.
     */
    static ServerManager sInstance;
    private Context mContext;

    /**
     * Handler on mThread that runs the posted lifecycle tasks and every timeout watcher, so these
     * run one at a time in the order they become due.
     */
    private Handler mAsyncHandler;
    private HandlerThread mThread;
    /**
     * Last state computed by onPrefChanged and handed to state listeners; it stays STATE_IDLE
     * until the first preference change arrives.
     */
    private int mServerState = ServerService.STATE_IDLE;

    private WeakArrayList<ServerStateListener> mServerStateListeners;
    /**
     * Maps each response listener to its action-code filter (first, where -1 matches every code)
     * and a one-shot flag (second); every access synchronizes on the map itself, since tasks
     * register from the handler thread or from their own threads.
     */
    private HashMap<ServerResponseListener, Pair<Integer, Boolean>> mServerResponseListeners;

    private static String TAG = ServerManager.class.getSimpleName();

    /**
     * Lazily creates the shared instance bound to App.getContext(); later calls return the same
     * object.
     */
    public static ServerManager i() {
        if (sInstance == null) {
            sInstance = new ServerManager(App.getContext());
        }
        return sInstance;
    }


    public ServerResultReceiver mServerReceiver;


    /**
     * Any exception during setup is only logged, so a failed construction leaves a manager whose
     * handler, receiver or listener collections may still be null.
     */
    public ServerManager(Context ctx) {
        LogHelper.log("ServerManager constructor");
        try {
            mContext = ctx;
            mServerStateListeners = new WeakArrayList<>();
            mServerResponseListeners = new HashMap<>();
            // One looper thread is started per manager, giving it a long-lived background queue
            // for async tasks and timeouts.
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
            // The receiver gets the background handler and has this manager added as its receiver,
            // so service replies reach onReceiveResult; every ServerAsyncTask puts this same
            // receiver into its query Intent.
            mServerReceiver = new ServerResultReceiver(mAsyncHandler);
            mServerReceiver.addReceiver(this);

            // Subscribes to ServerState preference changes, which drive onPrefChanged and in turn
            // the state listeners.
            ServerState.i().addPrefsListener(this);
        } catch (Exception ex) {
            LogHelper.logx(ex);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Checks through ProcessHelper whether ServerService is running, which is separate from the
     * stored started flag.
     */
    public boolean serverRunning() {
        return ProcessHelper.isServiceRunning(mContext, ServerService.class);
    }

    /**
     * The accessibility service and the overlay permission must both be in place; isStarted uses
     * this to clear a started flag that no longer holds.
     */
    public boolean hasStartConditions() {
        return isAccessibilityServiceEnabled()
                && OverlayPermission.hasOverlayPermissionGranted();
    }

    /**
     * Always true, so in isActivated and isGloballyActivated the outcome depends only on
     * isStarted.
     */
    public boolean hasActivationConditions() {
        return true;
    }

    /**
     * Any exception from the helper is logged and counted as not enabled.
     */
    public boolean isAccessibilityServiceEnabled() {
        boolean result = false;
        try {
            result = AccessibilityHelper.isAccessibilityServiceEnabled(mContext,
                    MainAccessibilityService.class);

        } catch (Exception ex) {
            LogHelper.logx(ex);
        }

        return result;

    }

    /**
     * A getter with a side effect: if the server is not started but the stored activated flag is
     * set, it clears that flag before reading it. Example: the overlay permission is revoked while
     * activated, so isStarted clears started and returns false, and then this clears activated and
     * returns false.
     */
    public boolean isActivated() {
        if (!(isStarted() && hasActivationConditions())
                && ServerState.i().isActivated()) {
            ServerState.i().setActivated(false);
        }

        return ServerState.i().isActivated();
    }

    /**
     * Both this and isPaused go through isActivated, so they also repair stale started and
     * activated flags, and they return false whenever activation does not hold, whatever the
     * resumed or paused flag says.
     */
    public boolean isResumed() {
        return isActivated() && ServerState.i().isResumed();
    }

    public boolean isPaused() {
        return isActivated() && ServerState.i().isPaused();
    }

    /**
     * Clears a stored started flag once the start conditions no longer hold, so the result follows
     * current permissions even if the service never updated the flag.
     */
    public boolean isStarted() {
        if (!hasStartConditions() && ServerState.i().isStarted()) {
            ServerState.i().setStarted(false);
        }

        return ServerState.i().isStarted();
    }

    /**
     * Applies the same repair rule as isActivated, here to the global activation flag.
     */
    public boolean isGloballyActivated() {
        if (!(isStarted() && hasActivationConditions())
                && ServerState.i().isGlobalActivation()) {
            ServerState.i().setGlobalActivation(false);
        }

        return ServerState.i().isGlobalActivation();
    }

    /**
     * Actions UI
     */

    static public void showVirtualSensor(Context ctx) {
        // Each plain action helper follows one pattern: build an explicit Intent for
        // ServerService, set the action and hand it to startService. It returns at once and gets
        // no reply.
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SHOW_VIRTUAL_SENSOR);
        startService(ctx, i);
    }

    public static void hideVirtualSensor(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_HIDE_VIRTUAL_SENSOR);
        startService(ctx, i);
    }

    static public void stopScrolling(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_STOP_SCROLLING);
        startService(ctx, i);
    }

    public static void hideWidget(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_HIDE_WIDGET);
        startService(ctx, i);
    }

    public static void recover(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_RECOVER);
        startService(ctx, i);
    }


    static public void showSettings(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SETTINGS);
        startService(ctx, i);
    }

    /**
     * Start Actions
     */

    public static void unload(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_UNLOAD);
        startService(ctx, i);
    }

    /**
     * Instance form of unload that uses the manager's own context instead of one supplied by the
     * caller.
     */
    public void unload() {
        Intent i = new Intent(mContext,
                ServerService.class);
        i.setAction(ServerService.ACTION_UNLOAD);
        startService(mContext, i);
    }

    public static void stop(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_STOP);
        startService(ctx, i);
    }

    /**
     * Stop waits up to TIMEOUT_Extra_SLOW for the reply, while the other lifecycle tasks wait up
     * to TIMEOUT_SLOWEST.
     */
    public void stopAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("stopAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_STOP, ServerService.ACTION_CODE_STOP);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_Extra_SLOW);

        // Posted to the background handler, so lifecycle tasks run one at a time in post order on
        // mThread.
        mAsyncHandler.post(task);
    }

    public static void start(Context ctx) {
        LogHelper.log(TAG, "start");
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_START);
        startService(ctx, i);

    }

    public void startAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("startAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_START, ServerService.ACTION_CODE_START);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOWEST);

        mAsyncHandler.post(task);
    }


    public static void activate(Context ctx) {
        activate(ctx, null);
    }

    public static void activate(Context ctx, Bundle args) {
        Intent i = new Intent(ctx,
                ServerService.class);
        // The no-argument overload passes null here, and that null is stored under EXTRA_ARGS as
        // is.
        i.putExtra(ServerService.EXTRA_ARGS, args);
        i.setAction(ServerService.ACTION_ACTIVATE);
        startService(ctx, i);
    }

    /**
     * Unlike activate, these go through sendAction, which builds the same kind of Intent with the
     * args extra.
     */
    public static void forceActivate(Context ctx) {
        sendAction(ctx, ServerService.ACTION_FORCE_ACTIVATE, null);
    }

    public static void forceActivate(Context ctx, Bundle args) {
        sendAction(ctx, ServerService.ACTION_FORCE_ACTIVATE, args);
    }

    public void activateAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("activateAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_ACTIVATE,
                ServerService.ACTION_CODE_ACTIVATE);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOWEST);

        mAsyncHandler.post(task);
    }

    public static void deactivate(Context ctx) {
        deactivate(ctx, null);
    }

    public static void deactivate(Context ctx, Bundle args) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.putExtra(ServerService.EXTRA_ARGS, args);
        i.setAction(ServerService.ACTION_DEACTIVATE);
        startService(ctx, i);
    }

    public void deactivateAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("deactivateAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_DEACTIVATE,
                ServerService.ACTION_CODE_DEACTIVATE);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOWEST);

        mAsyncHandler.post(task);
    }

    public static void pause(Context ctx) {
        pause(ctx, null);
    }

    public static void pause(Context ctx, Bundle args) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.putExtra(ServerService.EXTRA_ARGS, args);
        i.setAction(ServerService.ACTION_PAUSE);
        startService(ctx, i);
    }

    public static void resume(Context ctx) {
        resume(ctx, null);
    }

    public static void resume(Context ctx, Bundle args) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.putExtra(ServerService.EXTRA_ARGS, args);
        i.setAction(ServerService.ACTION_RESUME);
        startService(ctx, i);
    }

    public static void startStickyActivation(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_START_STICKY_ACTIVATION);
        startService(ctx, i);
    }

    public void startGlobalActivationAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("startGlobalActivationAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_START_STICKY_ACTIVATION, ServerService.ACTION_CODE_START_STICKY_ACTIVATION);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOWEST);

        mAsyncHandler.post(task);
    }

    public static void stopStickyActivation(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_STOP_STICKY_ACTIVATION);
        startService(ctx, i);
    }

    public void stopGlobalActivationAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("stopStickyActivationAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_STOP_STICKY_ACTIVATION, ServerService.ACTION_CODE_STOP_STICKY_ACTIVATION);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOWEST);

        mAsyncHandler.post(task);
    }

    public static void restartActivation(Context ctx) {
        // The Intent is built from the application context, while the service is started from ctx.
        Intent i = new Intent(App.getContext(),
                ServerService.class);
        i.setAction(ServerService.ACTION_RESTART_ACTIVATION);
        startService(ctx, i);
    }

    public void restartActivationAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("restartActivationAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_RESTART_ACTIVATION, ServerService.ACTION_CODE_RESTART_ACTIVATION);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOWEST);

        mAsyncHandler.post(task);
    }


    static public void scrollUp(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SCROLL_UP);
        startService(ctx, i);
    }

    /**
     * Scroll and leap tasks each run on a new Thread instead of the shared handler, so they do not
     * wait behind queued lifecycle tasks; their timeout watchers still go to the shared handler.
     */
    public void scrollUpAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("scrollUpAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_SCROLL_UP, ServerService.ACTION_CODE_SCROLL_UP);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);


        new Thread(task).start();
    }

    static public void scrollDown(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SCROLL_DOWN);
        startService(ctx, i);
    }

    public void scrollDownAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("scrollDownAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_SCROLL_DOWN, ServerService.ACTION_CODE_SCROLL_DOWN);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    static public void scrollRight(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SCROLL_RIGHT);
        startService(ctx, i);
    }

    public void scrollRightAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("scrollRightAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_SCROLL_RIGHT, ServerService.ACTION_CODE_SCROLL_RIGHT);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    static public void scrollLeft(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SCROLL_LEFT);
        startService(ctx, i);
    }

    public void scrollLeftAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("scrollLeftAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_SCROLL_LEFT, ServerService.ACTION_CODE_SCROLL_LEFT);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    static public void pauseScroll(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_PAUSE_SCROLL);

        startService(ctx, i);
    }

    public void pauseScrollAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("pauseScrollAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_PAUSE_SCROLL, ServerService.ACTION_CODE_PAUSE_SCROLL);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    public static void leapToTop(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SCROLLTO_TOP);
        startService(ctx, i);
    }


    public void leapToTopAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("leapToTopAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_SCROLLTO_TOP, ServerService.ACTION_CODE_SCROLLTO_TOP);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    public static void leapToBottom(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SCROLLTO_BOTTOM);
        startService(ctx, i);
    }

    public void leapToBottomAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("leapToBottomAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_SCROLLTO_BOTTOM, ServerService.ACTION_CODE_SCROLLTO_BOTTOM);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    public static void leapToRightmost(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SCROLLTO_RIGHTMOST);
        startService(ctx, i);
    }

    public void leapToRightmostAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("leapToRightmostAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_SCROLLTO_RIGHTMOST, ServerService.ACTION_CODE_SCROLLTO_RIGHTMOST);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }

    public static void leapToLeftmost(Context ctx) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.setAction(ServerService.ACTION_SCROLLTO_LEFTMOST);
        startService(ctx, i);
    }

    public void leapToLeftmostAsync(CallbackListener callback) {
        ServerAsyncTask task = new ServerAsyncTask(this);
        task.setTag("leapToLeftmostAsync");
        task.setCallback(callback);
        task.setQuery(ServerService.ACTION_SCROLLTO_LEFTMOST, ServerService.ACTION_CODE_SCROLLTO_LEFTMOST);
        task.setResponseListener(new DefaultResponseListener());
        task.setTimeout(AsyncHelper.TIMEOUT_SLOW);

        new Thread(task).start();
    }


    /**
     * The shorter overloads default to code -1, which matches every action code, and to an entry
     * that is not one-shot.
     */
    private void addServerResponseListener(ServerResponseListener listener) {
        addServerResponseListener(-1, listener);
    }

    private void addServerResponseListener(int code, ServerResponseListener listener) {
        addServerResponseListener(code, listener, false);
    }

    /**
     * The varargs flag is optional; with no value given, the entry stays registered after it
     * fires.
     */
    private void addServerResponseListener(int code, ServerResponseListener listener, boolean... optOnce) {
        boolean once = false;
        if (optOnce.length >= 1)
            once = optOnce[0];

        synchronized (mServerResponseListeners) {
            // Keyed by the listener, so registering the same listener again replaces its filter
            // and flag instead of adding a second entry.
            mServerResponseListeners.put(listener, new Pair(code, once));
        }
    }

    /**
     * Removes by identity (==), not equals, walking the whole map with its iterator so that
     * entries can be removed during the walk.
     */
    private void removeServerResponseListener(ServerResponseListener l) {
        synchronized (mServerResponseListeners) {
            ServerResponseListener _l;
            Iterator<Map.Entry<ServerResponseListener, Pair<Integer, Boolean>>> iter = mServerResponseListeners.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<ServerResponseListener, Pair<Integer, Boolean>> entry = iter.next();
                _l = entry.getKey();
                if (_l == l)
                    iter.remove();
            }
        }
    }


    /**
     * Called with the action code from onReceiveResult. It reads the result flag once and hands
     * it, with the full Bundle, to each listener whose filter is -1 or equal to that code.
     */
    private void notifyServerResponseListeners(int actionCode, Bundle responseData) {
        synchronized (mServerResponseListeners) {
            ServerResponseListener listener;

            boolean once;
            int code;
            Iterator<Map.Entry<ServerResponseListener, Pair<Integer, Boolean>>> iter = mServerResponseListeners.entrySet().iterator();
            // A missing KEY_RESULT reads as false.
            boolean result = responseData.getBoolean(ServerService.KEY_RESULT);

            while (iter.hasNext()) {
                Map.Entry<ServerResponseListener, Pair<Integer, Boolean>> entry = iter.next();
                once = entry.getValue().second;
                code = entry.getValue().first;
                listener = entry.getKey();

                // Example: a one-shot entry filtered on ACTION_CODE_START ignores a reply carrying
                // ACTION_CODE_STOP and stays registered, while an entry with -1 receives both.
                if (code == -1 || code == actionCode) {
                    listener.onReceiveResponse(actionCode, result, responseData);
                    // One-shot entries are dropped through the iterator right after their call,
                    // which is how each async task's listener leaves the map when its reply
                    // arrives.
                    if (once)
                        iter.remove();
                }
            }

            // The result key is removed only after every listener has run, so all of them see it;
            // the caller's Bundle is changed in place.
            responseData.remove(ServerService.KEY_RESULT);
        }

    }

    /**
     * Listeners
     */

    public static class ServerStateListener {
        /**
         * Empty defaults, so subscribers override only the callbacks they need;
         * onServerConnectionChanged is not called from this class.
         */
        public void onStateChanged(int state) {
        }

        public void onServerConnectionChanged(boolean connect) {
        }
    }

    /**
     * Private base for reply handlers; an entry that keeps this empty default just consumes a
     * matching reply.
     */
    private static class ServerResponseListener {
        public void onReceiveResponse(int actionCode, boolean result,
                                      Bundle responseData) {
        }

    }

    /**
     * Sends the current mServerState to every listener; the counter only feeds the log.
     */
    private void notifyServerStateListeners() {
        LogHelper.log("notifyServerStateListeners  size  "+mServerStateListeners.size());
        int count =0;
        for (ServerStateListener l : mServerStateListeners) {
            count++;
            LogHelper.log("notifyServerStateListeners listener count  "+count);
            l.onStateChanged(mServerState);
        }
    }

    public void addServerStateListener(ServerStateListener l) {
        mServerStateListeners.addUnique(l);
    }

    public void removeServerStateListener(ServerStateListener l) {
        mServerStateListeners.remove(l);
    }

    /**
     * General form of the action helpers for any action string; args may be null.
     */
    public static void sendAction(Context ctx, String action, Bundle args) {
        Intent i = new Intent(ctx,
                ServerService.class);
        i.putExtra(ServerService.EXTRA_ARGS, args);
        i.setAction(action);

        startService(ctx, i);
    }


    /**
     * From Android 8.0 (API 26) a service started from the background must be started as a
     * foreground service, so the newer call is used there, and the service must then call
     * startForeground soon or the system stops it.
     */
    public static void startService(Context ctx, Intent query) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(query);
        } else {
            ctx.startService(query);
        }
    }

    /**
     * Instance entry point that ServerAsyncTask uses once the reply receiver is attached to the
     * query.
     */
    public void sendServerQuery(Intent query) {
        startService(mContext, query);
    }

    @Override
    public void onPrefChanged(String key) {
        // The state reported is the innermost server state flag that holds.
        if (ServerState.i().isScrolling()) {
            mServerState = ServerService.STATE_SCROLL_STARTED;
        } else if (ServerState.i().isPaused()) {
            mServerState = ServerService.STATE_PAUSED;
        } else if (ServerState.i().isActivated()) {
            mServerState = ServerService.STATE_ACTIVATED;
        } else if (ServerState.i().isStarted()) {
            mServerState = ServerService.STATE_STARTED;
        } else {
            mServerState = ServerService.STATE_STOPPED;
        }
        // Listeners are notified on every preference change, even when the key is unrelated or the
        // computed state did not change. Example: with scrolling and paused both set the result is
        // STATE_SCROLL_STARTED, because scrolling is checked first.
        notifyServerStateListeners();
    }

    /**
     * resultCode carries the reply's action code, which is what response listeners filter on.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        LogHelper.log(TAG, "onReceiveResult : " + resultCode);

        this.notifyServerResponseListeners(resultCode, resultData);
    }

    /**
     * One request that expects a reply: run sends it and arms a timeout, and sendResult delivers
     * one outcome to the callback, from whichever of reply or timeout comes first. All setters
     * must be called before the task is posted or started, since run reads their values.
     */
    protected static class ServerAsyncTask implements Runnable {

        String TAG = "ServerAsyncTask";
        private String mTag = TAG;

        /**
         * Weak, so a pending task does not keep the manager alive; run and onTimeouted do nothing
         * with it once it is gone.
         */
        private WeakReference<ServerManager> mOuterPtr;
        private CallbackListener mCallback;
        private InnerServerResponseListener mResponseListener;
        Intent mQueryIntent;

        /**
         * Lock guarding mIsResultSent; the reply path and the timeout watcher both take it.
         */
        private Object mResponseCondVar = new Object();
        private volatile boolean mIsResultSent = false;
        /**
         * In milliseconds, as passed to postDelayed; every task built in this class overrides this
         * default.
         */
        private long mTimeout = 10;
        private String mQueryId;
        private int mResponseId;

        /**
         * The query carries mServerReceiver under KEY_RECEIVER so the service can reply to this
         * manager.
         */
        public ServerAsyncTask(ServerManager manager) {
            mOuterPtr = new WeakReference<>(manager);
            mQueryIntent = new Intent(manager.mContext,
                    ServerService.class);
            mQueryIntent.putExtra(ServerService.KEY_RECEIVER,
                    manager.mServerReceiver);
        }

        public void setTimeout(long timeoutMs) {
            mTimeout = timeoutMs;
        }

        public void setTag(String tag) {
            // Affects only log output, for example ServerAsyncTask::stopAsync.
            mTag = TAG + "::" + tag;
        }

        /**
         * queryId becomes the Intent action in run; responseId is the action code a reply must
         * carry to reach this task's listener.
         */
        public void setQuery(String queryId, int responseId) {
            mQueryId = queryId;
            mResponseId = responseId;
        }

        public Intent getQueryIntent() {
            return mQueryIntent;
        }

        public void setCallback(CallbackListener cb) {
            mCallback = cb;
        }

        public void setResponseListener(InnerServerResponseListener responseListener) {
            mResponseListener = responseListener;
            // Links the listener back to this task weakly, so the reply can find the task without
            // the listener keeping it alive.
            mResponseListener.setServerAsyncTask(this);
        }

        @Override
        public void run() {
            LogHelper.log(mTag, "timeoutRun : start");

            ServerManager outer = mOuterPtr.get();
            if (outer != null) {

                // The action is set only now, from the value given to setQuery.
                mQueryIntent.setAction(mQueryId);
                // Registered as one-shot before the query goes out, so a reply that arrives right
                // after sending still finds the listener.
                outer.addServerResponseListener(mResponseId, mResponseListener, true);
                outer.sendServerQuery(mQueryIntent);

                // The watcher is armed after sending, on the manager's handler, whichever thread
                // run itself is on.
                setupTimeoutWatcher(this, outer.mAsyncHandler);
                LogHelper.log(mTag, "timeoutRun : end");
            }
        }

        /**
         * Runs from the watcher while the watcher holds the task's lock.
         */
        protected void onTimeouted() {
            LogHelper.log(mTag, "onTimeouted : ");
            // The one-shot listener had no response to remove it, so the timeout removes it.
            ServerManager outer = mOuterPtr.get();
            if (outer != null && mResponseListener != null)
                outer.removeServerResponseListener(mResponseListener);
            sendResult(false, true, 0);
        }

        /**
         * Reply path: timedout is false and the error comes from the reply Bundle.
         */
        private void sendResult(boolean result, int error) {
            sendResult(result, false, error);
        }

        /**
         * The sent flag is set under the lock, and the watcher checks it under the same lock. Once
         * a response has set the flag, the watcher will not report a timeout, and once a timeout
         * has set it, a late response is not reported either.
         */
        private void sendResult(boolean result, boolean timedout, int error) {
            LogHelper.log(mTag, "sendResult : " + result);
            // Only the first call gets past this check, so a reply and a timeout racing each other
            // produce one callback, not two.
            synchronized (mResponseCondVar) {
                if (mIsResultSent)
                    return;
                mIsResultSent = true;
                mResponseCondVar.notify();
            }

            // The callback runs outside the lock, on the thread that won: the handler thread for a
            // timeout, or the thread delivering the reply.
            if (mCallback != null) {
                LogHelper.log(mTag, "calling callback ");
                // Both callback forms are called, the short one with only the result and the long
                // one with the timeout flag and error code.
                mCallback.onFinish(result);
                mCallback.onFinish(result, timedout, error, null);
            }

            // Clears the task's reference once the result is delivered. The registered listener is
            // dropped from the map separately, by the one-shot rule or by the timeout.
            mResponseListener = null;
        }


        /**
         * The posted Runnable holds the task strongly, so the task stays reachable at least until
         * its timeout fires, even though the listener holds it only weakly.
         */
        private static void setupTimeoutWatcher(final ServerAsyncTask task, Handler handler) {

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (task != null) {

                        // Checks the flag under the same lock sendResult uses, so a reply that set
                        // it first turns the timeout into a no-op.
                        synchronized (task.mResponseCondVar) {
                            if (!task.mIsResultSent)
                                task.onTimeouted();
                        }
                    }
                }
            }, task.mTimeout);
        }
    }


    /**
     * Gives a response listener a weak link to its task, set by
     * ServerAsyncTask.setResponseListener.
     */
    public static class InnerServerResponseListener
            extends ServerResponseListener {

        protected WeakReference<ServerAsyncTask> mTaskPtr;

        public void setServerAsyncTask(ServerAsyncTask task) {
            mTaskPtr = new WeakReference<>(task);
        }
    }

    public static class DefaultResponseListener extends InnerServerResponseListener {
        @Override
        public void onReceiveResponse(int actionCode, boolean result, Bundle responseDataIn) {
            LogHelper.log(TAG, "onReceiveResponse ");

            // mTaskPtr is set in setResponseListener; if the task has already been collected, the
            // reply is dropped.
            ServerAsyncTask task = mTaskPtr.get();

            if (task != null) {
                LogHelper.log(TAG, "tag :  " + task.mTag);

                // A missing KEY_ERROR reads as 0, the same code a timeout reports.
                int error = responseDataIn.getInt(ServerService.KEY_ERROR);
                // Goes through sendResult, so a reply that arrives after the timeout has fired is
                // ignored.
                task.sendResult(result, error);
            }
        }
    }

}
