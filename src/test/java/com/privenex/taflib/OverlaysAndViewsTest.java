/*
 * Tests taflib overlay windows and custom views under native graphics, so drawing into a bitmap
 * yields real pixels. The overlays are added as windows; touches are dispatched straight to a view
 * and the main looper is idled after steps that post work. mEvents records listener callbacks in
 * the order they come. The helpers build window content of a given size, read window layout
 * params, and set up a RectSelectorView inside an offset parent for the drag tests.
 */
package com.privenex.taflib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privenex.fingerprintscroll.Singletons;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.ui.components.CenteredIconButton;
import com.privenex.taflib.ui.components.RichTextView;
import com.privenex.taflib.ui.components.ShadowWrapper;
import com.privenex.taflib.ui.components.hotspot.HotspotOverlay;
import com.privenex.taflib.ui.components.hotspot.RectSelectorView;
import com.privenex.taflib.ui.components.overlayor.CancelOverlay;
import com.privenex.taflib.ui.components.overlayor.Overlayor;
import com.privenex.taflib.utils.AnchorOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlaysAndViewsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mEvents = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        Singletons.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One event whose down time equals its event time, in the view's own coordinates.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void anchorOverlayIsAddedToTheWindowsAndGoesFullscreen() {
        AnchorOverlay overlay = new AnchorOverlay(mContext);
        overlay.start();
        idle();
        assertTrue(overlay.isStarted());
        assertTrue(overlay.isAttachedToWindow());

        overlay.setFullscreen(true);
        assertTrue(overlay.isFullscreen());
        // Going fullscreen must set the hide-navigation bit in the overlay's system UI flags.
        assertTrue((overlay.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        overlay.stop();
        idle();
        assertFalse(overlay.isAttachedToWindow());
    }

    @Test
    public void hotspotReportsClicksAndTheEditedArea() {
        HotspotOverlay overlay = new HotspotOverlay(mContext);
        HotspotOverlay.HotspotListener listener = new HotspotOverlay.HotspotListener() {
            @Override
            public void onClick() {
                mEvents.add("click");
            }

            @Override
            public void onHotspotChanged(Point location, Size size) {
                mEvents.add(location.x + "," + location.y + " " + size.width + "x" + size.height);
            }
        };
        overlay.addListener(listener);

        // Display mode at (30, 40) sized 120 x 80; the window's x and width follow these
        // arguments.
        overlay.start(HotspotOverlay.MODE_DISPLAY, 30, 40, 120, 80);
        idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(120, params.width);
        View hotspot = overlay.getChildAt(0);
        // A down and up inside the hotspot child count as a tap and report a click.
        touch(hotspot, MotionEvent.ACTION_DOWN, 5, 5);
        touch(hotspot, MotionEvent.ACTION_UP, 5, 5);
        idle();
        assertEquals("click", mEvents.get(0));

        // Restarting in edit mode shows the selector, child 1, at the hotspot's x of 30.
        overlay.start(HotspotOverlay.MODE_EDIT, 30, 40, 120, 80);
        idle();
        View selector = overlay.getChildAt(1);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals(30, (int) selector.getX());
        // The press at (90, 80) is inside the area, which spans 30 to 150 across and 40 to 120
        // down; dragging by (50, 30) moves it to (80, 70) at the same 120 x 80 size.
        touch(overlay, MotionEvent.ACTION_DOWN, 90, 80);
        touch(overlay, MotionEvent.ACTION_MOVE, 140, 110);
        touch(overlay, MotionEvent.ACTION_UP, 140, 110);
        // A tap at (300, 450), outside the area, finishes editing: the moved area has been
        // reported and the overlay stops.
        touch(overlay, MotionEvent.ACTION_DOWN, 300, 450);
        touch(overlay, MotionEvent.ACTION_UP, 300, 450);

        assertEquals("80,70 120x80", mEvents.get(1));
        assertFalse(overlay.isStarted());
    }

    @Test
    public void viewsDrawTheirContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set supplies text and colour; #ff00ff00 is opaque green, equal to
        // Color.GREEN.
        CenteredIconButton button = new CenteredIconButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Go").addAttribute(android.R.attr.textColor, "#ff00ff00").build());
        TextView caption = button.findViewById(R.id.tvCaption);
        assertEquals("Go", caption.getText().toString());
        assertEquals(Color.GREEN, caption.getCurrentTextColor());

        RichTextView rich = new RichTextView(activity);
        Runnable parsed = () -> mEvents.add("parsed");
        rich.addOnParseFinishedCallback(parsed);
        // Expects the HTML tag to become styling and the {{ic_result_positive}} placeholder to
        // become exactly one ImageSpan, with the callback run once parsing ends.
        rich.setRichText("<b>Bold</b>\nicon {{ic_result_positive}}");
        ShadowWrapper wrapper = new ShadowWrapper(activity);
        wrapper.setShadowColor(Color.BLACK);
        wrapper.setPadding(8, 8, 8, 8);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(rich);
        // 100 x 100 with 8 px padding on each side leaves room to draw the shadow around the
        // centre.
        content.addView(wrapper, new ViewGroup.LayoutParams(100, 100));
        idle();

        Spanned text = (Spanned) rich.getText();
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertFalse(text.toString().contains("<b>"));
        assertEquals("parsed", mEvents.get(0));

        // At rest the centre pixel is drawn; after a DOWN at the centre, (50, 50), it is fully
        // transparent.
        assertTrue(Color.alpha(centrePixel(wrapper)) > 0);
        touch(wrapper, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals(0, Color.alpha(centrePixel(wrapper)));
    }

    /**
     * Needs a laid-out view with non-zero size, since the bitmap matches the view; the centre is
     * found by integer halving.
     */
    private static int centrePixel(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void shadowWrapperWithoutAColorDrawsTheDefaultShadow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowWrapper wrapper = new ShadowWrapper(activity);
        wrapper.setPadding(8, 8, 8, 8);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(wrapper, new ViewGroup.LayoutParams(100, 100));
        idle();

        // Even without setShadowColor the wrapper still draws at its centre.
        assertTrue(Color.alpha(centrePixel(wrapper)) > 0);
    }

    // Pinned overlays, the remove target and the rect selector

    /** A window content of w x h px. */
    private ViewGroup box(int w, int h) {
        // The child view sets the content size, so a window holding this box is w x h px.
        FrameLayout box = new FrameLayout(mContext);
        box.addView(new View(mContext), new FrameLayout.LayoutParams(w, h));
        return box;
    }

    /**
     * The coordinates go to obtain as plain x and y; for an event made this way the raw position
     * reads the same, which is what the overlays use.
     */
    private static void rawTouch(View view, int action, int rawX, int rawY) {
        touch(view, action, rawX, rawY);
        idle();
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void releasingThePinnedViewOnTheRemoveTargetReportsOneRemove() {
        Overlayor overlayor = new Overlayor(mContext);
        Overlayor.OverlayorListener listener = new Overlayor.OverlayorListener() {
            @Override
            public void onRemove() {
                mEvents.add("remove");
            }
        };
        overlayor.addListener(listener);
        View pinned = box(40, 80);
        overlayor.setContentView(box(100, 100));
        overlayor.setLeftPinnedView(pinned);
        overlayor.enableRemoveOverlay(true);
        // Shows the content at (0, 100), and pin() then switches to the left pinned view.
        overlayor.show(0, 100);
        idle();
        overlayor.pin();
        idle();

        // The press on the pinned view brings up the remove target, which is taken to be the most
        // recently added window.
        rawTouch(pinned, MotionEvent.ACTION_DOWN, 20, 150);
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        View target = ((ViewGroup) WindowManagerGlobal.getInstance().getRootView(names[names.length - 1])).getChildAt(0);
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // Moving and releasing 5 px inside the target's on-screen box must report exactly one
        // remove.
        rawTouch(pinned, MotionEvent.ACTION_MOVE, at[0] + 5, at[1] + 5);
        rawTouch(pinned, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);

        assertEquals(1, mEvents.size());
    }

    @Test
    public void rotationKeepsATouchedRightPinnedViewAtTheEdge() {
        Overlayor overlayor = new Overlayor(mContext);
        View pinned = box(40, 80);
        overlayor.setContentView(box(100, 100));
        overlayor.setRightPinnedView(pinned);
        // Shown at x = 250 and pinned; the pinned view's x is then read from its window params.
        overlayor.show(250, 100);
        idle();
        overlayor.pin();
        idle();
        int x = params(pinned).x;
        // A 20 px vertical drag marks the view as touched and fixes its y, which must survive the
        // rotation.
        rawTouch(pinned, MotionEvent.ACTION_DOWN, x + 20, 150);
        rawTouch(pinned, MotionEvent.ACTION_MOVE, x + 20, 170);
        rawTouch(pinned, MotionEvent.ACTION_UP, x + 20, 170);
        int y = params(pinned).y;

        // Switching to landscape changes the real display size; after onScreenRotation the view
        // sits flush right at screen width minus its 40 px width.
        RuntimeEnvironment.setQualifiers("+land");
        overlayor.onScreenRotation();
        idle();

        Point size = new Point();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        assertEquals(size.x - 40, params(pinned).x);
        assertEquals(y, params(pinned).y);
    }

    @Test
    public void removeTargetTakesHoverBeforeItIsShown() {
        CancelOverlay target = new CancelOverlay(mContext);
        // Hover is enabled before the target is first shown, and showing must still work.
        target.enbleHoverState(true);
        target.show();
        assertTrue(target.isShowing());
    }

    /** A 100 x 100 selector at (10, 50) in a parent placed at (40, 60) in the activity's content. */
    private RectSelectorView offsetSelector() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout parent = new RelativeLayout(activity);
        // Parent is 250 x 350 at margins (40, 60); the selector's position (10, 50) is relative to
        // that parent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(250, 350);
        lp.leftMargin = 40;
        lp.topMargin = 60;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(parent, lp);
        RectSelectorView selector = new RectSelectorView(activity);
        parent.addView(selector, new RelativeLayout.LayoutParams(100, 100));
        idle();
        selector.setPosition(10, 50);
        idle();
        return selector;
    }

    /** Touches at (x, y) of the selector, then moves by (dx, dy), through the window. */
    private static void dragSelector(RectSelectorView selector, int x, int y, int dx, int dy) {
        // Touches go to the root at the selector's window location plus offsets, so the selector
        // must map window coordinates back into its parent's.
        Point p = ViewHelper.getLocationInWindow(selector);
        View root = selector.getRootView();
        rawTouch(root, MotionEvent.ACTION_DOWN, p.x + x, p.y + y);
        rawTouch(root, MotionEvent.ACTION_MOVE, p.x + x + dx, p.y + y + dy);
        rawTouch(root, MotionEvent.ACTION_UP, p.x + x + dx, p.y + y + dy);
    }

    @Test
    public void selectorInAnOffsetParentMovesWithTheFinger() {
        RectSelectorView selector = offsetSelector();
        dragSelector(selector, 50, 50, 30, 20);
        // Dragging from the centre (50, 50) by (30, 20) moves (10, 50) to (40, 70).
        assertEquals(new Point(40, 70), selector.getPosition());
    }

    @Test
    public void topAndLeftHandlesOfASelectorInAnOffsetParentKeepTheOppositeEdges() {
        RectSelectorView selector = offsetSelector();
        // (50, 5) grabs the top handle; dragging up 20 moves the top from 50 to 30 while the
        // bottom stays at 150, so the height becomes 120.
        dragSelector(selector, 50, 5, 0, -20);
        assertEquals(new Point(10, 30), selector.getPosition());
        assertEquals(120, selector.getHeight());
        // (5, 60) grabs the left handle; dragging left 10 moves x from 10 to 0 while the right
        // edge stays at 110, so the width becomes 110.
        dragSelector(selector, 5, 60, -10, 0);
        assertEquals(new Point(0, 30), selector.getPosition());
        assertEquals(110, selector.getWidth());
    }
}
