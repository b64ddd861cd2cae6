/*
 * Shows the list of target apps stored in TargetAppDB, lets the user add apps from a dialog of
 * installed launchable apps, and drives two switches that start or unload the server and turn its
 * global activation on or off. The list is filled by a loader that refreshList forces to reload,
 * and onLoadFinished hands the rows to the adapter. A private HandlerThread runs database work off
 * the UI thread, and mUiHandler brings results back to it. Server state arrives through a listener
 * registered in onCreate and removed in onDestroy. Toggle flags stop those state reports from
 * overriding a switch while a request made from this screen is still pending.
 */
package com.privenex.fingerprintscroll.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.privenex.fingerprintscroll.App;
import com.privenex.fingerprintscroll.MainActivity;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.fingerprintscroll.events.PerAppListChangeddEvent;
import com.privenex.fingerprintscroll.logic.IClientController;
import com.privenex.fingerprintscroll.model.TargetAppEntry;
import com.privenex.fingerprintscroll.permission.OverlayPermission;
import com.privenex.fingerprintscroll.permission.PermissionManager;
import com.privenex.fingerprintscroll.pro.ProConfig;
import com.privenex.fingerprintscroll.pro.ProHelper;
import com.privenex.fingerprintscroll.server.ServerManager;
import android.support.v7.widget.DividerItemDecoration;
import com.privenex.fingerprintscroll.ui.MsgDialog;
import com.privenex.fingerprintscroll.ui.listDialog.DefaultListDialog;
import com.privenex.fingerprintscroll.ui.listDialog.Entry;
import com.privenex.taflib.helpers.ActivityHelper;
import com.privenex.taflib.helpers.ApiHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.interfaces.CallbackListener;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Also the callback target for the target-app loader, so loader creation and results come back
 * through this fragment.
 */
public class MainFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<TargetAppEntry>>  {


    /**
     * Used as the log tag by the lifecycle and server-state log calls.
     */
    public static String TAG = MainFragment.class.getSimpleName();


    /**
     * Same id is used to create, force-reload and destroy the single target-app loader.
     */
    protected static final int LOADER_ID = 1;

    Context mContext;
    /**
     * Bound to mThread's looper in startBackgroundThread and set to null in stopBackgroundThread;
     * refreshList and onItemsSelected post database work here.
     */
    protected volatile Handler mAsyncHandler;
    /**
     * Created in onCreate, so it posts to the looper of the thread that runs onCreate, which is
     * the UI thread for a fragment.
     */
    protected Handler mUiHandler;
    protected volatile HandlerThread mThread;

    protected RecyclerView mListView;
    protected FloatingActionButton mAddBtn;
    protected TargetAppsAdapter mAdapter;

    protected ProgressDialog mStartupProgressDialog;
    protected SwitchCompat mStartBtn;
    protected SwitchCompat mGlobalActivationBtn;
    ProgressBar mAppsProgressBar;
    View mGlobalActivationPanel;

    /**
     * The hosting activity cast to IClientController in onCreate; its upgrader is called when a
     * free-version limit is hit.
     */
    protected IClientController mClientController;

    protected DefaultListDialog mInstalledAppsDialog;
    protected ItemSelectionListenerImp mItemSelectionListener;
    protected ServerStateListenerImpl mServerStateListener;

    protected InstalledAppsFactory mInstalledAppsFactory;
    protected AppCompatDialog mRequestAccessibilityPermissionDialog;
    AppCompatDialog mRequestOverlayPermissionDialog;

   /**
    * True from the moment a server start is requested until StartServerCallback runs; while set,
    * onServerStateChanged leaves the start switch alone.
    */
   boolean mServerStartToggling;
   /**
    * True while a global activation start or stop request is pending; while set,
    * onServerStateChanged leaves the activation switch alone.
    */
   boolean mServerGlobalActivationToggling;



   /**
    * Result of startGlobalActivationAsync: clears the toggle flag, then on the UI thread
    * re-enables the switch and sets it on only if the call succeeded without timing out; otherwise
    * it shows an error toast and turns it off.
    */
   CallbackListener mActivateCallback = new CallbackListener()
   {
       @Override
       public void onFinish(boolean result, boolean timeouted, int error, Object data)
       {
           mServerGlobalActivationToggling = false;

           mUiHandler.post(new Runnable(){
               @Override
               public void run() {
                   mGlobalActivationBtn.setEnabled(true);

                   if(result && !timeouted)
                       checkActivationBtn(true);
                   else
                   {
                       MsgHelper.toastSlow(mContext, R.string.msg_error_activationFailed);
                       checkActivationBtn(false);
                   }
               }
           });
       }
   };

