/*
 * Stand-in for the platform's IOM out-parameter holder com.ralnoro.iom.SASIOMDefs.StringSeqHolder.
 */
package com.ralnoro.iom.SASIOMDefs;

public class StringSeqHolder {
    public String[] value;

    public StringSeqHolder() {
    }

    public StringSeqHolder(String[] value) {
        this.value = value;
    }
}
