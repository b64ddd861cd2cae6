/*
 * Shows a color-picker dialog fragment whose wheel is linked to an SV bar and an opacity bar, and
 * reports the chosen color, with the tag passed to show, to a listener. Callers set the default
 * color, the opacity flag, the theme (through setStyle) and the listener before showing.
 * onCreateDialog then builds an alert dialog around createView, which inflates the layout, links
 * the bars, applies the opacity flag and only then loads the default color. The listener is held
 * weakly, so if it has been collected, pressing OK reports nothing.
 */
package com.privenex.fingerprintscroll.utils;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.ui.PersistingDialogFragment;
import com.privenex.taflib.helpers.GraphicsHelper;

import java.lang.ref.WeakReference;

public class ColorPickerDialog extends PersistingDialogFragment  {
    public interface OnColorSelectedListener {
        void onColorSelected(String tag, int color);
    }

    /**
     * Set by show() and handed back to the listener, so one listener can tell several pickers
     * apart; stays empty until show() runs.
     */
    String mTag = "";

    private WeakReference<OnColorSelectedListener> mOnColorSelectedListener;

    ColorPicker mColorPicker;
    SVBar mSvBar;
    OpacityBar  mOpacityBar;

    boolean mEnableOpacity;
    int mDefaultColor;

    /**
     * Theme captured from setStyle and given to the AlertDialog builder; 0 lets the builder fall
     * back to the context's default dialog theme.
     */
    private int mTheme;

    public ColorPickerDialog() {
        init();
    }

    void init() {
        mTheme = 0;
        mEnableOpacity = true;
    }

    public void enableOpacity( boolean state) {
        mEnableOpacity = state;
        // When the fragment is not added yet, the flag is only stored; createView applies it when
        // the dialog is built.
        if ( isAdded() )
            applyParams();
    }

    public void setDefaultColor(int color) {
        mDefaultColor = color;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        // A weak reference, so the dialog does not keep the listener alive.
        mOnColorSelectedListener = new WeakReference<OnColorSelectedListener>( listener );

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        mTag = tag;
        super.show(manager, tag);
    }

    @Override
    public void setStyle(int style, int theme) {
        super.setStyle(style, theme);
        mTheme = theme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity(), mTheme);

        builder.setView(createView());

        // No action needed: pressing the button dismisses the dialog without notifying the
        // listener.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read at click time, so it includes any alpha chosen on the opacity bar.
                int selectedColor = mColorPicker.getColor();


                if ( mOnColorSelectedListener != null  ) {
                    OnColorSelectedListener listener = mOnColorSelectedListener.get();
                    if ( listener  != null )
                        listener.onColorSelected( mTag, selectedColor);
                }

            }
        });


        return builder.create();
    }

    public View createView() {
        View view = getActivity().getLayoutInflater().inflate( R.layout.dialog_color_picker, null);

        mColorPicker = ( ColorPicker ) view.findViewById(R.id.color_picker);
        mSvBar = (SVBar) view.findViewById(R.id.svbar);
        mOpacityBar = (OpacityBar) view.findViewById(R.id.opacitybar);

        mColorPicker.addSVBar(mSvBar);
        mColorPicker.addOpacityBar(mOpacityBar);

        // Must run before setColor: with opacity disabled, applyParams rewrites mDefaultColor
        // through setColorAlpha with 1.0f, and that result is the color loaded next.
        applyParams();

        mColorPicker.setColor( mDefaultColor);

        return view;
    }

    public void applyParams() {
        if ( mEnableOpacity) {
            mOpacityBar.setVisibility(View.VISIBLE);
        }
        else {
            mOpacityBar.setVisibility(View.GONE);
            mDefaultColor =   GraphicsHelper.setColorAlpha(mDefaultColor, 1.0f );
        }
    }




}
