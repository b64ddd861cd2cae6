package com.privenex.taflib.ui.windows;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.privenex.taflib.R;

/**
 * A titled dialog showing an HTML page in a WebView, with a close button. The page is a file of
 * the app's assets (SRC_TYPE_ASSET) or else a URL.
 */
public class WebDialog extends TafDefaultDialog {
    public static final int SRC_TYPE_ASSET = 1;

    private static final String ARG_TITLE = "title";
    private static final String ARG_PATH = "path";
    private static final String ARG_SRC_TYPE = "srcType";

    /**
     * Used by the framework when it recreates the dialog; the page comes from the arguments.
     */
    public WebDialog() {
    }

    /**
     * The page is kept in the arguments, not in fields, so it survives recreation through the
     * no-argument constructor.
     */
    public WebDialog(Context context, String title, String path, int srcType) {
        super(context);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_PATH, path);
        args.putInt(ARG_SRC_TYPE, srcType);
        setArguments(args);
    }

    @Override
    public View getView(final Dialog dialog) {
        Bundle args = getArguments();
        String path = args.getString(ARG_PATH);
        String url = args.getInt(ARG_SRC_TYPE) == SRC_TYPE_ASSET ? "file:///android_asset/" + path : path;

        setTitle(args.getString(ARG_TITLE));
        // The button dismisses the very dialog it was built for.
        setPositiveButton(dialog.getContext().getString(R.string.verb_close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WebView webView = new WebView(dialog.getContext());
        webView.loadUrl(url);
        return webView;
    }
}
