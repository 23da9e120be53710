/*
 * Holds an integer code and its text label, both set in the constructor and read only through
 * getters.
 */
package com.telnerex.mobile.edge.data;

public class CodeLabel {
    private int code;
    private String label;

    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }
}
