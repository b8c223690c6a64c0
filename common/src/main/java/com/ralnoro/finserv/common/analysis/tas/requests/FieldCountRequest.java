package com.ralnoro.finserv.common.analysis.tas.requests;

import java.util.List;

import com.ralnoro.finserv.common.model.domain.FieldType;

/**
 * Asks the analysis server for the value counts and bounds of the fields of a named index.
 */
public class FieldCountRequest {

    private String name;
    private List<FieldType> fieldTypes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FieldType> getFieldTypes() {
        return fieldTypes;
    }

    public void setFieldTypes(List<FieldType> fieldTypes) {
        this.fieldTypes = fieldTypes;
    }
}
