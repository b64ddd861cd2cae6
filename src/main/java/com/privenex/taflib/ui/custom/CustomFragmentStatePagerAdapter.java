package com.privenex.taflib.ui.custom;

import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * A FragmentStatePagerAdapter whose saving of the pages' state can be switched off.
 */
public abstract class CustomFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private boolean mSaveState = true;

    public CustomFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * When off, saveState() saves nothing and the pages start afresh after recreation.
     */
    public void enableSaveState(boolean option) {
        mSaveState = option;
    }

    @Override
    public Parcelable saveState() {
        // Returning null leaves the pager no saved state, so after recreation every page is built
        // anew by getItem.
        return mSaveState ? super.saveState() : null;
    }
}
