/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicUsingFieldType extends CodeILabel{  
	public DicUsingFieldType() {
		super();
	}
	public DicUsingFieldType(int code, String label) {
		super(code, label);
	}  
}
