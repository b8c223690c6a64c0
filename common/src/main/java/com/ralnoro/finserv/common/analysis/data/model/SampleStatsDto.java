/*
 * Holds summary figures for a sample (name, document, field and term counts, disk size) together
 * with per-field term counts keyed by string, as a plain bean for JSON.
 */
package com.ralnoro.finserv.common.analysis.data.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SampleStatsDto {

    public static final String MEDIA_TYPE = "application/vnd.sas.finance.transaction.field.aggregate.stats";
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE + "+json;charset=utf-8";

    private String name;
    private int numDocuments;
    private int numFields;
    private int numTerms;
    private long diskSize;
    @JsonProperty("version")
    private int version = 2;

    /**
     * Final and created once; the setter merges into it rather than replacing it, and as a
     * ConcurrentHashMap it rejects null keys and values.
     */
    private final ConcurrentHashMap<String, FieldTermCountDto> termCounts = new ConcurrentHashMap<String, FieldTermCountDto>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumDocuments() {
        return numDocuments;
    }

    public void setNumDocuments(int numDocuments) {
        this.numDocuments = numDocuments;
    }

    public int getNumFields() {
        return numFields;
    }

    public void setNumFields(int numFields) {
        this.numFields = numFields;
    }

    public int getNumTerms() {
        return numTerms;
    }

    public void setNumTerms(int numTerms) {
        this.numTerms = numTerms;
    }

    public long getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(long diskSize) {
        this.diskSize = diskSize;
    }

    /**
     * Returns the live map, so a caller's changes go straight into this object.
     */
    public Map<String, FieldTermCountDto> getTermCounts() {
        return termCounts;
    }

    /**
     * Adds to the existing entries: matching keys are overwritten and others are kept; a null map,
     * key or value throws NullPointerException.
     */
    public void setTermCounts(Map<String, FieldTermCountDto> termCounts) {
        this.termCounts.putAll(termCounts);
    }

}
