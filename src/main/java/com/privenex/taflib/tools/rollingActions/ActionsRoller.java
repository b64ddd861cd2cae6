/*
 * Retained headless fragment that runs a list of AbstractActions one after another. startRolling
 * runs the first action. Each action's sendResult comes back to actionDone, which records a
 * ResultMessage, updates progress for the ActionsRollerListeners and either starts the next action
 * or ends the roll. A failed action ends the roll, so later actions never run.
 */
package com.privenex.taflib.tools.rollingActions;

import android.os.Bundle;

import com.privenex.taflib.entities.ResultMessage;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.TaskFragment;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.List;

public class ActionsRoller extends TaskFragment implements ActionListener
{
    public static String TAG = ActionsRoller.class.getSimpleName();


    private List<AbstractAction> mActions;
    /**
     * Index of the next action to run, which is also the number finished so far.
     */
    private volatile int mRolledActionsCount = 0;

    /**
     * Progress added for each finished action: 1 divided by the number of actions.
     */
    private volatile float mProgressStep;
    private volatile float mProgress;
    
    private WeakArrayList<ActionsRollerListener> mListeners;
    private ArrayList<ResultMessage> mResultMessagesList;

    private volatile boolean mIsRolling;


    
    public ActionsRoller(){
        mActions = new ArrayList<AbstractAction>();
        mListeners = new WeakArrayList<ActionsRollerListener>();
        reset();
    }


    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Keeps the fragment, with its actions and results, across configuration changes.
        setRetainInstance(true);
	}

    
    public void addAction(AbstractAction action){
        // The roller registers itself as the action's listener, replacing any listener set before.
        action.setActionListener(this);
        mActions.add(action);
    }
    

    public void startRolling()
    {
        try{
            if (mIsRolling) {
                // The roll under way goes on; its running action is left alone.
                LogHelper.log(TAG, "Rolling was already started");
                return;
            }
            
            
            // Clears earlier results and stops any actions still marked running before the new
            // roll begins.
            reset();
            
            mIsRolling = true;
  
            // For example, 4 actions give a step of 0.25.
            mProgressStep = (1f / mActions.size());
            
            // With no actions, the exception leads to the catch block, which takes the stopRolling
            // branch because the index is not below the size.
            if ( mActions.size() == 0) {
                throw new Exception("No actions found");
            }
            
            mActions.get(mRolledActionsCount).setEnabled(true);
            mActions.get(mRolledActionsCount).callRun();

        } catch(Exception ex){
            LogHelper.logx(ex);
            if (mRolledActionsCount < mActions.size()) {
                // Reports the current action as failed if it is still marked running. actionDone
                // then records the failure and stops the roll.
                mActions.get(mRolledActionsCount).sendResult(false);
            } else {
                stopRolling();
            }
        }
        
        
        
    }
    
    
    
    public void stopRolling()
    {
        mIsRolling = false;
        mRolledActionsCount = 0;
    }
    
    public float getProgress(){
        return mProgress;
    }

    public boolean isRolling(){
        return mIsRolling;
    }

    public void reset()
    {
    	stopActions();
        mIsRolling = false;
        mRolledActionsCount = 0;
        mProgress = 0;
        mResultMessagesList = new ArrayList<ResultMessage>();
        
    }



    public void addResultMessage(ResultMessage msg)
    {
        mResultMessagesList.add(msg);
    }
    
    
    
    public int getResultMessagesCount()
    {
        return mResultMessagesList.size();
    }
    
    public ResultMessage[] getResultMessagesArray()
    {
        return mResultMessagesList.toArray(new ResultMessage[mResultMessagesList.size()]);
    }
    
    public ArrayList<ResultMessage> getResultMessagesList()
    {
        return mResultMessagesList;
    }

    // Listener management
    public void addListener(ActionsRollerListener listener)
    {
        mListeners.addUnique(listener);

    }

    public void removeListener(ActionsRollerListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * Called from whichever thread finished the action, so listeners may run off the main thread.
     */
    private void notifyOnProgressListener(float progress, AbstractAction action)
    {
        for (ActionsRollerListener listener : mListeners)
        {
            listener.onRollerProgress(progress, action);
        }
    }

    public void clearActions(){
    	mActions.clear();
    }
    
    /**
     * Only clears each action's running flag, so results they send afterwards are dropped.
     */
    public void stopActions(){
    	for(AbstractAction action : mActions){
    		if (action != null ){
    			action.stop();
    		}
    	}
    }
    

    @Override
    public synchronized void actionDone(AbstractAction action)
    {
        mRolledActionsCount++;
        mProgress = (mRolledActionsCount * mProgressStep);
        
        // Disabled actions still count toward progress but add no result message.
        if ( action.isEnabled() ){
	        String msg = action.getState() ? action.getPositiveMessage() : action.getNegativeMessage();
	       
	        mResultMessagesList.add(new ResultMessage(action.getState(), msg, action.getMoreInfo()));
        }

        notifyOnProgressListener(mProgress, action);
        
        try {
			// Blocks the reporting thread for 200 ms after each action; an interrupt just ends the
			// wait early.
			Thread.sleep(200);
		} catch (InterruptedException e) {}
        
        // Go to next action
        if (action.getState() && mRolledActionsCount < mActions.size())
        {

            mActions.get(mRolledActionsCount).callRun();
        } else {
            // All actions are done, or the last one failed
            stopRolling();
        }


    }



	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
   



}
