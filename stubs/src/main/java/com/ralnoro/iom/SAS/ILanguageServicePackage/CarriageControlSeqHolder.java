/*
 * Stand-in for the platform's IOM out-parameter holder of log-line carriage controls.
 */
package com.ralnoro.iom.SAS.ILanguageServicePackage;

public class CarriageControlSeqHolder {
    public int[] value;

    public CarriageControlSeqHolder() {
    }
}
