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
import android.widget.TextView;

import com.privenex.fingerprintscroll.Singletons;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.ui.components.CenteredIconButton;
import com.privenex.taflib.ui.components.RichTextView;
import com.privenex.taflib.ui.components.ShadowWrapper;
import com.privenex.taflib.ui.components.hotspot.HotspotOverlay;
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

        overlay.start(HotspotOverlay.MODE_DISPLAY, 30, 40, 120, 80);
        idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(120, params.width);
        View hotspot = overlay.getChildAt(0);
        touch(hotspot, MotionEvent.ACTION_DOWN, 5, 5);
        touch(hotspot, MotionEvent.ACTION_UP, 5, 5);
        idle();
        assertEquals("click", mEvents.get(0));

        overlay.start(HotspotOverlay.MODE_EDIT, 30, 40, 120, 80);
        idle();
        View selector = overlay.getChildAt(1);
        assertEquals(View.VISIBLE, selector.getVisibility());
        assertEquals(30, (int) selector.getX());
        touch(overlay, MotionEvent.ACTION_DOWN, 90, 80);
        touch(overlay, MotionEvent.ACTION_MOVE, 140, 110);
        touch(overlay, MotionEvent.ACTION_UP, 140, 110);
        touch(overlay, MotionEvent.ACTION_DOWN, 300, 450);
        touch(overlay, MotionEvent.ACTION_UP, 300, 450);

        assertEquals("80,70 120x80", mEvents.get(1));
        assertFalse(overlay.isStarted());
    }

    @Test
    public void viewsDrawTheirContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CenteredIconButton button = new CenteredIconButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Go").addAttribute(android.R.attr.textColor, "#ff00ff00").build());
        TextView caption = button.findViewById(R.id.tvCaption);
        assertEquals("Go", caption.getText().toString());
        assertEquals(Color.GREEN, caption.getCurrentTextColor());

        RichTextView rich = new RichTextView(activity);
        Runnable parsed = () -> mEvents.add("parsed");
        rich.addOnParseFinishedCallback(parsed);
        rich.setRichText("<b>Bold</b>\nicon {{ic_result_positive}}");
        ShadowWrapper wrapper = new ShadowWrapper(activity);
        wrapper.setShadowColor(Color.BLACK);
        wrapper.setPadding(8, 8, 8, 8);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(rich);
        content.addView(wrapper, new ViewGroup.LayoutParams(100, 100));
        idle();

        Spanned text = (Spanned) rich.getText();
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        assertFalse(text.toString().contains("<b>"));
        assertEquals("parsed", mEvents.get(0));

        assertTrue(Color.alpha(centrePixel(wrapper)) > 0);
        touch(wrapper, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals(0, Color.alpha(centrePixel(wrapper)));
    }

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

        assertTrue(Color.alpha(centrePixel(wrapper)) > 0);
    }
}
