/*
 * Code-and-label entry for emission standards, built by CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicEmissionStand extends CodeILabel {
    public DicEmissionStand() {
    }

    public DicEmissionStand(int code, String label) {
        super(code, label);
    }
}
