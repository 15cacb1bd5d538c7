/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicFuelFrom extends CodeILabel{  
	public DicFuelFrom() {
		super();
	}
	public DicFuelFrom(int code, String label) {
		super(code, label);
	}  
}
