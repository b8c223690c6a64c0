package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.SystemContext;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Table-level helper: resolves a table acronym through the transaction metadata, builds a where
 * clause from a MehColumn selector, and counts, deletes, logs, validates or writes the matching
 * rows.
 */
public class MehAccessHelper extends DbConnectorHelper {
    /**
     * predefined key columns for finding rows
     */
    public enum MehColumn {
        /**
         * ORGID selects on the org column with an Integer value, ENTITYKEY on the key column with
         * a String value; every other constant, SEGIDX included, selects on the version column
         * with a String value.
         */
        CVERSION, ORGID, SEGIDX, ENTITYKEY
    }

    /**
     * Shared message for an acronym that the metadata does not know.
     */
    private static String noTable(final String acro) {
        return "no table for " + acro;
    }

    private final TransactionMetadata meta;

    public MehAccessHelper(DbParams dbParams, TransactionMetadata metadata) {
        super(dbParams);
        meta = metadata;

    }

    public TransactionMetadata getMetadata() {
        return meta;
    }

    /**
     * The Integer overload is picked for ORGID selection and the String overload for key or
     * version selection, so the static type of the last argument decides which where builder runs.
     */
    private String buildWhere(String segcol, String segidx, String orgcol, Integer chainid) {
        return params.buildWhere(segcol, segidx, orgcol, chainid);
    }

    /**
     * The two trailing nulls leave out the extra condition pair that the six-argument builder
     * accepts.
     */
    private String buildWhere(String segcol, String segidx, String colname, String cdaygnum) {
        return params.buildWhere(segcol, segidx, colname, cdaygnum, null, null);
    }

    /**
     * count rows
     * 
     * @param acro
     *            - table acronym
     * @param segidx
     *            - segment idx category - null means don't care
     * @param column
     *            MehColumn - selection column
     * @param columnValue
     *            - selection value
     * @return count
     */
    public int countRows(String acro, String segidx, MehColumn column, Object columnValue) {
        // An unknown acronym returns -1 so callers can tell it apart from zero matching rows;
        // logRows, validate and writeRows return 0 instead.
        final MehTableParams tbl = meta.findTable(acro);
        if (null == tbl) {
            log.error(noTable(acro));
            return -1;
        }

        if (column == MehColumn.ORGID) {
            // columnValue must be an Integer for ORGID; any other type fails here with a
            // ClassCastException.
            return countRows(tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, tbl.getOrgcol(), (Integer) columnValue));
        }

