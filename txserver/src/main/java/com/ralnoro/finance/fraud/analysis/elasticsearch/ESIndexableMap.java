/*
 * Extends the indexable record map with JSON serialization through Elasticsearch XContent and a
 * table name stored under DBTABLE. toText and toJsonBuilder write the map's fields using the
 * params given at construction. The map and list overloads recurse into nested values, turn dates
 * into ISO instant strings and, when ignore_null is set, drop null entries.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.Strings;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.joda.time.DateTime;

public class ESIndexableMap extends IndexableMap {

	//STRINGS
	public static final String DBTABLE = "DBTABLE";

	//Token Values
	private final ToXContent.Params params;

	public ESIndexableMap() {
		this(ToXContent.EMPTY_PARAMS);
	}

	public ESIndexableMap(ToXContent.Params params) {
		this.params = params;
	}
	
	public ESIndexableMap(ToXContent.Params params, boolean lowerCase) {
		super(lowerCase);
		this.params = params;
	}

	/**
	 * The default table name goes into this map after the superclass constructor has copied the
	 * argument.
	 */
	public ESIndexableMap(IndexableMap map) {
		super(map);
		this.params = ToXContent.EMPTY_PARAMS;
		// Copied records with no table name are tagged OTHER, which getTableName and the row bound
		// lookup then use.
		if (this.get(DBTABLE) == null) {
			this.put(DBTABLE, "OTHER");
		}
	}

	@Override
	public String toText() throws IOException {
		return Strings.toString((XContentBuilder) toJsonBuilder());
	}

	@Override
	public Object toJsonBuilder() throws IOException {
		XContentBuilder builder = XContentFactory.jsonBuilder();
		
		return this.toXContent(builder, params);
	}

	public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
		return toXContent(builder, params, this.fields());
	}

	/**
	 * A map with no entries, or only null ones under ignore_null, is written as {}. Because the
	 * key is written before recursing, a nested empty map appears as key: {}.
	 */
	protected XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params, Map<String, Object> map)
			throws IOException {
		builder.startObject();
		if (checkCollapsedMapLength(map)) {
			builder.endObject();

			return builder;
		}

		Object o;
		for (Map.Entry<String, Object> k : map.entrySet()) {
			o = k.getValue();

			if (params.paramAsBoolean("ignore_null", false)
					&& (o == null || (o instanceof Values && ((Values) o).isNull()))) {
				continue;
			}

			builder.field(k.getKey());

			if (o instanceof Values) {
				Values<?> v = (Values<?>) o;
				v.toXContent(builder, params);
			} else if (o instanceof Map) {
				toXContent(builder, params, (Map<String, Object>) o);
			} else if (o instanceof List) {
				toXContent(builder, params, (List<?>) o);
			} else {
				try {
					// java.sql.Date is tested before java.util.Date because its toInstant throws
					// UnsupportedOperationException. It becomes midnight UTC of its day.
					if (o instanceof java.sql.Date) {
						java.sql.Date d = (java.sql.Date) o;
						LocalDate date = d.toLocalDate();
						o = String.valueOf(date.atStartOfDay(ZoneOffset.UTC).toInstant());
					} else if (o instanceof Date) {
						Date d = (Date) o;
						o = String.valueOf(d.toInstant());
					}
					builder.value(o);
				} catch (Throwable e) {
					e.printStackTrace();
					throw new IOException(
							"unknown object class for value:" + o.getClass().getName() + " " + o + " for key:" + k);
				}
			}
		}

		builder.endObject();
		return builder;
	}

	/**
	 * Returns true when no entry would be written. With ignore_null false that means only an empty
	 * map; with it true, {a: null, b: 1} counts one entry and returns false.
	 */
	protected boolean checkCollapsedMapLength(Map<String, Object> map) {
		int exists = 0;
		Object o;
		for (Map.Entry<String, Object> k : map.entrySet()) {
			o = k.getValue();

			if (params.paramAsBoolean("ignore_null", false)
					&& (o == null || (o instanceof Values && ((Values) o).isNull()))) {
				continue;
			} else {
				exists++;
			}
		}
		return exists == 0;
	}

	protected XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params, List<?> list)
			throws IOException {
		builder.startArray();

		Object o;
		for (final Object element : list) {
			o = element;
			if (o instanceof Values) {
				Values<?> v = (Values<?>) o;
				// Values inside lists use empty params instead of the caller's, so ignore_null
				// does not reach them.
				v.toXContent(builder, ToXContent.EMPTY_PARAMS);
			} else if (o instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) o;
				// Unlike in a map, a collapsed map inside a list is left out entirely rather than
				// written as {}.
				if (!checkCollapsedMapLength(map)) {
					toXContent(builder, params, (Map<String, Object>) o);

				}
			} else if (o instanceof List) {
				toXContent(builder, params, (List<?>) o);

			} else {
				try {
					builder.value(o);
				} catch (Exception e) {
					throw new IOException("unknown object class:" + o.getClass().getName());
				}
			}
		}

		builder.endArray();
		return builder;
	}

	public String getTableName() {
		return (String) get(DBTABLE);
	}

	/**
	 * Long values are read as epoch milliseconds. Any other type or a missing field gives null.
	 */
	public DateTime getDateTime(String fieldName) {
		DateTime ret = null;
		Object obj = this.get(fieldName);
		if (obj instanceof Date) {
			Date dt = (Date) obj;
			ret = new DateTime(dt);
		} else if (obj instanceof Long) {
			ret = new DateTime(((Long) obj).longValue());
		}
		return ret;
	}
}
