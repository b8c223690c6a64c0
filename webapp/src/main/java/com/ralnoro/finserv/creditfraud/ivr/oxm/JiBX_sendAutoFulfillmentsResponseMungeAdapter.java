/*
 * Writes alert-service response objects as XML through a JiBX MarshallingContext, with one static
 * method per object shape. Each method pushes its object onto the context and writes child
 * elements or hands off to a lower-level method. It then pops the object, so the pushes and pops
 * stay paired even at depth. The alert path runs from IVRAlert down through detail-group wrappers,
 * lists, maps and DetailProperty items, and through transaction lists to single fields. The save
 * path runs from SaveAlertResponse to identities and warnings. Every element uses namespace index
 * 3 from the table the calling marshaller has pushed, as the UpdateAlertResponse marshaller does.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.webapp.util.EntityTypeConverter;

import java.util.Map;

import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * The class is abstract and holds only static methods, so callers use it without creating an
 * instance.
 */
public abstract class JiBX_sendAutoFulfillmentsResponseMungeAdapter
{


    /**
     * JiBX marshalling handler
     * @param obj
     * @param ictx
     */
    public static void JiBX_sendAutoFulfillmentsResponse_marshal_1_0(IVRFulfillment obj, MarshallingContext ictx) throws JiBXException
    {
        // Writes five simple child elements in a fixed order. The numeric fields are turned into
        // text with Utility.serializeLong or serializeInt, and fulfillmentType is written as
        // given.
        ictx.pushObject(obj);
        ictx.element(3, "alertID", Utility.serializeLong(obj.JiBX_access_load__alertID_1_0()));
        ictx.element(3, "alertVersion", Utility.serializeInt(obj.JiBX_access_load__alertVersion_1_0()));
        ictx.element(3, "strategyID", Utility.serializeLong(obj.JiBX_access_load__strategyID_1_0()));
        ictx.element(3, "queueID", Utility.serializeLong(obj.JiBX_access_load__queueID_1_0()));
        ictx.element(3, "fulfillmentType", obj.JiBX_access_load__fulfillmentType_1_0());
        ictx.popObject();
    }


    /**
     * JiBX marshalling handler
     * @param obj
     * @param ictx
     */
    public static void JiBX_sendAutoFulfillmentsResponse_marshal_1_1(RootElementContainer obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        // The children map goes to the marshaller that the context has registered under the name
        // java.util.Map-0. Its XML form therefore depends on the marshaller that the active
        // binding factory supplies for that name.
        java.util.Map children = obj.JiBX_access_load__children_1_0();
        ((IMarshallingContext) ictx).getMarshaller("java.util.Map-0").marshal(children, ictx);
        ictx.popObject();
    }


