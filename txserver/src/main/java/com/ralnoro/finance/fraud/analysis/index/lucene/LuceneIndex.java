/*
 * Describes one named Lucene index inside a snapshot: its document, field and term counts, its
 * disk size, per-field term statistics and named document scopes. The counts start at -1 and are
 * filled in later through the setters; LuceneReadableIndexResource.initMetadata sets all four at
 * once. The owning LuceneSnapshot supplies the directory and schema name, and a parentless index
 * falls back to the LUCENE_CLIENT schema name. The two maps are concurrent, but the scalar
 * counters are plain fields with no synchronization.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.analysis.index.stream.Scope;
import com.ralnoro.finserv.common.analysis.data.model.FieldTermCountDto;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@JsonAutoDetect()
public class LuceneIndex {
	
	/**
	 * Sentinel that every counter holds until its setter is called, so -1 means the value has not
	 * been computed yet.
	 */
	private final static long NA = -1;

	private String name;

	private int numDocuments;

	private int numFields;

	private int numTerms;

	private long diskSize;
	
	/**
	 * Excluded from JSON, which also keeps serialization from walking from the index back up into
	 * its snapshot.
	 */
	@JsonIgnore
	private final LuceneSnapshot parent;

	/**
	 * Statistics per field name, filled by add(String, FieldTermCountDto); a second add for the
	 * same field replaces the first.
	 */
	private final ConcurrentHashMap<String, FieldTermCountDto> termCounts;

	/**
	 * Scopes keyed by Scope.getName(); getNumDocuments(String) and getScopeSize read from this
	 * map.
	 */
	@JsonIgnore
	private final ConcurrentHashMap<String,Scope> windows;

	public LuceneIndex(String name, LuceneSnapshot parent) {
		this.name = name;
		this.numTerms = (int) NA;
		this.numFields = (int) NA;
		this.numDocuments = (int) NA;
		this.diskSize = NA;
		this.parent = parent;
		termCounts = new ConcurrentHashMap<String, FieldTermCountDto>();
		windows = new ConcurrentHashMap<String, Scope>();
	}

	@JsonIgnore
	public LuceneSnapshot getParent() {
		return parent;
	}
	
	@JsonIgnore
	public File getIndexRootDir() {
		// The index directory is named after the index, inside the parent's schema directory;
		// calling this on an index built with a null parent throws a NullPointerException.
		return new File(getParent().getSchema(),name);
	}

	public int getNumTerms() {
		return numTerms;
	}

	public void setNumTerms(int numTerms) {
		this.numTerms = numTerms;
	}

	public String getSchema() {
		return parent != null ? parent.getSchemaName() : ConnectorType.LUCENE_CLIENT.schemaName();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getDiskSize() {
		return this.diskSize;
	}
	
	public void setDiskSize(long diskSize) {
		this.diskSize = diskSize;
	}

	public String getDiskSizeDisplayName() {
		// Number and unit use the same thresholds, for example 2048 gives "2kB" and 60,000,000
		// gives 60000000 / 1048576 = 57, so "57MB"; while the size is still -1 the result is
		// "-1B".
		return normalizeSize(getDiskSize()) + normalizeUnit(getDiskSize());
	}

	public int getNumFields() {
		return this.numFields;
	}

	public void setNumFields(int numFields) {
		this.numFields = numFields;
	}

	public int getNumDocuments() {
		return this.numDocuments;
	}
	
	/**
	 * Uses the scope's size when a scope with that name exists; otherwise, including for a null
	 * name, it returns the whole-index count.
	 */
	public int getNumDocuments(String windowName) {
		int ret = getNumDocuments();
		if (windowName != null && windows.get(windowName) != null) {
			ret = windows.get(windowName).size();
		}
		return ret;
	}

	public void setNumDocuments(int numDocuments) {
		this.numDocuments = numDocuments;
	}

	private String normalizeUnit(long len) {
		if (len == 1) {
			return "B";
		} else if (len < 1024) {
			return "B";
		} else if (len < 1024 * 50000) {
			return "kB";
		} else {
			return "MB";
		}
	}

	private static String normalizeSize(long len) {
		if (len < 1024) {
			return String.valueOf(len);
		} else if (len < 1024 * 50000) {
			return String.valueOf(len / 1024);
		} else {
			// Integer division truncates, so 51,200,000 bytes is shown as 48 MB.
			return String.valueOf(len / (1024 * 1024));
		}
	}
	
	public void add(String fld, FieldTermCountDto ftc) {
		this.termCounts.put(fld, ftc);
	}

	public FieldTermCountDto getTermCounts(String fld) {
		return this.termCounts.get(fld);
	}
	
	public Map<String,FieldTermCountDto> getTermCounts() {
		return this.termCounts;
	}
	
	public void add(Scope scope) {
		this.windows.put(scope.getName(), scope);
	}
	
	public Scope getScope(String scopeName) {
		return this.windows.get(scopeName);
	}
	
	/**
	 * Returns -1 for an unknown scope, the same value as the unset sentinel.
	 */
	public int getScopeSize(String scopeName) {
		int ret = -1;
		Scope scope = getScope(scopeName);
		if (scope != null) {
			ret = scope.size();
		}
		return ret;
	}
	

}
