/*
 * Chat room record read from the local chat room table through the ContentResolver. fromCursor
 * maps one row. The lookup by sender returns all of that sender's rooms without their members,
 * while the lookup by sender and room id returns one room with its member list loaded from
 * ChatRoomRoster.
 */
package com.qs.baseframe.model;

import android.content.Context;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.qs.baseframe.database.AppDatabase;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatRoom implements Serializable {
    /**
     * Local row id, which message and member rows store as their room reference; roomid holds the
     * external room id string.
     */
    @JsonProperty(value = "_id")
    public int id;
    public String roomid;
    public String roomname;
    public String fromuser;
    @JsonIgnore
    public ArrayList<ChatRoomRoster> roomRosters = new ArrayList<>(5);
    public int isGroup;

    /**
     * Returns null if the query yields no cursor, otherwise a list that may be empty.
     */
    public static ArrayList<ChatRoom> fromLocalDB(Context context, String fromuser) {
        ArrayList<ChatRoom> rooms = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                AppDatabase.TABLE_CHATROOM.base.URI,
                null,
                String.format("%s=?", "fromuser"),
                new String[]{fromuser},
                null);
        if (cursor == null) return null;
        while (cursor.moveToNext()) {
            ChatRoom room = ChatRoom.fromCursor(cursor);
            rooms.add(room);
        }
        cursor.close();
        return rooms;
    }

    public static ChatRoom fromLocalDB(Context context, String fromuser, String roomid) {
        Cursor cursor = context.getContentResolver().query(
                AppDatabase.TABLE_CHATROOM.base.URI,
                null,
                String.format("%s=? and %s=?", "fromuser", "roomid"),
                new String[]{fromuser, roomid},
                null);
        if (cursor == null) return null;
        ChatRoom room = null;
        if (cursor.moveToNext()) {
            room = ChatRoom.fromCursor(cursor);
            // Takes the member list from ChatRoomRoster, which returns null when its own query
            // yields no cursor.
            room.roomRosters = ChatRoomRoster.fromLocalDB(context, room.id);
        }
        cursor.close();
        return room;
    }

    /**
     * Reads the current row; the cursor must already be positioned on it.
     */
    public static ChatRoom fromCursor(Cursor cursor) {
        ChatRoom room = new ChatRoom();
        room.id = cursor.getInt(cursor.getColumnIndex("_id"));
        room.roomid = cursor.getString(cursor.getColumnIndex("roomid"));
        room.roomname = cursor.getString(cursor.getColumnIndex("roomname"));
        room.fromuser = cursor.getString(cursor.getColumnIndex("fromuser"));
        room.isGroup = cursor.getInt(cursor.getColumnIndex("isGroup"));
        return room;
    }
}
