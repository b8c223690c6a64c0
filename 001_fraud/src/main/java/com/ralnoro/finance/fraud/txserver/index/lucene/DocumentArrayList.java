/*
 * List of Lucene documents whose toString renders them as a JSON object with an items array, one
 * object per document, mapping each field name to its value as a string. getValue is also used by
 * DocumentMapper to read a field's stored value.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.json.JSONStringer;

public final class DocumentArrayList extends ArrayList<Document> {

	private static final long serialVersionUID = -5147479390129602004L;
	private JSONStringer writer = new JSONStringer();
	private String jsonValue = null;
	private String result = "items";

	public DocumentArrayList(int initialCapacity) {
		super(initialCapacity);
		result = "items";
	}

	@Override
	public String toString() {
		// The JSON is built once and cached, so documents added after the first successful call
		// are not included.
		if (jsonValue == null) {
			Iterator<Document> it = iterator();
			if (!it.hasNext()) {
				// An empty list gives {} and is not cached.
				return "{}";
			}
			try {
				writer.object().key(result).array();

				do {
					Document e = it.next();
					// Null entries are skipped instead of writing an empty object.
					if (e != null) {
						List<IndexableField> fields = e.getFields();
						writer.object();
						for (IndexableField fieldable : fields) {
							Object value = getValue(fieldable);
							writer.key(fieldable.name()).value(
									String.valueOf(value));
						}
						writer.endObject();
					}
				} while (it.hasNext());

				writer.endArray().endObject();
				jsonValue = writer.toString();
			} catch (Exception e) {
				// On failure jsonValue stays null, so null is returned and the next call tries
				// again.
				e.printStackTrace();
			}
		}
		return jsonValue;
	}

	/**
	 * Returns the first non-null value of the field: string, numeric, reader
	 * or binary.
	 */
	public static Object getValue(IndexableField field) {
		Object obj = field.stringValue();
		if (obj == null) {
			obj = field.numericValue();
			if (obj == null) {
				obj = field.readerValue();
				if (obj == null) {
					obj = field.binaryValue();
					if (obj == null) {
						// Reached only when the field carries none of the four kinds of value.
						throw new IllegalArgumentException(
								"Unknown object type from index:" + obj);
					}
				}
			}
		}
		return obj;
	}

}
