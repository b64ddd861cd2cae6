package com.privenex.taflib.ui;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog fragment that is not brought back after its activity is recreated: a restored
 * instance dismisses itself at once, so subclasses may keep their state in plain fields.
 */
public class UnrestorableDialogFragment extends DialogFragment {

    public UnrestorableDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // dismissAllowingStateLoss does not throw if the activity's state is already saved.
            dismissAllowingStateLoss();
        }
    }

    public boolean isShowing() {
        // False when there is no dialog, i.e. before it is created or after dismissal.
        return getDialog() != null && getDialog().isShowing();
    }
}
