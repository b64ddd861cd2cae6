/*
 * Shows a full-size, initially hidden overlay on which the user drags a square cross marker, with
 * a hand image below it, to pick a point in screen coordinates. start stores the listener and
 * target point, makes the overlay visible and, after the next layout pass, reads the overlay's
 * screen origin and centres the marker on that point. Touches flow through onTouchDown, onMove and
 * onTouchUp: pressing on the marker or hand begins a drag, each move repositions both views
 * through their margins, and a tap away from them reports the marker centre and hides the overlay.
 * The back key reports a cancel instead.
 */
package com.privenex.tafscroll.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privenex.scrolllib.R;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;

public class AreaSelectorView extends RelativeLayout{
    public static String TAG = AreaSelectorView.class.getSimpleName();
    private ImageView mPositionPointerHand;
    private PlusView mPositionPointerPlus;

    /**
     * Marker size in pixels, taken from the hand drawable's intrinsic width; the height is set to
     * the same value, so the marker is square.
     */
    private int mPositionPointerPlusWidth;
    private int mPositionPointerPlusHeight;
    /**
     * Target point given to start, in screen coordinates; it is held here until onViewLoaded knows
     * the overlay's origin and can convert it.
     */
    private int mPositionPointerPlusX;
    private int mPositionPointerPlusY;

    private boolean mIsPositionPointerMoving = false;
    /**
     * Offset from the marker's top-left corner to the finger when a drag began;
     * movePositionPointer subtracts it so the marker keeps its place under the finger. It is reset
     * to zero by start and setPositionPointer.
     */
    private int mPositionPointerHandlerDx = 0;
    private int mPositionPointerHandlerDy = 0;
    private Region mPositionPointerRegion = null;
    private Region mPositionPointerPlusRegion = null;
    /**
     * Screen position of this overlay's top-left corner, filled in by onViewLoaded and used to
     * convert between screen and view-local coordinates in both directions.
     */
    private Point mOverlayScreenLocation;

    protected PositionListener mListener = null;
    /**
     * Read and written only under this view's monitor by start, end and isStarted, though
     * onKeyDown also reads it directly.
     */
    private boolean mIsPositionPointerStarted = false;

    protected Context mContext;

    public AreaSelectorView(Context context) {
        super(context);
        mContext=context;
        initView();
    }

