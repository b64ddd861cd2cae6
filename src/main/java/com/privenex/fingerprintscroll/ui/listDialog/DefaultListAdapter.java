/*
 * Shows Entry items in a row layout that contains both a header section and an item section,
 * making one of them visible per entry. getView reuses rows through a ViewHolder kept as the row
 * tag. For each non-header entry it starts a LoadIconTask that asks the EntryFactory for the start
 * and end icons off the UI thread and sets them when it finishes. The running task is stored as a
 * keyed tag on the start icon, so a recycled row can cancel the load it began for its previous
 * entry. In selection mode each row's checkbox writes straight into its Entry's selected flag,
 * which the selection methods read and change.
 */
package com.privenex.fingerprintscroll.ui.listDialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.privenex.fingerprintscroll.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DefaultListAdapter extends ArrayAdapter<Entry>  {
 
    /**
     * Values for setMode: getView hides the checkbox for MODE_DISPLAY and shows it for any other
     * value.
     */
    static public int MODE_DISPLAY = 0;
    static public int MODE_SELECTION = 1;

    /**
     * Passed on to every LoadIconTask; while it is null, getView starts no icon loads.
     */
    private WeakReference<DefaultListDialog.EntryFactory> mEntryFactoryPtr;

    private Context mContext;
    /**
     * Weak so the adapter does not keep the activity alive; once the activity is collected,
     * getView returns a bare View built from the application context.
     */
    private WeakReference<Activity> mActivityPtr;
    private int mMode;
    private int mLayoutId;

    static class ViewHolder 
    {
        public ImageView start_icon;
        private ViewGroup headerView;
        private ViewGroup itemView;
        public ImageView endIcon;
        public TextView title;
        public CheckBox selected;

        public TextView headerTitle;
    }
    

    public DefaultListAdapter(Activity activity, int layoutId)
    {
        super(activity.getApplicationContext(), android.R.layout.simple_list_item_checked);
        mContext = activity.getApplicationContext();
        mActivityPtr = new WeakReference<Activity>(activity);
        mMode = MODE_DISPLAY;

        // -1 selects the default row layout; any other id is used as given, and getView looks up
        // the header, item, icon, title and checkbox views in it by id.
        if(layoutId != -1)
            mLayoutId = layoutId;
        else
            mLayoutId = R.layout.bean_default_list_dialog_item;
    }

    public void setEntryFactory(WeakReference<DefaultListDialog.EntryFactory> factory)
    {
        mEntryFactoryPtr = factory;
    }

    public void setMode(int mode)
    {
        mMode = mode;
    }

    /**
     * Returns the entries, headers included, whose selected flag is set; the result is empty,
     * never null, when nothing is selected.
     */
    public ArrayList<Entry> getSelectedEntries()
    {
        ArrayList<Entry> selectedApps = new ArrayList<>();
        for (int i=0; i <  this.getCount(); i++ ) {
              Entry item = this.getItem(i);
            if (item.getSelected())  
                selectedApps.add(item);
        }
        
        return selectedApps;
    }

    public void selectAll()
    {
        // Changes only the Entry flags; notifyDataSetChanged then makes the visible rows rebind
        // their checkboxes from those flags.
        for (int i=0; i < this.getCount(); i++ ) {
             Entry item = this.getItem(i);
              item.setSelected(true);
        }
        notifyDataSetChanged();
    }
    public void deselectAll()
    {
        for (int i=0; i <  this.getCount(); i++ ) {
              Entry item = this.getItem(i);
              item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        Activity activity = mActivityPtr.get();
        View rowView;
        if(activity == null)
        {
            rowView = new View(mContext);
        }
        else
        {
            ViewHolder viewHolder;
            if(convertView==null)
            {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(mLayoutId, parent, false);

                viewHolder=new ViewHolder();
                viewHolder.headerView=(ViewGroup) rowView.findViewById(R.id.layout_header);
                viewHolder.start_icon=(ImageView) rowView.findViewById(R.id.start_icon);

                viewHolder.endIcon=(ImageView) rowView.findViewById(R.id.end_icon);
                viewHolder.title=(TextView) rowView.findViewById(R.id.tv_title);
                viewHolder.selected=(CheckBox) rowView.findViewById(R.id.cb_selected);
                viewHolder.itemView=(ViewGroup) rowView.findViewById(R.id.layout_item);

                viewHolder.headerTitle=(TextView) rowView.findViewById(R.id.header_title);

                // Attached once per inflated row. It finds its Entry through the checkbox tag,
                // which is reset on every bind in selection mode, so a recycled row updates the
                // entry it currently shows.
                viewHolder.selected.setOnClickListener(
                        new CheckBox.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox cb = (CheckBox)v;
                                Entry item = (Entry ) cb.getTag();
                                item.setSelected(cb.isChecked());
                            }
                        }
                );

                rowView.setTag(viewHolder);
            }
            else {
                rowView = convertView;
                viewHolder=(ViewHolder) rowView.getTag();
                // Cancel the icon load still running for this row's previous entry; a cancelled
                // AsyncTask never reaches onPostExecute, so its icons cannot land on the entry
                // about to be bound.
                LoadIconTask task = (LoadIconTask) viewHolder.start_icon.getTag(R.id.start_icon);
                if(task!=null) {
                    task.cancel(true);
                }
                viewHolder.start_icon.setTag(R.id.start_icon, null);

            }

            Entry entry = getItem(position);
            // Header rows show only the header section and its title; the icons and checkbox are
            // left as they were, hidden inside the gone item section.
            if(entry.getIsHeader()) {
                viewHolder.headerView.setVisibility(View.VISIBLE);
                viewHolder.itemView.setVisibility(View.GONE);

                viewHolder.headerTitle.setText(entry.getTitle());

            }
            else {
                viewHolder.itemView.setVisibility(View.VISIBLE);
                viewHolder.headerView.setVisibility(View.GONE);

                if (mEntryFactoryPtr != null) {
                    // Clear the old start icon first so the previous entry's bitmap is not shown
                    // while the new one loads.
                    viewHolder.start_icon.setImageBitmap(null);
                    LoadIconTask task = new LoadIconTask(viewHolder.start_icon, viewHolder.endIcon, mEntryFactoryPtr);
                    task.execute(entry);
                    viewHolder.start_icon.setTag(R.id.start_icon, task);
                }

                viewHolder.title.setText(entry.getTitle());
                if (mMode == MODE_DISPLAY)
                    viewHolder.selected.setVisibility(View.GONE);
                else {
                    viewHolder.selected.setChecked(entry.getSelected());
                    viewHolder.selected.setTag(entry);
                    viewHolder.selected.setVisibility(View.VISIBLE);
                }
            }
        }

        return rowView;
    }

    /**
     * Replaces the contents; null leaves the adapter empty. ArrayAdapter's clear and add notify
     * observers by default, so no separate notify is needed here.
     */
    public void setData(List<Entry> data)
    {
        clear();


        if(data != null) {
            for (int i = 0; i < data.size(); i++) {
                add(data.get(i));
            }
        }
    }

    /**
     * Builds both icons for a single entry in the background and returns them as a two-element
     * list, start icon at index 0 and end icon at index 1, which onPostExecute reads back by
     * position.
     */
    public static class LoadIconTask extends AsyncTask<Entry, Void, List<Drawable>>
    {
        public WeakReference<ImageView> mStartIconViewPtr;
        public WeakReference<ImageView> mEndIconViewPtr;
        WeakReference<DefaultListDialog.EntryFactory> mEntryFactoryPtr;


        public LoadIconTask(ImageView startIconView,ImageView endIconView,
                            WeakReference<DefaultListDialog.EntryFactory> factoryPtr) {
            mStartIconViewPtr = new WeakReference<ImageView>(startIconView);
            mEndIconViewPtr = new WeakReference<ImageView>(endIconView);

            mEntryFactoryPtr = factoryPtr;
        }


        @Override
        protected List<Drawable> doInBackground(Entry... items) {
            DefaultListDialog.EntryFactory factory = mEntryFactoryPtr.get();
            // A null result means the factory has been collected; onPostExecute then leaves both
            // views untouched.
            if(factory == null)
            {
                return  null;
            }
            List<Drawable> drawables = new ArrayList<>();
            if(isCancelled())
                return null;

            // Only the first entry passed to execute is used.
            Entry item = items[0];

            Drawable icon = factory.buildIcon(item);
            drawables.add(0, icon);

            Drawable endIcon = factory.buildEndIcon(item);
            drawables.add(1, endIcon);

            return drawables;
        }

        @Override
        protected void onPostExecute(List<Drawable> drawables) {
            if(drawables != null) {

                // The views are held weakly; each one is updated only if it is still alive,
                // independently of the other.
                ImageView startIconView = mStartIconViewPtr.get();
                ImageView endIconView = mEndIconViewPtr.get();

                if(startIconView!=null) {
                    Drawable startIcon = drawables.get(0);
                    startIconView.setImageDrawable(startIcon);

                }

                if(endIconView!=null) {
                    Drawable endIcon = drawables.get(1);
                    endIconView.setImageDrawable(endIcon);
                }
            }
        }
    }
}
