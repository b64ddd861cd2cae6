/*
 * Shows a round remove icon in its own floating window, added through the WindowManager and
 * centred horizontally at nine tenths of the screen height. show builds a FrameLayout holding
 * mIconView, places it with createPosition and adds it to the window manager. hide removes that
 * window again. Switching the hover state through enbleHoverState resizes the icon between mSize
 * and mHoverSize, re-centres it on the same anchor point and swaps its tint. show, hide, moveTo
 * and isShowing all synchronize on mShowMutex, and mIconView outlives hide until the next show
 * replaces it.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.privenex.taflib.R;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Size;

public class CancelOverlay {
    /**
     * Sizes here are in dp and are converted to pixels once, in loadDefaults, so changing them
     * later does not affect an existing instance.
     */
    static float WIDTH_DP = 50;
    static float HEIGHT_DP = 50;

    static float EXPANDED_WIDTH_DP = 100;
    static float EXPANDED_HEIGHT_DP = 100;

    /**
     * These are fractions of the screen size for the icon's centre: 0.5 is mid-width and 0.9 is
     * near the bottom.
     */
    static float VERTICAL_POS_FACTOR = 0.9f;
    static float HORIZONTAL_POS_FACTOR = 0.5f;
    static int NORMAL_TINT_COLOR = Color.WHITE;
    static int HOVER_TINT_COLOR = Color.parseColor("#E53C37");

    static int SHADOW_COLOR = Color.parseColor("#99000000");
    static float SHADOW_SIZE_DP = 1;


    /**
     * Both sizes are in pixels; mSize is used in the normal state and mHoverSize while hover is
     * enabled.
     */
    private Size mHoverSize;
    private Size mSize;
    private int mColor, mHoverColor;

    ImageView mIconView;
    View.OnClickListener mOnClickListener;
    private WindowManager.LayoutParams mOverlayLayoutParams;

    /**
     * True between a completed show and the next hide; moveTo only touches the window while it is
     * set.
     */
    private volatile boolean mIsShowing = false;

    ViewGroup mContentView;

    WindowManager mWinManager;

    private Object mShowMutex;
    Context mContext;
    boolean mEnableHoverState;
    private int mShadowSize;

    public CancelOverlay(Context context) {
        mContext = context;
        mShowMutex = new Object();
        loadDefaults();
        initWinManager();
    }

    void loadDefaults() {
        // The int casts truncate, so a dp value that converts to 131.25 px becomes 131.
        int w = (int) DisplayHelper.dpToPx(mContext, WIDTH_DP);
        int h = (int) DisplayHelper.dpToPx(mContext, HEIGHT_DP);
        mSize = new Size(w, h);

        w = (int) DisplayHelper.dpToPx(mContext, EXPANDED_WIDTH_DP);
        h = (int) DisplayHelper.dpToPx(mContext, EXPANDED_HEIGHT_DP);

        mHoverSize = new Size(w,h);

        mShadowSize = (int) DisplayHelper.dpToPx(mContext, SHADOW_SIZE_DP);

        mColor = NORMAL_TINT_COLOR;
        mHoverColor = HOVER_TINT_COLOR;

        mEnableHoverState = false;
    }

    void initWinManager() {

        mOverlayLayoutParams = new WindowManager.LayoutParams();

        // TYPE_PHONE places the icon above other apps. FLAG_NOT_FOCUSABLE keeps key input away
        // from it, and FLAG_NOT_TOUCH_MODAL lets touches outside the icon reach the windows
        // behind.
        mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        mOverlayLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL ;


        mWinManager = (WindowManager) mContext.getSystemService(mContext.WINDOW_SERVICE);
        // Top-left gravity makes x and y plain pixel offsets from the screen's top-left corner,
        // which is what createPosition computes.
        mOverlayLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;

    }


    /**
     * The listener is stored so createView can attach it to icons built later, and it is attached
     * at once if an icon already exists.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        if (mIconView != null)
            mIconView.setOnClickListener(mOnClickListener);
    }

    /**
     * Takes effect at the next show or applyState; the visible icon is not resized here.
     */
    public void setSize(Size size){
        mSize = size;
    }

    public void setHoverSize(Size size){
        mHoverSize = size;
    }


    /**
     * Read by updateGraphics, so the visible icon keeps its old tint until the next show or state
     * change.
     */
    public void setColor(int color){
        mColor = color;
    }

    public void setHoverColor(int color){
        mHoverColor = color;
    }

    public Rect getBounds() {
        return ViewHelper.getBoundsOnScreen(mIconView);
    }

    /**
     * Only a real change triggers applyState, so repeated calls with the same value do no resizing
     * or redrawing.
     */
    public void enbleHoverState(boolean state) {
        if (mEnableHoverState != state) {
            mEnableHoverState = state;
            applyState();
        }
    }

    public boolean isHoveringStateEnabled() {
        return mEnableHoverState;
    }

    public boolean isShowing() {
        synchronized (mShowMutex){
            return mIsShowing;
        }
    }

    public void show() {
        synchronized (mShowMutex) {
            if (!mIsShowing) {
                // Hover is reset so every new window starts at mSize with the normal tint,
                // matching the position computed from mSize below.
                mEnableHoverState = false;
                mContentView = createView();
                Point pos = createPosition(mSize.width, mSize.height);
                mOverlayLayoutParams.x = pos.x;
                mOverlayLayoutParams.y = pos.y;

                mWinManager.addView(mContentView, mOverlayLayoutParams);
                mIsShowing = true;
            }
        }
    }


    /**
     * mContentView is dropped but mIconView is kept, so getBounds and applyState still see the
     * last icon until show builds a new one.
     */
    public void hide() {
        synchronized (mShowMutex) {

            if (mIsShowing) {
                mWinManager.removeView(mContentView);
                mContentView = null;
                mIsShowing = false;
            }
        }
    }


    private ViewGroup createView() {

        FrameLayout panel = new FrameLayout(mContext);
        // The icon fills a fixed mSize box inside the panel, and the window wraps this content.
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(mSize.width, mSize.height);

        // Create the overlay view
        mIconView = new ImageView(mContext);
        mIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Must run after mIconView is assigned, since it draws into that view.
        updateGraphics();


        panel.addView(mIconView, lparams);
        mIconView.setClickable(true);
        if (mOnClickListener!=null)
            mIconView.setOnClickListener(mOnClickListener);

        return panel;
    }


    /**
     * Relies on mIconView, so it is only usable once show has created the icon. It picks the hover
     * or normal colour, tints background and icon, then wraps each in a glow bitmap. The
     * background glow is given mSize as its dimensions even in the hover state.
     */
    public void updateGraphics() {
        Drawable bg = ContextCompat.getDrawable(mContext, R.drawable.overlayor_remove_bg);
        Drawable icon = ContextCompat.getDrawable(mContext, R.drawable.ic_overlayor_remove);
        if (mEnableHoverState) {

            bg = GraphicsHelper.tintDrawable(bg, mHoverColor);
            icon = GraphicsHelper.tintDrawable(icon, mHoverColor);
        } else {
            bg = GraphicsHelper.tintDrawable(bg, mColor);
            icon = GraphicsHelper.tintDrawable(icon, mColor);
        }

        bg = new BitmapDrawable(mContext.getResources(), GraphicsHelper.addGlow(bg, SHADOW_COLOR, mShadowSize, mSize.width, mSize.height));
        icon = new BitmapDrawable(mContext.getResources(), GraphicsHelper.addGlow(icon, SHADOW_COLOR, mShadowSize));

        ViewHelper.setBackground( mIconView , bg);
        mIconView.setImageDrawable(icon);
    }

    /**
     * Returns the top-left corner that centres a w by h box on the anchor point. For example, a
     * 1080 by 1920 screen and a 150 px box give x = 540 - 75 = 465 and y = 1728 - 75 = 1653. w / 2
     * is integer division, so odd sizes round down.
     */
    public Point createPosition(int w, int h) {
        Size screenSize = DisplayHelper.getScreenSize(mContext);
        int x = (int) (screenSize.width * HORIZONTAL_POS_FACTOR - w / 2);
        int y = (int) (screenSize.height * VERTICAL_POS_FACTOR - h / 2);

        return new Point(x, y);
    }

    public void applyState() {
        // The icon view exists only once show has run; show starts in the normal state anyway.
        if (mIconView == null)
            return;
        int w, h;
        if (!mEnableHoverState) {
            w = mSize.width;
            h = mSize.height;
        }
        else {
            w = mHoverSize.width;
            h = mHoverSize.height;
        }
        // The view is resized first, then the window is moved so the new size is centred on the
        // same anchor, then it is redrawn with the matching tint.
        ViewHelper.resizeView(mIconView, w, h);
        Point pos = createPosition(w, h);
        moveTo(pos.x, pos.y);

        updateGraphics();
    }

    /**
     * Does nothing while hidden, so any position set before show is overwritten by show's own
     * createPosition.
     */
    public void moveTo(int x, int y) {
        synchronized (mShowMutex) {
            if(mIsShowing) {
                mOverlayLayoutParams.x = x;
                mOverlayLayoutParams.y = y;
                mWinManager.updateViewLayout(mContentView, mOverlayLayoutParams);
            }
        }
    }




}
