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
 * Wraps an Action for marshalling and caches the fulfillment message built from it.
 */
public class ActionWrapper {

	Action _action;
	private String _fulfillmentMessage;
	
	public ActionWrapper(Action action)
	{
		_action = action;
	}

	public Action getAction() {
		return _action;
	}
	
	public String getOrgNodeName()
	{
		return _action.getOrgNodeName();
	}
	public boolean isSendFulfillment()
	{
		return FulfillmentUtil.isSendFulfillment(_action);
	}
	
	public List<Details> getDetails() {
		List<Details> details = new ArrayList<Details>();
		// The action's entity and its detail groups must be non-null.
		Collection<DetailGroup> groups = _action.getEntity().getDetailGroups();
		
		for (DetailGroup group : groups) {	
			details.addAll(getDataFromGroup(group));
		}
		
		return details;
	}
	
	/**
	 * Builds one Details per row, keeping only fulfillment variables. Rows with none are dropped.
	 */
	private List<Details> getDataFromGroup(DetailGroup group) {
		List<Details> groupData = new ArrayList<Details>();
		
		for (Map<String, DetailProperty> detailMap : group.getDetailMapList()) {
			Details details = new Details();
			details.name = group.getName();
			for (DetailProperty detail : detailMap.values()) {
				if (detail.isFulfillmentVariable())
					details.properties.add(detail);
			}
			
			// Check if this is an empty detail group
			if (details.properties.size() > 0)
				groupData.add(details);
		}
		
		return groupData;
	}
	
	/**
	 * The date portion of the actionDateTime, should be used along with getActionTime()
	 */
	public Date getActionDate() {
		// The date and time getters return the same full Date, and the caller formats the part it
		// needs.
		return _action.getActionDateTime();
	}

	/**
	 * The time portion of the actionDateTime, should be used along with getActionDate()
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
	
	public String getContactID() {
		return _action.getContactID();
	}
	
	public EntityType getContactType() {
		return _action.getContactType();
	}
	
	public String getParentEntityID() {
		return _action.getParentEntityID();
	}

	public EntityType getParentEntityType() {
		return _action.getParentEntityType();
	}

	/**
	 * Get the fulfillment request message that should be sent to fulfillment
	 * 
	 * @return the fulfillment request message for the action
	 * @throws Exception
	 */
	public String getFulfillmentMessage() throws Exception {
		// Built once and cached. Later changes to the action are not reflected, except the action
		// ID through setActionID.
		if (_fulfillmentMessage == null) {
			
			XMLSerializer xmlSerializer = (XMLSerializer) AppRegistryFactory.getAppRegistry().getBean("xmlSerializer");
		
			String xml = xmlSerializer.marshall(this);
			
			// get the transformer that will transform the fcm xml fulfillment
			// message request into the demo fulfillment message request
			Templates templates = (Templates) AppRegistryFactory.getAppRegistry().getBean("demoFFRequestTemplates");
			// Without the template bean, the serialized XML is used as is.
			if (templates != null) {
				StringWriter writer = new StringWriter();
				templates.newTransformer().transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));						
				xml = writer.toString();
			} 
			_fulfillmentMessage = xml;
		}
		return _fulfillmentMessage;
	}

	public long getActionID() {
		return _action.getActionID();
	}
	
	/**
	 * Set the action ID, this is done if the wrapper is created prior to the alert being saved to the database, after the alert is saved to the 
	 * database this method must be called
	 *	 
	 * @param actionID ID generated from the database
	 */
	public void setActionID(long actionID) {
		_action.setActionID(actionID);
		
		// if the fulfillment message has been created we need to update the actionID in the xml  
		if ( _fulfillmentMessage != null)
			_fulfillmentMessage = _fulfillmentMessage.replaceFirst("<alertActionID>0</alertActionID>", "<alertActionID>" + actionID + "</alertActionID>");
	}

	/**
	 * Get the open to buy amount from the demographics details, or null if it is missing or not a number
	 */
	public Double getOpenToBuyAmount()
	{
		//get demographics detail group
		DetailGroup demo = _action.getEntity().getDemographics();
		
		if (demo != null) {
			DetailProperty detail = demo.getDetail("openToBuyAmount");
			
			if (detail != null) {
				// A null or non-numeric value prints a stack trace and falls through to return
				// null.
				try {
					return Double.parseDouble(detail.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}

	/**
	 * Fields are set only by getDataFromGroup. getProperties returns the live list.
	 */
	public static class Details {
		private String name;
		private List<DetailProperty> properties = new ArrayList<DetailProperty>();
		
		public String getName() {
			return name;
		}
		
		public List<DetailProperty> getProperties() {
			return properties;
		}
	}
}
