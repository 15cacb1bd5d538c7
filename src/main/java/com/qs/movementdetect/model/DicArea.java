/*
 * Area dictionary entry whose equality depends only on areacode, with name, type and plate prefix
 * held as plain public fields.
 */
package com.qs.movementdetect.model;

public class DicArea {
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DicArea)) return false;
        DicArea other = (DicArea) obj;
        // Two entries with null codes count as equal, and a null code never matches a non-null
        // one. type, areaname and plateprenumber are ignored, so entries with the same code but
        // different names are equal.
        if (areacode == null && other.areacode == null) return true;
        if (areacode != null && other.areacode != null) return areacode.equals(other.areacode);
        return false;
    }

    public int type;
    public String areacode;
    public String areaname;
    public String plateprenumber;
}
