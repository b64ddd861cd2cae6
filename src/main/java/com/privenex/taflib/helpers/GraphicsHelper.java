package com.privenex.taflib.helpers;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

/**
 * Colour and drawable helpers.
 */
public class GraphicsHelper {

    /**
     * The only shape value createRGradient tests; any other value gives a rectangle.
     */
    public static final int SHAPE_OVAL = 1;

    /**
     * The colour with its alpha set from a fraction: 1 is opaque, 0 transparent.
     */
    public static int setColorAlpha(int color, float alpha) {
        // alpha should stay within 0 to 1; it is scaled to 0..255 and rounded, e.g. 0.5 gives 128.
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A copy of the drawable painted in the colour, its alpha kept.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // mutate() keeps the colour filter off other drawables loaded from the same resource,
        // which share their constant state.
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return tinted;
    }

    /**
     * The drawable at its own size with a glow of glowSize px around it.
     */
    public static Bitmap addGlow(Drawable drawable, int glowColor, int glowSize) {
        // Needs a drawable with an intrinsic size; one without, such as a plain colour, reports
        // -1.
        return addGlow(drawable, glowColor, glowSize, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * The drawable drawn at width x height with a glow of glowSize px around it; the bitmap is
     * glowSize larger on each side.
     */
    public static Bitmap addGlow(Drawable drawable, int glowColor, int glowSize, int width, int height) {
        // The drawable is rendered on its own first so its alpha can be extracted for the glow
        // mask.
        Bitmap src = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(src));

        // E.g. 48x48 with glowSize 8 gives a 64x64 bitmap, the drawable offset by 8 on both axes.
        Bitmap result = Bitmap.createBitmap(width + 2 * glowSize, height + 2 * glowSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (glowSize > 0) {
            // BlurMaskFilter needs a positive radius.
            Paint glow = new Paint();
            glow.setColor(glowColor);
            glow.setMaskFilter(new BlurMaskFilter(glowSize, BlurMaskFilter.Blur.OUTER));
            // The blur works on the alpha mask only, so the glow takes glowColor, not the
            // drawable's colours; OUTER paints only outside the shape.
            Bitmap alpha = src.extractAlpha();
            canvas.drawBitmap(alpha, glowSize, glowSize, glow);
            alpha.recycle();
        }
        // Drawn after the glow so the drawable sits on top of it.
        canvas.drawBitmap(src, glowSize, glowSize, null);
        // The intermediate bitmaps are freed here; only result goes to the caller.
        src.recycle();
        return result;
    }

    /**
     * A radial gradient from the centre outwards, filling an oval (SHAPE_OVAL) or else a
     * rectangle; positions run from 0 (centre) to 1 (edge).
     */
    public static Drawable createRGradient(int shape, final int[] colors, final float[] positions) {
        ShapeDrawable drawable = new ShapeDrawable(shape == SHAPE_OVAL ? new OvalShape() : new RectShape());
        drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Half the longer side, so the gradient reaches the ends of the longer axis; at
                // least 1 because RadialGradient needs a positive radius.
                float radius = Math.max(1, Math.max(width, height) / 2f);
                return new RadialGradient(width / 2f, height / 2f, radius, colors, positions,
                        Shader.TileMode.CLAMP);
            }
        });
        return drawable;
    }
}
