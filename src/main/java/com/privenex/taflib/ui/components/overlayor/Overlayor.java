/*
 * Shows a content view in its own floating window through WindowManager, lets registered handle
 * views drag it within the screen, and swaps it for a left or right pinned view when it is pushed
 * past an edge. show() adds the content window plus a 1x1 helper window whose configuration
 * callbacks re-snap the overlay after rotation, and hide() removes both. DragOnTouchListener
 * records the finger offset on DOWN and feeds MOVE positions into dragTo, which clamps, decides
 * whether to pin and updates the window layout. Pinned views get UnpinTouchListener, which unpins,
 * flips sides or lets a vertical drag continue. All listener callbacks except onPreHide are posted
 * to the main looper, so they arrive after the calling method has returned.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Overlayor{
    private static String TAG = Overlayor.class.getSimpleName();



    private DragOnTouchListener mDragOnTouchListener;
    private UnpinTouchListener mUnpinToucnListener;

    private volatile boolean mIsDragging = false;
    private volatile boolean mIsVisible = false;

    /**
     * Finger offset from the window's top-left corner, set on ACTION_DOWN and subtracted in
     * dragTo; when both are zero dragTo treats its arguments as absolute window coordinates, which
     * is why moveTo, pin and unpin reset them.
     */
    private int mStartDraggingY;
    private int mStartDraggingX;



    protected Context mContext;
    private ViewGroup mContentView;


    private boolean mIsPinViewMoved;
    private boolean mIsRightPinned;
    private boolean mIsLeftPinned;
    /**
     * Direction codes for pin(int); any other value clears both pinned flags without switching the
     * shown view.
     */
    private static int PIN_LEFT = 0;
    private static int PIN_RIGHT = 1;
    private boolean mEnableRightPinning;
    private boolean mEnableLeftPinning;

    /**
     * The one view currently added to the window manager: the content view, a pinned view, or null
     * while hidden. Position reads, clamping and layout updates all measure against it.
     */
    private View mCurrentView;
    private View mRightPinnedView;
    private View mLeftPinnedView;




    /**
     * mOverlayLayoutParams are passed to whichever view setCurrentView adds; the helper params are
     * a snapshot used only for the 1x1 configuration-change window.
     */
    private WindowManager.LayoutParams mOverlayLayoutParams;
    private WindowManager.LayoutParams mHelperOverlayLayoutParams;
    private WindowManager mWinManager;



    /**
     * Screen bounds used for clamping and pin thresholds; onScreenRotation refreshes them.
     */
    int mScreenRawWidth;
    int mScreenRawHeight;
    /**
     * Fraction of the current view's width that must be pushed past an edge before dragTo pins;
     * both start at 0.1.
     */
    float mLeftPinSensitivity;
    float mRightPinSensitivity;

    /**
     * Handle views whose touches drag the overlay; hide() and setDragHandles both empty this list.
     */
    private List<View> mDragHandles;

    private WeakArrayList<OverlayorListener> mOverlayorListeners;

    /**
     * Optional extra listener that UnpinTouchListener calls with each pinned-view event before
     * passing it to the drag listener.
     */
    private View.OnTouchListener mPinnedViewTouchListener;

    /**
     * When true, show() drops FLAG_NOT_FOCUSABLE so the overlay window can take focus and key
     * input.
     */
    boolean mEnableFocus;
    private boolean mEnableFullscreen;
    private boolean mEnableRemoveOverlay;
    private CancelOverlay mRemoveOverlay;

    private ConfigChangeView mConfigChangeView;

    /**
     * Bound to the main looper; every notify method except notifyOnPreHideListeners posts its loop
     * through it.
     */
    private Handler mUiHandler;


    public Overlayor(Context context) {
        mContext = context;

        init();
        initWinManager();
    }


    void initWinManager(){
        mOverlayLayoutParams = new WindowManager.LayoutParams();

        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }


        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;

        mOverlayLayoutParams.width  = WindowManager.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Not touch-modal and not focusable, so touches outside the overlay and key input still
        // reach the windows underneath.
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        mWinManager         = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;

        // Copied before show() changes flags or size, so the helper window always stays
        // wrap-content, unfocusable and anchored top-left at 0,0.
        mHelperOverlayLayoutParams = new WindowManager.LayoutParams();
        mHelperOverlayLayoutParams.copyFrom(mOverlayLayoutParams);

    }


    private void init(){
        mIsVisible = false;
        mEnableRightPinning = false;

        mIsLeftPinned = false;
        mIsRightPinned=false;

        mOverlayorListeners    = new WeakArrayList();

        mUnpinToucnListener = new UnpinTouchListener(this);


        mDragOnTouchListener = new DragOnTouchListener(this);

        mScreenRawWidth  = Gtaf.getScreenRawWidth(mContext) - 2;
        mScreenRawHeight = Gtaf.getScreenRawHeight(mContext);

        mLeftPinSensitivity = 0.1f;
        mRightPinSensitivity = 0.1f;
        mIsPinViewMoved = false;

        mDragHandles = new ArrayList<View>();

        mEnableFullscreen=false;
        mEnableRemoveOverlay=false;
        mEnableFocus=false;
        // Created once and added and removed on each show/hide cycle.
        mConfigChangeView = new ConfigChangeView(mContext, this);
        mRemoveOverlay = new CancelOverlay(mContext);

        mUiHandler = new Handler(Looper.getMainLooper());
    }


    public void enableFocus(boolean state){
        mEnableFocus=state;
    }

    public synchronized boolean isVisible(){
        return mIsVisible;
    }



    public void enableRemoveOverlay(boolean state){
        mEnableRemoveOverlay=state;
    }

    public void enableFullscreen(boolean state){
        mEnableFullscreen = state;
    }

    /**
     * Chooses the side from the window's x against half the screen width: with a width of 1000,
     * x=600 pins right and x=400 pins left.
     */
    public synchronized void pin(){
        if( mCurrentView  == null)
            return;


        Point pos = getPosition();
        if(pos.x > mScreenRawWidth/2)
            pin(PIN_RIGHT);
        else
            pin(PIN_LEFT);

    }

    public synchronized boolean isPinned(){
        return mIsLeftPinned  || mIsRightPinned;
    }


    public void setLeftPinSensitivity(float value){
        mLeftPinSensitivity=value;
    }
    public void setRightPinSensitivity(float value){
        mRightPinSensitivity=value;
    }





    /**
     * While visible and unpinned the new view replaces the shown window at once; otherwise it is
     * picked up by the next show() or unpin().
     */
    public synchronized void setContentView(ViewGroup view){
        mContentView =  view;

        if(mIsVisible && !isPinned())
            setCurrentView(mContentView);
    }

    /**
     * Detaches and forgets the previous handles first; new handles only get the drag listener now
     * if visible, otherwise show() attaches it.
     */
    public void setDragHandles(List<View> handles){
        unsetupDragHandles();

        if(handles!=null)
            mDragHandles.addAll(handles);

        if(mIsVisible)
            setupDragHandles();
    }

    public  void setPinnedViewTouchListener(View.OnTouchListener listener){
        mPinnedViewTouchListener = listener;
    }


    public void setLeftPinnedView(View view){
        mLeftPinnedView = view;
        // The empty click listener makes the view clickable, so it consumes ACTION_DOWN and keeps
        // receiving the MOVE and UP events the unpin listener needs, since that listener returns
        // false.
        mLeftPinnedView.setOnTouchListener(mUnpinToucnListener);

        mLeftPinnedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    public void setRightPinnedView(View view){
        mRightPinnedView = view;



        // Same arrangement as the left pinned view: unpin listener for gestures, empty click
        // listener for clickability.
        mRightPinnedView.setOnTouchListener(mUnpinToucnListener);
        mRightPinnedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    public void enableRightPinning(boolean state){
        mEnableRightPinning=state;
    }

    public void enableLeftPinning(boolean state){
        mEnableLeftPinning=state;
    }

    /**
     * Does nothing when already visible; a second call does not move the window.
     */
    public synchronized void show(int x, int y){

       if(!mIsVisible) {

           // The content view is required here because it is added as the window and measured for
           // clamping.
           if(mContentView==null)
               throw new RuntimeException("Content view null cannot be null");

            // Clears pin and drag state, so every show starts unpinned with the content view.
            resetParams();

            setupDragHandles();

            if(mEnableFocus)
                mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            else
                mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


            if(mEnableFullscreen){
                mOverlayLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                mOverlayLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
            else{
                mOverlayLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                mOverlayLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }


           mOverlayLayoutParams.x = x;
           mOverlayLayoutParams.y = y;



           // Registered before the window is added so onViewLoaded runs at the first layout, when
           // the view's size is known and the requested x/y can be clamped.
           ViewHelper.addOnGlobalLayoutTask(mContentView, new Runnable(){
               @Override
               public void run() {
                    onViewLoaded();
               }
           });


            mWinManager.addView(mConfigChangeView,mHelperOverlayLayoutParams);

            setCurrentView(mContentView);

            mIsVisible = true;
            notifyOnShowListeners();

       }
    }

    /**
     * onPreHide runs synchronously while the windows are still attached; onHide and onPostHide are
     * posted and run after hide() returns.
     */
    public synchronized void hide(){
        if(mIsVisible){
            notifyOnPreHideListeners();


            if(mRemoveOverlay.isShowing())
                mRemoveOverlay.hide();

            // Removing the helper window also stops configuration callbacks until the next show.
            mWinManager.removeView(mConfigChangeView);

            setCurrentView(null);

            notifyOnHideListeners();

            // This empties mDragHandles, so handles must be passed to setDragHandles again before
            // the next show.
            unsetupDragHandles();
            mIsVisible = false;
            notifyOnPostHideListeners();

        }

    }

    public synchronized void onScreenRotation(){

        // Unlike init, the width is not reduced by two here.
        mScreenRawWidth  = Gtaf.getScreenRawWidth(mContext);
        mScreenRawHeight = Gtaf.getScreenRawHeight(mContext);


        if(mIsVisible){
            // A pinned view is snapped back to its edge for the new width, keeping its current y;
            // an unpinned content view is left where it is.
            if (mIsRightPinned) {
                int x =  mScreenRawWidth - mCurrentView.getWidth();
                int y = getPosition().y;
                moveTo(x, y);

            }
            else if(mIsLeftPinned) {
                int x =  0;
                int y = getPosition().y;
                moveTo(x, y);
            }


            notifyOnScreenRotationListeners();
        }

    }


    /**
     * Hides if needed, then drops the content view and detaches listeners from pinned views and
     * drag handles; setContentView must be called again before show().
     */
    public synchronized void release(){

        if(mIsVisible)
            hide();

        mContentView  = null;

        if(mRightPinnedView != null)
            mRightPinnedView.setOnClickListener(null);

        mRightPinnedView = null;

        if(mLeftPinnedView!=null)
            mLeftPinnedView.setOnClickListener(null);
        mLeftPinnedView = null;


        for(View dragView : mDragHandles)
            dragView.setOnTouchListener(null);
        mDragHandles.clear();

    }


    /**
     * clampPosition edits pos in place and reports whether anything changed, so the window is only
     * moved when the first layout left it partly off screen.
     */
    private void onViewLoaded(){
        Point pos = getPosition();

        // ensure the view does not go off-screen
        if(pos != null && clampPosition(pos)){
            dragTo(pos.x, pos.y);
        }

        notifyViewLoadedListeners();
    }

     private synchronized void onDrag(View dragView, int x, int y){
        // A handle in a window that was just removed, such as a content handle after pinning
        // mid-drag, is no longer shown, so its remaining MOVE events are ignored.
        if(dragView.isShown())
            dragTo(x, y);
    }



    private void processRemoveOverlay(MotionEvent event){
        int eventRawX = (int) event.getRawX();
        int eventRawY = (int) event.getRawY();

        // A press shows the remove target, and on release onRemove fires only if the finger was
        // hovering over it.
        if (event.getAction() == MotionEvent.ACTION_DOWN ) {
            if(mEnableRemoveOverlay)
                mRemoveOverlay.show();
        }

        else if(event.getAction() == MotionEvent.ACTION_UP  ||
                event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_OUTSIDE  ){

            // With the finger over the target, onRemove is raised and the target stays shown until
            // hide() or pin() takes it down; otherwise it is hidden here.
            if(mRemoveOverlay.isShowing()) {
                if (mRemoveOverlay.isHoveringStateEnabled())
                    notifyOnRemoveListeners();
                else
                    mRemoveOverlay.hide();
            }

        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if(mRemoveOverlay.isShowing()){
                // Hover is recomputed on every move from raw screen coordinates, so leaving the
                // target's bounds before release cancels the remove.
                Rect overlayRemoveRect = mRemoveOverlay.getBounds();
                if (overlayRemoveRect.contains(eventRawX, eventRawY))
                    mRemoveOverlay.enbleHoverState(true);
                else
                    mRemoveOverlay.enbleHoverState(false);
            }
        }
    }



    /**
     * Called only from show(), so pin state never survives a hide/show cycle.
     */
    private void resetParams(){
        mIsRightPinned = false;
        mIsLeftPinned = false;

        mIsDragging = false;
        mIsPinViewMoved=false;

        mStartDraggingX = 0;
        mStartDraggingY = 0;
    }

    private void unsetupDragHandles(){
        for(View view: mDragHandles) {
            view.setOnTouchListener(null);
        }

        mDragHandles.clear();
    }

    /**
     * Pinned views are made clickable again here because release() clears their click listeners.
     */
    private void setupDragHandles(){
        if(mDragHandles!=null){
            for(View v: mDragHandles) {
                v.setClickable(true);
                v.setOnTouchListener(mDragOnTouchListener);
            }
        }

        if(mRightPinnedView!=null)
            mRightPinnedView.setClickable(true);
        if(mLeftPinnedView!=null)
            mLeftPinnedView.setClickable(true);

    }


    /**
     * Clears the drag offset and pulls the window back on screen: x below 0 becomes 0, and x
     * beyond the screen width snaps to the right edge minus the view width; y is only corrected
     * when it exceeds the screen height.
     */
    public void resetTouchDrag(){
        mIsDragging = false;
        mStartDraggingX = 0;
        mStartDraggingY = 0;

        if(mIsVisible && null != mCurrentView){
            WindowManager.LayoutParams overlayLayoutParams = (WindowManager.LayoutParams) mCurrentView.getLayoutParams();

            int _overlayX = overlayLayoutParams.x;
            int _overlayY = overlayLayoutParams.y;

            // check bounds again
            if (overlayLayoutParams.x < 0)
                _overlayX = 0;
            if (overlayLayoutParams.x > mScreenRawWidth)
                _overlayX = mScreenRawWidth - mCurrentView.getWidth();

            if (overlayLayoutParams.y > mScreenRawHeight)
                _overlayY = mScreenRawHeight - mCurrentView.getHeight();

            overlayLayoutParams.x = _overlayX;
            overlayLayoutParams.y = _overlayY;


            mWinManager.updateViewLayout(mCurrentView, overlayLayoutParams);
        }

    }

    /**
     * The old window is removed before the new one is added, so at most one of the content and
     * pinned views is attached. The visibility callback gets true only when the content view is
     * now shown, false for a pinned view or null.
     */
    private void setCurrentView(View view){
        if(mCurrentView!=null)
            mWinManager.removeView(mCurrentView);

        if(view!=null)
            mWinManager.addView(view,mOverlayLayoutParams);

        mCurrentView = view;

        notifyOnContentViewVisiblityListeners(view == mContentView);
    }


    /**
     * Also reached from dragTo in the middle of a drag; the lock is reentrant so that call does
     * not block.
     */
    public synchronized void pin(int pinDirection){

        if(mIsVisible) {


            // The remove target is dismissed because the drag that opened it now ends in a pin
            // rather than a release.
            if(mRemoveOverlay.isShowing())
                mRemoveOverlay.hide();


            Point pos = getPosition();

            mIsLeftPinned = false;
            mIsRightPinned = false;

            if (pinDirection == PIN_LEFT) {
                // The pinned view is centered on the content view's vertical center: content at
                // y=300 with height 200 gives 400, and an 80-high pinned view is moved to y=360.
                int posY =  pos.y + mContentView.getHeight() / 2;
                mIsLeftPinned = true;

                // The move is deferred until layout because the pinned view's height is 0 until it
                // has been measured.
                // Captured: a hide right after pin releases the pinned views before this task runs.
                final View pinned = mLeftPinnedView;
                ViewHelper.addOnGlobalLayoutTask(mLeftPinnedView, new Runnable() {
                    @Override
                    public void run() {
                        moveTo(0, posY - pinned.getHeight() / 2);
                    }
                });
                setCurrentView(mLeftPinnedView);
            } else if (pinDirection == PIN_RIGHT) {
                int posY =  pos.y + mContentView.getHeight() / 2;
                mIsRightPinned = true;

                final View pinned = mRightPinnedView;
                ViewHelper.addOnGlobalLayoutTask(mRightPinnedView, new Runnable() {
                    @Override
                    public void run() {
                        // x is the full screen width on purpose: dragTo's right-edge clamp turns
                        // it into screen width minus the pinned view's width, and mIsRightPinned
                        // is already set so no second pin fires.
                        moveTo(mScreenRawWidth, posY - pinned.getHeight() / 2);
                    }
                });
                setCurrentView(mRightPinnedView);
            }

            // Any drag offset was measured against the content window and does not apply to the
            // pinned view; the next ACTION_DOWN recomputes it.
            mStartDraggingY = 0;
            mStartDraggingX = 0;
        }
    }

    public synchronized void unpin(){
        if(mIsVisible){

            Point pos = getPosition();

            if(mIsLeftPinned) {
                // Reverses the pin centering: a pinned view at y=360 with height 80 has center
                // 400, so a 200-high content view is placed at y=300 once it has been laid out.
                int posY  = pos.y + mLeftPinnedView.getHeight() / 2;
                final int posX = pos.x;
                ViewHelper.addOnGlobalLayoutTask(mContentView, new Runnable(){
                    @Override
                    public void run() {
                        moveTo(posX,posY - mContentView.getHeight() / 2);
                        // The flag is cleared only after moveTo, so dragTo still sees the overlay
                        // as pinned and clamps an x at the edge instead of pinning again;
                        // isPinned() stays true until this layout task runs.
                        mIsLeftPinned=false;
                    }
                });

            }else if(mIsRightPinned){

                int posY = pos.y + mRightPinnedView.getHeight() / 2;
                final int posX = pos.x;
                ViewHelper.addOnGlobalLayoutTask(mContentView, new Runnable(){
                    @Override
                    public void run() {
                        // For a right pin posX is the pinned view's x, and dragTo clamps it so the
                        // wider content view ends flush with the right edge.
                        moveTo(posX, posY - mContentView.getHeight() / 2);
                        mIsRightPinned=false;
                    }
                });
            }


            setCurrentView(mContentView);

            notifyOnUnpinListeners();

            mStartDraggingY = 0;
            mStartDraggingX = 0;
        }

    }

    /**
     * Returns null when nothing is shown or the current view has no layout params; the returned
     * point is a new object, so changing it does not move the window.
     */
    public synchronized Point getPosition(){
        if(mCurrentView!=null) {
            WindowManager.LayoutParams overlayLayoutParams = (WindowManager.LayoutParams) mCurrentView.getLayoutParams();

            Point point = new Point();
            if (overlayLayoutParams != null) {
                point.x = overlayLayoutParams.x;
                point.y = overlayLayoutParams.y;
            } else
                return null;

            return point;
        }
        return null;
    }

     /**
      * Ignored while hidden. Zeroing the drag offset turns dragTo into an absolute move, and
      * dragTo may still pin if x is far enough past an edge.
      */
     public synchronized void moveTo(int x, int y){
        if(mIsVisible){
            mStartDraggingX = 0;
            mStartDraggingY = 0;

            dragTo(x, y);
        }
    }

    /**
     * Uses the current view's size; with a screen height of 1920, a 200-high view at y=1800 fails
     * 1800+200>=1920 and is set to y=1720, returning true.
     */
    public  synchronized boolean clampPosition(Point pos){
        boolean outScreen=false;

        if(pos.y<0) {
            pos.y = 0;
            outScreen = true;
        }
        else if(pos.y + mCurrentView.getHeight() >= mScreenRawHeight) {
            pos.y = mScreenRawHeight - mCurrentView.getHeight();
            outScreen=true;
        }

        if(pos.x < 0) {
            pos.x = 0;
            outScreen=true;
        }
        else if(pos.x + mCurrentView.getWidth() >= mScreenRawWidth) {
            pos.x = mScreenRawWidth - mCurrentView.getWidth();
            outScreen=true;
        }

        return outScreen;

    }
    /**
     * Subtracting the finger offset keeps the grab point under the finger: a window at x=100
     * touched at rawX=130 has offset 30, so a move to rawX=180 puts the window at x=150.
     */
    private synchronized void dragTo(int newOverlayX, int newOverlayY) {

        WindowManager.LayoutParams overlayLayoutParams = (WindowManager.LayoutParams) mCurrentView.getLayoutParams();

        int _overlayX = Math.round(newOverlayX - mStartDraggingX);
        int _overlayY = Math.round(newOverlayY - mStartDraggingY);


        if ((mIsLeftPinned || mIsRightPinned) &&(_overlayY > _overlayX))
            mIsPinViewMoved = true;
        else
            mIsPinViewMoved = false;


        // check bounds
        if (_overlayY < 0)
            _overlayY = 0;

        else if (_overlayY + mCurrentView.getHeight() >= mScreenRawHeight)
            _overlayY = mScreenRawHeight - mCurrentView.getHeight();

        // With a 200-wide view and sensitivity 0.1 the limit is 20: x=-21 pins left (when enabled
        // and not already left-pinned) and returns without updating the layout, while x=-15 is
        // clamped to 0.
        if (_overlayX < 0) {
            int maxLeftPinnable = (int) (mCurrentView.getWidth() * mLeftPinSensitivity);

            if (_overlayX < (-maxLeftPinnable) && mEnableLeftPinning &&!mIsLeftPinned){
                pin(PIN_LEFT);
                return;
            }
            _overlayX = 0;

        }
        else if (_overlayX + mCurrentView.getWidth() >= mScreenRawWidth) {
            int maxRightPinnable = (int) (mCurrentView.getWidth() * mRightPinSensitivity);
            // Overshoot is how far the right side passes the screen edge: width 1000 and a
            // 200-wide view at x=821 gives 21, above 20, so it pins right; at x=815 the overshoot
            // is 15 and x is clamped to 800.
            int threshold = _overlayX + mCurrentView.getWidth() - mScreenRawWidth;
            if( threshold  > maxRightPinnable && mEnableRightPinning && !mIsRightPinned){
                pin(PIN_RIGHT);
                return;
            }

            _overlayX = mScreenRawWidth - mCurrentView.getWidth();

        }


        overlayLayoutParams.x = _overlayX;
        overlayLayoutParams.y = _overlayY;

        // Before the first show the layout params are still updated but no window update is
        // attempted.
        if (mIsVisible)
            mWinManager.updateViewLayout(mCurrentView, overlayLayoutParams);

    }




    /**
     * Uses addUnique, so adding the same listener twice does not register it twice.
     */
    public void addListener(OverlayorListener listener){
        mOverlayorListeners.addUnique(listener);
    }
    public void removeListener(OverlayorListener listener){
        mOverlayorListeners.remove(listener);
    }

    /**
     * The only notification delivered synchronously, on the caller's thread, before hide() removes
     * anything.
     */
    public void notifyOnPreHideListeners(){
        for(OverlayorListener listener : mOverlayorListeners)
            listener.onPreHide();
    }
    /**
     * Posted, so onHide runs after hide() has finished and mIsVisible is already false.
     */
    public void notifyOnHideListeners(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OverlayorListener listener : mOverlayorListeners)
                    listener.onHide();
            }
        });
    }
    public void notifyOnPositionChangedListeners(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OverlayorListener listener : mOverlayorListeners)
                    listener.onPositionChanged();
            }
        });
    }
    public void notifyOnShowListeners(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OverlayorListener listener : mOverlayorListeners)
                    listener.onShow();
            }
        });
    }
    public void notifyViewLoadedListeners(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OverlayorListener listener : mOverlayorListeners)
                    listener.onViewLoaded();
            }
        });

    }
    public void notifyOnPostHideListeners(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OverlayorListener listener : mOverlayorListeners)
                    listener.onPostHide();
            }
        });
    }
    public void notifyOnUnpinListeners(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OverlayorListener listener : mOverlayorListeners)
                    listener.onUnpin();
            }
        });
    }
    public void notifyOnScreenRotationListeners(){

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OverlayorListener listener : mOverlayorListeners)
                    listener.onScreenRotation();
            }
        });

    }
    /**
     * The value is captured when setCurrentView runs, so each callback reports the state at the
     * time of that swap even if the posted runnable runs later.
     */
    public void notifyOnContentViewVisiblityListeners(final boolean visible){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OverlayorListener listener : mOverlayorListeners)
                    listener.onContentViewVisibilityChange(visible);
            }
        });

    }
    /**
     * Fires from processRemoveOverlay on release over the remove target; nothing here hides the
     * overlay, that is left to the listener.
     */
    public void notifyOnRemoveListeners(){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for(OverlayorListener listener : mOverlayorListeners)
                    listener.onRemove();
            }
        });
    }

    // 1x1 helper view that forwards configuration changes to the overlay
    static class ConfigChangeView extends View {
        private Overlayor mOverlayor;
        public ConfigChangeView(Context context, Overlayor overlayor) {
            super(context);

            mOverlayor = overlayor;
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return false;
                }
            });
        }

        /**
         * The helper window stays attached while visible, so configuration changes such as
         * rotation reach the overlay through this callback even though the content window is
         * swapped.
         */
        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            mOverlayor.onScreenRotation();
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Forces a 1x1 size whatever the parent asks, so the helper window is effectively
            // invisible.
            super.onMeasure(MeasureSpec.makeMeasureSpec(1,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(1,
                            MeasureSpec.EXACTLY));
        }
    }

    /**
     * Handles touches on the pinned views: on release it decides whether to unpin or flip sides,
     * then forwards every event to the drag listener so a pinned view can still be dragged.
     */
    private static class UnpinTouchListener implements View.OnTouchListener{

        boolean mIsDown=false;
        boolean mMoved=false;
        int mStartX=0, mStartY=0;

        WeakReference<Overlayor> outerPtr;

        public UnpinTouchListener(Overlayor overlayor){
            // A weak reference, so the listener does not keep the Overlayor reachable; once it is
            // collected, touches are ignored.
            outerPtr = new WeakReference(overlayor);
        }


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Overlayor overlayor = outerPtr.get();

            if(overlayor==null)
                return false;

            if(overlayor.isVisible()) {

                final int rx = (int) event.getRawX();
                final int ry = (int) event.getRawY();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mStartX = rx;
                    mStartY = ry;
                    mIsDown = true;
                    mMoved = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {


                    if (mIsDown) {
                        int dx = Math.abs(Math.abs(mStartX) - Math.abs(rx));
                        int dy = Math.abs(Math.abs(mStartY) - Math.abs(ry));

                        Size screenSize = DisplayHelper.getScreenSize(overlayor.mContext);
                        // A mostly vertical gesture, with dy more than three times dx, is treated
                        // as a drag and changes nothing. Otherwise, on a 1080-wide screen, dx=10
                        // and dy=20 (or a plain tap) unpins, while dx=600 flips to the other side.
                        if (!(dy > dx*3)) {
                            if (dx < screenSize.width / 2) {
                                overlayor.unpin();
                            } else {
                                if (overlayor.mIsRightPinned)
                                    overlayor.pin(PIN_LEFT);
                                else
                                    overlayor.pin(PIN_RIGHT);
                            }
                        }


                    }

                    // Cleared on CANCEL too, so a later UP without a matching DOWN is ignored.
                    mIsDown = false;
                }

                // The pinned view's events are also forwarded to the drag listener, so a pinned
                // view can be dragged vertically; it also runs the remove target for them.
                if(overlayor.mPinnedViewTouchListener != null)
                    overlayor.mPinnedViewTouchListener.onTouch(view, event);

                overlayor.mDragOnTouchListener.onTouch(view, event);
            }
            // Returning false leaves the event to the view itself, which is clickable, so the
            // gesture keeps being delivered.
            return false;
        }

    }


    /**
     * Drag listener shared by all drag handles and, through UnpinTouchListener, by the pinned
     * views.
     */
    private static class DragOnTouchListener implements View.OnTouchListener{

        boolean mIsDown=false;
        boolean mEnabled=true;

        WeakReference<Overlayor> outerPtr;



        public DragOnTouchListener(Overlayor overlayor){
            outerPtr = new WeakReference(overlayor);

        }

        /**
         * While disabled, DOWN and UP are still tracked but MOVE events do not move the window.
         */
        public void enable(boolean state){
            mEnabled=state;
        }




        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Overlayor overlayor = outerPtr.get();

            if(overlayor==null)
                return false;

            // Runs before the visibility check, so the remove target reacts to every event passed
            // in.
            overlayor.processRemoveOverlay(event);
            if(overlayor.isVisible()) {

                final int rx = (int) event.getRawX();
                final int ry = (int) event.getRawY();


                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    WindowManager.LayoutParams overlayLayoutParams = (WindowManager.LayoutParams) overlayor.mCurrentView.getLayoutParams();

                    // Offset of the finger inside the window, read from the current view's params:
                    // a window at x=100 touched at rawX=130 stores 30.
                    overlayor.mStartDraggingX=rx-overlayLayoutParams.x;
                    overlayor.mStartDraggingY=ry-overlayLayoutParams.y;

                    mIsDown= true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP  || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mIsDown= false;
                    // Listeners learn about a move only when the finger lifts, not on every MOVE.
                    overlayor.notifyOnPositionChangedListeners();

                }
                else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if(mIsDown && mEnabled)
                        overlayor.onDrag(view, rx, ry);
                }

            }
            return false;
        }

    }

    private static class UnpinListener implements View.OnClickListener{


        WeakReference<Overlayor> outerPtr;

        public UnpinListener(Overlayor overlayor){
            outerPtr = new WeakReference(overlayor);
        }

        @Override
        public void onClick(View view) {
            Overlayor overlayor = outerPtr.get();

            if(overlayor==null)
                return;

            if(overlayor.mIsPinViewMoved){

            }
        }
    }


    /**
     * Callback base class with empty defaults, so a subclass overrides only the events it needs.
     */
    public static class OverlayorListener{
        public void onShow(){}
        public void onPreHide(){}
        public void onHide(){}
        public void onPostHide(){}
        public void onViewLoaded(){}
        public void onUnpin(){}
        public void onScreenRotation(){}
        public void onContentViewVisibilityChange(boolean isVisible){}
        public void onRemove(){}
        public void onPositionChanged(){}

    }

}
