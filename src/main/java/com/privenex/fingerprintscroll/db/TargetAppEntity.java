/*
 * Holds one app package's stored settings: list membership flags, list type and per-app scroll and
 * paging options. Every constructor runs init first, which takes list defaults from the static
 * DEFAULT_ fields and scroll and paging values from App.settings(), so App must be able to answer
 * settings calls before any entity is built. TargetAppDB builds entities with the no-argument
 * constructor and then overwrites the stored fields. Only invertDirection is never persisted, so
 * after a database read it still holds the value init loaded.
 */
package com.privenex.fingerprintscroll.db;

import com.privenex.fingerprintscroll.App;
import com.privenex.taflib.helpers.LogHelper;

public class TargetAppEntity implements Cloneable {
    public static String TAG = TargetAppEntity.class.getSimpleName();

    /**
     * List types as stored in the listType column; activation rows use mEnabled and exception rows
     * use mExcluded.
     */
    public static int LIST_TYPE_ACTIVATION = 0;
    public static int LIST_TYPE_EXCEPTION = 1;

    public static boolean DEFAULT_ENABLED = false;
    public static boolean DEFAULT_EXCLUDED = false;
    public static int DEFAULT_LIST_TYPE = LIST_TYPE_ACTIVATION;
    public static boolean DEFAULT_USE_CUSTOM_SETTINGS = false;

    private int mId;
    private String mPackage;
    private boolean mEnabled;
    private boolean mExcluded;
    private int mListType;


    private boolean mUseCustomSettings;
    private int mPagingDelay;
    private boolean mEnablePaging;
    private String mPagingSize;
    private boolean mInfinitePaging;
    private int mScrollSpeed;
    /**
     * Set only from settings in init or through setInvertDirection; TargetAppDB has no column for
     * it.
     */
    private boolean mInvertDirection;
    private int mScrollTimeout;


    public  TargetAppEntity() {
        init();
    }

    public  TargetAppEntity(String packageName) {
        init();
        mPackage = packageName;
    }

     /**
      * Sets only the enabled flag; the list type keeps its default.
      */
     public  TargetAppEntity(String packageName, boolean enabled) {
        init();
        mPackage = packageName;
        mEnabled = enabled;
    }

     /**
      * Sets the flag that matches the list type: activation sets mEnabled, exception sets
      * mExcluded, and any other value sets neither, leaving both at their defaults.
      */
     public  TargetAppEntity(String packageName, int listType, boolean enable) {
       init();
         mPackage = packageName;
         mListType = listType;
         if(listType == LIST_TYPE_ACTIVATION)
         {
             mEnabled = enable;
         }
         else if(listType == LIST_TYPE_EXCEPTION){
             mExcluded = enable;
         }
    }

    /**
     * Resets the package to an empty string and loads defaults; constructors then overwrite the
     * fields they take, so init must run first.
     */
    private void init() {
        mPackage = "";
        mEnabled = DEFAULT_ENABLED;
        mExcluded = DEFAULT_EXCLUDED;
        mListType = DEFAULT_LIST_TYPE;

        mUseCustomSettings = DEFAULT_USE_CUSTOM_SETTINGS;

        // These values track the current settings at construction time, so entities built later
        // pick up later settings changes.
        mEnablePaging = App.settings().getEnablePaging();
        mScrollSpeed = App.settings().getScrollSpeed();
        mInvertDirection = App.settings().getReverseScrollDirection();
        mPagingSize = App.settings().getPagingSize();
        mPagingDelay = App.settings().getPagingDelay();
        mInfinitePaging = App.settings().getInfinitePaging();

        mScrollTimeout = App.settings().getScrollTimeout();
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setPackage(String packageName) {
        this.mPackage = packageName;
    }

    public  String getPackage() {

        return mPackage;
    }

    public void setEnabled(boolean state) {
        this.mEnabled = state;
    }

    public  boolean getEnabled() {
        return mEnabled;
    }

    public void setExcluded(boolean state) {
        this.mExcluded = state;
    }

    public  boolean getExcluded() {
        return mExcluded;
    }

    public void setListType(int listType) {
        this.mListType = listType;
    }

    public  int getListType() {
        return mListType;
    }

    public  boolean getUseCustomSettings() {
        return mUseCustomSettings;
    }
    public  void setUseCustomSettings(boolean value) {
        mUseCustomSettings = value;
    }

    public  void setScrollTimeout(int value) {
        mScrollTimeout = value;
    }
    public  int getScrollTimeout() {
        return mScrollTimeout;
    }

    public int getPagingDelay() {
        return mPagingDelay;
    }

    public void setPagingDelay(int value) {
        mPagingDelay = value;
    }

    public  boolean getEnablePaging() {

        return mEnablePaging;
    }

    public void setEnablePaging(boolean value) {
        mEnablePaging = value;
    }

    public  String getPagingSize() {
        return mPagingSize;
    }

    public void setPagingSize(String value) {
        mPagingSize = value;
    }

    public  boolean getInfinitePaging() {
        return mInfinitePaging;
    }

    public void setInfinitePaging(boolean value) {
        mInfinitePaging = value;
    }


    public  boolean getInvertDirection() {
        return mInvertDirection;
    }

    public void setInvertDirection(boolean value) {
        mInvertDirection = value;
    }


    public  int getScrollSpeed() {
        return mScrollSpeed;
    }

    public void setScrollSpeed(int value) {
        mScrollSpeed = value;
    }


    /**
     * Makes a shallow field copy through Object.clone; the fields are primitives or Strings, so
     * the copy shares only the package and paging size strings.
     */
    @Override
    public TargetAppEntity clone() {
        // If super.clone throws, the error is logged and this same object is returned instead of a
        // copy.
        TargetAppEntity entity = this;
        try {
           entity = (TargetAppEntity) super.clone();
       }
       catch (Exception ex){
           LogHelper.logx(ex);
       }

       return entity;
   }

}
