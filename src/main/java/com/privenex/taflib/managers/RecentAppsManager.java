/*
 * Tracks recently used apps so callers can step between them. start() clears the list and
 * registers with RunningAppsManager, whose callbacks add each launchable or launcher package next
 * to the current one. The get methods only peek at a neighbour, while the move methods also make
 * it the current app. Repeated moveToPreviousApp calls therefore walk around the list and wrap at
 * its ends.
 */
package com.privenex.taflib.managers;

import android.content.Context;
import android.graphics.Rect;

import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;

/**
 * Keeps a circular, ordered list of recently foregrounded apps for stepping back and forth between
 * them. App changes arrive on RunningAppsManager's thread, so the list and the running app are
 * used under this object's lock.
 */
public class RecentAppsManager implements RunningAppsManager.RunningAppsListener{
    public static String TAG = RecentAppsManager.class.getSimpleName();

    /**
     * Reaching this size triggers removal of the oldest entry, so after each addApp the list holds
     * at most seven packages.
     */
    private static  int RECENT_APPS_LIST_SIZE = 8;
    private Context mContext;
    private int  mMaxRecentApps = RECENT_APPS_LIST_SIZE;
    private ArrayList<String> mRecentApps;
    private String mRunningApp;

   private static class Loader {
       private static final RecentAppsManager INSTANCE = new RecentAppsManager();
   }

    /**
     * The holder class creates the single instance on the first call.
     */
    public static RecentAppsManager i() {
         return Loader.INSTANCE;
    }

    public RecentAppsManager() {
        mRecentApps  = new  ArrayList<>();
        loadDefault();
    }

    void loadDefault(){
        mRunningApp = "";
    }

    public synchronized void start( Context ctx){
        mContext = ctx;

        mRecentApps.clear();

        RunningAppsManager.i().addListener(this);
    }
    public  void stop() {
        RunningAppsManager.i().removeListener(this);
    }
    public synchronized void clear(){
        mRecentApps.clear();
    }
    public synchronized String moveToPreviousApp(){
        mRunningApp = getPreviousApp();
        return mRunningApp;
    }
    
    public synchronized String getPreviousApp() {
        String prevApp = mRunningApp;

        if ( mRecentApps.size()>0){
            // Example: with list [A, L, B], L a launcher and B running, pos becomes 1; L is
            // skipped and A is returned. A running app missing from the list gives index -1, so
            // pos wraps to the last entry.
            int pos = mRecentApps.indexOf(mRunningApp);
            pos--;
            if (pos <0 ) {
                pos = mRecentApps.size() - 1;
            }
            prevApp = mRecentApps.get(pos);
            
            // Only one launcher entry is skipped, and none when it is the sole entry.
            if (PackageHelper.isLauncher(mContext, prevApp) && mRecentApps.size()>1) {
                pos--;
                if (pos <0 ) {
                    pos = mRecentApps.size() - 1;
                }
                prevApp = mRecentApps.get(pos);
            }
        }

        return prevApp;
    }
    
    
    public synchronized String moveToNextApp(){
        mRunningApp = getNextApp();
        return mRunningApp;
    }
    
    public synchronized String getNextApp() {
        String nextApp = mRunningApp;

        if ( mRecentApps.size()>0){
            int pos = mRecentApps.indexOf(mRunningApp);
            pos++;
            if (pos >= mRecentApps.size() ) {
                pos = 0;
            }
            nextApp = mRecentApps.get(pos);
            if (PackageHelper.isLauncher(mContext, nextApp) && mRecentApps.size()>1) {
               // skip the launcher entry
                pos++;
                if (pos >= mRecentApps.size() ){
                    pos = 0;
                }
                nextApp = mRecentApps.get(pos);
            }
        }
        return nextApp;
    }
    
    
    private void addApp(String newApp) {
        if (PackageHelper.isLaunchable(mContext, newApp) || PackageHelper.isLauncher(mContext, newApp)) {
            // A package already listed keeps its position and only becomes the running app below.
            if (!mRecentApps.contains(newApp)) {
                //if we are from home screen, we do a trick. We
                // make the app before the home as the current running app
                int curPos;
                // Example: with list [A, B], B running and new app C, the result is [A, B, C].
                // With list [A, L] and launcher L running, getPreviousApp gives A, so C lands at
                // index 1: [A, C, L]. A running app absent from the list yields index -1, and the
                // new app is inserted at the front.
                if (PackageHelper.isLauncher(mContext, mRunningApp)) {
                    String virtualrunningApp = getPreviousApp();
                    curPos = mRecentApps.indexOf(virtualrunningApp);
                } else {
                    curPos = mRecentApps.indexOf(mRunningApp);
                }

                mRecentApps.add(curPos + 1, newApp);
            }

            if (mRecentApps.size() == mMaxRecentApps) {
                mRecentApps.remove(0);
            }

            mRunningApp = newApp;
        }
    }

    @Override
    public synchronized void onRunningAppChanged(String packageName) {
        addApp(packageName);
    }

    @Override
    public void onRunningAppChanged(String packageName, Rect windowBounds) {

    }

    @Override
    public void onWindowBoundsChanged(Rect windowBounds) {

    }
}
