package com.ralnoro.finserv.rest.representations;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Wrapper class to hold different request types. For the time being
 * it only holds a String based query.
 */

public class Queries implements Serializable
{
    private static final long serialVersionUID = 5968612079073983410L;
    
    public static String FRAUD_INDICATOR = " +FRAUD_IND:1";
    public static String FRAUD_SCOPE_NAME = "FRAUD";

    @JsonProperty("query_string")
    private StringBasedQuery queryType;

    public StringBasedQuery getQueryType()
    {
        return queryType;
    }

    public void setQueryType(final StringBasedQuery queryType)
    {
        this.queryType = queryType;
    }
    
    /**
     * Empty only when no query type is set; the query inside is not checked.
     */
    public boolean isEmpty()
    {
        if(this.queryType == null) return true;
        return false;
    }

    /**
     * Returns the posted body, or builds a string based query from the
     * given parameters when the body is missing or empty.
     *
     * @param jsonBody Query request posted with the request
     * @param queryStr the query string; an empty one is treated as null
     * @param csvFieldList comma separated field list
     */
    public static final Queries valueOf(Queries jsonBody, String queryStr, String csvFieldList,
            String name, String schema, String scopeName, boolean risk)
    {
        // An empty query string is treated as none, so getUrls leaves out the q parameter.
        if (queryStr != null && queryStr.isEmpty()) {
            queryStr = null;
        }
            
        // A posted body that holds a query type takes precedence, and all the other parameters are
        // then ignored.
        if(jsonBody == null || jsonBody.isEmpty()) {
            jsonBody = new Queries();            

            StringBasedQuery query = new StringBasedQuery();            
            query.setQueryString(queryStr);
            query.setScope(scopeName);
            query.addCSVFields(csvFieldList);        
            query.setName(name);
            query.setSchema(schema);
            query.setRisk(risk);
            jsonBody.setQueryType(query);
        }

        return jsonBody;
    }

}
