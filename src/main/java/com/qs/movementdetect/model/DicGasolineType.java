/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicGasolineType extends CodeILabel{  
	public DicGasolineType() {
		super();
	}
	public DicGasolineType(int code, String label) {
		super(code, label);
	}  
}
