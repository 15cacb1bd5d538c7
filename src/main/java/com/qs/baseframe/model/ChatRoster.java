/*
 * Contact record with a local row id and an external rosterid string, read from the roster table
 * through the ContentResolver. One lookup matches the local _id, the other the external rosterid,
 * and each returns the first match or null. Equality accepts either a shared positive row id or
 * the same rosterid.
 */
package com.qs.baseframe.model;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.qs.baseframe.database.AppDatabase;

import java.io.Serializable;

public class ChatRoster implements Serializable{
    @JsonProperty(value = "_id")
    public int id;
    public String rosterid;
    public String name;

    /**
     * The int argument is matched against the _id column, so it is the local row id despite its
     * name.
     */
    public static ChatRoster fromLocalDB(Context context, int rosterid) {
        ChatRoster roster = null;
        Cursor cursor = context.getContentResolver().query(
                AppDatabase.TABLE_ROSTER.base.URI,
                null,
                String.format("%s=?", "_id"),
                new String[]{rosterid + ""},
                null);
        if (cursor == null) return null;
        if (cursor.moveToNext()) {
            roster = ChatRoster.fromCursor(cursor);
        }
        cursor.close();
        return roster;
    }

    /**
     * Matches the external rosterid string; returns null if no row matches or the query yields no
     * cursor.
     */
    public static ChatRoster fromLocalDB(Context context, String rosterid) {
        ChatRoster roster = null;
        Cursor cursor = context.getContentResolver().query(
                AppDatabase.TABLE_ROSTER.base.URI,
                null,
                String.format("%s=?", "rosterid"),
                new String[]{rosterid},
                null);
        if (cursor == null) return null;
        if (cursor.moveToNext()) {
            roster = ChatRoster.fromCursor(cursor);
        }
        cursor.close();
        return roster;
    }

    /**
     * Reads the current row; the caller must have moved the cursor onto it.
     */
    public static ChatRoster fromCursor(Cursor cursor) {
        ChatRoster roster = new ChatRoster();
        roster.id = cursor.getInt(cursor.getColumnIndex("_id"));
        roster.rosterid = cursor.getString(cursor.getColumnIndex("rosterid"));
        roster.name = cursor.getString(cursor.getColumnIndex("name"));
        return roster;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (!(obj instanceof ChatRoster)) return false;
        ChatRoster another = (ChatRoster) obj;
        //两个主键相同则为同一条数据
        if (this.id == another.id && id > 0) return true;

        // Falls back to the external id; an unsaved contact and a saved one with rosterid "a" are
        // equal.
        return this.rosterid.equals(another.rosterid);
    }
}