    /**
     * JiBX marshalling handler for object attribute values.
     * @param obj object to be marshalled
     * @param ictx marshalling context
     * @throws JiBXException on marshalling error
     */
    public static void JiBX_getAlertsResponse_marshalAttr_1_1
        (DetailProperty obj, MarshallingContext ictx)
        throws JiBXException {
        
        ictx.pushObject(obj);
        // Writes only the name attribute. It must run while the enclosing item start tag is still
        // open, before closeStartContent, as marshal_1_2 calls it.
        ictx.attribute(0, "name", obj.getName());
        ictx.popObject();
    }
    
    
    /**
     * JiBX marshalling handler
     * @param obj
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_1(DetailProperty obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        java.lang.String value = obj.getValue();
        // A null value leaves the item element empty. An IOException from the writer is rewrapped
        // as a JiBXException, so callers handle a single exception type.
        if (value != null) {
            try { ictx.writeContent(value); } catch (java.io.IOException e) { throw new JiBXException(e.getMessage(), e); }
        }
        ictx.popObject();
    }
    
    
    /**
     * JiBX marshalling handler
     * @param obj
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_2(java.util.Collection obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        java.lang.Object iter = obj.iterator();
        // An empty collection writes nothing. Any element that is not a DetailProperty throws
        // ClassCastException at the cast.
        for (boolean hasNext = ((java.util.Iterator) iter).hasNext(); hasNext; hasNext = ((java.util.Iterator) iter).hasNext()) {
            DetailProperty property = (DetailProperty)((java.util.Iterator) iter).next();
            // Each property becomes an item element with a name attribute and text content.
            // Namespace 3 is declared as the default namespace on the item. The attribute is
            // written before closeStartContent because attributes can only be added while the
            // start tag is open.
            ictx.startTagNamespaces(3, "item", new int[] {3}, new String[] {""});
            JiBX_getAlertsResponse_marshalAttr_1_1(property, ictx);
            ictx.closeStartContent();
            JiBX_getAlertsResponse_marshal_1_1(property, ictx);
            ictx.endTag(3, "item");
        }
        ictx.popObject();
    }


    /**
     * JiBX marshalling handler
     * @param obj 
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_3(com.ralnoro.finserv.creditfraud.ivr.util.IVRDetailGroupWrapper obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        java.util.Collection details = obj.getDetails();
        // A null detail collection writes nothing, which leaves the surrounding contact or
        // demographic element empty.
        if (details != null) {
            JiBX_getAlertsResponse_marshal_1_2(details, ictx);
        }
        ictx.popObject();
    }
    
    
    /**
     * JiBX marshalling handler
     * @param obj
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_4(Map obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);       
        // Only the map's values are written and the keys are ignored. Each value must be a
        // DetailProperty, and items appear in the map's iteration order.
        JiBX_getAlertsResponse_marshal_1_2(obj.values(), ictx);
        ictx.popObject();
    }
    
    
    /**
     * JiBX marshalling handler
     * @param obj 
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_5(java.util.List obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        java.lang.Object iter = obj.iterator();
        for (boolean hasNext = ((java.util.Iterator) iter).hasNext(); hasNext; hasNext = ((java.util.Iterator) iter).hasNext()) {
            // Each map in the list produces one verification element containing that map's values
            // as item elements. List elements that are not Maps throw ClassCastException.
            Map map = (Map)((java.util.Iterator) iter).next();
            ictx.startTagNamespaces(3, "verification", new int[] {3}, new String[] {""}).closeStartContent();
            JiBX_getAlertsResponse_marshal_1_4(map, ictx);
            ictx.endTag(3, "verification");
        }
        ictx.popObject();
    }


    /**
     * JiBX marshalling handler
     * @param obj 
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_6(com.ralnoro.finserv.creditfraud.ivr.util.IVRDetailGroupWrapper obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        java.util.List detailMapList = obj.getDetailMapList();
        // A null list writes no verification elements. Unlike contact and demographic,
        // verifications get no wrapping element.
        if (detailMapList != null) {
            JiBX_getAlertsResponse_marshal_1_5(detailMapList, ictx);
        }
        ictx.popObject();
    }


    /**
     * JiBX marshalling handler for object attribute values.
     * @param obj object to be marshalled
     * @param ictx marshalling context
     * @throws JiBXException on marshalling error
     */
    public static void JiBX_getAlertsResponse_marshalAttr_1_7
        (com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction.Field obj, MarshallingContext ictx)
        throws JiBXException {
        
        ictx.pushObject(obj);
        // The field's name becomes the name attribute of the enclosing field element, so this call
        // must come before closeStartContent.
        ictx.attribute(0, "name", obj.JiBX_access_load__name_1_0());
        ictx.popObject();

    }
    
    
    /**
     * JiBX marshalling handler
     * @param obj 
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_7(com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction.Field obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        
        // Field values of any type are turned into text by DataTypeConverter.formatObject before
        // being written as element content. IOException is rewrapped as JiBXException.
        try { ictx.writeContent(DataTypeConverter.formatObject(obj.JiBX_access_load__value_1_0())); } catch (java.io.IOException e) { throw new JiBXException(e.getMessage(), e); }
        ictx.popObject();
    }


    /**
     * JiBX marshalling handler
     * @param obj 
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_8(java.util.List obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        java.lang.Object iter = obj.iterator();
        for (boolean hasNext = ((java.util.Iterator) iter).hasNext(); hasNext; hasNext = ((java.util.Iterator) iter).hasNext()) {
            com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction.Field field = (com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction.Field)((java.util.Iterator) iter).next();
            // Each field becomes a field element with a name attribute and formatted text content,
            // following the same open, attribute, close, content order as item elements.
            ictx.startTagNamespaces(3, "field", new int[] {3}, new String[] {""});
            JiBX_getAlertsResponse_marshalAttr_1_7(field, ictx);
            ictx.closeStartContent();
            JiBX_getAlertsResponse_marshal_1_7(field, ictx);
            ictx.endTag(3, "field");
        }
        ictx.popObject();
    }


    /**
     * JiBX marshalling handler
     * @param obj 
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_9(com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        // A transaction's body is only its field list, with one field element per entry.
        JiBX_getAlertsResponse_marshal_1_8(obj.JiBX_access_load__fields_1_0(), ictx);
        ictx.popObject();
    }


    /**
     * JiBX marshalling handler
     * @param obj 
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_10(java.util.List obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        java.lang.Object iter = obj.iterator();
        for (boolean hasNext = ((java.util.Iterator) iter).hasNext(); hasNext; hasNext = ((java.util.Iterator) iter).hasNext()) {
            com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction transaction = (com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction)((java.util.Iterator) iter).next();
            // Each IVRTransaction in the list gets its own transaction element, which declares
            // namespace 3 as the default.
            ictx.startTagNamespaces(3, "transaction", new int[] {3}, new String[] {""}).closeStartContent();
            JiBX_getAlertsResponse_marshal_1_9(transaction, ictx);
            ictx.endTag(3, "transaction");
        }
        ictx.popObject();
    }

    /**
     * JiBX marshalling handler
     * @param obj 
     * @param ictx
     */
    public static void JiBX_getAlertsResponse_marshal_1_11(com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        // The id, version, type, createTimestamp and entityID elements are written unconditionally
        // in this order. The order of the calls below fixes the element sequence in the output.
        ictx.element(3, "id", Utility.serializeLong(obj.getId()));
        ictx.element(3, "version", Utility.serializeInt(obj.getVersion()));
        ictx.element(3, "type", EntityTypeConverter.formatEntityType(obj.getAlertType()));
        ictx.element(3, "createTimestamp",
                     DataTypeConverter.formatTimestamp(obj.getCreateDateTime()));
        ictx.element(3, "entityID", obj.getEntityID());
        String parentEntityID = obj.getParentEntityID();
        
        // The parentEntityID, parentEntityType, contactID and contactType elements are each
        // written only when their value is non-null. A missing value yields no element rather than
        // an empty one.
        if (parentEntityID != null) {
            ictx.element(3, "parentEntityID", parentEntityID);
        }
        
        if (obj.getParentEntityType() != null) {
            ictx.element(3, "parentEntityType", EntityTypeConverter.formatEntityType(obj.getParentEntityType()));
        }
        
        String contactID = obj.getContactID();
        if (contactID != null) {
            ictx.element(3, "contactID", contactID);
        }
        
        if (obj.getContactType() != null) {
            ictx.element(3, "contactType", EntityTypeConverter.formatEntityType(obj.getContactType()));
        }
        
        java.lang.String orgNodeName = obj.getOrgNodeName();
        // Unlike the optional strings above, multiOrg always appears: a null org node name is
        // written as an empty element.
        ictx.element(3, "multiOrg", orgNodeName == null ? "" : orgNodeName);
        long queueId = obj.JiBX_access_load__queueId_1_0();
        ictx.element(3, "queueID", Utility.serializeLong(queueId));
        long strategyId = obj.getStrategyId();
        // A strategy id of 0 counts as unset and omits strategyID. queueID, ruleID and ruleVersion
        // are written even when they are zero. For example, strategyId 0 gives no element, while
        // queueId 0 gives a queueID element containing 0.
        if (strategyId != 0L) ictx.element(3, "strategyID", Utility.serializeLong(strategyId));
        int ruleId = obj.JiBX_access_load__ruleId_1_0();
        ictx.element(3, "ruleID", Utility.serializeInt(ruleId));
        int ruleVersion = obj.JiBX_access_load__ruleVersion_1_0();
        ictx.element(3, "ruleVersion", Utility.serializeInt(ruleVersion));

        // serviceTimestamp is always written, formatted by DataTypeConverter.formatTimestamp.
        ictx.element(3, "serviceTimestamp", DataTypeConverter.formatTimestamp(obj.getLastService()));
        java.lang.String lastCallResult = obj.JiBX_access_load__lastCallResult_1_0();
        if (lastCallResult != null) {
            ictx.element(3, "lastCallResult", lastCallResult);
        }
        java.lang.String systemBlock = obj.getSystemBlock();
        if (systemBlock != null) ictx.element(3, "systemBlock", systemBlock);
        java.lang.String transactionBlock = obj.getTransactionBlock();
        if (transactionBlock != null) ictx.element(3, "transactionBlock", transactionBlock);

        com.ralnoro.finserv.creditfraud.ivr.util.IVRDetailGroupWrapper contact = obj.getContact();
        // The contact and demographic groups are each wrapped in their own element containing item
        // elements. Verifications are written directly after contact, with no wrapper.
        if (contact != null) {
            ictx.startTag(3, "contact");
            JiBX_getAlertsResponse_marshal_1_3(contact, ictx);
            ictx.endTag(3, "contact");
        }
        com.ralnoro.finserv.creditfraud.ivr.util.IVRDetailGroupWrapper verifications = obj.getVerifications();
        if (verifications != null) JiBX_getAlertsResponse_marshal_1_6(verifications, ictx);
        com.ralnoro.finserv.creditfraud.ivr.util.IVRDetailGroupWrapper demographics = obj.getDemographics();
        if (demographics != null) {
            ictx.startTag(3, "demographic");
            JiBX_getAlertsResponse_marshal_1_3(demographics, ictx);
            ictx.endTag(3, "demographic");
        }
        java.util.List transactions = obj.getTransactions();
        // The transactions wrapper is written even when the list is empty. getTransactions must
        // return a non-null list here, because marshal_1_10 calls iterator on it.
        MarshallingContext ctx2 = ictx.startTagNamespaces(3, "transactions", new int[] {3}, new String[] {""});
        ctx2.closeStartContent();
        JiBX_getAlertsResponse_marshal_1_10(transactions, ictx);
        // The end tag is written through the context returned by startTagNamespaces, which is also
        // what closeStartContent was called on.
        ctx2.endTag(3, "transactions");
        ictx.popObject();
    }
    
