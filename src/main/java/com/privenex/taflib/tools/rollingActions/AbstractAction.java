/*
 * Base unit of work for a sequence of rolling actions. callRun marks the action enabled, running
 * and alive, then calls the overridable run(). A subclass finishes by calling sendResult, which
 * stores the outcome and reports to a weakly held ActionListener. The running flag makes sure a
 * listener hears of a given run at most once.
 */
package com.privenex.taflib.tools.rollingActions;

import com.privenex.taflib.helpers.LogHelper;

import java.lang.ref.WeakReference;

public class AbstractAction{
    
    public static String TAG = AbstractAction.class.getSimpleName();

    protected String mMoreInfo;
    protected String mTag ;
    protected String mPositiveMessage;
    protected String mNegativeMessage;
    protected boolean mResultState = false;
    private boolean mEnabled = true;
    
    /**
     * volatile because run() may complete on another thread and call sendResult there, while
     * isRunning is read elsewhere.
     */
    protected volatile boolean mIsRunning = false;
    protected volatile boolean mIsAlive = false;
    
    /**
     * Weak, so an action does not keep its listener alive. A null listener from the one-argument
     * constructor simply means results go nowhere.
     */
    protected WeakReference<ActionListener> mListenerPtr;
    
    
    public AbstractAction(String tag, ActionListener listener){
        mTag = tag;
        mListenerPtr = new WeakReference<ActionListener>(listener);
    }
    
    public AbstractAction(String tag){
        this(tag, null);
    }
    
    public AbstractAction(){
        this("");
    }
    
    public void run(){
        //should be overriden
    }
    
    /**
     * Exceptions thrown by run() are turned into a failed result. That way the listener is still
     * told and a sequence does not stall.
     */
    public void callRun(){
        LogHelper.log(TAG, "callRun", getTag());
        setEnabled(true);
        mIsRunning = true;
        mIsAlive = true;
        try{
            run();
        } catch(Exception ex){
        	LogHelper.logx(TAG, "callRun", ex);
            sendResult(false);
        }

    }

    public void setEnabled(boolean state){
        mEnabled = state;
    }
    public boolean isEnabled(){
        return mEnabled;
    }
    
    public String getTag(){
        return mTag;
    }
    
    public void setTag(String tag){
        mTag = tag;
    }

    public boolean getState() {
        return mResultState;
    }
    
    protected void setResult(boolean state){
        mResultState = state;
    }

    
    public void setPositiveMessage(String positiveMessage) {
        mPositiveMessage = positiveMessage;
    }
    
    public String getPositiveMessage(){
        return mPositiveMessage;
    }
    
    public void setNegativeMessage(String negativeMessage) {
        mNegativeMessage = negativeMessage;
    }
    
    public String getNegativeMessage(){
        return mNegativeMessage;
    }
    
    public void setMoreInfo(String moreInfo) {
        mMoreInfo = moreInfo;
    }
    
    public String getMoreInfo(){
        return mMoreInfo;
    }
    
    /**
     * Hook for subclasses; returning false makes isRunning clear the running flag.
     */
    public boolean checkRunning(){
		return true;
    }
    public boolean isRunning(){
    	// Once false, the flag stays false until the next callRun, even if checkRunning later
    	// returns true.
    	mIsRunning = mIsRunning && checkRunning();
        return mIsRunning;
    }
    public void stop(){
    	mIsRunning = false;
    }
    
    protected void sendResult(){
	    // Stops a second report, and stops a report after stop(). The flag is cleared even when
	    // the listener has been collected.
	    if ( mIsRunning ) {
	        ActionListener listener =  mListenerPtr.get();
	        if ( listener != null) listener.actionDone(this);
	        mIsRunning = false;
	    }
    }
    protected void sendResult(boolean state){
        setResult(state);
        sendResult();
    }

    public void setActionListener(ActionListener listener){
        mListenerPtr = new WeakReference<ActionListener>(listener);
    }

}
