/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicMachineType extends CodeILabel{  
	public DicMachineType() {
		super();
	}
	public DicMachineType(int code, String label) {
		super(code, label);
	}  
}
