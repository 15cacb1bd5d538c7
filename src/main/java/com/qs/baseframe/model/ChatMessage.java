/*
 * Plain bean with one getter and setter per field and no checks. Field types follow the table's
 * column types: whole numbers for the integer columns, doubles for the real ones and Strings for
 * the text ones. The table's sendername, status, chatroomid, error and retry_count columns have no
 * field here.
 */
package com.qs.baseframe.model;

/**
 * A chat message as it travels in the chat XML (read with DataFormatUtils.xml()). Its bean
 * properties are the columns of the chatmessage table.
 */
public class ChatMessage {
    private String content;
    /**
     * Times are kept as text and never parsed here, so comparing them is string comparison.
     */
    private String createtime;
    /**
     * Text, like the column it fills.
     */
    private String fileData;
    private String fileName;
    /**
     * A long, which fits the integer column.
     */
    private long fileSize;
    private String fromUser;
    /**
     * An int flag rather than a boolean, matching the integer column.
     */
    private int isGroup;
    /**
     * Unset coordinates stay 0.0, which cannot be told apart from a real position at 0.
     */
    private double latitude;
    private double longitude;
    private String serialid;
    private int timeLen;
    private String timeReceive;
    private String timeSend;
    private String toUser;
    /**
     * An int code with no meaning attached in this class.
     */
    private int type;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getFileData() {
        return fileData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public int getIsGroup() {
        return isGroup;
    }

    public void setIsGroup(int isGroup) {
        this.isGroup = isGroup;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getSerialid() {
        return serialid;
    }

    public void setSerialid(String serialid) {
        this.serialid = serialid;
    }

    public int getTimeLen() {
        return timeLen;
    }

    public void setTimeLen(int timeLen) {
        this.timeLen = timeLen;
    }

    public String getTimeReceive() {
        return timeReceive;
    }

    public void setTimeReceive(String timeReceive) {
        this.timeReceive = timeReceive;
    }

    public String getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(String timeSend) {
        this.timeSend = timeSend;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
