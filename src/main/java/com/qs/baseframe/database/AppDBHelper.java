/*
 * Opens the database named in AppDatabase at AppDatabase.DB_VERSION. On a new file, onCreate
 * builds the chat message, chat room, roster and room-roster tables from AppDatabase's name
 * constants, each with the shared _ID autoincrement key. On an older version, onUpgrade hands the
 * work to UpgradeHelper. Column names come only from AppDatabase, so renaming one there changes
 * the schema of new files.
 */
package com.qs.baseframe.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the chat tables of AppDatabase at the current schema; older files go through
 * UpgradeHelper.
 */
public class AppDBHelper extends SQLiteOpenHelper {

    public AppDBHelper(Context context) {
        // The null factory gives default cursors. SQLiteOpenHelper runs onCreate or onUpgrade on
        // the first getWritableDatabase or getReadableDatabase call, not here.
        super(context, AppDatabase.DB_NAME, null, AppDatabase.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The placeholders pair with the arguments in order: table name, _ID, then twenty columns.
        // A new column needs both a "%s type" and its argument at the same position. Too few
        // arguments throw MissingFormatArgumentException.
        db.execSQL(String.format("create table %s (%s integer primary key autoincrement, %s text, %s text, %s text, %s integer, %s integer, %s text, %s integer, %s text, %s text, %s integer, %s text, %s text, %s integer, %s integer, %s real, %s real, %s text, %s integer, %s text, %s text)",
                AppDatabase.TABLE_CHAT_MESSAGE.base.TABLE_NAME, AppDatabase._ID,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.sendername, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.toUser,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.fromUser, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.status,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.isGroup, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.content,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.chatroomid, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.timeSend,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.timeReceive, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.type,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.fileData, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.fileName,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.fileSize, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.timeLen,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.latitude, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.longitude,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.error, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.retry_count,
                AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.serialid, AppDatabase.TABLE_CHAT_MESSAGE.COLUMN.createtime));
        // roomid gets text affinity here but integer affinity in the room-roster table built
        // below.
        db.execSQL(String.format("create table %s (%s integer primary key autoincrement, %s integer, %s text, %s text, %s text)",
                AppDatabase.TABLE_CHATROOM.base.TABLE_NAME, AppDatabase._ID,
                AppDatabase.TABLE_CHATROOM.COLUMN.isGroup, AppDatabase.TABLE_CHATROOM.COLUMN.fromuser,
                AppDatabase.TABLE_CHATROOM.COLUMN.roomname, AppDatabase.TABLE_CHATROOM.COLUMN.roomid));
        db.execSQL(String.format("create table %s (%s integer primary key autoincrement, %s text, %s text)",
                AppDatabase.TABLE_ROSTER.base.TABLE_NAME, AppDatabase._ID,
                AppDatabase.TABLE_ROSTER.COLUMN.name, AppDatabase.TABLE_ROSTER.COLUMN.rosterid));
        // Links a rosterid to a roomid and carries a nickname for that pairing.
        db.execSQL(String.format("create table %s (%s integer primary key autoincrement, %s text, %s integer, %s integer)",
                AppDatabase.TABLE_ROOM_ROSTER.base.TABLE_NAME, AppDatabase._ID,
                AppDatabase.TABLE_ROOM_ROSTER.COLUMN.nickname, AppDatabase.TABLE_ROOM_ROSTER.COLUMN.roomid,
                AppDatabase.TABLE_ROOM_ROSTER.COLUMN.rosterid));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate does not run again for an existing file, so a table added there reaches old
        // files only if UpgradeHelper creates it too.
        UpgradeHelper.upgrade(db, oldVersion, newVersion);
    }
}
