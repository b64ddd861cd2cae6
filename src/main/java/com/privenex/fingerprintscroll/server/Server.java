/*
 * Runs the scrolling server as one shared instance that moves an Eventor through a start, activate
 * and resume lifecycle. The public action methods are synchronized on the instance. Each checks
 * the ServerFlags through isStarted, isActivated and isResumed, calls into the eventor and overlay
 * widgets, then records the new state through updateState. start() wires up the eventor,
 * running-app tracking and a screen broadcast receiver, and stop() undoes them. Running-app
 * changes, eventor state callbacks and screen on/off broadcasts feed back into the same actions,
 * and screen events are handled on a private HandlerThread. Eventor settings come from the per-app
 * manager when an app context is active, and from the global settings otherwise.
 */
package com.privenex.fingerprintscroll.server;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.MainActivity;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.perapp.PerAppManager;
import com.privenex.fingerprintscroll.perapp.PerAppSettingsActivity;
import com.privenex.fingerprintscroll.prefs.PagingSizeValues;
import com.privenex.fingerprintscroll.prefs.SettingsHelper;
import com.privenex.fingerprintscroll.pro.ProConfig;
import com.privenex.fingerprintscroll.pro.ProHelper;
import com.privenex.fingerprintscroll.ui.FragmentWrapperActivity;
import com.privenex.fingerprintscroll.utils.FeatureUtil;
import com.privenex.fingerprintscroll.widget.PauseWidget;
import com.privenex.fingerprintscroll.widget.VirtualSensorWidget;
import com.privenex.taflib.helpers.BasePrefsHelperMultiProcess;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.BreakException;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;
import com.privenex.tafscroll.eventor.AccessibilityEventor;
import com.privenex.tafscroll.eventor.Eventor;

import java.lang.ref.WeakReference;

/**
 * Registers itself as a prefs listener in init, so onPrefChanged receives every settings key
 * change for as long as the instance lives.
 */
public class Server implements BasePrefsHelperMultiProcess.PrefsListener{
    public static String TAG = Server.class.getSimpleName();


    /**
     * Intent extra and bundle key names exposed to other classes; none of them is read within this
     * class.
     */
    public static String EXTRA_ARGS = "extraArgs";
    public static String KEY_FROM_NOTIFICATION = "argFromNotification";

    public static String KEY_RECEIVER = "dataReceiver";

    public static String KEY_RESULT = "dataResult";
    public static String KEY_STATE = "dataState";
    public static String KEY_ERROR = "keyError";


    /**
     * State codes handed to updateState, which compares them by equality. Only the
     * STARTED/STOPPED, ACTIVATED/DEACTIVATED and PAUSED/RESUMED pairs and the scroll codes change
     * flags there, so ERROR and IDLE have no effect.
     */
    public static int STATE_ERROR = -1;
    public static int STATE_IDLE = 0;
    public static int STATE_STARTED = 2;
    public static int STATE_STOPPED = 3;
    public static int STATE_ACTIVATED = 4;
    public static int STATE_DEACTIVATED = 5;
    public static int STATE_PAUSED = 6;
    public static int STATE_RESUMED = 7;


    /**
     * Scroll-level codes, raised only from the eventor listener; they change just the scrolling
     * flag and do not notify the accessibility service.
     */
    public static int STATE_SCROLL_STARTED = 8;
    public static int STATE_SCROLL_STOPPED = 9;
    public static int STATE_LEAP_COMPLETED = 10;

    private static Server sInstance = null;
    /**
     * Creates the instance lazily under the class lock, the same lock unloadAction holds when it
     * clears sInstance. The first call after an unload therefore builds a fresh Server, with a new
     * background thread and new listeners.
     */
    public static synchronized Server i() {
        if (sInstance == null) {
            sInstance = new Server();
        }

        return sInstance;
    }

    protected Context mContext;

    /**
     * Replaced with a new eventor in every start(). It is null before the first start, so methods
     * that use it rely on the started, activated or resumed guards first.
     */
    private Eventor mEventor;



    protected WeakArrayList<ResultReceiver> mServerStateReceivers;

    /**
     * Held strongly here, while the listener itself holds the Server only through a weak
     * reference.
     */
    RunningAppsListener mRunningAppsListener;
    /**
     * Records whether mReceiver is currently registered, so stop() unregisters only a receiver
     * that registerReceiver added.
     */
    private Boolean mReceiverRegistered;
    /**
     * Holds the started, activated, paused, scrolling and global-activation state; the is...
     * queries read it, and only updateState, start, stop and the global-activation methods write
     * it.
     */
    private ServerFlags mFlags;
    private PerAppManager mPerappManager;
    private SettingsHelper mSettings;
    /**
     * Persisted state that recoverAction reads to restore a server that had been started before.
     */
    private ServerSavedState mSavedState;





