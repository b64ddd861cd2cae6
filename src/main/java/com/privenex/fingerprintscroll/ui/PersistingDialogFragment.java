package com.privenex.fingerprintscroll.ui;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog fragment that keeps its instance, and so its fields and listeners, across
 * configuration changes, and is shown again afterwards.
 */
public class PersistingDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // A retained dialog would otherwise be dismissed when its view is torn down.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
