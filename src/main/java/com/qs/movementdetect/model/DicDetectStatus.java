/*
 * Code-and-label entry for detection statuses, built by CodeILabel.
 */
package com.qs.movementdetect.model;

public class DicDetectStatus extends CodeILabel {
    public DicDetectStatus() {
    }

    public DicDetectStatus(int code, String label) {
        super(code, label);
    }
}
