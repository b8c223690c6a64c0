/*
 * Builds a message API description by reading segment and field definitions from a relational
 * database over JDBC, then repairing and expanding them in memory. read() opens one connection,
 * loads segments keyed by database id, attaches field rows to them by segment id and reads the API
 * version property. When segments name more than one tenant, it attaches tenant member lists and
 * drops tenant segments without a positive build id, then closes the connection. fixup then runs a
 * fixed sequence over the resulting Api: missing segments are synthesized, ## templates are
 * replicated, derived initial values are filled, aliases are derived and fields normalized.
 */
package com.ralnoro.finance.fraud.transaction;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

public class SorMessageApiReader extends MessageApiReader {
    
    /**
     * Passed unchanged to DriverManager in connect(); the protected constructors leave it, jdbcUrl
     * and schema null.
     */
    private final Properties properties;
    private final String jdbcUrl;
    private final String schema;
    private final boolean addendum;
    /**
     * Not final because only the two-flag constructor sets it, after delegating to the main
     * constructor.
     */
    private boolean apiMode=false;
    
    public SorMessageApiReader(String jdbcUrl,  String schema, Properties properties,
            boolean addendumMode) {
        this.jdbcUrl=jdbcUrl;
        this.properties=properties;
        this.schema=schema;
        this.addendum=addendumMode;
    }

    protected SorMessageApiReader() {
        this(null, null, null, true);
    }

    /** In apiMode the pound-pound segments are neither replicated nor expanded. */
    protected SorMessageApiReader(boolean addendumMode, boolean apiMode) {
        this(null, null, null, addendumMode);
        this.apiMode = apiMode;
    }

    /**
     * Left-joins the org table so segments without a tenant still appear, and returns them keyed
     * by SEGMENT_ID. In addendum mode LIKE 'V__' keeps acronyms of V plus exactly two characters,
     * so both V01 and V## pass. Each name is also registered with SegmentType.addDynamicSegment.
     */
    HashMap<Integer, Segment> selectSegments(Connection cnxn) throws SQLException {
        StringBuilder sb=new StringBuilder();
        sb.append("select ");
        sb.append("SEGMENT_ID as ID, ");
        sb.append("SEGMENT_ACRONYM as NAME, ");
        sb.append("SEGMENT_ID_VERSION as VERSION, ");
        sb.append("SEGMENT_DESC as LABEL, ");
        sb.append("MULTI_ORG_NAME as TENANT_MULTI_ORG, ");
        sb.append("BUILD_ID, ");
        sb.append("SEGMENT_PREFIX_CHAR as FIELD_ALIAS_PREFIX, ");
        sb.append("SEGMENT_CONSORT_IO_TYPE as CONSORT, ");
        sb.append("SEGMENT_OSE_IO_TYPE as RULES, ");
        sb.append("SEGMENT_TDR_IO_TYPE as TDR, ");
        sb.append("SEGMENT_USC_IO_TYPE as ODE ");
        sb.append("from ").append("FCM_SEGMENT_DEFINITION s ");
        sb.append("left join FCM_MULTI_ORG m ");
        sb.append("on s.TENANT_MULTI_ORG_ID=m.MULTI_ORG_ID ");
        if(addendum) {
            sb.append("where s.LOGICAL_DEL_IND='0' ");
            sb.append("and (s.SEGMENT_ACRONYM like 'V__' ");
            sb.append("or s.SEGMENT_ACRONYM like 'I__' ");
            sb.append("or s.SEGMENT_ACRONYM like 'O__') ");
        } else {
            sb.append("where s.TENANT_MULTI_ORG_ID is null ");
        }
        String sql=sb.toString();
        if(logger.isDebugEnabled()) {
            logger.debug(sql);
        }
        HashMap<Integer, Segment> segments=new HashMap<>();
        try(PreparedStatement stmt=cnxn.prepareStatement(sql);
                ResultSet rs=stmt.executeQuery();) {
            while(rs.next()) {
                String segmentName = getString(rs, "NAME");
                Segment seg=new Segment(segmentName);
                segments.put(rs.getInt("ID"), seg);
                seg.id=getString(rs, "VERSION");
                seg.label=getString(rs, "LABEL");
                seg.tenant=getString(rs, "TENANT_MULTI_ORG");
                // A NULL BUILD_ID reads as 0; selectFields later raises it to the largest build id
                // among the segment's field rows.
                seg.buildId=rs.getInt("BUILD_ID");
                // Read without getString so a NULL prefix stays null, which deriveFieldAliases
                // uses to skip the segment.
                seg.fieldAliasPrefix=rs.getString("FIELD_ALIAS_PREFIX");
                
                seg.setUsage(Consumer.Consortium, usage(rs, "CONSORT"));
                seg.setUsage(Consumer.OSE, usage(rs, "RULES"));
                seg.setUsage(Consumer.TDR, usage(rs, "TDR"));
                seg.setUsage(Consumer.ODE, usage(rs, "ODE"));

                SegmentType.addDynamicSegment(segmentName);
            }
        }
        return segments;
    }
    
