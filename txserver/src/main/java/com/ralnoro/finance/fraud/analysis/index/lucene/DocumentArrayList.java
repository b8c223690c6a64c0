/*
 * List of Lucene documents whose toString renders them as {"items":[{name:value,...},...]}, every
 * field value written as a string; the JSON is built on the first successful call and kept in
 * jsonValue for later calls.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.json.JSONStringer;

public final class DocumentArrayList extends ArrayList<Document>
{
	private static final long serialVersionUID = -5147479390129602004L;
	
	private JSONStringer writer = new JSONStringer();

	private String jsonValue = null;

	private String result = "items";

	public DocumentArrayList(int initialCapacity) {
		super(initialCapacity);
		
		this.result = "items";
	}

	/**
	 * @return null, "{}" or a JSON object string, the latter meaning:
	 *         {'items':[ ... list of JSON objects ... ] }
	 */
	@Override
	public String toString() {
		if ( jsonValue == null ) {
			Iterator<Document> it = this.iterator();
			// An empty list returns "{}" without caching anything or touching the writer.
			if ( ! it.hasNext() ) return "{}";
			
			try {
				writer.object().key( result ).array();				
				do
				{
					Document e = it.next();
					if ( e != null )
					{
						List<IndexableField> fields = e.getFields();
						writer
							.object();
							for ( IndexableField fieldable : fields )
							{
								Object  value = getValue( fieldable );
								writer.key( fieldable.name() ).value( String.valueOf( value ));
							}
						writer.endObject();
					}
				}
				while ( it.hasNext() );
				writer.endArray().endObject();
				jsonValue = writer.toString();
			}
			catch ( Exception e )
			{
				// On failure the writer is replaced by a fresh one and jsonValue stays null, so
				// this call returns null and the next call starts over.
				e.printStackTrace();
				writer = new JSONStringer();
			}
		}
		
		return jsonValue;
	}
	
	/**
	 * Returns the first non-null of the string, numeric, reader and binary values, in that order;
	 * if all four are null it throws IllegalArgumentException.
	 */
	public static Object getValue( IndexableField field ){
		Object obj = field.stringValue();
		if ( obj == null ) obj = field.numericValue();
		if ( obj == null ) obj = field.readerValue();
		if ( obj == null ) obj = field.binaryValue();		
		
		if ( obj == null )
			throw new IllegalArgumentException( "Unknown object type from index:" + obj );
		
		return obj;
	}
}
