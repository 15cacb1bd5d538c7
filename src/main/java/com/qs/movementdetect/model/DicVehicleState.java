/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicVehicleState extends CodeILabel{  
	public DicVehicleState() {
		super();
	}
	public DicVehicleState(int code, String label) {
		super(code, label);
	}  
}
