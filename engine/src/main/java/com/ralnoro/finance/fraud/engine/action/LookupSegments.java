/*
 * Parses a comma-separated list of segment type names into an unmodifiable set at start, for
 * subclasses to use. The text is trimmed once in the constructor, so an empty or all-space string
 * gives an empty set.
 */
package com.ralnoro.finance.fraud.engine.action;

import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.action.Action;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

abstract class LookupSegments extends Action {

    private final String segments;
    protected Set<SegmentType> lookupSegments;
    public LookupSegments(String segments) {
        this.segments = segments.trim();
    }

    public void start(StartContext ctx) throws Exception {
        HashSet<SegmentType> lookupSegs = new HashSet<SegmentType>();
        if(segments.length() > 0) {
            String [] segs = segments.split(",");
            for(String seg : segs) {
                // Each name must match a SegmentType constant exactly, because entries are not
                // trimmed one by one: "A, B" fails on " B" with IllegalArgumentException.
                // Duplicate names collapse into one entry.
                lookupSegs.add(SegmentType.valueOf(seg));
            }
        }
        lookupSegments = Collections.unmodifiableSet(lookupSegs);
    }
}
