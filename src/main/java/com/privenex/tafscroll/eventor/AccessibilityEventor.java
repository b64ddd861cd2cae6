/*
 * Maps Eventor commands onto a ScrollInjector built from an accessibility service. Directional
 * calls such as scrollUp or scrollToTop become a Direction, which is flipped when reverse
 * scrolling is on, and are then forwarded to the injector. The injector's callbacks are relayed to
 * registered listeners as State values. Settings live in one Params object and are pushed to the
 * injector only when they change. The relay works only between start, which subscribes this object
 * to the injector, and stop, which unsubscribes it before stopping the injector.
 */
package com.privenex.tafscroll.eventor;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

public class AccessibilityEventor implements  Eventor , ScrollInjector.Listener  {
    public static String TAG = AccessibilityEventor.class.getSimpleName();

    private Context mContext;
    private AccessibilityService mAccessibilityService;
    private WeakArrayList<Listener> mListeners;
    private Params mParams;
    private ScrollInjector mScrollInjector;
    private boolean mIsActivated;
    private boolean mIsPaused;
    /**
     * Initial settings go through the normal setters, so the injector receives full-screen bounds
     * and a centred start point. For example, a 1080x2400 screen gives bounds (0,0,1080,2400) and
     * start point (540,1200). Both differ from the Params defaults, so both are forwarded.
     */
    public AccessibilityEventor(Context ctx , AccessibilityService service){
        mContext = ctx;
        mAccessibilityService = service;
        mListeners = new WeakArrayList<Listener>();
        mParams = new Params();

        mScrollInjector = new ScrollInjector(mContext, service);

        Size size = DisplayHelper.getScreenSize(mContext);
        Rect bounds = new Rect(0, 0, size.width, size.height);
        setWindowBounds(bounds);


        size = DisplayHelper.getScreenSize(mContext);
        setScrollStartPosition(new Point(size.width/2, size.height/2));
    }

