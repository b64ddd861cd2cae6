/*
 * A FrameLayout that paints a blurred rectangle or oval shadow behind its children and hides it
 * while pressed. On each size change, onSizeChanged allocates a bitmap of the view's size with a
 * canvas on it, then regenerateBackground clears the bitmap and redraws the shadow. onDraw only
 * copies that bitmap to the screen. dispatchTouchEvent and the touch listener both set mIsPressed
 * and regenerate the bitmap. The largest padding sets both the blur radius and the shadow's inset.
 */
package com.privenex.taflib.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.privenex.taflib.R;
import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

public class ShadowWrapper extends FrameLayout {

    public static String TAG = ShadowWrapper.class.getSimpleName();

    /**
     * Shape codes for mShape; SHAPE_MAX is the upper bound used when clamping the taf_shape
     * attribute.
     */
    public static int SHAPE_RECT = 0;
    public static int SHAPE_OVAL = 1;
    public static int SHAPE_MAX = 1;
    public static int DEFAULT_SHAPE = SHAPE_RECT;
    /**
     * ARGB with alpha 0x99, a semi-transparent black.
     */
    public static int DEFAULT_SHADOW_COLOR = Color.parseColor("#99000000");

    /**
     * Stay -1 until onSizeChanged reads the measured size; the bitmap is created only when both
     * are positive.
     */
    int mWidth = -1;
    int mHeight = -1;

    Paint mDropShadowPaint;
    float mDropShadowSize;

    /**
     * Set by the touch handlers and read by dropShadow, which draws nothing while it is true.
     */
    boolean mIsPressed = false;

    Bitmap mBackground;
    Canvas mBackgroundCanvas;

    private int mShape;
    private int mShadowColor = DEFAULT_SHADOW_COLOR;
    private Paint backgroundPaint;

    public ShadowWrapper(Context context) {
        // Without attributes, mShape stays 0 (SHAPE_RECT) and the color keeps its default.
        super(context, null);
        init();
    }

    public ShadowWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ShadowWrapper);

        int count = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.ShadowWrapper_android_color) {
                mShadowColor = a.getColor(attr, DEFAULT_SHADOW_COLOR);
            }
            else if (attr == R.styleable.ShadowWrapper_taf_shape) {
                mShape = a.getInt(attr, DEFAULT_SHAPE);
                // Out-of-range values are clamped: 5 becomes 1 (oval) and -2 becomes 0 (rect).
                mShape = LangHelper.clamp(mShape, 0, SHAPE_MAX);
            }

        }
        a.recycle();

        init();
    }

    void init(){
        // FrameLayout skips onDraw by default; this turns it on so the shadow bitmap gets painted.
        setWillNotDraw(false);
        setClickable(true);

        mDropShadowPaint = new Paint();
        mDropShadowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mDropShadowPaint.setDither(true);
        mDropShadowPaint.setStyle(Paint.Style.FILL);

        backgroundPaint  = new Paint();
        backgroundPaint.setFilterBitmap(true);
        backgroundPaint .setDither(true);

        setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                LogHelper.log(TAG, "onTouch");
                // Returning false leaves the event to the normal click and touch handling.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mIsPressed = true;
                    updateUI();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    mIsPressed = false;
                    updateUI();
                }
                return false;
            }
        });
    }


    /**
     * Neither setter redraws; the new value shows after the next press, release or size change
     * regenerates the bitmap.
     */
    public void setShape(int mShape) {
        this.mShape = mShape;
    }

    public void setShadowColor(int mShadowColor) {
        this.mShadowColor = mShadowColor;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogHelper.log(TAG, "Override");
        // Runs before any child sees the event, so pressing a child also hides the shadow.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mIsPressed = true;
            updateUI();
        } else if (ev.getAction() == MotionEvent.ACTION_UP
                || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsPressed = false;
            updateUI();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogHelper.log(TAG, "onSizeChanged"+w+":"+h);

        initSizes();

        if(mWidth <= 0 || mHeight <= 0){
            return ;
        }
        initBackground();
        regenerateBackground();
    }


    protected void initSizes() {
        // The measured size is used rather than the w and h arguments.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        LogHelper.log(TAG, "onDraw");
        drawBackground(canvas);
    }

    private void updateUI(){
        regenerateBackground();
        invalidate();
    }

    private void drawBackground(Canvas canvas){
        if(mBackground == null){
            LogHelper.logw(TAG, "Background not created");
            return;
        }

        // onDraw runs before children are dispatched, so the shadow lies beneath them.
        canvas.drawBitmap(mBackground, 0,0, backgroundPaint);
    }

    private void regenerateBackground(){
        // CLEAR wipes the previous shadow; while pressed, the bitmap is left empty.
        mBackgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        dropShadow(mBackgroundCanvas);
    }


    private void dropShadow(Canvas canvas){
        // Each side is inset by 2*radius minus that side's padding. With all paddings 10 on a
        // 200x100 view, the radius is 10 and the rect is (10,10,190,90), blurred by 10. If the
        // left padding is 4 instead, the left edge moves to 16.
        int glowRadius = LangHelper.max(new Integer[]{getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()});
        if(!mIsPressed){
            RectF rect = new RectF();
            rect.set(glowRadius * 2 - getPaddingLeft(), glowRadius * 2 - getPaddingTop(), mWidth - (glowRadius * 2 - getPaddingRight()), mHeight - (glowRadius * 2 - getPaddingBottom()));
            mDropShadowPaint.setColor(mShadowColor);
            mDropShadowPaint.setMaskFilter(new BlurMaskFilter(glowRadius,BlurMaskFilter.Blur.NORMAL));

            if(mShape == SHAPE_OVAL)
                canvas.drawOval(rect, mDropShadowPaint);
            else
                canvas.drawRect(rect, mDropShadowPaint);
        }
    }



    private void initBackground() {


        // The old bitmap is recycled explicitly only before Honeycomb; a new bitmap and canvas are
        // created on every size change.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if(mBackground != null) {
                mBackground.recycle();
            }
        }

        mBackground = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mBackgroundCanvas = new Canvas(mBackground);

    }


    /**
     * Builds a drawable through GraphicsHelper with its oval shape and two colors, opaque black at
     * stop 0 and transparent gray at stop 1.
     */
    Drawable createShadow() {

        int color[] = new int[] {
                Color.parseColor("#000000"),
                Color.parseColor("#00777777")
        };

        return GraphicsHelper.createRGradient(GraphicsHelper.SHAPE_OVAL, color,
                new float[]{0.00f, 1.0f});
    }


}
