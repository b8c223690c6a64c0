/*
 * Stand-in for the platform's com.ralnoro.services.information.metadata.Metadata: a metadata object.
 */
package com.ralnoro.services.information.metadata;

public interface Metadata {
    String getName();

    String getType();

    String getDescription();
}
