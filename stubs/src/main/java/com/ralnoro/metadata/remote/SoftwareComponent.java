/*
 * Stand-in for the platform's com.ralnoro.metadata.remote.SoftwareComponent: a deployed
 * application registered in the metadata server, with its own properties and property sets.
 */
package com.ralnoro.metadata.remote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoftwareComponent {
    private final String id;
    private final String name;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    private final List<PropertySet> propertySets = new ArrayList<PropertySet>();

    public SoftwareComponent(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The component's own (not grouped) properties. */
    public Map<String, String> getProperties() {
        return properties;
    }

    public List<PropertySet> getPropertySets() {
        return propertySets;
    }

    PropertySet propertySet(String setName) {
        for (PropertySet set : propertySets) {
            if (set.getPropertySetName().equals(setName)) {
                return set;
            }
        }
        PropertySet set = new PropertySet(setName);
        propertySets.add(set);
        return set;
    }

    @Override
    public String toString() {
        return "SoftwareComponent[" + id + ", " + name + "]";
    }
}
