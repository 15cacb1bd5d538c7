/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicPowerTypes extends CodeILabel{  
	public DicPowerTypes() {
		super();
	}
	public DicPowerTypes(int code, String label) {
		super(code, label);
	}  
}
