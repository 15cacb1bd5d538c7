/*
 * Same contract as CodeILabel but with a String code and no shared base type. Two instances with
 * equal codes are equal whatever their labels, and toString gives the label.
 */
package com.qs.movementdetect.model;

import java.util.Objects;

/**
 * CodeILabel with a String code: Jackson reads and writes the fields code and label; equality
 * uses the code alone, and the label is what lists show.
 */
public class CodeSLabel {
    public String code;
    public String label;

    public CodeSLabel() {
    }

    public CodeSLabel(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // Objects.equals counts two null codes as equal, and Objects.hashCode gives 0 for a null
        // code, so null-coded entries still work as map keys.
        return Objects.equals(code, ((CodeSLabel) obj).code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    @Override
    public String toString() {
        return label;
    }
}
