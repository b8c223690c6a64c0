/*
 * Maps each detail category to a list holding one segment whose acronym matches the constant's
 * name, while NAP requires none.
 */
package com.ralnoro.finserv.client.messaging.comptype;

import java.util.ArrayList;
import java.util.List;

public enum ActivityDetails2 {
    NAP(new String[]{}), // No Category

    DNA(new String[]{"DNA"}),
    DNP(new String[]{"DNP"}),
    DNC(new String[]{"DNC"}),
    DNU(new String[]{"DNU"}),
    DNR(new String[]{"DNR"}),

    DNS(new String[]{"DNS"}),

    DNO(new String[]{"DNO"}),
    DNX(new String[]{"DNX"}),
    DCB(new String[]{"DCB"}),
    DCC(new String[]{"DCC"}),
    DCQ(new String[]{"DCQ"}),
    DBA(new String[]{"DBA"}),
    DMX(new String[]{"DMX"}),

    /**
     * This semicolon ends the constant list so the field and constructor can follow; new constants
     * go above it.
     */
    ;
    private final List<String> requiredSegments = new ArrayList<String>();

    /**
     * Copies the array into the list in the given order; enum constructors are implicitly private.
     */
    ActivityDetails2(String[] requiredSegments) {
        for (String segmentAcronym : requiredSegments) {
            this.requiredSegments.add(segmentAcronym);
        }
    }

    /**
     * Returns the shared list itself, so changes made by a caller persist for every later caller.
     */
    public List<String> getRequiredSegments() {
        return this.requiredSegments;
    }
}
