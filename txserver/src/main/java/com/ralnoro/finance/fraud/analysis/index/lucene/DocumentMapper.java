/*
 * Converts between Lucene Documents and the other value forms the index accepts: JSON strings,
 * IndexableMaps and plain objects through Jackson. ResultType picks the conversion path from the
 * requested class and the generic map methods dispatch on it, plain objects reaching a Document by
 * way of JSON and coming back the same way. Documents built from JSON or a map get their fields
 * from the configured LuceneIndexType, plus facet fields when the configuration allows faceting.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexableField;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONWriter;

/**
 * Maps between Lucene documents and JSON strings, IndexableMaps and plain objects.
 * Facet fields are added when a document is built.
 */
public class DocumentMapper {
	/**
	 * Base mapper; field filtering works on copies of it, so the settings made in the constructor
	 * stay as they are.
	 */
	private ObjectMapper mapper = null;
	
	private GuidedRuleConfigAdapter config;
	
	public DocumentMapper(GuidedRuleConfigAdapter config) {
		this.mapper = new ObjectMapper();		
		
		// Serialization omits empty arrays and null map entries, and writes a bean with no
		// properties as {} instead of throwing.
		this.mapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, false);
        this.mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        this.mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        
        this.config = config;
	}

	public<V> Collection<V> getResultCollection( Class<V> resultTypeClass )
	{
		return ResultType.getResultType( resultTypeClass ).getResultCollection();
	}

	public<V> ResultType getResultType( Class<V> resultTypeClass )
	{
		return ResultType.getResultType( resultTypeClass );
	}
	   
    public static enum ResultType
    {
    	@SuppressWarnings("unchecked")
    	DOCUMENT
    	{ 
    		public <V> Collection<V> getResultCollection(){
    			return (Collection<V>) new DocumentArrayList(100);
    		}
    	}, 
		JSON
		{
			public <V> Collection<V> getResultCollection(){
				return new JSONStringCollection<V>();
			}
		},
    	MAP
    	{
    		public <V> Collection<V> getResultCollection(){
    			return new ArrayList<V>(100);
    		}
    	},
    	OBJECT
    	{
    		public <V> Collection<V> getResultCollection(){
    			return new ArrayList<V>(100);
    		}
    	}
    	;
    	
    	abstract public <V> Collection<V> getResultCollection();
    	
        /**
         * Matches exact classes only: String gives JSON, Document gives DOCUMENT, IndexableMap
         * gives MAP, and anything else, subclasses of these included, gives OBJECT.
         */
        public static ResultType getResultType( Class<?> type ){
        	if ( type == String.class ) 
        		return JSON; 
        	else
	    		if ( type == Document.class )
	    			return DOCUMENT;
	    		else
	    			if ( type == IndexableMap.class )
	    				return MAP;
	    			else
	    				return OBJECT;
        }
    }
    
	public<V> String mapObject(V value, String... outputFields) throws IOException {
		String json = null;
		if (value != null) {
			json = getFilteredObjectMapper(outputFields).writeValueAsString(value);
		}
		return json;
	}

	public Document map( String json ) throws JSONException {
		Document doc = null;

		if (json != null) {
			doc = new Document();
			JSONObject node = new JSONObject(json);

			@SuppressWarnings("rawtypes")
			Iterator iter = node.keys();
			// Each top-level key becomes one field built by the index type from the key, its value
			// read as a string and its registered schema field, which may be null for unknown
			// keys; a facet field may follow.
			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = node.getString(key);

				SchemaField registeredField = getIndexType().getRegisteredField(key);
				Field field = getIndexType().valueOf(key, value, registeredField);
				doc.add(field);
				
				facet(doc, key, value, registeredField);
			}
		}

		return doc;
	}

	private ObjectMapper getFilteredObjectMapper(String... outputFields) {
		// With output fields, a copy of the base mapper gets a filter keeping only those
		// properties, registered under this class's simple name, which Jackson applies only to
		// classes annotated @JsonFilter with that id; with none the base mapper is used.
		if ( outputFields!=null && outputFields.length>0 ) {
			SimpleBeanPropertyFilter filter =
					SimpleBeanPropertyFilter.filterOutAllExcept(outputFields);
			SimpleFilterProvider provider = new SimpleFilterProvider(); 
			provider.addFilter(this.getClass().getSimpleName(), filter);
			ObjectMapper filteredMapper = mapper.copy();
			filteredMapper.setFilters(provider);
			return filteredMapper;
		}
		return mapper;
	}

	public<V> V mapJson(String json, Class<V> cls, String... outputFields) throws IOException {
		V value = null;

		if (json != null) {
			value = getFilteredObjectMapper(outputFields).readValue(json, cls);
		}

		return value;
	}
	
	/**
	 * @return generated JSON 
	 */
	public String map(Document doc) throws JSONException {		
		JSONWriter writer = new JSONStringer();
		writer.object();
		List<IndexableField> fields = doc.getFields();		
		// a numeric field stored but not searchable is stored twice (its text copy, see
		// map(IndexableMap)): each name is written once
		Set<String> names = new HashSet<>();
		for (IndexableField field : fields) {
			// Values come from DocumentArrayList.getValue, so a field with no value of any kind
			// throws IllegalArgumentException here.
			String fieldValue = String.valueOf(DocumentArrayList.getValue(field));
			if (fieldValue != null && names.add(field.name()))
				writer.key(field.name()).value(fieldValue);
		}
		writer.endObject();
		
		return writer.toString();
	}

	public Document map(IndexableMap map) {
		// The Document is created lazily, so an empty map, or one whose fields all map to null,
		// returns null.
		Document doc = null;
		
		for ( String name : map.keySet() ) {
			Object value = map.get(name);
			
			SchemaField registeredField = getIndexType().getRegisteredField(name);
			// Every key must be a registered schema field; an unknown key throws
			// IllegalArgumentException.
			if ( registeredField==null )
				throw new IllegalArgumentException( value.getClass() + " not supported for name " + name + " with value=" + value );
			
			Field field = getIndexType().valueOf(name, value, registeredField);
			if (field != null) {
				if ( doc==null ) {
					doc = new Document();
				}
				doc.add(field);
				
				// A second, text field may be added under the same name, which is why
				// map(Document) writes each name only once.
				Field numStrField = getIndexType().stringValueOf(name, value, registeredField);
				if ( numStrField != null ) {
					doc.add(numStrField);
				}
				
				facet(doc, name, value, registeredField);
			}			
		}

		return doc;
	}

	private LuceneIndexType getIndexType() {
		return config.getIndexType();
	}
	
	public IndexableMap map(Document doc, String... outputFields) {
		Set<String> outputFieldSet = getOutputFieldSet(outputFields);
		IndexableMap map = new IndexableMap();
		for (IndexableField field :doc) {
			// Filtering applies only when outputFields is non-null and getOutputFieldSet found a
			// non-null name; for example {"a"} keeps only fields named a.
			if ((outputFields != null && outputFieldSet != null && !outputFieldSet.contains(field.name()))) {
				continue;
			}
			
			Object value = DocumentArrayList.getValue(field);
			map.put( field.name(), value );
		}
		
		return map;
	}
	
    private Document facet(Document doc, String name, Object value, SchemaField registeredField) {
        Document ret = doc;
        
        // Adds nothing when the configuration disallows faceting, the field is not facetable, the
        // value is null or the index type returns no facet field; the passed document is returned
        // either way.
        if ( !canFacet() ) return ret;      
        
        if ( registeredField.isFacetable() && value!=null ) {
        	Field facetField = getIndexType().facetValueOf(name, value, registeredField);
        	if ( facetField != null ) {
        		doc.add(facetField);
        	}
        }
        
        return ret;
    }

    
	private boolean canFacet() {
		return config.canFacet();
	}
	
	/**
	 * @param inputFields Note that inputFields might be required 
	 * 		to generate the "intermediate" JSON value for mapping into a document
	 */
	public<V> Document map( V value, Class<V> cls, String... inputFields) throws IOException, JSONException {
		ResultType targetFormat = ResultType.getResultType( cls );
		
		Document doc = null;
		
		String json = null;
		// OBJECT falls through to JSON, and JSON to DOCUMENT
		switch ( targetFormat ){
			case MAP:
				doc = map( (IndexableMap) value );
				break;
			case OBJECT:
				// Trace for a bean: mapObject gives JSON filtered by inputFields, which falls
				// through to DOCUMENT and is parsed by map(String); a null bean gives null JSON,
				// the String cast keeps it null, and DOCUMENT casts null to a null Document.
				json = mapObject(value, inputFields);
			case JSON:
				if ( json==null ) json = (String) value;
			case DOCUMENT:
				if ( json != null ) {
					doc = map( json );
				} else {
					doc = (Document) value;
				}
				break;
			default:
				;
		}
		
		return doc;
	}

	@SuppressWarnings("unchecked")
	public<V> V map( Document doc, Class<V> cls, String... outputFields ) throws JSONException, IOException {
		V value = null;

		ResultType targetFormat = ResultType.getResultType( cls );
		
		String json = null;
		// Reverse of the method above: MAP keeps only outputFields, OBJECT goes Document to JSON
		// to a Jackson-read object with outputFields as the property filter, JSON returns the
		// generated string and DOCUMENT returns the document itself.
		switch ( targetFormat ){
			case MAP:
				value = (V) map( doc, outputFields );
				break;
			case OBJECT:
				json = map( doc );
				value = mapJson( json, cls, outputFields );
				break;
			case JSON:
				json = map( doc );
				value = (V) json; // should return JSON if that is the requested object
				break;
			case DOCUMENT:
				value = (V) doc;
				break;
			default:
				;
		}
		
		return value;
	}

	/**
	 * Returns an empty set for a null array, null when no element is non-null (an empty array
	 * included), and otherwise the non-null names without duplicates.
	 */
	private Set<String> getOutputFieldSet(String... outputFields) {
		Set<String> outputFieldSet = null;
		
		if ( outputFields == null ) {
			return Collections.emptySet();
		}
		
		for (int i=0; i<outputFields.length; i++) {
			if (outputFields[i] != null) {
				if (outputFieldSet == null) {
					outputFieldSet = new HashSet<String>();
				}
				outputFieldSet.add(outputFields[i]);
			}
		}
		
		return outputFieldSet;
	}
}
