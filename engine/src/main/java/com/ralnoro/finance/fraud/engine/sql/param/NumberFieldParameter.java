package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.field.codec.FieldCodec;

public class NumberFieldParameter {

	/**
	 * Creates the appropriate type of SqlParam
	 * for the Number DB column matching the given Field.
	 *  
	 * @param columnInfo
	 * @param field
	 * @return a long parameter for wide columns and fields, otherwise an int parameter
	 */
	static SqlParam create( ColumnInfo columnInfo, Field field ) {
		// Picks long when the column is wider than 9 digits and the field can hold that many. A
		// 6-character text field in NUMBER(12) stays int, because 9 digits always fit an int.
		assert columnInfo.scale == 0 : columnInfo;
		if ( columnInfo.precision > 9
				&& ( field.codec.type != FieldCodec.Type.Text || field.length > 9 ) ) {
			return new LongFieldParameter( columnInfo, field );
		}
		
		// Must be INT
		return new IntFieldParameter( columnInfo, field );
	}
	
	
}
