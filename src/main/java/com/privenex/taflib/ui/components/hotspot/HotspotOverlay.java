/*
 * Shows a floating rectangle above other apps through the WindowManager, either as a tappable
 * hotspot or as a full-screen editor for choosing its bounds. start stores the requested position
 * and size, and show, posted to the UI thread, adds this layout as its own window configured for
 * the mode; a one-shot layout listener then shows the matching child and sizes it. In display
 * mode, touches on the hotspot child vibrate and are relayed to listeners as down, up and click
 * events. In edit mode, a press and release outside the selector reports its position and size to
 * listeners and closes the overlay. mIsVisible guards every window add, update and remove.
 */
package com.privenex.taflib.ui.components.hotspot;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privenex.taflib.R;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Dimension;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

public class HotspotOverlay extends RelativeLayout{

    public static String TAG = HotspotOverlay.class.getSimpleName();

    /**
     * Transparent child that takes touches in display mode and is hidden in edit mode.
     */
    private View mHotspot;
    /**
     * Window parameters reused across show calls; show rewrites size, position and flags each
     * time, while the orientation methods change only screenOrientation.
     */
    private WindowManager.LayoutParams mOverlayLayoutParams;
    private WindowManager mWinManager;
    protected Context mContext;
    /**
     * addListener uses addUnique, so registering the same listener twice leaves one entry.
     */
    protected WeakArrayList<HotspotListener> mListeners;
    private Handler mUiHandler;
    private RectSelectorView mRectSelector;
    /**
     * Position and size passed to start, in pixels; show uses them for the display-mode window,
     * onViewLoaded for the child size and the edit-mode selector position.
     */
    private Point mHotspotPosition;
    private Dimension mHotspotSize;
    /**
     * True only between a completed addView in show and the removeView in hide.
     */
    private boolean mIsVisible = false;
    private boolean mIsAreaPointerMoving = false;

    public static int MODE_DISPLAY = 0;
    public static int MODE_EDIT = 1;

    private int mMode;
    private boolean mIsStarted = false;
    /**
     * Set when a press lands outside the hotspot rect; onTouchUp requires it, so a release alone
     * never commits an edit.
     */
    private boolean mIsDownTouched = false;


    public HotspotOverlay(Context context)
    {
        super(context);
        mContext = context;
        // new Handler() binds to the Looper of the constructing thread, so the OnUi orientation
        // methods run on that thread.
        mUiHandler = new Handler();
        initWinManager();
        initView();

        mListeners = new WeakArrayList<>();
    }

    /**
     * Builds a separate overlay from the given context; nothing from this instance is carried
     * over.
     */
    public HotspotOverlay ni(Context context)
    {
        return new HotspotOverlay(context);
    }

    void initWinManager()
    {
        // INITIALISE LAYOUT ///////////////////////////////////////////////////////////////
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        // TYPE_PHONE places the overlay in its own system window above applications rather than
        // inside an activity.
        mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;

        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        // With LEFT and TOP gravity, the x and y set in show are offsets from the top-left corner
        // of the screen.
        mOverlayLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

    }



