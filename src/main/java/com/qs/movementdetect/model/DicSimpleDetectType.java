/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicSimpleDetectType extends CodeILabel{
	public DicSimpleDetectType() {
		super();
	}
	public DicSimpleDetectType(int code, String label) {
		super(code, label);
	}
}
