/*
 * Exposes an Action to the view layer, mostly by forwarding getters to the wrapped action.
 * getDetails walks the detail groups of the action's entity and keeps, for each detail map, only
 * the properties flagged as fulfillment variables. getOpenToBuyAmount reads a numeric value from
 * the entity's demographics group. The keep-checkout flag is the only state kept in the wrapper
 * itself.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ActionWrapper {

	Action _action;

	/**
	 * Held only in the wrapper and never passed to the action. It starts as "N" until
	 * setKeepCheckout changes it.
	 */
	private String _keepCheckout = "N";

	public ActionWrapper(Action action) {
		_action = action;
	}

	public Action getAction () { return _action; }

	public String getOrgNodeName() {
		return _action.getOrgNodeName();
	}

	/**
	 * Always false here.
	 */
	public boolean isSendFulfillment () { return false; }

	public List<Details> getDetails () {
		List<Details> details = new ArrayList<Details> ();
		Collection<DetailGroup> groups = _action.getEntity().getDetailGroups();
		// The result follows the iteration order of the groups and, within each group, of its
		// detail maps.
		for (DetailGroup group : groups) {
			details.addAll(getDataFromGroup(group));
		}

		return details;
	}

	/**
	 * Collects the fulfillment variables of each detail map in the group.
	 */
	private List<Details> getDataFromGroup(DetailGroup group) {
		// Builds one Details per detail map, each named after the group. For example, a group with
		// three maps where only two hold fulfillment variables yields two entries, both with the
		// group's name.
		List<Details> groupData = new ArrayList<Details> ();
		for (Map<String,DetailProperty> detailMap : group.getDetailMapList()) {
			Details details = new Details ();
			details.name = group.getName();
			for (DetailProperty detail : detailMap.values()) {
				if (detail.isFulfillmentVariable()) {
					details.properties.add(detail);
				}
			}
			
			// Maps with no fulfillment variables are skipped, so a Details entry is never empty.
			if (details.properties.size() > 0) {
				groupData.add(details);
			}
		}
		return groupData;
	}

	public Date getActionDate() {
		return _action.getActionDateTime();
	}

	/**
	 * Each Date/Time getter pair returns the same Date from the action. The two differ only in
	 * name.
	 */
	public Date getActionTime() {
		return _action.getActionDateTime();
	}

	public Date getSystemBlockDate() {
		return _action.getSystemBlockUntil();
	}

	public Date getSystemBlockTime() {
		return _action.getSystemBlockUntil();
	}

	public Date getTransactionBlockDate() {
		return _action.getTransactionBlockUntil();
	}

	public Date getTransactionBlockTime() {
		return _action.getTransactionBlockUntil();
	}

	public String getContactID () { return _action.getContactID(); }
	public EntityType  getContactType () { return _action.getContactType(); }
	public String getParentEntityID() { return _action.getParentEntityID(); }
	public EntityType getParentEntityType() { return _action.getParentEntityType(); }

	/**
	 * Always returns null here.
	 */
	public String getFulfillmentMessage () throws Exception {
		return null;
	}

	public long getActionID() {
		return _action.getActionID();
	}

	/**
	 * Writes through to the wrapped action, so the new id is seen by everyone who holds that
	 * action.
	 */
	public void setActionID(long actionID) {
		_action.setActionID(actionID);
	}

	/**
	 * Parses the "accountOpenToBuyAmount" detail, so "1500.00" gives 1500.0. The result is null
	 * when there are no demographics, the detail is absent, or its value is null or not a number.
	 */
	public Double getOpenToBuyAmount() {
		// amount could be null
		Double amount = null;
        // pull the open-to-buy amount from the demographics
		DetailGroup demo = _action.getEntity().getDemographics();
		if (demo != null) {
			DetailProperty detail = demo.getDetail("accountOpenToBuyAmount");
			if (detail != null) {
				try {
					amount = Double.parseDouble(detail.getValue());
				}
				catch (Exception e) {
					amount = null;
					e.printStackTrace();
				}
			}
		}
		return amount;
	}

	public String getKeepCheckout() { return _keepCheckout; }
	public void setKeepCheckout(String keepCheckout) { this._keepCheckout = keepCheckout; }
	public String getMemoPreview() { return _action.getMemoPreview(); }


	/**
	 * Its fields have no setters. They are filled directly by the enclosing class in
	 * getDataFromGroup.
	 */
	public static class Details {
		private String name;
		private List<DetailProperty> properties = new ArrayList<DetailProperty> ();

		public String getName() { return name; }
		public List<DetailProperty> getProperties() { return properties; }
	}
}
