/*
 * Label entry whose code is a String, built on CodeSLabel.
 */
package com.qs.movementdetect.model;

public class DicVehicleType extends CodeSLabel{
	public DicVehicleType() {
		super();
	}
	public DicVehicleType(String code, String label) {
		super(code, label);
	}
}
