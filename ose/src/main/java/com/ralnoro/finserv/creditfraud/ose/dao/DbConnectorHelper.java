/*
 * Reads, counts, deletes, logs and writes table rows over the connection `con`, the statement
 * builders in `params` and the logger `log` that come from `DbConnector`. Query results are turned
 * into one `HashMap` per row, keyed by column label, and `toString` turns such a map into one text
 * line. The public `logRows` and `writeRows` treat a limit of 0 as "count first", so they run
 * `countRows` before building the select. Batched deletes also count first and then repeat one
 * delete statement, committing after each batch. Each method that opens a `Statement` or
 * `ResultSet` closes it in a `finally` block, except `retrieveResultSet`, which leaves that to its
 * caller.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.StringHelper;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DbConnectorHelper extends DbConnector {

  /**
   * Builds one line for a row in three parts. First come the plain columns in map iteration order,
   * left out when namevalueonly is set. Then the timestamp, key and second-key columns follow in a
   * fixed order, with placeholder names and null values when no such column was seen. The data,
   * PROPERTY_VALUE and null-valued columns come last. If several columns match KEY or UPDT, the
   * last one iterated wins.
   */
  protected static String toString(Map<String, Object> row, boolean ascsv, boolean dohexdump, boolean isdata, boolean namevalueonly) {
    StringBuilder sb = new StringBuilder();
    StringBuilder datasb = new StringBuilder();

    String key2 = null;
    String keycolname2 = "NOKEYCOL2";

    String key = null;
    String keycolname = "NOKEYCOL";

    String ts = null;
    String tscolname = "NOTSCOL";

    for (String colname : row.keySet()) {

      Object colval = row.get(colname);

      // A null value always goes to the data part with an empty value, even for a key or timestamp
      // column.
      if (colval == null) {
        datasb.append(StringHelper.toStringNameVal(colname, "", ascsv));
        continue;
      }

      // The row is dropped as a whole. For example, FIELD_BUSINESSNAME="abc" makes the method
      // return "", while "_abc" keeps the row.
      if (colname.startsWith("FIELD_BUSINESSNAME")) {
        String colstr = colval.toString();
        if (!colstr.startsWith("_")) {
          return "";
        }
      }

      // BLOB columns are always treated as data, whatever isdata says; DATA columns are treated as
      // data only when isdata is set.
      if ((isdata && colname.contains("DATA")) || colname.contains("BLOB")) {
        String datadata = null;

        if (dohexdump) {
          byte[] bytes = null;
          if (Blob.class.isInstance(colval)) {
            try {
              // Blob positions are 1-based in JDBC, and the length is narrowed to int.
              long len = ((Blob) colval).length();
              if (len > 0) {
                bytes = ((Blob) colval).getBytes(1, (int) len);
              }
            } catch (SQLException e) {
              e.printStackTrace();
            }
          } else if (String.class.isInstance(colval)) {
            datadata = (String) colval;
          } else {
            // Any value that is neither a Blob nor a String is assumed to be a byte array, so
            // another type would throw ClassCastException here.
            bytes = (byte[]) colval;
          }
          if (datadata == null) {
            datadata = ByteUtils.toHex(bytes);
          }
        } else {
          // Without a hex dump, data columns still appear, but with an empty value.
          datadata = "";
        }
        datasb.append(StringHelper.toStringNameVal(colname, datadata, ascsv));
      } else {
        if (colname.contains("PROPERTY_VALUE")) {
          datasb.append(StringHelper.toStringNameVal(colname, colval.toString(), ascsv));
        } else {
          if (isdata && colname.contains("KEY")) {
            keycolname = colname;
            key = colval.toString();
          } else if (colname.contains("PROPERTY_SUB_TYPE")) {
            keycolname = colname;
            key = colval.toString();
          } else if (colname.contains("PROPERTY_NAME")) {
            keycolname2 = colname;
            key2 = colval.toString();
          } else if (colname.contains("UPDT")) {
            tscolname = colname;
            ts = colval.toString();
          } else if (!namevalueonly) {
            sb.append(StringHelper.toStringNameVal(colname, colval, ascsv));
          }
        }
      }
    }

    // these go in a fixed order
    sb.append(StringHelper.toStringNameVal(tscolname, ts, ascsv));
    sb.append(StringHelper.toStringNameVal(keycolname, key, ascsv));
    sb.append(StringHelper.toStringNameVal(keycolname2, key2, ascsv));

    // so the data goes last.
    sb.append(datasb);

    return sb.toString();
  }

  public DbConnectorHelper(DbParams dbParams) {
    super(DbConnectorHelper.class.getName(), dbParams);
  }

  /**
   * Deletes every row by passing no where clause to the counting delete below.
   */
  public int clearTable(String tName) {
    return deleteRows(tName, SQLNOWHERECLAUSE);
  }

  public int countRows(String tName) {
    return countRows(tName, SQLNOWHERECLAUSE);
  }

  /**
   * Returns 0 when the query fails. Returns -1 when the count column is missing or has an
   * unexpected type.
   */
  public int countRows(String tName, String where) {
    String stmt = params.buildCountStmt(tName, where);
    dbInfoStmt(COUNTROWS, stmt);

    List<Map<String, Object>> rows = null;
    try {
      rows = getRows(stmt);
      if (dbIsTrace()) {
        logRows(log, rows, false);
      }
    } catch (SQLException e) {
      e.printStackTrace();
      dbError(0, stmt, e);
      return 0;
    }

    Map<String, Object> row1 = rows.get(0); // should be one row
    String key = null;
    // The count column label differs by database: DB2 rows are looked up under "1", all others
    // under "COUNT(*)".
    if (params.isDb2Database()) {
      key = "1";
    } else {
      key = "COUNT(*)";
    }
    Object o = row1.get(key);

    int count = -1;
    if (o != null) {
      // Drivers return the count as different numeric types, and each is narrowed to int. For
      // example, a Long of 42 gives 42.
      if (BigDecimal.class.isInstance(o)) {
        count = ((BigDecimal) o).intValue();
      } else if (Integer.class.isInstance(o)) {
        count = (Integer) o;
      } else if (Long.class.isInstance(o)) {
        // MariaDB returns the count as a BIGINT
        count = ((Long) o).intValue();
      } else {
        log.error("unknown type for " + o.toString());
      }
    } else {
      log.error("no object in " + row1.toString());
    }

    dbTraceOK(count + ROWSCOUNTED);
    return count;
  }

  /**
   * The return code goes into the message only as a name/value pair. Nothing is returned, so
   * callers pick their own result after logging.
   */
  public void dbError(int rtn, String msg, SQLException e) {
    LogHelper.logMessage(log, StringHelper.toStringNameVal("rtn", rtn) + " " + msg, e);
  }

  public void dbError(String msg) {
    log.error(msg);
  }

  /**
   * A failure to close is passed to the throttled warning and is not rethrown, so cleanup never
   * hides the main result.
   */
  private void closeStatement(Statement s) {
    if (s != null) {
      try {
        s.close();
      } catch (SQLException e) {
        throttleExceptionWarn(log, e, "5753", "0000", SQL_close);
      }
    }
  }

  public int deleteRows(String tName) {
    return deleteRows(tName, SQLNOWHERECLAUSE);
  }

  /**
   * Counting first skips the delete when nothing matches, and it also sets the upper bound for the
   * batched loop.
   */
  public int deleteRows(String tName, String where) {
    int rowcount = countRows(tName, where);
    if (rowcount == 0) {
      dbInfo("no rows to delete");
      return 0;
    }
    return deleteRows(tName, where, rowcount);
  }

  /**
   * Repeats the same batch delete statement until max rows are counted or a batch removes nothing.
   * Each batch is committed on its own. For example, with max 250 and a statement removing at most
   * 100 rows, the batches give 100, 100 and 50, and the loop stops at 250. On any error it returns
   * the rows already committed.
   */
  public int deleteRows(String tName, String where, int max) {

    String stmt = params.buildDeleteStmt(tName, where, params.dbDeleteIncrement.get());
    dbInfoStmt(DELROWS, stmt);

    String msg = stmt;

    int count = 0;
    int rtn = 0;

    Statement s = null;
    try {
      s = con.createStatement(//
          ResultSet.TYPE_FORWARD_ONLY, //
          ResultSet.CONCUR_UPDATABLE//
      );
    } catch (SQLException e) {
      dbError(count, SQL_createStatement + msg, e);
      return count;
    }

    try {
      while (count < max) {
        try {
          rtn = s.executeUpdate(stmt);
        } catch (SQLException e) {
          dbError(rtn, SQL_executeUpdate + msg, e);
          return count;
        }

        try {
          con.commit();
          // The batch is added only after its commit succeeds, so a failed commit leaves that
          // batch out of the returned count.
          count += rtn;
        } catch (SQLException e) {
          dbError(count, SQL_commit + msg, e);
          return count;
        }

        if (rtn <= 0) {
          break; // nothing left to delete
        }
      }

      dbTraceOK(count + ROWSDELETED);
      return count;
    } finally {
      closeStatement(s);
    }
  }

  /**
   * Copies every remaining row into its own map keyed by column label. When two columns share a
   * label, the later one overwrites the earlier. SQL NULL is stored explicitly as a null value.
   */
  private List<Map<String, Object>> getRows(ResultSet rs) throws SQLException {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    try {

      ResultSetMetaData meta = rs.getMetaData();
      int count = meta.getColumnCount(); // count of columns returned from the call
      int i = 0; // loop index

      Map<String, Object> cols = null;
      while (rs.next()) {
        cols = new HashMap<String, Object>(count); // to hold values for a single row
        for (i = 0; i < count; i++) {
          Object ob = rs.getObject(i + 1);
          if (rs.wasNull()) {
            ob = null;
          }
          cols.put(meta.getColumnLabel(i + 1), ob);
        }
        rows.add(cols);
      }

      dbTraceOK(count + ROWSGOTTEN);
      return rows;

    } catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Closes the result set and the statement that produced it. The statement is fetched from the
   * result set before it is closed.
   */
  protected List<Map<String, Object>> getRows(String sqlStmt) throws SQLException {
    dbTraceStmt(GETROWS, sqlStmt);

    ResultSet rs = null;

    try {
      rs = retrieveResultSet(con, sqlStmt);
      return getRows(rs);

    } finally {
      if (rs != null) {
        Statement st = null;
        try {
          st = rs.getStatement();
          rs.close();
        } catch (SQLException e) {
          Logger lg = log;
          throttleExceptionWarn(lg, e, "5753", "0000", SQL_close);
        }
        closeStatement(st);
      }

    }

  }

  /**
   * Logs each row map through `logRow` and returns how many maps were given, whatever was logged.
   */
  protected int logRows(Logger l, List<Map<String, Object>> rows, boolean ascsv) throws SQLException {
    int rowcount = 0;

    try {

      for (Map<String, Object> r : rows) {
        dbTrace("row contains " + r.size() + " elements ");

        logRow(l, r, ascsv);

        rowcount++;
      }

      dbTraceOK(rowcount + ROWSLOGGED);
      return rowcount;

    } catch (Throwable e) {
      throw e;
    }
  }

  protected int logRow(Logger l, Map<String, Object> r, boolean ascsv) throws SQLException {

    int rowcount = 0;

    try {
      StringBuilder sb = new StringBuilder();

      for (String k : r.keySet()) {
        Object o = r.get(k);
        // Each entry is prefixed with the class name of its value.
        sb.append(o.getClass().getName() + " " + toStringNameVal(k, o.toString(), !ascsv));
      }
      if (!StringUtil.isEmpty(sb.toString())) {
        l.info(sb.toString());
      }
      sb = new StringBuilder();

      return rowcount;

    } catch (Throwable e) {
      throw e;
    }

  }

  /**
   * Unlike the map-based overload, this one formats with `toString`, so rows it filters out are
   * skipped in the log but still counted.
   */
  protected int logRows(Logger l, ResultSet rs, boolean ascsv, boolean dohexdump, boolean isdata, boolean namevalueonly) throws SQLException {
    int rowcount = 0;

    try {
      ResultSetMetaData meta = rs.getMetaData();
      int count = meta.getColumnCount(); // count of columns returned from the call
      int i = 0; // loop index

      Map<String, Object> cols = null;
      while (rs.next()) {
        cols = new HashMap<String, Object>(count); // to hold values for a single row
        for (i = 0; i < count; i++) {
          Object ob = rs.getObject(i + 1);
          if (rs.wasNull()) {
            ob = null;
          }
          cols.put(meta.getColumnLabel(i + 1), ob);
        }
        String colstr = toString(cols, ascsv, dohexdump, isdata, namevalueonly);
        if (!StringUtil.isEmpty(colstr)) {
          l.info(colstr);
        }
        rowcount++;
      }

      dbTraceOK(rowcount + ROWSLOGGED);
      return rowcount;

    } catch (Throwable e) {
      throw e;
    }
  }

  private int logRows(Logger l, String sqlStmt, boolean ascsv, boolean dohexdump, boolean isdata, boolean namevalueonly) throws SQLException {
    dbInfoStmt(LOGROWS, sqlStmt);

    Statement stmt = null;
    ResultSet rs = null;

    try {
      stmt = con.createStatement(//
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY //
      );

      rs = stmt.executeQuery(sqlStmt);
      return logRows(l, rs, ascsv, dohexdump, isdata, namevalueonly);

    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          Logger lg = log;
          throttleExceptionWarn(lg, e, "5753", "0000", SQL_close);
        }
      }
      closeStatement(stmt);
    }
  }

  /**
   * A limit of 0 means "all matching rows", found by counting first. When nothing matches, no
   * select is run.
   */
  public int logRows(Logger l, //
      String tName, //
      String where, //
      int lim, //
      boolean ascsv, boolean dohexdump, boolean isdata, boolean namevalueonly) //
      throws SQLException {

    int limit = lim;

    if (limit == 0) {
      limit = countRows(tName, where);
    }
    if (limit == 0) {
      return 0;
    }

    String sqlStmt = params.buildSelectStmt(tName, where, limit);
    dbTrace(sqlStmt);
    return logRows(l, sqlStmt, ascsv, dohexdump, isdata, namevalueonly);
  }

  /**
   * Returns an open result set. The caller must close both it and `rs.getStatement()`. Only on
   * failure is the statement closed here, before the exception is rethrown.
   */
  protected ResultSet retrieveResultSet(Connection c, String sqlStmt) throws SQLException {
    dbInfoStmt(SELROWS, sqlStmt);

    Statement stmt = null;
    ResultSet rs = null;

    try {
      stmt = c.createStatement(//
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY //
      );

      rs = stmt.executeQuery(sqlStmt);
      return rs;

    } catch (Throwable e) {
      closeStatement(stmt);
      throw e;
    }
  }

  /**
   * Writes one line per row and flushes after each row. A row that `toString` filters out still
   * produces an empty line and is counted.
   */
  protected int writeRows(BufferedWriter o, ResultSet rs, //
      boolean ascsv, boolean dohexdump, boolean isdata, boolean namevalueonly)//
      throws SQLException, IOException {

    int rowcount = 0;

    try {
      ResultSetMetaData meta = rs.getMetaData();
      int count = meta.getColumnCount(); // count of columns returned from the call
      int i = 0; // loop index

      Map<String, Object> cols = null;

      while (rs.next()) {
        cols = new HashMap<String, Object>(count); // to hold values for a single row
        for (i = 0; i < count; i++) {
          Object ob = rs.getObject(i + 1);
          if (rs.wasNull()) {
            ob = null;
          }
          cols.put(meta.getColumnLabel(i + 1), ob);
        }

        o.write(toString(cols, ascsv, dohexdump, isdata, namevalueonly));
        o.newLine();
        o.flush();
        rowcount++;
      }

      dbTraceOK(rowcount + ROWSWRITTEN);
      return rowcount;

    } catch (Throwable e) {
      throw e;
    }
  }

  private int writeRows(BufferedWriter o, String sqlStmt, boolean ascsv, boolean dohexdump, boolean isdata, boolean namevalueonly)
      throws SQLException, IOException {

    dbInfoStmt(WRITROWS, sqlStmt);

    Statement stmt = null;
    ResultSet rs = null;

    try {
      stmt = con.createStatement(//
          ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY //
      );

      rs = stmt.executeQuery(sqlStmt);

      return writeRows(o, rs, ascsv, dohexdump, isdata, namevalueonly);

    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException e) {
          Logger lg = log;
          throttleExceptionWarn(lg, e, "5753", "0000", SQL_close);
        }
      }
      closeStatement(stmt);
    }
  }

  /**
   * Uses the same limit rule as the public `logRows`: 0 means count first, and writing stops early
   * with 0 when nothing matches.
   */
  public int writeRows(BufferedWriter o, //
      String tName, //
      String where, //
      int max, //
      boolean ascsv, boolean dohexdump, boolean isdata, boolean namevalueonly) //
      throws SQLException, IOException {

    int limit = max;
    if (limit == 0) {
      limit = countRows(tName, where);
    }
    if (limit == 0) {
      return 0;
    }
    String stmt = params.buildSelectStmt(tName, where, limit);
    return writeRows(o, stmt, ascsv, dohexdump, isdata, namevalueonly);
  }

}
