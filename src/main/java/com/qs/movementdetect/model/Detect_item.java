/*
 * Describes one check item of a detection record: index, title, required flag, type, description
 * and owning record number.
 */
package com.qs.movementdetect.model;

/**
 * 检验项目
 */
public class Detect_item {
    public int id;
    private int itemid;             //序号
    /**
     * item and memo start as empty strings, and their getters also map a later null to an empty
     * string, so readers never receive null.
     */
    private String item = "";              //标题文字
    private int necessary;          //是否必要
    private int type;              //类型
    private String memo = "";              //描述
    private int detectrecord;     //检测编号

    public int getItemid() {
        return itemid;
    }

    public void setItemid(int itemid) {
        this.itemid = itemid;
    }

    public String getItem() {
        return item == null ? "" : item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public int getNecessary() {
        return necessary;
    }

    public void setNecessary(int necessary) {
        this.necessary = necessary;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMemo() {
        return memo == null ? "" : memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getDetectrecord() {
        return detectrecord;
    }

    /**
     * Returns this so the record number can be set while building an item in one expression.
     */
    public Detect_item setDetectrecord(int detectrecord) {
        this.detectrecord = detectrecord;
        return this;
    }
}
