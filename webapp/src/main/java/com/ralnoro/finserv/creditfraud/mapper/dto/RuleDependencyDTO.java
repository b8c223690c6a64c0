package com.ralnoro.finserv.creditfraud.mapper.dto;

import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * Rule dependency data transfer object; a simple container
 * class for transferring rule dependency records.
 *
 */
@JsonAutoDetect
@JsonPropertyOrder({
	"version",
	"id",
	"dependencyType",
	"rule"
})
public class RuleDependencyDTO extends AnyDTO<Integer> implements Serializable {

	private static final long serialVersionUID = 1L;

	// Written as "version" and placed first in the JSON property order. It is fixed at 1 and has
	// no accessor, so callers cannot change the schema version on the object.
	@JsonProperty("version")
	private int restSchemaVersion = 1;

	/**
	 * dependency type
	 */
	@JsonProperty("dependencyType")
	private String dependencyType;

	/**
	 * The dependent rule.
	 */
	@JsonProperty("rule")
	private RuleItemListEntryImpl rule;


	// The dependency type is not checked here; any string, including null, is stored and
	// serialized as given.
	public String getDependencyType() {
		return dependencyType;
	}

	public void setDependencyType(String dependencyType) {
		this.dependencyType = dependencyType;
	}

	/**
	 * Gets the dependent rule.
	 *
	 * @return the dependent rule
	 */
	public RuleItemListEntryImpl getRule() {
		return rule;
	}

	/**
	 * Sets the dependent rule.
	 *
	 * @param rule the new dependent rule
	 */
	public void setRule(RuleItemListEntryImpl rule) {
		this.rule = rule;
	}
}
