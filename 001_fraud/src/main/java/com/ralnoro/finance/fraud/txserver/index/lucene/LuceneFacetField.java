/*
 * Holds a field's facet flags and a delimiter, and uses that delimiter to split a raw value into
 * path parts.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

public class LuceneFacetField {
	private boolean facet = false;
    private boolean hierarchical = false;
    private String delimiter="/";
	
	public LuceneFacetField(boolean facet){
		this.facet = facet;
	}
	
	public LuceneFacetField(boolean facet, boolean hierarchical, String delimiter) {
		this.facet = facet;
        this.hierarchical = hierarchical;
        this.delimiter = delimiter;
    }
	
	public boolean isFacetable(){
		return facet;
	}
	
	public boolean isHierarchical() {
        return hierarchical;
    }
	
	/**
	 * The delimiter goes to String.split as a regular expression, so "a/b/c" yields {"a","b","c"}.
	 * Null input returns null.
	 */
	public String[] valueOf(String value) {
	    String[] ret = null;
	    
        if (value != null) {
            ret = value.split(delimiter);
        }
        return ret;
    }
}
