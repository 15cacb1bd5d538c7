/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicMethodType extends CodeILabel{  
	public DicMethodType() {
		super();
	}
	public DicMethodType(int code, String label) {
		super(code, label);
	}  
}
