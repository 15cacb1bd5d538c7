/*
 * Pairs a count with a list of DetectBasic.VehBean results.
 */
package com.qs.movementdetect.model;

import java.util.ArrayList;

public class VehicleInfoList{

	public int count;
	public ArrayList<DetectBasic.VehBean> results;
}
