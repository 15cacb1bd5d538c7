/*
 * Code-and-label entry for detection types, built by CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicDetectTypes extends CodeILabel {
    public DicDetectTypes() {
    }

    public DicDetectTypes(int code, String label) {
        super(code, label);
    }
}
