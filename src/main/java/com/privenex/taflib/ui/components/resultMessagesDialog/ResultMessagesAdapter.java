/*
 * Fills a list with ResultMessage rows in one of three forms: a short separator line, raw HTML
 * text, or a message with a positive or negative state icon. getView reuses recycled rows through
 * a ResultMessageHolder kept in the row's tag. It hides every child view, then shows only those
 * the current item needs. Negative messages get a more-info icon that toggles the detail text on
 * tap, and that text is reset to hidden each time a row is bound.
 */
package com.privenex.taflib.ui.components.resultMessagesDialog;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.taflib.R;
import com.privenex.taflib.entities.ResultMessage;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Size;

public class ResultMessagesAdapter extends ArrayAdapter<ResultMessage> {
    private Context mContext;

    public ResultMessagesAdapter(Context context, ResultMessage[] data) {
        super(context, R.layout.result_messages_list_item, data);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // view lookup cache stored in tag


        ResultMessageHolder viewHolder;

        if (convertView == null) {

            LayoutInflater layoutInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Passing parent with false uses the list's layout params without attaching the row;
            // the ListView adds the row itself.
            convertView = layoutInflator.inflate(R.layout.result_messages_list_item, parent, false);
            viewHolder = new ResultMessageHolder();

            viewHolder.ivStateIcon = (ImageView) convertView.findViewById(R.id.ivStateIcon);
            viewHolder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
            viewHolder.ivMoreInfoIcon = (ImageView) convertView.findViewById(R.id.ivMoreInfoIcon);
            viewHolder.tvRawMsg = (TextView) convertView.findViewById(R.id.tvRawMsg);
            // Lets links in the HTML of raw messages respond to taps.
            viewHolder.tvRawMsg.setMovementMethod(LinkMovementMethod.getInstance());
            viewHolder.tvMoreInfo = (TextView) convertView.findViewById(R.id.tvMoreInfo);
            viewHolder.vSeparator = convertView.findViewById(R.id.vSeparator);

            // make the icon interactive
            viewHolder.ivMoreInfoIcon.setClickable(true);

            // The click listener is set once per inflated row, not per item. It reads only the
            // holder, whose views stay valid as the row is reused.
            final ResultMessageHolder holder = viewHolder;

            viewHolder.ivMoreInfoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.tvMoreInfo.getVisibility() == View.GONE) {
                        holder.tvMoreInfo.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvMoreInfo.setVisibility(View.GONE);
                    }

                }
            });

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ResultMessageHolder) convertView.getTag();
        }

        final ResultMessage item = getItem(position);

        // Recycled rows keep the visibility of their previous item, so all six views start hidden
        // here.
        viewHolder.tvMessage.setVisibility(View.GONE);
        viewHolder.ivMoreInfoIcon.setVisibility(View.GONE);
        viewHolder.ivStateIcon.setVisibility(View.GONE);
        viewHolder.tvRawMsg.setVisibility(View.GONE);
        viewHolder.vSeparator.setVisibility(View.GONE);
        viewHolder.tvMoreInfo.setVisibility(View.GONE);


        if (item.isSeparator()) {
            viewHolder.vSeparator.setVisibility(View.VISIBLE);

            // The separator is a third of the screen width, for example 360 px on a 1080 px wide
            // screen.
            Size screensize = DisplayHelper.getScreenSize(mContext);
            ViewHelper.resizeViewWidth(viewHolder.vSeparator, screensize.width/3);
        }
        else if (item.isRaw()){
            viewHolder.tvRawMsg.setVisibility(View.VISIBLE);
            viewHolder.tvRawMsg.setText(Html.fromHtml(item.getMessage()));
        }
        else {
            // A true state shows the positive icon with no more-info button. A false state shows
            // the negative icon and the button that reveals tvMoreInfo.
            if (item.getState()) {
                ViewHelper.setBackgroundOnUi(mContext,viewHolder.ivStateIcon,  ResHelper.getResDrawable(mContext,R.drawable.ic_result_positive));
                viewHolder.ivMoreInfoIcon.setVisibility(View.GONE);
            } else {
                ViewHelper.setBackgroundOnUi(mContext,viewHolder.ivStateIcon, ResHelper.getResDrawable(mContext,R.drawable.ic_result_negative));
                viewHolder.ivMoreInfoIcon.setVisibility(View.VISIBLE);

            }
            viewHolder.tvMessage.setVisibility(View.VISIBLE);
            viewHolder.ivStateIcon.setVisibility(View.VISIBLE);

            viewHolder.tvRawMsg.setVisibility(View.GONE);

            ViewHelper.setBackgroundOnUi(mContext,viewHolder.ivMoreInfoIcon, ResHelper.getResDrawable(mContext,R.drawable.ic_result_more_info));
            viewHolder.tvMessage.setText(item.getMessage());
        }

        // Set on every row so a recycled row never shows the previous item's detail text.
        viewHolder.tvMoreInfo.setText(item.getMoreInfo());

        return convertView;
    }



    static class ResultMessageHolder {
        ImageView ivStateIcon;
        TextView tvMessage;
        TextView tvRawMsg;
        TextView tvMoreInfo;
        ImageView ivMoreInfoIcon;
        View vSeparator;
    }

}
