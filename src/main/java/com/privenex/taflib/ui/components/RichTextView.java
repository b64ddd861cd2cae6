/*
 * Shows HTML text in which {{name}} placeholders are replaced by drawable images. setRichText sets
 * the raw text and registers a one-shot pre-draw listener, so parseContent runs once the view has
 * a measured width. parseContent turns newlines into <br> and renders the HTML. It then lays an
 * ImageSpan, sized from that width, over each placeholder and runs the registered callbacks. The
 * listener refers to the view only through a WeakReference.
 */
package com.privenex.taflib.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Render HTML and image refs in the text view
 */
public class RichTextView extends TextView {

    private static String TAG = RichTextView.class.getSimpleName();

    private WeakArrayList<Runnable> mOnParseFinishedCallbacks;

    private Context mContext;


    public RichTextView(Context context) {
        super(context);
        // The application context is used only to resolve drawable names into ids; the drawable
        // itself is loaded with getContext().
        mContext = context.getApplicationContext();
        init();
    }

    public RichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context.getApplicationContext();

        init();
    }

    private void init(){
        mOnParseFinishedCallbacks = new WeakArrayList<>();
    }

    public void setRichText(String text) {
        setText(text);

        // Parsing is deferred until the view is measured
        ViewTreeObserver vto = getViewTreeObserver();
        // Each call adds its own listener, and each listener removes itself after its first
        // pre-draw.
        vto.addOnPreDrawListener(new OnPreDrawListenerImpl( this));
    }

    public void parseContent() {
        // Html.fromHtml treats plain newlines as whitespace, so they are converted to <br> first
        // to keep the line breaks.
        setText(this.getText().toString().replaceAll("(\\n)", "<br>"));

        String src = getText().toString();
        setText(Html.fromHtml(src));
        Spannable ssb = new SpannableStringBuilder(this.getText());
        // Matches "{{" then one or more non-'{' characters then "}}", with group 1 as the drawable
        // name: "{{logo}}" gives "logo". Matching runs on the already rendered text, so the
        // indexes line up with ssb.
        Pattern pattern = Pattern.compile("\\{\\{([^{]+)\\}\\}");
        Matcher matcher = pattern.matcher(this.getText().toString());
        while (matcher.find()) {
            int startIndex = matcher.start();
            int endIndex = matcher.end();
            String imgFile = matcher.group(1);

            // If this lookup or the load throws, onPreDraw catches it, and the view keeps the
            // rendered HTML from above without image spans.
            int imgResId = getImgResIdFromName(imgFile);
            Drawable drawable =
                    ResHelper.getResDrawable(getContext(), imgResId);

            float imgRatio = (float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            // The image is at most 6/7 of the view width and is never enlarged. With a measured
            // width of 700 and an intrinsic size of 1000x500, the width is 600, the ratio 0.5 and
            // the height 300; a 400x200 image stays at 400x200.
            int width = (int) (getMeasuredWidth() * 6.0F / 7.0F);

            if (drawable.getIntrinsicWidth() < width) {
                width = drawable.getIntrinsicWidth();
            }

            int height = (int) (width * imgRatio);

            drawable.setBounds(0, 0, width, height);
            ImageSpan imgSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            // The span covers the whole placeholder, braces included, so the image is shown in
            // place of the text.
            ssb.setSpan(imgSpan, startIndex, endIndex, 0);
        }

        setText(ssb, TextView.BufferType.SPANNABLE);

        callOnParseFinishedCallbacks();
    }

    /**
     * Returns 0 when there are no resources or when getIdentifier finds no drawable of that name.
     */
    private int getImgResIdFromName(String resName){
        int id =0;
        Resources res = mContext.getResources();
        if(res != null){
            id = res.getIdentifier(resName, "drawable", mContext.getPackageName());
        }
        return id;

    }

    public void addOnParseFinishedCallback(Runnable cb){
        mOnParseFinishedCallbacks.addUnique(cb);
    }

    public void removeOnParseFinishedCallback(Runnable cb){
        mOnParseFinishedCallbacks.remove(cb);
    }

    public void callOnParseFinishedCallbacks(){
        for(Runnable cb: mOnParseFinishedCallbacks){
            cb.run();
        }
    }


    /**
     * Static, and holding the view through a WeakReference, so a pending listener does not keep
     * the view alive.
     */
    private static class OnPreDrawListenerImpl implements ViewTreeObserver.OnPreDrawListener {
        WeakReference<RichTextView> outerPtr;

        public OnPreDrawListenerImpl(RichTextView outer) {
            this.outerPtr = new WeakReference<RichTextView>(outer);
        }

        @Override
        public boolean onPreDraw() {
            RichTextView outer = outerPtr.get();
            if (outer != null) {
                try {
                    outer.parseContent();
                } catch (Exception ex) {
                    LogHelper.logx(ex);
                }
                // Removed even when parsing failed, so each setRichText parses at most once.
                // Returning true lets the current draw go ahead.
                outer.getViewTreeObserver().removeOnPreDrawListener(this);
            }
            return true;
        }
    }
}
