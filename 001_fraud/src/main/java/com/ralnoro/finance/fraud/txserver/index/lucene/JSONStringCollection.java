/*
 * Collection that does not keep its elements but appends each one's toString to a JSON document as
 * it is added, producing {"items":[...],"match":n,"total":t}. Elements are written raw, so each
 * must already be valid JSON text. toString closes the document once and caches it; after that the
 * writer is finished, and clear starts a new one. Removal operations throw
 * UnsupportedOperationException.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONWriter;

@JsonAutoDetect
@JsonSerialize(using = JSONStringCollectionSerializer.class)
public class JSONStringCollection<V> implements Collection<V> {

	/**
	 * JSONWriter over its own StringWriter; the text written so far answers emptiness and
	 * substring checks.
	 */
	private static class JSONStringWriter extends JSONWriter {

		public JSONStringWriter() {
			super(getStringWriter(null));
		}

		@Override
		public String toString() {
			// Text is available only after the top-level object is closed; before that, null is
			// returned.
			return mode == 'd' ? writer.toString() : null;
		}

		private static StringWriter getStringWriter(JSONStringWriter json) {
			if (json != null && json.writer != null) {
				return (StringWriter) json.writer;
			} else {
				return new StringWriter();
			}
		}

		public StringWriter getStringWriter() {
			return getStringWriter(this);
		}

		/**
		 * Length of the JSON text in characters, not a count of elements.
		 */
		public int size() {
			return this.getStringWriter().getBuffer().length();
		}

		public boolean isEmpty() {
			return this.getStringWriter().getBuffer().length() == 0;
		}

		public boolean contains(String value) {
			return this.getStringWriter().getBuffer().indexOf(value) > 0;
		}
	}

	/**
	 * JSONWriter writes its toJSONString verbatim instead of as a quoted string.
	 */
	public static class DefaultJSONString implements JSONString {

		private String value;

		public DefaultJSONString setStringValue(String value) {
			this.value = value;
			return this;
		}

		@Override
		public String toJSONString() {
			return value;
		}

	}

	private JSONStringWriter writer;
	/**
	 * A single instance is reused for every add, which works because each value is written
	 * immediately.
	 */
	private DefaultJSONString str = new DefaultJSONString();
	private String finalString = null;
	private int count;
	private String result = "items";
	private Integer total;

	public JSONStringCollection() {
		this("items");
	}

	public JSONStringCollection(String name) {
		writer = new JSONStringWriter();
		result = name;

	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public boolean isEmpty() {
		// Empty means nothing has been written yet, regardless of count, which setSize may change.
		return writer.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		if (o == null) {
			throw new IllegalArgumentException("nil param passed ");
		}
		return writer.contains(o.toString());
	}

	@Override
	public Iterator<V> iterator() {
		return null;
	}

	@Override
	public Object[] toArray() {
		return null;
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return null;
	}

	@Override
	public boolean add(V e) {
		boolean ret = true;
		if (e == null)
			return false;
		try {
			// The first element opens the object and the items array.
			if (this.isEmpty())
				this.writer.object().key(result).array();
			this.writer.value(str.setStringValue(e.toString()));
			count++;
		} catch (JSONException ex) {
			// A finished writer rejects the value, so an add after toString returns false.
			ret = false;
			ex.printStackTrace();
		}
		return ret;
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("remove is not supported");
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		boolean ret = true;
		for (Object obj : c) {
			ret &= this.contains(obj.toString());
		}
		return ret;
	}

	@Override
	public boolean addAll(Collection<? extends V> col) {
		boolean ret = true;
		for (V elem : col)
			ret &= add(elem);
		return ret;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("removeAll is not supported");
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("retainAll is not supported");
	}

	@Override
	public void clear() {
		// The label and total are kept; only the written text, count and cached result are reset.
		writer = new JSONStringWriter();
		count = 0;
		finalString = null;
	}

	public static <V> String wrapLabel(String label,
			Collection<V> jsonCollection) {
		StringBuilder builder = new StringBuilder();
		// The label is inserted as given, without JSON escaping.
		builder.append("{\"");
		builder.append(label);
		builder.append("\":");
		builder.append(jsonCollection.toString());
		builder.append("}");
		return builder.toString();
	}

	public String toString(String label) {
		return wrapLabel(label, this);
	}

	@Override
	public String toString() {
		String ret = finalString;
		// With no elements, the opening is written here, giving
		// {"items":[],"match":0,"total":null} when total was never set.
		if (ret == null) {

			try {
				if (isEmpty()) {
					this.writer.object().key(result).array();
				}
				this.writer.endArray();
				this.writer.key("match").value(count);
				this.writer.key("total").value(total);
				this.writer.endObject();
				ret = finalString = this.writer.toString();
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Overrides the match count written by toString without touching the items.
	 */
	protected void setSize(int size) {
		this.count = size;

	}

	protected Integer getTotal() {
		return total;
	}

	protected void setTotal(Integer total) {
		this.total = total;
	}

}
