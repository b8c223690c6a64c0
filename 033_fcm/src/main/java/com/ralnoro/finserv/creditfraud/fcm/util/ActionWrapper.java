/*
 * Wraps an Action so its values can be marshalled into a fulfillment request message, with most
 * getters delegating to the action. getDetails gathers, group by group, the detail properties
 * flagged as fulfillment variables. getFulfillmentMessage marshals this wrapper to XML through the
 * xmlSerializer bean, runs it through the demoFFRequestTemplates stylesheet when that bean is
 * present, and caches the result. setActionID updates both the action and any cached message, so
 * the message can be built before the action has its real ID.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.xml.XMLSerializer;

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

public class ActionWrapper
{
    Action _action;

    /**
     * Built once by getFulfillmentMessage; later changes to the action are not reflected in it,
     * except the ID patched in by setActionID.
     */
    private String _fulfillmentMessage;

    public ActionWrapper(Action action)
    {
        super();
        _action = action;
    }

    public Action getAction()
    {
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

    /**
     * Flattens every detail group of the action's entity into one list, in the order the groups
     * collection yields them.
     */
    public List<Details> getDetails()
    {
        List<Details> details = new ArrayList<Details>();
        Collection<DetailGroup> groups = _action.getEntity().getDetailGroups();
        for (DetailGroup group : groups)
        {
            details.addAll(getDataFromGroup(group));
        }
        return details;
    }

    /**
     * Makes one Details per map in the group, named after the group and holding only that map's
     * fulfillment-variable properties. Maps with none are dropped, so a group can contribute
     * nothing.
     */
    private List<Details> getDataFromGroup(DetailGroup group)
    {
        List<Details> groupData = new ArrayList<Details>();
        for (Map<String, DetailProperty> detailMap : group.getDetailMapList())
        {
            Details details = new Details();
            details.name = group.getName();
            for (DetailProperty detail : detailMap.values())
            {
                if (detail.isFulfillmentVariable())
                {
                    details.properties.add(detail);
                }
            }
            if (details.properties.size() > 0)
            {
                groupData.add(details);
            }
        }
        return groupData;
    }

    /**
     * Each date and time getter pair returns the same Date; only the property name differs.
     */
    public Date getActionDate()
    {
        return _action.getActionDateTime();
    }

    public Date getActionTime()
    {
        return _action.getActionDateTime();
    }

    public Date getSystemBlockDate()
    {
        return _action.getSystemBlockUntil();
    }

    public Date getSystemBlockTime()
    {
        return _action.getSystemBlockUntil();
    }
    public Date getTransactionBlockDate()
    {
        return _action.getTransactionBlockUntil();
    }
    
    public Date getTransactionBlockTime()
    {
        return _action.getTransactionBlockUntil();
    }
    
    
    
    public String getContactID()
    {
        return _action.getContactID();
    }

    public EntityType getContactType()
    {
        return _action.getContactType();
    }

    public String getParentEntityID()
    {
        return _action.getParentEntityID();
    }

    public EntityType getParentEntityType()
    {
        return _action.getParentEntityType();
    }

    public String getFulfillmentMessage() throws Exception
    {
        if (_fulfillmentMessage == null)
        {
            XMLSerializer xmlSerializer = (XMLSerializer) AppRegistryFactory.getAppRegistry().getBean("xmlSerializer");
            String xml = xmlSerializer.marshall(this);
            Templates templates = (Templates) AppRegistryFactory.getAppRegistry().getBean("demoFFRequestTemplates");
            // Without the template bean the marshalled XML is cached untransformed.
            if (templates != null)
            {
                StringWriter writer = new StringWriter();
                templates.newTransformer().transform(new StreamSource(new StringReader(xml)), new StreamResult(writer));

                xml = writer.toString();
            }

            _fulfillmentMessage = xml;
        }
        return _fulfillmentMessage;
    }

    public long getActionID()
    {
        return _action.getActionID();
    }

    public void setActionID(long actionID)
    {
        _action.setActionID(actionID);
        if (_fulfillmentMessage != null)
        {
            // Only the first <alertActionID>0</alertActionID> is replaced, e.g. setActionID(57)
            // turns it into <alertActionID>57</alertActionID>. A message already holding another
            // ID is left as it is.
            _fulfillmentMessage = _fulfillmentMessage.replaceFirst("<alertActionID>0</alertActionID>", "<alertActionID>" + actionID + "</alertActionID>");
        }
    }

    /**
     * One row of fulfillment data: a group name plus the fulfillment-variable properties from one
     * detail map.
     */
    public static class Details
    {
        private String name;
        private List<DetailProperty> properties = new ArrayList<DetailProperty>();

        public String getName()
        {
            return name;
        }

        public List<DetailProperty> getProperties()
        {
            return properties;
        }
    }

    /**
     * Reads the openToBuyAmount demographic detail as a Double, e.g. "1500.50" gives 1500.5.
     * Missing demographics, a missing detail or an unparsable value all give null, the last after
     * printing the stack trace.
     */
    public Double getOpenToBuyAmount()
    {
        DetailGroup demo = _action.getEntity().getDemographics();
        if (demo != null)
        {
            DetailProperty detail = demo.getDetail("openToBuyAmount");
            if (detail != null)
            {
                try
                {
                    return Double.parseDouble(detail.getValue());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
