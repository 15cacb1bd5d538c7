/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicFuelTypes extends CodeILabel{  
	public DicFuelTypes() {
		super();
	}
	public DicFuelTypes(int code, String label) {
		super(code, label);
	}  
}
