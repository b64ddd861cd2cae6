/*
 * Dialog that lists ResultMessage rows under a title, with a single close button. The activity is
 * held only weakly, and the base dialog receives the application context. show opens it through
 * the activity's fragment manager. getView builds the content and attaches a ResultMessagesAdapter
 * only if the activity is still reachable and messages were given; otherwise the list stays empty.
 */
package com.privenex.taflib.ui.components.resultMessagesDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.privenex.taflib.R;
import com.privenex.taflib.entities.ResultMessage;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.ui.windows.TafDefaultDialog;

import java.lang.ref.WeakReference;

public class ResultMessagesDialog extends TafDefaultDialog {
    private WeakReference<Activity> mActivityPtr;
    public static String TAG  = ResultMessagesDialog.class.getSimpleName();

    ResultMessage[] mResultMessges;

    private String mTitle;

    public ResultMessagesDialog(Activity activity, String title, ResultMessage[] resultMessages ) {
        super(activity.getApplicationContext());
        mActivityPtr = new WeakReference<>(activity);
        mResultMessges = resultMessages;
        mTitle = title;
    }


    public void show() {
        // Needs the activity to still be reachable, since the weak reference is dereferenced
        // directly.
        super.show(mActivityPtr.get().getFragmentManager());
    }

    @Override
    public View getView(final Dialog dialog) {
        Context context = dialog.getContext();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.result_messages_dialog, null);

        setTitle(mTitle);

        setPositiveButton(ResHelper.getResString(context, R.string.verb_close),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

        Activity activity = mActivityPtr.get();
        // The adapter uses the activity as its context, so the list is skipped once the activity
        // has been collected.
        if(activity != null && mResultMessges != null) {
            ListView lvResultMessages = (ListView) view.findViewById(R.id.lvResultMessages);
            ResultMessagesAdapter adapter = new ResultMessagesAdapter(activity,mResultMessges);
            lvResultMessages.setAdapter(adapter);
        }


        return view;
    }


}
