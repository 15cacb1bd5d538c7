/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicVehcileUsage extends CodeILabel{
	public DicVehcileUsage() {
		super();
	}
	public DicVehcileUsage(int code, String label) {
		super(code, label);
	}
}
