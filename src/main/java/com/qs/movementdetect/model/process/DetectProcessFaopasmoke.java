/*
 * Extends the shared process record with one free-acceleration smoke sample: point type, light
 * absorption coefficient, rotation speed, temperature, humidity and pressure. The full constructor
 * hands the four shared fields to the base.
 */
package com.qs.movementdetect.model.process;

public class DetectProcessFaopasmoke extends ADetectProcessData {

    public int ltype;///<过程点类型
    public float la;///<过程光吸收系数
    public int erot;///<过程转速
    public float tem;///<检测温度
    public float hum;///<检测湿度
    public float atm;///<大气压
    public DetectProcessFaopasmoke(int did, String starttime, String stagetime, int seq, int ltype, float la, int erot, float tem, float hum, float atm) {
        super(did, starttime, stagetime, seq);
        this.ltype = ltype;
        this.la = la;
        this.erot = erot;
        this.tem = tem;
        this.hum = hum;
        this.atm = atm;
    }

    /**
     * Leaves every field at its default, zero or null, for filling in later.
     */
    public DetectProcessFaopasmoke() {
        super();
    }
}
