package com.qs.movementdetect.model.result;

//检测结果基类
public class ADetectResultData {
    public int did;///<检测流水号
    public double gpsx;///<经度
    public double gpsy;///<纬度
    /**
     * The report prints pass only when con is 1; any other value prints as failing.
     */
    public int con;///<检测结果是否合格
    public int staff;///<工作人员
    public int limit_category;//<限值类别
    public String detect_device;///<检测设备名称
    public String detect_address;///<检测地点
}
