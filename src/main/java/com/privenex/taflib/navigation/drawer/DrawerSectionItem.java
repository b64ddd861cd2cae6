/*
 * A heading row whose isSection is always true, so DrawerAdapter shows it disabled with the
 * section layout.
 */
package com.privenex.taflib.navigation.drawer;

public class DrawerSectionItem extends DrawerItem {
    public DrawerSectionItem(String title){
        super(title);
    }

    public DrawerSectionItem(String title, int iconResId){
        super(title, iconResId);
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
