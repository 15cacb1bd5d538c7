/*
 * Code-and-label entry for air intake types, built by CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicAirIntakeType extends CodeILabel {
    public DicAirIntakeType() {
    }

    public DicAirIntakeType(int code, String label) {
        super(code, label);
    }
}
