/*
 * Describes one field that is moved into the index: its name, SQL type code and Java value class,
 * and whether it is stored, searchable and facetable. Equality, hashing and ordering all use only
 * the name. So two fields with the same name but different types count as the same entry in sets,
 * maps and sorted collections. The facet flag lives in a separate SchemaFacetField object, and
 * isFacetable reports false until setFacetable has been given a non-null value.
 */
package com.ralnoro.finance.fraud.analysis.data.model.schema;

/**
 * Capture the field data type that requires moving data from the wire to the schema in the index<br>
 *
 */
public class SchemaField implements Comparable<SchemaField>{
	
	/**
	 * The catch-all field name. The registry falls back to the field registered under this name
	 * when a lookup by name fails.
	 */
	public static final String ANY = "*";
	
	//final class level detail on field type
	private final String name;
    private final Class<?> typeClass;
    
    //ddl field details
    private boolean stored;
    private boolean searchable;
    
    private int dataType;
    
	private SchemaFacetField facet;

	public SchemaField (String name, int dataType, Class<?> typeClass)
	{
		// Passes false for both store and facetable, so a field built this way is unstored and has
		// a facet object that reports false.
		this(name, dataType, typeClass,false,false);
	}
	
    public SchemaField (String name, int dataType, Class<?> typeClass, Boolean store, Boolean facetable)
    {
    	this.name = name;
    	this.typeClass = (typeClass==null) ? String.class : typeClass;
    	this.dataType = dataType; //dataType.getVendorTypeNumber() for jdbc more info
    	this.stored = store;
    	// Every new field starts out searchable, whatever the other arguments are.
    	this.searchable = true;
    	setFacetable(facetable);
    }

    public Class<?> getTypeClass() {
		return typeClass;
	}
    
    public boolean isNumber() {
    	return Number.class.isAssignableFrom(getTypeClass());
    }
    
    public boolean store() {
    	return stored;
    }
    
    public void setStore(boolean store) {
    	this.stored = store;
    }
    
    public String name() {
        return name;
    }

    /**
     * A null value keeps the current facet object. A non-null value replaces it with a new
     * non-hierarchical facet, so any earlier facet settings are lost.
     */
    public void setFacetable(Boolean facetable) {
    	if (facetable!=null) {
    		this.facet = new SchemaFacetField(facetable.booleanValue());
    	}
    }
    
    public boolean isFacetable() {
    	boolean ret = false;
    	if(facet!=null) {
    		ret = facet.isFacetable();
    	}
    	return ret;
    }

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	
	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	@Override
	public String toString() {
		// Starts with a line separator, so a printed collection of fields shows one field per
		// line.
		StringBuilder ret = new StringBuilder(System.lineSeparator());
		ret.append("|name:");ret.append(name);
		ret.append("|dtype:");ret.append(getDataType());
		ret.append("|searchable:");ret.append(isSearchable());
		ret.append("|store:");ret.append(store());
		ret.append("|isnum:");ret.append(isNumber());
		ret.append("|facet:");ret.append(isFacetable());
		ret.append("|type:");ret.append(getTypeClass());
		return ret.toString();
	}

	/**
	 * Hashes only the name, to stay consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SchemaField other = (SchemaField) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	/**
	 * Orders names lexicographically, which is consistent with equals, so a TreeSet keeps one
	 * field per name.
	 */
	@Override
	public int compareTo(SchemaField o) {
		return this.name.compareTo(o.name);
	}
}
