/*
 * Plain holder for one city, with public fields set once by the constructor. Its list and map of
 * districts start empty and are returned as the live collections, so callers fill them directly.
 */
package com.qs.movementdetect.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A city of ProvinceParse's tree (a line provincecode,code,name,plateprenumber), with its
 * districts in read order and by code text.
 */
public class City {
    public int provincecode;
    public int code;
    public String name;
    public String plateprenumber;
    private List<District> districts = new ArrayList<>();
    /**
     * The map is keyed by String rather than by the int code. It is filled apart from the list, so
     * the two hold the same districts only if callers add each district to both.
     */
    private Map<String, District> districtsmap = new HashMap<>();

    public City(int provincecode, int code, String name, String plateprenumber) {
        this.provincecode = provincecode;
        this.code = code;
        this.name = name;
        this.plateprenumber = plateprenumber;
    }

    public List<District> getDistricts() {
        return districts;
    }

    public Map<String, District> getDistrictsmap() {
        return districtsmap;
    }
}
