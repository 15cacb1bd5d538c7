/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicTransTypes extends CodeILabel{  
	public DicTransTypes() {
		super();
	}
	public DicTransTypes(int code, String label) {
		super(code, label);
	}  
}
