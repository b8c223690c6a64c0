package com.ralnoro.finserv.creditfraud.webapp.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;

/**
 * A scoring model as the multi-org administration handles it: its name, the package it is deployed
 * in and the multi-org nodes it is assigned to.
 */
public class Model implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String packageName;
	private String createUser;
	private int version;
	private List<MultiOrgNode> multiOrgs = new ArrayList<MultiOrgNode>();

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPackageName() { return packageName; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public String getCreateUser() { return createUser; }
	public void setCreateUser(String createUser) { this.createUser = createUser; }
	public int getVersion() { return version; }
	public void setVersion(int version) { this.version = version; }
	public List<MultiOrgNode> getMultiOrgs() { return multiOrgs; }
	public void setMultiOrgs(List<MultiOrgNode> multiOrgs) { this.multiOrgs = multiOrgs; }
}
