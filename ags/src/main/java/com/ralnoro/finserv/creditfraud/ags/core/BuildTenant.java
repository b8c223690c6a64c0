/*
 * Pairs a build number with a tenant id so the two can act together as one hash map key. Both
 * equals and hashCode call methods on both fields directly, so neither value may be null.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

public class BuildTenant {

	private Integer buildId;
	private Integer tenantId;

	public BuildTenant(Integer buildId, Integer tenantId) {
		this.buildId = buildId;
		this.tenantId = tenantId;
	}

	public Integer getBuildId() {
		return buildId;
	}

	public Integer getTenantId() {
		return tenantId;
	}

	@Override
	public int hashCode() {
		return buildId.hashCode() + tenantId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BuildTenant) {
			BuildTenant bt2 = (BuildTenant) obj;
			return buildId.equals(bt2.getBuildId()) && tenantId.equals(bt2.getTenantId());
		}
		return false;
	}

}
