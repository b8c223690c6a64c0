/*
 * Describes one deployment package by key and name. It holds the rule entries added, updated and
 * deactivated, and the models added and removed, relative to the previous build. The caller fills
 * the lists through the setters. The counts, the change test and the text built from them read
 * those lists directly. The production and testing rule lists and the deployable models are
 * carried along but take no part in the change test.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.ModelScore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DeploymentPackage {

    String key ;
    String name;
    /**
     * additions, updates and deactivated start null and must be set before any count method is
     * called. The same holds for isChangedFromPreviousBuild, getDescriptionOfChanges and
     * getDecoratedName, since all of these call size() on these lists.
     */
    List<RuleItemListEntry> additions;
    List<RuleItemListEntry> updates;
    List<RuleItemListEntry> deactivated;
    List<ModelScore> deployableModels;
    /**
     * The two model lists start empty, so a package with no model changes needs no setter call for
     * them.
     */
    List<ModelScore> removedModels = new ArrayList<ModelScore>();
    List<ModelScore> addedModels = new ArrayList<ModelScore>();
    Date lastDeploymentTimestamp;

    Integer id;

	public void setAdditions(List<RuleItemListEntry> additions) {
		this.additions = additions;
	}
	public List<RuleItemListEntry> getAdditions() {
		return additions;
	}
	public void setUpdates(List<RuleItemListEntry> updates) {
		this.updates = updates;
	}
	public List<RuleItemListEntry> getUpdates() {
		return updates;
	}
	public void setDeactivated(List<RuleItemListEntry> deactivated) {
		this.deactivated = deactivated;
	}
	public List<RuleItemListEntry> getDeactivated() {
		return deactivated;
	}
	public Date getLastDeploymentTimestamp() {
		return lastDeploymentTimestamp;
	}
	public void setLastDeploymentTimestamp(Date timestamp) {
        this.lastDeploymentTimestamp = timestamp;
    }
	public int getDeactivatedCount() {
		return deactivated.size();
	}
	public int getAdditionCount() {
		return additions.size();
	}
	public int getUpdateCount() {
		return updates.size();
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * True when any of the five change lists is non-empty. deployableModels and the production and
	 * testing lists are not counted.
	 */
	public boolean isChangedFromPreviousBuild() {
        return deactivated.size() + updates.size() + additions.size() + addedModels.size() + removedModels.size() > 0;
	}
	/**
	 * Parts appear in a fixed order joined by commas. For example, 2 additions, no updates, 1
	 * deactivation and 1 added model give "2 added, 1 deactivated, 1 added models".
	 */
	public String getDescriptionOfChanges() {
		StringBuffer description = new StringBuffer();
		String separator = "";

		if (!isChangedFromPreviousBuild()) {
			description.append("no changes");
		} else {

			if (additions.size() > 0) {
                description.append(additions.size()+" added");
				separator = ", ";
			}

			if (updates.size() > 0) {
				description.append(separator + updates.size() + " updated");
				separator = ", ";
			}

			if (deactivated.size() > 0) {
				description.append(separator + deactivated.size() + " deactivated");
				separator = ", ";
			}

            if (addedModels.size() > 0) {
                description.append(separator + addedModels.size() + " added models");
                separator = ", ";
            }

            if (removedModels.size() > 0) {
                // No separator is set here because this is always the last part.
                description.append(separator + removedModels.size() + " models removed");
            }

		}
		return description.toString();
	}
	/**
	 * Trims name and key, both of which must be set, and marks a changed package with a trailing
	 * star, so a name of " Core " and key K1 give "Core (K1)*".
	 */
	public String getDecoratedName() {
		if (isChangedFromPreviousBuild()) {
			return name.trim()+" ("+key.trim()+")*";
		} else {
			return name.trim()+" ("+key.trim()+")";
		}
	}

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return this.id;
    }

    public List<ModelScore> getDeployableModels() {
        return deployableModels;
    }

    public void setDeployableModels(List<ModelScore> deployableModels) {
        this.deployableModels = deployableModels;
    }

    public List<ModelScore> getRemovedModels() {
        return removedModels;
    }

    public void setRemovedModels(List<ModelScore> removedModels) {
        this.removedModels = removedModels;
    }

    public List<ModelScore> getAddedModels() {
        return addedModels;
    }

    public void setAddedModels(List<ModelScore> addedModels) {
        this.addedModels = addedModels;
    }

	private List<RuleItemListEntry> productionRules = new ArrayList<RuleItemListEntry>();
	private List<RuleItemListEntry> testingRules = new ArrayList<RuleItemListEntry>();

	public List<RuleItemListEntry> getProductionRules() {
		return productionRules;
	}

	public void setProductionRules(List<RuleItemListEntry> productionRules) {
		this.productionRules = productionRules;
	}

	public List<RuleItemListEntry> getTestingRules() {
		return testingRules;
	}

	public void setTestingRules(List<RuleItemListEntry> testingRules) {
		this.testingRules = testingRules;
	}
}
