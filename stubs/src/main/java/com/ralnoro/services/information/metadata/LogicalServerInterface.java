/*
 * Stand-in for the platform's com.ralnoro.services.information.metadata.LogicalServerInterface: a
 * logical server (a group of compute servers) of the metadata repository.
 */
package com.ralnoro.services.information.metadata;

public interface LogicalServerInterface extends Metadata {
}
