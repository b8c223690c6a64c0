package com.ralnoro.finance.fraud.transaction;

import com.ralnoro.finance.fraud.transaction.field.DynamicField;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.TenantDependentField;
import com.ralnoro.finance.fraud.transaction.field.TenantField;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodecs;
import com.ralnoro.finance.fraud.transaction.meta.SegmentUsage;
import com.ralnoro.finance.fraud.transaction.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.CheckForNull;

/** The structure of a message API. */
public class MessageAPI implements Comparable<MessageAPI>{ 
    /** The API version given by {@link SystemProperty#API_VERSION}. */
    private static final String DEFAULT_VERSION = SystemProperty.API_VERSION.value; 
    
    /** Returns the default message API. */
    public static MessageAPI getDefault() {
        // Resolved through the factory on every call, so callers get the shared instance for the
        // configured version.
        return getMessageAPI(DEFAULT_VERSION);
    }
    
    /** Returns the (shared) message API with the specified version. */
    public static MessageAPI getMessageAPI(String version) {
        return MessageApiFactory.getDefault().getMessageAPI(version);
    }
    
    /** Segment carrying a transaction id and variable-length data. */
    private static Segment yyy = new Segment(
            "99999999", SegmentType.YYY,
            new Field[] {
                    new Field(SegmentType.YYY, 0, "yyy_seg_id_version", FieldCodecs.get("Z8."), "99999999", true),
                    new Field(SegmentType.YYY, 8, "yyy_variable_data_length", FieldCodecs.get("L2."), "0", false),
                    new Field(SegmentType.YYY, 10, "yyy_transaction_id", FieldCodecs.get("L8."), null, false),
                    new DynamicField(SegmentType.YYY, "yyy_variable_data", 18)
            });
    
    /** Segment holding processing status flags. */
    private static Segment zzz = new Segment(
            "88888888", SegmentType.ZZZ,
            new Field[] {
                    new Field(SegmentType.ZZZ, 0, "zzz_seg_id_version", FieldCodecs.get("Z8."), "88888888", true),
                    new Field(SegmentType.ZZZ, 8, "zzz_sams_done", FieldCodecs.get("L1."), null, false),
                    new Field(SegmentType.ZZZ, 9, "zzz_xams_done", FieldCodecs.get("L1."), null, false),
                    new Field(SegmentType.ZZZ, 10, "zzz_insert_done", FieldCodecs.get("L1."), null, false)
            });
    
    /** The segments of this API indexed by their type's ordinal.*/
    private final Segment[] segmentsByType;
    /** The fields of the API in case-insensitive sorted order.*/
    private final Field[] fields;
    /** The field names of the API in in case-insensitive sorted order.*/
    private final String[] fieldNames;

    private final String versionString;
    
    static {
        // Evaluated only when assertions are enabled.
        assert Utils.allMethodsAreOverridden(TenantDependentField.class);
    }
    
    /**
     * The argument list is modified, so it must accept add(). Every API gets the same shared yyy
     * and zzz segments.
     */
    public MessageAPI(List<Segment> segments, String version) {
        versionString = version;
        segments.add(yyy);
        segments.add(zzz);
        // Index segments by type, so that they are quickly available by type.
        segmentsByType = new Segment[SegmentType.SEGMENT_TYPE_COUNT];
        // One slot per type, so a later segment of the same type replaces an earlier one. yyy and
        // zzz are added last and therefore always win. Types with no segment keep a null slot.
        for (Segment s : segments) {
            int ordinal = s.type.ordinal();
            segmentsByType[ordinal] = s;
        }
        
        // fieldNames and fields are parallel arrays in the same case-insensitive order, which
        // findField relies on for binary search.
        TreeMap<String, Field> map = constructFieldMap();
        fieldNames = map.keySet().toArray(new String[map.size()]);
        fields = map.values().toArray(new Field[map.size()]);
    }
    
