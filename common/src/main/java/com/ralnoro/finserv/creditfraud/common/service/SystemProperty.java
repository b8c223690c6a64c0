/*
 * Holds one named system setting: its value, type, sub-type, labels, last updating user and a row
 * version. Any field can be filled by setters after the no-argument constructor. Nothing here
 * checks or limits the values.
 */
package com.ralnoro.finserv.creditfraud.common.service;

/**
 * One row of the system property table: a named setting of a type (and sub-type), with its
 * value, display label and row version.
 */
public class SystemProperty {

    private String name;
    private String value;
    private String type;
    private String subType;
    private String subTypeLabel;
    private String label;
    private String lastUpdateUser;
    /**
     * A primitive long, so a new object starts at 0, not null.
     */
    private long version;

    public SystemProperty() {
    }

    /**
     * Only the name and value are set; the other strings stay null and the version stays 0.
     */
    public SystemProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSubTypeLabel() {
        return subTypeLabel;
    }

    public void setSubTypeLabel(String subTypeLabel) {
        this.subTypeLabel = subTypeLabel;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Only the name and value appear, and a null one prints as "null", e.g. "timeout=null".
        return name + "=" + value;
    }
}
