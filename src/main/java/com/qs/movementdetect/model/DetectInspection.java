/*
 * Inspection record exchanged as JSON, with its public fields bound directly by Jackson. Fields
 * marked WRITE_ONLY (OBD flag, status, withdraw status, photos, HTTP header and type label) are
 * read from input but omitted from output. Photos live in a private list that the getter creates
 * on demand.
 */
package com.qs.movementdetect.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class DetectInspection {
    public int id;
    public int detectfun;
    public String vin;
    public String out_check_signature;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public int obd;
    public double gpsx;
    public double gpsy;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public int status;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public int withdrawstatus;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private ArrayList<Picture> pics;//核查照片

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String httpheader;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String detect_type_label;//检测类别标签

    /**
     * Creates and stores an empty list on first call, so callers can add photos without a null
     * check. After setPics(null), the next getPics call creates a new list.
     */
    public ArrayList<Picture> getPics() {
        if (pics == null)
            pics = new ArrayList<>();
        return pics;
    }

    public DetectInspection setPics(ArrayList<Picture> pics) {
        this.pics = pics;
        return this;
    }
}