    public static void JiBX_getAlertsResponse_marshal_1_12(com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        // The id is turned into text with toString, so it must be non-null. The message follows
        // it.
        ictx.element(3, "id", obj.JiBX_access_load__id_1_0().toString());
        ictx.element(3, "message", obj.JiBX_access_load__message_1_0());
        ictx.popObject();
    }
    
    public static void JiBX_getAvailabilityOfAlertsResponse_marshal_1_13(com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        // The id must be non-null for toString, and the available flag is written as boolean text.
        ictx.element(3, "id", obj.JiBX_access_load__id_1_0().toString());
        ictx.element(3, "available", Utility.serializeBoolean(obj.JiBX_access_load__available_1_0()));
        ictx.popObject();
    }
    
    public static void JiBX_saveAlertsResponse_marshal_1_14(com.ralnoro.finserv.creditfraud.ivr.domain.IVRItemIdentity obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        // The three identity elements are written unconditionally in this order. SaveAlertResponse
        // places them inside its entity element.
        ictx.element(3, "entityID", obj.JiBX_access_load__id_1_0());
        ictx.element(3, "type", obj.JiBX_access_load__type_1_0());
        ictx.element(3, "multiOrg", obj.JiBX_access_load__multiOrg_1_0());
        ictx.popObject();
    }
    
