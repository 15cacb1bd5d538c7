/*
 * Holds vehicle search filters and turns them into a parameter map in map(). Fields left at their
 * unset value are not added.
 */
package com.qs.movementdetect.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class Condition {

    public String platenumber;
    public String veh__vin;
    public int veh__platetype = -1;
    public int simple_detecttype = -1;
    public int platecolor = -1;
    public int status;
    public int limit;
    public int offset;

    public Map<String,Object> map(){
        Map<String,Object> data = new HashMap<>();

        // Plate and VIN are joined into one "search" value with a comma only between them. "A1"
        // and "V9" give "A1,V9", and just "V9" gives "V9".
        StringBuilder searchKey = new StringBuilder();
        if(!TextUtils.isEmpty(platenumber)) {
            if (searchKey.length() > 0) searchKey.append(",");
            searchKey.append(platenumber);
        }

        if(!TextUtils.isEmpty(veh__vin)) {
            if (searchKey.length() > 0) searchKey.append(",");
            searchKey.append(veh__vin);
        }
        if(searchKey.length() > 0) {
            data.put("search", searchKey.toString());
        }

        // These three use -1 as unset, so 0 is still sent. status, limit and offset are sent only
        // when they are positive. platecolor goes out under the key veh__platecolor.
        if(veh__platetype > -1) data.put("veh__platetype",veh__platetype);
        if(platecolor > -1) data.put("veh__platecolor",platecolor);
        if(simple_detecttype > -1) data.put("simple_detecttype",simple_detecttype);
        if(status > 0) data.put("status",status);


        if(limit>0) data.put("limit",limit);
        if(offset>0) data.put("offset",offset);

        return data;
    }
}