    void initView()
    {

        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(llLayoutParams);

        // Focus lets onKeyDown receive the back key in edit mode, where the window flags leave the
        // overlay focusable.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setClickable(true);


            mHotspot = new View(mContext);

            // Initial 100 by 100 pixel size; onViewLoaded later resizes the child to the stored
            // hotspot size.
            RelativeLayout.LayoutParams childslayoutParams = new RelativeLayout.LayoutParams(100, 100);
            mHotspot.setBackgroundColor(Color.TRANSPARENT);
            mHotspot.setFocusable(true);
            mHotspot.setClickable(true);
            addView(mHotspot, childslayoutParams);


            mRectSelector = new RectSelectorView(mContext);
            RelativeLayout.LayoutParams childslayoutParams1 = new RelativeLayout.LayoutParams(100, 100);
            addView(mRectSelector, childslayoutParams1);
            mRectSelector.setBgColor(ResHelper.getResColor(mContext, R.color.hotspot_bc));
            mRectSelector.setSelectorColor(ResHelper.getResColor(mContext,R.color.hotspot_selector_normalColor) );
            mRectSelector.setSelectorActiveColor(ResHelper.getResColor(mContext,R.color.hotspot_selector_ActiveColor) );
            mRectSelector.setup();



        mHotspot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyHotspotClickedListeners();
            }
        });



        // Returning false leaves the event unconsumed, so the click listener above still fires on
        // release; isTouchDown makes sure an up or cancel is reported only after a down on this
        // view.
        mHotspot.setOnTouchListener(new OnTouchListener() {
            boolean isTouchDown = false;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isTouchDown = true;
                    Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // Short 20 ms pulse as feedback on each press.
                    v.vibrate(20);

                    notifyHotspotTouchDownListeners();

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {

                    if (isTouchDown == true) {
                        notifyHotspotTouchUpListeners();
                    }
                    isTouchDown = false;
                }

                return false;
            }
        });


        // New objects here mean reload clears any stored position and size until start sets them
        // again.
        mHotspotPosition = new Point();
        mHotspotSize = new Dimension();

    }

    /**
     * Pins the overlay window to the orientation current at call time; the mIsVisible check is
     * needed because updateViewLayout works only on a view already added to the window manager.
     */
    public void lockOrientation()
    {

        if ( mIsVisible){
            int currentOrientation = DisplayHelper.getScreenOrientation(mContext);
            mOverlayLayoutParams.screenOrientation =  currentOrientation;
            mWinManager.updateViewLayout(this, mOverlayLayoutParams);
        }
    }

    public void lockOrientationOnUi(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                lockOrientation();
            }
        });
    }

    /**
     * SCREEN_ORIENTATION_UNSPECIFIED lets the overlay window rotate freely again.
     */
    synchronized public void unlockOrientation()
    {

        if ( mIsVisible){
            mOverlayLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            mWinManager.updateViewLayout(this, mOverlayLayoutParams);
        }
    }

    public void unlockOrientationOnUi(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                unlockOrientation();
            }
        });
    }


    /**
     * Rebuilds both children and their listeners; the window state and listener list stay as they
     * are.
     */
    public void reload(){
        removeAllViews();
        initView();
    }

    /**
     * Position and size are always stored, but a visible overlay in the same mode is neither moved
     * nor resized. Only a mode change closes and reopens it: for example, visible in display mode,
     * start(MODE_EDIT, ...) sets the mode, end removes the window at once, and showOnUi later adds
     * the full-screen edit window.
     */
    synchronized public void start(int mode, int x, int y, int width, int height)
    {

        mHotspotPosition.x = x;
        mHotspotPosition.y = y;
        mHotspotSize.width = width;
        mHotspotSize.height = height;

        if ( ! mIsVisible){
            mMode = mode;
            showOnUi();
        }
        else if ( mode != mMode) {
            mMode = mode;
            // end runs synchronously while showOnUi is posted, so the old window is removed before
            // the new one is added.
            end();
            showOnUi();
        }
    }

    /**
     * Does nothing when the overlay is not visible.
     */
    synchronized public void end(){
        if ( mIsVisible ){
            hide();
        }
    }
    synchronized public boolean isStarted()
    {
        return mIsStarted;
    }

    /**
     * Edit mode takes the selector's getAugmentedRect; display mode builds the rect from the
     * hotspot's window location and its current width and height.
     */
    private Rect getHotspotRect()
    {
        Rect hotspotRect;
        if ( mMode == MODE_EDIT){
            hotspotRect = mRectSelector.getAugmentedRect();
        }
        else{
            Point absPos = ViewHelper.getLocationInWindow(mHotspot);
            hotspotRect = new Rect(absPos.x, absPos.y, absPos.x + mHotspot.getWidth(), absPos.y + mHotspot.getHeight());
        }

        return hotspotRect;
    }

    private Point getHotspotPosition()
    {
        // Copies the point, so a listener that changes it does not alter the Point the selector
        // returned.
        return new Point(mRectSelector.getPosition());
    }

    /**
     * Reads width and height from the selector's layout params rather than its measured size.
     */
    private Size getHotspotSize()
    {
        Size size = new Size();
        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)mRectSelector.getLayoutParams();
        size.width = lparams.width;
        size.height = lparams.height;
        return size;
    }

    /**
     * All methods are empty, so a subclass overrides only the events it needs.
     */
    public static class HotspotListener {



        public void onHotspotChanged(Point location, Size size)
        {

        }
        public void onClick()
        {

        }

        public void onTouchDown()
        {

        }
        public void onTouchUp()
        {

        }
    }


    public void addListener(HotspotListener listener) {
        mListeners.addUnique(listener);
    }

    public void removeListener(HotspotListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Each notify method walks the WeakArrayList in order and calls one callback on every listener
     * it yields.
     */
    protected void notifyHotspotChangedListeners(Point location, Size size) {
        for (HotspotListener listener : mListeners) {
            listener.onHotspotChanged(location, size);
        }
    }

    protected void notifyHotspotClickedListeners() {
        for (HotspotListener listener : mListeners) {
            listener.onClick();
        }
    }

    protected void notifyHotspotTouchUpListeners() {
        for (HotspotListener listener : mListeners) {
            listener.onTouchUp();
        }

    }

    protected void notifyHotspotTouchDownListeners() {
        for (HotspotListener listener : mListeners) {
            listener.onTouchDown();
        }

    }






    /**
     * Runs once, after the first layout of the added window. In display mode the hotspot child
     * gets the same size as the window; in edit mode the selector is placed at the stored position
     * inside the full-screen window.
     */
    private void onViewLoaded(){
        LogHelper.log(TAG, "onViewLoaded");

        if ( mMode == MODE_DISPLAY){
            LogHelper.log("Hotspot visible");
            mHotspot.setVisibility(View.VISIBLE);
            mRectSelector.setVisibility(View.GONE);
            ViewHelper.resizeView(mHotspot, mHotspotSize.width, mHotspotSize.height);
        }
        else if ( mMode == MODE_EDIT){
            mRectSelector.setVisibility(View.VISIBLE);
            mHotspot.setVisibility(View.GONE);
            mRectSelector.setPosition(mHotspotPosition.x, mHotspotPosition.y);
            ViewHelper.resizeView(mRectSelector, mHotspotSize.width, mHotspotSize.height);
        }

    }
    private void onViewUnloaded(){
        LogHelper.log(TAG, "onViewUnloaded");
    }
    /**
     * Defers show through AppHelper.postOnUi, so the window is added after the caller returns.
     */
    public void showOnUi(){

        AppHelper.postOnUi(mContext, new Runnable(){
            @Override
            public void run() {
                show();
            }
        });

    }

    synchronized public void show()
    {
        if (! mIsVisible  ){
            mIsStarted = true;
            // The listener is registered before addView, so the first layout pass of the new
            // window triggers it.
            ViewTreeObserver vto = getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    // Run once: detach this listener before handling the first layout

                    ViewHelper.removeOnGlobalLayoutListener(HotspotOverlay.this, this);
                    onViewLoaded();

                }
            });

            if ( mMode == MODE_DISPLAY){
                Size screenSize = DisplayHelper.getScreenSize(mContext);
                LogHelper.log("MODE_DISPLAY mHotspotPosition"+" x:"+mHotspotPosition.x + " , y:"+mHotspotPosition.y);
                mOverlayLayoutParams.width  = mHotspotSize.width;
                mOverlayLayoutParams.height = mHotspotSize.height;
                mOverlayLayoutParams.x =  mHotspotPosition.x;
                mOverlayLayoutParams.y = mHotspotPosition.y;

                // Keeps the window on screen. Example: screen width 1080, x 1000, width 100 gives
                // 1100 >= 1080, so x becomes 980; x of -20 becomes 0.
                if ( mOverlayLayoutParams.y < 0)
                    mOverlayLayoutParams.y = 0;
                else if ((mOverlayLayoutParams.y + mHotspotSize.height) >= screenSize.height)
                    mOverlayLayoutParams.y = screenSize.height - mHotspotSize.height;

                if ( mOverlayLayoutParams.x < 0)
                    mOverlayLayoutParams.x = 0;
                else if ((mOverlayLayoutParams.x + mHotspotSize.width) >= screenSize.width)
                    mOverlayLayoutParams.x = screenSize.width - mHotspotSize.width;

                LogHelper.log("MODE_DISPLAY x:"+mOverlayLayoutParams.x + " , y:"+mOverlayLayoutParams.y);
                LogHelper.log("MODE_DISPLAY w:"+mHotspotSize.width + " , w:"+mHotspotSize.height);
                // NOT_FOCUSABLE leaves key input with the app beneath, and NOT_TOUCH_MODAL passes
                // touches outside this small window to the windows behind it.
                mOverlayLayoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            }
            else if ( mMode == MODE_EDIT){
                // A full-screen, focusable window, so presses anywhere on screen and the back key
                // reach this overlay.
                mOverlayLayoutParams.width  = WindowManager.LayoutParams.MATCH_PARENT;
                mOverlayLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                mOverlayLayoutParams.x = 0;
                mOverlayLayoutParams.y = 0;
                mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            }

            mWinManager.addView(this, mOverlayLayoutParams);
            // Set only after addView returns, so if addView throws, the overlay stays marked
            // hidden.
            mIsVisible = true;
        }

    }

    synchronized public void hide()
    {
        if (mIsVisible  ){


            // Removing the view detaches it, which calls onDetachedFromWindow and then
            // onViewUnloaded.
            mWinManager.removeView(this);
            mIsVisible = false;
            mIsStarted = false;
        }

    }


    /**
     * A press outside the current rect arms a commit for the matching release.
     */
    void onTouchDown(int x, int y)
    {
        if ( ! getHotspotRect().contains(x, y)){
            mIsDownTouched = true;
        }

    }

    /**
     * Commits only when both press and release fall outside the rect. Example: press at (10, 10)
     * and release at (15, 12), both outside the selector, sends the selector's position and size
     * to listeners and then closes the overlay.
     */
    void onTouchUp (int x, int y){
        if ( mIsDownTouched  && ! getHotspotRect().contains(x, y)) {

            notifyHotspotChangedListeners(getHotspotPosition(), getHotspotSize());
            end();
        }
        // Always cleared, so each gesture starts unarmed.
        mIsDownTouched = false;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onViewUnloaded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        // Coordinates are relative to this view and truncated to whole pixels.
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                break;
        }

        return false;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Back closes a visible overlay, and the key is still passed on to the superclass.
        if ( keyCode == KeyEvent.KEYCODE_BACK){
            if ( mIsVisible){
                end();
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
