/*
 * Renders navigation drawer rows from a list of DrawerItem. Section rows use the section layout
 * and are disabled. Entry rows use the entry layout and are colored by whether their position
 * matches the selected one. Two view types keep recycled rows from crossing between the two
 * layouts.
 */
package com.privenex.taflib.navigation.drawer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    private enum RowType {
        ENTRY,
        SECTION;
    }

    int mEntryLayoutResID;
    int mSectionLayoutResID;

    Context mContext;

    List<DrawerItem> drawerItemList;

    /**
     * A position in the full list, sections included; with the default 0 and a list that starts
     * with a section, no entry is drawn in the selected color until setSelectedItem is called.
     */
    private int mSelectedItem = 0;
    private int mNormalColor;
    private int mSelectedColor;

    public static int MODE_DEFAULT=0, MODE_DYNAMIC=1;
    private int mMode;


    /**
     * Uses the one layout for both row kinds; the four-argument constructor replaces the section
     * layout afterwards.
     */
    public DrawerAdapter(Context context, int layoutResID, List<DrawerItem> listItems) {
        super(context, layoutResID, listItems);

        loadDefaults();
        mContext = context;
        drawerItemList = listItems;

        setLayoutResIDs(layoutResID, layoutResID);
    }

    public DrawerAdapter(Context context, int layoutEntryResID, int layoutSectionResID, List<DrawerItem> listItems) {
        this(context, layoutEntryResID, listItems);

        setLayoutResIDs(layoutEntryResID, layoutSectionResID);
    }

    private void loadDefaults(){
        mEntryLayoutResID = 0;
        mSectionLayoutResID = 0;
        mSelectedItem = 0;
        // Both colors default to black, so selection shows no color change until setNormalColor or
        // setmSelectedColor is called.
        mNormalColor = Color.BLACK;
        mSelectedColor = Color.BLACK;
        mMode = MODE_DEFAULT;
    }

    public void setSelectedItem(int position){
        mSelectedItem = position;
        // Redraws the rows so the selected color moves to the new entry.
        notifyDataSetChanged();
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Unlike setSelectedItem, neither color setter refreshes the list; the new color applies when
     * rows are next drawn.
     */
    public void setNormalColor(int color){
        mNormalColor = color;
    }

    public void setmSelectedColor(int color){
        mSelectedColor = color;
    }


    private void setLayoutResIDs(int layoutEntryResID, int layoutSectionResID){
        mEntryLayoutResID = layoutEntryResID;
        mSectionLayoutResID = layoutSectionResID;
    }

    @Override
    public int getViewTypeCount() {
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Sections map to type 0 and entries to type 1, within the two types from
        // getViewTypeCount, so ListView only passes a convertView inflated from the same layout.
        return (this.getItem(position).isSection() ? 0 : 1);
    }

    /**
     * Sections inflate the section layout and entries the entry layout; the title goes in the row
     * itself when it is a TextView, else in its android.R.id.text1. The selected entry takes the
     * selected color, the others the normal color.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItem item = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    item.isSection() ? mSectionLayoutResID : mEntryLayoutResID, parent, false);
        }
        TextView title = convertView instanceof TextView ? (TextView) convertView
                : (TextView) convertView.findViewById(android.R.id.text1);
        title.setText(item.getTitle());
        if (!item.isSection()) {
            title.setTextColor(position == mSelectedItem ? mSelectedColor : mNormalColor);
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return !(this.getItem(position).isSection());
    }


}
