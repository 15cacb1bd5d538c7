/*
 * Membership row linking a room and a contact by their local row ids, with a nickname for that
 * room. Lookups go through the ContentResolver on the room roster table; the list lookup also
 * attaches each member's ChatRoster with one extra query per row. The String-id lookup resolves
 * the external contact id through ChatRoster first. Equality treats two objects as one member when
 * they share a positive row id or the same room and contact.
 */
package com.qs.baseframe.model;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.qs.baseframe.database.AppDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatRoomRoster implements Serializable {
    @JsonProperty(value = "_id")
    public int id;
    /**
     * Local ChatRoom row id, not the room's external string id.
     */
    public int roomid;
    public int rosterid;
    public String nickname;
    @JsonIgnore
    public ChatRoster roster;

    /**
     * Returns null if the query yields no cursor; each row causes a further ChatRoster query, so n
     * members take n+1 queries.
     */
    public static ArrayList<ChatRoomRoster> fromLocalDB(Context context, int roomid) {
        ArrayList<ChatRoomRoster> roomRosters = new ArrayList<>(5);
        Cursor cursor = context.getContentResolver().query(
                AppDatabase.TABLE_ROOM_ROSTER.base.URI,
                null,
                String.format("%s=?", "roomid"),
                new String[]{roomid + ""},
                null);
        if (cursor == null) return null;
        while (cursor.moveToNext()) {
            ChatRoomRoster roomRoster = ChatRoomRoster.fromCursor(context, cursor);
            roomRoster.roster = ChatRoster.fromLocalDB(context, roomRoster.rosterid);
            roomRosters.add(roomRoster);
        }
        cursor.close();
        return roomRosters;
    }

    /**
     * Finds one membership by both local ids without attaching its roster; null when absent.
     */
    public static ChatRoomRoster fromLocalDB(Context context, int roomid, int rosterid) {
        Cursor cursor = context.getContentResolver().query(
                AppDatabase.TABLE_ROOM_ROSTER.base.URI,
                null,
                String.format("%s=? and %s=?", "roomid", "rosterid"),
                new String[]{roomid + "", rosterid + ""},
                null);
        if (cursor == null) return null;
        ChatRoomRoster roomRoster = null;
        if (cursor.moveToNext()) {
            roomRoster = ChatRoomRoster.fromCursor(context, cursor);
        }
        cursor.close();
        return roomRoster;
    }


    /**
     * Resolves the external contact id to its local row id, then uses the int lookup; null if the
     * contact is unknown.
     */
    public static ChatRoomRoster fromLocalDB(Context context, int roomid, String rosterid) {
        ChatRoster roster = ChatRoster.fromLocalDB(context, rosterid);
        if (roster == null) return null;
        return fromLocalDB(context, roomid, roster.id);
    }

    public static ChatRoomRoster fromCursor(Context context, Cursor cursor) {
        ChatRoomRoster roomRoster = new ChatRoomRoster();
        roomRoster.id = cursor.getInt(cursor.getColumnIndex("_id"));
        roomRoster.roomid = cursor.getInt(cursor.getColumnIndex("roomid"));
        roomRoster.rosterid = cursor.getInt(cursor.getColumnIndex("rosterid"));
        roomRoster.nickname = cursor.getString(cursor.getColumnIndex("nickname"));
        return roomRoster;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;
        if (!(obj instanceof ChatRoomRoster)) return false;
        ChatRoomRoster another = (ChatRoomRoster) obj;

        //两个主键相同则为同一条数据
        if (this.id == another.id && id > 0) return true;

        // Otherwise the room must match and either contact ids or attached rosters must match; two
        // unsaved members with roomid 3 and rosterid 7 are equal.
        return this.roomid == another.roomid
                && (this.rosterid == another.rosterid
                || (this.roster != null
                && another.roster != null
                && this.roster.equals(another.roster)));
    }
}
