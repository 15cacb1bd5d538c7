/*
 * Defines the database name, version and content URI shared by the provider and database helpers,
 * plus one nested interface per table holding its table name, matcher code and column names.
 */
package com.qs.baseframe.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface AppDatabase extends BaseColumns {
    int DB_VERSION = 1;
    String DB_NAME = ".app.db";
    String SCHEME = "content";
    /**
     * The authority is the provider's fully qualified class name, so the provider must be declared
     * under that authority for these URIs to resolve to it.
     */
    String AUTHORITY = AppDBContentProvider.class.getName();
    Uri CONTENT_URI = Uri.parse(SCHEME + "://" + AUTHORITY);
    
    class BaseTable {
        public String TABLE_NAME = null;
        public Uri URI = null;

        public BaseTable(String table_name) {
            TABLE_NAME = table_name;
            URI = Uri.withAppendedPath(AppDatabase.CONTENT_URI, TABLE_NAME);
        }
    }

    interface TABLE_CHAT_MESSAGE {
        /**
         * Matcher code read by AppDBContentProvider.getTable; the four codes 300, 200, 100 and 110
         * must stay distinct.
         */
        int CODE = 300;
        BaseTable base = new BaseTable("chatmessage");

        interface COLUMN {
            String sendername = "sendername";
            String toUser = "toUser";
            String fromUser = "fromUser";
            String status = "status";
            String isGroup = "isGroup";
            String content = "content";
            String chatroomid = "chatroomid";
            String timeSend = "timeSend";
            String timeReceive = "timeReceive";
            String type = "type";
            String fileData = "fileData";
            String fileName = "fileName";
            String fileSize = "fileSize";
            String timeLen = "timeLen";
            String latitude = "latitude";
            String longitude = "longitude";
            /**
             * UpgradeHelper adds error and retry_count to an existing table when upgrading from
             * version 1 to 2.
             */
            String error = "error";
            String retry_count = "retry_count";
            String serialid = "serialid";
            String createtime = "createtime";
        }
    }

    interface TABLE_CHATROOM {
        int CODE = 200;
        BaseTable base = new BaseTable("chatroom");
        interface COLUMN {
            String isGroup = "isGroup";
            String fromuser = "fromuser";
            String roomname = "roomname";
            String roomid = "roomid";
        }
    }

    interface TABLE_ROSTER {
        int CODE = 100;
        BaseTable base = new BaseTable("roster");
        interface COLUMN {
            String name = "name";
            String rosterid = "rosterid";
        }
    }

    interface TABLE_ROOM_ROSTER {
        int CODE = 110;
        BaseTable base = new BaseTable("room_roster");
        interface COLUMN {
            String nickname = "nickname";
            String roomid = "roomid";
            String rosterid = "rosterid";
        }
    }
}
