/*
 * A clickable drawer row that is never a section, carrying the title and normal icon of DrawerItem
 * plus an optional selected icon resource id, where 0 means none.
 */
package com.privenex.taflib.navigation.drawer;

public class DrawerEntryItem extends DrawerItem {
    int mSelectedIconResId;

    public DrawerEntryItem(String title) {
        super(title);
        mSelectedIconResId = 0;
    }

    public DrawerEntryItem(String title, int iconResId){
        super(title, iconResId);
        mSelectedIconResId = 0;
    }

    public DrawerEntryItem(String title, int normalIconResId, int selectedIconResId){
        super(title, normalIconResId);

        mSelectedIconResId = selectedIconResId;
    }

    public int getSelectedIconResId() {
        return mSelectedIconResId;
    }

    public void setSelectedIconResId(int selectedIconResId) {
        mSelectedIconResId = selectedIconResId;
    }

    /**
     * True only when a selected icon id other than 0 was given.
     */
    public boolean isSelectedIconAvailable() {
        return mSelectedIconResId != 0;
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
