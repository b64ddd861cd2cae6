/*
 * A compound button that puts an icon and a caption inside this LinearLayout. The constructor
 * inflates the child layout, finds the icon, caption and container views, and reads the
 * CenteredIconButton styleable attributes given in XML. It then applies the drawable to the icon
 * and the text, color and size to the caption. All setup happens once, at construction.
 */
package com.privenex.taflib.ui.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privenex.taflib.R;
import com.privenex.taflib.helpers.ResHelper;

public class CenteredIconButton extends LinearLayout {

    public static String TAG = CenteredIconButton.class.getSimpleName();

    private ImageView mIconView;
    private TextView mCaptionView;
    private LinearLayout mContainerLayout;

    public CenteredIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        ((Activity) getContext()).getLayoutInflater().inflate(R.layout.taf_centered_icon_button, this, true);

        mIconView = (ImageView) findViewById(R.id.ivIcon);
        mCaptionView = (TextView) findViewById(R.id.tvCaption);
        mContainerLayout = (LinearLayout) findViewById(R.id.llContainer);

        // CENTER_INSIDE scales a large icon down to fit but never scales a small one up.
        mIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CenteredIconButton);

        // Only attributes actually set in XML are visited through getIndexCount/getIndex, so the
        // views keep their own defaults for the rest.
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.CenteredIconButton_android_background) {
                // Ignored here.
            } else if (attr == R.styleable.CenteredIconButton_android_drawable) {
                Drawable drawable = a.getDrawable(attr);
                mIconView.setImageDrawable(drawable);
            } else if (attr == R.styleable.CenteredIconButton_android_textColor) {
                int color = a.getColor(attr, Color.BLACK);
                mCaptionView.setTextColor(color);
            } else if (attr == R.styleable.CenteredIconButton_android_textSize) {
                // getDimension returns pixels, which is why the size is applied as COMPLEX_UNIT_PX
                // rather than scaled again as SP.
                float size = a.getDimension(attr, ResHelper.getResDimension(getContext(), R.dimen.taf_button_text_size));
                mCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            } else if (attr == R.styleable.CenteredIconButton_android_text) {
                mCaptionView.setText(a.getString(attr));
            }
        }
        // The TypedArray goes back to the shared pool here and must not be read afterwards.
        a.recycle();
    }


}
