package com.ralnoro.finance.fraud.transaction.stats.representations;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entries keep insertion order. MEDIA_TYPE_JSON_VALUE works out to
 * "application/vnd.sas.finance.transaction.values+json;charset=utf-8".
 */
public class TransactionValuesDto extends LinkedHashMap<String, Object> {

    /**
     * Media type identified for the TransactionValuesDto
     */
    public static final String MEDIA_TYPE = Constants.DOMAIN_VALUE
        + ".transaction.values";

    /**
     * JSON content type for the TransactionValuesDto.
     */
    public static final String MEDIA_TYPE_JSON_VALUE = MEDIA_TYPE
        + Constants.JSON_VALUE_CHARSET_UTF8;

    /**
     * Fixed at 2. This class provides no accessor for it.
     */
    @JsonProperty("version")
    private int version = 2;


    /**
     * Constructor.
     */
    public TransactionValuesDto() {
    }
    
    /**
     * Construct TransactionValuesDto
     * 
     * @param values the values to copy into this map
     */
    public TransactionValuesDto(Map<String, Object> values) {
        // Copies in the source map's iteration order. A null map throws NullPointerException.
        this.putAll(values);
    }

}
