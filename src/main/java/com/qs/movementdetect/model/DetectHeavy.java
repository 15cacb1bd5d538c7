/*
 * Holds a heavy vehicle's check data. It inherits everything from DetectResultFaopasmoke and adds
 * a detection address, a did identifier, its own photo list and integer results for individual
 * after-treatment, OBD and urea-system checks. Each addition is a plain field with a getter and
 * setter, and no method reads one field to set another. Being Serializable lets it be serialized
 * as part of a DetectBasic, which holds one in its heavy field.
 */
package com.qs.movementdetect.model;

import com.qs.movementdetect.model.result.DetectResultFaopasmoke;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 重型车资料信息，以及核查项目结果信息
 */
public class DetectHeavy extends DetectResultFaopasmoke implements Serializable {
    private String detect_address;
    private int did;

    public String getDetect_address() {
        return detect_address;
    }

    public void setDetect_address(String detect_address) {
        this.detect_address = detect_address;
    }

    /**
     * Starts null and is never created by the getter, so readers must handle a missing list.
     */
    private ArrayList<Picture> pics;

    public ArrayList<Picture> getPics() {
        return pics;
    }

    /**
     * Returns this so the list can be set while building the object in one expression.
     */
    public DetectHeavy setPics(ArrayList<Picture> pics) {
        this.pics = pics;
        return this;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    /**
     * Each check result below is an int code. An unset field reads as zero, which cannot be told
     * apart from an explicit zero.
     */
    private int istwc;//是否TWC
    private int issensor;//是否尿素传感器
    private int iscut;//是否切断燃料供给
    private int aftertreatment_worn;//后处理装置是否封缺
    /**
     * This fueltype is separate from VehBean.fueltype in DetectBasic; no code here copies one to
     * the other.
     */
    private int fueltype;//燃料类型
    private int aftertreatment_check;//后处理装置欺诈
    private int obdcover;//OBD防护盖是否完好
    private int obdlightnormoal;//OBD显示灯是否检查正常
    private int sameinfo;//硫、氮氧化物传感器OBD信息是否一致
    private int datacorrect;//数据正确
    public int getIstwc() {
        return istwc;
    }

    public void setIstwc(int istwc) {
        this.istwc = istwc;
    }

    public int getIssensor() {
        return issensor;
    }

    public void setIssensor(int issensor) {
        this.issensor = issensor;
    }

    public int getIscut() {
        return iscut;
    }

    public void setIscut(int iscut) {
        this.iscut = iscut;
    }


    public int getAftertreatment_worn() {
        return aftertreatment_worn;
    }

    public void setAftertreatment_worn(int aftertreatment_worn) {
        this.aftertreatment_worn = aftertreatment_worn;
    }

    public int getFueltype() {
        return fueltype;
    }

    public void setFueltype(int fueltype) {
        this.fueltype = fueltype;
    }

    public int getAftertreatment_check() {
        return aftertreatment_check;
    }

    public void setAftertreatment_check(int aftertreatment_check) {
        this.aftertreatment_check = aftertreatment_check;
    }

    public int getObdcover() {
        return obdcover;
    }

    public void setObdcover(int obdcover) {
        this.obdcover = obdcover;
    }

    public int getObdlightnormoal() {
        return obdlightnormoal;
    }

    public void setObdlightnormoal(int obdlightnormoal) {
        this.obdlightnormoal = obdlightnormoal;
    }

    public int getSameinfo() {
        return sameinfo;
    }

    public void setSameinfo(int sameinfo) {
        this.sameinfo = sameinfo;
    }

    public int getDatacorrect() {
        return datacorrect;
    }

    public void setDatacorrect(int datacorrect) {
        this.datacorrect = datacorrect;
    }


    public int getUreacan() {
        return ureacan;
    }

    public void setUreacan(int ureacan) {
        this.ureacan = ureacan;
    }

    public int getTempsensor() {
        return tempsensor;
    }

    public void setTempsensor(int tempsensor) {
        this.tempsensor = tempsensor;
    }

    public int getNosensor() {
        return nosensor;
    }

    public void setNosensor(int nosensor) {
        this.nosensor = nosensor;
    }

    public int getUreapipe() {
        return ureapipe;
    }

    public void setUreapipe(int ureapipe) {
        this.ureapipe = ureapipe;
    }

    public int getUreavalve() {
        return ureavalve;
    }

    public void setUreavalve(int ureavalve) {
        this.ureavalve = ureavalve;
    }

    /**
     * Urea-system and sensor results, declared after their accessors; they use the same int-code
     * convention as the checks above.
     */
    private int ureacan;//尿素箱
    private int tempsensor;//温度
    private int nosensor;//检查确认氮氧化物传感器
    private int ureapipe;//尿素管路
    private int ureavalve;//尿素阀
}
