/*
 * Base for parameters bound from one transaction field. It ties a column to a field, makes the
 * parameter apply only when the field is not missing, and reports the field's segment type. By
 * default it writes the field's trimmed decoded text as the literal; subclasses supply the actual
 * binding.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

public abstract class FieldParameter extends SqlParam {
  protected Field field;
  protected FieldParameter(ColumnInfo columnInfo, Field field) {
    // The superclass receives the column and field names. setColumnInfo then stores the column
    // info, which subclass constructors read as soon as this returns; for example, the Oracle
    // subclasses set databaseSpecificType on it.
    super(columnInfo.columnName, field.name);
    this.field = field; 
    setColumnInfo(columnInfo);
  }
  @Override
  protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
    // Appends the trimmed text without quotes; IntFieldParameter and the date and time subclasses
    // override this to format their own literals.
    field.decodeTrim(txn, sb);
  }
  @Override
  public boolean appliesTo(Transaction txn) {
    return !field.isMissing(txn);
  }
  @Override
  public SegmentType getSegmentType() {
    return field.segmentType;
  }
}
