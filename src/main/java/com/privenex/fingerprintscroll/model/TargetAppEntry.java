package com.privenex.fingerprintscroll.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.taflib.helpers.PackageHelper;

/**
 * One row of the target apps list: the stored entity with the app's label and icon.
 */
public class TargetAppEntry {
    private final TargetAppEntity mEntity;
    private final String mLabel;
    private final Drawable mIcon;

    public TargetAppEntry(Context ctx, TargetAppEntity entity) {
        mEntity = entity;
        String label = PackageHelper.getAppLabel(ctx, entity.getPackage());
        // An app without a label is shown by its package name.
        mLabel = label.isEmpty() ? entity.getPackage() : label;
        mIcon = PackageHelper.getAppIcon(ctx, entity.getPackage());
    }

    public TargetAppEntity getEntity() {
        return mEntity;
    }

    public String getLabel() {
        return mLabel;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
