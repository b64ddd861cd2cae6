/*
 * Base data for a drawer row: a title and an icon resource id, where 0 means no icon. Subclasses
 * answer isSection, which DrawerAdapter uses to pick the row layout, the view type and whether the
 * row is enabled.
 */
package com.privenex.taflib.navigation.drawer;

public abstract class DrawerItem {
    protected String mTitle;
    protected int mIconResId;

    public DrawerItem(){
        mTitle = "";
        mIconResId = 0;
    }

    public DrawerItem(String title){
        mTitle = title;
        mIconResId = 0;
    }

    public DrawerItem(String title, int iconResId){
        mTitle = title;
        mIconResId = iconResId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public void setIconResId(int normalIconResId) {
        mIconResId = normalIconResId;
    }

    public boolean isIconAvailable() {
        return mIconResId != 0;
    }

    public abstract boolean isSection();

    /** The row text that the adapter shows. */
    @Override
    public String toString() {
        return mTitle;
    }
}
