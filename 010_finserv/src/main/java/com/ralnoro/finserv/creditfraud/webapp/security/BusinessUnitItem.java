/*
 * Holds one business unit's id, display name, root multiOrg id and root node key as a serializable
 * bean that Jackson auto-detects. Items order by name alone, ignoring case, through one shared
 * comparator that also accepts null names.
 */
package com.ralnoro.finserv.creditfraud.webapp.security;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.collections.comparators.NullComparator;
import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class BusinessUnitItem implements Comparable<BusinessUnitItem>, Serializable {

    /**
     * Wrapping the case-insensitive order in NullComparator keeps null names from throwing; by
     * default a null name sorts after every non-null one, so "alpha" comes before "Beta", which
     * comes before null.
     */
    static Comparator<String> comparator = new NullComparator(String.CASE_INSENSITIVE_ORDER);

    private Long              _buId;
    private String            _buName;
    private Integer           _rootMultiOrgId;
    private String            _rootMultiOrgNodeKey;


    public Long getBuId() {
        return _buId;
    }

    public void setBuId(Long buId) {
        this._buId = buId;
    }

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
        // Returns an empty string for a missing name so that display code never shows "null".
        return _buName != null ? _buName : "";
    }

    /**
     * Only the name is compared, so two items with different ids but names equal ignoring case
     * compare as 0.
     */
    public int compareTo(BusinessUnitItem o) {
        return comparator.compare(_buName, o.getBuName());
    }
}
