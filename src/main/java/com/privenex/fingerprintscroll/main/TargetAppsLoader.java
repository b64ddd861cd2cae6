package com.privenex.fingerprintscroll.main;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.privenex.fingerprintscroll.db.TargetAppDB;
import com.privenex.fingerprintscroll.db.TargetAppEntity;
import com.privenex.fingerprintscroll.model.TargetAppEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the stored target apps as list rows; MainFragment forces a load after each change.
 */
public class TargetAppsLoader extends AsyncTaskLoader<List<TargetAppEntry>> {

    public TargetAppsLoader(Context ctx) {
        super(ctx);
    }

    @Override
    public List<TargetAppEntry> loadInBackground() {
        List<TargetAppEntry> entries = new ArrayList<>();
        for (TargetAppEntity entity : TargetAppDB.getAll()) {
            entries.add(new TargetAppEntry(getContext(), entity));
        }
        return entries;
    }
}
