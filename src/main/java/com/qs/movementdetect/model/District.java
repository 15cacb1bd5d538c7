/*
 * Plain holder for one district: its parent city's code, its own code and its name, all set once
 * by the constructor.
 */
package com.qs.movementdetect.model;

/**
 * A district of ProvinceParse's tree (a line citycode,code,name).
 */
public class District {
    public int citycode;
    public int code;
    public String name;

    public District(int citycode, int code, String name) {
        this.citycode = citycode;
        this.code = code;
        this.name = name;
    }
}
