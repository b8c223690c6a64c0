/*
 * Builds a JSON object text step by step as elements are added, using an org.json JSONWriter over
 * a StringWriter buffer. The first add opens an object with the configured key and an array, and
 * each element's toString() goes into that array as raw JSON. toString() then closes the array,
 * appends "match" and "total" fields, closes the object and caches the text, so every add must
 * come before it; clear() starts a fresh writer.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.StringWriter;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONWriter;

@JsonAutoDetect
@JsonSerialize(using = JSONStringCollectionSerializer.class)
public class JSONStringCollection<V> implements Collection<V> {
	

	private static class JSONStringWriter extends JSONWriter {

		public JSONStringWriter() {
			super(getStringWriter(null));
		}

		/**
		 * Return the readable string.
		 */
		public String toString() {
			// In org.json's JSONWriter, mode 'd' means the top-level value is closed, so this
			// returns text only after the collection's toString() has finished the object, and
			// null before that.
			return this.mode == 'd' ? this.writer.toString() : null;
		}
		
		
		private static StringWriter getStringWriter(JSONStringWriter json) {
			// A null argument, as passed from the constructor, yields a new buffer; otherwise the
			// writer's existing buffer is returned.
			return json != null && json.writer != null ? (StringWriter)json.writer: new StringWriter(); 
		}

		public StringWriter getStringWriter() {
			return getStringWriter(this);
		}
		
		public int size() {
			return getStringWriter().getBuffer().length();
		}

		public boolean isEmpty() {
			return getStringWriter().getBuffer().length() == 0;
		}


		public boolean contains(String value) {
			// Substring search over the raw JSON text, so it can match inside the key name or part
			// of another element rather than whole elements only.
			return getStringWriter().getBuffer().indexOf(value) > 0;
		}


	}

	private JSONStringWriter writer;

	/**
	 * One instance is reused by every add; this works because writer.value reads its text before
	 * the next add overwrites it.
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
		this.writer = new JSONStringWriter();
		this.result = name;
	}






	@Override
	public int size() {
		// Counts successful adds unless setSize has overwritten it; isEmpty looks at the buffer
		// instead.
		return count;
	}



	@Override
	public boolean isEmpty() {
		return writer.isEmpty();
	}




	@Override
	public boolean contains(Object o) {
		if(o == null) {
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
		if(e == null ) {
			 return false;
		}
		try {
			// An empty buffer means nothing has been written yet, so the wrapper object, its key
			// and the array are opened first.
			if (isEmpty()) {
				writer.object()
				      .key(result)
				      .array();
			} 
			// JSONWriter writes a JSONString's toJSONString() verbatim, so e.toString() must
			// already be valid JSON, e.g. 42 or a quoted string.
			writer.value(str.setStringValue(e.toString()));
			count++;
		} catch (JSONException ex) {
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
		for(Object obj : c) {
			ret &= contains(obj.toString());
		}
		return ret;
	}




	@Override
	public boolean addAll(Collection<? extends V> col) {
		boolean ret = true;
		for(V elem : col) {
			ret &= add(elem);
		}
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
		// Replacing the writer also makes isEmpty true again, so the next add reopens the object.
		writer = new JSONStringWriter();
		count = 0;
		finalString = null;
	}
	
	
	public  static <V> String wrapLabel(String label, Collection<V> jsonCollection) {
		StringBuilder builder = new StringBuilder();
		// The label is inserted unescaped; label r around {"items":[1],...} gives
		// {"r":{"items":[1],...}}.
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
	


	public String toString() {
		String ret = finalString;
		if (ret == null) {
			try {
				if (isEmpty()) {
					writer.object()
					      .key(result)
					      .array();
				} 
				
				writer.endArray();
				// With elements 1 and 2 added and total 10 the result is
				// {"items":[1,2],"match":2,"total":10}.
				writer.key("match").value(count);
				writer.key("total").value(total);
				writer.endObject();
				ret = finalString = writer.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} 
		return ret;
	}


	protected void setSize(int size) {
		this.count = size;
	}

	public Integer getTotal() {
		return total;
	}

	protected void setTotal(Integer total) {
		this.total = total;
	}

	public static class DefaultJSONString implements JSONString {
		private String value;
		
		public DefaultJSONString() {}
		
		public DefaultJSONString setStringValue(String value) {
			this.value = value;
			return this;
		}

		@Override
		public String toJSONString() {
			return value;
		}
		
	}

	
	
}
