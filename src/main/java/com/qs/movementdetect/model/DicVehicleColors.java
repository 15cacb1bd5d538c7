/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicVehicleColors extends CodeILabel{  
	public DicVehicleColors() {
		super();
	}
	public DicVehicleColors(int code, String label) {
		super(code, label);
	}  
}
