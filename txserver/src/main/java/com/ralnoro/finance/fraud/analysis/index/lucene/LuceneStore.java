/*
 * Maps a schema field's store flag to Lucene's Field.Store.YES or NO.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;

import org.apache.lucene.document.Field;

public class LuceneStore {

	public static Field.Store valueOf(SchemaField f) {
		return f.store() ? Field.Store.YES : Field.Store.NO;
	}
}
