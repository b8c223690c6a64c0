/*
 * Stand-in for the platform's com.ralnoro.metadata.remote.PropertySet: a named group of
 * properties of a software component.
 */
package com.ralnoro.metadata.remote;

import java.util.ArrayList;
import java.util.List;

public class PropertySet {
    private final String name;
    private final List<Property> properties = new ArrayList<Property>();

    public PropertySet(String name) {
        this.name = name;
    }

    public String getPropertySetName() {
        return name;
    }

    public List<Property> getSetProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return name + properties;
    }
}
