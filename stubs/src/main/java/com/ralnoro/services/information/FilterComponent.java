/*
 * Stand-in for the platform's com.ralnoro.services.information.FilterComponent: one condition of a
 * metadata search (attribute, comparison - 0 equals, 2 starts with - and value).
 */
package com.ralnoro.services.information;

public class FilterComponent {
    private final String attribute;
    private final int comparison;
    private final String value;
    private int aggregation;

    public FilterComponent(String attribute, int comparison, String value) {
        this.attribute = attribute;
        this.comparison = comparison;
        this.value = value;
    }

    public void setAggregation(int aggregation) {
        this.aggregation = aggregation;
    }

    public int getAggregation() {
        return aggregation;
    }

    public String getAttribute() {
        return attribute;
    }

    public int getComparison() {
        return comparison;
    }

    public String getValue() {
        return value;
    }

    /** @return true when the attribute value passes this condition */
    public boolean matches(String attributeValue) {
        if (attributeValue == null) {
            return false;
        }
        return comparison == 2 ? attributeValue.startsWith(value) : attributeValue.equals(value);
    }
}
