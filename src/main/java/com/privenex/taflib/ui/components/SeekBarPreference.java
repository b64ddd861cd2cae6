/*
 * The row stacks the standard title and summary view over a SeekBar built in code. mValue is the
 * one copy of the value: onSetInitialValue loads it, onBindView pushes it and mMaxValue into the
 * bar whenever the row is bound, and a user drag is offered to callChangeListener before it is
 * stored.
 */
package com.privenex.taflib.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.privenex.taflib.R;

/**
 * A preference holding an int from 0 to android:max (100 by default), set with a seek bar under
 * its title and summary. Its default is android:defaultValue.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final int DEFAULT_MAX = 100;

    private int mMaxValue;
    private int mValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
        mMaxValue = a.getInt(0, DEFAULT_MAX);
        a.recycle();
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar seekBar = new SeekBar(getContext());
        seekBar.setId(R.id.taf_seekBar);
        layout.addView(seekBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.taf_seekBar);
        // A recycled row may belong to another preference: set everything again.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mMaxValue);
        // Max goes before progress because progress is clamped to the bar's current max: with an
        // old max of 100, setting 150 first would stick at 100 even once max became 200.
        seekBar.setProgress(mValue);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            mValue = getPersistedInt(mValue);
        } else {
            mValue = (Integer) defaultValue;
            // The default is written to storage at once, so the stored value exists from the first
            // load.
            persistInt(mValue);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Calls from code, such as setProgress in onBindView or the rollback below, have fromUser
        // false and are skipped, so they are not stored again.
        if (!fromUser || progress == mValue) {
            return;
        }
        if (callChangeListener(progress)) {
            mValue = progress;
            persistInt(progress);
            // notifyChanged rebinds the row, which refreshes the bar from mValue.
            notifyChanged();
        } else {
            seekBar.setProgress(mValue);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
