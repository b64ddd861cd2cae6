/*
 * Shows the help layout in an AlertDialog, built with the theme the caller passed to setTheme. The
 * optional dismiss listener is notified on both ways the dialog can close: pressing Close, or
 * cancelling with back or a touch outside.
 */
package com.privenex.fingerprintscroll.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.privenex.fingerprintscroll.R;

public class HelpDialog extends PersistingDialogFragment {

    /**
     * Stays 0 unless setTheme is called before the dialog is created, because onCreateDialog reads
     * it only at that point.
     */
    private int mTheme;

    public void setTheme(int theme) {
        mTheme = theme;
    }


    DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener l){
        mOnDismissListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), mTheme);
        builder.setIcon(R.drawable.ic_help_mini);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null);
        builder.setView(view);
        builder.setTitle(R.string.uiHelp_dialogTitle);
        // Pressing a dialog button dismisses the dialog without cancelling it. onCancel does not
        // fire in that case, so the listener is called here as well.
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(mOnDismissListener != null){
                    mOnDismissListener.onDismiss(dialogInterface);
                }
            }
        });
        return builder.create();
    }
    /**
     * Covers closing by back press or outside touch, which go through cancel rather than a button.
     */
    @Override
    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
        if(mOnDismissListener != null){
            mOnDismissListener.onDismiss(dialog);
        }
    }


}
