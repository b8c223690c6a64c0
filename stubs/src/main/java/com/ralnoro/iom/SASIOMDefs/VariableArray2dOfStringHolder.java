/*
 * Stand-in for the platform's IOM out-parameter holder
 * com.ralnoro.iom.SASIOMDefs.VariableArray2dOfStringHolder (rows of strings).
 */
package com.ralnoro.iom.SASIOMDefs;

public class VariableArray2dOfStringHolder {
    public String[][] value;

    public VariableArray2dOfStringHolder() {
    }

    public VariableArray2dOfStringHolder(String[][] value) {
        this.value = value;
    }
}
