/*
 * Stand-in for the platform's com.ralnoro.services.information.metadata.PropertyInterface: a named value.
 */
package com.ralnoro.services.information.metadata;

public interface PropertyInterface {
    String getName();

    String getValue();
}
