package com.qs.movementdetect.model.result;

import com.qs.movementdetect.model.process.DetectProcessFaopasmoke;

import java.io.Serializable;
import java.util.ArrayList;

public class DetectResultFaopasmoke extends ADetectResultData implements Serializable {
    public String starttime;///<开始时间
    public String endtime;///<结束时间
    public int has_smoke;///<是否出现冒黑烟 1=是;
    public int opaprot;
    public float avopa;///<光吸收均值 m-1
    /**
     * The three readings, their mean and lopa are each printed with two decimals and the unit 1/m.
     */
    public float vopa1;///<检测值1
    public float vopa2;///<检测值2
    public float vopa3;///<检测值3

    public float lopa;///<法规值
    public int opairot;///<法规制定转速
    public int sub_type; //<项目小分类

    // 过程集合
    public ArrayList<DetectProcessFaopasmoke> process = new ArrayList<>();
}