    public static void JiBX_saveAlertsResponse_marshal_1_15(com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertUpdateWarning obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        // The object and operation elements appear only when their values are non-null. The
        // message element is always written last.
        if (obj.getIdentity() != null) {
            ictx.element(3, "object", obj.getIdentity());
        }
        if (obj.JiBX_access_load__operation_1_0() != null) {
            ictx.element(3, "operation", obj.JiBX_access_load__operation_1_0());
        }
        ictx.element(3, "message", obj.JiBX_access_load__message_1_0());
        ictx.popObject();
    }
    
    public static void JiBX_saveAlertsResponse_marshal_1_16(java.util.List obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        java.lang.Object iter = obj.iterator();
        for (boolean hasNext = ((java.util.Iterator) iter).hasNext(); hasNext; hasNext = ((java.util.Iterator) iter).hasNext()) {
            com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertUpdateWarning warning = (com.ralnoro.finserv.creditfraud.ivr.service.IVRAlertUpdateWarning)((java.util.Iterator) iter).next();
            // Each warning is wrapped in a warning element that declares namespace 3 as the
            // default.
            ictx.startTagNamespaces(3, "warning", new int[] {3}, new String[] {""}).closeStartContent();
            JiBX_saveAlertsResponse_marshal_1_15(warning, ictx);
            ictx.endTag(3, "warning");
        }
        ictx.popObject();
    }
    
