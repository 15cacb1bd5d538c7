package com.qs.movementdetect.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One row of a detection list. Public fields are bound straight from JSON.
 */
public class DetectRecord implements Serializable {
    public int id;//检测编号
    public String detect_date;//检测日期
    public String platenumber;//车牌号
    public int status;
    public String vehicletype;//车辆类型
    public int detect_type;//检测类别
    public int detect_times;//第几次检测
    public String starttime;//开始时间
    public String endtime;//结束时间


    public int detectfun;//检测功能
    public int platetype;//号牌种类
    public int platecolor;//车牌颜色
    public String vin;//车架号
    public String seqno;//流水号
    public String platetype_str;//号牌种类文本
    public String jcbz;
    public String fueltype_label;//燃料类型标签
    public String simple_detecttype_str;//检测方式
    public int qualified;//检测结果
    /**
     * Stays null when the payload has no such entry.
     */
    public HashMap<String, Integer> state_operations;
    public int simple_detecttype;    //简易检测方式
    /**
     * owner and create_date are plain strings with no null handling.
     */
    public String owner,create_date;

}
