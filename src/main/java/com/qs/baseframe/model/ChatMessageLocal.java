/*
 * Local database form of a chat message, adding send or receive status, the owning room's row id,
 * sender name, failure reason and retry count to ChatMessage. fromCursor maps one row to an
 * object, and the lookups query the chat message table through the ContentResolver and close their
 * cursor before returning. The four-argument lookup first resolves the room through ChatRoom, then
 * uses its row id; the status lookup walks every room of a user.
 */
package com.qs.baseframe.model;

import android.content.Context;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.qs.baseframe.database.AppDatabase;

import java.util.ArrayList;

public class ChatMessageLocal extends ChatMessage {
    /**
     * Row id of the table's _id column; the JSON name is also _id.
     */
    @JsonProperty("_id")
    public int id; //数据库中id
    /**
     * 发送状态 {@link Status}
     */
    public int status;
    public int chatroomid;//外键,关联ChatRoom的id
    public String sendername;
    public String error;//失败原因
    public int retry_count;//重试次数，默认为0

    /**
     * Send states are 100 to 120 and receive states 200 to 220, with each failure as the negative
     * of the state group, -100 and -200.
     */
    public interface Status {
        //无状态
        int STATUS_NONE = 0;
        //预发送
        int STATUS_SEND_PRE = 100;
        //发送中
        int STATUS_SENDING = 110;
        //已发送
        int STATUS_SENDED = 120;
        //发送失败
        int STATUS_SEND_FAIL = -100;
        //接收前
        int RECEIVE_PRE = 200;
        //接收中
        int RECEIVING = 210;
        //完成接收
        int RECEIVED = 220;
        //接收失败
        int RECEIVE_FAIL = -200;
    }


    /**
     * Reads the row the cursor is currently on, so the caller must have moved it onto a row; the
     * lookups here pass a null projection, which returns every column this method reads.
     */
    public static ChatMessageLocal fromCursor(Cursor cursor) {
        ChatMessageLocal msg = new ChatMessageLocal();
        msg.id = cursor.getInt(cursor.getColumnIndex("_id"));
        msg.setContent(cursor.getString(cursor.getColumnIndex("content")));
        msg.setCreatetime(cursor.getString(cursor.getColumnIndex("createtime")));
        msg.setFileData(cursor.getString(cursor.getColumnIndex("fileData")));
        msg.setFileName(cursor.getString(cursor.getColumnIndex("fileName")));
        msg.setFileSize(cursor.getLong(cursor.getColumnIndex("fileSize")));
        msg.setFromUser(cursor.getString(cursor.getColumnIndex("fromUser")));
        msg.setIsGroup(cursor.getInt(cursor.getColumnIndex("isGroup")));
        msg.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        msg.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        msg.setSerialid(cursor.getString(cursor.getColumnIndex("serialid")));
        msg.setTimeLen(cursor.getInt(cursor.getColumnIndex("timeLen")));
        msg.setTimeReceive(cursor.getString(cursor.getColumnIndex("timeReceive")));
        msg.setTimeSend(cursor.getString(cursor.getColumnIndex("timeSend")));
        msg.setToUser(cursor.getString(cursor.getColumnIndex("toUser")));
        msg.setType(cursor.getInt(cursor.getColumnIndex("type")));

        msg.status = cursor.getInt(cursor.getColumnIndex("status"));
        msg.chatroomid = cursor.getInt(cursor.getColumnIndex("chatroomid"));
        msg.sendername = cursor.getString(cursor.getColumnIndex("sendername"));
        msg.error = cursor.getString(cursor.getColumnIndex("error"));
        msg.retry_count = cursor.getInt(cursor.getColumnIndex("retry_count"));

        return msg;
    }

    /**
     * Matches the room row id and serialid, sorted by timeSend, and returns only the first row;
     * null when nothing matches or the query yields no cursor.
     */
    public static ChatMessageLocal fromLocalDB(Context context, int chatroomid, String serialid) {
        Cursor cursor = context.getContentResolver().query(
                AppDatabase.TABLE_CHAT_MESSAGE.base.URI,
                null,
                String.format("%s=? and %s=?", "chatroomid", "serialid"),
                new String[]{chatroomid + "", serialid},
                "timeSend");
        if (cursor == null) return null;
        ChatMessageLocal msg = null;
        if (cursor.moveToNext()) {
            msg = ChatMessageLocal.fromCursor(cursor);
        }
        cursor.close();
        return msg;
    }

    /**
     * Turns the sender and external room id into the local room row id, then looks the message up
     * by that id; null if the room is not found.
     */
    public static ChatMessageLocal fromLocalDB(Context context, String fromuser, String roomid, String serialid) {
        ChatRoom room = ChatRoom.fromLocalDB(context, fromuser, roomid);
        if (room == null) return null;
        return ChatMessageLocal.fromLocalDB(context, room.id, serialid);
    }


    /**
     * Returns null if the room query fails and an empty list if the user has no rooms. For each
     * room at most one message is added, the earliest by timeSend with the given status, so three
     * rooms each holding two failed messages give a list of three.
     */
    public static ArrayList<ChatMessageLocal> fromLocalDBByStatus(Context context, String name, int status) {
        ArrayList<ChatMessageLocal> msgs = new ArrayList<>();
        ArrayList<ChatRoom> rooms = ChatRoom.fromLocalDB(context, name);
        if (rooms == null) return null;
        for (ChatRoom room :
                rooms) {
            Cursor cursor = context.getContentResolver().query(
                    AppDatabase.TABLE_CHAT_MESSAGE.base.URI,
                    null,
                    String.format("%s=? and %s=?", "chatroomid", "status"),
                    new String[]{room.id + "", status + ""},
                    "timeSend");
            // A null cursor for one room skips that room without ending the loop.
            if (cursor == null) continue;
            if (cursor.moveToNext()) {
                msgs.add(ChatMessageLocal.fromCursor(cursor));
            }
            cursor.close();
        }
        return msgs;
    }
}