    public PerAppManager getPerappManager() {
        return mPerappManager;
    }

    /**
     * Public, so an instance can also be built outside i(); every instance registers as a prefs
     * listener and starts its own background thread.
     */
    public Server() {
        init();

    }

    /**
     * Pushes the current settings to the eventor without any state check, so it needs a started
     * server whose mEventor exists.
     */
    public void updatePrefs() {
        updateEventorDynamicPrefs();
    }

    /**
     * Order matters here: loadDefaults marks the receiver as unregistered before anything can
     * register it, and the background thread exists before start() registers the screen receiver
     * that posts to it.
     */
    private void init(){
        mContext = App.getContext();

        loadDefaults();

        mFlags = new ServerFlags();
        mSavedState = ServerSavedState.i();

        mSettings = App.settings();
        mSettings.addPrefsListener(this);

        startBackgroundThread();

        mPerappManager = new PerAppManager(mContext, this);
        mRunningAppsListener = new RunningAppsListener(this);
        mEventorListener = new EventorListener();
        mServerStateReceivers = new WeakArrayList<>();

        // Clears any notification left from an earlier instance; updateNotification posts again
        // only once the server is started.
        ServerNotification.cancelAll(mContext);

    }


    /**
     * Overridable factory called on every start(); the default binds the eventor to the running
     * accessibility service instance.
     */
    protected Eventor createEventor(){
        return new AccessibilityEventor(mContext,MainAccessibilityService.i());
    }


    void loadDefaults(){
        mIsForegroundEnabled = false;
        mReceiverRegistered = false;
    }

    public SettingsHelper settings(){return mSettings;}


    public ServerFlags flags(){
        return mFlags;
    }







    /**
     * Posts only while started, so action calls made after a stop do not bring the notification
     * back.
     */
    public void updateNotification(){
        if(isStarted()){
            ServerNotification.updateNotification(mContext, buildNotification());
        }
    }




    /**
     * Acts only when activated, since mEventor may be missing otherwise. Returns the eventor's
     * pause result, or false when nothing is activated.
     */
    public boolean stopScrolling() {
        boolean ret = false;
        if(isActivated()) {
            PauseWidget.i().hideOnUi();
            ret = mEventor.pauseScrolling();
        }

        return ret;
    }

    // paging
    public boolean isPaging() {
        // This query and the ones below return false without touching the eventor unless the
        // server is activated.
        boolean ret = false;

        if(isActivated()) {
            ret = mEventor.isPaging();
        }
        return ret;
    }

    // scrolling
    public boolean isScrolling() {
        boolean ret = false;

        if(isActivated()) {
            ret =  mEventor.isScrolling();
        }
        return ret;
    }

    public boolean isScrollingUp() {
        boolean ret = false;

        if(isActivated()) {
            ret =  mEventor.isScrollingUp();
        }
        return ret;
    }

    public boolean isScrollingRight() {
        boolean ret = false;

        if(isActivated()) {
            ret =  mEventor.isScrollingRight();
        }
        return ret;
    }

    public boolean isScrollingDown() {
        boolean ret = false;

        if(isActivated()) {
            ret =  mEventor.isScrollingDown();
        }
        return ret;
    }

    public boolean isScrollingLeft() {
        boolean ret = false;

        if(isActivated()) {
            ret =  mEventor.isScrollingLeft();
        }
        return ret;
    }



/*
    UI COMMANDS
 */
    public synchronized boolean recoverAction() {
        boolean ret = false;

        try {
            // Recovers only when the persisted state says the server was started but this instance
            // is not, as after the process was created again.
            if(!mFlags.isStarted()
                    && mSavedState.serverStarted()) {
                // Read first: startAction clears the saved global activation.
                boolean globalActivation = mSavedState.globalActivation();

                if (!mFlags.isStarted()) {
                    // Clears the persisted started mark before restarting.
                    mSavedState.setStarted(false);
                    startAction();
                }

                if (globalActivation) {
                    // Clears the persisted global mark before running the global activation again.
                    mSavedState.setGlobalActivation(false);
                    startGlobalActivationAction();
                }
            }

            ret = true;
        } catch (BreakException e){
            LogHelper.logx(e);
            ret = true;
        } catch (Exception e){
            LogHelper.logx(e);
        }

        return ret;
    }


