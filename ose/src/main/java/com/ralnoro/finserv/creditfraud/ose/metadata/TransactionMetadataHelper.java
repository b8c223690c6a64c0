/*
 * Turns transaction metadata (multi-org definitions, segments and their fields) into lists of text
 * lines, mainly for logging. toStrings puts org lines first, then segment lines, then field lines
 * into one list, and infoStrings writes such a list to a log4j Logger. The segment and field walks
 * visit sort-order slots from 0 up to getMaxSegSortOrder, skip empty slots, and open MO- or
 * CO-versioned segments into their sub-segments.
 */
package com.ralnoro.finserv.creditfraud.ose.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class TransactionMetadataHelper implements TransactionConstants {

    public TransactionMetadataHelper() {
        super();
    }

    /**
     * Returns the org list itself with segment and field lines appended, so the order is orgs,
     * segments, fields. Passing false for versionedOnly lists every segment with its stubs and
     * parent line.
     */
    public static List<String> toStrings(TransactionMetadata metadata) {

        List<String> orgs     = toOrgStrings(metadata, false);
        List<String> segs     = toSegStrings(metadata, false, false);
        List<String> fields   = toFieldStrings(metadata, false);

        orgs.addAll(segs);
        orgs.addAll(fields);

        return orgs;

    }

    /**
     * Logs at info level in list order; an empty list logs nothing.
     */
    public static void infoStrings(List<String> slist, Logger logger) {

        Iterator<String> iter = slist.iterator();
        String s = null;

        while(iter.hasNext()) {
            s = iter.next();
            logger.info(s);
        }

    }

    /**
     * Lists the segment's own fields first, then the fields of each MO sub-segment, then those of
     * each CO sub-segment. A segment flagged both ways contributes both groups, unlike
     * toSegStrings, which picks one. Stub sub-segments are not skipped here.
     */
    public static List<String> toFieldStrings(SegmentDefinition segDef, boolean showNames) {

        List<String> list = new ArrayList<String>();

        Iterator<FieldDefinition> fiter = segDef.getFieldIterator();

        FieldDefinition field = null;

        while(fiter.hasNext()) {
            field = fiter.next();
            list.add(field.toString(showNames));
        }

        SegmentDefinition seg = null;

        //
        // Dont handle nested MO and CO segments for now
        //

        if (segDef.isMoVersioned()) {
            Iterator<SegmentDefinition> iter = segDef.getMoSegmentIterator();
            while (iter.hasNext()) {
                seg  = iter.next();
                fiter = seg.getFieldIterator();
                while(fiter.hasNext()) {
                    list.add(fiter.next().toString(showNames));
                }
            }
        }

        if (segDef.isCoVersioned()) {
            Iterator<SegmentDefinition> iter = segDef.getCoSegmentIterator();
            while (iter.hasNext()) {
                seg  = iter.next();
                fiter = seg.getFieldIterator();
                while(fiter.hasNext()) {
                    list.add(fiter.next().toString(showNames));
                }
            }
        }

        return list;
    }

    /**
     * Walks slots by index, so output follows sort order. For example, with a maximum of 3 and
     * segments only in slots 0 and 2, slot 0's fields come before slot 2's and slot 1 is passed
     * over.
     */
    public static List<String> toFieldStrings(TransactionMetadata metadata, boolean showNames) {

        List<String> list = new ArrayList<String>();

        // segment list is in segment def sorted order

        for(int i=0; i<metadata.getMaxSegSortOrder(); i++) {
            SegmentDefinition seg = metadata.getSegment(i);
            if (seg != null) {
                List<String> ss = toFieldStrings(seg, showNames);
                list.addAll(ss);
            }
        }

        return list;

    }

    /**
     * One line per org, in the order the metadata's iterator gives.
     */
    public static List<String> toOrgStrings(TransactionMetadata metadata, boolean showNames) {

        List<String> list = new ArrayList<String>();
        Iterator<MultiOrgDefinition> iter = metadata.getOrgIterator();
        MultiOrgDefinition org = null;

        while(iter.hasNext()) {
            org = iter.next();
            list.add(org.toString(showNames));
        }

        return list;

    }

    /**
     * MO versioning wins over CO because of the else-if. With showStubs true, the parent line
     * comes first and then every sub-segment. With false, the parent is left out and stub
     * sub-segments are skipped. An unversioned segment always yields just its own line.
     */
    public static List<String> toSegStrings(SegmentDefinition segDef, boolean showNames, Boolean showStubs) {

        List<String> list = new ArrayList<String>();

        if (segDef.isMoVersioned()) {
            if (showStubs)
                list.add(segDef.toString(showNames));

            Iterator<SegmentDefinition> iter = segDef.getMoSegmentIterator();
            while (iter.hasNext()) {
                SegmentDefinition seg  = iter.next();
                if (seg.isStub() && !showStubs) continue;
                list.add(seg.toString(showNames));
            }

        } else if (segDef.isCoVersioned()) {
            if (showStubs)
                list.add(segDef.toString(showNames));

            Iterator<SegmentDefinition> iter = segDef.getCoSegmentIterator();
            while (iter.hasNext()) {
                SegmentDefinition seg  = iter.next();
                if (seg.isStub() && !showStubs) continue;
                list.add(seg.toString(showNames));
            }

        } else {
            list.add(segDef.toString(showNames));
        }

        return list;

    }

    /**
     * Defaults showStubs to true, so the parent line and stub sub-segments are included.
     */
    public static List<String> toSegStrings(SegmentDefinition segDef, boolean showNames) {

        return toSegStrings(segDef, showNames, true);

    }

    /**
     * The capacity is only a size hint. With versionedOnly true, only versioned segments that have
     * at least one non-stub are kept, listed without stubs or a parent line. Otherwise each
     * present segment is listed in full.
     */
    public static List<String> toSegStrings(TransactionMetadata metadata, boolean showNames, boolean versionedOnly) {

        List<String> list = new ArrayList<String>(metadata.getMaxSegSortOrder());

     // segment list is in segment def sorted order

        for(int i=0; i<metadata.getMaxSegSortOrder(); i++) {
            SegmentDefinition seg = metadata.getSegment(i);
            if (seg != null && (!versionedOnly || seg.isVersionedSegment())) {
                if (versionedOnly) {
                    if (seg.hasAnyNonStub()) {
                        List<String> ss = toSegStrings(seg, showNames, false);
                        list.addAll(ss);
                    }
                } else {
                    List<String> ss = toSegStrings(seg, showNames, true);
                    list.addAll(ss);
                }
            }
        }

        return list;

    }

}
