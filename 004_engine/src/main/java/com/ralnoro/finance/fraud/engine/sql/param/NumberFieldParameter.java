/*
 * Chooses the integer binder for a whole-number column. A column of more than nine digits gets
 * LongFieldParameter when its field is binary or is text longer than nine characters; every other
 * column gets IntFieldParameter.
 */
package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.field.Field;

public class NumberFieldParameter {
  static SqlParam create(ColumnInfo columnInfo, Field field) {
    assert columnInfo.scale==0 : columnInfo;
    // For example, precision 12 with a binary field, or with a text field of length 10, gives a
    // long binder. Precision 12 with a 6-character text field, or precision 9 with any field,
    // gives an int binder.
    if (columnInfo.precision > 9 && (!field.format.isText || field.length>9))
      return new LongFieldParameter(columnInfo, field);
    return new IntFieldParameter(columnInfo, field);
  }
}
