/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicPlateColor extends CodeILabel{  
	public DicPlateColor() {
		super();
	}
	public DicPlateColor(int code, String label) {
		super(code, label);
	}  
}
