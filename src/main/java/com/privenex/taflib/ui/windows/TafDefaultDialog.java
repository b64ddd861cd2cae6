/*
 * Builds a plain Dialog around a fixed shell layout. onCreateDialog hides the platform title bar
 * and asks getView for the content, then inflates the shell and fills its title, content frame and
 * positive button from the fields the setters wrote. A null title or caption hides that view.
 * show(FragmentManager) tags the fragment with the runtime class's simple name, so a WebDialog is
 * added under the tag "WebDialog".
 */
package com.privenex.taflib.ui.windows;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.privenex.taflib.R;

/**
 * A dialog shell: a title, the content a subclass gives from getView(Dialog), and a positive
 * button. getView may set the title and the button; the shell shows them after it returns.
 */
public class TafDefaultDialog extends DialogFragment {
    /**
     * Named after this base class, whereas show(FragmentManager) tags with the subclass's own
     * name.
     */
    public static String TAG = TafDefaultDialog.class.getSimpleName();

    protected Context mContext;
    private String mTitle;
    private String mPositiveCaption;
    private View.OnClickListener mPositiveListener;

    /**
     * Used by the framework when it recreates the dialog.
     */
    public TafDefaultDialog() {
    }

    public TafDefaultDialog(Context context) {
        mContext = context;
    }

    public void show(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setPositiveButton(String caption, View.OnClickListener listener) {
        mPositiveCaption = caption;
        mPositiveListener = listener;
    }

    /**
     * The dialog's content; none by default.
     */
    public View getView(Dialog dialog) {
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme());
        // Must come before setContentView below, as the window's features are fixed once content
        // is set; the shell's own TextView takes the place of the title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Called before the title and button fields are read, so setters a subclass calls inside
        // getView take effect in this same build.
        View content = getView(dialog);

        View root = LayoutInflater.from(dialog.getContext()).inflate(R.layout.taf_default_dialog, null);
        TextView title = (TextView) root.findViewById(R.id.taf_dialogTitle);
        title.setText(mTitle);
        // Only null hides the title; an empty string leaves an empty line that is still visible.
        title.setVisibility(mTitle == null ? View.GONE : View.VISIBLE);

        if (content != null) {
            ((FrameLayout) root.findViewById(R.id.taf_dialogContent)).addView(content);
        }

        Button positive = (Button) root.findViewById(R.id.taf_dialogPositive);
        positive.setText(mPositiveCaption);
        positive.setOnClickListener(mPositiveListener);
        positive.setVisibility(mPositiveCaption == null ? View.GONE : View.VISIBLE);

        dialog.setContentView(root);
        // Applied after setContentView so the window spans the full width and takes the shell's
        // height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
