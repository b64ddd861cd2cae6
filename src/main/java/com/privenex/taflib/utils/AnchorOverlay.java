/*
 * Shows a full-width layout as a system overlay window, added straight to the WindowManager at the
 * top-left corner and normally neither focusable nor touchable. start and stop only act when the
 * visible flag says so. show adds the view and hide removes it, and both set the visible and
 * started flags together. One shared set of window layout params carries every window setting. The
 * orientation, screen-on and fullscreen methods rewrite its flags or orientation and push the
 * change with updateViewLayout. Each method named with an OnUI suffix posts the plain version to
 * the main thread. That lets callers on other threads trigger it.
 */
package com.privenex.taflib.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.WeakArrayList;

public class AnchorOverlay extends RelativeLayout {

	public static String TAG = AnchorOverlay.class.getSimpleName();

	/**
	 * Display and edit mode values, the same as HotspotOverlay's; this class does not read them.
	 */
	public static int MODE_DISPLAY = 0;
	public static int MODE_EDIT = 1;

    protected Context mContext;

    /**
     * Bound to the main looper so the OnUI variants run their work on the UI thread whatever
     * thread calls them.
     */
    private Handler mUiHandler;
    /**
     * The one params object that every layout update writes; the flag setters assign the whole
     * flags value rather than adding bits, so each call undoes the flags of the one before.
     */
    private WindowManager.LayoutParams mOverlayLayoutParams;
    private WindowManager mWinManager;
    private boolean mIsVisible = false;
    /**
     * Set and cleared together with mIsVisible inside show and hide; start only queues show, so
     * isStarted stays false until the posted show has run.
     */
    private boolean mIsStarted = false;
    protected WeakArrayList<AnchorListener> mListeners;

    public static class AnchorListener
    {

    }

	public AnchorOverlay(Context context) {
		super(context);
        mContext = context;

        mUiHandler = new Handler(Looper.getMainLooper());

        // The window params must exist before anything can call show or the update methods, which
        // all read mOverlayLayoutParams.
        initWinManager();
        initView();
        mListeners = new WeakArrayList<AnchorListener>();
    }

    void initWinManager(){

        // Rebuilds the params from scratch, so any flags, fullscreen state or orientation lock set
        // earlier are lost each time this runs.
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        mOverlayLayoutParams.width = android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.height = android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mWinManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        
        // sets gravity and starting x, y
        mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;
        mWinManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
    }
    void initView(){
    	// Asks this layout to fill its parent and accept focus and clicks at view level; the
    	// window flags chosen in initWinManager still keep the window from taking touches or
    	// focus.
    	LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        this.setLayoutParams(llLayoutParams );
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setClickable(true);

    }

        /**
         * Only acts while the overlay is shown; it replaces all flags, so it also clears
         * FLAG_FULLSCREEN, and isFullscreen then returns false.
         */
        public void turnScreenOn() {
        	if(mIsVisible){
        		mOverlayLayoutParams.flags =
        				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
        				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
        				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
        				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
        				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
        				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        		mWinManager.updateViewLayout(this, mOverlayLayoutParams);
        	}
        }

        /**
         * Pins the window to the orientation the display has now, as read by DisplayHelper;
         * ignored while the overlay is hidden.
         */
        public void lockOrientation(){
        	if(mIsVisible){
        		int orientation = DisplayHelper.getScreenOrientation(mContext);
        		mOverlayLayoutParams.screenOrientation = orientation;
        		mWinManager.updateViewLayout(this, mOverlayLayoutParams);
        	}
        }

