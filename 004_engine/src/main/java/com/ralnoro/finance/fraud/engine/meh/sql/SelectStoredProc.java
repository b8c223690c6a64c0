/*
 * Fetches the V and Z segments a transaction still needs from the SQL store in one
 * stored-procedure call, and copies the returned payloads into the transaction's segment buffers.
 * The constructor builds the call text and type names from the schema and database type, then runs
 * the procedure once with empty inputs so that a missing procedure fails when this object is
 * built. fetchFromStore splits each table type's needed segments into a locking and a non-locking
 * key array, binds those four arrays and two output parameters, and hands the result array to
 * readSegments. It then records the timings the procedure reports in its debug object, and
 * optional trace text lists the requested segments and marks the returned ones.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.action.AlterMehLocks;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.CountStatistic;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStatsArray;
import com.ralnoro.finance.fraud.engine.meh.MEHConnectException;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.MEHTable.Type;
import com.ralnoro.finance.fraud.engine.meh.SegmentLocks;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.transaction.SegmentType;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectStoredProc implements Stat.Visitable
{
    private static final Logger logger = LogManager.getLogger(SelectStoredProc.class);

    final String selectStoredProcStatement;

    private final String resultTypeName;
    private final String  debugTypeName;
    private final String selectTypeName;
    private final String  signatureKeyTypeName;
    /**
     * SQL type used to register the sixth (debug) output parameter: STRUCT on Oracle, ARRAY on
     * other databases; fetchFromStore reads it back accordingly.
     */
    private final int    debugSqlType;

    /**
     * Per-table-type statistics, filled from different positions of the debug object (Z from
     * attributes 2 to 11, V from 0 and 12 to 19).
     */
    private final Stats zStats;
    private final Stats vStats;
    private final ElapsedTimeStatsArray storedProcTotalStats;
    private final ElapsedTimeStatsArray networkOverheadStats;

    //
    // This constructor tests the stored procedure
    // and fails if the proc is not installed.
    //
    protected SelectStoredProc(SQLMEH meh) throws MEHConnectException, TimeoutException
    {
        String s = meh.database.schema;

        int lmt = meh.database.getTotalSegmentLimit();

        zStats = new Stats(s+".Fetch.signature_select.%d.Z",lmt);
        vStats = new Stats(s+".Fetch.signature_select.%d.V",lmt);
        storedProcTotalStats = new ElapsedTimeStatsArray(s+".Fetch.%d.signature_select Total",lmt);
        networkOverheadStats = new ElapsedTimeStatsArray(s+".Fetch.%d Network/Overhead",lmt);

        // On Oracle the procedure lives inside a package, so the call becomes
        // schema.segment_select.signature_select; elsewhere it is schema.signature_select.
        boolean oracle = meh.database.type == DatabaseType.ORACLE;
        String pkg = oracle ? ".segment_select" : "";
        // Six placeholders: four input key arrays, then the result collection and the debug object
        // as outputs.
        String nm = s+pkg+".signature_select(?,?,?,?,?,?)";
        this.debugSqlType = oracle ? Types.STRUCT : Types.ARRAY;
        selectStoredProcStatement = "{ CALL "+nm+" }";

        this.selectTypeName = s+".SIGNATURE_SELECT_COLLECTION";
        this.resultTypeName = s+".SIGNATURE_RESULT_COLLECTION";
        this.debugTypeName  = s+".SIGNATURE_DEBUG_OBJECT";
        this.signatureKeyTypeName  = s+".SIGNATURE_KEY_OBJECT";

        logger.debug("testing "+selectStoredProcStatement);
        SQLMEHConnection cnxn = meh.getSQLConnection();
        try
        {
            test(cnxn);
        }
        catch(SQLException e)
        {
            // The connection is shut down before the configuration error is thrown; the finally
            // block still rolls back and releases it afterwards.
            cnxn.shutdown();
            throw new ConfigurationException(
                "The stored procedure "+nm+
                " is not available. "+
                "Install the procedure or set MEHConfig.selectStoredProcedureEnabled=false. "+
                e);
        }
        finally
        {
            cnxn.rollback();
            cnxn.release();
        }
    }

    private static void mark(StringBuilder sb, String seg)
    {
        // Each trace line has the form newline, two spaces, segment type, so the three characters
        // after the two spaces are compared with the returned segment name; a name of another
        // length never matches.
        for(int i = 0; ;)
        {
            int nl = sb.indexOf("\n",i);
            if(nl < 0) return;
            nl++;
            String nm = sb.substring(nl+2,nl+5);
            if(seg.equals(nm))
            {
                // Replaces the first space of the matching line with '<' to show that the segment
                // came back; only the first match is marked.
                sb.setCharAt(nl,'<');
                break;
            }
            i = nl;
        }
    }

    /**
     * Result structs carry the segment name at attribute 0, the content version at 1 and the
     * payload from 2 on; null entries are skipped.
     */
    private static void readSegments(
       ServerTransaction txn, SQLMEHConnection cnxn, Array a, StringBuilder trace)
       throws NumberFormatException, SQLException
    {
        for(Object o : (Object[])a.getArray())
        {
            if(o == null) continue;

            Struct struct = (Struct)o;

            Object[] attrs = struct.getAttributes();
            String segNm = (String)attrs[0];
            // The first character picks the table type and the rest is the segment number, so a
            // name such as Z12 gives type Z and number 12.
            MEHTable.Type tblType = MEHTable.Type.valueOf(segNm.charAt(0));
            int s = Integer.parseInt(segNm.substring(1));

            final MEHSegment mseg = cnxn.getMehSegment(tblType,s);

            if(trace != null) mark(trace,segNm);

            byte[] seg = txn.getSegment(mseg.type);
            int headerLen = mseg.segment.getInvariantLength();

            // The segment is recorded as fetched before its data is copied, so later fetch counts
            // no longer include it.
            cnxn.setFetched(mseg.table.index,s);

            final String contentVersion = (String)attrs[1];
            final byte[] payload = cnxn.meh.database.storage.fetch(attrs,2);
            int copyLen = payload == null ? 0 : payload.length;

            // Only result rows of 4 or 11 attributes carry a trailing value for persistIndField; L
            // rows never write it.
            if ( tblType != MEHTable.Type.L &&
                   (attrs.length == 4 || attrs.length == 11) ) {

                mseg.persistIndField.encodeText (txn,
                   ((String)attrs [attrs.length - 1]).trim() );
            }

            switch(tblType)
            {
                case V:
                    int buildNum = Integer.parseInt(contentVersion);
                    // A build number of -1 resets the version field instead of storing the text.
                    if(buildNum != -1)
                        mseg.versionField.encodeText(txn,contentVersion);
                    else
                        mseg.versionField.initialize(txn);

                    // The V copy is clipped to the existing buffer after the header; with a
                    // 100-byte buffer, a 20-byte header and a 120-byte payload, only 80 bytes are
                    // copied.
                    copyLen = Math.min(copyLen,seg.length-headerLen);

                    if(copyLen > 0)
                    {
                        System.arraycopy(payload,0,seg,headerLen,copyLen);
                    } 

                    break;

                case Z:
                    // An empty Z payload only sets the content length to 0 and leaves the buffer
                    // as it is.
                    if(copyLen == 0)
                    {
                        mseg.contentLengthField.encodeLong(txn,0);
                    }
                    else
                    {
                        // The buffer grows when the payload exceeds the declared variable length:
                        // with actualLength 100 and header 20, vlen is 80; a 120-byte payload
                        // needs 140 bytes, while a 50-byte payload keeps 100.
                        int vlen = mseg.actualLength - headerLen;
                        final int segmentLen;
                        if(copyLen > vlen)
                        {
                            segmentLen = headerLen + copyLen;
                            vlen = copyLen;
                        }
                        else
                        {
                            segmentLen = mseg.actualLength;
                        }

                        // A missing or too-short buffer is replaced by a new segment of the needed
                        // size; otherwise the stored variable length must already equal vlen.
                        if(seg == null || seg.length < segmentLen)
                            seg = mseg.addSegment(txn,segmentLen);

                        else
                            assert vlen == mseg.variableDataLengthField.decodeLong(txn);

                        System.arraycopy(payload,0,seg,headerLen,copyLen);

                        mseg.contentLengthField.encodeLong(txn,copyLen);
                    }

                    // Versions starting with STUB are stored as an empty version.
                    if(contentVersion.startsWith("STUB"))
                        mseg.versionField.encodeText(txn,"");
                    else
                        mseg.versionField.encodeText(txn,contentVersion);

                    // When the lookup key is a separate field, it is filled from the lock key if
                    // the connection holds one, else from the segment's own key field.
                    if(mseg.lookupKeyField != mseg.mehKeyField)
                    {
                        SegmentLocks.Key k = cnxn.getKey(mseg);
                        final String key = k == null ? mseg.getKeyFieldValue(txn) : k.key;
                        mseg.lookupKeyField.encodeText(txn,key);
                    }

                    break;

                // Only V and Z rows are expected here; with assertions disabled any other type is
                // skipped after being marked fetched.
                default:
                    assert false: tblType;
            }
        }
    }

    /**
     * Turns a numeric attribute into a count or duration: null and non-positive values become 0,
     * so -5 gives 0 and 7 gives 7.
     */
    private static long longValue(Object n)
    {
        if(n != null)
        {
            long rv = ((Number)n).longValue();
            if(rv > 0) return rv;
        }

        return 0;
    }

    /**
     * The five statistics kept for one table type; each takes the same name format and segment
     * limit with its own suffix.
     */
    private static final class Stats implements Stat.Visitable
    {
        final ElapsedTimeStatsArray insertForUpdate;
        final ElapsedTimeStatsArray selectForUpdate;
        final ElapsedTimeStatsArray totalForUpdate;

        final ElapsedTimeStatsArray select;

        final CountStatistic failedInsertForUpdate;

        Stats(String format, int lmt)
        {
            insertForUpdate = new ElapsedTimeStatsArray(format+" Insert For Update",lmt);
            selectForUpdate = new ElapsedTimeStatsArray(format+" Select For Update",lmt);
            totalForUpdate = new ElapsedTimeStatsArray(format+" Total For Update",lmt);
            select = new ElapsedTimeStatsArray(format+" Select",lmt);
            failedInsertForUpdate = new CountStatistic(format+" Failed Insert For Update");
        }

        @Override
        public void  accept(Stat.Visitor visitor)
        {
            visitor.visit(insertForUpdate);
            visitor.visit(selectForUpdate);
            visitor.visit(totalForUpdate);
            visitor.visit(select);
            visitor.visit(failedInsertForUpdate);
        }
    }

    /**
     * Appends a label and duration: 0 as "=0 ", under 1000 as nanoseconds (999 gives "=999ns "),
     * otherwise as milliseconds with three decimals (250000 gives "=0.250ms ").
     */
    static void time(StringBuilder sb,String s,long v)
    {
        assert v >= 0;
        sb.append(s);
        if(v == 0) sb.append("=0 ");
        else if(v < 1000) sb.append(String.format("=%,1dns ",v));
        else sb.append(String.format("=%,1.3fms ",v/1000000.));
    }

    /**
     * A null array, as bound for an empty key list, counts as 0 elements.
     */
    private static int len(Array a) throws SQLException
    {
        return a  == null ? 0 : ((Object[])a.getArray()).length;
    }

    void fetchFromStore(ServerTransaction txn, SQLMEHConnection cnxn) throws SQLException
    {
        // Nothing to fetch should never reach this method; with assertions off it just returns.
        int rqstCnt = cnxn.getRemainingFetchCount();
        if(rqstCnt == 0)
        {
            assert false;
            return;
        }

        // Start time for the whole round trip; the procedure's own total is subtracted later to
        // estimate network and driver overhead.
        long t = System.nanoTime();

        StringBuilder trace = null;
        if(logger.isTraceEnabled())
        {
            // The trace is built before the call, while the segments are still NEEDED, so it lists
            // what was requested.
            trace = trace(txn,cnxn);
        }

        CallableStatement stmt = cnxn.getSelectStoredProcCallableStatement();

        // The order of these four arrays must match the procedure's first four parameters.
        Array vSelectForUpdate = createLocksArray(txn,cnxn,Type.V);
        Array vSelect = createNoLocksArray(txn,cnxn,Type.V);
        Array zSelectForUpdate = createLocksArray(txn,cnxn,Type.Z);
        Array zSelect = createNoLocksArray(txn,cnxn,Type.Z);

        int p = 1;
        setArray(cnxn,stmt,p++,vSelectForUpdate);
        setArray(cnxn,stmt,p++,vSelect);
        setArray(cnxn,stmt,p++,zSelectForUpdate);
        setArray(cnxn,stmt,p++,zSelect);
        stmt.registerOutParameter(p++, Types.ARRAY, resultTypeName);
        stmt.registerOutParameter(p++, debugSqlType, debugTypeName);

        stmt.executeUpdate();

        // Parameter 5 is the result collection of segment structs.
        Array a = stmt.getArray(5);

        readSegments(txn,cnxn,a,trace);

        Object dbg = stmt.getObject(6);
        // The debug output arrives as a Struct on Oracle and as an Array elsewhere; both give the
        // same 20 values.
        Object[] attrs = dbg instanceof Struct ? ((Struct)dbg).getAttributes() : (Object[])((Array)dbg).getArray();

        assert attrs.length == 20 : attrs.length;

        int Z_LCK_INSERTS = (int)longValue(attrs[2]);
        long Z_LCK_INSERT_NS = longValue(attrs[4]);
        zStats.insertForUpdate.addElapsedNanos(Z_LCK_INSERTS,Z_LCK_INSERT_NS);

        long Z_LCK_SELECT_NS = longValue(attrs[5]);
        zStats.selectForUpdate.addElapsedNanos(len(zSelectForUpdate),Z_LCK_SELECT_NS);

        long Z_LCK_TOTAL_NS = longValue(attrs[7]);
        zStats.totalForUpdate.addElapsedNanos(len(zSelectForUpdate),Z_LCK_TOTAL_NS);

        long Z_NOLCK_TOTAL_NS = longValue(attrs[11]);
        zStats.select.addElapsedNanos(len(zSelect),Z_NOLCK_TOTAL_NS);

        // Failed inserts are attribute 6 minus the successful insert count; for example 5 and 3
        // give 2.
        int Z_LCK_FAILED_INSERTS = (int)longValue(attrs[6]) - Z_LCK_INSERTS;
        assert Z_LCK_FAILED_INSERTS >= 0 : Z_LCK_FAILED_INSERTS;
        zStats.failedInsertForUpdate.add(Z_LCK_FAILED_INSERTS);

        int V_LCK_INSERTS = (int)longValue(attrs[0]);
        long V_LCK_INSERT_NS = longValue(attrs[12]);

        vStats.insertForUpdate.addElapsedNanos(V_LCK_INSERTS,V_LCK_INSERT_NS);

        long V_LCK_SELECT_NS = longValue(attrs[13]);
        vStats.selectForUpdate.addElapsedNanos(len(vSelectForUpdate),V_LCK_SELECT_NS);

        long V_LCK_TOTAL_NS = longValue(attrs[15]);
        vStats.totalForUpdate.addElapsedNanos(len(vSelectForUpdate),V_LCK_TOTAL_NS);

        long V_NOLCK_TOTAL_NS = longValue(attrs[19]);
        vStats.select.addElapsedNanos(len(vSelect),V_NOLCK_TOTAL_NS);

        int V_LCK_FAILED_INSERTS = (int)longValue(attrs[14]) - V_LCK_INSERTS;
        assert V_LCK_FAILED_INSERTS >= 0 : V_LCK_FAILED_INSERTS;
        vStats.failedInsertForUpdate.add(V_LCK_FAILED_INSERTS);

        long storedProcTotal = longValue(attrs[16]);
        // Procedure time and overhead are both recorded against the number of segments requested
        // in this call.
        storedProcTotalStats.addElapsedNanos(rqstCnt,storedProcTotal);

        // Overhead is wall time minus the procedure's own total, clamped at 0; 12 ms elapsed with
        // a 9 ms procedure gives 3 ms.
        long overhead = System.nanoTime() - t - storedProcTotal;
        if(overhead < 0) overhead = 0;

        networkOverheadStats.addElapsedNanos(rqstCnt,overhead);

        if(trace != null)
        {
            trace.append('\n');
            // The reported total is rebuilt as procedure time plus overhead, which equals the
            // measured wall time unless overhead was clamped.
            time(trace,"total",storedProcTotal+overhead);
            time(trace,"network/overhead",overhead);
            time(trace,"stored_proc_total",storedProcTotal);

            time(trace,"z_total_for_update",Z_LCK_TOTAL_NS);
            time(trace,"z_select_for_update",Z_LCK_SELECT_NS);
            time(trace,"z_insert_for_update",Z_LCK_INSERT_NS);
            time(trace,"z_select",Z_NOLCK_TOTAL_NS);

            time(trace,"v_total_for_update",V_LCK_TOTAL_NS);
            time(trace,"v_select_for_update",V_LCK_SELECT_NS);
            time(trace,"v_insert_for_update",V_LCK_INSERT_NS);
            time(trace,"v_select",V_NOLCK_TOTAL_NS);

            logger.trace(trace);
        }
    }

    /**
     * Builds one key struct whose attribute order must match SIGNATURE_KEY_OBJECT: key, tenant id,
     * segment type name, hash column value.
     */
    private Struct createSignatureKey(
       ServerTransaction txn, SQLMEHConnection cnxn, MEHSegment seg)
       throws SQLException
    {
        SegmentLocks.Key k = cnxn.getKey(seg);
        String key = k == null ? seg.getKeyFieldValue(txn) : k.key;
            
        assert !key.trim().isEmpty();

        // Writes the chosen key into the lookup field as a side effect, so the transaction shows
        // the key that was sent.
        seg.lookupKeyField.encodeText(txn,key);

        return cnxn.connection.createStruct(signatureKeyTypeName,new Object[]{
            key,
            txn.getTenantMultiOrg().id,
            seg.type.name(),
            seg.table.computeHashColumnValue(key)
        });
    }
       
    /**
     * With no lockable segments configured this returns null, which setArray binds as a typed SQL
     * NULL.
     */
    private Array createLocksArray(
       ServerTransaction txn, SQLMEHConnection cnxn, Type type)
       throws SQLException
    {
        final SegmentType.Set lockable = 
           ((SQLMEHConfig)cnxn.meh.config).sqlLockSegments;

        if(lockable.isEmpty()) 
        {
            return null;
        }

        final AlterMehLocks alter = txn.alterMehLocks;

        for(MEHSegment[] segs : txn.getMEHSegments())
        {
            // Only the first segment group whose table type matches is used, and only its segments
            // still NEEDED are sent.
            if(segs.length > 0 && segs[0].table.type == type)
            {
                ArrayList<Struct> list = null;
                for(MEHSegment seg : segs)
                {
                    if(cnxn.getFetchState(seg) != SegmentFetchState.NEEDED) continue;

                    if(lock(lockable,alter,seg))
                    {
                        if(list == null) 
                            list = new ArrayList<Struct>(segs.length);

                        list.add(createSignatureKey(txn,cnxn,seg));
                    }
                }

                // The list stays null when no segment in the group qualifies; the database type
                // decides how that array is created.
                return cnxn.meh.database.type.createArray(cnxn.connection,selectTypeName,list);
            }
        }

        return null;
    }

    /**
     * A per-transaction LOCK or UNLOCK setting overrides the configured lockable set; any other
     * setting falls back to the configuration.
     */
    private static boolean lock(
       SegmentType.Set lockable, AlterMehLocks alter, MEHSegment seg)
    {
        if(alter != null)
        {
            switch(alter.getSqlAction(seg.type))
            {
                case LOCK: return true;
                case UNLOCK: return false;
                default: break;
            }
        }

        return lockable.contains(seg.type);
    }
    
    private Array createNoLocksArray(
       ServerTransaction txn, SQLMEHConnection cnxn, Type type)
       throws SQLException
    {
        final SegmentType.Set lockable = 
           ((SQLMEHConfig)cnxn.meh.config).sqlLockSegments;

        final AlterMehLocks alter = txn.alterMehLocks;

        for(MEHSegment[] segs : txn.getMEHSegments())
        {
            if(segs.length > 0 && segs[0].table.type == type)
            {
                ArrayList<Struct> list = null;
                for(MEHSegment seg : segs)
                {
                    if(cnxn.getFetchState(seg) != SegmentFetchState.NEEDED) continue;

                    // This is the complement of createLocksArray, so each needed segment goes into
                    // exactly one of the two arrays; with no lockable segments configured, all of
                    // them go here.
                    if(lockable.isEmpty() || !lock(lockable,alter,seg))
                    { 
                        if(list == null) 
                            list = new ArrayList<Struct>(segs.length);
                        list.add(createSignatureKey(txn,cnxn,seg));
                    }
                }

                return cnxn.meh.database.type.createArray(cnxn.connection,selectTypeName,list);
            }
        }

        return null;
    }

    private void setArray(
       SQLMEHConnection cnxn, CallableStatement stmt, int p, Array a) 
       throws SQLException
    {
        if(a == null)
        {
            // A null array is bound with its collection type name, since a typed NULL of a
            // user-defined type needs it.
            stmt.setNull(p, Types.ARRAY, selectTypeName);
        }
        else
        {
            stmt.setArray(p,a);
        }
    }

    private StringBuilder trace(ServerTransaction txn, SQLMEHConnection cnxn) throws SQLException
    {

        final SegmentType.Set lockable = 
           ((SQLMEHConfig)cnxn.meh.config).sqlLockSegments;

        final AlterMehLocks alter = txn.alterMehLocks;

        StringBuilder sb = new StringBuilder(500);
        // The trace starts with the connection's text and the call text; each needed segment then
        // gets its own line in the layout that mark expects.
        sb.append(cnxn);
        sb.append(selectStoredProcStatement);

        for(MEHSegment[] segs : txn.getMEHSegments())
        {
            for(MEHSegment seg : segs)
            {
                if(cnxn.getFetchState(seg) != SegmentFetchState.NEEDED) continue;

                String key = seg.getKeyFieldValue(txn);
                
                sb.append("\n  ");
                sb.append(seg.type);
                sb.append(" [").append(txn.getTenantMultiOrg().id);
                sb.append("|").append(key).append("]");
                // The FOR UPDATE flag uses lock() directly, without the empty-configuration check
                // used when the arrays are built.
                if(lock(lockable,alter,seg)) sb.append(" FOR UPDATE");
            }
        }

        return sb;
    }

    /**
     * Calls the procedure with all four inputs as NULL; it must succeed and return an empty result
     * collection, otherwise the constructor reports it as not installed.
     */
    protected void test(SQLMEHConnection cnxn) throws SQLException
    {
        CallableStatement stmt = cnxn.connection.prepareCall(selectStoredProcStatement);
        
        int p = 1;
        setArray(cnxn,stmt,p++,null);
        setArray(cnxn,stmt,p++,null);
        setArray(cnxn,stmt,p++,null);
        setArray(cnxn,stmt,p++,null);
        
        stmt.registerOutParameter(p++, Types.ARRAY, resultTypeName);
        stmt.registerOutParameter(p++, debugSqlType, debugTypeName);

        stmt.executeUpdate();

        Array a = stmt.getArray(5);

        Object[] o = (Object[])a.getArray();
        assert o.length == 0;
    }

    /**
     * Exposes both per-type Stats groups and the two call-wide timing arrays to the statistics
     * visitor.
     */
    @Override
    public void  accept(Stat.Visitor visitor)
    {
        visitor.visit(zStats);
        visitor.visit(vStats);
        visitor.visit(storedProcTotalStats);
        visitor.visit(networkOverheadStats);
    }
}
