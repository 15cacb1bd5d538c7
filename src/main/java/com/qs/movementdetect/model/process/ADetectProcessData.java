/*
 * Holds the fields shared by detection process records: the detection serial number, start time,
 * stage time and stage index. One constructor fills all four, and the other leaves them at their
 * defaults.
 */
package com.qs.movementdetect.model.process;

/**
 * 过程基类
 */
public class ADetectProcessData {
    public int did;///<检测流水号
    public String starttime;///<开始时间
    public String stagetime;///<检测阶段时间
    public int seq;///<对应阶段
    public ADetectProcessData(int did, String starttime, String stagetime, int seq) {
        this.did = did;
        this.starttime = starttime;
        this.stagetime = stagetime;
        this.seq = seq;
    }

    public ADetectProcessData() {

    }
}