    public AreaSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        initView();
    }

    public AreaSelectorView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        mContext=context;
        initView();
    }


    void initView(){
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(llLayoutParams);
        initPositionPointer();

        // Focusability lets the overlay take key focus, so the back key can reach onKeyDown.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        // The overlay stays hidden until start makes it visible.
        setVisibility(View.GONE);

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // getAction is compared unmasked, so secondary-pointer actions match no case and
                // are ignored.
                int action = motionEvent.getAction();
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        onTouchDown(x, y);
                        break;
                    case MotionEvent.ACTION_UP:
                        onTouchUp(x, y);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onMove(x, y);
                }
                // Returning false lets the view's own touch handling run as well; because the view
                // is clickable it claims the gesture, so MOVE and UP events keep arriving here.
                return false;
            }
        });

        mOverlayScreenLocation = new Point();
    }


    void initPositionPointer(){
        // The hand drawable's width sets the marker size, keeping the marker as wide as the hand
        // image below it.
        Drawable d  = ResHelper.getResDrawable(mContext, R.drawable.ic_scroll_area_selector);
        mPositionPointerPlusWidth = d.getIntrinsicWidth();
        mPositionPointerPlusHeight = mPositionPointerPlusWidth;

        mPositionPointerPlus = new PlusView(mContext);
        LayoutParams layoutParams = new LayoutParams(
                mPositionPointerPlusWidth,
                mPositionPointerPlusHeight
        );

        ViewHelper.setBackgroundOnUi(mContext, mPositionPointerPlus, ResHelper.getResDrawable(mContext, R.drawable.area_pointer_bg));

        addView(mPositionPointerPlus, layoutParams);


        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        layoutParams.topMargin = mPositionPointerPlus.getHeight();
        layoutParams.leftMargin = mPositionPointerPlus.getWidth();
        mPositionPointerHand = new ImageView(mContext);

        ViewHelper.setBackgroundOnUi(mContext, mPositionPointerHand, ResHelper.getResDrawable(mContext, R.drawable.ic_scroll_area_selector));
        addView(mPositionPointerHand, layoutParams);
    }


    public void setPositionPointer(int x, int y){
        // Converts a screen point to the marker's view-local top-left corner: screen (500, 800)
        // with the overlay at (0, 60) and a 96-pixel marker gives x = 500 - 48 = 452 and y = 800 -
        // (48 + 60) = 692.
        x = x-(mPositionPointerPlusWidth /2 +mOverlayScreenLocation.x);
        y = y-(mPositionPointerPlusHeight /2 +mOverlayScreenLocation.y);
        // The drag offset is cleared so movePositionPointer places the marker exactly instead of
        // subtracting a stale finger offset.
        mPositionPointerHandlerDx = 0;
        mPositionPointerHandlerDy = 0;
        movePositionPointer(x,y);
    }

    /**
     * Inverse of setPositionPointer: the marker's top-left margins plus the overlay origin plus
     * half the marker size give the marker centre in screen coordinates.
     */
    public Point getPositionPointer(){
        Point point = getPositionPointerPlusPosition();
        point.x += mOverlayScreenLocation.x + mPositionPointerPlusWidth /2;
        point.y += mOverlayScreenLocation.y + mPositionPointerPlusHeight /2;
        return point;
    }


    public synchronized void start(int positionX, int positionY, PositionListener listener) {
        LogHelper.log(" start :" + positionX + " ," + positionY);
        mListener = listener;
        mPositionPointerHandlerDx = 0;
        mPositionPointerHandlerDy = 0;

        mPositionPointerPlusX = positionX;
        mPositionPointerPlusY = positionY;
        mIsPositionPointerStarted = true;

        // The position can only be set once the view is laid out, so placement waits for the next
        // global layout.
        ViewTreeObserver vto = getViewTreeObserver();
        final View self = this;
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first call, so each start places the marker
                // once.
                ViewHelper.removeOnGlobalLayoutListener(self, this);
                onViewLoaded();
            }
        });

        // Visibility is set after the listener is registered so the layout pass it triggers is the
        // one that gets caught.
        setVisibility(VISIBLE);
    }


    public synchronized  void end() {
        setVisibility(GONE);
        mListener = null;
        mIsPositionPointerStarted = false;
    }

    public synchronized boolean isStarted(){
        return mIsPositionPointerStarted;
    }

    private void movePositionPointer(int x, int y) {
        RelativeLayout.LayoutParams rlLayoutParamsPlus = (RelativeLayout.LayoutParams) mPositionPointerPlus.getLayoutParams();

        // During a drag this keeps the finger offset; with the drag started at offset (10, 60), a
        // move to (150, 300) puts the marker's corner at (140, 240).
        x -= mPositionPointerHandlerDx;
        y -= mPositionPointerHandlerDy;

        // The marker is kept inside the overlay; with a width of 1080 and a 96-pixel marker, x =
        // 1000 is clamped to 984.
        if (y < 0) {
            y = 0;
        }
        if (y + mPositionPointerPlusHeight >= getHeight()) {
            y = getHeight() - mPositionPointerPlusHeight;
        }
        if (x < 0) {
            x = 0;
        }
        if (x + mPositionPointerPlusWidth >= getWidth()) {
            x = getWidth() - mPositionPointerPlusWidth;
        }

        rlLayoutParamsPlus.leftMargin = x;
        rlLayoutParamsPlus.topMargin = y;
        updateViewLayout(mPositionPointerPlus, rlLayoutParamsPlus);


        RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) mPositionPointerHand.getLayoutParams();
        // The hand sits directly below the marker, aligned on its left edge.
        rlLayoutParams.topMargin = mPositionPointerPlusHeight + y;
        rlLayoutParams.leftMargin = x;
        updateViewLayout(mPositionPointerHand, rlLayoutParams);
    }


    private void onViewLoaded(){
        LogHelper.log(TAG, "onViewLoaded");
        int[] pos = new int[2];
        // The screen location is valid only after layout, which is why this runs from the global
        // layout callback.
        this.getLocationOnScreen(pos);
        mOverlayScreenLocation.x = pos[0];
        mOverlayScreenLocation.y = pos[1];
        setPositionPointer(mPositionPointerPlusX, mPositionPointerPlusY);
    }

    private void onViewUnloaded(){
        LogHelper.log(TAG, "onViewUnloaded");
    }



    /**
     * Both child positions are read from their margins, since these are the only way the code
     * positions them; the rectangles are rebuilt on every call from the current margins and
     * measured sizes.
     */
    private boolean isOnHandler(int x, int y) {
        RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) mPositionPointerHand.getLayoutParams();
        mPositionPointerRegion = new Region(new Rect(
                rlLayoutParams.leftMargin,
                rlLayoutParams.topMargin,
                rlLayoutParams.leftMargin + mPositionPointerHand.getWidth(),
                rlLayoutParams.topMargin + mPositionPointerHand.getHeight()));

        rlLayoutParams = (RelativeLayout.LayoutParams) mPositionPointerPlus.getLayoutParams();
        mPositionPointerPlusRegion = new Region(new Rect(
                rlLayoutParams.leftMargin,
                rlLayoutParams.topMargin,
                rlLayoutParams.leftMargin + mPositionPointerPlus.getWidth(),
                rlLayoutParams.topMargin + mPositionPointerPlus.getHeight()));

        return mPositionPointerRegion.contains(x, y) || mPositionPointerPlusRegion.contains(x, y);
    }

    private Point getPositionPointerPosition() {
        Point position = new Point();

        RelativeLayout.LayoutParams rlLayoutParams = (RelativeLayout.LayoutParams) mPositionPointerHand.getLayoutParams();
        position.x = rlLayoutParams.leftMargin;
        position.y = rlLayoutParams.topMargin + mPositionPointerPlusHeight;

        return position;
    }

    private Point getPositionPointerPlusPosition() {
        Point position = new Point();

        RelativeLayout.LayoutParams rlLayoutParamsPlus = (RelativeLayout.LayoutParams) mPositionPointerPlus.getLayoutParams();
        position.x = rlLayoutParamsPlus.leftMargin;
        position.y = rlLayoutParamsPlus.topMargin;

        return position;
    }

    void onTouchDown(int x, int y) {
        LogHelper.log(TAG, "onTouchDown " + x + "x" + y);
        if (isOnHandler(x, y)) {
            LogHelper.log(TAG, "isOnHandler " + x + "x" + y);
            // Stores the finger's offset from the marker's top-left corner; a press at (110, 260)
            // on a marker at (100, 200) gives 10 and 60, including presses on the hand below the
            // marker.
            mPositionPointerHandlerDx = Math.abs(Math.abs(x) - Math.abs(getPositionPointerPlusPosition().x));
            mPositionPointerHandlerDy = Math.abs(Math.abs(y) - Math.abs(getPositionPointerPlusPosition().y));
            mIsPositionPointerMoving = true;
        }
    }

    void onTouchUp(int x, int y) {
        // A release that ends a drag only stops dragging, and a release on the marker or hand
        // without a drag does nothing; only a tap elsewhere confirms the position.
        if (mIsPositionPointerMoving) {
            mIsPositionPointerMoving = false;
        } else {
            if (!isOnHandler(x, y)) {
                if(mListener != null){
                    mListener.onPositionChanged(getPositionPointer());
                    // The listener is cleared before end so the confirmation cannot be delivered
                    // twice.
                    mListener = null;
                }
                end();
            }
        }
    }

    void onMove(int x, int y) {
        LogHelper.log(TAG, "onMove " + x + "x" + y);
        if (mIsPositionPointerMoving) {
            movePositionPointer(x, y);
        }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onViewUnloaded();
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK){
            // A cancel is reported only while a selection is running and a listener is still
            // attached; the key is then passed on to the superclass either way.
            if(mIsPositionPointerStarted && mListener!=null ){
                mListener.onCancel();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class PlusView extends View {

        public PlusView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Draws a white plus sign across the middle half of the view: for a 96-pixel square, a
            // vertical line at x 48 from y 24 to 72 and a horizontal line at y 48 from x 24 to 72,
            // with integer division applied before conversion to float.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);

            paint.setStrokeWidth(ResHelper.getResDimension(mContext, R.dimen.scrollarea_plus_size));
            paint.setColor(Color.WHITE);
            paint.setStrokeJoin(Paint.Join.ROUND);

            float startX = getWidth()/2;
            float startY = (getHeight()/4);
            float stopX = getWidth()/2;
            float stopY = (getHeight()*3/4);
            canvas.drawLine(startX, startY, stopX, stopY, paint);

            startX = getWidth()/4;
            startY = (getHeight()/2);
            stopX = getWidth()*3/4;
            stopY = (getHeight()/2);
            canvas.drawLine(startX, startY, stopX, stopY, paint);

        }

    }



    /**
     * Both callbacks are empty by default, so callers override only the ones they need.
     */
    public static class PositionListener{
        public void onPositionChanged(Point position){

        }
        public void onCancel(){

        }
    }
}
