/*
 * Migrates the chat message table between schema versions; only the step from version 1 to exactly
 * 2 exists, and any other pair of versions changes nothing.
 */
package com.qs.baseframe.database;

import android.database.sqlite.SQLiteDatabase;

public class UpgradeHelper {
    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            upgradeFrom1To2(db, oldVersion, newVersion);
        }
    }

    /**
     * Adds two columns, then remaps status codes, e.g. 100 becomes 110 and 201 becomes 220; no new
     * value equals an old one, so no row is remapped twice.
     */
    public static void upgradeFrom1To2(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Repeats the version check so a direct call from another version leaves the database as
        // it is.
        if (oldVersion != 1)
            return;

        db.execSQL(String.format("alter table %s add column %s text",                  AppDatabase.TABLE_CHAT_MESSAGE.base.TABLE_NAME, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.error));
        db.execSQL(String.format("alter table %s add column %s integer",               AppDatabase.TABLE_CHAT_MESSAGE.base.TABLE_NAME, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.retry_count));
        db.execSQL(String.format("update %s set status=110 where status=100",          AppDatabase.TABLE_CHAT_MESSAGE.base.TABLE_NAME));
        db.execSQL(String.format("update %s set status=120 where status=101",          AppDatabase.TABLE_CHAT_MESSAGE.base.TABLE_NAME));
        db.execSQL(String.format("update %s set status=210 where status=200",          AppDatabase.TABLE_CHAT_MESSAGE.base.TABLE_NAME));
        db.execSQL(String.format("update %s set status=220 where status=201",          AppDatabase.TABLE_CHAT_MESSAGE.base.TABLE_NAME));
    }
}
