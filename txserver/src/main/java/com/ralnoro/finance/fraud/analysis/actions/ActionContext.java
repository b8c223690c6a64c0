/*
 * Mutable holder for the parameters of one action run, filled by AbstractAction from the command
 * line or request URI and read by execute. The setters for schema, index and database type
 * upper-case their input and ignore null, so once such a value is set it cannot be cleared. The
 * lower-case getters return the same values in lower case. The numeric setters parse strings and
 * fall back to a supplied default when the text is null or empty. The static helpers decode
 * parameters straight from a URI without a context.
 */
package com.ralnoro.finance.fraud.analysis.actions;

import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finserv.common.analysis.data.api.requests.SearchPayloadDTO;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Context handed to an action. It holds the queries (there can be several),
 * the outcome fields, the schema and index names and the other request
 * parameters such as scope, risk, limit and time offset/period.
 */
public class ActionContext {
    private List<String> queries;
    private List<String[]> outcomesList;
    private String dbType;
    private String schemaName;
    private String indexName;
    private Set<String> inclusionFields;
    private String scope;
    private Boolean risk;
    private int limit;
    private Long tsOffset;
    private String tsPeriod;    
    private SearchPayloadDTO body;
    
    private IndexableMap indexableMap;
    
    /**
     * Both lists start empty, so readers see null only if setQuery or setOutcomes stores one;
     * addQuery and addOutcomes recreate the list in that case.
     */
    public ActionContext() {
    	outcomesList = new ArrayList<>();
    	queries = new ArrayList<>();
    }
    
    public List<String> getQueries() {
        return this.queries;
    }

    /**
     * If no query has been added, the default is stored into the list itself, so later calls to
     * either getQueries also return it.
     */
    public List<String> getQueries(String defaultValue) {
        if (this.queries.isEmpty()) {
            this.queries.add(defaultValue);
        }
        return this.queries;
    }

    /**
     * Queries are trimmed, and a null query is skipped.
     */
    public void addQuery(String query) {
    	if (this.queries == null)
    		this.queries = new ArrayList<>();
        if (query != null)
            this.queries.add(query.trim());
    }

    public void setQuery(List<String> query) {
        this.queries = query;
    }

    public List<String[]> getOutcomes() {
        return this.outcomesList;
    }

    /**
     * Flattens all outcome arrays into one set with no duplicates and no order; [[a,b],[b,c]]
     * gives {a,b,c}.
     */
    public Set<String> getOutcomeSet() {
    	Set<String> outcomeSet = new HashSet<>();
        if (this.outcomesList != null && !this.outcomesList.isEmpty()) {
        	for (int i=0; i<this.outcomesList.size(); i++) {
        		String[] strArr = this.outcomesList.get(i);
        		if (strArr != null && strArr.length > 0) {
        			outcomeSet.addAll(Arrays.asList(strArr));
        		}
        	}
        }
        return outcomeSet;
    }

    /**
     * Null or zero-length arrays are dropped, so each array added here has at least one element.
     */
    public void addOutcomes(String[] outcomes) {
    	if (outcomesList == null)
    		outcomesList = new ArrayList<>();
    	if (outcomes != null && outcomes.length > 0)
    		outcomesList.add(outcomes);
    }

    public void setOutcomes(List<String[]> outcomes) {
        this.outcomesList = outcomes;
    }

    public String getSchemaNameLowerCase() {
        String ret = schemaName;
        if (ret != null)
            ret = ret.toLowerCase();
        return ret;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        if (schemaName != null) {
            this.schemaName = schemaName.toUpperCase();
        }
    }

    public String getIndexNameLowerCase() {
        String ret = indexName;
        if (ret != null)
            ret = ret.toLowerCase();
        return ret;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        if (indexName != null)
            this.indexName = indexName.toUpperCase();
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        if (dbType != null)
            this.dbType = dbType.toUpperCase();
    }

    public String toString() {
        return "ActionContext:queries=" + queries + ", outcomesList=" + outcomesList + ", dbType=" + dbType + ", schemaName="
                + schemaName + ", indexName=" + indexName;
    }

    public void setInclusionFields(Set<String> inclusionFields) {
        this.inclusionFields = inclusionFields;
    }

    public Set<String> getInclusionFields() {
        return inclusionFields;
    }
    
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
    
    /**
     * Boolean.valueOf yields true only for the text true in any letter case; null, yes or 1 all
     * give false.
     */
    public void setRisk(String risk) {
        this.risk = Boolean.valueOf(risk);
    }
    
    public Boolean getRisk() {
        return this.risk;
    }
    
    /**
     * The argument is not used. Each call builds a new Scope from the stored string, or returns
     * null when no scope has been set.
     */
    public Scope getScope(Class<Scope> scopeClass) {
        Scope ret = null;
        if (scope != null)
            ret = new Scope(this.scope);
        return ret;
    }
    
    /**
     * A null or empty string falls back to defaultValue. Any other text must be an int, or
     * NumberFormatException is thrown and limit keeps its previous value.
     */
    public void setLimit(String limit, int defaultValue) {
        if (limit == null || limit.isEmpty()) {
            this.limit = defaultValue;
        } else {
            this.limit = Integer.parseInt(limit);
        }
    }

    public int getLimit() {
        return this.limit;
    }
    
    /**
     * Follows the same rule as setLimit, with a Long default that may be null; Long.valueOf throws
     * NumberFormatException on bad text.
     */
    public void setTsOffset(String tsOffset, Long defaultValue) {
        if (tsOffset == null || tsOffset.isEmpty()) {
            this.tsOffset = defaultValue;
        } else {
            this.tsOffset = Long.valueOf(tsOffset);
        }
    }
    
    public Long getTsOffset() {
        return this.tsOffset;
    }

    public void setTsPeriod(String tsPeriod) {
        this.tsPeriod = tsPeriod;
    }
    
    public String getTsPeriod() {
        return this.tsPeriod;
    }

    public void setBody(SearchPayloadDTO body) {
        this.body = body;
    }

    public SearchPayloadDTO getBody() {
        return body;
    }

    /**
     * QueryStringDecoder decodes the query part of the URI; a URI without one yields an empty map.
     */
    public static Map<String, List<String>> getParams(URI uri) {
        QueryStringDecoder queryStringDecoder = new QueryStringDecoder(uri);
        return queryStringDecoder.parameters();
    }

    /**
     * Returns the last schema value as written, without the upper-casing that setSchemaName
     * applies, or null when the parameter is absent.
     */
    public static String getSchema(URI uri) {
        String ret = null;
        Map<String, List<String>> params = getParams(uri);
        List<String> schemaNames = params.get("schema");
        if (schemaNames != null) {
            for (final String schemaName: schemaNames) {
                ret = schemaName;
            }
        }
        return ret;
    }

    /**
     * Applies the same last-value rule to the name parameter.
     */
    public static String getIndexName(URI uri) {
        String ret = null;
        Map<String, List<String>> params = getParams(uri);
        List<String> idxNames = params.get("name");
        if (idxNames != null) {
            for (final String idxName: idxNames) {
                ret = idxName;
            }
        }
        return ret;
    }

	public IndexableMap getIndexableMap() {
		return indexableMap;
	}

	public void setIndexableMap(IndexableMap indexableMap) {
		this.indexableMap = indexableMap;
	}
}
