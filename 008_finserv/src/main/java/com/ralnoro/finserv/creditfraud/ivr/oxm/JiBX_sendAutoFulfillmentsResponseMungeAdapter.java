/*
 * Writes the XML bodies of several IVR response messages through a JiBX MarshallingContext. Each
 * method pushes its bean on the context's object stack, writes elements or attributes in a fixed
 * order and pops the bean before returning. The _access marshallers call marshal_1_1 for root
 * containers and marshal_1_15 for an update result. The alert tree is written by marshal_1_11,
 * which reaches detail groups through marshal_1_3/1_6 down to marshal_1_2 and transactions through
 * marshal_1_10, 1_9 and 1_8. Most optional values are checked for null and their elements left out
 * rather than written empty.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm;

import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlert;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRAlertAvailability;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.AlertIssue;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.RootElementContainer;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.SaveAlertResponse;
import com.ralnoro.finserv.creditfraud.ivr.oxm.util.UpdateAlertResponse;
import com.ralnoro.finserv.creditfraud.ivr.util.IVRDetailGroupWrapper;

public abstract class JiBX_sendAutoFulfillmentsResponseMungeAdapter
{
	/**
	 * Writes five child elements in a fixed order: alertID, alertVersion, strategyID, queueID,
	 * fulfillmentType. Numbers are turned into text by Utility.serializeLong/serializeInt, and
	 * fulfillmentType is written as returned.
	 */
	public static void JiBX_sendAutoFulfillmentsResponse_marshal_1_0(com.ralnoro.finserv.creditfraud.ivr.domain.IVRFulfillment a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		ctx.element(3, "alertID", org.jibx.runtime.Utility.serializeLong(a_bean.JiBX_access_load__alertID_1_0())).element(3, "alertVersion", org.jibx.runtime.Utility.serializeInt(a_bean.JiBX_access_load__alertVersion_1_0())).element(3, "strategyID", org.jibx.runtime.Utility.serializeLong(a_bean.JiBX_access_load__strategyID_1_0())).element(3, "queueID", org.jibx.runtime.Utility.serializeLong(a_bean.JiBX_access_load__queueID_1_0())).element(3, "fulfillmentType", a_bean.JiBX_access_load__fulfillmentType_1_0());
		ctx.popObject();
	}
	public static void JiBX_sendAutoFulfillmentsResponse_marshal_1_1(RootElementContainer a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		// The children map is not written here. It goes to the marshaller the context finds under
		// the name "java.util.Map-0", so that name must match the mapping name the binding factory
		// registers.
		java.util.Map _mapValue0 = a_bean.JiBX_access_load__children_1_0();
		((org.jibx.runtime.IMarshallingContext)ctx).getMarshaller("java.util.Map-0").marshal(_mapValue0, ctx);
		ctx.popObject();
	}
	/**
	 * Writes only the name attribute, so it must run after a start tag is opened and before
	 * closeStartContent, as marshal_1_2 calls it.
	 */
	public static void JiBX_getAlertsResponse_marshalAttr_1_1(com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		ctx.attribute(0, "name", a_bean.getName());
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_1(com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		// A null value writes no text, which leaves an item element that has its name attribute
		// but no content.
		if(a_bean.getValue() != null){
			ctx.writeContent(a_bean.getValue());
		}
		ctx.popObject();
	}
	/**
	 * Every element must be a DetailProperty, or the cast throws ClassCastException; an empty
	 * collection writes nothing.
	 */
	public static void JiBX_getAlertsResponse_marshal_1_2(java.util.Collection a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		java.util.Iterator _iter0 = a_bean.iterator();
		while(_iter0.hasNext()) {
			com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty _item;
			_item = (com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty)_iter0.next();
			// The order is start tag, name attribute, closeStartContent, text, end tag; writing
			// the attribute after closeStartContent would place it outside the tag.
			ctx.startTagNamespaces(3, "item", new int[]{3}, new String[]{""});
			JiBX_getAlertsResponse_marshalAttr_1_1(_item, ctx);
			ctx.closeStartContent();
			JiBX_getAlertsResponse_marshal_1_1(_item, ctx);
			ctx.endTag(3, "item");
		}
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_3(IVRDetailGroupWrapper a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		java.util.Collection _fieldValue0 = a_bean.getDetails();
		// A null details collection leaves the group with no items; the enclosing contact or
		// demographic tag is written by the caller.
		if (_fieldValue0 != null) {
			JiBX_getAlertsResponse_marshal_1_2(_fieldValue0, ctx);
		}
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_4(java.util.Map a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		// Only the map's values are written, in the map's own iteration order, and its keys are
		// dropped.
		JiBX_getAlertsResponse_marshal_1_2(a_bean.values(), ctx);
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_5(java.util.List a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		java.util.Iterator _iter0 = a_bean.iterator();
		while(_iter0.hasNext()) {
			java.util.Map _item;
			_item = (java.util.Map)_iter0.next();
			// Each map in the list becomes one verification element holding its values as item
			// elements.
			ctx.startTagNamespaces(3, "verification", new int[]{3}, new String[]{""}).closeStartContent();
			JiBX_getAlertsResponse_marshal_1_4(_item, ctx);
			ctx.endTag(3, "verification");
		}
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_6(IVRDetailGroupWrapper a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		java.util.List _fieldValue1 = a_bean.getDetailMapList();
		// Unlike contact and demographic, verifications get no wrapper tag: each map is written
		// straight under the alert as a verification element.
		if (_fieldValue1 != null) {
			JiBX_getAlertsResponse_marshal_1_5(_fieldValue1, ctx);
		}
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshalAttr_1_7(IVRTransaction.Field a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		ctx.attribute(0, "name", a_bean.JiBX_access_load__name_1_0());
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_7(IVRTransaction.Field a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		// The value is turned into text by DataTypeConverter.formatObject, whatever its runtime
		// type.
		ctx.writeContent(com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter.formatObject(a_bean.JiBX_access_load__value_1_0()));
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_8(java.util.List a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		java.util.Iterator _iter0 = a_bean.iterator();
		while(_iter0.hasNext()) {
			IVRTransaction.Field _item;
			_item = (IVRTransaction.Field)_iter0.next();
			ctx.startTagNamespaces(3, "field", new int[]{3}, new String[]{""});
			JiBX_getAlertsResponse_marshalAttr_1_7(_item, ctx);
			ctx.closeStartContent();
			JiBX_getAlertsResponse_marshal_1_7(_item, ctx);
			ctx.endTag(3, "field");
		}
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_9(IVRTransaction a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		java.util.List _fieldValue2 = a_bean.JiBX_access_load__fields_1_0();
		// The fields list is passed on without a null check, and marshal_1_8 takes its iterator at
		// once.
		JiBX_getAlertsResponse_marshal_1_8(_fieldValue2, ctx);
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_10(java.util.List a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		java.util.Iterator _iter0 = a_bean.iterator();
		while(_iter0.hasNext()) {
			IVRTransaction _item;
			_item = (IVRTransaction)_iter0.next();
			// Each transaction becomes one transaction element whose children are its field
			// elements.
			ctx.startTagNamespaces(3, "transaction", new int[]{3}, new String[]{""}).closeStartContent();
			JiBX_getAlertsResponse_marshal_1_9(_item, ctx);
			ctx.endTag(3, "transaction");
		}
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_11(IVRAlert a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		// These five elements are always written. The type goes through
		// EntityTypeConverter.formatEntityType and createTimestamp through
		// DataTypeConverter.formatTimestamp.
		ctx.element(3, "id", org.jibx.runtime.Utility.serializeLong(a_bean.getId())).element(3, "version", org.jibx.runtime.Utility.serializeInt(a_bean.getVersion())).element(3, "type", com.ralnoro.finserv.creditfraud.webapp.util.EntityTypeConverter.formatEntityType(a_bean.getAlertType())).element(3, "createTimestamp", com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter.formatTimestamp(a_bean.getCreateDateTime())).element(3, "entityID", a_bean.getEntityID());
		// Each optional reference element is written only when its value is non-null, so an absent
		// parent or contact leaves no empty tag.
		if(a_bean.getParentEntityID() != null){
			ctx.element(3, "parentEntityID", a_bean.getParentEntityID());
		}
		if(a_bean.getParentEntityType() != null){
			ctx.element(3, "parentEntityType", com.ralnoro.finserv.creditfraud.webapp.util.EntityTypeConverter.formatEntityType(a_bean.getParentEntityType()));
		}
		if(a_bean.getContactID() != null){
			ctx.element(3, "contactID", a_bean.getContactID());
		}
		if(a_bean.getContactType() != null){
			ctx.element(3, "contactType", com.ralnoro.finserv.creditfraud.webapp.util.EntityTypeConverter.formatEntityType(a_bean.getContactType()));
		}
		// This required block follows the optional references: multiOrg, queueID, ruleID,
		// ruleVersion and the serviceTimestamp formatted from getLastService().
		ctx.element(3, "multiOrg", a_bean.getOrgNodeName()).element(3, "queueID", org.jibx.runtime.Utility.serializeLong(a_bean.JiBX_access_load__queueId_1_0())).element(3, "ruleID", org.jibx.runtime.Utility.serializeInt(a_bean.JiBX_access_load__ruleId_1_0())).element(3, "ruleVersion", org.jibx.runtime.Utility.serializeInt(a_bean.JiBX_access_load__ruleVersion_1_0())).element(3, "serviceTimestamp", com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter.formatTimestamp(a_bean.getLastService()));
		if(a_bean.JiBX_access_load__lastCallResult_1_0() != null){
			ctx.element(3, "lastCallResult", a_bean.JiBX_access_load__lastCallResult_1_0());
		}
		if(a_bean.getSystemBlock() != null){
			ctx.element(3, "systemBlock", a_bean.getSystemBlock());
		}
		if(a_bean.getTransactionBlock() != null){
			ctx.element(3, "transactionBlock", a_bean.getTransactionBlock());
		}
		// The contact group is wrapped in a contact tag; demographics below use a demographic tag
		// and the same group writer, marshal_1_3.
		if(a_bean.getContact() != null){
			IVRDetailGroupWrapper _item = a_bean.getContact();
			ctx.startTag(3, "contact");
			JiBX_getAlertsResponse_marshal_1_3(_item, ctx);
			ctx.endTag(3, "contact");
		}
		IVRDetailGroupWrapper _fieldValue3 = a_bean.getVerifications();
		if (_fieldValue3 != null) {
			JiBX_getAlertsResponse_marshal_1_6(_fieldValue3, ctx);
		}
		if(a_bean.getDemographics() != null){
			IVRDetailGroupWrapper _item = a_bean.getDemographics();
			ctx.startTag(3, "demographic");
			JiBX_getAlertsResponse_marshal_1_3(_item, ctx);
			ctx.endTag(3, "demographic");
		}
		// The transactions wrapper is always written, so an empty list gives a transactions
		// element with no children. The list from getTransactions() is iterated without a null
		// check.
		ctx.startTagNamespaces(3, "transactions", new int[]{3}, new String[]{""}).closeStartContent();
		JiBX_getAlertsResponse_marshal_1_10(a_bean.getTransactions(), ctx);
		ctx.endTag(3, "transactions");
		ctx.popObject();
	}
	public static void JiBX_getAlertsResponse_marshal_1_12(AlertIssue a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		// The id is written with toString(), so this step needs a non-null id.
		ctx.element(3, "id", a_bean.JiBX_access_load__id_1_0().toString()).element(3, "message", a_bean.JiBX_access_load__message_1_0());
		ctx.popObject();
	}
	public static void JiBX_getAvailabilityOfAlertsResponse_marshal_1_13(IVRAlertAvailability a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		// Writes id via toString() and available via serializeBoolean, so a true flag becomes the
		// text "true".
		ctx.element(3, "id", a_bean.JiBX_access_load__id_1_0().toString()).element(3, "available", org.jibx.runtime.Utility.serializeBoolean(a_bean.JiBX_access_load__available_1_0()));
		ctx.popObject();
	}
	public static void JiBX_saveAlertsResponse_marshal_1_14(SaveAlertResponse a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		// The status element is written with toString() on the alert status, so the status must be
		// non-null.
		ctx.element(3, "id", org.jibx.runtime.Utility.serializeLong(a_bean.JiBX_access_load__id_1_0())).element(3, "status", a_bean.JiBX_access_load__alertStatus_1_0().toString());
		// errorDescription appears only when it is set, so a success result ends after status.
		if(a_bean.JiBX_access_load__errorDescription_1_0() != null){
			ctx.element(3, "errorDescription", a_bean.JiBX_access_load__errorDescription_1_0());
		}
		ctx.popObject();
	}
	public static void JiBX_updateAlertsResponse_marshal_1_15(UpdateAlertResponse a_bean, org.jibx.runtime.impl.MarshallingContext ctx) throws org.jibx.runtime.JiBXException {
		ctx.pushObject(a_bean);
		// Same layout as marshal_1_14 except that available sits between id and status.
		ctx.element(3, "id", org.jibx.runtime.Utility.serializeLong(a_bean.JiBX_access_load__id_1_0())).element(3, "available", org.jibx.runtime.Utility.serializeBoolean(a_bean.JiBX_access_load__available_1_0())).element(3, "status", a_bean.JiBX_access_load__alertStatus_1_0().toString());
		if(a_bean.JiBX_access_load__errorDescription_1_0() != null){
			ctx.element(3, "errorDescription", a_bean.JiBX_access_load__errorDescription_1_0());
		}
		ctx.popObject();
	}
}
