package com.privenex.fingerprintscroll.main;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.fingerprintscroll.R;
import com.privenex.fingerprintscroll.model.TargetAppEntry;
import com.privenex.fingerprintscroll.perapp.PerAppSettingsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The target apps list: a row with icon and label per app; a tap opens that app's settings.
 */
public class TargetAppsAdapter extends RecyclerView.Adapter<TargetAppsAdapter.ViewHolder> {

    private final Context mContext;
    private final List<TargetAppEntry> mData = new ArrayList<>();

    public TargetAppsAdapter(Context ctx) {
        mContext = ctx;
    }

    public void setData(List<TargetAppEntry> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.target_app_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TargetAppEntry entry = mData.get(position);
        holder.icon.setImageDrawable(entry.getIcon());
        holder.label.setText(entry.getLabel());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PerAppSettingsActivity.class);
                intent.putExtra(PerAppSettingsActivity.KEY_TARGET_APP, entry.getEntity().getPackage());
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        ViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            label = (TextView) view.findViewById(R.id.label);
        }
    }
}
