/*
 * Stand-in for the platform's IOM error com.ralnoro.iom.SASIOMDefs.GenericError.
 */
package com.ralnoro.iom.SASIOMDefs;

public class GenericError extends Exception {
    public GenericError() {
    }

    public GenericError(String message) {
        super(message);
    }
}
