/*
 * Feeds a ViewPager from a map of tab title to fragment class name. The key at a position is the
 * tab title, and the value is turned into that page's fragment by class name. Returning
 * POSITION_NONE for each item makes the pager drop and rebuild its existing pages whenever the
 * adapter reports a data change.
 */
package com.privenex.taflib.navigation;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.types.IndexedHashMap;
import com.privenex.taflib.ui.custom.CustomFragmentStatePagerAdapter;

public class TabsPagerAdapter extends CustomFragmentStatePagerAdapter {
    private IndexedHashMap<String, String> mPages;
    private Context mContext;


    public TabsPagerAdapter(FragmentManager fm, IndexedHashMap<String, String> pages ) {
        super(fm);

        mPages = pages;
        mContext = Gtaf.getContext();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPages.getKey(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(mContext, mPages.get(position));
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


}
