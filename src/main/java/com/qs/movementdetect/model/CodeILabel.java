/*
 * Code and label pair whose identity is the int code alone. equals ignores the label, hashCode is
 * the code itself, and toString returns the label, so an ArrayAdapter list shows the label.
 */
package com.qs.movementdetect.model;

/**
 * Base of the dictionary entries with an int code. Jackson reads and writes the fields code and
 * label; equality uses the code alone, and the label is what lists show.
 */
public class CodeILabel {
    public int code;
    public String label;

    public CodeILabel() {
    }

    public CodeILabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing runtime classes means an instance never equals an instance of a subclass. For
        // example, (3, "a") equals (3, "b"), but it does not equal a subclass instance with code
        // 3.
        if (obj == null || getClass() != obj.getClass()) return false;
        return code == ((CodeILabel) obj).code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