    public synchronized boolean startAction() {
        boolean ret = false;

        try {
            // An existing start and unmet start conditions are thrown as BreakException, which the
            // caller sees as true rather than as a failure.
            if (isStarted()) {
                throw new BreakException("Server already started");
            }

            if (!FeatureUtil.hasStartConditions()) {
                throw new BreakException("Server start conditions not satisfied");
            }


            // If start() throws, it has already undone its partial setup. The generic catch then
            // returns false and never calls updateState.
            start();
            ret = true;
            // STARTED is recorded only after start() returns, so isStarted() stays false during
            // setup.
            updateState(STATE_STARTED);


        } catch (BreakException e) {
            LogHelper.logx(e);
            ret = true;
        }catch (Exception e) {
            LogHelper.logx(e);
        }

        return ret;
    }




    /**
     * Always begins with a fresh eventor. Global activation is cleared so that a restart does not
     * inherit the scope of the previous session.
     */
    private void start() throws  Exception{
        mEventor = createEventor();
        mEventor.addListener(mEventorListener);

        mFlags.setGlobalActivation(false);


        // The listener is added before the manager starts so no change is missed;
        // onRunningAppChanged ignores them until STARTED is recorded.
        RunningAppsManager.i().addListener(mRunningAppsListener);
        RunningAppsManager.i().start();
        RunningAppsManager.i().reset();

        // The screen receiver is registered last. If the eventor fails to start, what started
        // above is stopped again and the exception skips registration, so no screen events arrive.
        if(! mEventor.start()){
            stop();
            throw new Exception("Failed to start eventor");
        }


        registerReceiver();
    }


    // can be called anytime , avoid giving any exception
    public synchronized boolean stopAction() {
        boolean ret = false;
        LogHelper.log("start stopAction ");
        try {

            // Stopping a server that is not started is logged and returns false; unlike in
            // startAction, this is not a BreakException.
            if (!isStarted()) {
                throw new Exception("Server not started");
            }
            // Activation, global or per-app, is torn down before stop(). stopGlobalActivation goes
            // through deactivateAction, which needs isStarted() to still be true.
            if(isActivated()){
                stopGlobalActivation();
            }
            stop();
            updateState(STATE_STOPPED);

            ret = true;
        } catch (BreakException e){
            LogHelper.logx(e);
            ret = true;
        } catch (Exception e) {
            LogHelper.logx(e);
        }
        LogHelper.log("end stopAction ");

        return ret;
    }

    /**
     * Used by stopAction and by a failed start(), so each step must handle partial setup; the null
     * check covers an eventor that was never created.
     */
    private void stop(){
        if(mEventor != null){
            mEventor.removeListener(mEventorListener);
            mEventor.stop();
        }

        mPerappManager.release();
        RunningAppsManager.i().removeListener(mRunningAppsListener);
        RunningAppsManager.i().stop();

        synchronized (mReceiverRegistered) {
            if (mReceiverRegistered) {
                mContext.unregisterReceiver(mReceiver);
                mReceiverRegistered = false;
            }
        }

        // Resets the flags directly, so the state is cleared even on the start() failure path,
        // where updateState(STATE_STOPPED) is never called.
        mFlags.reset();
    }


    /**
     * Full teardown. The method is not synchronized itself, but each action it calls is. After it
     * returns, i() builds a new Server.
     */
    public void unloadAction() {
        LogHelper.log(TAG, "unloadAction start");

        if(isActivated()){
            // Deactivates before stopping, the same order stopAction keeps, since deactivateAction
            // requires a started server.
            deactivateAction();
        }

        if(isStarted()){
            stopAction();
        }

        ServerNotification.cancelAll(mContext);


        mFlags.reset();
        mSavedState.reset();

        ServerState.i().reset();
        // Quits the background thread last, after stop() has unregistered the screen receiver that
        // posts to it.
        stopBackgroundThread();

        synchronized (Server.class) {
            sInstance = null;
        }

        LogHelper.log(TAG , "unloadAction end");
    }



