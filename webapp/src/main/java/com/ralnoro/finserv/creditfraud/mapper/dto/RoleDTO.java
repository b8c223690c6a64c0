/*
 * Describes a role with its privileges for JSON output, whose fields are chosen by the
 * "enableFields" filter. The privilege set is created lazily and only grows.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonFilter;

@JsonAutoDetect
@JsonFilter("enableFields")
@JsonPropertyOrder({"version", "id", "name", "description", "privileges"})
public class RoleDTO extends AnyDTO<Long> {

	private static final long serialVersionUID = 6264064325770204345L;

	@JsonProperty("version")
	private int restSchemaVersion = 1;
	
    @JsonProperty("privileges")
    private Set<PrivilegeDTO> privileges;

    public Set<PrivilegeDTO> getPrivileges() {
        // Never returns null: an absent set reads as an empty one, and callers get a read-only
        // view.
        return Collections.unmodifiableSet(privileges == null?new HashSet<PrivilegeDTO>(1):privileges);
    }

    public void setPrivileges(Set<PrivilegeDTO> privileges) {
        // Adds to any existing privileges instead of replacing them, so calling it twice unions
        // both sets.
        if(this.privileges == null) {
            this.privileges = new HashSet<>();
        }
        this.privileges.addAll(privileges);
    }

    public void addPrivilege(PrivilegeDTO privilege) {
        if(this.privileges == null) {
            this.privileges = new HashSet<>();
        }
        // Null privileges are skipped, although the set is still created.
        if(privilege != null) {
            this.privileges.add(privilege);
        }
    }

}
