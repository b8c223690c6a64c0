/*
 * Queries JDBC DatabaseMetaData on the helper's connection for schemas, tables or columns and
 * writes each result row to the log, returning the count that logRows reports. Each public method
 * passes the inherited log to a private worker. The worker asks con for its metadata, gets a
 * ResultSet from one of the retrieveResultSetFor methods, hands it to logRows with the caller's
 * csv and name-value flags, and closes the set in a finally block. The connection con must already
 * be open before any call. logColumns and logTableColumnNames run the same column query, and
 * logTables and logTableNames run the same table query.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Extracts and logs various types of jdbc metadata
 *
 */
public class DbMetadataHelper extends DbConnectorHelper {

    /**
     * Connection settings and vendor handling come from the DbParams given to the superclass.
     */
    public DbMetadataHelper(DbParams params) {
        super(params);
    }

    /**
     * Sends output to the helper's own log; schema, table and column are passed on as metadata
     * search patterns.
     */
    public int logColumns(String schema, String table, String column, boolean ascsv, boolean namevalueonly) throws SQLException {
        return retrieveAndLogMetaColumns(log, schema, table, column, ascsv, namevalueonly);
    }

    public int logSchemas(boolean ascsv, boolean namevalueonly) throws SQLException {
        return retrieveAndLogMetaSchemas(log, ascsv, namevalueonly);
    }

    /**
     * The Logger is a parameter so a caller can send the rows to a log other than the helper's
     * own.
     */
    private int logTableColumnNames(Logger l,
                                    String schema, String table, String colName, boolean ascsv, boolean namevalueonly) throws SQLException {
        ResultSet rs = null;
        try {
            // If the lookup throws, rs stays null and the finally block skips the close.
            rs = retrieveResultSetForColumns(con.getMetaData(), schema, table, colName);
            // Both middle flags are always false for metadata output; only the csv and name-value
            // choices come from the caller.
            return logRows(l, rs, ascsv, false, false, namevalueonly);
        } finally {
            if (rs != null) {
                try {
                    rs.close();

                } catch (SQLException e) {

                    // A close failure is only reported and not rethrown, so it cannot replace the
                    // count already returned or an exception already in flight.
                    throttleExceptionWarn(l, e,
                                          "5753",
                                          "0000",
                                          "close");
                }
            }

        }
    }

    /**
     * method that retrieves a resultset from db metadata and logs it.
     *
     * @param schema
     * @param table
     * @param colName (optional )
     * @param namevalueonly ( pretty print out values )
     * @param ascsv ( csv output format )
     * @return row count
     * @throws SQLException
     */
    public int logTableColumnNames(String schema,
                                   String table, String colName, boolean ascsv, boolean namevalueonly) throws SQLException {
        // Uses the helper's own log; the result is the count reported by logRows.
        return
                logTableColumnNames(log, schema, table, colName, ascsv, namevalueonly);
    }

    /**
     * Same fetch, log and close sequence as the column variant, but over getTables.
     */
    private int logTableNames(Logger l,
                              String schema, String table, boolean ascsv, boolean namevalueonly) throws SQLException {
        ResultSet rs = null;
        try {
            rs = retrieveResultSetForTables(con.getMetaData(), schema, table);
            return logRows(l, rs, ascsv, false, false, namevalueonly);
        } finally {
            if (rs != null) {
                try {
                    rs.close();

                } catch (SQLException e) {

                    throttleExceptionWarn(l, e,
                                          "5753",
                                          "0000",
                                          "close");
                }
            }

        }
    }

    /**
     * method that retrieves a resultset from db metadata and logs it.
     *
     * @param schema
     * @param table
     * @return row count
     * @throws SQLException
     */
    public int logTableNames(String schema, String table, boolean ascsv, boolean namevalueonly) throws SQLException {
        return logTableNames(log, schema, table, ascsv, namevalueonly);
    }

    /**
     * method that retrieves a resultset from db metadata and logs it.
     *
     * @param schema
     * @param table
     * @return row count
     * @throws SQLException
     */
    public int logTables(String schema, String table, boolean ascsv, boolean namevalueonly) throws SQLException {
        // Gives the same output as logTableNames; both reach retrieveResultSetForTables with the
        // same arguments.
        return retrieveAndLogMetaTables(log, schema, table, ascsv, namevalueonly);
    }

    /**
     * The column fetch, log and close sequence that backs logColumns.
     */
    private int retrieveAndLogMetaColumns(Logger l, String schema, String table, String column,
                                          boolean ascsv, boolean namevalueonly) throws SQLException {
        ResultSet rs = null;
        try {
            rs = retrieveResultSetForColumns(con.getMetaData(), schema, table, column);
            return logRows(l, rs, ascsv, false, false, namevalueonly);
        } finally {
            if (rs != null) {
                try {
                    rs.close();

                } catch (SQLException e) {

                    throttleExceptionWarn(l, e,
                                          "5753",
                                          "0000",
                                          "close");
                }
            }

        }
    }

    /**
     * Takes no filter, so every schema the driver reports is logged.
     */
    private int retrieveAndLogMetaSchemas(Logger l, boolean ascsv,
                                          boolean namevalueonly) throws SQLException {
        ResultSet rs = null;
        try {
            rs = retrieveResultSetForSchemas(con.getMetaData());
            return logRows(l, rs, ascsv, false, false, namevalueonly);
        } finally {
            if (rs != null) {
                try {
                    rs.close();

                } catch (SQLException e) {

                    throttleExceptionWarn(l, e,
                                          "5753",
                                          "0000",
                                          "close");
                }
            }

        }

    }

    /**
     * The table fetch, log and close sequence that backs logTables.
     */
    private int retrieveAndLogMetaTables(Logger l, String schema, String table,
                                         boolean ascsv, boolean namevalueonly) throws SQLException {

        ResultSet rs = null;
        try {
            rs = retrieveResultSetForTables(con.getMetaData(), schema, table);
            return logRows(l, rs, ascsv, false, false, namevalueonly);
        } finally
        {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    throttleExceptionWarn(l, e,
                                          "5753",
                                          "0000",
                                          "close");

                }
            }
        }
    }

    private ResultSet retrieveResultSetForColumns(DatabaseMetaData dbMeta, String schema,
                                                  String table, String column) throws SQLException {
        // Logs the search criteria before querying, so the log shows what was asked for even if
        // the call then throws.
        dbInfoStmt("  search for ", toStringNameVal("schema", schema) + toStringNameVal("table", table) + toStringNameVal("col", column));
        ResultSet rs = null;
        // A null catalog tells JDBC not to narrow by catalog; schema, table and column are JDBC
        // name patterns in which % and _ act as wildcards.
        rs = dbMeta.getColumns(null, schema, table, column);
        return rs;
    }

    private ResultSet retrieveResultSetForSchemas(DatabaseMetaData dbMeta) throws SQLException {

        dbInfo("  search for ");

        ResultSet rs = null;
        // The caller owns the returned set and must close it.
        rs = dbMeta.getSchemas();
        return rs;

    }

    private ResultSet retrieveResultSetForTables(DatabaseMetaData dbMeta, String schema,
                                                 String table) throws SQLException {

        dbInfoStmt("  search for ", toStringNameVal("schema", schema) + toStringNameVal("table", table));
        ResultSet rs = null;
        // A null types argument asks JDBC for every table type, so views and other types can
        // appear alongside tables.
        rs = dbMeta.getTables(null, schema, table, null);
        return rs;
    }

}