   /**
    * Created per fragment instance and passed to every startAsync call made from the start switch.
    */
   StartServerCallback startServerCallback = new StartServerCallback(this);

    public MainFragment() {
    }


    /**
     * Holds the fragment only through a WeakReference, so a start callback still held by
     * ServerManager does not keep a destroyed fragment reachable; if the fragment has been
     * collected the result is dropped.
     */
    static class StartServerCallback extends CallbackListener {
        WeakReference<MainFragment> outerPtr;
        public StartServerCallback(MainFragment outer) {
            super();
            outerPtr = new WeakReference(outer);
        }

        @Override
        public void onFinish(boolean result, boolean timedout, int error, Object data) {
            MainFragment outer = outerPtr.get();
            if (outer != null) {
                // Cleared before posting so that any onServerStateChanged posted after this point
                // may move the start switch again.
                outer.mServerStartToggling = false;

                LogHelper.log("startAsync onFinish " + result);
                outer.mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the progress dialog is closed, the switch re-enabled and set
                        // off, and an error toast shown; on success the dialog is closed and the
                        // switch set on and re-enabled.
                        if (!result) {
                            if (outer.mStartupProgressDialog.isShowing())
                                outer.mStartupProgressDialog.dismiss();

                            outer.mStartBtn.setEnabled(true);
                            outer.checkStartBtn(result);

                            MsgHelper.toastSlow(outer.mContext, R.string.msg_error_startFailed);
                            outer.checkStartBtn(false);
                        } else {
                            if (outer.mStartupProgressDialog.isShowing())
                                outer.mStartupProgressDialog.dismiss();
                            outer.checkStartBtn(result);


                            outer.mStartBtn.setEnabled(true);

                        }
                    }
                });
            }
        }
    }


    /**
     * Setup order matters: the background thread and UI handler must exist before anything posts
     * to them, and the dialogs and listeners built here are reused for the whole fragment life.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        startBackgroundThread();
        mServerStartToggling = false;
        mServerGlobalActivationToggling = false;

        setHasOptionsMenu(true);

        // The application context is kept instead of the activity, so references to it outlive
        // activity recreation.
        mContext = getActivity().getApplicationContext();
        mUiHandler = new Handler();

        mInstalledAppsFactory = new InstalledAppsFactory(MainFragment.this);
        mItemSelectionListener = new ItemSelectionListenerImp(MainFragment.this);

        mRequestAccessibilityPermissionDialog = PermissionManager.createRequestAccessibilityPermissionDialog(MainFragment.this);
        mRequestOverlayPermissionDialog = PermissionManager.createRequestOverlayPermissionDialog(MainFragment.this);

        // Indeterminate and not dismissable by an outside touch; shown while a server start is
        // pending and dismissed by StartServerCallback or in onDestroy.
        mStartupProgressDialog = new ProgressDialog(getActivity());
        mStartupProgressDialog.setIndeterminate(true);
        mStartupProgressDialog.setMessage(getString(R.string.msg_info_starting));
        mStartupProgressDialog.setCanceledOnTouchOutside(false);


        mServerStateListener = new ServerStateListenerImpl(MainFragment.this);
        // Throws ClassCastException if the hosting activity does not implement IClientController.
        mClientController = (IClientController)getActivity();

        // Matching removeServerStateListener is in onDestroy; without it the server manager would
        // keep calling into a destroyed fragment.
        ServerManager.i().addServerStateListener(mServerStateListener);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initView(view);
        return view;
    }


    /**
     * Binds the views, sets up the RecyclerView with a linear layout and dividers, and syncs the
     * switches with the current server state before their listeners are attached in
     * onActivityCreated.
     */
    protected void initView( View root)
    {
        mListView = (RecyclerView) root.findViewById(R.id.list);
        mAddBtn = (FloatingActionButton) root.findViewById(R.id.add);
        mStartBtn = (SwitchCompat)root.findViewById(R.id.start_server);
        mGlobalActivationPanel = root.findViewById(R.id.global_activation_panel);
        mGlobalActivationBtn = (SwitchCompat)root.findViewById(R.id.global_activation);
        mAppsProgressBar = (ProgressBar) root.findViewById(R.id.apps_progress);
        SwitchCompat showVirtualSensor = (SwitchCompat)root.findViewById(R.id.show_virtual_sensor);

        mAppsProgressBar.setVisibility(View.GONE);

        mAdapter = new TargetAppsAdapter(getActivity());

        mListView.setAdapter(mAdapter);

        // Tells the RecyclerView its size does not depend on the adapter contents, so content
        // changes do not re-measure it.
        mListView.setHasFixedSize(true);

        mListView.setLayoutManager(new LinearLayoutManager(mContext));
        mListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        registerForContextMenu(mListView);

        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectApp();
            }
        });



        checkStartBtn(ServerManager.i().isStarted());
        checkActivationBtn(ServerManager.i().isGloballyActivated());

        // Writes the setting only when the new value differs from the stored one, so redundant
        // checks cause no write.
        showVirtualSensor.setChecked(App.settings().getShowVirtualSensor());
        showVirtualSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked != App.settings().getShowVirtualSensor())
                    App.settings().setShowVirtualSensor(isChecked);
            }
        });

        // Free version: hide the global activation panel until more than half of the app limit is used
        if(!App.isPro() && TargetAppDB.getCount() <= ProConfig.RESTRICTION_MAX_APPS/2)
            mGlobalActivationPanel.setVisibility(View.GONE);
    }

    
    /**
     * The event is posted sticky, so it is removed here; otherwise the next registerSticky in
     * onResume would deliver it again and trigger another reload.
     */
    public void onEvent(PerAppListChangeddEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        refreshList();
    }

    /**
     * The loader is created here and refreshList forces its first load; the switch listeners are
     * attached last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogHelper.log(TAG, "onActivityCreated");
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(ProHelper.getAppTitle(mContext));


        // Adjusts the fragment's root view for right-to-left layouts through the library helper.
        ViewHelper.fixViewGroupRtl(mContext, getView());


        getLoaderManager().initLoader(LOADER_ID, null, this);
        refreshList();

        mStartBtn.setOnCheckedChangeListener(mStartBtnOnCheckedChangeListener);
        mGlobalActivationBtn.setOnCheckedChangeListener(mActivateBtnOnCheckedChangeListener);
    }

    /**
     * Re-attaches the selection listener to a dialog that may still be open, then registers for
     * events, which also delivers any pending sticky list-change event.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

        if (mInstalledAppsDialog != null) {
            mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        }

        EventBus.getDefault().registerSticky(this);

        // The start switch is disabled only while a start request is pending, so the switches are
        // resynced with the server only when no start is in flight.
        if(mStartBtn.isEnabled())
        {
            checkStartBtn(ServerManager.i().isStarted());
            checkActivationBtn(ServerManager.i().isGloballyActivated());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
        // Paired with registerSticky in onResume, so list-change events only reach the fragment
        // while it is resumed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Releases everything created in onCreate: the loader, open dialogs, the server state listener
     * and the background thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");

        getLoaderManager().destroyLoader(LOADER_ID);

        if (mStartupProgressDialog.isShowing())
            mStartupProgressDialog.dismiss();

        ServerManager.i().removeServerStateListener(mServerStateListener);

        ActivityHelper.dismissDialog(mRequestAccessibilityPermissionDialog);
        ActivityHelper.dismissDialog(mRequestOverlayPermissionDialog);


        if (mInstalledAppsDialog != null && mInstalledAppsDialog.isShowing()) {
            mInstalledAppsDialog.dismiss();
        }

        stopBackgroundThread();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_target_apps, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Starts the worker thread and binds mAsyncHandler to its looper; on any exception it only
     * logs, leaving mAsyncHandler unset.
     */
    private void startBackgroundThread()
    {
        try {
            mThread = new HandlerThread("");
            mThread.start();

            mAsyncHandler = new Handler(mThread.getLooper());
        }catch(Exception e)
        {
            LogHelper.logx(e);

        }
    }

    /**
     * On API 18 and up quitSafely lets messages already due run before the looper stops; on older
     * versions quit drops pending messages. join then blocks the caller until the thread has
     * ended.
     */
    private void stopBackgroundThread() {
        try {
            if (mThread != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mThread.quitSafely();
                else
                    mThread.quit();
                mThread.join();
                mThread = null;

            }

            if (mAsyncHandler != null)
                mAsyncHandler = null;
        }catch(Exception e)
        {
            LogHelper.logx(e);

        }
    }

    /**
     * Checked order: overlay permission first on Marshmallow and later, then, only if the server
     * is not yet started, the accessibility service, then the actual start. Each failed check
     * shows its dialog and flips the switch back off. Checking while the server already runs does
     * nothing.
     */
    protected void onStartButtonAction(boolean isChecked)
    {
        // first check if overlay permission in case of marshallow
        if(isChecked )
        {
            if(ApiHelper.isFromMarshmallow() && isChecked && !OverlayPermission.hasOverlayPermissionGranted())
            {
                mRequestOverlayPermissionDialog.show();
                mStartBtn.setChecked(false);
                return;
            }
            else if(!ServerManager.i().isStarted())
            {
                // then accessibility state
                if(!ServerManager.i().isAccessibilityServiceEnabled())
                {
                    mRequestAccessibilityPermissionDialog.show();
                    mStartBtn.setChecked(false);
                    return;
                }
                else
                {
                    // The switch stays disabled and the progress dialog shown until
                    // StartServerCallback re-enables it, which also keeps onResume from resyncing
                    // the switches mid-start.
                    mStartBtn.setEnabled(false);
                    if(!mStartupProgressDialog.isShowing())
                        mStartupProgressDialog.show();

                    mServerStartToggling = true;
                    ServerManager.i().startAsync(startServerCallback);
                }
            }


        } else  // stop
        {
            // Unloading has no callback to clear the toggling flag, so it stays clear and
            // onServerStateChanged keeps moving the start switch with the server state.
            mServerStartToggling = false;
            ServerManager.i().unload();
        }
    }

    /**
     * Runs on the UI thread via post. Turning on needs a started server and, in the free version,
     * only shows the upgrade prompt and reverts the switch. Any request is sent only when it
     * differs from the server's current global state, so a switch moved back by checkActivationBtn
     * sends nothing.
     */
    protected void onActivateButtonAction(boolean isChecked)
    {
        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                if(isChecked && !ServerManager.i().isStarted())
                {
                    MsgDialog.alertError(getActivity(), getResources().getString(R.string.msg_error_serverIsNotStarted));
                    checkActivationBtn(false);
                    return;
                }

                // prevent uncessary events
                if(isChecked != ServerManager.i().isGloballyActivated())
                {
                    if(isChecked)
                    {
                        if(!App.isPro())
                        {
                            Runnable cb = new Runnable(){
                                @Override
                                public void run() {
                                    mClientController.upgrader().upgrade();
                                }
                            };
                            ProHelper.alertMaxAppsRestriction(getActivity(), cb);

                            checkActivationBtn(false);
                        }
                        else
                        {
                            // The switch is disabled until mActivateCallback re-enables it, so a
                            // second request cannot start while one is pending.
                            mGlobalActivationBtn.setEnabled(false);
                            mServerGlobalActivationToggling = true;
                            ServerManager.i().startGlobalActivationAsync(mActivateCallback);
                        }
                    }
                    else
                    {
                        mServerGlobalActivationToggling = true;
                        // The stop callback sets the switch off and clears the flag whatever the
                        // result; it does not re-enable the switch, as only the start path
                        // disables it.
                        ServerManager.i().stopGlobalActivationAsync(new CallbackListener()
                        {
                           @Override
                            public void onFinish(boolean result, boolean timeouted, int error, Object data)
                            {
                                checkActivationBtn(false);
                                mServerGlobalActivationToggling = false;
                            }
                        });
                    }
                }
            }});

    }

    /**
     * Called by ServerStateListenerImpl; the work is posted to the UI thread and skipped when the
     * fragment no longer has a usable activity.
     */
    public void onServerStateChanged(int state)
    {
        LogHelper.log(TAG, "onServerStateChanged");

        mUiHandler.post(new Runnable(){
            @Override
            public void run() {

                if(isUiAvailable()){

                    // Both switches are re-enabled on any state change, including ones that end a
                    // pending start or activation.
                    mStartBtn.setEnabled(true);
                    mGlobalActivationBtn.setEnabled(true);
                    // While a start requested from this screen is still running, the
                    // reported state may not be final, so the switch is left alone; the start
                    // callback sets the real state once the toggle flag is cleared.
                    if(!mServerStartToggling)
                        checkStartBtn(ServerManager.i().isStarted());

                    if(!mServerGlobalActivationToggling)
                        checkActivationBtn(ServerManager.i().isGloballyActivated());

                    // A state change can change which list is in use, so the app list is reloaded.
                    refreshList();

                }
            }
        });
    }

    /**
     * Removes the listener while setting the checked state and restores it afterward, so moving
     * the switch from code does not call onStartButtonAction and start or unload the server again.
     */
    void checkStartBtn(boolean checked)
    {
        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                mStartBtn.setOnCheckedChangeListener(null);
                mStartBtn.setChecked(checked);
                mStartBtn.setOnCheckedChangeListener(mStartBtnOnCheckedChangeListener);
            }});
    }

    /**
     * Same listener swap as checkStartBtn, so a code-driven change never calls
     * onActivateButtonAction.
     */
    void checkActivationBtn(boolean checked)
    {
        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                mGlobalActivationBtn.setOnCheckedChangeListener(null);
                mGlobalActivationBtn.setChecked(checked);
                mGlobalActivationBtn.setOnCheckedChangeListener(mActivateBtnOnCheckedChangeListener);
            }});
    }

    /**
     * Returns true only when there is an activity that is not finishing and the fragment is added
     * and neither detached nor being removed.
     */
    boolean isUiAvailable()
    {
        Activity activity = getActivity();
        if(activity != null && !activity.isFinishing() && !isDetached() && !isRemoving() && isAdded())
            return true;

        return false;
    }

    /**
     * Shows the progress bar and forces the loader to reload; onLoadFinished hides the bar when
     * the rows arrive. The database count is then read on the worker thread to decide whether the
     * free version's global activation panel should appear.
     */
    protected void refreshList() {
        mUiHandler.post(new Runnable(){
            @Override
            public void run() {
                mAppsProgressBar.setVisibility(View.VISIBLE);
            }});
        // The loader exists only after initLoader in onActivityCreated; an earlier call only logs
        // and loads nothing.
        if(getLoaderManager().getLoader(LOADER_ID) != null)
            getLoaderManager().getLoader(LOADER_ID).forceLoad();
        else
            LogHelper.log(TAG, "getLoader null");

        mAsyncHandler.post(new Runnable(){
            @Override
            public void run() {
                // Free version: show the global activation panel once more than half of the app limit is used
                if(!App.isPro() && TargetAppDB.getCount() > ProConfig.RESTRICTION_MAX_APPS/2
                        && mGlobalActivationPanel.getVisibility() != View.VISIBLE)
                    mUiHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            mGlobalActivationPanel.setVisibility(View.VISIBLE);
                        }});
            }});
    }

    /**
     * Builds a new multi-selection dialog each time, fed by mInstalledAppsFactory, and shows it
     * only when the UI is available; the field keeps it so onResume and onDestroy can reach it.
     */
    protected void selectApp() {

        int theme = ThemeHelper.getResourceId(getActivity(), R.attr.customDynamicDialog);

        String dialogTitle = mContext.getResources().getString(R.string.uiApps_dialogTitle);

        mInstalledAppsDialog = new DefaultListDialog(dialogTitle, mInstalledAppsFactory);


        mInstalledAppsDialog.setTheme(theme);
        mInstalledAppsDialog.addItemSelectionListener(mItemSelectionListener);
        mInstalledAppsDialog.setSelectionMode(DefaultListDialog.SELECTION_MODE_MULTIPLE);

        FragmentManager fm = getFragmentManager();
        if(isUiAvailable())
            mInstalledAppsDialog.show(fm, null);
    }

    /**
     * Returns false only when the free version already holds RESTRICTION_MAX_APPS apps, after
     * showing the upgrade prompt; callers stop adding further apps on false. A null or already
     * present package still returns true without writing.
     */
    protected boolean addApp(String pkg)
    {
        boolean moveToNext = false;

        // The count covers entries of both list types, since getAll is used.
        int appCount = TargetAppDB.getAll().size();

        // With a limit of 5 and 5 stored apps, 5 >= 5 blocks the add in the free version; with 4
        // stored the add goes through.
        if(appCount >= ProConfig.RESTRICTION_MAX_APPS
                && !App.isPro())
        {
            MainActivity activity = (MainActivity) getActivity();
            if(activity != null) {

                Runnable cb = new Runnable(){
                    @Override
                    public void run() {
                        mClientController.upgrader().upgrade();
                    }
                };

                ProHelper.alertMaxAppsRestriction(activity, cb);
            }
        }
        else{
            // While global activation is on, added apps go into the exception list; otherwise they
            // go into the activation list. Entries of both lists are created enabled.
            int listType;
            if(ServerManager.i().isGloballyActivated())
                listType = TargetAppEntity.LIST_TYPE_EXCEPTION;
            else
                listType = TargetAppEntity.LIST_TYPE_ACTIVATION;

            if(pkg != null)
            {
                // The duplicate check is per list type, so the same package can exist once in each
                // list.
                if(!TargetAppDB.exists(listType, pkg))
                {
                    TargetAppEntity entity = new TargetAppEntity(pkg, listType, true);
                    TargetAppDB.add(entity);
                }
            }
            moveToNext = true;
        }

        return moveToNext;
    }

    @Override
    public Loader<List<TargetAppEntry>> onCreateLoader(int id, Bundle args) {

        LogHelper.log("onCreateLoader");


        // Built on the activity; its results come back in onLoadFinished.
        return new TargetAppsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<TargetAppEntry>> loader, List<TargetAppEntry> data) {
        LogHelper.log("onLoadFinished");


        // Replaces the adapter rows with the loaded list; the progress bar shown by refreshList is
        // hidden afterward.
        mAdapter.setData(data);

        mAppsProgressBar.setVisibility(View.GONE);

    }

    @Override
    public void onLoaderReset(Loader<List<TargetAppEntry>> loader) {
        // Clears the adapter so it keeps no rows from a loader that is being reset.
        mAdapter.setData(null);

    }


    /**
     * Supplies icons and rows for the installed-apps dialog and returns nothing useful once the
     * fragment is gone or not added; the WeakReference keeps the dialog from holding the fragment.
     */
    static class InstalledAppsFactory implements DefaultListDialog.EntryFactory {
        Context mContext;
        WeakReference<MainFragment> mOuterPtr;
        public InstalledAppsFactory(MainFragment outer) {
            super();
            mContext = outer.mContext;
            mOuterPtr = new WeakReference(outer);
        }

        @Override
        public Drawable buildIcon(Entry entry) {
            // Stays null when the fragment is gone or not added, so the entry is shown without an
            // icon.
            Drawable appIcon = null;
            MainFragment outer = mOuterPtr.get();
            if(outer != null && outer.isAdded()) {
                String pkg = entry.getId();
                appIcon = PackageHelper.getAppIcon(outer.mContext, pkg);
            }


            return appIcon;
        }

        @Override
        public Drawable buildEndIcon(Entry entry) {
            return null;
        }

        /**
         * Returns null when the fragment is not available. Otherwise returns a user-apps header,
         * the user apps, a system-apps header and the system apps, each group sorted by title.
         * Packages already stored in TargetAppDB in either list type are left out.
         */
        @Override
        public List<Entry> buildEntries() {
            List<Entry> entries = null;
            MainFragment outer = mOuterPtr.get();
            if(outer != null && outer.isAdded()) {

                List<Entry> userEntries = new ArrayList<>();
                List<Entry> systemEntries = new ArrayList<>();
                entries = new ArrayList<>();

                List<String> userApps = PackageHelper.getLaunchableUserApps(mContext);
                List<String> systemApps = PackageHelper.getLaunchableSystemApps(mContext);
                List<TargetAppEntity> entities = TargetAppDB.getAll();
                List<String> selectedApps = new ArrayList<>();


                // Collects stored package names so apps already on any list are not offered again.
                for (TargetAppEntity entity : entities) {
                    selectedApps.add(entity.getPackage());
                }


                // Add header
                Entry userHeader = new Entry(mContext.getString(R.string.uiApps_cat_user));
                entries.add(userHeader);

                for (int i = 0; i < userApps.size(); i++) {
                    String packageName = userApps.get(i);

                    if (packageName != null) {
                        if (!selectedApps.contains(packageName)) {
                            String title = PackageHelper.getAppLabel(mContext, packageName);
                            // An app with an empty label is listed under its package name, so
                            // every row has a visible, sortable title.
                            if (title.isEmpty())
                                title = packageName;
                            Entry entry = new Entry(packageName, title);

                            userEntries.add(entry);
                        }
                    }
                }
                // Only the group is sorted, so the header added before it stays at the top of its
                // section.
                Collections.sort(userEntries, ALPHA_COMPARATOR);
                entries.addAll(userEntries);


                // Add header
                Entry systemHeader = new Entry(mContext.getString(R.string.uiApps_cat_system));
                entries.add(systemHeader);
                for (int i = 0; i < systemApps.size(); i++) {
                    String packageName = systemApps.get(i);

                    if (packageName != null) {
                        if (!selectedApps.contains(packageName)) {
                            String title = PackageHelper.getAppLabel(mContext, packageName);
                            if (title.isEmpty())
                                title = packageName;
                            Entry entry = new Entry(packageName, title);

                            systemEntries.add(entry);
                        }
                    }
                }
                Collections.sort(systemEntries, ALPHA_COMPARATOR);
                entries.addAll(systemEntries);
            }


            return entries;
        }
    }

    /**
     * Receives selections from the installed-apps dialog and adds them through the fragment; the
     * WeakReference lets the dialog outlive the fragment without keeping it reachable.
     */
    static class ItemSelectionListenerImp implements DefaultListDialog.ItemSelectionListener {
        Context mContext;
        WeakReference<MainFragment> mOuterPtr;

        public ItemSelectionListenerImp(MainFragment outer) {
            mContext = outer.mContext;
            mOuterPtr = new WeakReference(outer);
        }

        @Override
        public void onItemSelected(final Entry item) {
            String pkg = item.getId();
            LogHelper.log("onItemSelected " + pkg);

            MainFragment outer = mOuterPtr.get();
            if(outer != null && outer.isAdded()) {

                // The return value is ignored here; a blocked add has already shown the upgrade
                // prompt, and the list is reloaded either way.
                outer.addApp(pkg);



                outer.refreshList();
            }

        }

        /**
         * Adds the chosen apps on the worker thread, stopping at the first one addApp refuses
         * because of the free-version limit; with room for 2 more apps and 4 chosen, the first 2
         * are added and the third triggers the prompt and ends the loop.
         */
        @Override
        public void onItemsSelected(final List<Entry> items) {
            LogHelper.log("onItemsSelected ");

            MainFragment outer = mOuterPtr.get();
            if(outer != null && outer.isAdded()) {

                // Shown at once; the reload started by refreshList hides it when onLoadFinished
                // runs.
                outer.mAppsProgressBar.setVisibility(View.VISIBLE);
                outer.mAsyncHandler.post(new Runnable(){
                    @Override
                    public void run() {

                        for (Entry item : items) {
                            String pkg = item.getId();

                            boolean moveToNext = outer.addApp(pkg);

                            if (!moveToNext) {
                                break;
                            }
                        }

                        // The loader is only touched on the UI thread.
                        outer.mUiHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                outer.refreshList();
                            }});
                    }});

            }

        }
    }

    /**
     * Forwards server state changes to the fragment while it is still reachable, holding it only
     * through a WeakReference.
     */
    protected static class ServerStateListenerImpl extends ServerManager.ServerStateListener {
        WeakReference<MainFragment> outerPtr;

        public ServerStateListenerImpl(MainFragment outer)
        {
            super();
            outerPtr = new WeakReference<MainFragment>(outer);
        }

        @Override
        public void onStateChanged(int state)
        {
            MainFragment outer = outerPtr.get();
            if(outer != null)
            {
                outer.onServerStateChanged(state);
            }

        }
    }


    // alphabetical comparators
    protected static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {
        // Collator.getInstance uses the default locale, so titles sort by that locale's rules
        // rather than by raw character codes.
        Collator sCollator = Collator.getInstance();

        @Override
        public int compare(Entry object1, Entry object2) {
            return sCollator.compare(object1.getTitle(), object2.getTitle());
        }
    };
    
    
    /**
     * Reattached by checkStartBtn after each code-driven change; only user changes reach
     * onStartButtonAction.
     */
    CompoundButton.OnCheckedChangeListener mStartBtnOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          onStartButtonAction(isChecked);

        }
    };
    
    /**
     * Reattached by checkActivationBtn after each code-driven change; only user changes reach
     * onActivateButtonAction.
     */
    CompoundButton.OnCheckedChangeListener mActivateBtnOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            onActivateButtonAction(isChecked);

        }
    };

}
