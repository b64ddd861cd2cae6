/*
 * Opens the app's SQLite database through one shared helper instance. Creating a new database runs
 * the TargetApp table's CREATE statement, and moving to a higher version hands the schema changes
 * to TargetAppDB.onUpgrade.
 */
package com.privenex.fingerprintscroll.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    public static String TAG = DbHelper.class.getSimpleName();
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, passing its
     * stored version and this one.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "autoscroll";


    private static DbHelper sInstance;
    private Context mContext;

    /**
     * Lazily builds the single instance on the first call, synchronized so two concurrent first
     * calls cannot create two helpers; later calls return it and ignore their context argument.
     */
    public static synchronized DbHelper i(Context ctx) {
        if (sInstance == null) {
            sInstance = new DbHelper(ctx);
        }
        return sInstance;
    }

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TargetAppDB.getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Guards the delegation so only a move to a higher version reaches TargetAppDB's migration
        // step.
        if(newVersion > oldVersion) {
            TargetAppDB.onUpgrade(db, oldVersion, newVersion);

        }
    }
}
