/*
 * Builds and drives a navigation drawer inside an AppCompatActivity whose views already exist.
 * Callers set the row layouts and add entries and sections; setup then binds a DrawerAdapter, a
 * click listener and an ActionBarDrawerToggle. A click flows through DrawerItemClickListener to
 * onDrawerItemClicked, which notifies DrawerListeners, calls setSelectedItem to swap in the
 * provider's fragment, mark the row and refresh the title, then closes the drawer. The activity is
 * held weakly, and paths that need it return early once it is gone. Selection, restore, option and
 * configuration calls use objects made in setup, so setup must come first.
 */
package com.privenex.taflib.navigation.drawer;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DrawerManager {
    private Context mContext;

    public static interface FragmentProvider {
        public Fragment getFragment(int adapterItemId);
    }

    public static interface DrawerListener {
        public void onDrawerItemClicked(int adapterItemId);
    }

    private WeakReference<AppCompatActivity> mActivityPtr;

    List<DrawerItem> mDrawerDataList;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ViewGroup mDrawerContainer;

    private ListView mDrawerList;
    private DrawerAdapter mDrawerAdapter;

    private FragmentProvider mFragmentProvider;
    private WeakArrayList<DrawerListener> mDrawerListeners;

    private int mEntryItemLayoutId;
    private int mSectionItemLayoutId;
    private String mAppTitle;
    private String mTitle;


	/**
	 * Calls findViewById, so the activity's content view must already be set; only the application
	 * context is kept strongly.
	 */
	public DrawerManager(AppCompatActivity activity, int drawerContainerResId, int drawerLayoutResId){
        mActivityPtr = new WeakReference(activity);
        mContext = activity.getApplicationContext();
        mDrawerContainer = (ViewGroup)activity.findViewById(drawerContainerResId);

        mDrawerLayout = (DrawerLayout)activity.findViewById(drawerLayoutResId);
        init();
    }

    private void init(){
        mDrawerListeners = new WeakArrayList();
        mFragmentProvider = null;
        AppCompatActivity activity = mActivityPtr.get();
        mDrawerDataList = new ArrayList<DrawerItem>();
        mAppTitle = "";

        // The list id comes from ResHelper.getViewId with the name drawerList, not from a passed
        // id, so the activity layout must contain a view with that name.
        mDrawerList = (ListView)activity.findViewById(ResHelper.getViewId(mContext, "drawerList"));

    }

    public void setEntryItemLayout(int id){
        mEntryItemLayoutId = id;
    }

    public void setSectionItemLayout(int id){
        mSectionItemLayoutId = id;
    }

    public boolean isDrawerOpen(){
        return  mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    public void closeDrawer(){
        mDrawerLayout.closeDrawers();
    }

    public void openDrawer(){
        mDrawerLayout.openDrawer(Gravity.START);
    }
    public int getSelectedItem() {
        return mDrawerAdapter.getSelectedItem();
    }

    /**
     * Positions count every row, sections included. With rows Section, Home, Settings, choosing
     * Home is position 1, and that same 1 goes to the FragmentProvider and indexes mDrawerDataList
     * for the title. A position outside the list throws from mDrawerDataList.get after the
     * fragment transaction was already committed.
     */
    public void setSelectedItem(int adapterPosition){
        AppCompatActivity activity = mActivityPtr.get();
        if(activity == null)
            return;
        // Without a provider only the list state and title change; with one, the fragment replaces
        // whatever is in the view named content_frame.
        if(mFragmentProvider != null) {
            Fragment fragment = mFragmentProvider.getFragment(adapterPosition);
            FragmentManager fragManager = activity.getSupportFragmentManager();

            fragManager.beginTransaction().
                    replace(ResHelper.getViewId(mContext,"content_frame"), fragment)
                    .commit();
        }

        mDrawerList.setItemChecked(adapterPosition, true);
        mDrawerList.setSelection(adapterPosition);
        mDrawerAdapter.setSelectedItem(adapterPosition);
        updateTitle(mDrawerDataList.get(adapterPosition).getTitle());
    }

    public void setAppTitle(String title) {
        mAppTitle = title;
    }

    public void setFragmentProvider(FragmentProvider provider) {
        mFragmentProvider = provider;
    }


    /**
     * The adapter made in setup wraps this list, and each item's position is its index in add
     * order, sections included.
     */
    public void addEntryItem(String entryTitle, int drawerItemMenuId) {
        mDrawerDataList.add(new DrawerEntryItem(entryTitle, drawerItemMenuId));
    }

    public void addSectionItem(String sectionTitle) {
        mDrawerDataList.add(new DrawerSectionItem(sectionTitle));
    }

    public void setup() {
        AppCompatActivity activity = mActivityPtr.get();
        if(activity == null)
            return;

        // Both layout ids must be set beforehand; left unset they are 0 and rows cannot be
        // inflated.
        mDrawerAdapter = new DrawerAdapter(activity,
                mEntryItemLayoutId, mSectionItemLayoutId, mDrawerDataList);
        mDrawerList.setAdapter(mDrawerAdapter);

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener(this));

        // ActionBarDrawerToggle ties together the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                activity,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                0,  /* "open drawer" description */
                0  /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                AppCompatActivity activity = mActivityPtr.get();
                if(activity != null)
                {
                    activity.supportInvalidateOptionsMenu();
                    mDrawerToggle.syncState();
                }

            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {

                AppCompatActivity activity = mActivityPtr.get();
                if(activity != null)
                {
                    activity.supportInvalidateOptionsMenu();
                    mDrawerToggle.syncState();
                }
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);

        // The toggle receives the drawer's slide, open and close events, which drive the
        // overridden callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Resyncs the toggle indicator with whether the drawer is open; needs the toggle created by
     * setup.
     */
    public void onRestoreState() {
        mDrawerToggle.syncState();
    }

    /**
     * After this, selections still update the list and title but no longer replace fragments.
     */
    public void release() {
        mFragmentProvider = null;
    }

    // The click listener for ListView in the navigation drawer
    private static class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Held weakly so this listener, kept by the ListView, does not keep the manager reachable;
         * clicks after the manager is collected are ignored.
         */
        WeakReference<DrawerManager> outerPtr;

        public DrawerItemClickListener(DrawerManager o) {
            outerPtr = new WeakReference(o);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DrawerManager outer = outerPtr.get();
            if(outer != null) {
                outer.onDrawerItemClicked(position);
            }
        }
    }

    /**
     * Listeners are notified before the selection changes, so getSelectedItem still returns the
     * previous row inside their callback; section rows are disabled by DrawerAdapter.isEnabled,
     * and ListView does not report clicks on them.
     */
    private void onDrawerItemClicked(int position) {
        AppCompatActivity activity = mActivityPtr.get();
        if(activity == null)
            return;
        notifyOnDrawerItemClickedListeners(position);
        setSelectedItem(position);
        mDrawerLayout.closeDrawer(mDrawerContainer);
    }

    /**
     * True when the toggle consumed the item, meaning the drawer icon was pressed; otherwise the
     * caller handles it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void addListener(DrawerListener listener) {
        mDrawerListeners.addUnique(listener);
    }

    public void removeListener(DrawerListener listener) {
        mDrawerListeners.remove(listener);
    }

    public void notifyOnDrawerItemClickedListeners(int position) {
        for (DrawerListener l:mDrawerListeners) {
            l.onDrawerItemClicked(position);
        }
    }



    /**
     * Shows mAppTitle, not the per-item title, and needs a support action bar, since
     * getSupportActionBar returns null without one.
     */
    private void refreshToolbar(AppCompatActivity activity) {

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(mAppTitle);
        activity.invalidateOptionsMenu();

    }

    private void updateTitle(String title) {
        AppCompatActivity activity = mActivityPtr.get();
        if(activity == null)
            return;

        mTitle = title;
        refreshToolbar(activity);
    }
}
