package com.ralnoro.finance.fraud.analysis.system;

/**
 * Holder for the enums below only; it has no state or behaviour of its own.
 */
public class SystemEnum {

    /** An enum to list the various known machine architectures. */
    public static enum Architecture { X86, X86_64 }
    
    /** An enum to list the various known operating systems. */
    public static enum OS { WINDOWS, UNIX, MAC_OS_X }

}
