/*
 * Groups one detection record's status and result flags with its list of Detect_item check items.
 */
package com.qs.movementdetect.model;

import java.util.ArrayList;

public class DetectRecordItems {
    public int id;//检测编号
    public int status;    //审核状态
    public int withdrawstatus;    //是否可以退回
    public int out_check_qualified;    //出场核查结果
    public int platetype;    //号牌种类
    public int obd;    //是否有OBD
    public int detect_type;    //检测类型
    public int detectfun;//检测功能
    public String detectfun_label;//检测功能
    public ArrayList<Detect_item> items;//检测项目列表

    /**
     * Creates and keeps an empty list when none is set, so callers can add items directly.
     * setItems returns this so it can be chained.
     */
    public ArrayList<Detect_item> getItems() {
        if (items == null)
            items = new ArrayList<>();
        return items;
    }

    public DetectRecordItems setItems(ArrayList<Detect_item> items) {
        this.items = items;
        return this;
    }
}
