/*
 * Stores one row per app package in the TargetApp table and maps rows to and from TargetAppEntity
 * objects. Every query and write goes through App.getDbHelper(), so all methods share one
 * database; the static methods are synchronized on the class, so they run one at a time. Reads
 * build each entity with its constructor, which loads defaults from App.settings(), then
 * readCursor overwrites the stored fields. Writes turn an entity into ContentValues through
 * getContentValues. Boolean flags travel through LangHelper.boolToInt and intToBool both ways.
 */
package com.privenex.fingerprintscroll.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privenex.fingerprintscroll.App;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class TargetAppDB {
    public static String TAG = TargetAppDB.class.getSimpleName();

    public static final String TABLE_NAME ="TargetApp";

    private static final String COL_ID = "id";
    private static final String COL_PACKAGE = "package";
    private static final String COL_ENABLED = "enabled";
    private static final String COL_EXCLUDED = "excluded";

    /**
     * Holds the entity's list type, either activation or exception as defined in TargetAppEntity.
     */
    private static final String COL_LIST_TYPE = "listType";

    private static final String COL_USE_CUSTOM_SETTINGS = "useCustomSettings";
    private static final String COL_SCROLL_SPEED = "scrollSpeed";
    private static final String COL_PAGING_MODE = "pagingMode";
    private static final String COL_PAGING_DELAY = "pagingDelay";
    private static final String COL_INFINITE_PAGING = "infinitePaging";
    private static final String COL_SCROLL_START_POS = "scrollStartPos";
    private static final String COL_SCROLL_TIMEOUT = "scrollTimeout";

    private static final String COL_ENABLE_PAGING = "enablePaging";


    /**
     * Holder class: the JVM creates INSTANCE only when Loader is first touched, which gives lazy,
     * thread-safe creation without locking.
     */
    private static class Loader {
        private static final TargetAppDB INSTANCE = new TargetAppDB();
    }

    private Context mContext;
    /**
     * Replaces the shared instance's context on every call, so the last caller's context wins; the
     * static query methods do not read it.
     */
    public static TargetAppDB i(Context ctx) {
        Loader.INSTANCE.setContext(ctx);
        return Loader.INSTANCE;
    }

    public void setContext(Context ctx) {
        mContext = ctx;
    }

    public static String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns all 13 column names in table order, starting with the id.
     */
    public static String[] getColumns() {
        return new String[]{COL_ID, COL_PACKAGE, COL_ENABLED, COL_EXCLUDED, COL_LIST_TYPE, COL_USE_CUSTOM_SETTINGS,
        COL_SCROLL_SPEED, COL_PAGING_MODE, COL_PAGING_DELAY, COL_INFINITE_PAGING,COL_SCROLL_START_POS, COL_SCROLL_TIMEOUT, COL_ENABLE_PAGING};
    }

    /**
     * The id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert when no value is given, as
     * getContentValues never supplies one.
     */
    public static String getCreateQuery() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + COL_ID + " INTEGER PRIMARY KEY,"
                + COL_PACKAGE + " TEXT,"
                + COL_ENABLED + " INTEGER,"
                + COL_EXCLUDED + " INTEGER,"
                + COL_LIST_TYPE + " INTEGER,"
                + COL_USE_CUSTOM_SETTINGS + " INTEGER,"
                + COL_SCROLL_SPEED + " INTEGER,"
                + COL_PAGING_MODE + " INTEGER,"
                + COL_PAGING_DELAY + " INTEGER,"
                + COL_INFINITE_PAGING + " TEXT,"
                + COL_SCROLL_START_POS + " TEXT,"
                + COL_SCROLL_TIMEOUT + " INTEGER,"
                + COL_ENABLE_PAGING + " INTEGER"

                + ")";

    }


    /**
     * Runs only one statement at most, chosen by the version being left; a database already at
     * version 2 leaves the query empty and nothing runs.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String query = "";
        // Databases created at version 1 lack the scrollTimeout column, so it is added and
        // existing rows get '0'.
        if(oldVersion  < 2) {
            query = "ALTER TABLE "+getTableName()+" ADD COLUMN "+COL_SCROLL_TIMEOUT+" TEXT DEFAULT '0'";
        }

        if(!query.isEmpty())
             db.execSQL(query);

    }

   /**
    * Inserts a new row and writes the id SQLite returns back into the entity; any exception is
    * logged and swallowed, leaving the entity's id as it was.
    */
   public synchronized static void add(TargetAppEntity entity)
    {

        try
        {

            SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
            ContentValues values = getContentValues(entity);
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails without
            // throwing; the long is narrowed to int here.
            int id = (int) db.insert(TABLE_NAME, null, values);
            entity.setId(id);

        }
        catch(Exception ex)
        {
            LogHelper.logx(ex);
        }

    }


     /**
      * Looks up a row by id and returns the first match, or null when no row has that id.
      */
     public synchronized static TargetAppEntity getOne(int id) {
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        TargetAppEntity entity = null;
        Cursor cursor = db.query(TABLE_NAME, null, COL_ID + "=?",
                new String[]{id+""}, null, null, null, null);

        // moveToFirst is false on an empty result, so entity stays null.
        if (cursor.moveToFirst()) {
               entity = new TargetAppEntity();
               readCursor(cursor, entity);
        }

        cursor.close();
        return entity;
    }

    public synchronized static TargetAppEntity getOneByPackage(String packageName) {
       return getOne(COL_PACKAGE, packageName);
    }


    /**
     * Returns the first row whose given column equals value, or null; col is joined into the
     * selection text, so it must be a column name, while value is bound as an argument.
     */
    public synchronized static TargetAppEntity getOne(String col, String value) {
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        TargetAppEntity entity = null;
        Cursor cursor = db.query(TABLE_NAME, null, col+"=?",
                new String[] {value}, null, null, null, null);

        if (cursor.moveToFirst()) {
            entity = new TargetAppEntity();
            readCursor(cursor, entity);
        }

        cursor.close();
        return entity;
    }

     /**
      * Returns rows whose enabled flag holds the integer boolToInt gives for true, the same
      * mapping getContentValues writes; an empty table yields an empty list, never null.
      */
     public synchronized static List<TargetAppEntity> getEnabledApps() {
        List<TargetAppEntity> entities = new ArrayList<TargetAppEntity>();
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, COL_ENABLED+"=?",
                new String[] {LangHelper.boolToInt(true)+""}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity entity = new TargetAppEntity();
                readCursor(cursor, entity);
                entities.add(entity);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        return entities;
    }


     /**
      * Mirror of getEnabledApps, matching the integer boolToInt gives for false.
      */
     public synchronized static List<TargetAppEntity> getDisabledApps() {
        List<TargetAppEntity> entities = new ArrayList<TargetAppEntity>();
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, COL_ENABLED+"=?",
                new String[] {LangHelper.boolToInt(false)+""}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity entity = new TargetAppEntity();
                readCursor(cursor, entity);
                entities.add(entity);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        return entities;
    }
    /**
     * Returns rows whose excluded flag matches boolToInt(true); like the other list queries it
     * returns an empty list when nothing matches.
     */
    public synchronized static List<TargetAppEntity> getExcludedApps() {
        List<TargetAppEntity> entities = new ArrayList<TargetAppEntity>();
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, COL_EXCLUDED+"=?",
                new String[] {LangHelper.boolToInt(true)+""}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity entity = new TargetAppEntity();
                readCursor(cursor, entity);
                entities.add(entity);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        return entities;
    }

    /**
     * Returns rows whose excluded flag matches boolToInt(false).
     */
    public synchronized static List<TargetAppEntity> getIncludedApps() {
        List<TargetAppEntity> entities = new ArrayList<TargetAppEntity>();
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, COL_EXCLUDED+"=?",
                new String[] {LangHelper.boolToInt(false)+""}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity entity = new TargetAppEntity();
                readCursor(cursor, entity);
                entities.add(entity);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        return entities;
    }

    /**
     * Returns every row with the given list type, for example 1 for LIST_TYPE_EXCEPTION.
     */
    public synchronized static List<TargetAppEntity> getByListType(int listType) {
        List<TargetAppEntity> entities = new ArrayList<TargetAppEntity>();
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, COL_LIST_TYPE+"=?",
                new String[] {listType+""}, null, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity entity = new TargetAppEntity();
                readCursor(cursor, entity);
                entities.add(entity);
            }
            while (cursor.moveToNext());
        }

        cursor.close();
        return entities;
    }

    /**
     * Reads the whole table in SQLite row order; no ORDER BY is given.
     */
    public synchronized static List<TargetAppEntity> getAll() {
        List<TargetAppEntity> entities = new ArrayList<TargetAppEntity>();
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                TargetAppEntity entity = new TargetAppEntity();
                readCursor(cursor, entity);
                entities.add(entity);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return entities;
    }

     /**
      * Counts rows by loading a full SELECT * cursor and reading its row count.
      */
     public synchronized static int getCount() {
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

     /**
      * Overwrites all mapped columns of the row whose id equals the entity's id; if no row has
      * that id nothing changes, and exceptions are logged and swallowed.
      */
     public synchronized static void update(TargetAppEntity entity) {
        try
        {
            SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
            ContentValues values = getContentValues(entity);

            db.update(TABLE_NAME, values, COL_ID + " = ?",
                    new String[]{String.valueOf(entity.getId())});
        }
        catch(Exception ex)
        {
            LogHelper.logx(ex);
        }

    }

     /**
      * Deletes by the entity's id only; unlike add and update, exceptions are not caught here.
      */
     public synchronized static void delete(TargetAppEntity entity) {
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        db.delete(TABLE_NAME, COL_ID + " = ?",
                new String[]{String.valueOf(entity.getId())});
    }

     public synchronized static void delete(int id) {
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        db.delete(TABLE_NAME, COL_ID + " = ?",
                new String[]{String.valueOf(id)});
    }

     /**
      * A null where clause deletes every row.
      */
     public synchronized static void deleteAll() {
        SQLiteDatabase db = App.getDbHelper().getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

     public synchronized static boolean exists(String packageName) {
        return colExists(COL_PACKAGE, packageName);
    }


     /**
      * Returns true when at least one row has value in column col; col is joined into the
      * selection text, so it must be a column name.
      */
     public synchronized static boolean colExists(String col, String value) {
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, col+"=?",
                new String[] {value}, null, null, null);

        boolean isExist = cursor.getCount() > 0;
        cursor.close();

        return isExist;
    }

     /**
      * Both the list type and the package must match, so a package stored only under the other
      * list type returns false.
      */
     public synchronized static boolean exists(int listType, String packageName) {
        SQLiteDatabase db = App.getDbHelper().getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, COL_LIST_TYPE+"=? and "+COL_PACKAGE+"=?",
                new String[] {listType+"", packageName}, null, null, null);

        boolean isExist = cursor.getCount() > 0;
        cursor.close();

        return isExist;
    }

    /**
     * Copies stored columns onto an entity by looking up each column index by name; scrollStartPos
     * is neither read here nor written by getContentValues, and invertDirection has no column, so
     * it keeps the value init loaded from settings.
     */
    private static void readCursor(Cursor cursor, TargetAppEntity entity) {
        entity.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        entity.setPackage(cursor.getString(cursor.getColumnIndex(COL_PACKAGE)));
        entity.setEnabled(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_ENABLED))));
        entity.setExcluded(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_EXCLUDED))));
        entity.setListType(cursor.getInt(cursor.getColumnIndex(COL_LIST_TYPE)));

        entity.setEnablePaging(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_ENABLE_PAGING))));
        // The pagingMode column holds the entity's paging size string, as getContentValues writes
        // it there.
        entity.setPagingSize(cursor.getString(cursor.getColumnIndex(COL_PAGING_MODE)));
        entity.setUseCustomSettings(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_USE_CUSTOM_SETTINGS))));
        entity.setScrollSpeed(cursor.getInt(cursor.getColumnIndex(COL_SCROLL_SPEED)));

        entity.setPagingDelay(cursor.getInt(cursor.getColumnIndex(COL_PAGING_DELAY)));
        // infinitePaging is declared TEXT but written as boolToInt's integer, and getInt reads
        // that stored number back for intToBool.
        entity.setInfinitePaging(LangHelper.intToBool(cursor.getInt(cursor.getColumnIndex(COL_INFINITE_PAGING))));

        // Rows migrated from version 1 hold the text '0', which getInt reads as 0.
        entity.setScrollTimeout(cursor.getInt(cursor.getColumnIndex(COL_SCROLL_TIMEOUT)));

    }


    /**
     * Builds the values for insert and update; the id is left out, so insert lets SQLite assign it
     * and update never changes it.
     */
    private static ContentValues getContentValues(TargetAppEntity entity) {
        ContentValues values = new ContentValues();

        values.put(COL_PACKAGE, entity.getPackage());
        values.put(COL_ENABLED, LangHelper.boolToInt(entity.getEnabled()));
        values.put(COL_EXCLUDED, LangHelper.boolToInt(entity.getExcluded()));
        values.put(COL_LIST_TYPE, entity.getListType());

        values.put(COL_ENABLE_PAGING, LangHelper.boolToInt(entity.getEnablePaging()));
        values.put(COL_PAGING_MODE, entity.getPagingSize());
        values.put(COL_USE_CUSTOM_SETTINGS, LangHelper.boolToInt(entity.getUseCustomSettings()));
        values.put(COL_SCROLL_SPEED, entity.getScrollSpeed());
        values.put(COL_PAGING_DELAY, entity.getPagingDelay());
        values.put(COL_INFINITE_PAGING, LangHelper.boolToInt(entity.getInfinitePaging()));

        values.put(COL_SCROLL_TIMEOUT, entity.getScrollTimeout());
        return values;

    }
}
