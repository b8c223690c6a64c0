/*
 * Holds shared constants for the DAO classes: SQL text fragments, suffixes and labels for trace
 * messages, named values for the boolean formatting flags, property names, and names of JDBC calls
 * used as prefixes in error messages.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

public interface DbConstants {

  public static final String
  SQL0STR = " \'0\' ",
  SQL1STR = " \'1\' ",
  SQLAND = " and ",
  SQLCOMMASEP = ", ",
  SQLEMPTYSTR = "",
  SQLFROM = " from ",
  SQLNOWHERECLAUSE = "",
  SQLQUOTESEP = "\'",
  SQLSELECT = " select ",
  SQLSPACESEP = " ",
  SQLSTMTPARAM = " ? ",
  SQLVALEQSEP = " = ",
  SQLWHERE = " where ",
  SQLLIMIT = " limit ",
  STUBSIG = "STUB",
  COLVALEQSEP = "=:",
  COLVALSEP = ": ";

  /**
   * These are appended to a number in trace messages, so 5 + ROWSCOUNTED gives "5 rows counted".
   */
  public static final String
  ROWSCOUNTED = " rows counted",
  ROWSDELETED = " rows delteted",
  ROWSGOTTEN = " rows gotten",
  ROWSINVALID = " rows invalid",
  ROWSLOGGED = " rows logged",
  ROWSSEARCHED = " rows searched",
  ROWSVALID = " rows valid",
  ROWSWRITTEN = " rows written";

  /**
   * Named values for the ascsv, dohexdump, isdata and namevalueonly arguments of the row
   * formatting methods.
   */
  public static final boolean
  ASCSV = true,
  ASDATA = true,
  ASHEXDUMP = true,
  ASNAMVAL = true,
  NOTASCSV = false,
  NOTASDATA = false,
  NOTASHEXDUMP = false,
  NOTASNAMVAL = false;

  /**
   * Labels passed with a statement to the info and trace methods. Their padding lines them up in
   * the log.
   */
  public static final String
  SELROWS = " select rows ",
  COUNTROWS = "  count rows ",
  DELROWS = " delete rows ",
  GETROWS = "    get rows ",
  INSROW = " insert rows ",
  LOGROWS = "    log rows ",
  SEARCHINGFOR = "  search for ",
  VLDROWS = "validate row ",
  WRITROWS = "  write rows ";

  public static final String
  // for dao statements
  DELETESTMT = "  meh delete ",
  INSERTSTMT = "  meh insert ",
  SELECTSTMT = "  meh select ",
  UPDATESTMT = "  meh update ",
  PREPDELETESTMT = " prep delete ",
  PREPINSERTSTMT = " prep insert ",
  PREPSELECTSTMT = " prep select ",
  PREPUPDATESTMT = " prep update ";

  public static final String
  // property names
  DEFSEGLEN = "defSegLen",
  READSEGLEN = "readSegLen",
  READSIGVERS = "readSigVer",
  SETTINGLOCKTO = "setting lock timeout";

  /**
   * These prefix the statement text in error messages for the JDBC call that failed.
   */
  public static final String
  // for consistent naming of system interfaces
  SQL_close = "close",
  SQL_commit = "commit ",
  SQL_createStatement = "createStatement ",
  SQL_execute = "execute ",
  SQL_executeUpdate = "executeUpdate ",
  SQL_isClosed = "isClosed ",
  SQL_prepareStatement = "prepareStatement ",
  SQL_rollback = "rollback ";

}
