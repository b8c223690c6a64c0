/*
 * Stand-in for the platform's com.ralnoro.metadata.remote.MdObjectStore: the set of metadata
 * objects read in one request. The stand-in keeps the software components found, by id.
 */
package com.ralnoro.metadata.remote;

import java.util.LinkedHashMap;
import java.util.Map;

public class MdObjectStore {
    private final Map<String, SoftwareComponent> objects = new LinkedHashMap<String, SoftwareComponent>();

    void add(SoftwareComponent component) {
        objects.put(component.getId(), component);
    }

    public SoftwareComponent get(String id) {
        return objects.get(id);
    }
}