    /**
     * A null or blank column gives null; any other trimmed text must be an exact ConsumerType
     * constant name, or valueOf throws IllegalArgumentException and the whole read fails.
     */
    private static ConsumerType usage(ResultSet rs, String col) throws SQLException {
        String s=rs.getString(col);
        if(s==null) {
            return null;
        } else {
            s=s.trim();
            if(s.isEmpty()) {
                return null;
            } else {
                return ConsumerType.valueOf(s);
            }
        }
    }
    
    /**
     * Self-joins the org table to map each tenant org name to the names of the non-deleted orgs
     * under it; rows (A, T) and (B, T) give T -> [A, B]. Lists are collected first and turned into
     * arrays at the end.
     */
    private HashMap<String, String[]> getTenantMembers(Connection cnxn) throws SQLException {
        StringBuilder sb=new StringBuilder();
        sb.append("SELECT ");
        sb.append("a.multi_org_name AS name, ");
        sb.append("b.multi_org_name AS tenant ");
        sb.append("FROM fcm_multi_org a ");
        sb.append("JOIN fcm_multi_org b ");
        sb.append("ON a.tenant_multi_org_id = b.multi_org_id ");
        sb.append("WHERE a.logical_del_ind='0' ");
        sb.append("AND   b.logical_del_ind='0'");
        String sql=sb.toString();
        if(logger.isDebugEnabled()) {
            logger.debug(sql);
        }
        
        HashMap<String, List<String>> map=new HashMap<>();
        try(PreparedStatement stmt=cnxn.prepareStatement(sql);
                ResultSet rs=stmt.executeQuery();) {
            while(rs.next()) {
                String nm=getString(rs, "name");
                String tenant=getString(rs, "tenant");
                
                List<String> mbrs=map.get(tenant);
                if(mbrs==null) {
                    mbrs=new ArrayList<>();
                    map.put(tenant, mbrs);
                }
                mbrs.add(nm);
            }
        }
        
        HashMap<String, String[]> result=new HashMap<>(map.size());
        for(Map.Entry<String, List<String>> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
        return result;
    }
    
    /**
     * Attaches field rows to the segments loaded by selectSegments, matched by segment id; rows
     * come in ascending starting position, so each segment's field list ends up in offset order.
     * Zero-length fields are excluded. In addendum mode only fields with a begin build and no end
     * build are returned, except that the three ## templates return all their rows.
     */
    void selectFields(HashMap<Integer, Segment> segsById, Connection cnxn) throws SQLException {
        StringBuilder sb=new StringBuilder();
        sb.append("SELECT ");
        sb.append("begin_build_id AS build_id, ");
        sb.append("end_build_id AS end_build_id, ");
        sb.append("ex_sas_value AS example_val, ");
        sb.append("field_businessname AS label, ");
        sb.append("field_desc, ");
        sb.append("field_initial_value AS initial_val, ");
        sb.append("field_name AS name, ");
        // Quoted because OFFSET is reserved in many SQL dialects; readField reads it back as
        // OFFSET, and JDBC matches column labels case-insensitively.
        sb.append("field_starting_pos AS \"offset\", ");
        sb.append("masking_type, ");
        sb.append("sas_ags_bin_informat_ind AS bin, ");
        sb.append("sas_format AS format, ");
        sb.append("f.segment_id, ");
        sb.append("field_rule_accessible_ind, ");
        sb.append("variable_type ");
        sb.append("FROM fcm_field_definition f, fcm_segment_definition s ");
        sb.append("WHERE s.segment_id = f.segment_id ");
        sb.append("AND f.logical_del_ind='0' ");
        sb.append("AND field_length <> 0 ");
        if(addendum) {
            sb.append("AND s.logical_del_ind='0' ");
            sb.append("AND ((f.begin_build_id IS NOT NULL ");
            sb.append("AND f.end_build_id IS NULL) ");
            sb.append("OR s.SEGMENT_ACRONYM='I##' ");
            sb.append("OR s.SEGMENT_ACRONYM='O##' ");
            sb.append("OR s.SEGMENT_ACRONYM='V##') ");
        } else {
            sb.append("AND s.TENANT_MULTI_ORG_ID IS NULL ");
        }
        sb.append("ORDER BY field_starting_pos ");
        String sql=sb.toString();
        if(logger.isDebugEnabled()) {
            logger.debug(sql);
        }
        try(PreparedStatement stmt=cnxn.prepareStatement(sql);
            ResultSet rs=stmt.executeQuery();) {
            while(rs.next()) {
                int segId=rs.getInt("SEGMENT_ID");
                Segment seg=segsById.get(segId);
                // A row whose segment was not loaded, for example one filtered out by the segment
                // query, is logged and skipped.
                if(seg==null) {
                    logger.error("segId="+segId+" not found "+rs.getString("name"));
                    continue;
                }
                // getInt returns 0 for NULL, so wasNull separates an open field from one ended at
                // build 0. Open fields are kept and raise the segment's build id to their begin
                // build; ended fields are dropped but their end build still raises it. Example:
                // buildId 0, an open field begun at 5 and an ended one with end 7 give buildId 7.
                int endBuildId=rs.getInt("end_build_id");
                if(rs.wasNull()) {
                    Field f=readField(rs);
                    f.seg=seg;
                    seg.fields.add(f);

                    seg.buildId=Math.max(seg.buildId, f.buildId);
                } else {
                    seg.buildId=Math.max(seg.buildId, endBuildId);
                }
            }
        }
    }
    
    /**
     * For each template (I## only, or I##, O## and V## in addendum mode), prepends copies of its
     * fields to every directly following segment with the same letter and two digits;
     * Field.replace receives the digits, for example "01" for I01. The inner scan stops at the
     * first non-matching name, so it relies on byNameAndTenant placing I## just before I01, I02
     * and so on. Templates are left out of the result, as is any other segment with no fields.
     */
    private static ArrayList<Segment> fixupPoundPoundSegments(
            List<Segment> segs, boolean addendum) {
        Collections.sort(segs, Segment.byNameAndTenant);
        ArrayList<Segment> result=new ArrayList<>(segs.size());
        String matchString=addendum ? "[IOV]##" : "[I]##";
        for(int i=0, count=segs.size(); i<count; i++) {
            Segment seg=segs.get(i);
            if(seg.name.matches(matchString)) {
                for(int j=i+1; j<count && segs.get(j).name.matches(seg.name.substring(0, 1)+"\\d{2}"); j++) {
                    Segment ssSeg=segs.get(j);
                    String n=ssSeg.name;
                    String r=n.substring(1);
                    ArrayList<Field> replicas=new ArrayList<>(seg.fields.size());
                    for(Field f : seg.fields) {
                        replicas.add(f.replace(ssSeg, r));
                    }
                    // Inserted at index 0, ahead of the segment's own fields.
                    ssSeg.fields.addAll(0, replicas);
                }
            } else if(!seg.fields.isEmpty()) {
                result.add(seg);
            }
        }
        return result;
    }
    
    /**
     * Expects each segment's first field to be its _seg_id_version field, which the asserts check
     * only when assertions are enabled, and fills an empty initial value with the segment id;
     * get(0) needs at least one field.
     */
    private static void fixupSegmentIdFieldInitialValue(List<Segment> segs) {
        for(Segment seg : segs) {
            Field f=seg.fields.get(0);
            assert f.name.endsWith("_seg_id_version");
            if(f.initialValue==null || f.initialValue.isEmpty()) {
                assert seg.id!=null && !seg.id.isEmpty();
                f.initialValue=seg.id;
            } else {
                assert f.initialValue.equals(seg.id): f;
            }
        }
    }
    
    /** Sets the _build_num field's initial value to the segment's build id. */
    private static void fixupBuildIdFieldInitialValue(List<Segment> segs) {
        for(Segment seg : segs) {
            if(seg.name.matches("[IOVZ]\\d\\d")) {
                Field buildNum=null;
                for(Field f : seg.fields) {
                    // Length 13 means a three-character prefix before "_build_num", as in
                    // "v01_build_num".
                    if(f.name.length()==13 && f.name.endsWith("_build_num")) {
                        buildNum = f;
                        break;
                    }
                }
                if(buildNum!=null) {
                    // seg.buildId is the maximum computed in selectFields, so a V01 with field
                    // builds 5 and 7 gets "7".
                    buildNum.initialValue=Integer.toString(seg.buildId);
                }
            }
        }
    }
    
    /**
     * Sets the _variable_data_length field of numbered I, O, V and Z segments to the byte span
     * from the end of the field just before the first payload field to the end of the last field.
     * It depends on fields being in offset order.
     */
    private static void fixupVariableDataLengthFieldInitialValue(List<Segment> segs) {
        for(Segment seg : segs) {
            if(seg.name.matches("[IOVZ]\\d\\d")) {
                Field variableDataLength=null;
                for(Field f : seg.fields) {
                    if(f.name.endsWith("_variable_data_length")) {
                        variableDataLength = f;
                        break;
                    }
                }
                if(variableDataLength!=null) {
                    for(int i=0; i<seg.fields.size(); i++) {
                        // Qualified because the unqualified Field in this class is a different
                        // type.
                        if(com.ralnoro.finance.fraud.transaction.field.Field.payloadFieldNamePattern.matcher(seg.fields.get(i).name).matches()) {
                            Field lastInvariant=seg.fields.get(i-1);
                            Field last=seg.fields.get(seg.fields.size()-1);
                            // Example: the field before the payload at offset 117 with length 8
                            // ends at 125 and the last field at 200 with length 40 ends at 240,
                            // giving 240 - 125 = 115.
                            int len=last.offset+last.length()-lastInvariant.offset-lastInvariant.length();
                            variableDataLength.initialValue=Integer.toString(len);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a new connection for each call; read() calls it once and always hands the result to
     * close().
     */
    protected Connection connect() throws SQLException {
        Connection connection=DriverManager.getConnection(jdbcUrl, properties);
        return connection;
    }
    
    protected void close(Connection cnxn) throws SQLException {
        cnxn.close();
    }
    
    /**
     * Returns true as soon as a non-empty tenant differs from the first non-empty tenant seen.
     * Tenants "", "A", "A", "B" give true at "B"; "", "A", "A" give false.
     */
    private static boolean isMultiTenant(Collection<Segment> segments) {
        String first="";
        for(Segment seg : segments) {
            if(seg.tenant!=null && !seg.tenant.isEmpty()) {
                if(!first.equals(seg.tenant) && first!="") {
                    return true;
                } else {
                    first=seg.tenant;
                }
            }
        }
        return false;
    }
    
    /**
     * The connection is closed in finally even when a query throws. The Api is built and fixed up
     * after closing, so the fixup steps use only in-memory data. The result is stored in the
     * inherited api field before fixup runs, because fixup's final loop reads that field.
     */
    @Override
    public Api read() throws SQLException, NamingException {
        HashMap<Integer, Segment> segsById;
        String v;
        boolean multiTenant;
        Connection cnxn=connect();
        try {
            segsById=selectSegments(cnxn);
            selectFields(segsById, cnxn);
            v=selectApiVersionProperty(cnxn);
            multiTenant=isMultiTenant(segsById.values());

            if(multiTenant) {
                HashMap<String, String[]> tenantMbrs=getTenantMembers(cnxn);
                Iterator<Map.Entry<Integer, Segment>> entryIter=segsById.entrySet().iterator();
                while(entryIter.hasNext()) {
                    Map.Entry<Integer, Segment> entry=entryIter.next();
                    Segment seg=entry.getValue();
                    // getString maps a NULL tenant to "", so every segment loaded from the
                    // database reaches this branch and the build-id check below.
                    if(seg.tenant!=null) {
                        seg.multiOrgs=tenantMbrs.get(seg.tenant);
    
                        // A build id of zero or less means no field row, open or ended, raised it;
                        // such tenant segments are dropped, but the three ## templates are kept
                        // for replication.
                        if(seg.buildId<=0 && 
                                !seg.name.equals("V##") && 
                                !seg.name.equals("I##") &&
                                !seg.name.equals("O##")) {
                            entryIter.remove();
                        }
                    }
                }
            }
        } finally {
            close(cnxn);
        }
        
        api=new Api(v, dateTime, new ArrayList<Segment>(segsById.values()), multiTenant);
        fixup(api);
        return api;
    }

    /**
     * Synthesis runs first so created segments go through every later step. Replication precedes
     * the build-number and variable-length steps so copied fields are set there. Segment ids are
     * filled after expand so its output is covered too.
     */
    private void fixup(Api rv) {
        if(!addendum) {
            fixupMissingZSegment(rv.segments);
            fixupMissingVSegment(rv.segments);
            fixupMissingLSegment(rv.segments);
        }
        if(!apiMode) {
            rv.segments=fixupPoundPoundSegments(rv.segments, addendum);
        }
        fixupBuildIdFieldInitialValue(rv.segments);
        fixupVariableDataLengthFieldInitialValue(rv.segments);
        if(!apiMode) {
            rv.segments=expand(rv.segments);
        }
        fixupSegmentIdFieldInitialValue(rv.segments);
        deriveFieldAliases(rv.segments);

        // Derive the locked flag and normalize binary flag and type of every field.
        for(Segment seg : api.segments) {
            for(Field f : seg.fields) {
                f.deriveLockedFlag();
                f.fixupBinaryFlag();
                f.fixupType();
            }
        }
    }
    
    /**
     * With prefix X, a label "_X_amt" moves to alias and the label becomes "". Segments with a
     * null prefix are skipped.
     */
    private static void deriveFieldAliases(List<Segment> segs) {
        for(Segment seg : segs) {
            if(seg.fieldAliasPrefix==null) {
                continue;
            }
            String prefix="_"+seg.fieldAliasPrefix+"_";
            for(Field f : seg.fields) {
                if(f.label.startsWith(prefix) && !f.label.matches("\\s")) {
                    f.alias=f.label;
                    f.label="";
                }
            }
        }
    }
    
    /**
     * Appends a field to seg typed Text when the format starts with $ and Numeric otherwise; other
     * properties keep Field's defaults.
     */
    private static Field newField(Segment seg, String nm, int offset, String format) {
        Field field=new Field();
        field.name=nm;
        field.offset=offset;
        field.format=format;
        field.type=format.startsWith("$") ? "Text" : "Numeric";
        field.seg=seg;
        seg.fields.add(field);
        return field;
    }

    /**
     * Returns at once if any numbered Z segment exists. Otherwise it reuses a loaded Z## or
     * creates one used by ODE, and gives it the standard header fields if it has none. Offsets are
     * laid out back to back, each being the previous offset plus the previous width, for example 8
     * + 100 = 108.
     */
    private static void fixupMissingZSegment(List<Segment> segs) {
        Segment zseg=null;
        for(Segment seg : segs) {
            if(seg.name.matches("Z\\d\\d")) {
                return;
            } else if(seg.name.matches("Z##")) {
                zseg=seg;
            }
        }
        if(zseg==null) {
            zseg=new Segment("Z##");
            zseg.id="1101##01";
            zseg.setUsage(Consumer.ODE, ConsumerType.u);
            segs.add(zseg);
        }
        if(zseg.fields.isEmpty()) {
            newField(zseg, "z##_seg_id_version", 0, "$CHAR8.");
            newField(zseg, "z##_lookup_key", 8, "$CHAR100.");
            newField(zseg, "z##_persist_ind", 108, "$CHAR1.");
            newField(zseg, "z##_variable_data_length", 109, "Z8.");
            newField(zseg, "z##_content_length", 117, "Z8.");
            newField(zseg, "z##_content_id_version", 125, "$CHAR12.");
            newField(zseg, "z##_xref_01", 137, "$CHAR40.");
            newField(zseg, "z##_xref_02", 177, "$CHAR40.");
        }
    }
    
    /**
     * Same scheme as the Z segment, with a five-field header ending in a _build_num field.
     */
    private static void fixupMissingVSegment(List<Segment> segs) {
        Segment vseg=null;
        for(Segment seg : segs) {
            if(seg.name.matches("V\\d\\d")) {
                return;
            } else if(seg.name.equals("V##")) {
                vseg=seg;
            }
        }
        if(vseg==null) {
            vseg=new Segment("V##");
            vseg.id="1007##00";
            vseg.setUsage(Consumer.ODE, ConsumerType.u);
            segs.add(vseg);
        }
        if(vseg.fields.isEmpty()) {
            newField(vseg, "v##_seg_id_version", 0, "$CHAR8.");
            newField(vseg, "v##_lookup_key", 8, "$CHAR100.");
            newField(vseg, "v##_persist_ind", 108, "$CHAR1.");
            newField(vseg, "v##_variable_data_length", 109, "Z8.");
            newField(vseg, "v##_build_num", 117, "Z8.");
        }
    }

    /**
     * Unlike Z and V, the created segment is named L00 directly; a loaded L## is reused and given
     * fields if empty, and no L00 is created then.
     */
    private static void fixupMissingLSegment(List<Segment> segs) {
        Segment lseg=null;
        for(Segment seg : segs) {
            if(seg.name.matches("L00")) {
                return;  // fields are already present - nothing needed
            } else if(seg.name.equals("L##")) {
                lseg=seg;
            }
        }
        
        if(lseg==null) {
            lseg=new Segment("L00");
            lseg.id="12010000";
            lseg.setUsage(Consumer.ODE, ConsumerType.r);
            segs.add(lseg);
        }
        
        if(lseg.fields.isEmpty()) {
            newField(lseg, "l00_seg_id_version", 0, "$CHAR8.");
            newField(lseg, "l00_lookup_key", 8, "$CHAR100.");
            newField(lseg, "l00_variable_data_length", 108, "Z8.");
            newField(lseg, "l00_content_id_version", 116, "$CHAR12.");
        }
    }

    /**
     * Requires the value to contain exactly one run of digits, six digits with optional dots
     * between each pair. "API 12.03.01" gives "12.03.01" and "v120301" gives "120301", while "1.2"
     * makes it throw RuntimeException.
     */
    private static String selectApiVersionProperty(Connection cnxn) throws SQLException {
        String sql="select PROPERTY_VALUE from FCM_PROPERTY "+
                "where property_name='msg_api_version'";
        try(Statement stmt=cnxn.createStatement();
            ResultSet rs=stmt.executeQuery(sql);) {
            rs.next();
            String value=rs.getString(1);
            Pattern p=Pattern.compile("[^\\d]*(\\d\\d\\.?\\d\\d\\.?\\d\\d)[^\\d]*");
            Matcher m=p.matcher(value);
            if(m.matches()) {
                return m.group(1);
            } else {
                throw new RuntimeException("Can't find message api version in msg_api_version="+value);
            }
        }
    }

    /**
     * Null becomes "" and other values are trimmed, so callers compare against "" and never see
     * null.
     */
    private static String getString(ResultSet rs, String col) throws SQLException {
        String value=rs.getString(col);
        if(value==null) {
            return "";
        }
        return value.trim();
    }
    
    /**
     * Builds a field from one row of the selectFields query; the upper-cased format serves as both
     * format and informat, and the masking type sets both cloaks.
     */
    private static Field readField(ResultSet rs) throws SQLException {
        Field f=new Field();
        f.offset=rs.getInt("OFFSET");
        f.name=getString(rs, "NAME");
        f.label=getString(rs, "LABEL");
        f.desc=getString(rs, "FIELD_DESC");
        f.initialValue=getString(rs, "INITIAL_VAL");
        f.exampleValue=getString(rs, "EXAMPLE_VAL");
        f.informat = f.format=getString(rs, "FORMAT").toUpperCase();
        f.buildId=rs.getInt("BUILD_ID");
        f.binary=rs.getBoolean("BIN");
        f.fieldCloak=getString(rs, "MASKING_TYPE");
        f.printCloak=f.fieldCloak;
        f.type=getString(rs, "VARIABLE_TYPE");
        assert f.type!=null;

        // An indicator of "1" marks the field as visible to the Rules consumer; any other value,
        // blank included, adds nothing.
        if("1".equals(getString(rs, "field_rule_accessible_ind"))) {
            f.consumers.add(Consumer.Rules);
        }
        
        Arrays.fill(f.dbtypes, "");
        
        return f;
    }
}
