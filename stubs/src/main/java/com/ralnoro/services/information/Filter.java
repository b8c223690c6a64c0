/*
 * Stand-in for the platform's com.ralnoro.services.information.Filter: a metadata search by object
 * type and one filter component.
 */
package com.ralnoro.services.information;

public class Filter {
    private String type;
    private FilterComponent filterComponent;

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setFilterComponent(FilterComponent filterComponent) {
        this.filterComponent = filterComponent;
    }

    public FilterComponent getFilterComponent() {
        return filterComponent;
    }
}
