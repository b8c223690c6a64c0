/*
 * Reads the increment of the database sequence used for transaction ids and adds shorthand
 * throttled logging for coded exceptions. getSequenceIncrement runs a query that DbParams builds
 * on the inherited connection. It scans every non-null column of every returned row for a label
 * containing "increment". The result set and statement are closed whether or not the scan
 * succeeds.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.OseCodedException;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MehAccessInit extends DbConnector {

    public static Logger log = Logger.getLogger(MehAccessInit.class);

    public MehAccessInit(DbParams dbParams) {
        super(MehAccessInit.class.getSimpleName(), dbParams);
    }

    /**
     * get sequence increment
     * 
     * @param traceIt
     *            - force logging
     * @return increment - 1 unless the query reports another value, -1 if
     *         the query could not be run
     * @throws SQLException
     *             -
     */
    public synchronized Integer getSequenceIncrement(final boolean traceIt) throws SQLException {
        // Default result when no matching column is found or the database is not DB2.
        Integer incrementval = 1;
        final String sql = getDbParams().buildSequenceIncrementQuery();

        if (log.isTraceEnabled() || traceIt) {
            log.info(sql);
        }

        PreparedStatement stmt = con.prepareStatement(sql);
        // A null statement yields -1 before the try block, so there is nothing to close on this
        // path.
        if (stmt == null) {
            return -1;
        }

        ResultSet rs = null;
        try {
            boolean rtn = stmt.execute();
            // execute returns false when the query produced an update count rather than a result
            // set; -1 then signals that no increment could be read, and the finally block still
            // closes the statement.
            if (!rtn) {
                return -1;
            }

            rs = stmt.getResultSet();
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            int rowcount = 0;
            while (rs.next()) {
                rowcount++;

                for (int i = 1; i <= count; i++) {
                    Object ob = rs.getObject(i);
                    if (rs.wasNull() || ob == null) {
                        continue;
                    }
                    String colname = meta.getColumnLabel(i);
                    if (log.isTraceEnabled() || traceIt) {
                        log.info(count + " " + rowcount + " " + i + " " + colname);
                    }
                    // The label is lowercased first so any spelling of "increment" matches; if
                    // several columns or rows match, the last one read wins.
                    colname = colname.toLowerCase();
                    if (colname.contains("increment") || colname.contains("INCREMENT")) {
                        // The value is taken only on DB2; BigDecimal and Integer are both
                        // accepted, and any other type is logged while the previous value stays in
                        // place.
                        if (params.isDb2Database()) {
                            if (BigDecimal.class.isInstance(ob)) {
                                incrementval = ((BigDecimal) ob).intValue();
                            } else if (Integer.class.isInstance(ob)) {
                                incrementval = ((Integer) ob);
                            } else {
                                log.error("unknown type for " + ob.toString());
                            }
                        }
                    }
                }

            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    log.error(e);
                }
            }
            try {
                stmt.close();
            } catch (SQLException e) {
                log.error(e);
            }
        }

        if (log.isTraceEnabled() || traceIt) {
            log.info("increment is " + incrementval);
        }

        return incrementval;
    }

    public void throttleError(Logger logger, OseCodedException e) {
        // Delegates to the inherited three-argument form with an empty extra message; throttleWarn
        // below does the same.
        throttleError(logger, e, "");
    }

    public void throttleWarn(Logger logger, OseCodedException e) {
        throttleWarn(logger, e, "");
    }
}
