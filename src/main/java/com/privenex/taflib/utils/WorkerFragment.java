/*
 * Runs a single background Task in a retained, headless fragment and reports progress and the
 * result through a Callback. Callers set the task, title, callback and progress flag first, then
 * call start. start adds the fragment under a tag, after any fragment found under that tag has
 * been stopped. The add is committed through the FragmentManager, and onAttach then records the
 * activity's FragmentManager. Then onCreate optionally shows a progress dialog and launches the
 * Worker. The Worker passes progress and the final Bundle back to this fragment, which stops
 * itself when resumed and then notifies the callback.
 */
package com.privenex.taflib.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;

/**
 * This Fragment manages a single background task and retains itself across
 * configuration changes.
 */
public class WorkerFragment extends Fragment  {

    public static String TAG = WorkerFragment.class.getSimpleName();

    private static String TAG_PROGRESS_DIALOG = "progressDialog";

    public interface Task {
    	/**
    	 * Called on the background thread with the Worker, for progress updates, and the Bundle
    	 * given to start; the returned Bundle goes to Callback.onTaskFinished.
    	 */
    	Bundle run(Worker worker, Bundle params);
    }

    /**
     * AsyncTask that runs the fragment's Task off the main thread and sends progress and the
     * result back through the fragment.
     */
    public static class Worker extends AsyncTask<Bundle, Integer, Bundle> {
        
    	WorkerFragment mFragment;

    	void setFragment(WorkerFragment fragment){
    		mFragment =fragment;
    	}

    	/**
    	 * Lets the Task publish progress from the background thread, since publishProgress is
    	 * protected.
    	 */
    	public void updateProgress(Integer ...progress){
    		super.publishProgress(progress);
    	}
    	
    	@Override
        protected Bundle doInBackground(Bundle...params) {
            Bundle result = null;
            try {
            	if(mFragment == null)
            		result =  null;
            	else
            		result =  mFragment.mTask.run(this, params[0]);
			} catch (Exception ex) {
				LogHelper.logx(ex);
			}
			return result;
        }
    	
        @Override
        protected void onProgressUpdate(Integer... progress) {
        	// Only the first progress value is forwarded.
        	if(mFragment != null)
        		mFragment.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Bundle result) {
			// Runs on the main thread once the task returns; it is not called if the task was
			// cancelled by stop.
			if(mFragment != null)
				mFragment.onTaskFinished(result);
        }
    }

    public interface Callback{
    	public void onProgress(int i);
    	public void onTaskFinished(Bundle result);
    }
    
    
    private Context mContext;

    private Task mTask;

    private Worker mWorker;

    private Bundle mParams;

    private String mTag;

    private FragmentManager mFragmentManager;
    
    private String mTitle;
    
    private MyProgressDialog mProgressDialog;
    
    /**
     * Guards against a second start; only stop resets it.
     */
    private boolean mIsRunning=false;

    private Callback mCallback;
    
    /**
     * Read in onCreate to decide whether to show the dialog, and in stop to decide whether to
     * dismiss it, so it must be set before start.
     */
    private boolean mEnableProgressUi = true; 

    
    
    public void enableProgressUi(boolean state){
    	mEnableProgressUi = state;
    }
    
    public void setTask(Task task){
    	mTask = task;
    }
    
    public void setTitle(String title){
    	mTitle = title;
    }
    
    public void setCallback(Callback cb){
    	mCallback = cb;
    }

    
    /**
     * Returns false and logs instead of throwing when already running. Otherwise it stores the tag
     * and params that onCreate will read, and returns true.
     */
    public synchronized boolean start(FragmentManager fm, String tag, Bundle params){
            LogHelper.log(TAG+" start");
    	boolean ret;
    	
    	try
    	{
        	if(mIsRunning)
        		throw new Exception("Worker is already running");
        	
	        mTag = tag;
	        mParams = params;
	        
	        // A fragment still registered under the same tag is stopped first, which removes it
	        // and cancels its worker.
	        WorkerFragment oldInstance = (WorkerFragment) fm.findFragmentByTag(tag);
	        if(oldInstance!= null){
                LogHelper.log("old instance found");
	        	oldInstance.stop();
	        }
	           
        	// commit is asynchronous, so onAttach and onCreate, and with them the task launch, run
        	// later on the main thread.
        	fm.beginTransaction().add(this, tag).commit();
	        
	        mIsRunning = true;
	        ret = true;
        }
    	catch(Exception ex)
    	{
    		LogHelper.logx(ex);
    		ret = false;
    	}
        return ret;
    }
    
