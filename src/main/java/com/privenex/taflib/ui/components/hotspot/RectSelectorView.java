/*
 * Draws a movable, resizable selection rectangle and reports where it sits. The view paints a
 * translucent fill, an inset stroked outline and four oval handles into an off-screen bitmap. That
 * bitmap is rebuilt whenever the size or colors change and is copied to the screen in onDraw. The
 * view is its own touch listener: each event goes first to the handles, which resize the view by
 * shifting its position and calling ViewHelper.updateViewSize. Only when no handle takes an event
 * does a drag move the view inside its RelativeLayout parent. While a handle is pressed, the
 * outline switches to the active color, and it returns to the normal color on release or cancel.
 */
package com.privenex.taflib.ui.components.hotspot;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class RectSelectorView extends View {

    public String TAG = RectSelectorView.class.getSimpleName();


    private Paint mMainPaint;
    private Paint mBgPaint;
    private Paint mRectPaint;

    private Bitmap background;
    /**
     * Guards both drawing and regenerating the bitmap, so onDraw never copies it while
     * regenerateBackground is clearing and redrawing it.
     */
    private Object mDrawMutex = new Object();

    /**
     * Grab offset between the finger's raw screen position and the view's x/y at ACTION_DOWN;
     * setPosition zeroes it so moveView takes its arguments as a direct position.
     */
    private int mStartMovingX;
    private int mStartMovingY;
    private DragOnTouchListener mDragOnTouchListener;
    /**
     * Set by an ACTION_DOWN that no handle claimed and cleared by ACTION_UP; ACTION_MOVE events
     * drag the view only while it is set.
     */
    private volatile boolean mIsMoving = false;

    private Context mContext;

    private Canvas mBackgroundCanvas;

    int mWidth;
    int mHeight;
    /**
     * Stroke width in whole pixels: the display density cast to int, so 1.5 gives 1 and 3.0 gives
     * 3; the handle side is fifteen times this.
     */
    int mRectStrokeWidth;
    /**
     * 25 dp in pixels, added on every side by getAugmentedRect; density 2 gives 50.
     */
    int mTouchPadding;
    int mHandlerLength;

    int mBgColor;
    int mNormalGridColor;
    /**
     * Color the outline uses now: mNormalGridColor at rest and mActiveGridColor while a handle is
     * pressed.
     */
    int mGridColor;
    int mActiveGridColor;

    ArrayList<ResizingHandler> mHandlers;


    public RectSelectorView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public RectSelectorView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        init();
    }

    public RectSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        mContext = context;
        init();
    }

    void init(){
        mMainPaint = new Paint();
        mBgPaint = new Paint();
        mRectPaint = new Paint();
        mBackgroundCanvas = new Canvas();
        loadDefaults();
        setFocusable(true);
        setClickable(true);

        mTouchPadding = (int)(25* DisplayHelper.getDensity(mContext));

        // Handle side used until the first size change. Each handler also keeps this 50 as the
        // value it passes to ViewHelper.updateViewSize, and initSizes does not change that value.
        mHandlerLength = 50;
        // Handlers are asked in the order top, right, bottom, left, and the first one to claim an
        // event keeps the others from seeing it.
        mHandlers = new ArrayList<ResizingHandler>();
        mHandlers.add(new ResizingHandler(this, ResizingHandler.POSITION_TOP, mHandlerLength, mGridColor));
        mHandlers.add(new ResizingHandler(this, ResizingHandler.POSITION_RIGHT, mHandlerLength, mGridColor));
        mHandlers.add(new ResizingHandler(this, ResizingHandler.POSITION_BOTTOM, mHandlerLength, mGridColor));
        mHandlers.add(new ResizingHandler(this, ResizingHandler.POSITION_LEFT, mHandlerLength, mGridColor));

        initView();
        // Runs after the handlers exist so they switch to the active color; they were built with
        // the normal color.
        initGraphicTools();
    }

    private void loadDefaults() {
        mBgColor         = Color.parseColor("#44000000");
        mNormalGridColor = Color.parseColor("#33ffffff");
        mActiveGridColor = Color.parseColor("#ffffff");
        mGridColor       = mNormalGridColor;
    }
    
    void initView(){
        mDragOnTouchListener = new DragOnTouchListener(this);
        setOnTouchListener(mDragOnTouchListener);
    }

    /**
     * The setters below only store values. Handle colors change only here, and the outline picks
     * up new colors here or on the next handle press or release. drawBase reads mBgColor directly,
     * so the fill changes on any regeneration.
     */
    public void setup(){
        initGraphicTools();
        updateGridColor(mNormalGridColor);
    }

    public void setBgColor(int c){
        mBgColor = c;
    }

    public void setSelectorColor(int c){
        mNormalGridColor = c;
    }

    public void setSelectorActiveColor(int c){
        mActiveGridColor = c;
    }


    /**
     * Places the view at (x, y) in its parent's coordinates, clamped by moveView so it stays
     * inside the parent; zeroing the grab offset makes the arguments the position itself.
     */
    public void setPosition(int x, int y){
        mStartMovingX = 0;
        mStartMovingY = 0;
        moveView(x,y);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Point getPosition(){
        Point p = new Point();
        p.x = (int) getX();
        p.y = (int) getY();
        return p;
    }


    public Rect getSelectedArea(){
        return getAbsRect();
    }

    /**
     * Layout bounds from getLeft/getTop/getRight/getBottom in the parent's coordinates. These
     * leave out the translation that moveView and the handles apply with setX/setY, so after a
     * drag they differ from getPosition.
     */
    public Rect  getSelected(){
         return new Rect(getLeft(),getTop(),getRight(),getBottom());
    }

    /**
     * Same layout bounds as getSelected, without the drag translation.
     */
    public Rect  getRect(){
        return new Rect(getLeft(),getTop(),getRight(),getBottom());
    }

    /**
     * Bounds in window coordinates: the window location from ViewHelper plus the current width and
     * height. A 200x150 view at (40, 100) in the window gives (40, 100, 240, 250).
     */
    public Rect getAbsRect(){
        Point p = ViewHelper.getLocationInWindow(this);
        return new Rect(p.x,p.y,p.x + getWidth(),p.y + getHeight());
    }


    /**
     * Window bounds grown by mTouchPadding on each side; with a padding of 50, the rect above
     * becomes (-10, 50, 290, 300).
     */
    public Rect getAugmentedRect(){
        Rect r = getAbsRect();
        return new Rect(
                r.left-mTouchPadding,r.top-mTouchPadding,
                r.right+mTouchPadding, r.bottom+mTouchPadding);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        drawBackground(c);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        initSizes();
        initBackground();
        regenerateBackground();
        invalidate();
    }

    /**
     * Only the outline paint changes here, since the handles keep the color set by
     * initGraphicTools; the bitmap is redrawn and the view invalidated so the change shows at
     * once.
     */
    private void updateGridColor(int color){
        mGridColor = color;
        mRectPaint.setColor(mGridColor);
        regenerateBackground();
        invalidate();
    }


    /**
     * If the bitmap is missing or recycled, as before the first size change, nothing is drawn and
     * a log line is written instead.
     */
    private void drawBackground(Canvas c){
        if (background == null || background.isRecycled()) {
            LogHelper.log(TAG,"Background not created");
        }else {
            synchronized (mDrawMutex) {
                c.drawBitmap(background, 0,0, mMainPaint);
            }
        }
    }

    /**
     * Handles get the active color here rather than the current grid color, so they keep it while
     * the outline alternates.
     */
    private void initGraphicTools() {
        mBgPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mBgPaint.setDither(true);
        mBgPaint.setStyle(Paint.Style.FILL);
        mBgPaint.setColor(mBgColor);

        mRectPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mRectPaint.setDither(true);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setColor(mGridColor);

        for(ResizingHandler handler: mHandlers){
            handler.updateColor(mActiveGridColor);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void moveView(int x, int y){
        RelativeLayout parent =  (RelativeLayout) getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        int xVal = Math.round(x-mStartMovingX);
        int yVal = Math.round( y-mStartMovingY);

        if(xVal < 0) xVal = 0;
        if(xVal + getWidth() >= parentWidth) xVal = (parentWidth - (getWidth()));

        if(yVal < 0) yVal = 0;
        if(yVal+getHeight() >= parentHeight) yVal = (parentHeight-getHeight());

        setX(xVal);
        setY(yVal);
    }




    private void initSizes(){
        LogHelper.log("initSizes");
        // Measured size after layout; a width or height of zero makes initBackground skip creating
        // the bitmap.
        mWidth = this.getMeasuredWidth();
        mHeight = this.getMeasuredHeight();
        mRectStrokeWidth = (int) DisplayHelper.getDensity(mContext);

        // With density 2, the stroke is 2 and each handle 30 pixels across; updateSideLength also
        // remeasures each handle against the view's current width and height.
        mHandlerLength = mRectStrokeWidth*15;

        for(ResizingHandler handler: mHandlers){
            handler.updateSideLength(mHandlerLength);
        }

        invalidate();
    }

    private void initBackground(){
        // Runs before the size check, so on a zero width or height the old bitmap has already been
        // handed to ViewHelper.recycleBitmap and no new one replaces it.
        ViewHelper.recycleBitmap(background);

        if(mWidth == 0 || mHeight == 0) return;

        background = Bitmap.createBitmap(mWidth, mHeight,
                Bitmap.Config.ARGB_8888);

        mBackgroundCanvas = new Canvas(background);
    }


    private void regenerateBackground(){
        synchronized (mDrawMutex) {
            // Clears to fully transparent first, because drawBase fills with a translucent color
            // that would otherwise build up over earlier frames.
            mBackgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawBase(mBackgroundCanvas);
        }
    }


    private void drawBase(Canvas c){
        c.drawColor(mBgColor);
        
        // Insets the outline by half a handle plus half the stroke so it runs through the handles'
        // middles. With a 30-pixel handle and a 2-pixel stroke, the rect goes from (16, 16) to
        // (width - 16, height - 16).
        int rectOffset = mHandlerLength/2 + mRectStrokeWidth/2;
        mRectPaint.setStrokeWidth(mRectStrokeWidth);
        c.drawRect(rectOffset, rectOffset, mWidth - rectOffset, mHeight- rectOffset, mRectPaint);

        // Handles are drawn last so they sit over the outline.
        for(ResizingHandler handler: mHandlers){
            handler.draw(c);
        }
    }

    /**
     * Touch listener holding the view only weakly; if the view has been collected, it returns
     * false and does nothing.
     */
    private static class DragOnTouchListener implements View.OnTouchListener {
        WeakReference<RectSelectorView> outerPtr;
        public DragOnTouchListener(RectSelectorView o){
            outerPtr = new WeakReference<RectSelectorView>(o);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            RectSelectorView outer = outerPtr.get();
            if(outer == null)return false;


            int x_cord = (int) event.getRawX();
            int y_cord = (int) event.getRawY();

            // The || stops calling processTouchEvent once a handler returns true, so at most one
            // handler handles each event.
            boolean touchDown = false;
            for(ResizingHandler h: outer.mHandlers){
                touchDown = touchDown || h.processTouchEvent(event);
            }

            // A handled event never reaches the drag code below, so pressing a handle resizes
            // without starting a drag.
            if(touchDown){
                if(event.getAction() == MotionEvent.ACTION_DOWN ) {
                    LogHelper.log("ACTION_DOWN");
                    outer.updateGridColor(outer.mActiveGridColor);
                } else if(event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL){
                    LogHelper.log("ACTION_UP or mNormalGridColor");
                    outer.updateGridColor(outer.mNormalGridColor);
                }

                return false;
            }


            RelativeLayout.LayoutParams lParams;

            // The grab offset is the finger's raw position minus the view's position in its
            // parent. moveView subtracts it, so the view keeps its place under the finger instead
            // of jumping its corner to the touch point, also in a parent offset in the window.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                lParams = (RelativeLayout.LayoutParams) outer.getLayoutParams();
                outer.mStartMovingX = x_cord - (int) outer.getX();
                outer.mStartMovingY = y_cord - (int) outer.getY();
                outer.mIsMoving = true;
            } else if(event.getAction() == MotionEvent.ACTION_UP && outer.mIsMoving){
                outer.mIsMoving = false;
            } else if(event.getAction() == MotionEvent.ACTION_MOVE && outer.mIsMoving){
                outer.moveView(x_cord, y_cord);
            }
            // Always returns false, so the view's own onTouchEvent still runs; since init made the
            // view clickable, that keeps the rest of the gesture coming to this listener.
            return false;
        }

    }

  
    /**
     * One edge handle: an oval in a square at the middle of one side of the target view, which
     * resizes the view while it is dragged.
     */
    private static class ResizingHandler {
        public static int POSITION_TOP = 0;
        public static int POSITION_RIGHT = 1;
        public static int POSITION_BOTTOM = 2;
        public static int POSITION_LEFT = 3;

        private View mTargetView;
        private int mSideLength;
        private int mPosition;
        int mBgColor;
        /**
         * The side length given at construction, passed unchanged as the last argument of every
         * ViewHelper.updateViewSize call.
         */
        private int mTargetMinSize;
        private Paint mHandlerPaint;
        private RectF mBounds;
        private Point mDownLocalePos;
        private Point mDownAbsPos;
        private boolean mIsTouchDown;

        public ResizingHandler(View targetView, int position, int sideLength, int bgColor){
            mTargetView = targetView;
            mPosition = position;
            mSideLength = sideLength;
            mBgColor = bgColor;
            mTargetMinSize = sideLength;
            setup();
        }

        /**
         * Recomputes the bounds, which also picks up the target's current width and height.
         */
        public void updateSideLength(int sideLength){
            mSideLength = sideLength;
            measure();
        }
        
        public void updateColor(int color){
            mBgColor = color;
            mHandlerPaint.setColor(mBgColor);
        }
        
        /**
         * measure reads the target's size; if the view has no size yet, the bounds sit around 0
         * until updateSideLength runs from initSizes.
         */
        public void setup(){
            mDownLocalePos = new Point();
            mDownAbsPos = new Point();

            measure();
            mHandlerPaint = new Paint();
            mHandlerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mHandlerPaint.setDither(true);
            mHandlerPaint.setStyle(Paint.Style.FILL);
            mHandlerPaint.setColor(mBgColor);
        }
        
        public void draw(Canvas canvas){
            canvas.drawOval(mBounds,mHandlerPaint);
        }
        
        // return true if touch is processed by the handler
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public boolean processTouchEvent(MotionEvent event){
            // Event coordinates inside the target view, which the listener is attached to; they
            // are used only for the hit test.
            int x = (int) event.getX();
            int y = (int) event.getY();

            int x_cord = (int) event.getRawX();
            int y_cord = (int) event.getRawY();
            boolean downAndInBounds = mBounds.contains(x,y);
            // Once pressed, the handler keeps claiming events even after the finger leaves its
            // bounds, until ACTION_UP or ACTION_CANCEL.
            if(downAndInBounds || mIsTouchDown){
                Point p = ViewHelper.getLocationInWindow(mTargetView);
                x = x_cord-p.x;
                y = y_cord-p.y;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    mDownLocalePos.x = x;
                    mDownLocalePos.y = y;

                    mDownAbsPos.x = x_cord;
                    mDownAbsPos.y = y_cord;
                    mIsTouchDown = true;
                } else if(event.getAction() == MotionEvent.ACTION_UP){
                    mIsTouchDown = false;
                } else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    if(mIsTouchDown){
                        // Deltas run from the previous event, because the stored position is reset
                        // below after each move. Example: for a press at raw y 300 and a move to
                        // 310, dy is 10, so a top handle moves the view down 10 and passes -10 as
                        // the height change; the next move is then measured from 310.
                        int dx = x_cord - mDownAbsPos.x;
                        int dy = y_cord - mDownAbsPos.y;
                        // For the top and left edges the view is moved by the delta and grown by
                        // the opposite delta, so the bottom or right edge stays where it was.
                        if(mPosition == POSITION_TOP){
                            mTargetView.setY(mTargetView.getY() + dy);
                            ViewHelper.updateViewSize(mTargetView,0,-(dy),mTargetMinSize);
                        }else if(mPosition == POSITION_RIGHT){
                            ViewHelper.updateViewSize(mTargetView,dx,0,mTargetMinSize);
                        }else if(mPosition == POSITION_BOTTOM){
                            ViewHelper.updateViewSize(mTargetView,0,dy,mTargetMinSize);
                        }else if(mPosition == POSITION_LEFT){
                            mTargetView.setX(mTargetView.getX() + dx);
                            ViewHelper.updateViewSize(mTargetView,-(dx),0,mTargetMinSize);
                        }

                        mDownAbsPos.x = x_cord;
                        mDownAbsPos.y = y_cord;
                    }
                } else if(event.getAction() == MotionEvent.ACTION_CANCEL){
                    mIsTouchDown = false;
                }
                return true;
            }else {
                return false;
            }
        }

        private void measure(){
            int containerWidth = mTargetView.getWidth();
            int containerHeight = mTargetView.getHeight();
            // Centers each handle on its side. Example: with width 200 and side 30, hStart is 85
            // and hEnd is 115, so the top handle is (85, 0, 115, 30) and the bottom one spans the
            // same columns against the bottom edge.
            int hStart =  (containerWidth/2) - (mSideLength/2);
            int hEnd =  (containerWidth/2) + (mSideLength/2);
            int vStart =  (containerHeight/2) - (mSideLength/2);
            int vEnd =  (containerHeight/2) + (mSideLength/2);

            if(mPosition == POSITION_TOP){
                mBounds = new RectF(hStart, 0, hEnd, mSideLength);
            } else if(mPosition == POSITION_RIGHT) {
                mBounds = new RectF(containerWidth-mSideLength, vStart, containerWidth, vEnd);
            } else if(mPosition == POSITION_BOTTOM) {
                mBounds = new RectF(hStart, containerHeight-mSideLength, hEnd, containerHeight);
            } else if(mPosition == POSITION_LEFT) {
                mBounds = new RectF(0, vStart, (mSideLength), vEnd);
            }
        }

        private void resize(){

        }


    }


}
