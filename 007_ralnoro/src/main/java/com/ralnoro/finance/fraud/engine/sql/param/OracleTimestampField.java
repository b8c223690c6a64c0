package com.ralnoro.finance.fraud.engine.sql.param;

import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * Creates the appropriate type of SqlParam
 * for the timestamp DB column matching the given Field,
 * based on the column name.
 */
public class OracleTimestampField {
	static SqlParam create( ColumnInfo columnInfo, Field field ) {
		// Upper-casing makes the name match case-insensitive. _TIME is tested first, so
		// EVENT_DATE_TIME gets a time parameter.
		String s = columnInfo.columnName.toUpperCase();
		
		if ( s.contains( "_TIME_" ) || s.endsWith( "_TIME" ) ) {
			if ( columnInfo.database.timeUsesSasEpoch() ) {
				return new OracleTimeFieldParameter( columnInfo, field );
			} else {
				return new TimeFieldParameter( columnInfo, field );
			}
		} else if ( s.contains( "_DATE_" ) || s.endsWith( "_DATE" ) ) {
			return new DateFieldParameter( columnInfo, field );
		} else {
			// Any name with neither marker is bound as a full timestamp.
			return new TimestampFieldParameter( columnInfo, field );
		}
	}

}
