package com.ralnoro.finserv.creditfraud.metadata;

/**
 * A multi-org node: its id, name and the id of the tenant root it belongs to.
 */
public class MultiOrg {

	private Integer id;
	private String name;
	private Integer tenantId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getTenantId() {
		return tenantId;
	}

	public void setTenantId(Integer tenantId) {
		this.tenantId = tenantId;
	}
}
