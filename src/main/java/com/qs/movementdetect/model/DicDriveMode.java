/*
 * Code-and-label entry for drive modes, built by CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicDriveMode extends CodeILabel {
    public DicDriveMode() {
    }

    public DicDriveMode(int code, String label) {
        super(code, label);
    }
}
