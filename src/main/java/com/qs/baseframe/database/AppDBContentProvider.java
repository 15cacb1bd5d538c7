/*
 * Exposes the app's SQLite tables through a ContentProvider. Each URI is matched to one of four
 * tables, and query, insert, update and delete run on that table through the helper's database. A
 * URI that matches no table gives a null cursor, a null insert URI or a count of 0. Writes notify
 * observers of the request URI, and query registers its cursor on that same URI so observing
 * cursors hear of the change.
 */
package com.qs.baseframe.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class AppDBContentProvider extends ContentProvider {

    /**
     * Maps authority plus table-name paths to each table's CODE; any other path yields NO_MATCH
     * and falls to getTable's default.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Set in onCreate; every query and write uses it, so onCreate must have run first.
     */
    private AppDBHelper dataHelper;

    static {
        uriMatcher.addURI(AppDatabase.AUTHORITY, AppDatabase.TABLE_CHATROOM.base.TABLE_NAME, AppDatabase.TABLE_CHATROOM.CODE);
        uriMatcher.addURI(AppDatabase.AUTHORITY, AppDatabase.TABLE_CHAT_MESSAGE.base.TABLE_NAME, AppDatabase.TABLE_CHAT_MESSAGE.CODE);
        uriMatcher.addURI(AppDatabase.AUTHORITY, AppDatabase.TABLE_ROSTER.base.TABLE_NAME, AppDatabase.TABLE_ROSTER.CODE);
        uriMatcher.addURI(AppDatabase.AUTHORITY, AppDatabase.TABLE_ROOM_ROSTER.base.TABLE_NAME, AppDatabase.TABLE_ROOM_ROSTER.CODE);
    }

    /**
     * Only exact authority/tablename paths match; e.g. a path of chatroom/5 has an extra segment
     * and returns null.
     */
    public AppDatabase.BaseTable getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case AppDatabase.TABLE_CHATROOM.CODE:
                return AppDatabase.TABLE_CHATROOM.base;

            case AppDatabase.TABLE_ROSTER.CODE:
                return AppDatabase.TABLE_ROSTER.base;

            case AppDatabase.TABLE_CHAT_MESSAGE.CODE:
                return AppDatabase.TABLE_CHAT_MESSAGE.base;

            case AppDatabase.TABLE_ROOM_ROSTER.CODE:
                return AppDatabase.TABLE_ROOM_ROSTER.base;

            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Returning true marks the provider as loaded; the database itself is fetched from the
        // helper in each query or write.
        this.dataHelper = new AppDBHelper(new AppSqliteContext(getContext()));
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dataHelper.getReadableDatabase();
        AppDatabase.BaseTable table = getTable(uri);
        // The table name comes from the matched constant, not from the URI text, so only the four
        // known tables are queried.
        final Cursor cursor = table != null ? db.query(table.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder): null;
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        AppDatabase.BaseTable table = getTable(uri);
        // For chatroom this gives vnd.android.cursor.dir/vnd. followed by the authority with
        // chatroom appended directly after it.
        return table != null ? ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AppDatabase.AUTHORITY + table.TABLE_NAME : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dataHelper.getWritableDatabase();
        AppDatabase.BaseTable table = getTable(uri);
        Uri ret = null;
        if (table != null) {
            // An _id below 1 is removed so the insert leaves the row id to the database.
            if (values.containsKey(AppDatabase._ID) && values.getAsInteger(AppDatabase._ID) < 1) {
                values.remove(AppDatabase._ID);
            }
            // db.insert returns -1 when no row is inserted; the returned URI is built from
            // whatever id comes back.
            long id = db.insert(table.TABLE_NAME, null, values);
            ret = Uri.parse(AppDatabase.CONTENT_URI + "/" + table.TABLE_NAME + "/" + id);
        }
        // Notifies observers even when the URI matched no table.
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dataHelper.getWritableDatabase();
        AppDatabase.BaseTable table = getTable(uri);
        int count = table != null ? db.delete(table.TABLE_NAME, selection, selectionArgs) : 0;
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dataHelper.getWritableDatabase();
        AppDatabase.BaseTable table = getTable(uri);
        int count = table != null ? db.update(table.TABLE_NAME, values, selection, selectionArgs) : 0;
        // Unlike insert and delete, observers are notified only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
