/*
 * Stand-in for the platform's com.ralnoro.services.information.metadata.PropertySetInterface.
 */
package com.ralnoro.services.information.metadata;

import java.util.List;

public interface PropertySetInterface extends Metadata {
    List<PropertyInterface> getSetProperties();
}