    /**
     * A name with one tenant field maps to that field. A second field under the same name promotes
     * the value to an ArrayList. Only this method writes the map, so values are always one of
     * those two types. A null name is ignored.
     */
    private static void add(HashMap<String, Object> map, String nm, TenantField f) {
        if (nm != null) {
            Object o = map.get(nm);
            if (o == null)
                map.put(nm, f);
            else if (o instanceof TenantField) {
                // promote to a list
                ArrayList<TenantField> list = new ArrayList<TenantField>();
                list.add((TenantField) o);
                list.add(f);
                map.put(nm, list);
            }
            else
                ((ArrayList<TenantField>) o).add(f);
        }
    }
    
    /**
     * Names are case-insensitive, so "Foo" and "foo" are the same key. Segments are visited in
     * type-ordinal order. Tenant fields are collected separately, under both name and alias, and
     * merged at the end.
     */
    private TreeMap<String, Field> constructFieldMap() {
        HashMap<String, Object> tenantMap = new HashMap<String, Object>(1000);
        TreeMap<String, Field> rv = new TreeMap<String, Field>(String.CASE_INSENSITIVE_ORDER);
        for (Segment seg : segmentsByType) {
            if (seg instanceof TenantDependentSegment) {
                TenantDependentSegment tds = (TenantDependentSegment) seg;
                for (TenantSegment tseg : tds.tentantSegments) {
                    for (Field f : tseg.invariantFields) {
                        if (f instanceof TenantField) {
                            TenantField tf = (TenantField) f;
                            add(tenantMap, f.name, tf);
                            if (tf.alias != null)
                                add(tenantMap, tf.alias, tf);
                        }
                        else {
                            // A plain field may repeat across tenant segments only with identical
                            // type, offset, codec, initial value and locked flag.
                            Field prev = rv.put(f.name, f);
                            if (prev != null) { // The same field may appear in several tenant segments.
                                assert prev.segmentType == f.segmentType;
                                assert prev.offset == f.offset;
                                assert prev.codec == f.codec;
                                assert prev.initialValue == f.initialValue || prev.initialValue.equals(f.initialValue);
                                assert prev.locked == f.locked;
                            }
                        }
                    }
                    if (tseg.customFields != null) {
                        for (Field f : tseg.customFields) {
                            if (f instanceof TenantField) {
                                TenantField tf = (TenantField) f;
                                add(tenantMap, f.name, tf);
                                if (tf.alias != null)
                                    add(tenantMap, tf.alias, tf);
                            }
                            else {
                                Field prev = rv.put(f.name, f);
                                if (prev != null) { // The same field may appear in several tenant segments.
                                    assert prev.segmentType == f.segmentType;
                                    assert prev.offset == f.offset;
                                    assert prev.codec == f.codec;
                                    assert prev.initialValue == f.initialValue || prev.initialValue.equals(f.initialValue);
                                    assert prev.locked == f.locked;
                                }
                            }
                        }
                    }
                }
            }
            else if (seg != null) {
                // In ordinary segments every name and alias must be unique across the whole API.
                // With assertions off, a later duplicate replaces the earlier one.
                for (Field f : seg.invariantFields) {
                    Field prev = rv.put(f.name, f);
                    assert prev == null : prev;
                    if (f instanceof TenantField) {
                        TenantField tf = (TenantField) f;
                        if (tf.alias != null) {
                            prev = rv.put(tf.alias, f);
                            assert prev == null : prev;
                        }
                    }
                }
                if (seg.customFields != null) {
                    for (Field f : seg.customFields) {
                        Field prev = rv.put(f.name, f);
                        assert prev == null : prev;
                        if (f instanceof TenantField) {
                            TenantField tf = (TenantField) f;
                            if (tf.alias != null) {
                                prev = rv.put(tf.alias, f);
                                assert prev == null : prev;
                            }
                        }
                    }
                }
            }
        }
        
        // The merge runs after all segments, so a tenant entry replaces any plain field already
        // stored under the same name.
        for (Map.Entry<String, Object> e : tenantMap.entrySet()) {
            if (e.getValue() instanceof TenantField) {
                rv.put(e.getKey(), (TenantField) e.getValue());
            }
            else {
                // Needs to be sorted.
                TreeMap<String, TenantField> fmap = new TreeMap<String, TenantField>(String.CASE_INSENSITIVE_ORDER);
                // If two tenant fields list the same multi-org, the later one in the list takes
                // that key.
                for (TenantField f : (ArrayList<TenantField>) e.getValue()) {
                    for (String mo : f.multiOrgs) {
                        fmap.put(mo, f);
                    }
                }
                String[] mos = fmap.keySet().toArray(new String[fmap.size()]);
                TenantField[] fs = fmap.values().toArray(new TenantField[fmap.size()]);
                // mos and fs are parallel arrays sorted case-insensitively by multi-org name.
                rv.put(e.getKey(), new TenantDependentField(mos, fs));
            }
        }
        
        return rv;
    }
    
