/*
 * Stand-in for the platform's IOM out-parameter holder of log-line types.
 */
package com.ralnoro.iom.SAS.ILanguageServicePackage;

public class LineTypeSeqHolder {
    public int[] value;

    public LineTypeSeqHolder() {
    }
}
