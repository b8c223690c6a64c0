/*
 * Mutable holder for the parameters of one request: queries, outcome field groups, database,
 * schema and index names, inclusion fields, scope, risk flag and row limit. Actions and options
 * fill it before execute reads it. CliTAServer builds a fresh one for each command line and
 * HttpServerHandler one for each request, and every action in that pass shares it.
 */
package com.ralnoro.finance.fraud.txserver.cli;

import com.ralnoro.finance.fraud.txserver.index.stream.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

	
	public ActionContext() {
		outcomesList = new ArrayList<>();
		queries = new ArrayList<>();
	}
	
	public List<String> getQueries() {
		return queries;
	}
	
	/**
	 * The default is stored into the list itself when the list is empty, so later calls to
	 * getQueries() return it too.
	 */
	public List<String> getQueries(String defaultValue) {
		if(queries.isEmpty()) {
			queries.add(defaultValue);
		}
		return queries;
	}
	public void addQuery(String query) {
		if(queries == null){
			queries = new ArrayList<>();
		}
		if(query != null) {
			// Queries are trimmed, and a null query is ignored.
			queries.add(query.trim());
		}
	}	
	public void setQuery(List<String> query) {
		this.queries = query;
	}

	public List<String[]> getOutcomes() {
		return outcomesList;
	}

	/**
	 * Merges all groups into one unordered set, dropping duplicates and group boundaries:
	 * [["a","b"],["b","c"]] becomes {a,b,c}. Null or empty groups are skipped.
	 */
	public Set<String> getOutcomeSet() {
		Set<String> outcomeSet = new HashSet<>();
		if(outcomesList != null && !outcomesList.isEmpty() ) {
			for(int i=0; i < outcomesList.size();i++) {
				String[] strArr = outcomesList.get(i);
				if(strArr != null && strArr.length > 0) {
					outcomeSet.addAll(Arrays.asList(strArr));
				}
			}
		}
		return outcomeSet;
	}

	
	public void addOutcomes(String[] outcomes) {
		if(outcomesList == null){
			outcomesList = new ArrayList<>();
		}
		if(outcomes != null && outcomes.length > 0){
			outcomesList.add(outcomes);
		}
	}	
	
	
	public void setOutcomes(List<String[]> outcomes) {
		this.outcomesList = outcomes;
	}	

	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * Names are upper-cased. A null argument keeps the previous value, so these setters cannot
	 * clear a name.
	 */
	public void setSchemaName(String schemaName) {
		if(schemaName != null) {
			this.schemaName = schemaName.toUpperCase();
		}
	}
	
	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		if(indexName != null) {
			this.indexName = indexName.toUpperCase();
		}
	}
	
	
	public String getDbType() {
		return dbType;
	}
	public void setDbType(String dbType) {
		if(dbType != null) {
			this.dbType = dbType.toUpperCase();
		}
	}

	@Override
	public String toString() {
		return "ActionContext:queries=" + queries + ", outcomesList=" +outcomesList + ", "
				+ "dbType=" +dbType + ", schemaName=" + schemaName + ", indexName="+ indexName;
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
	 * Boolean.valueOf gives true only for "true" in any case; any other text, including null,
	 * gives false.
	 */
	public void setRisk(String risk) {
		this.risk = Boolean.valueOf(risk);
	}

	public Boolean getRisk() {
		return this.risk;
	}
	
	/**
	 * The class argument is not read. Each call builds a new Scope from the stored string, or
	 * returns null when no scope is set.
	 */
	public Scope getScope(Class<Scope> scopeClass) {
		Scope ret = null;
		if(scope != null) {
			ret = new Scope(scope);
		}
		return ret;
	}

	/**
	 * A null or empty string selects the default; anything else is parsed and throws
	 * NumberFormatException if it is not an int. The limit stays 0 until this is called.
	 */
	public void setLimit(String limit, int defaultValue) {
		if(limit != null && !limit.isEmpty()) {
			this.limit = Integer.parseInt(limit);
		} else {
			this.limit = defaultValue;
		}
	}
	
	public int getLimit() {
		return limit;
	}
	


}