    public synchronized boolean activateAction(){
        boolean ret = false;

        LogHelper.doLog( "activateAction");

        try{
            // A missing start or an existing activation is a real failure here: the method returns
            // false, rolls back and shows a toast. Unmet activation conditions only end quietly
            // with true.
            if(!isStarted()){
                throw new Exception("Server not started");
            }

            if(isActivated()){
                throw new Exception("Server already activated");
            }

            if (!FeatureUtil.hasActivationConditions()) {
                throw new BreakException("Server activation conditions not satisfied");
            }

            // The eventor is activated and resumed before ACTIVATED is recorded. resumeAction
            // records RESUMED, so a successful call leaves the server both activated and resumed.
            mEventor.activate();
            resumeAction();

            ret = true;
            updateState(STATE_ACTIVATED);

        }catch (BreakException e){
            LogHelper.logx(e);
            ret = true;
        }catch (Exception e){
            LogHelper.logx(e);

            // Rolls the eventor back when the failure came after it was activated, so the eventor
            // matches the unchanged flags.
            if(mEventor!=null && mEventor.isActivated()){
                mEventor.deactivate();
            }
            MsgHelper.toastSlow(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
        }

        // Runs on every outcome, so the notification shows the final state.
        updateNotification();
        return ret;
    }

    public synchronized boolean forceActivateAction(){
        boolean ret = false;

        LogHelper.doLog( "forceActivateAction");

        try{
            // Starts the server first if needed. The result of startAction is ignored; a failed
            // start makes activateAction fail on its not-started check.
            if(!isStarted()) {
                startAction();
            }
            ret = startGlobalActivationAction();
        }catch (Exception e){
            LogHelper.logx(e);
        }

        return ret;

    }
    public synchronized void deactivateAction(){
        LogHelper.log(TAG , "deactivateAction");
        try{
            if(!isStarted()){
                throw new Exception("Server not started");
            }

            if(!isActivated()){
                throw new Exception("Server not activated");
            }

            // Pausing first hides the widgets and stops any scroll while the eventor is still
            // active.
            if(isResumed()){
                pauseAction();
            }

            mEventor.deactivate();
            RunningAppsManager.i().reset();

            LogHelper.log("end deactivateAction ");

            updateState(STATE_DEACTIVATED);

        }catch (Exception e){
            LogHelper.logx(e);
        }
        updateNotification();
    }



    public synchronized boolean pauseAction(){
        boolean ret = false;
        try{
            LogHelper.log(TAG , "pauseAction");

            if(!isResumed()){
                throw new Exception("Server not resumed");
            }

            // Pausing hides the overlays and stops a running scroll. The eventor stays activated,
            // so resuming is cheap.
            if(VirtualSensorWidget.i().isShowing()) {
                VirtualSensorWidget.i().hideOnUi();
            }
            if(PauseWidget.i().isShowing()) {
                PauseWidget.i().hideOnUi();
            }
            // stopScrolling acts only while activated, which still holds here because PAUSED is
            // recorded afterwards.
            stopScrolling();

            ret = true;
            updateState(STATE_PAUSED);
        }

        catch (BreakException e){
            LogHelper.logx(e);
            ret = true;
        }
        catch (Exception e) {
            LogHelper.logx( e);
        }

        updateNotification();
        return ret;
    }

    public synchronized boolean resumeAction(){
        boolean ret = false;
        LogHelper.log(TAG , "resumeAction");

        try{
            // Checks only the resumed flag, not activation. activateAction relies on this, since
            // it calls here before ACTIVATED is recorded.
            if(isResumed()){
                throw new Exception("Server already resumed");
            }

            // Settings are pushed on every resume, so the per-app or global values current at that
            // moment are used, for example after the foreground app has changed.
            updateEventorDynamicPrefs();

            if(App.settings().getShowVirtualSensor()) {
                VirtualSensorWidget.i().showOnUi();
            }

            ret = true;
            updateState(STATE_RESUMED);

        }catch (Exception e){
            LogHelper.logx(e);
        }

        updateNotification();
        return ret;
    }

    public synchronized boolean startGlobalActivationAction() {
        boolean ret = false;
        try {
            // The flag is set before activating, so anything reached during activation sees global
            // scope. It is cleared again if activation or resume returns false.
            mFlags.setGlobalActivation(true);
            if (!isActivated()) {
                ret = activateAction();
            } else {
                ret = resumeAction();
            }

            if (!ret) {
                mFlags.setGlobalActivation(false);
            }

        } catch (Exception e) {
            LogHelper.logx( e);
        }

        return ret;
    }


    public synchronized boolean requestActivationAction() {
        boolean ret = false;
        LogHelper.log( "requestActivationAction");

        try{
            // Pro mode always uses global activation. Otherwise activation is allowed only when
            // the per-app manager permits it; if not, a toast shows the app limit.
            if (App.isPro()) {
                ret = startGlobalActivationAction();
            }
            else if (mPerappManager.isAppActivation()) {
                // Activated but paused (behind the keyguard), activating again resumes instead.
                ret = isActivated() ? resumeAction() : activateAction();
            } else {
                MsgHelper.toastLong(mContext,
                        mContext.getString(R.string.pro_proFeatureDialog_maxAppsRestrictionMsg, ProConfig.RESTRICTION_MAX_APPS));
            }
        } catch (Exception e) {
            LogHelper.logx( e);
        }
        return ret;
    }


    /**
     * Always returns true. deactivateAction catches its own errors, so the global flag is cleared
     * even when nothing was activated.
     */
    public synchronized boolean stopGlobalActivation() {
        boolean ret = true;

        try {
            // deactivate everything
            deactivateAction();
            mFlags.setGlobalActivation(false);
        } catch (Exception e) {
            LogHelper.logx( e);
        }

        return ret;
    }


    public synchronized void showSettingsAction() {
        LogHelper.log(TAG ," showSettingsAction ");
        try {
            Intent intent;
            // With a per-app context, the settings screen for that package opens; otherwise the
            // general settings fragment opens.
            if (mPerappManager.isAppContext()) {
                LogHelper.log(TAG ," isAppContext : "+mPerappManager.getApp().getPackage());

                intent = new Intent(mContext, PerAppSettingsActivity.class);
                intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP,
                        mPerappManager.getApp().getPackage());

            } else {
                intent = new Intent(mContext, FragmentWrapperActivity.class);
                intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT,
                        FragmentWrapperActivity.FRAGMENT_SETTINGS);

            }

            // NEW_TASK is required to start an activity from a context that is not an activity.
            // Combined with it, CLEAR_TASK replaces any existing task for that activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mContext.startActivity(intent);

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Each directional action below requires the resumed state and returns what the eventor call
     * returns when it runs.
     */
    public synchronized boolean scrollUpAction(){
        LogHelper.log(TAG, "scrollUpAction");
        boolean ret = true;
        try {
            if(! isResumed())
                throw new Exception("Server not resumed");
            ret = mEventor.scrollUp();

        } catch (Exception e) {
            LogHelper.logx( e);
        }
        return ret;
    }

    public synchronized boolean scrollDownAction(){
        LogHelper.log(TAG, "scrollDownAction");

        boolean ret = true;

        try {
            if(! isResumed())
                throw new Exception("Server not resumed");
            ret = mEventor.scrollDown();

        } catch (Exception e) {
            LogHelper.logx( e);
        }
        return ret;
    }

    public synchronized boolean scrollRightAction(){
        boolean ret = true;
        try {
            if(! isResumed())
                throw new Exception("Server not resumed");
            ret = mEventor.scrollRight();

        } catch (Exception e) {
            LogHelper.logx( e);
        }
        return ret;
    }


    public synchronized boolean scrollLeftAction(){
        boolean ret = true;

        try {
            if(! isResumed())
                throw new Exception("Server not resumed");
            ret = mEventor.scrollLeft();

        } catch (Exception e) {
            LogHelper.logx( e);
        }
        return ret;
    }

    /**
     * The jump-to-edge actions follow the same resumed guard as the directional ones.
     */
    public synchronized boolean scrollToTopAction(){
        LogHelper.log(TAG,"scrollToTopAction");
        boolean ret = true;

        try {
            if(! isResumed())
                throw new Exception("Server not resumed");
            ret = mEventor.scrollToTop();

        } catch (Exception e) {
            LogHelper.logx( e);
        }
        return ret;
    }

    public synchronized boolean scrollToBottomAction(){
        LogHelper.log(TAG,"scrollToBottomAction");

        boolean ret = true;

        try {
            if(! isResumed())
                throw new Exception("Server not resumed");
            ret = mEventor.scrollToBottom();

        } catch (Exception e) {
            LogHelper.logx( e);
        }
        return ret;
    }

    public synchronized boolean scrollToRightmostAction(){
        LogHelper.log(TAG,"scrollToRightmostAction");
        boolean ret = true;

        try {
            if(! isResumed())
                throw new Exception("Server not resumed");
            ret = mEventor.scrollToRightmost();

        } catch (Exception e) {
            LogHelper.logx( e);
        }
        return ret;
    }

    public synchronized boolean scrollToLeftmostAction(){
        boolean ret = true;

        try {
            if(! isResumed())
                throw new Exception("Server not resumed");
            ret = mEventor.scrollToLeftmost();

        } catch (Exception e) {
            LogHelper.logx( e);
        }
        return ret;
    }


    /**
     * Reached through RunningAppsListener and ignored until STARTED is recorded. A running scroll
     * is stopped before the per-app manager switches context, so it does not carry over into the
     * new app.
     */
    protected void onRunningAppChanged(String appPackage, Rect windowBounds){
        try {
            if(mFlags.isStarted()) {
                if(isScrolling()){
                    stopScrolling();
                }

                mPerappManager.onRunningAppChanged(appPackage, windowBounds);
                updateNotification();
            }
        } catch (Exception e) {
            LogHelper.logx( e);

        }
    }

    /**
     * mEventor is null before the first start; the resulting exception is caught and logged.
     */
    protected void onWindowBoundsChanged(Rect windowBounds){
        try {
            // Kept with the per-app state too, so a later reapply of the settings keeps them.
            mPerappManager.setWindowBounds(windowBounds);
            mEventor.setWindowBounds(windowBounds);
        } catch (Exception e) {
            LogHelper.logx( e);
        }
    }



    @Override
    public void onPrefChanged(String key) {
        LogHelper.log(TAG ," key : "+key);
        if(isStarted()) {
        }

        // Changes reach the eventor at once only while activated. Otherwise they are picked up on
        // the next resumeAction through updateEventorDynamicPrefs.
        if(isActivated()) {
            if (key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)
                    || key.equals(SettingsHelper.KEY_PREF_SCROLL_SPEED)
                    || key.equals(SettingsHelper.KEY_PREF_ENABLE_PAGING)
                    || key.equals(SettingsHelper.KEY_PREF_PAGING_SIZE)

                    || key.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)
                    || key.equals(SettingsHelper.KEY_PREF_INFINITE_PAGING)
                    || key.equals(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT)
                    || key.equals(SettingsHelper.KEY_PREF_PAGING_SPEED)

                    || key.equals(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION)
                    ) {
                updateEventorDynamicPrefs();
            }

            else if(key.equals(SettingsHelper.KEY_PREF_SHOW_VIRTUAL_SENSOR) ){
                // Shows or hides the sensor widget to match the new value without waiting for a
                // resume.
                if(App.settings().getShowVirtualSensor()) {
                    VirtualSensorWidget.i().showOnUi();
                }
                else{
                    VirtualSensorWidget.i().hideOnUi();
                }
            }
        }
    }

    /**
     * Reapplies the settings so the scroll start point is computed again from the new screen size.
     */
    public void onOrientationChanged(){
        LogHelper.log(TAG , "onOrientationChanged");

        if(isStarted()) {
            updateEventorDynamicPrefs();
        }

    }
    /*
        States handling
     */
    private static class RunningAppsListener implements RunningAppsManager.RunningAppsListener{
        /**
         * A weak reference, so this listener does not keep the Server reachable once it has been
         * dropped.
         */
        WeakReference<Server> outerPtr;

        public RunningAppsListener(Server parent){
            outerPtr = new WeakReference<Server>(parent);
        }
        @Override
        public void onRunningAppChanged(String packageName, Rect windowBounds) {
            Server outer = outerPtr.get();
            if(outer != null) {
                outer.onRunningAppChanged(packageName, windowBounds);
            }
        }

        /**
         * The package-only callback is ignored; app changes are driven by the variant that also
         * carries window bounds.
         */
        @Override
        public void onRunningAppChanged(String packageName) {

        }

        @Override
        public void onWindowBoundsChanged(Rect windowBounds) {

            Server outer = outerPtr.get();
            if(outer != null) {
                outer.onWindowBoundsChanged(windowBounds);
            }
        }
    }


    /**
     *  Sensor view visibility handling
     */
    private class EventorListener implements Eventor.Listener{


        /**
         * Each branch locks the Server, so the callbacks run in turn with the synchronized actions
         * they call and the flags they change.
         */
        @Override
        public void onEventorStateChanged(Eventor.State state) {
            // A DEACTIVATED report while the server is activated and not paused tears down the
            // activation so the flags match the eventor. A pause leaves the eventor active, so it
            // is excluded.
            if(state == Eventor.State.DEACTIVATED){
                synchronized (Server.this) {
                    if (!isPaused() && isActivated()) {
                        stopGlobalActivation();
                    }
                }
            }
            else if(state == Eventor.State.SCROLL_STARTED){
                // While scrolling, the sensor is hidden and any existing pause widget is replaced
                // with a fresh one.
                synchronized (Server.this) {

                    if (VirtualSensorWidget.i().isShowing()) {
                        VirtualSensorWidget.i().hideOnUi();
                    }
                    // remove former widgets
                    if(PauseWidget.i().isShowing()){
                        PauseWidget.i().hideOnUi();
                    }
                    // add the pause widget
                    PauseWidget.i().showOnUi();
                    updateState(STATE_SCROLL_STARTED);

                }
            }
            else if(state == Eventor.State.SCROLL_STOPPED){
                synchronized (Server.this) {
                    // The virtual sensor comes back after a scroll only if the user enabled it, and
                    // not once a pause or stop has ended the scroll.
                    if(isResumed() && App.settings().getShowVirtualSensor()) {
                        VirtualSensorWidget.i().showOnUi();
                    }
                    updateState(STATE_SCROLL_STOPPED);
                }
            }
            else if(state == Eventor.State.LEAP_COMPLETED){
                synchronized (Server.this) {
                    updateState(STATE_LEAP_COMPLETED);
                }
            }
            else if(state == Eventor.State.PAGING_STARTED){
                // The sensor is pinned only when minimize-after-gesture is enabled, paging is
                // finite and the sensor is visible.
                synchronized (Server.this) {
                    // pin the virtual sensor when infinite paging is off
                    if(!App.settings().getInfinitePaging()
                            &&App.settings().getMinimizeSensorAfterGesture()
                            && VirtualSensorWidget.i().isShowing()){
                        VirtualSensorWidget.i().pinOnUi();
                    }                }
            }
        }
    }


            /**
             * Created in init and attached to every new eventor in start().
             */
            Eventor.Listener mEventorListener;
    /**
     * Registered in start() and unregistered in stop(). onReceive only passes the intent to the
     * background handler, keeping the screen logic off the main thread, where broadcasts arrive.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if(intent == null)
                return;


            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    processScreenEvent(intent);
                }
            });

        }

        // Runs on the background thread; each action it calls takes the Server lock itself.
        void processScreenEvent(Intent intent) {
            String action = intent.getAction();
            LogHelper.log(TAG , "onReceive " + action);
            boolean isScreenLocked = isScreenLocked();

            // Screen off pauses an activated server; the eventor stays activated, so screen on can
            // resume it.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if( isActivated()
                        && !isPaused()) {
                    pauseAction();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {

                LogHelper.log(TAG , "locked " + isScreenLocked);
                // Screen on resumes only when the keyguard is not locked. With a locked keyguard,
                // the resume waits for USER_PRESENT after the user unlocks.
                if (isStarted()
                        && !isScreenLocked
                        && isPaused()) {
                    resumeAction();
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {

                if (isStarted()
                        && isPaused()) {
                    resumeAction();
                }
            }
        }
    };


    /**
     * Volatile because they are written during init and unload and read when broadcasts are
     * posted.
     */
    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;
    // Worker for async intent queue
    private void startBackgroundThread() {
        try {
            mThread = new HandlerThread("");
            mThread.start();
            // getLooper blocks until the thread has prepared its looper, so the handler is usable
            // as soon as this returns.
            mAsyncHandler = new Handler(mThread.getLooper());

        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    private void stopBackgroundThread(){
        try {
            if(mThread != null){
                // quitSafely, available from API 18, lets messages that are already due run before
                // the thread exits, while quit drops pending ones. join then waits for the thread
                // to end.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mThread.quitSafely();
                }else {
                    mThread.quit();
                }
                mThread.join();
                mThread = null;
            }

            if(mAsyncHandler != null){
                mAsyncHandler = null;
            }

        }catch (Exception e){
            LogHelper.logx(e);
        }

    }


    /**
     * Listens for screen on, screen off and user present, the three actions processScreenEvent
     * handles.
     */
    private void registerReceiver(){
        LogHelper.log( "registerReceiver" );
        synchronized (mReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_USER_PRESENT);

            mContext.registerReceiver(mReceiver, intentFilter);
            mReceiverRegistered = true;
        }
    }

    /**
     * Collects the scroll and paging settings from the per-app manager when an app context is
     * active, otherwise from global settings, then hands them all to the eventor.
     */
    private void updateEventorDynamicPrefs() {
        LogHelper.log(TAG ," updateEventorDynamicPrefs : ");

        Eventor.ScrollOrientation ori = Eventor.ScrollOrientation.ALL;
        int scrollSpeed;
        int pagingDelay;
        Eventor.PagingMode pagingMode;
        boolean isInfinite;
        int scrollTimeoutSecs;

        if (mPerappManager.isAppContext()) {
            LogHelper.log(TAG ," isAppContext : "+mPerappManager.getApp().getPackage());

            scrollSpeed = mPerappManager.getApp().getScrollSpeed();
            // The stored delay is multiplied by 1000; for example, 3 becomes 3000.
            pagingDelay = mPerappManager.getApp().getPagingDelay() * 1000;
            if(mPerappManager.getApp().getEnablePaging()) {
                pagingMode = PagingSizeValues.unwrap(mPerappManager.getApp().getPagingSize());
            }
            else {
                pagingMode = Eventor.PagingMode.NONE;
            }
            isInfinite = mPerappManager.getApp().getInfinitePaging();
            scrollTimeoutSecs = mPerappManager.getApp().getScrollTimeout();

        } else {
            scrollSpeed = mSettings.getScrollSpeed();
            pagingDelay = mSettings.getPagingDelay() * 1000;
            if(mSettings.getEnablePaging()) {
                pagingMode = PagingSizeValues.unwrap(mSettings.getPagingSize());
            }
            else {
                pagingMode = Eventor.PagingMode.NONE;
            }
            isInfinite = mSettings.getInfinitePaging();
            scrollTimeoutSecs = mSettings.getScrollTimeout();
        }


        // Scrolls start at the screen centre; for example, a 1080x1920 screen gives (540, 960).
        Size screenSize = DisplayHelper.getScreenSize(mContext);
        Point screenPos = new Point(screenSize.width/2, screenSize.height/2);

        // Any paging mode other than NONE replaces the scroll speed with the global paging speed,
        // even in an app context.
        if (pagingMode != Eventor.PagingMode.NONE) {
            scrollSpeed = mSettings.getPagingSpeed();
        }


        Eventor.ScrollType scrollType = Eventor.ScrollType.SMOOTH;
        mEventor.setScrollType(scrollType);
        mEventor.setScrollStartPosition(screenPos);
        mEventor.setScrollSpeed(scrollSpeed);
        mEventor.setScrollOrientation(ori);
        mEventor.setPagingParams(pagingMode, pagingDelay, isInfinite);
        mEventor.setScrollTimeout(scrollTimeoutSecs);
        // The reverse-direction setting is always taken from global settings.
        mEventor.toggleScrollDirectionReverse(mSettings.getReverseScrollDirection());
        // The bounds come from the per-app manager, where onWindowBoundsChanged stores them.
        mEventor.setWindowBounds(mPerappManager.getWindowBounds());

        // applyParams is called after every setter, once per update.
        mEventor.applyParams();
    }

    protected Context getContext(){
        return mContext;
    }

    /**
     * Uses the launcher icon before Lollipop and a dedicated notification icon from Lollipop on,
     * with minimum priority.
     */
    protected Notification buildNotification(){
        int iconId;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            iconId = R.mipmap.ic_launcher;
        }
        else{
            iconId = R.drawable.ic_notif_app_icon;
        }
        return ServerNotification.buildNotification(mContext, this,
                iconId,
                ProHelper.getAppTitle(mContext),
                MainActivity.class,
                ServerService.class, Notification.PRIORITY_MIN,
                ContextCompat.getColor(mContext, R.color.lightTheme_accent)
        );
    }



    /**
     * Throws when the server is not activated, showing a toast first only if requested.
     */
    public void checkServerIsActivated(boolean throwToast) throws Exception{
        if(!mFlags.isActivated()) {
            if(throwToast) {
                MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
            }
            throw new Exception("Server is not activated");
        }
    }

    /**
     * Always shows a toast before throwing when the server is not started.
     */
    public void checkServerStart() throws Exception{
        if(!mFlags.isStarted()) {
            MsgHelper.toast(mContext, ResHelper.getResString(mContext, R.string.msg_error_serverIsNotStarted));

            throw new Exception("Server is not started");
        }
    }

    boolean mIsForegroundEnabled;
    /**
     * Each pair of codes maps to one flag; for example, STATE_PAUSED sets paused to true and
     * STATE_RESUMED sets it to false. Lifecycle changes notify the accessibility service, but
     * scroll changes do not. LEAP_COMPLETED clears scrolling just as SCROLL_STOPPED does.
     */
    private synchronized void updateState(int state){

        LogHelper.log(TAG , "updateState "+state);

        if(state == STATE_PAUSED || state == STATE_RESUMED ){
            mFlags.setPaused( (state == STATE_PAUSED) );
            MainAccessibilityService.onServerStateChanged();
        }
        else if(state == STATE_ACTIVATED || state == STATE_DEACTIVATED) {
            mFlags.setActivated((state == STATE_ACTIVATED));
            MainAccessibilityService.onServerStateChanged();
        }
        else if(state == STATE_STARTED || state == STATE_STOPPED ) {
            // Inside this branch, state != STATE_STOPPED is the same as state == STATE_STARTED.
            mFlags.setStarted( (state != STATE_STOPPED) );
            MainAccessibilityService.onServerStateChanged();
        }
        else if(state == STATE_SCROLL_STARTED || state == STATE_SCROLL_STOPPED
                || state == STATE_LEAP_COMPLETED) {
            mFlags.setScrolling((state == STATE_SCROLL_STARTED));
            // service doesn't have to be notified about the scroll
        }

    }

    public synchronized boolean isStarted() {
        return mFlags.isStarted();
    }

    public synchronized boolean isActivated() {
        return mFlags.isActivated();
    }

    /**
     * Global scope counts only while activated, so a leftover global flag reads as false after
     * deactivation.
     */
    public synchronized boolean isGlobalActivation() {
        return isActivated() && mFlags.isGlobalActivation();
    }

    public synchronized boolean isPaused() {
        return mFlags.isPaused();
    }

    public synchronized boolean isResumed() {
        return mFlags.isResumed();
    }

    /**
     * Below API 16, the keyguard check is skipped and the screen counts as unlocked, so SCREEN_ON
     * resumes at once.
     */
    public boolean isScreenLocked(){
        boolean ret = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            ret = km.isKeyguardLocked();
        }
        return ret;
    }
}
