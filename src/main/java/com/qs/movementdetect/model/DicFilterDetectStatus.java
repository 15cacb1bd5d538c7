/*
 * Code-and-label entry type; both constructors only hand their arguments to CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicFilterDetectStatus extends CodeILabel{  
	public DicFilterDetectStatus() {
		super();
	}
	public DicFilterDetectStatus(int code, String label) {
		super(code, label);
	}  
}