        String colname = tbl.getVercol();
        if (column == MehColumn.ENTITYKEY) {
            colname = tbl.getKeycol();
        }
        // columnValue must be a String for every selector except ORGID.
        return countRows(tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, colname, (String) columnValue));
    }

    /**
     * delete rows
     * 
     * @param acro
     *            - table acronym
     * @param segidx
     *            - segment idx category - null means don't care
     * @param column
     *            MehColumn - selection column
     * @param columnValue
     *            - selection value
     * @return count of deleted rows
     */
    public int deleteRows(String acro, String segidx, MehColumn column, Object columnValue) {
        // Same lookup as countRows; -1 here means nothing was deleted because the acronym is
        // unknown.
        final MehTableParams tbl = meta.findTable(acro);
        if (null == tbl) {
            log.error(noTable(acro));
            return -1;
        }

        if (column == MehColumn.ORGID) {
            return deleteRows(tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, tbl.getOrgcol(), (Integer) columnValue));
        }

        String colname = tbl.getVercol();
        if (column == MehColumn.ENTITYKEY) {
            colname = tbl.getKeycol();
        }

        return deleteRows(tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, colname, (String) columnValue));
    }

    /**
     * Fixes the two trailing display flags of the base-class logRows so public callers only choose
     * limit, csv and hex output.
     */
    private int logRows(Logger logger,
            final String tName,
            final String where,
            final int limit,
            final boolean ascsv,
            final boolean dohexdump) throws SQLException {
        return logRows(logger, tName, where, limit, ascsv, dohexdump, true, false);
    }

    /**
     * select and display all rows based on search requirements
     * 
     * @param acro
     *            - table acronym
     * @param segidx
     *            - segment idx category - null means don't care
     * @param column
     *            MehColumn - selection column
     * @param columnValue
     *            - selection value
     * @param limit
     *            - maximum number of rows to display, 0 for all
     * @param ascsv
     *            - true means column values printed as comma separated values
     *            (csv output), false means columns nicely aligned
     * @param dohexdump
     *            - display each column as text and hex dump
     * @return count of rows displayed
     * @throws SQLException
     */
    public int logRows(String acro, String segidx, MehColumn column, Object columnValue, final int limit, final boolean ascsv, final boolean dohexdump) throws SQLException {

        // An unknown acronym is logged and reported as zero rows displayed.
        final MehTableParams tbl = meta.findTable(acro);
        if (null == tbl) {
            log.error(noTable(acro));
            return 0;
        }

        if (column == MehColumn.ORGID) {
            return logRows(log, tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, tbl.getOrgcol(), (Integer) columnValue), limit, ascsv, dohexdump);
        }

        String colname = tbl.getVercol();
        if (column == MehColumn.ENTITYKEY) {
            colname = tbl.getKeycol();
        }

        return logRows(log, tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, colname, (String) columnValue), limit, ascsv, dohexdump);
    }

    /**
     * validate multiorg-id to be an orgid at the specified level
     * 
     * @param acro
     *            - table acronym
     * @param segidx
     *            - segment idx category - null means don't care, segidx
     *            selection refers to all members of the chain, not to an
     *            individual member
     * @param column
     *            MehColumn - selection column
     * @param columnValue
     *            - selection value
     * @param limit
     *            - maximum number of rows to validate, 0 for all
     * @param logit
     *            - if rows are invalid, log them
     * @param ascsv
     *            - when logging rows, true means column values printed as comma
     *            separated values (csv output), false means columns nicely
     *            aligned
     * @param dohex
     *            - when logging rows, display each column as text and hex dump
     *            - this will typically be false for large objects
     * @return count of invalid rows
     * @throws SQLException
     */
    public int validateMultiOrgId(String acro, String segidx, MehColumn column, Object columnValue, int limit, boolean logit, boolean ascsv, boolean dohex) throws SQLException {

        final MehTableParams tbl = meta.findTable(acro);
        if (null == tbl) {
            log.error(noTable(acro));
            return 0;
        }

        // Only V00 and Z00 tables carry a multiorg id to check; every other table reports zero
        // invalid rows without querying.
        if (!tbl.isV00Table() && !tbl.isZ00Table()) {
            return 0;
        }

        if (column == MehColumn.ORGID) {
            // column will always be orgid in this context
            return validateMultiOrgIdByWhereClause(tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, tbl.getOrgcol(), (Integer) columnValue), tbl.getOrgcol(), limit, logit, ascsv, dohex);
        }

        String colname = tbl.getVercol();
        if (column == MehColumn.ENTITYKEY) {
            colname = tbl.getKeycol();
        }

        // Whatever the selector, the value checked is always the org column of each selected row.
        return validateMultiOrgIdByWhereClause(tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, colname, (String) columnValue), tbl.getOrgcol(), limit, logit, ascsv, dohex);
    }

    /**
     * select rows matching the where clause and validate their multiorg-id
     * column; a limit of 0 or less means all matching rows
     * 
     * @return count of invalid rows
     * @throws SQLException
     */
    private int validateMultiOrgIdByWhereClause(final String tName, final String where, String moidcolname, final int inputLimit, final boolean logit, final boolean ascsv,
            final boolean dohex) throws SQLException {

        // A limit of 0 or less is replaced by the current match count so the select still gets an
        // explicit row bound.
        int limit = inputLimit;

        if (limit <= 0) {
            limit = countRows(tName, where);
        }

        // Nothing matches, so no select is built or run.
        if (limit == 0) {
            return 0;
        }

        final String sqlStmt = params.buildSelectStmt(tName, where, limit);

        dbInfoStmt("validate row ", sqlStmt);

        Statement stmt = null;
        ResultSet rs = null;
        try {
            // One forward, read-only pass is all the check needs.
            stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(sqlStmt);
            return validateMultiOrgIdResultSet(rs, moidcolname, logit, ascsv, dohex);
        }

        finally {
            // The result set is closed before its statement, and a failed close is only logged so
            // it cannot replace the return value or an exception already in flight.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    throttleExceptionWarn(log, e, "5753", "0000", "close");
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    throttleExceptionWarn(log, e, "5753", "0000", "close");
                }
            }
        }
    }

    private int validateMultiOrgIdResultSet(ResultSet rs, String moidcolname, final boolean logit, final boolean ascsv, final boolean dohex) throws SQLException {
        int validcount = 0;
        int invalcount = 0;
        try {
            final ResultSetMetaData rsmeta = rs.getMetaData();
            final int count = rsmeta.getColumnCount();
            while (rs.next()) {
                // Row values are keyed by column label, so when two columns share a label the
                // later one wins.
                HashMap<String, Object> row = new HashMap<String, Object>(count);
                for (int i = 0; i < count; i++) {
                    Object ob = rs.getObject(i + 1);
                    // A driver may return a non-null placeholder for SQL NULL; wasNull makes the
                    // map hold a real null.
                    if (rs.wasNull()) {
                        ob = null;
                    }
                    row.put(rsmeta.getColumnLabel(i + 1), ob);
                }

                // The org column comes back as an Integer (DB2) or a BigDecimal (Oracle, MariaDB);
                // a null org id always counts as invalid.
                Number moidnum = (Number) row.get(moidcolname);
                Integer moid = moidnum == null ? null : new Integer(moidnum.intValue());

                StringBuilder sb = new StringBuilder();
                sb.append(StringHelper.toStringNameVal(moidcolname, moid));
                if (moid != null && meta.isSorLevelOrgId(moid)) {
                    dbTrace("OK, " + sb.toString() + toString(row, ascsv, dohex, true, false));
                    validcount++;
                    continue;
                }

                // Invalid rows are always counted, but printed only when asked for or when
                // tracing.
                if (logit || dbIsTrace()) {
                    dbError("ERROR, " + sb.toString() + toString(row, ascsv, dohex, true, false));
                }
                invalcount++;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(validcount + " rows valid");
            sb.append(", ");
            sb.append(invalcount + " rows invalid");
            // The summary goes to the OK channel only when no row failed; with zero rows read it
            // reports 0 valid, 0 invalid as OK.
            if (invalcount == 0) {
                dbInfoOK(sb.toString());
            } else {
                dbInfoNotOK(sb.toString());
            }

            return invalcount;
        }

        finally {
        }
    }

    /**
     * validate partition-id against key value
     * 
     * @param acro
     *            - table acronym
     * @param segidx
     *            - segment idx category - null means don't care, segidx
     *            selection refers to all members of the chain, not to an
     *            individual member
     * @param column
     *            MehColumn - selection column
     * @param columnValue
     *            - selection value
     * @param limit
     *            - maximum number of rows to validate, 0 for all
     * @param logit
     *            - if rows are invalid, log them
     * @param ascsv
     *            - when logging rows, true means column values printed as comma
     *            separated values (csv output), false means columns nicely
     *            aligned
     * @param dohex
     *            - when logging rows, display each column as text and hex dump
     *            - this will typically be false for large objects
     * @return count of invalid rows
     * @throws SQLException
     */
    public int validatePartitionIndex(String acro, String segidx, MehColumn column, Object columnValue, int limit, boolean logit, boolean ascsv, boolean dohex) throws SQLException {

        // Every table is checked here, unlike the multiorg check, which is limited to V00 and Z00
        // tables.
        final MehTableParams tbl = meta.findTable(acro);
        if (null == tbl) {
            log.error(noTable(acro));
            return 0;
        }

        if (column == MehColumn.ORGID) {
            // The where clause only picks rows; each row is checked by rehashing its own key
            // column.
            return validatePartitionIndexByWhereClause(tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, tbl.getOrgcol(), (Integer) columnValue), tbl.getKeyhashcol(), tbl.getKeycol(), limit,
                    logit, ascsv, dohex);
        }

        String colname = tbl.getVercol();
        if (column == MehColumn.ENTITYKEY) {
            colname = tbl.getKeycol();
        }

        return validatePartitionIndexByWhereClause(tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, colname, (String) columnValue), tbl.getKeyhashcol(), tbl.getKeycol(), limit, logit,
                ascsv, dohex);
    }

    /**
     * select rows matching the where clause and validate their partition
     * index against the hash of the key column; a limit of 0 or less means
     * all matching rows
     * 
     * @return count of invalid rows
     * @throws SQLException
     */
    private int validatePartitionIndexByWhereClause(final String tName, final String where, String hashcolname, String keycolname, final int inputLimit, final boolean logit,
            final boolean ascsv,
            final boolean dohex) throws SQLException {

        // Same limit rule as the multiorg check: 0 or less means every matching row, and an empty
        // match returns 0 unqueried.
        int limit = inputLimit;

        if (limit <= 0) {
            limit = countRows(tName, where);
        }

        if (limit == 0) {
            return 0;
        }

        final String sqlStmt = params.buildSelectStmt(tName, where, limit);

        dbInfoStmt("validate row ", sqlStmt);

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(sqlStmt);
            return validatePartitionIndexResultSet(rs, hashcolname, keycolname, logit, ascsv, dohex);
        }

        finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    throttleExceptionWarn(log, e, "5753", "0000", "close");
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    throttleExceptionWarn(log, e, "5753", "0000", "close");
                }
            }
        }
    }

    private int validatePartitionIndexResultSet(ResultSet rs, String hashcolname, String keycolname, final boolean logit, final boolean ascsv, final boolean dohex) throws SQLException {
        int validcount = 0;
        int invalcount = 0;
        try {
            final ResultSetMetaData rsmeta = rs.getMetaData();
            final int count = rsmeta.getColumnCount();
            while (rs.next()) {
                HashMap<String, Object> row = new HashMap<String, Object>(count);
                for (int i = 0; i < count; i++) {
                    Object ob = rs.getObject(i + 1);
                    if (rs.wasNull()) {
                        ob = null;
                    }
                    row.put(rsmeta.getColumnLabel(i + 1), ob);
                }

                // The hash column comes back as an Integer (DB2) or a BigDecimal (Oracle, MariaDB)
                // and the key column as a String.
                Number partidnum = (Number) row.get(hashcolname);
                Integer partid = partidnum == null ? null : new Integer(partidnum.intValue());
                String key = (String) row.get(keycolname);
                // Recompute the bucket from the key so it can be compared with the value stored in
                // the row.
                Integer partidnew = new Integer(SystemContext.computHashBucketValue(key));

                StringBuilder sb = new StringBuilder();
                sb.append(StringHelper.toStringNameVal("read", partid));
                sb.append(StringHelper.toStringNameVal("comp", new Integer(partidnew)));
                sb.append(StringHelper.toStringNameVal(keycolname, key));
                // Compared by value with equals, since two distinct Integer objects can hold the
                // same bucket.
                if (partidnew.equals(partid)) {
                    dbTrace("OK, " + sb.toString() + toString(row, ascsv, dohex, true, false));
                    validcount++;
                    continue;
                }

                if (logit || dbIsTrace()) {
                    dbError("ERROR, " + sb.toString() + toString(row, ascsv, dohex, true, false));
                }
                invalcount++;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(validcount + " rows valid");
            sb.append(", ");
            sb.append(invalcount + " rows invalid");
            if (invalcount == 0) {
                dbInfoOK(sb.toString());
            } else {
                dbInfoNotOK(sb.toString());
            }

            return invalcount;
        }

        finally {
        }
    }

    /**
     * write rows to a file buffer based on search requirements
     * 
     * @param writer
     *            - output buffer
     * @param acro
     *            - table acronym
     * @param segidx
     *            - segment idx category - null means don't care
     * @param column
     *            MehColumn - selection column
     * @param columnValue
     *            - selection value
     * @param limit
     *            - maximum number of rows to dump, 0 for all
     * @param ascsv
     *            - true means column values printed as comma separated values
     *            (csv output), false means columns nicely aligned
     * @param dohexdump
     *            - display each column as text and hex dump
     * @return count of rows written
     * @throws SQLException
     */
    public int writeRows(BufferedWriter writer, String acro, String segidx, MehColumn column, Object columnValue, final int limit, final boolean ascsv, final boolean dohexdump) throws SQLException,
            IOException {

        // An unknown acronym writes nothing and returns 0.
        final MehTableParams tbl = meta.findTable(acro);
        if (null == tbl) {
            log.error(noTable(acro));
            return 0;
        }

        if (column == MehColumn.ORGID) {
            return writeRows(writer, tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, tbl.getOrgcol(), (Integer) columnValue), limit, ascsv, dohexdump);
        }

        String colname = tbl.getVercol();
        if (column == MehColumn.ENTITYKEY) {
            colname = tbl.getKeycol();
        }

        return writeRows(writer, tbl.getTableName(), buildWhere(tbl.getSegcol(), segidx, colname, (String) columnValue), limit, ascsv, dohexdump);
    }

    /**
     * Same fixed trailing display flags as the private logRows overload.
     */
    private int writeRows(BufferedWriter writer, final String tName, final String where, final int limit, final boolean ascsv, final boolean dohexdump) throws SQLException, IOException {
        return writeRows(writer, tName, where, limit, ascsv, dohexdump, true, false);
    }

}
