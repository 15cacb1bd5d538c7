/*
 * Plain holder for a province's name and code. Its list and String-keyed map of cities start empty
 * and are returned as the live collections for callers to fill.
 */
package com.qs.movementdetect.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A province of ProvinceParse's tree, with its cities in read order and by code text.
 */
public class Province {
    public String name;
    public int code;
    private List<City> cities = new ArrayList<>();
    private Map<String, City> citiesmap = new HashMap<>();

    public Province(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public List<City> getCities() {
        return cities;
    }

    public Map<String, City> getCitiesmap() {
        return citiesmap;
    }
}