    /**
     * Removes the fragment, dismisses the dialog if one is registered under its tag, and cancels
     * the worker with interruption. Any exception is logged and swallowed, and it always returns
     * true.
     */
    public synchronized boolean stop(){
        LogHelper.log(TAG+" stop");
    	try
    	{
    	
    	mFragmentManager.beginTransaction().remove(this).commit();
	        if(mEnableProgressUi && isProgressDialogShowing()){
	        	mProgressDialog.dismiss();
	        }
			if(mWorker !=null)	{
				mWorker.cancel(true);
	        }
			mWorker = null;
			mIsRunning=false;
    	}
    	catch(Exception ex)
    	{
    		LogHelper.logx(ex);
    		
    	}
        return true;
    };
    
    public synchronized boolean isRunning(){
    	return mIsRunning;
    }
    /**
     * Runs once only, because the instance is retained; after a configuration change neither the
     * dialog nor the worker is created again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();

        setRetainInstance(true);
        
		mProgressDialog = new MyProgressDialog();
		mProgressDialog.setFragment(this);
		// Uses mFragmentManager from onAttach, which runs before onCreate, and the tag stored by
		// start.
		if(mEnableProgressUi)
			mProgressDialog.show(mFragmentManager, mTag+TAG_PROGRESS_DIALOG);
				
        mWorker = new Worker();
        mWorker.setFragment(this);        
        // Passes the single params Bundle, which the worker reads as params[0].
        mWorker.execute(mParams);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogHelper.log(TAG+" onAttach");
        // Stored so the fragment can remove itself and look up its dialog in stop.
        mFragmentManager = activity.getFragmentManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG+" onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogHelper.log(TAG+" onDetach");
        // Cleared here, so stop and isProgressDialogShowing after detach throw inside the lookup;
        // stop catches that.
        mFragmentManager = null;
    }

    /**
     * Only checks that a fragment is registered under the dialog tag, not whether it is on screen.
     */
    public boolean isProgressDialogShowing(){
    	Fragment dlg = mFragmentManager.findFragmentByTag(mTag+TAG_PROGRESS_DIALOG);
    	return dlg != null;
    }
    

    public void onProgress(int percent){
    	if(mCallback!= null)
    		mCallback.onProgress(percent);    
    }
    
    /**
     * stop is skipped when the fragment is not resumed. In that case the fragment and dialog stay
     * registered and isRunning stays true until stop is called, though the callback still gets the
     * result.
     */
    public void onTaskFinished(Bundle result){
        if(isResumed()){
        	stop();
        }
        if(mCallback!= null)
		mCallback.onTaskFinished(result);    


    }




    /**
     * Retained dialog that shows an indeterminate spinner beside the worker's title; it reads the
     * title through mFragment, so setFragment must be called before the view is built.
     */
    public static class MyProgressDialog extends DialogFragment {
     
    	WorkerFragment mFragment;
        ProgressBar mProgressView;
        TextView mLabelView;
        Context mContext;

        void setFragment(WorkerFragment fragment){
        	mFragment = fragment;
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mContext = getActivity().getApplicationContext();
            setRetainInstance(true);
        
        }
        
        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		// Padding of 7 dp and spacing of 10 dp, converted to pixels for the current density.
    		int LAYOUT_PADDING = DisplayHelper.dpToPx(mContext, 7);
    		int INNER_SPACING = DisplayHelper.dpToPx(mContext, 10);
          	 
        	// The no-title feature is requested before the content is set, since windows only
        	// accept feature requests at that point.
        	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            

            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING);

            mProgressView = new ProgressBar(mContext);
        	mProgressView.setIndeterminate(true);
        	
        	mLabelView = new TextView(mContext);
            mLabelView.setTextAppearance(mContext,  android.R.style.TextAppearance_Medium );
            mLabelView.setText(mFragment.mTitle);
            
            layout.addView(mProgressView, lparams);
            lparams.setMargins(INNER_SPACING, 0, 0, 0);
            layout.addView(mLabelView, lparams);
            
            // Taps outside the dialog do not close it.
            getDialog().setCanceledOnTouchOutside(false);
            
            return layout;
        }

        @Override
        public void onDestroyView() {
            // For a retained dialog, clearing the dismiss message keeps the dialog window's
            // teardown during a configuration change from dismissing the retained fragment.
            if (getDialog() != null && getRetainInstance())
                getDialog().setDismissMessage(null);
                
            
            super.onDestroyView();
        }
        

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
        
    }


}
