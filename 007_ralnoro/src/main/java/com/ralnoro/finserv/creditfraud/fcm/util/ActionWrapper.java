/*
 * Adapts a fraud action for fulfillment: its getters forward to the wrapped action and its entity,
 * getDetails flattens the entity's detail groups into records that keep only fulfillment-flagged
 * properties, and getFulfillmentMessage marshals the whole wrapper to XML, optionally passing it
 * through an XSLT template. The message is built once and cached, and setActionID patches the
 * cached text so that an ID assigned afterwards still reaches it.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;
import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * <p>Title: ActionWrapper</p>
 * <p>Description: A wrapper class to hold the action</p>
 */
public class ActionWrapper {
	/**
	 * Every forwarding getter dereferences it, so a null action makes them throw
	 * NullPointerException.
	 */
	Action _action;
	private String _fulfillmentMessage;
	
	private String _keepCheckout = "N";
	
	public ActionWrapper(Action action) {
		_action = action;
	}
	
	public Action getAction() { return _action; } 
	public String getOrgNodeName() { return _action.getOrgNodeName(); } 
	
	public boolean isSendFulfillment() {
		return FulfillmentUtil.isSendFulfillment(_action);
	}
	
	public List<Details> getDetails() {
		List<Details> details = new ArrayList<Details>();
		Collection<DetailGroup> groups = _action.getEntity().getDetailGroups();
		for(DetailGroup group : groups) {
			details.addAll(getDataFromGroup(group));
		}
		return details;
	}
	
	/**
	 * Each map in the group becomes one Details named after the group, holding only its flagged
	 * properties, and a map with none is dropped: maps {a flagged, b not} and {c not} give one
	 * Details holding a.
	 */
	private List<Details> getDataFromGroup(DetailGroup group) {
		List<Details> groupData = new ArrayList<Details>();
		for(Map<String,DetailProperty> detail_map : group.getDetailMapList()) {
			Details details = new Details();
			details.name = group.getName();
			for(DetailProperty detail : detail_map.values()) {
				//only add the properties with the fulfillment flag to true
				if(detail.isFulfillmentVariable()) {
					details.properties.add(detail);
				}
			}
			if(details.properties.size() > 0) {
				groupData.add(details);
			}
		}
		return groupData;
	}

	/**
	 * Each Date/Time pair returns the same value from the action.
	 */
	public Date getActionDate() { return _action.getActionDateTime(); }
	public Date getActionTime() { return _action.getActionDateTime(); }
	public Date getSystemBlockDate() { return _action.getSystemBlockUntil(); }
	public Date getSystemBlockTime() { return _action.getSystemBlockUntil(); }
	public Date getTransactionBlockDate() { return _action.getTransactionBlockUntil(); }
	public Date getTransactionBlockTime() { return _action.getTransactionBlockUntil(); }
	
	public String getContactID() { return _action.getContactID(); } 
	public EntityType getContactType() { return _action.getContactType(); }
	
	public String getParentEntityID() { return _action.getParentEntityID(); } 
	public EntityType getParentEntityType() { return _action.getParentEntityType(); }
	
	public String getFulfillmentMessage() throws Exception {
		if(_fulfillmentMessage == null) {
			XMLSerializer xmlSerializer = (XMLSerializer) AppRegistryFactory.getAppRegistry().getBean("xmlSerializer");
			String xml = xmlSerializer.marshall(this);
			Templates templates = (Templates) AppRegistryFactory.getAppRegistry().getBean("demoFFRequestTemplates");

			// A null template bean skips the transform, and the raw marshalled XML is kept.
			if(templates != null) {
				StringWriter writer = new StringWriter();
				templates.newTransformer().transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));
				xml = writer.toString();
			}
			_fulfillmentMessage = xml;
		}
		return _fulfillmentMessage;
	}
	
	public long getActionID() { return _action.getActionID(); } 
	public void setActionID(long actionID) { 
		_action.setActionID(actionID);
		if(_fulfillmentMessage != null) {
			// Only the first exact "<alertActionID>0</alertActionID>" is rewritten; for example,
			// ID 42 gives "<alertActionID>42</alertActionID>". A message holding any other ID
			// there is left unchanged.
			_fulfillmentMessage = _fulfillmentMessage.replaceFirst("<alertActionID>0</alertActionID>", "<alertActionID>"+actionID+"</alertActionID>");
		}
	} 
	
	/**
	 * Returns null when there are no demographics, when there is no accountOpenToBuyAmount detail,
	 * or when the value does not parse, a null value included; parse errors are printed, not
	 * thrown.
	 */
	public Double getOpenToBuyAmount() {
		DetailGroup demo = _action.getEntity().getDemographics();
		if (demo != null) {
			DetailProperty detail = demo.getDetail("accountOpenToBuyAmount");
			if (detail != null) {
				try {
					return Double.parseDouble(detail.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	public String getKeepCheckout() { 
		return _keepCheckout;
	}
	
	public void setKeepCheckout(String keepCheckout) {
		_keepCheckout = keepCheckout;
	}
	
	/**
	 * Its fields are set only by getDataFromGroup, and getProperties returns the live list.
	 */
	public static class Details {
		private String name;
		private List<DetailProperty> properties = new ArrayList<DetailProperty>();
		
		public String getName() { return name; }
		public List<DetailProperty> getProperties() { return properties; }
	}
}
