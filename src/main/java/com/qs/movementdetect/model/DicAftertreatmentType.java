/*
 * Code-and-label entry for after-treatment types, built entirely by CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicAftertreatmentType extends CodeILabel {
    public DicAftertreatmentType() {
    }

    public DicAftertreatmentType(int code, String label) {
        super(code, label);
    }
}
