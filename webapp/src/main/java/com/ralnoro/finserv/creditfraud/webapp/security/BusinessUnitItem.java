/*
 * A serializable holder for one business unit's id and name, plus root multi-org id and node key
 * that carry no JSON annotation. Jackson writes the annotated fields as "version", "id" and
 * "name", in the order the property-order annotation gives. Instances sort by name alone through
 * one comparator shared by the whole class, so lists of units can be ordered for display.
 */
package com.ralnoro.finserv.creditfraud.webapp.security;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.collections.comparators.NullComparator;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonAutoDetect
/**
 * Business Unit info that some data access controls should point to.
 */
@JsonPropertyOrder( {"version", "id", "name", "description", "tenantMultiOrgId" })
public class BusinessUnitItem implements Comparable<BusinessUnitItem>, Serializable {
    private static final long serialVersionUID = 4794947016741767801L;

    // Wraps case-insensitive ordering in a null-tolerant comparator so items without a name can be
    // sorted without a NullPointerException; "alpha" against "Beta" gives a negative result.
    static transient Comparator<String> comparator = new NullComparator(
            String.CASE_INSENSITIVE_ORDER);

    // Sent to clients as "version" with a default of 1 when no setter changes it.
    @JsonProperty("version")
    private int restSchemaVersion = 1;

    @JsonProperty("id")
    private Long _buId;

    @JsonProperty("name")
    private String _buName;

    private Integer _rootMultiOrgId;

    private String _rootMultiOrgNodeKey;

    @JsonProperty("id")
    public Long getBuId() {
        return _buId;
    }

    public void setBuId(Long buId) {
        _buId = buId;
    }

    @JsonProperty("name")
    public String getBuName() {
        return _buName;
    }

    public void setBuName(String buName) {
        this._buName = buName;
    }

    public Integer getRootMultiOrgId() {
        return _rootMultiOrgId;
    }

    public void setRootMultiOrgId(Integer rootMultiOrgId) {
        this._rootMultiOrgId = rootMultiOrgId;
    }

    public String getRootMultiOrgNodeKey() {
        return _rootMultiOrgNodeKey;
    }

    public void setRootMultiOrgNodeKey(String rootMultiOrgNodeKey) {
        this._rootMultiOrgNodeKey = rootMultiOrgNodeKey;
    }

    @Override
    public String toString() {
        // Returns an empty string for an unnamed unit, so display code never shows the text
        // "null".
        return _buName != null ? _buName : "";
    }

    // Compares names only, ignoring case and id, so units named "North" and "NORTH" compare as 0;
    // the argument itself must not be null.
    public int compareTo(BusinessUnitItem o) {
        return comparator.compare(_buName, o.getBuName());
    }
}
