package com.privenex.taflib.ui.custom;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference of the library, usable from preference XML.
 */
public class CustomListPreference extends ListPreference {

    /**
     * This (Context, AttributeSet) constructor is the one that preference XML inflation calls.
     */
    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
