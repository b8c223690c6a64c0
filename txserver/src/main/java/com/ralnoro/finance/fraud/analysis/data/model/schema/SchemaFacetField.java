package com.ralnoro.finance.fraud.analysis.data.model.schema;

/**
 * The {@link SchemaFacetField} is a first class citizen of the schema registration strategy<br>
 * 
 * @deprecated Facet settings are set in {@linkplain com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField}
 * 
 *
 */
@Deprecated
public class SchemaFacetField {
	
	private boolean facet = false;
	private boolean hierarchical = false;
	private String delimiter = "/";

	public SchemaFacetField(boolean facet) {
		this.facet = facet;
	}

	public SchemaFacetField(boolean facet, boolean hierarchical, String delimiter) {
		this.facet = facet;
		this.hierarchical = hierarchical;
		this.delimiter = delimiter;
	}

	public boolean isFacetable() {
		return facet;
	}

	public boolean isHierarchical() {
		return hierarchical;
	}
	
	/**
	 * The delimiter is a regular expression for String.split, so characters such as '.' or '|'
	 * need escaping. Null input gives null.
	 */
	public String[] valueOf(String value) {
		String[] ret = null;
		if (value!=null) {
			ret = value.split(delimiter);
		}
		return ret;
	}

}
