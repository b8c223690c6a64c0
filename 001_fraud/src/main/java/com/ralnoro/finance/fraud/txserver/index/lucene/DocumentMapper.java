/*
 * Converts between Lucene documents and the caller's representations: JSON strings, field maps,
 * plain Java beans, or documents passed through unchanged. ResultType picks the representation
 * from the requested class, and the two generic map methods dispatch on it. Beans travel through
 * JSON via the Jackson ObjectMapper, while Lucene fields are built by the configured index type
 * and may be paired with facet fields. Field values read back from documents go through
 * DocumentArrayList.getValue.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.index.IndexableField;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.ser.impl.SimpleBeanPropertyFilter;
import org.codehaus.jackson.map.ser.impl.SimpleFilterProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONWriter;

public class DocumentMapper {
  
    private ObjectMapper mapper = null;
    private LuceneConfiguration config;

    public DocumentMapper(LuceneConfiguration config) {
        // Serialization skips empty arrays and null map values and does not fail on beans with no
        // properties; the filtered mappers copy these settings.
        mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.WRITE_EMPTY_JSON_ARRAYS, false);
        mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        this.config = config;
        
    }
    
    /**
     * Result kinds, each with the collection type that gathers search results of that kind.
     */
    public  enum ResultType {
    	DOCUMENT(){
           @Override
           public <V> Collection<V> getResultCollection(){
	           // Documents gather in a DocumentArrayList so the list prints as JSON.
	           return (Collection<V>)new DocumentArrayList(100);
        }}, 
        JSON {
     		@Override
            public <V> Collection<V> getResultCollection(){
         		return new JSONStringCollection<V>();
         	}
        },MAP {
        	@Override
            public <V> Collection<V> getResultCollection(){
            	return (Collection<V>) new ArrayList<V>(100);
            }
        },OBJECT {
        	@Override
        	public <V> Collection<V> getResultCollection(){
        		return new ArrayList<V>(100);
        	}
        };
        public abstract <V> Collection<V> getResultCollection();
        /**
         * Chosen by exact class identity: String gives JSON, Document gives DOCUMENT,
         * IndexableFieldMap gives MAP, and any other class, including subclasses of these, gives
         * OBJECT.
         */
        public static ResultType getResultType(Class<?> type) {
        	if(type==String.class) {
        		return JSON;
        	} else if(type==Document.class) {
        		return DOCUMENT;
        	} else if(type==IndexableFieldMap.class) {
        		return MAP;
        	} else {
        		return OBJECT;
        	}
        }
     }
    public <V> Collection<V> getResultCollection(Class<V> resultTypeClass){
    	return ResultType.getResultType(resultTypeClass).getResultCollection();
    }
    
    public <V> ResultType getResultType(Class<V> resultTypeClass){
    	return ResultType.getResultType(resultTypeClass);
    }
    public <V> String mapObject(V value,String ... outputFields) throws IOException {
    	String json = null;
    	// A null bean yields null rather than the JSON text null.
    	if(value!=null) {
    		json = getFilteredObjectMapper(outputFields).writeValueAsString(value);
    	}
    	return json;
    }
    
    public Document map(String json) throws JSONException {
    	Document doc=null;
    	if(json!=null) {
    		doc = new Document();
	    	// Every value is read with getString and handed, together with the key's registered
	    	// field (null if none), to the index type to build the Lucene field.
	    	JSONObject node = new JSONObject(json);
	    	Iterator<String> iter = node.keys();
	    	while(iter.hasNext()) {
	    		String key=iter.next();
	    		String value = node.getString(key);
	    		LuceneField registeredField = config.getIndexType().getRegisteredField(key);
	    		Field field = config.getIndexType().valueOf(key,value,registeredField);
	    		doc.add(field);
	    		doc=facet(doc,key,value,registeredField);
	    	}
    	}
    	return doc;
    }
    
    private ObjectMapper getFilteredObjectMapper(String ...outputFields) {
    	// With output fields, a fresh mapper is built from the base configuration plus a filter
    	// that keeps only those properties, registered under the id DocumentMapper; with none, the
    	// shared mapper is returned.
    	if(outputFields!=null && outputFields.length>0) {
    		SimpleBeanPropertyFilter filter =
           			  SimpleBeanPropertyFilter.filterOutAllExcept(outputFields);
           	  SimpleFilterProvider provider = new SimpleFilterProvider();
           	  provider.addFilter(this.getClass().getSimpleName(), filter);
           	  ObjectMapper filtered = new ObjectMapper();
           	  filtered.setSerializationConfig(mapper.getSerializationConfig().withFilters(provider));
           	  return filtered;
    	}
		return mapper;
    }
    public <V> V mapJson(String json,Class<V> cls, String ...outputFields) throws JsonParseException, JsonMappingException, IOException {
    	V value = null;
    	if(json!=null) {
    		value = getFilteredObjectMapper(outputFields).readValue(json, cls);
    	}
    	return value;
    }
    public String map(Document doc) throws JSONException {
    	JSONWriter writer = new JSONStringer();
    	writer.object();	
    	List<IndexableField> fields = doc.getFields();
    	for(IndexableField field:fields ) {
    		String fieldValue=String.valueOf(DocumentArrayList.getValue(field));
    		if(fieldValue!=null) {
    			writer.key(field.name()).value(fieldValue);
    		}
    	}
    	writer.endObject();
    	return writer.toString();
    }
    
   
    
   
    public Document map(IndexableFieldMap map) {
    	Document doc=null;
 
    	// Every key must be registered; one unregistered key aborts the whole mapping with
    	// IllegalArgumentException.
    	for(String name:map.keySet()) {
    		Object value = map.get(name); 
    		LuceneField registeredField = config.getIndexType().getRegisteredField(name);
    		if(registeredField!=null){
    			Field field = config.getIndexType().valueOf(name,value,registeredField);
    			if(field!=null){
    				// The document is created lazily, so an empty map, or one whose fields all map
    				// to null, yields null instead of an empty document.
    				if(doc==null){
    					doc=new Document();
    				}
    	    		doc.add(field);
    	    		doc=facet(doc,name, value.toString(),registeredField);
    			}
    		} else{
    			throw new IllegalArgumentException(value.getClass()+" not supported for name "+name+" with value="+value);
    		}
    	}
    	
    	return doc;
    }
    public IndexableFieldMap map(Document doc,String ...outputFields) {
    	// A null set means no filtering: giving no names, or only null names, returns every field.
    	Set<String> outputFieldSet = getOutputFieldSet(outputFields);
    	IndexableFieldMap map = new IndexableFieldMap();
    	for(IndexableField field:doc) {
    		if(outputFieldSet!=null && !outputFieldSet.contains(field.name())) continue;
    		Object value=DocumentArrayList.getValue(field);
    		
    		// Keys go through IndexableFieldMap.put, which upper-cases them by default, so a field
    		// named amount comes back under AMOUNT.
    		map.put(field.name(),value);
    	}
    	return map;
    }


	private Document facet(Document doc, String name, String value,LuceneField registeredField) {
		Document ret=doc;
		// Facet fields are added only when the configuration allows faceting, the field is
		// registered and facetable, and the value is non-empty; each value becomes a single-level
		// facet path.
		if(!canFacet()) return ret;
    	if(registeredField!=null && registeredField.isFacetable()) {
	    	if(value!=null && !value.isEmpty()){
	    		doc.add(new FacetField(name, new String[] { value} ));
	    	}
    	}
		return ret;
	}

	private boolean canFacet() {
		return this.config.canFacet();
	}
	public <V> Document map(V value,Class<V> cls,String ...inputFields) throws IOException, JSONException {
		ResultType targetFormat = ResultType.getResultType(cls);
		Document doc=null;
		String json = null;
		// Cases fall through in sequence. OBJECT serialises the bean to JSON, JSON reuses that
		// text or else takes the string value itself, and DOCUMENT parses any JSON or otherwise
		// casts the value. For example, String.class with {"a":"1"} enters at JSON, sets json to
		// that text, and DOCUMENT turns it into a document.
		switch(targetFormat) {
			case MAP:
				doc = map((IndexableFieldMap)value);
				break;
			case OBJECT:	
				json = mapObject(value,inputFields);
			case JSON:
				if(json==null) {
					json=(String)value;
				}
			case DOCUMENT:
				if(json!=null) {
					doc = map(json);
				} else {
					doc = (Document)value;
				}
		}
		return doc;
	}
	@SuppressWarnings("unchecked")
	public <V> V map(Document doc,Class<V> cls,String ... outputFields) throws JSONException, JsonParseException, JsonMappingException, IOException{
		V value=null;
		ResultType targetFormat = ResultType.getResultType(cls);
		String json = null;
		switch(targetFormat) {
			// MAP keeps only outputFields and OBJECT passes them on to mapJson; JSON and DOCUMENT
			// ignore them.
			case MAP:
				value = (V)map(doc, outputFields);
				break;
			case OBJECT:
				// Beans are rebuilt by turning the document into a JSON object of string values
				// and reading that with Jackson.
				json = map(doc);
				value=mapJson(json, cls,outputFields);
				break;
			case JSON:
				json = map(doc);
				value = (V)json;
				break;
			case DOCUMENT:
				value = (V)doc;
				break;
		}
		return value;
	}
    private Set<String> getOutputFieldSet(String ...outputFields){
    	Set<String> outputFieldSet=null;
    	if(outputFields==null){
			return outputFieldSet;
		} 
		// Null entries are skipped, and the set is created only when the first non-null name
		// appears.
		for(int i=0;i<outputFields.length;i++) {
			if(outputFields[i]==null){
				continue;
			}
			if(outputFieldSet==null){
				outputFieldSet=new HashSet<String>();
			}
			outputFieldSet.add(outputFields[i]);
		}
		return outputFieldSet;
    }
}
