/*
 * Chooses the date or time binder for a column from its upper-cased name. Time names are tested
 * first, then date names; every other name gets a timestamp binder.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class OracleTimestampField {
  static SqlParam create(ColumnInfo column, Field field) {
    final String s = column.columnName.toUpperCase();
    // Time is tested before date, so "TXN_DATE_TIME" gives a time binder. "TIME_STAMP" has no
    // leading underscore before TIME and falls through to timestamp.
    if (s.contains("_TIME_") || s.endsWith("_TIME") ) {
      return column.database.timeUsesSasEpoch() ? new OracleTimeFieldParameter(column, field) : new TimeFieldParameter(column, field);
    }
    // For example, "AUTH_DATE" or "AUTH_DATE_LOCAL" gives the Oracle date binder.
    if (s.contains("_DATE_") || s.endsWith("_DATE"))
      return new OracleDateFieldParameter(column, field);
    return new OracleTimestampFieldParameter(column, field);
  }

}
