/*
 * Describes one indexed field: its name, a numeric data type code, the Java class of its values,
 * and whether it is stored, searchable and facetable. getStore maps the stored flag to Lucene's
 * Field.Store.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import org.apache.lucene.document.Field;

public class LuceneField {

    public static final String ANY = "*";

    private final String name;
    private boolean stored;
    private boolean searchable;
    private LuceneFacetField facet;

    //store data type
    private int dataType;

    //store data type class
    private final Class<?> typeClass;

    public LuceneField(String name, int dataType, Class<?> typeClass) {
        this(name, dataType, typeClass, false, false);
    }

    /**
     * A null store throws NullPointerException when it is unboxed. A null facetable leaves no
     * facet settings, so isFacetable() reports false. A null typeClass falls back to String, which
     * makes isNumber() false. Every field starts out searchable.
     */
    public LuceneField(String name, int dataType, Class<?> typeClass, Boolean store, Boolean facetable) {
        this.name = name;
        this.typeClass = (typeClass == null ? String.class : typeClass);
        this.dataType = dataType;
        this.stored = store;
        this.searchable = true; //by default, all fields are searchable
        setFacetable(facetable);
    }

    public Class<?> getTypeClass() {
        return typeClass;
    }

    /**
     * True for Integer, Long, Double and any other Number subclass.
     */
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
     * A null argument keeps the current facet settings. true or false replaces them with a new
     * non-hierarchical LuceneFacetField.
     */
    public void setFacetable(Boolean facetable) {
        if (facetable != null) {
            this.facet = new LuceneFacetField(facetable);
        }
    }

    public boolean isFacetable() {
        boolean ret = false;

        if (facet != null) {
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

    public Field.Store getStore() {
        Field.Store ret = stored ? Field.Store.YES : Field.Store.NO;
        return ret;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    @Override
    public String toString() {
        // Starts with a line separator so that fields printed one after another each appear on
        // their own line as "|key:value" pairs.
        final StringBuilder ret = new StringBuilder(System.lineSeparator());
        ret.append("|name:").append(name);

        ret.append("|dtype:").append(getDataType());
        ret.append("|store:").append(store());
        ret.append("|isnum:").append(isNumber());
        ret.append("|facet:").append(isFacetable());
        ret.append("|type:").append(getTypeClass());

        return ret.toString();
    }
}
