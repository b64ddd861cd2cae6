/*
 * Provides a base fragment whose lifecycle callbacks each write a trace line only when a subclass
 * overrides allowTracingCycles to return true, each line naming the fragment by the subclass's
 * getClassTag. It also keeps two flags that other code can poll: one follows the pager visibility
 * hint, the other is set in onStart and cleared in onStop. A set of readiness checks reports
 * whether the host activity is usable and whether a fragment transaction is allowed yet. It sends
 * activity results on to child fragments and frees drawables when the view is torn down.
 */
package com.privenex.taflib.ui.custom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.interfaces.ICustomActivity;

import java.lang.reflect.Field;
import java.util.List;

public abstract class  CustomFragment extends Fragment {

    public static String TAG = CustomFragment.class.getSimpleName();
    /**
     * Follows the last pager visibility hint; it only becomes false after a true hint has been
     * seen, so onFragmentInvisible never fires for a fragment that was never visible.
     */
    private volatile boolean mIsVisible = false;
    private volatile boolean mIsPaused = true;
    /**
     * True only between onStart and onStop; read through isUiReady.
     */
    private volatile boolean mIsUiReady;
    String mCustomTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every creation, including recreation after a configuration change, and before
        // any subclass code that follows its own super.onCreate call.
        Gtaf.init(getActivity().getApplicationContext());

        if (allowTracingCycles())
        LogHelper.log("Frag "+getClassTag()+" : onCreate");
    }



    /**
     * Writes the support Fragment's private mActivity field by reflection, so getActivity returns
     * the given activity without a real attach; if the field is not found or not writable, the
     * checked exception is rethrown wrapped in a RuntimeException.
     */
    public void setActivity(Activity activity){
        try {
            Field activityField = Fragment.class.getDeclaredField("mActivity");
            activityField.setAccessible(true);
            activityField.set(this, activity);
        }  catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isReady(){
        // All three conditions must hold: a non-null host that is not finishing, and the fragment
        // currently added to it.
        if(getActivity()== null || getActivity().isFinishing() || !isAdded()){
            return false;
        }
        return true;
    }

    public boolean isActivityReady(){
        // Same host check as isReady but without isAdded, so it can be true for a fragment that
        // was removed while its activity lives on.
        if(getActivity()== null || getActivity().isFinishing())
            return false;
        return true;
    }

    public boolean isTransactReady(){
        // The host must implement ICustomActivity or the cast throws; a null host casts fine and
        // yields false, as does a host whose state is already saved.
        ICustomActivity act = (ICustomActivity)getActivity();
        if(act== null || act.isStateSaved())
            return false;
        return true;
    }

    public boolean isUiReady(){
        return mIsUiReady;
    }

    /***************************************************************************************/

    protected void setCustomTag(String tag){
        mCustomTag = tag;
    }

    protected String getCustomTag(){
        return mCustomTag;
    }

    /**
     * Default off; every trace call in this class checks this first, so overriding it to true
     * turns on logging for the whole lifecycle of that subclass.
     */
    protected boolean allowTracingCycles(){
        return false;
    }

    /**
     * Subclasses must supply the name that appears in every trace line.
     */
    public abstract String getClassTag();
    public boolean myIsVisible(){
        return mIsVisible;
    }

    public void onFragmentVisible(){
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onFragmentVisible");
    }
    public void onFragmentInvisible(){
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onFragmentInvisible");
    }
    public void onRegisterInPagerAdapter(){
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onRegisterInPagerAdapter");
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A true hint always fires onFragmentVisible, even when already visible; a false hint
        // fires onFragmentInvisible only after a true one. Example: hints true, false, false give
        // one visible call and one invisible call.
        if (isVisibleToUser) {
            mIsVisible = true;
            onFragmentVisible();
        } else { // not visible
            if (mIsVisible) {
                onFragmentInvisible();
                mIsVisible = false;
            }
        }
    }
    /***************************************************************************************/
    //FRAGMENT CYCLE
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onAttach");
    }

    /**
     * The system calls this when it's time for the fragment to draw its user
     * interface for the first time. To draw a UI for your fragment, you must
     * return a View from this method that is the root of your fragment's
     * layout. You can return null if the fragment does not provide a UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onCreateView");
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onActivityCreated");


    }

    @Override
    public void onStart() {
        super.onStart();
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onStart");
        // Set after super.onStart, so code running inside the base onStart still sees false.
        mIsUiReady = true;

    }

    @Override
    public void onResume() {
        super.onResume();
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onPause");
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so anything reached during the base stop already sees the
        // UI as not ready.
        mIsUiReady = false;
        super.onStop();
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onDestroyView");

        // Drawables of the view hierarchy are released while the view is still there.
        ViewHelper.unbindDrawables(this.getView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onDestroy");

        // A collection is requested once the view's drawables were released. gc() is only a hint
        // to the runtime.
        Runtime.getRuntime().gc();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onDetach");

    }

    public void onChildViewReady(){
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onChildViewReady");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onViewStateRestored");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onSaveInstanceState");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onCreateOptionsMenu");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (allowTracingCycles())
            LogHelper.log("Frag "+getClassTag()+" : onPrepareOptionsMenu");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            if (allowTracingCycles())
                LogHelper.log("Frag "+getClassTag()+" : onActivityResult");

        // forward result to child fragments
        List<Fragment> frags = getChildFragmentManager().getFragments();
        if (frags != null) {
            for (Fragment fr : frags) {
                if (fr != null) {
                    fr.onActivityResult(requestCode, resultCode, data);

                }
            }
        }
    }

}