        public void lockOrientationOnUI(){
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    lockOrientation();
                }
            });
        }

        /**
         * Hands the orientation back to the system; ignored while hidden.
         */
        public synchronized void unlockOrientation(){
        	if(mIsVisible){
        		mOverlayLayoutParams.screenOrientation=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        		mWinManager.updateViewLayout(this, mOverlayLayoutParams);
        	}
        }

        public void toggleFullscreenOnUI(){
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    toggleFullscreen();
                }
            });
        }

        /**
         * Reads the FLAG_FULLSCREEN bit to decide: if it is set, this calls showSystemUI, and if
         * it is clear, it calls hideSystemUI.
         */
        public void toggleFullscreen(){
            setFullscreen (!isFullscreen());
        }

        public void setFullscreen(boolean state){
            if(state)
                hideSystemUI();
            else
                showSystemUI();
        }

        public void unlockOrientationOnUI(){
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    unlockOrientation();
                }
            });
        }

        public void hideSystemUIOnUI(){
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    hideSystemUI();
                }
            });
                }

        /**
         * Unlike the orientation and screen-on methods, this does not check mIsVisible before
         * calling updateViewLayout.
         */
        public void hideSystemUI(){
            LogHelper.log("hideSystemUI");
            // Navigation hiding is always requested. From JELLY_BEAN on, the status-bar and layout
            // flags are added, and from KITKAT on, the sticky immersive flag is added. So a KITKAT
            // device gets all five flags.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions |=
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION ;

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions |=View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            this.setSystemUiVisibility(uiOptions);

            // Sets FLAG_FULLSCREEN, which isFullscreen reads. It drops FLAG_NOT_FOCUSABLE, so the
            // window can take focus while in this state.
            mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN|
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

            mWinManager.updateViewLayout(this, mOverlayLayoutParams);


        }
                public void showSystemUIOnUI(){
                    mUiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            showSystemUI();
                        }
                    });
        }

                /**
                 * Clears the view's system UI flags and puts back the default not-focusable,
                 * not-touchable window flags, which clears FLAG_FULLSCREEN.
                 */
                public void showSystemUI(){
                    LogHelper.log("showSystemUI");

                    this.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    mOverlayLayoutParams.flags =
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE ;

                    mWinManager.updateViewLayout(this, mOverlayLayoutParams);

                }

                public boolean isFullscreen(){
                    return (mOverlayLayoutParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN)==WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }

                /******************************************************************************/
                public synchronized void start()
                {

                    // Acts only when hidden and queues show through showOnUI, so the add happens
                    // later on the UI thread; repeated calls before it runs are absorbed by the
                    // mIsVisible check in show.
                    if(!mIsVisible){
                        showOnUI();
                    }
                }

                public synchronized void stop()
                {
                    // Removes the window at once on the calling thread, unlike start.
                    if(mIsVisible){
                        hide();
                    }
                }
                public synchronized boolean isStarted(){
                    return mIsStarted;
                }

                
                public void addListener(AnchorListener listener){
                    mListeners.addUnique(listener);
                }

                public void removeListener(AnchorListener listener){
                    mListeners.remove(listener);
                }

                protected void notifyHotspotClickedListeners(){
                    for(AnchorListener listener:  mListeners){

                    }
                }

                protected void notifyHotspotTouchDownListeners(){
                    for(AnchorListener listener:  mListeners){

                    }
                }
                /********************************************************/
                private void onViewLoaded(){
                    LogHelper.log(TAG, "onViewLoaded");
                }

                private void onViewUnloaded(){
                    LogHelper.log(TAG, "onViewUnloaded");
                }

                public void showOnUI(){
                    AppHelper.postOnUi(mContext, new Runnable() {
                        @Override
                        public void run() {
                            show();
                        }
                    });
                }

        	    /**
        	     * Must run on the UI thread because it adds a view to the WindowManager; showOnUI
        	     * arranges that.
        	     */
        	    public synchronized void show()
        	    {
        	        if(!mIsVisible){
        	            mIsStarted  = true;

        	            ViewTreeObserver vto = getViewTreeObserver();
        	            // One-shot listener: it removes itself on the first layout pass, so
        	            // onViewLoaded runs once for each show.
        	            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

        	            	@Override
        	                public void onGlobalLayout()
        	                {

        	            		ViewHelper.removeOnGlobalLayoutListener(AnchorOverlay.this, this);
        	            		AnchorOverlay.this.onViewLoaded();
        	                }
        	            }); 

        	            mOverlayLayoutParams.x=0;
        	            mOverlayLayoutParams.y=0;
        	            
        	            // Rebuilds the params, which also resets x and y to zero and drops any
        	            // flags or orientation set before this show.
        	            initWinManager();
        	            mWinManager.addView(this, mOverlayLayoutParams);
                        mIsVisible  = true;
        	        }     
        	    }

    	    /**
    	     * Clears both flags after removing the view; a second call while hidden does nothing.
    	     */
    	    public synchronized void hide()
    	    {	
    	        if(mIsVisible){
    	        	mWinManager.removeView(this);
                    mIsVisible  = false;
    	            mIsStarted  = false;
                }
    	    }

           @Override
            protected void onDetachedFromWindow() {
                // Called when the WindowManager removes the view, which hide triggers.
                super.onDetachedFromWindow();
                onViewUnloaded();
            }

	
}
