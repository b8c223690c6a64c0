/*
 * Stand-in for the platform's com.ralnoro.services.information.metadata.SoftwareComponentInterface:
 * a software component with its property sets.
 */
package com.ralnoro.services.information.metadata;

import java.util.List;

public interface SoftwareComponentInterface extends Metadata {
    List<PropertySetInterface> getPropertySets();
}
