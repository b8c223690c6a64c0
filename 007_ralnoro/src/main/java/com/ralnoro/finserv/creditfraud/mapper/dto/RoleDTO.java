/*
 * Jackson-serialisable role DTO with a schema version and a set of privileges. The property order
 * is fixed as version, id, name, description, privileges.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder(value = {"version", "id", "name", "description", "privileges"})
public class RoleDTO extends AnyDTO<Long> {
    private static final long serialVersionUID = 6264064325770204345L;

    @JsonProperty("version")
    private int restSchemaVersion = 1;

    @JsonProperty(value="privileges")
    private Set<PrivilegeDTO> privileges;

    public RoleDTO() {

    }

    public Set<PrivilegeDTO> getPrivileges() {
        // Callers get a read-only view; while no privilege has been added, they get an empty set
        // instead of null.
        return Collections.unmodifiableSet(privileges == null ? new HashSet<PrivilegeDTO>(1) : privileges);
    }

    public void setPrivileges(Set<PrivilegeDTO> privileges) {
        // The given privileges are added to any already held, not swapped in, so two calls
        // accumulate.
        if(this.privileges == null) {
            this.privileges = new HashSet<PrivilegeDTO>();
        }
        this.privileges.addAll(privileges);
    }

    public void addPrivilege(PrivilegeDTO privilege) {
        if(this.privileges == null) {
            this.privileges = new HashSet<PrivilegeDTO>();
        }
        // A null privilege is ignored, though the backing set is still created.
        if(privilege != null) {
            this.privileges.add(privilege);
        }
    }

}