    /** Visits each segment of this api, calling repeatedly with the argument. */
    public void visitSegments(Segment.Visitor visitor, Transaction txn) {
        for (Segment s : segmentsByType) {
            if (s != null)
                visitor.visitSegment(s, txn);
        }
    }
    
    /** Returns the types of the message segments of this api that the rules of usage read: all but YYY and ZZZ. */
    public List<SegmentType> getMessageSegments(SegmentUsage usage) {
        List<SegmentType> rv = new ArrayList<SegmentType>();
        for (Segment s : segmentsByType) {
            if (s != null && s != yyy && s != zzz)
                rv.add(s.type);
        }
        return rv;
    }
    
    /** 
     * @return the {@link Segment} of the api with a specified type, or null.
     */
    @CheckForNull
    public Segment getSegment(SegmentType segType) {
        // Returns null when this API has no segment of that type.
        return segmentsByType[segType.ordinal()];
    }
    
    /** Returns the version string of this message API. */
    public String getVersionString() {
        return versionString;
    }
    
    /** 
     * @return the {@link Field} of this API with the specified name, or throw
     * {@link NoSuchFieldException}.
     */
    public Field getField(String fieldName) {
        Field rv = findField(fieldName);
        if (rv != null)
            return rv;
        throw new NoSuchFieldException(
                fieldName,
                getVersionString() + ": no such field: \"" + fieldName + "\"");
    }
    
    /** 
     * @return the {@link Field} of this API with the specified name, or null.
     */
    @CheckForNull
    public Field findField(String fieldName) {
        // Must use the same comparator as the TreeMap that built fieldNames. For example,
        // "SMH_RESP_REQ" finds "smh_resp_req".
        int x = Arrays.binarySearch(fieldNames, fieldName, String.CASE_INSENSITIVE_ORDER);
        return x >= 0 ? fields[x] : null;
    }
    
    @Override
    public String toString() {
        return versionString;
    }
    
    @Override
    public int compareTo(MessageAPI o) {
        // For versions in MessageApiFactory.normalize's two-digit form, string order equals
        // numeric order, e.g. "02.10.00" sorts after "02.09.05".
        return versionString.compareTo(o.versionString);
    }
    
    /** Parse a list of names into an array of the fields with those names. */
    public Field[] parseFieldList(String list) {
        String s = list.trim();
        // Splitting the empty string would yield a single empty name.
        if (s.isEmpty())
            return Field.EMPTY_FIELD_ARRAY;
        // Names are separated by a comma with optional surrounding whitespace, or by a run of
        // whitespace: "a, b  c" gives a, b, c. "a,,b" yields an empty name, which getField
        // rejects.
        String[] fieldNms = s.split("(\\s*,\\s*|\\s+)");
        int len = fieldNms.length;
        // Reached when the input is only commas: ",".split drops trailing empty strings and
        // returns a zero-length array.
        if (len == 0)
            return Field.EMPTY_FIELD_ARRAY;
        Field[] rv = new Field[len];
        for (int i = 0; i < len; i++) {
            // An unknown name throws, so no partial array is ever returned.
            rv[i] = getField(fieldNms[i]);
        }
        return rv;
    }
}