    @Override
    public void addListener(Listener listener) {
        mListeners.addUnique(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }


    @Override
    public boolean start() {
        // The injector is started before this object subscribes. If start throws, the exception is
        // logged, no subscription is made and false is returned.
        try {
            mScrollInjector.start();
            mScrollInjector.addListener(this);
            return true;
        }catch (Exception ex){
            LogHelper.logx(ex);
        }

        return false;
    }

    @Override
    public boolean stop() {
        // Unsubscribing first means callbacks raised while the injector shuts down are not relayed
        // to listeners.
        mScrollInjector.removeListener(this);
        mScrollInjector.stop();
        return true;
    }

    @Override
    public boolean activate() {
        try {
            // Only flags change here, and activating also clears the paused flag.
            mIsActivated = true;
            mIsPaused = false;
            return true;

        }catch (Exception ex){
            LogHelper.logx(ex);
        }

        return false;
    }

    @Override
    public boolean deactivate() {
        mIsActivated = false;
        return true;
    }

    @Override
    public boolean pause() {
        mIsPaused = true;
        return true;
    }

    @Override
    public boolean resume() {
        mIsPaused =  false;
        return true;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isActivated() {
        return mIsActivated;
    }


    @Override
    public void applyStaticParams() {

    }

    @Override
    public void setScrollStartPosition(Point scrollStartPosition) {
        // A zero in either coordinate counts as unset, and the screen centre is written into the
        // caller's own Point. For example, (0,300) on a 1080x2400 screen becomes (540,1200). The
        // injector is told only when the result differs from the stored position, and the caller's
        // Point object is then kept as the stored value.
        if(scrollStartPosition.x == 0 || scrollStartPosition.y == 0){
            Size size = DisplayHelper.getScreenSize(mContext);
            scrollStartPosition.x = size.width/2;
            scrollStartPosition.y = size.height/2;
        }

        if(mParams.scrollStartPosition.x != scrollStartPosition.x || mParams.scrollStartPosition.y != scrollStartPosition.y ) {
            mParams.scrollStartPosition = scrollStartPosition;
            mScrollInjector.setScrollStartPosition(mParams.scrollStartPosition);
        }
    }

    @Override
    public void toggleScrollDirectionReverse(boolean enabled) {
         // The flag is only stored. scrollTo, leapTo and isScrollingTo read it on every call, so
         // it takes effect from the next command.
         mParams.reverseScrollDirection = enabled;
    }

    @Override
    public void setPagingParams(PagingMode pagingMode, int pagingDelayMs, boolean infinitePaging) {
        // The values are stored and forwarded. scrollTo later reads pagingMode to choose between
        // continuous scrolling and paging.
        mParams.pagingDelayMs = pagingDelayMs;
        mParams.pagingMode = pagingMode;
        mParams.enableInfinitePaging = infinitePaging;

        mScrollInjector.setPagingParams(pagingMode, pagingDelayMs, infinitePaging);
    }

    @Override
    public void setPagingParams(PagingMode pagingMode) {
        // Infinite paging is switched off here, while pagingDelayMs keeps its previous value.
        mParams.pagingMode = pagingMode;
        mParams.enableInfinitePaging = false;
        mScrollInjector.setPagingParams(pagingMode);
    }

    @Override
    public void setScrollOrientation(ScrollOrientation scrollOrientation) {
        // The orientation is only recorded in Params and is not forwarded to the injector.
        mParams.scrollOrientation = scrollOrientation;
    }

    @Override
    public void setScrollType(ScrollType scrollType) {

    }

    @Override
    public void setScrollSpeed(int speed) {
        mParams.scrollSpeed = speed;
        mScrollInjector.setScrollSpeed(speed);
    }

    @Override
    public void setScrollTimeout(int scrollTimeout) {
        // Seconds are converted to milliseconds, so 5 becomes 5000. The value is not stored in
        // Params, so scrollTimeoutMs keeps its default.
        mScrollInjector.setScrollTimeout(scrollTimeout*1000);
    }

    @Override
    public boolean isScrolling() {
        return mScrollInjector.isScrolling();
    }
    @Override
    public boolean isPaging() {
        return mScrollInjector.isScrolling();
    }
    @Override
    public void applyParams() {

    }


    @Override
    public Params getParams() {
        return mParams;
    }
    @Override
    public void setWindowBounds(Rect rect) {
        LogHelper.log(TAG,"setWindowBounds " +rect);
        // A null rect, or one with zero width or height, is replaced by full-screen bounds. For
        // example, Rect(0,0,0,500) becomes (0,0,1080,2400) on that screen. The injector is updated
        // only when Rect.equals reports a change.
        if(rect == null || rect.width() == 0 || rect.height() == 0){
            Size size = DisplayHelper.getScreenSize(mContext);
            rect = new Rect(0, 0, size.width, size.height);
        }


        if(!mParams.windowBounds.equals(rect)) {
            mParams.windowBounds = rect;
            mScrollInjector.setWindowBounds(rect);
         }
    }


    @Override
    public boolean isScrollingUp() {
        return isScrollingTo(Direction.UP);
    }
    @Override
    public boolean isScrollingDown() {
        return  isScrollingTo(Direction.DOWN);
    }

    @Override
    public boolean isScrollingRight() {
        return  isScrollingTo(Direction.RIGHT);
    }

    @Override
    public boolean isScrollingLeft() {
        return  isScrollingTo(Direction.LEFT);
    }

    @Override
    public void toggleSwipeMode(SwipeMode mode, boolean enabled, int pointerCount) {

    }

    @Override
    public boolean pauseScrolling() {
        // Stops any scroll and cancels any gesture in progress. The activation and pause flags are
        // left as they are, so the next scroll command starts afresh.
        mScrollInjector.stopScrolling();
        mScrollInjector.cancelGesture();
        return true;
    }

    @Override
    public boolean scrollUp() {
        // Returns true unconditionally, even when scrollTo ignores the request because the
        // injector is already moving that way.
        scrollTo(Direction.UP);
        return true;
    }

    @Override
    public boolean scrollDown() {
        scrollTo(Direction.DOWN);
        return true;
    }

    @Override
    public boolean scrollRight() {
        scrollTo(Direction.RIGHT);
        return true;
    }

    @Override
    public boolean scrollLeft() {
        scrollTo(Direction.LEFT);
        return true;
    }

    @Override
    public boolean scrollToTop() {
        // A leap is sent without first stopping any scroll in progress.
        leapTo(Direction.UP);
        return true;
    }

    @Override
    public boolean scrollToBottom() {
        leapTo(Direction.DOWN);
        return true;
    }

    @Override
    public boolean scrollToRightmost() {
        leapTo(Direction.RIGHT);
        return true;
    }

    @Override
    public boolean scrollToLeftmost() {
        leapTo(Direction.LEFT);
        return true;
    }


    /**
     * The four injector callbacks map one-to-one onto State values. STOPPED and DEACTIVATED are
     * never sent from this class.
     */
    @Override
    public void onScrollStopped() {
        notifyStateListeners(State.SCROLL_STOPPED);
    }

    @Override
    public void onScrollStarted() {
        notifyStateListeners(State.SCROLL_STARTED);
    }

    @Override
    public void onLeaped() {
        notifyStateListeners(State.LEAP_COMPLETED);
    }

    @Override
    public void onPagingStarted() {
        notifyStateListeners(State.PAGING_STARTED);
    }

    private boolean isScrollingTo(Direction direction){
        LogHelper.log(TAG, "isScrollingTo "+direction.name());
         // The direction is flipped here the same way scrollTo flips it before handing it to the
         // injector. For example, with reverse on, scrollUp starts DOWN, and isScrollingUp
         // compares against DOWN and returns true.
         Direction wantedDir = direction;

        if(mParams.reverseScrollDirection)
            wantedDir = reverseDirection(direction);


        return mScrollInjector.isScrolling() && mScrollInjector.getScrollDirection() == wantedDir ;
     }

    private void scrollTo(Direction direction){
        LogHelper.log(TAG, "scrollTo "+direction.name());
        Direction wantedDir = direction;

        if(mParams.reverseScrollDirection)
            wantedDir = reverseDirection(wantedDir);


        // Scrolling already in the wanted direction is left running. Scrolling in another
        // direction is stopped with stopScrolling(false) and then restarted the new way.
        if(mScrollInjector.isScrolling()) {
            if(mScrollInjector.getScrollDirection() == wantedDir){
                return;
            }
            mScrollInjector.stopScrolling(false);
        }


        // PagingMode NONE gives continuous scrolling, and every other mode pages.
        if(mParams.pagingMode == PagingMode.NONE) {
            mScrollInjector.startScrolling(wantedDir);
        } else {
            mScrollInjector.startPaging(wantedDir);
        }
    }

    private void leapTo(Direction direction){
        Direction wantedDir = direction;

        if(mParams.reverseScrollDirection)
            wantedDir = reverseDirection(wantedDir);

         mScrollInjector.leap(wantedDir);
    }

    private Direction reverseDirection(Direction direction){
        // Swaps UP with DOWN and LEFT with RIGHT. A null direction falls through to DOWN.
        return  direction == Direction.UP ? Direction.DOWN :
                direction == Direction.DOWN ? Direction.UP :
                direction == Direction.RIGHT ? Direction.LEFT :
                direction == Direction.LEFT ? Direction.RIGHT : Direction.DOWN;
    }

    /**
     * Listeners are called in order on the calling thread. An exception thrown by one listener
     * stops delivery to the listeners after it.
     */
    public void notifyStateListeners(State state){
        for(Listener listener : mListeners){
            listener.onEventorStateChanged(state);
        }
    }
}
