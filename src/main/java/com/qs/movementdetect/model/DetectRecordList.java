/*
 * One page of DetectRecord results with the total count and previous and next page references.
 */
package com.qs.movementdetect.model;

import java.util.ArrayList;

public class DetectRecordList {
    public String previous,next;
    public int count;
    public ArrayList<DetectRecord> results;
}
