/*
 * Mutable holder for one stored document's id, index, type and field values.
 */
package com.ralnoro.finserv.common.analysis.data.model.document;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A stored document: index, type, id and its field values.
 */
public class Document {

    private String id;
    private String index;
    private String type;
    private Map<String, Object> fields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getFields() {
        // A missing map is replaced by an empty LinkedHashMap that is stored, so values put
        // through the returned map are kept in insertion order. After setFields(null), the next
        // call builds a new map.
        if (fields == null) {
            fields = new LinkedHashMap<String, Object>();
        }
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }
}
