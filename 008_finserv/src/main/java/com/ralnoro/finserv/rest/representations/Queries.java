/*
 * Serializable wrapper that Jackson writes as a JSON object whose "query_string" member holds a
 * StringBasedQuery. valueOf builds it from request parameters, and main prints a sample
 * serialization.
 */
package com.ralnoro.finserv.rest.representations;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

 public  class Queries implements Serializable{

  @JsonProperty("query_string")
  private StringBasedQuery queryType;


  public StringBasedQuery getQueryType() {
  	return queryType;
  }
public void setQueryType(StringBasedQuery queryType) {
	this.queryType = queryType;
}
private static final long serialVersionUID = 5968612079073983410L;

  
  
  /**
   * A body counts as empty only when no inner query is set.
   */
  public boolean isEmpty() {
	  if (queryType == null) {
		  return true;
	  }
	  return false;
  }
  
  public static final Queries valueOf(Queries jsonBody, String queryStr, String fields, String name, String schema) {
      // An existing non-empty body is returned unchanged and the other four arguments are ignored;
      // only a null or empty body is rebuilt.
      if (jsonBody == null || jsonBody.isEmpty()) {
			
			jsonBody = new Queries();
			StringBasedQuery strQuery = new StringBasedQuery();
			strQuery.setQueryString(queryStr);
			// A null fields string adds nothing, so the list stays empty.
			strQuery.addCSVFields(fields);
			strQuery.setName(name);
			strQuery.setSchema(schema);
			jsonBody.setQueryType(strQuery);
      }
	  return jsonBody;
		
  }

  /**
   * Builds a sample query by hand and prints its JSON to standard output.
   */
  public static void main(String[] args) throws JsonGenerationException, JsonMappingException, IOException {

  	
  	ObjectMapper mapper = new ObjectMapper();
  	
    List<String> fields = new ArrayList<String>();
    fields.add("x");
    fields.add("y");
  	StringBasedQuery queryStr = new StringBasedQuery();
  	queryStr.setDefaultField("content");
  	queryStr.setQueryString("ucm_pos:90");
  	queryStr.setFields(fields);
  	Queries q =  new Queries();
  	q.setQueryType(queryStr);
  	String value = mapper.writeValueAsString(q);
  	System.out.println(value);
  	
  }
}
