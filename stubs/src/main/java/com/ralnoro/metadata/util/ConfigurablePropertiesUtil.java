/*
 * Stand-in for the platform's com.ralnoro.metadata.util.ConfigurablePropertiesUtil: reads the
 * configurable properties of a metadata object. The stand-in's components hold public properties
 * only; the private map is left as it is.
 */
package com.ralnoro.metadata.util;

import com.ralnoro.metadata.remote.MdObjectStore;
import com.ralnoro.metadata.remote.SoftwareComponent;

import java.util.Map;

public class ConfigurablePropertiesUtil {
    public static void getObjectProperties(MdObjectStore store, String id, Map<String, String> publicProperties,
            Map<String, String> privateProperties) {
        SoftwareComponent c = store.get(id);
        if (c != null) {
            publicProperties.putAll(c.getProperties());
        }
    }
}
