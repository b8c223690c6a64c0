/*
 * Writes one transaction row into a table named at construction, using one of four prebuilt INSERT
 * templates chosen by two flags: whether the table is an RH table (its name does not start with
 * FCM) and whether the sor data source is DB2. create() first normalizes the caller's map with
 * fixSegmentData. On DB2 that stores the concatenated variable data as one byte array; on other
 * engines it Base64-encodes the data into 4000-character text chunks. create() then binds the
 * common columns in enum order, followed by the segment parameters. Static counters shared by all
 * instances collect insert counts and timings until getStats reads and resets them.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Base64;

public class VxxTransactionDao implements TransactionDao
{

    /**
     * Common columns written ahead of the segment data. Declaration order fixes both the column
     * list in the SQL and the parameter binding order, so reordering the constants changes both
     * together. Each constant gives the same JDBC type for both engines.
     */
    private enum VxxCommonCols {
        CMX_TRAN_ID("cmx_tran_id", Types.BIGINT, Types.BIGINT, false),
        CMX_CREATE_USER("cmx_create_user", Types.VARCHAR, Types.VARCHAR, false),
        CMX_CREATE_TIMESTAMP("cmx_create_timestamp", Types.TIMESTAMP, Types.TIMESTAMP, false),
        RQO_PROC_UTC_DATETIME("rqo_proc_utc_datetime", Types.TIMESTAMP, Types.TIMESTAMP, false),
        RQO_TRAN_DATE_ALT("rqo_tran_date_alt", Types.DATE, Types.DATE, false),
        RQO_TRAN_TIME_ALT("rqo_tran_time_alt", Types.TIME, Types.TIME, false),
        RHX_CREATE_TIMESTAMP("rhx_create_timestamp", Types.TIMESTAMP, Types.TIMESTAMP, true),
        RHX_DATE_KEY("rhx_date_key", Types.DATE, Types.DATE, true),
        RHX_TIME_KEY("rhx_time_key", Types.TIME, Types.TIME, true),
        XQO_CUST_NUM("xqo_cust_num", Types.VARCHAR, Types.VARCHAR, false),
        ENCODING("encoding", Types.CHAR, Types.CHAR, false);

        String colName;
        int db2Type, oracleType;
        /**
         * True for the three columns written only to RH tables; the other eight are written to
         * every table.
         */
        boolean rhOnly;
        VxxCommonCols(String colName, int db2Type, int oracleType, boolean rhOnly) {
            this.colName = colName;
            this.db2Type = db2Type;
            this.oracleType = oracleType;
            this.rhOnly = rhOnly;
        }

        public int getDbType(boolean isDb2) {
            if (isDb2) {
                return db2Type;
            }
            return oracleType;
        }

        public String getColName() {
            return colName;
        }

        public boolean isRhOnly() {
            return rhOnly;
        }
    }

    /**
     * Single binary column used by the DB2 statements.
     */
    private static final String SEGMENTCOLUMN = "segment_data";
    /**
     * Non-DB2 statements spread the Base64 text over this many text columns, variable_data_00
     * through variable_data_11.
     */
    private static final int SEGMENTEDDATACOLCOUNT = 12;
    private static final String SEGMENTCOLUMN_FMT = "variable_data_%02d";
    private static final int SPLIT_SEGMENT_DATA_SIZE = 4000;
    /**
     * Capacity of the buffer that concatenates the variable data fields, so more input bytes make
     * ByteBuffer.put throw BufferOverflowException. The Base64 form of this many bytes is 4 *
     * ceil(31545 / 3) = 42060 characters, which fills eleven 4000-character chunks, so twelve
     * columns always suffice.
     */
    private static final int MAXSEGMENTDATASIZE = 31545;


    /**
     * Process-wide counters shared by every instance and updated without locking; times are in
     * milliseconds, and getStats reads and zeroes them.
     */
    public static AtomicLong totalSorInserts = new AtomicLong();
    public static AtomicLong totalRhInserts = new AtomicLong();
    public static AtomicLong totalSorEncodingTime = new AtomicLong();
    public static AtomicLong totalSorInsertTime = new AtomicLong();
    public static AtomicLong totalRhEncodingTime = new AtomicLong();
    public static AtomicLong totalRhInsertTime = new AtomicLong();


    /**
     * Builds an INSERT template whose table name is the %1$s placeholder, filled in later by
     * String.format. Columns and placeholders pass through the same filters, so their counts
     * match. The template has eight common columns (eleven when doRh) plus either one segment_data
     * column or twelve variable_data columns, giving 9, 20, 12 or 23 parameters.
     */
    private static String generateInsertStatement(boolean splitData, boolean doRh) {
        StringBuilder bldr = new StringBuilder();
        bldr.append("INSERT INTO %1$s (");

        for(VxxCommonCols column: VxxCommonCols.values()) {
            if (!column.isRhOnly() || (column.isRhOnly() && doRh)) {
                bldr.append(column.getColName());
                bldr.append(",");
            }
        }

        if (!splitData)
        {
            bldr.append(SEGMENTCOLUMN);
        }
        else
        {
            for (int i = 0; i < SEGMENTEDDATACOLCOUNT; i++)
            {
                bldr.append(String.format(SEGMENTCOLUMN_FMT, i)).append(",");
            }
            // Drops the comma after the last chunk column. In the single-column case, segment_data
            // follows the common columns' trailing comma, so nothing needs removing.
            bldr.deleteCharAt(bldr.length() - 1);
        }

        bldr.append(") values (");
        for(VxxCommonCols column: VxxCommonCols.values()) {
            if (!column.isRhOnly() || (column.isRhOnly() && doRh)) {
                bldr.append("?,");
            }
        }
        if (!splitData)
        {
            bldr.append("?");
        }
        else
        {
            for (int i = 0; i < SEGMENTEDDATACOLCOUNT; i++)
            {
                bldr.append("?,");
            }
            bldr.deleteCharAt(bldr.length() - 1);
        }

        bldr.append(")");
        return bldr.toString();
    }

    /**
     * The four templates are built once at class load, and the getters only substitute the table
     * name.
     */
    private static String SOR_INSERT_STATEMENT = generateInsertStatement(false, false);

    private static String SOR_SPLIT_INSERT_STATEMENT = generateInsertStatement(true, false);

    private static String RH_INSERT_STATEMENT = generateInsertStatement(false, true);

    private static String RH_SPLIT_INSERT_STATEMENT = generateInsertStatement(true, true);

    private final String vxxTableName;
    /**
     * Set from the table name prefix: any name not starting with FCM, ignoring case, is treated as
     * an RH table and gets the RH-only columns.
     */
    private final boolean isRhTable;

    /**
     * Stays true when the sor data source is absent; the constructor or setIsDb2 can clear it.
     */
    private boolean isDb2 = true;

    public VxxTransactionDao(String vxxTableName) {
        this.vxxTableName = vxxTableName;

        // substring(0, 3) throws StringIndexOutOfBoundsException for names shorter than three
        // characters.
        if (vxxTableName.substring(0, 3).equalsIgnoreCase("FCM")) {
            //we are dealing with FCM Vxx tables
            isRhTable = false;
        } else {
            isRhTable = true;
        }

        BaseDataSource ds = ServiceFactory.getInstance().getDataSource("sor");
            if (ds != null) {
            String engType = ds.getEngineType();
            // Any engine type other than exactly "db2" selects the split text-column path.
            if (!engType.equals("db2")) {
                isDb2 = false;
            }
        }
    }

    protected String getSqlStatement() {
        if (!isRhTable) {
            return String.format(SOR_INSERT_STATEMENT, vxxTableName);
        }
        return String.format(RH_INSERT_STATEMENT, vxxTableName);
    }

    protected String getSplitSqlStatement() {
        if (!isRhTable) {
            return String.format(SOR_SPLIT_INSERT_STATEMENT, vxxTableName);
        }
        return String.format(RH_SPLIT_INSERT_STATEMENT, vxxTableName);
    }

    @Override
    public Map<String, Object> get(Long cmxTranId, Connection con) throws Exception {

        // Reading rows back is not offered, so every call throws.
        throw new ServiceException("Method get() is not supported");

    }

    @Override
    public Long create(Map params, Connection con) throws Exception {

        if (vxxTableName == null) {
            throw new ServiceException("Missing Table Name");
        }
        // Must run before binding. It adds segment_data or the variable_data_NN entries to params,
        // changing the map in place, and marks the map so that a second call with the same map
        // skips the work.
        fixSegmentData(params);

        // Counts attempts, not successes: the counter rises even if preparing or executing later
        // throws.
        if (isRhTable) {
            totalRhInserts.incrementAndGet();
        } else {
            totalSorInserts.incrementAndGet();
        }

        PreparedStatement ps = null;
        try {
            String sql = null;
            // DB2 takes the whole segment as one binary parameter; other engines take the twelve
            // text chunks.
            if (isDb2) {
                sql = getSqlStatement();
            } else {
                sql = getSplitSqlStatement();
            }
            ps = con.prepareStatement(sql);
            int colId = 1;
            for(VxxCommonCols col: VxxCommonCols.values()) {
                // Uses the same filter and enum order as generateInsertStatement. Parameter 1 is
                // therefore cmx_tran_id, and the segment parameters start at 9 for SOR tables or
                // at 12 for RH tables.
                if (isRhTable || !col.isRhOnly()) {
                    int dbType = col.getDbType(isDb2);
                    Object data = params.get(col.getColName());
                    setData(ps, colId++, data, dbType);
                }
            }

            if (isDb2)
            {
                // Binds whatever is stored under segment_data, either by the caller or by
                // fixSegmentData. The value is null when no variable data field had bytes.
                ps.setObject(colId++, params.get(SEGMENTCOLUMN), Types.VARBINARY);
            }
            else
            {
                if (isDb2) {
                    ps.setObject(colId++, params.get(SEGMENTCOLUMN));
                } else {
                    // All twelve chunk parameters are always bound. Chunks that were not produced,
                    // such as 02 to 11 for a 5000-byte segment, are sent as NULL.
                    for (int i = 0; i < SEGMENTEDDATACOLCOUNT; i++)
                    {
                        String data = (String) params.get(String.format(SEGMENTCOLUMN_FMT, i));
                        if (data != null)
                        {
                            ps.setString(colId++, data);
                        } else
                        {
                            ps.setNull(colId++, Types.VARCHAR);
                        }
                    }
                }
            }


            // Timing covers only execute, not preparing or binding.
            long startTime = System.currentTimeMillis();
            ps.execute();
            long endTime = System.currentTimeMillis();

            if (isRhTable) {
                totalRhInsertTime.addAndGet(endTime - startTime);
            } else {
                totalSorInsertTime.addAndGet(endTime - startTime);
            }

        } finally {
            // The statement is closed whether or not the insert succeeded; the connection stays
            // open for the caller.
            if (ps != null) {
                ps.close();
            }
        }

        // No generated key is read, so callers always get null.
        return null;
    }

    /**
     * Binds one common column by its JDBC type, and null values become typed NULLs. CHAR and
     * VARCHAR accept any object through toString, numeric types need a Number, and DATE, TIME and
     * TIMESTAMP need a java.util.Date; otherwise the cast throws ClassCastException. Every type
     * used in VxxCommonCols has a case.
     */
    private void setData(PreparedStatement ps, int colId, Object data, int dbType) throws Exception{

        if (data == null) {
            ps.setNull(colId, dbType);
        } else {

            switch (dbType)
            {
                case Types.CHAR:
                case Types.VARCHAR:
                    ps.setString(colId, data.toString());
                    break;
                case Types.INTEGER:
                    ps.setInt(colId, ((Number) data).intValue());
                    break;
                case Types.BIGINT:
                    ps.setLong(colId, ((Number) data).longValue());
                    break;
                case Types.DOUBLE:
                    ps.setDouble(colId, ((Number) data).doubleValue());
                    ps.setInt(colId, ((Number) data).intValue());
                    break;
                case Types.DATE:
                    ps.setDate(colId, new java.sql.Date(((java.util.Date) data).getTime()));
                    break;
                case Types.TIME:
                    ps.setTime(colId, new java.sql.Time(((java.util.Date) data).getTime()));
                    break;
                case Types.TIMESTAMP:
                    ps.setTimestamp(colId, new java.sql.Timestamp(((java.util.Date) data).getTime()));
                    break;
            }
        }
    }

    /**
     * Normalizes segment data in params once per map. On DB2, when segment_data is absent, it
     * stores the concatenated v0N bytes there; an entry already present, even a null one, is kept.
     * On other engines it takes those bytes or builds them, Base64-encodes them and cuts the text
     * into chunks. For example, 5000 bytes encode to 4 * ceil(5000 / 3) = 6668 characters, giving
     * variable_data_00 with 4000 characters and variable_data_01 with 2668.
     */
    protected void fixSegmentData(Map<String,Object> params) {

        Boolean isFixed = (Boolean)params.get("SEGMENT_DATA_FIXED");
        if (isFixed != null && isFixed) {
            //already fixed, return
            return;
        }

        if (isDb2) {
            if(!params.containsKey(SEGMENTCOLUMN))
            {
                byte[] segmentData = getSegmentDataBytes(params);
                params.put(SEGMENTCOLUMN, segmentData );
            }
        } else {

            // An existing segment_data entry must be a byte array, or the cast throws
            // ClassCastException.
            byte[] segmentData = (byte[]) params.get(SEGMENTCOLUMN);
            if (segmentData == null) {
                segmentData = getSegmentDataBytes(params);
            }

            // With no bytes at all, no chunk keys are added, and create binds every chunk column
            // as NULL.
            if (segmentData != null)
            {
                long startTime = System.currentTimeMillis();
                String encodedData = new String(Base64.encodeBase64(segmentData));
                long endTime = System.currentTimeMillis();
                if (isRhTable) {
                    totalRhEncodingTime.addAndGet(endTime - startTime);
                } else {
                    totalSorEncodingTime.addAndGet(endTime - startTime);
                }

                int segmentDataPosition = 0;
                int buffer = 0;
                while (segmentDataPosition < encodedData.length())
                {
                    // The last chunk takes whatever remains, so only it can be shorter than 4000
                    // characters.
                    int segmentSize = Math.min(encodedData.length() - segmentDataPosition, SPLIT_SEGMENT_DATA_SIZE);
                    params.put(String.format(SEGMENTCOLUMN_FMT, buffer++), encodedData.substring(segmentDataPosition,segmentDataPosition + segmentSize));
                    segmentDataPosition+=segmentSize;
                }


            }
        }

        // Set even when no data was found, so later calls on this map return at once.
        params.put("SEGMENT_DATA_FIXED", Boolean.TRUE);
    }

    /**
     * Overrides the engine detected in the constructor for later calls; a map already marked as
     * fixed keeps the form it was given before.
     */
    protected void setIsDb2(boolean isDb2) {
        this.isDb2 = isDb2;
    }

    /**
     * Concatenates v00_variable_data through v07_variable_data in index order, skipping null
     * entries, into one array sized to the bytes written. Returns null when no bytes were written,
     * including when every present entry is empty.
     */
    private byte[] getSegmentDataBytes(Map<String,Object> params) {
        ByteBuffer bb = ByteBuffer.allocate(MAXSEGMENTDATASIZE);
        byte[] segmentData = null;

        // concatenate every non-null v00..v07 variable data field in order

        byte[] data;
        for (int i=0; i < 8; i++)
        {
            data = (byte[]) params.get("v0" + i + "_variable_data");
            if (data != null)
            {
                bb.put(data);
            }
        }

        if (bb.position() > 0)
        {
            segmentData = new byte[bb.position()];
            // rewind resets the position to zero so that get copies from the start; the array's
            // length limits the copy to the bytes written.
            bb.rewind();
            bb.get(segmentData);
        }

        return segmentData;
    }

    /**
     * Reports counts and averages since the last call, then starts a fresh period, because each
     * getAndSet(0) takes a value and zeroes it. The six counters are taken one at a time, so an
     * insert running meanwhile can split its count and time between two reports.
     */
    public static String getStats()
    {
        StringBuilder stats = new StringBuilder();
        stats.append("VXX Stats" + "\n");
        long totalSorVxxInserts = totalSorInserts.getAndSet(0);
        long totalSorVxxInsertMs = totalSorInsertTime.getAndSet(0);
        long totalSorVxxEncodeMs = totalSorEncodingTime.getAndSet(0);
        long totalRhVxxInserts = totalRhInserts.getAndSet(0);
        long totalRhVxxInsertMs = totalRhInsertTime.getAndSet(0);
        long totalRhVxxEncodeMs = totalRhEncodingTime.getAndSet(0);

        stats.append("\tTotal SOR VXX inserts: " + totalSorVxxInserts + "\n");
        // Averages use long division and are skipped when the count is zero; for example, 7 ms
        // over 2 inserts shows 3ms per insert.
        if (totalSorVxxInserts > 0) {
            stats.append("\tTotal SOR VXX encode ms: " + totalSorVxxEncodeMs + " (" + totalSorVxxEncodeMs / totalSorVxxInserts + "ms per encode)" + "\n");
            stats.append("\tTotal SOR VXX insert ms: " + totalSorVxxInsertMs + " (" + totalSorVxxInsertMs / totalSorVxxInserts + "ms per insert)" + "\n");
        }

        stats.append("\tTotal RH VXX inserts: " + totalRhVxxInserts + "\n");
        if (totalRhVxxInserts > 0) {
            stats.append("\tTotal RH VXX encode ms: " + totalRhVxxEncodeMs + " (" + totalRhVxxEncodeMs / totalRhVxxInserts + "ms per encode)" + "\n");
            stats.append("\tTotal RH VXX insert ms: " + totalRhVxxInsertMs + " (" + totalRhVxxInsertMs / totalRhVxxInserts + "ms per insert)" + "\n");
        }

        return stats.toString();
    }
}