    public static void JiBX_saveAlertsResponse_marshal_1_17(com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        long id = obj.JiBX_access_load__id_1_0();
        // An id of 0 counts as no id and produces no id element.
        if (id != 0L) {
            ictx.element(3, "id", Utility.serializeLong(id));
        }
        // The entity element is written only when an identity exists, and it contains the
        // identity's three elements.
        if (obj.getEntityIdentity() != null) {
            com.ralnoro.finserv.creditfraud.ivr.domain.IVRItemIdentity entityIdentity = obj.getEntityIdentity();
            ictx.startTag(3, "entity");
            JiBX_saveAlertsResponse_marshal_1_14(entityIdentity, ictx);
            ictx.endTag(3, "entity");
        }
        // alertStatus must be non-null because toString is called on it. The status element is
        // always present.
        ictx.element(3, "status", obj.JiBX_access_load__alertStatus_1_0().toString());
        if (obj.JiBX_access_load__errorDescription_1_0() != null) {
            ictx.element(3, "errorDescription", obj.JiBX_access_load__errorDescription_1_0());
        }
        // A non-null but empty warnings list still produces an empty warnings element. A null list
        // produces none.
        if (obj.getWarnings() != null) {
            java.util.List warnings = obj.getWarnings();
            ictx.startTag(3, "warnings");
            JiBX_saveAlertsResponse_marshal_1_16(warnings, ictx);
            ictx.endTag(3, "warnings");
        }
        ictx.popObject();
    }
    
    public static void JiBX_updateAlertsResponse_marshal_1_18(com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse obj, MarshallingContext ictx) throws JiBXException
    {
        ictx.pushObject(obj);
        long id = obj.JiBX_access_load__id_1_0();
        // Unlike the save response, id and available are written unconditionally, so an id of 0
        // appears as an id element containing 0. The UpdateAlertResponse marshaller places this
        // body inside its alert element.
        ictx.element(3, "id", Utility.serializeLong(id));
        boolean available = obj.JiBX_access_load__available_1_0();
        ictx.element(3, "available", Utility.serializeBoolean(available));
        ictx.element(3, "status", obj.JiBX_access_load__alertStatus_1_0().toString());
        if (obj.JiBX_access_load__errorDescription_1_0() != null) {
            ictx.element(3, "errorDescription", obj.JiBX_access_load__errorDescription_1_0());
        }
        ictx.popObject();
    }
}
