/*
 * Node in a tree of list entries: each holds an id, a title, selected and header flags, an extra
 * Bundle and a list of children. addEntry links a child both ways, but the parent is held weakly,
 * so only the parent-to-child direction keeps nodes alive.
 */
package com.privenex.fingerprintscroll.ui.listDialog;

import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Entry {
    private boolean mSelected;
    private String mId;
    private String mTitle;

    private WeakReference<Entry> mParentPtr;
    private List<Entry> mEntries;
    private Bundle mData;
    private boolean mIsHeader;

    public Entry(String id, String title) {
        init();
        mId = id;
        mTitle = title;
    }

    /**
     * Header entries leave the id null.
     */
    public Entry(String headerTitle) {
        init();
        mIsHeader = true;
        mTitle = headerTitle;

    }


    /**
     * Shared by both constructors so the child list and data bundle are never null.
     */
    private void init()
    {
        mEntries = new ArrayList<>();
        mData = new Bundle();
        mIsHeader = false;
    }

    /**
     * Replaces any earlier parent of the child but does not remove it from that parent's list.
     */
    public void addEntry(Entry entry) {
        entry.setParent(this);
        mEntries.add(entry);
    }

    public boolean hasEntries() {
        return mEntries.size() > 0;
    }

    /**
     * Returns the live child list, so changes to it change this entry's children.
     */
    public List<Entry> getRootEntries() {
        return mEntries;
    }

    public void setParent(Entry parent) {
        mParentPtr = new WeakReference<Entry>(parent);
    }

    public Entry getParent() {
        return (mParentPtr == null) ? null : mParentPtr.get();
    }

    public boolean hasParent() {
        return (mParentPtr != null && mParentPtr.get() != null);
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Bundle data() {
        return mData;
    }


    public void setIsHeader(boolean state)
    {
        mIsHeader = state;
    }

    public boolean getIsHeader()
    {
        return mIsHeader;
    }

    public void setSelected(boolean state)
    {
        mSelected = state;
    }
    public boolean getSelected()
    {
        return mSelected;
    }

}
