/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicUserTypes extends CodeILabel{
	public DicUserTypes() {
		super();
	}
	public DicUserTypes(int code, String label) {
		super(code, label);
	}
}
