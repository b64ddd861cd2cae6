package com.privenex.taflib.ruic.pref;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.privenex.taflib.R;

/**
 * A preference showing a colour swatch. It reads the stored colour (an int) to show it, but
 * stores nothing: its owner saves the colour and calls setColor.
 */
public class ColorPreference extends Preference {

    private int mColor = Color.TRANSPARENT;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must hold a view with id taf_colorSwatch; without one, no colour is shown.
        setWidgetLayoutResource(R.layout.taf_color_swatch);
    }

    public void setColor(int color) {
        mColor = color;
        // notifyChanged rebinds the row so the swatch shows the new colour.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View swatch = view.findViewById(R.id.taf_colorSwatch);
        if (swatch != null) {
            swatch.setBackgroundColor(mColor);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // android:defaultValue is read as a colour, so colour literals and colour resources both
        // work.
        return a.getColor(index, Color.TRANSPARENT);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // On restore the stored int is read, mColor being the fallback; otherwise the default is
        // only shown, not persisted.
        mColor = restorePersistedValue ? getPersistedInt(mColor) : (Integer) defaultValue;
    }
}
