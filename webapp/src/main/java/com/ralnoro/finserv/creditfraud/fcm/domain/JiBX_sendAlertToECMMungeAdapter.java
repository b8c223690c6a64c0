/*
 * Writes an ECM alert as XML through a JiBX MarshallingContext. The ECMAlert method writes the
 * user, site and event, then opens alerts and alert elements. Inside them it writes the Alert's
 * own fields, its queue, its entity's blocks and detail groups, an optional action through the
 * marshaller registered for Action, and the alert's transactions as field lists. Each method
 * handles one object: it pushes that object on the context's object stack on entry, pops it on
 * exit, and calls the narrower methods in the order their elements must appear. A separate method
 * writes an Action's fields as a flat run of elements, and most null optional values produce no
 * element rather than an empty one.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMAlert;
import com.ralnoro.finserv.creditfraud.ecm.domain.ECMTransaction;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;
import com.ralnoro.finserv.creditfraud.webapp.util.EntityTypeConverter;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Holds no state of its own; everything the chain of methods shares lives in the
 * MarshallingContext passed from call to call.
 */
public abstract class JiBX_sendAlertToECMMungeAdapter
{
    /**
     * Writes queueID then queueName as sibling elements in the current parent; the id is a long
     * turned to text by Utility.serializeLong, so a queue with id 42 yields a queueID element with
     * text 42.
     */
    public static void JiBX_sendAlertToECM_marshal_1_0(Queue obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        ctx.element(3, "queueID", Utility.serializeLong(obj.getId()))
           .element(3, "queueName", obj.getName());
        // Each method pops exactly what it pushed, so nested calls leave the context's object
        // stack as the caller had it.
        ctx.popObject();
    }

    /**
     * The code and the expiration are tested separately, so a block with an expiration but no code
     * still writes systemBlockExpiration on its own; no wrapper element is opened, so both land
     * directly in the entity's output.
     */
    public static void JiBX_sendAlertToECM_marshal_1_1(SystemBlock obj, MarshallingContext ctx)
                              throws JiBXException
    {
        ctx.pushObject(obj);
        // element returns the same context it is called on, so reassigning the variable changes
        // nothing; output order is simply call order.
        MarshallingContext context = ctx;
        if (obj.getCode() != null) {
            context = context.element(3, "systemBlock", obj.getCode());
        }
        if (obj.getExpirationDateTime() != null) {
            context.element(3, "systemBlockExpiration", DataTypeConverter.formatTimestamp(obj.getExpirationDateTime()));
        }
        ctx.popObject();
    }

    /**
     * Mirrors the system block method for the transaction block, with the same independent null
     * tests and the same timestamp formatting of the expiration.
     */
    public static void JiBX_sendAlertToECM_marshal_1_2(TransactionBlock obj, MarshallingContext ctx)
                                               throws JiBXException
    {
        ctx.pushObject(obj);
        MarshallingContext context = ctx;
        if (obj.getCode() != null) {
            context = context.element(3, "transactionBlock", obj.getCode());
        }
        if (obj.getExpirationDateTime() != null) {
            context.element(3, "transactionBlockExpiration",
                    DataTypeConverter.formatTimestamp(obj.getExpirationDateTime()));
        }
        ctx.popObject();
    }

    /**
     * Must run after the item start tag is opened and before closeStartContent, because attributes
     * can only be added while the start tag is still open.
     */
    public static void JiBX_sendAlertToECM_marshalAttr_1_2(DetailProperty obj, MarshallingContext ctx)
                                 throws JiBXException
    {
        ctx.pushObject(obj);
        ctx.attribute(0, "name", obj.getName());
        ctx.popObject();
    }

    /**
     * Writes only the text content of an item; a null value writes no text, so that item element
     * ends up with no content.
     */
    public static void JiBX_sendAlertToECM_marshal_1_3(DetailProperty obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        if (obj.getValue() != null) {
            // writeContent can throw IOException, which the marshal signature cannot declare, so
            // it is rethrown as JiBXException keeping both message and cause.
            try { ctx.writeContent(obj.getValue()); } catch (java.io.IOException e) { throw new JiBXException(e.getMessage(), e); }
        }
        ctx.popObject();
    }

    /**
     * Each entry becomes one item element, written as start tag with a prefix declaration, name
     * attribute, closeStartContent, text, then end tag; the context's start-tag protocol fixes
     * this order. Every entry must be a DetailProperty or the cast fails, and an empty collection
     * writes nothing. For properties a=1 and b=null the output is an item named a with text 1,
     * followed by an empty item named b.
     */
    public static void JiBX_sendAlertToECM_marshal_1_4(Collection obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        Iterator iterator = obj.iterator();
        while (iterator.hasNext()) {
            DetailProperty property = (DetailProperty)iterator.next();
            ctx.startTagNamespaces(3, "item", new int[]{3}, new String[]{""});
            JiBX_sendAlertToECM_marshalAttr_1_2(property, ctx);
            ctx.closeStartContent();
            JiBX_sendAlertToECM_marshal_1_3(property, ctx);
            ctx.endTag(3, "item");
        }
        ctx.popObject();
    }

    /**
     * Writes the group's flat details collection as bare item elements; the caller supplies the
     * enclosing contact, demographic or custom element. A null details collection therefore leaves
     * that wrapper empty.
     */
    public static void JiBX_sendAlertToECM_marshal_1_5(DetailGroup obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        Collection details = obj.getDetails();
        if (details != null) {
            JiBX_sendAlertToECM_marshal_1_4(details, ctx);
        }
        ctx.popObject();
    }

    /**
     * Only the map's values are written, so the keys are dropped. Item order follows the map's own
     * iteration order, and the values must be DetailProperty instances for the item method's cast.
     */
    public static void JiBX_sendAlertToECM_marshal_1_6(Map obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        JiBX_sendAlertToECM_marshal_1_4(obj.values(), ctx);
        ctx.popObject();
    }

    /**
     * Each map in the list becomes one verification element holding its values as items, so a list
     * of three maps produces three sibling verification elements in list order.
     */
    public static void JiBX_sendAlertToECM_marshal_1_7(List obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        Iterator iterator = obj.iterator();
        while (iterator.hasNext()) {
            Map map = (Map)iterator.next();
            ctx.startTagNamespaces(3, "verification", new int[]{3}, new String[]{""})
               .closeStartContent();
            JiBX_sendAlertToECM_marshal_1_6(map, ctx);
            ctx.endTag(3, "verification");
        }
        ctx.popObject();
    }

    /**
     * Uses the group's detailMapList rather than its details collection, so one DetailGroup type
     * feeds two layouts. The verification elements go straight into the entity with no wrapper,
     * unlike contact, demographic and custom.
     */
    public static void JiBX_sendAlertToECM_marshal_1_8(DetailGroup obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        List detailMapList = obj.getDetailMapList();
        if (detailMapList != null) {
            JiBX_sendAlertToECM_marshal_1_7(detailMapList, ctx);
        }
        ctx.popObject();
    }

    /**
     * Writes the entity part of an alert in a fixed order: system block, transaction block,
     * groupCode, contact, verifications, demographic, custom. Here only groupCode and the detail
     * groups are tested for null; the two block methods test each of their own fields.
     */
    public static void JiBX_sendAlertToECM_marshal_1_9(BaseEntityImpl obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        JiBX_sendAlertToECM_marshal_1_1(obj.getSystemBlock1(), ctx);
        JiBX_sendAlertToECM_marshal_1_2(obj.getTransactionBlock(), ctx);
        if (obj.getBlockGroupCode() != null) {
            ctx.element(3, "groupCode", obj.getBlockGroupCode());
        }
        // A wrapper element is opened only when its group exists, so a missing group leaves no
        // empty contact, demographic or custom element.
        if (obj.getContactDetails() != null) {
            DetailGroup contactDetails = obj.getContactDetails();
            ctx.startTag(3, "contact");
            JiBX_sendAlertToECM_marshal_1_5(contactDetails, ctx);
            ctx.endTag(3, "contact");
        }
        DetailGroup verifications = obj.getVerifications();
        if (verifications != null) {
            JiBX_sendAlertToECM_marshal_1_8(verifications, ctx);
        }
        if (obj.getDemographics() != null) {
            DetailGroup demographics = obj.getDemographics();
            ctx.startTag(3, "demographic");
            JiBX_sendAlertToECM_marshal_1_5(demographics, ctx);
            ctx.endTag(3, "demographic");
        }
        if (obj.getCustomDetails() != null) {
            DetailGroup customDetails = obj.getCustomDetails();
            ctx.startTag(3, "custom");
            JiBX_sendAlertToECM_marshal_1_5(customDetails, ctx);
            ctx.endTag(3, "custom");
        }
        ctx.popObject();
    }

    /**
     * Writes the alert header in this order: id, version, type, createTimestamp, entityID, the
     * optional parent and contact fields, multiOrg and strategyName. After those come the queue,
     * the rule fields, alertReason, lastCallResult and fraudType, and last the entity. context,
     * context1 and ctx all refer to one context, so the queue elements land between strategyName
     * and ruleID exactly where the queue call sits.
     */
    public static void JiBX_sendAlertToECM_marshal_1_10(Alert obj, MarshallingContext ctx) throws JiBXException
    {
        // A checked ServiceException from the calls in this block is rethrown as JiBXException, so
        // callers of the marshal chain deal with a single exception type.
        try {
            ctx.pushObject(obj);
            // These first five elements are always written; the alert type and creation time go
            // through the project formatters, and id and version through the JiBX serializers.
            MarshallingContext context = ctx.element(3, "id", Utility.serializeLong(obj.getId()))
                                            .element(3, "version", Utility.serializeInt(obj.getVersion()))
                                            .element(3, "type", EntityTypeConverter.formatEntityType(obj.getAlertType()))
                                            .element(3, "createTimestamp", DataTypeConverter.formatTimestamp(obj.getCreationTime()))
                                            .element(3, "entityID", obj.getEntityID());
            if (obj.getParentEntityID() != null) {
                context = context.element(3, "parentEntityID", obj.getParentEntityID());
            }
            if (obj.getParentEntityType() != null) {
                context = context.element(3, "parentEntityType",
                        EntityTypeConverter.formatEntityType(obj.getParentEntityType()));
            }
            if (obj.getContactID() != null) {
                context = context.element(3, "contactID", obj.getContactID());
            }
            if (obj.getContactType() != null) {
                context = context.element(3, "contactType", EntityTypeConverter.formatEntityType(obj.getContactType()));
            }
            // multiOrg is written unconditionally; strategyName, like the optional fields around
            // it, only when the alert has a strategy (alerts of the alert server have none).
            MarshallingContext context1 = context.element(3, "multiOrg", obj.getOrgNodeName());
            if (obj.getStrategyDescription() != null) {
                context1 = context1.element(3, "strategyName", obj.getStrategyDescription());
            }

            JiBX_sendAlertToECM_marshal_1_0(obj.getQueue(), ctx);

            // ruleID and ruleVersion are objects written with toString, so a rule ID of 17 becomes
            // the text 17.
            if (obj.getRuleID() != null) {
                context1 = context1.element(3, "ruleID", obj.getRuleID().toString());
            }
            if (obj.getRuleVersion() != null) {
                context1 = context1.element(3, "ruleVersion", obj.getRuleVersion().toString());
            }
            if (obj.getRuleName() != null) {
                context1 = context1.element(3, "ruleName", obj.getRuleName());
            }
            if (obj.getAlertReason() != null) {
                context1 = context1.element(3, "alertReason", obj.getAlertReason());
            }
            if (obj.getLastCallResult() != null) {
                context1 = context1.element(3, "lastCallResult", obj.getLastCallResult());
            }
            if (obj.getFraudTypeCode() != null) {
                context1.element(3, "fraudType", obj.getFraudTypeCode());
            }

            // The entity must be a BaseEntityImpl or the cast fails; its blocks and detail groups
            // follow fraudType directly inside the alert element.
            JiBX_sendAlertToECM_marshal_1_9((BaseEntityImpl)obj.getEntity(), ctx);
            ctx.popObject();
        } catch (ServiceException e) {
            throw new JiBXException("Error while marshalling", e);
        }
    }

    /**
     * Writes the field's name as the name attribute, so this must run while the field start tag is
     * still open.
     */
    public static void JiBX_sendAlertToECM_marshalAttr_1_10(ECMTransaction.Field obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        ctx.attribute(0, "name", obj.JiBX_access_load__name_1_0());
        ctx.popObject();
    }

    /**
     * Passes the field's value through DataTypeConverter.formatObject, so whatever type the value
     * holds reaches the XML as that formatter's text.
     */
    public static void JiBX_sendAlertToECM_marshal_1_11(ECMTransaction.Field obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        try { ctx.writeContent(DataTypeConverter.formatObject(obj.JiBX_access_load__value_1_0())); } catch (java.io.IOException e) { throw new JiBXException(e.getMessage(), e); }
        ctx.popObject();
    }

    /**
     * Writes each entry of a transaction's field list as a field element with a name attribute and
     * formatted text, in list order; every entry must be an ECMTransaction.Field.
     */
    public static void JiBX_sendAlertToECM_marshal_1_12(List obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        Iterator iterator = obj.iterator();
        while (iterator.hasNext()) {
            ECMTransaction.Field field = (ECMTransaction.Field)iterator.next();
            ctx.startTagNamespaces(3, "field", new int[]{3}, new String[]{""});
            JiBX_sendAlertToECM_marshalAttr_1_10(field, ctx);
            ctx.closeStartContent();
            JiBX_sendAlertToECM_marshal_1_11(field, ctx);
            ctx.endTag(3, "field");
        }
        ctx.popObject();
    }

    /**
     * A transaction's content is only its field list; the enclosing transaction element comes from
     * the caller.
     */
    public static void JiBX_sendAlertToECM_marshal_1_13(ECMTransaction obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        JiBX_sendAlertToECM_marshal_1_12(obj.getFields(), ctx);
        ctx.popObject();
    }

    /**
     * Writes one transaction element per list entry, each redeclaring the empty prefix for
     * namespace index 3 and holding that transaction's field elements.
     */
    public static void JiBX_sendAlertToECM_marshal_1_14(List obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        Iterator iterator = obj.iterator();
        while (iterator.hasNext()) {
            ECMTransaction transaction = (ECMTransaction)iterator.next();
            ctx.startTagNamespaces(3, "transaction", new int[]{3}, new String[]{""})
               .closeStartContent();
            JiBX_sendAlertToECM_marshal_1_13(transaction, ctx);
            ctx.endTag(3, "transaction");
        }
        ctx.popObject();
    }

    /**
     * Writes username, siteID and event first, then opens alerts and alert, which stay open while
     * the alert, the optional action and the transactions are written inside them. They close in
     * reverse order (transactions, alert, alerts), which keeps the nesting valid; closing them in
     * any other order would write mismatched end tags.
     */
    public static void JiBX_sendAlertToECM_marshal_1_15(ECMAlert obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        ctx.element(3, "username", obj.JiBX_access_load__username_1_0())
           .element(3, "siteID", obj.JiBX_access_load__siteID_1_0())
           .element(3, "event", obj.JiBX_access_load__event_1_0());

        // Both start tags are completed with closeStartContent at once because these wrappers
        // carry no attributes.
        MarshallingContext alertsContext = ctx.startTagNamespaces(3, "alerts", new int[]{3}, new String[]{""})
                                              .closeStartContent();
        MarshallingContext alertContext = ctx.startTagNamespaces(3, "alert", new int[]{3}, new String[]{""})
                                             .closeStartContent();

        JiBX_sendAlertToECM_marshal_1_10(obj.JiBX_access_load__alert_1_0(), ctx);
        // The action is optional; when present, its output comes after all alert fields and before
        // the transactions element.
        if (obj.JiBX_access_load__alertAction_1_0() != null) {
            // The marshaller is looked up by the Action class's fully qualified name as a string,
            // so moving or renaming Action requires this string to change with it.
            Action action = obj.JiBX_access_load__alertAction_1_0();

            // the action is written by the marshaller registered for its class
            ((IMarshallingContext)ctx).getMarshaller("com.ralnoro.finserv.creditfraud.fcm.domain.Action")
                                      .marshal(action, ctx);
        }

        // transactions is opened here and closed after the list method returns, so an empty
        // transaction list still yields the transactions element with nothing in it.
        MarshallingContext transactionsContext = ctx.startTagNamespaces(3, "transactions", new int[]{3}, new String[]{""})
                                                    .closeStartContent();
        JiBX_sendAlertToECM_marshal_1_14(obj.getTransactions(), ctx);
        transactionsContext.endTag(3, "transactions");
        alertContext.endTag(3, "alert");
        alertsContext.endTag(3, "alerts");
        ctx.popObject();
    }

    /**
     * Writes an action as a flat run of elements: actionDate, actionTime and alertActionID always,
     * then each optional field in a fixed order and only when it is non-null. Date and time both
     * come from the one action timestamp, split by formatDate and formatTime.
     */
    public static void JiBX_sendAlertToECM_marshal_1_16(Action obj, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject(obj);
        MarshallingContext context = ctx.element(3, "actionDate", DataTypeConverter.formatDate(obj.getActionDateTime()))
                                        .element(3, "actionTime", DataTypeConverter.formatTime(obj.getActionDateTime()))
                                        .element(3, "alertActionID", Utility.serializeLong(obj.getActionID()));

        if (obj.getAltAddress1() != null) {
            context = context.element(3, "altAddress1", obj.getAltAddress1());
        }
        if (obj.getAltAddress2() != null) {
            context = context.element(3, "altAddress2", obj.getAltAddress2());
        }
        if (obj.getAltCity() != null) {
            context = context.element(3, "altCity", obj.getAltCity());
        }
        if (obj.getAltName1() != null) {
            context = context.element(3, "altName1", obj.getAltName1());
        }
        if (obj.getAltName2() != null) {
            context = context.element(3, "altName2", obj.getAltName2());
        }
        if (obj.getAltPostalCode() != null) {
            context = context.element(3, "altPostalCode", obj.getAltPostalCode());
        }
        if (obj.getAltStateProvinceCode() != null) {
            context = context.element(3, "altStateProvinceCode", obj.getAltStateProvinceCode());
        }
        if (obj.getCallResult() != null) {
            context = context.element(3, "callResult", obj.getCallResult());
        }
        if (obj.getEmailTemplateHostKey() != null) {
            context = context.element(3, "emailTemplateID", obj.getEmailTemplateHostKey());
        }
        if (obj.getFraudType() != null) {
            context = context.element(3, "fraudType", obj.getFraudType());
        }
        if (obj.getGroupCode() != null) {
            context = context.element(3, "groupCode", obj.getGroupCode());
        }

        // Boolean flags are written only when true, so formatBoolYN here always receives true and
        // a false flag produces no element; the same holds for the message and send flags below.
        boolean invalidContactDetails = obj.isInvalidContactDetails();

        if (invalidContactDetails) {
            context = context.element(3, "invalidContactDetails", DataTypeConverter.formatBoolYN(invalidContactDetails));
        }
        if (obj.getLetterTemplateHostKey() != null) {
            context = context.element(3, "letterTemplateID", obj.getLetterTemplateHostKey());
        }
        if (obj.getMemoText() != null) {
            context = context.element(3, "memoText", obj.getMemoText());
        }
        if (obj.getMemoType() != null) {
            context = context.element(3, "memoType", obj.getMemoType());
        }
        if (obj.getMerchantCountryNames() != null) {
            context = context.element(3, "merchantCountryNames", obj.getMerchantCountryNames());
        }
        if (obj.getNotes() != null) {
            context = context.element(3, "notes", obj.getNotes());
        }

        boolean msgHomePhoneFlag = obj.isMsgHomePhoneFlag();

        if (msgHomePhoneFlag) {
            context = context.element(3, "leftHomeMessage", DataTypeConverter.formatBoolYN(msgHomePhoneFlag));
        }

        boolean msgMobilePhoneFlag = obj.isMsgMobilePhoneFlag();

        if (msgMobilePhoneFlag) {
            context = context.element(3, "leftMobileMessage", DataTypeConverter.formatBoolYN(msgMobilePhoneFlag));
        }

        boolean msgWorkPhoneFlag = obj.isMsgWorkPhoneFlag();

        if (msgWorkPhoneFlag) {
            context = context.element(3, "leftWorkMessage", DataTypeConverter.formatBoolYN(msgWorkPhoneFlag));
        }

        boolean sendEmailFlag = obj.isSendEmailFlag();

        if (sendEmailFlag) {
            context = context.element(3, "sendEmail", DataTypeConverter.formatBoolYN(sendEmailFlag));
        }

        boolean sendLetterFlag = obj.isSendLetterFlag();

        if (sendLetterFlag) {
            context = context.element(3, "sendLetter", DataTypeConverter.formatBoolYN(sendLetterFlag));
        }

        boolean sendSecureMessage = obj.isSendSecureMessage();

        if (sendSecureMessage) {
            context = context.element(3, "sendSecureMessage", DataTypeConverter.formatBoolYN(sendSecureMessage));
        }

        boolean sendSmsFlag = obj.isSendSmsFlag();

        if (sendSmsFlag) {
            context = context.element(3, "sendSMS", DataTypeConverter.formatBoolYN(sendSmsFlag));
        }
        if (obj.getSmsTemplateHostKey() != null) {
            context = context.element(3, "smsTemplateID", obj.getSmsTemplateHostKey());
        }
        if (obj.getSystemBlockCode() != null) {
            context = context.element(3, "systemBlockCode", obj.getSystemBlockCode());
        }
        if (obj.getSystemBlockAction() != null) {
            context = context.element(3, "systemBlockAction", obj.getSystemBlockAction());
        }
        // The block-until timestamp is tested twice so that it yields both systemBlockDate and
        // systemBlockTime, or neither.
        if (obj.getSystemBlockUntil() != null) {
            context = context.element(3, "systemBlockDate", DataTypeConverter.formatDate(obj.getSystemBlockUntil()));
        }
        if (obj.getSystemBlockUntil() != null) {
            context = context.element(3, "systemBlockTime", DataTypeConverter.formatTime(obj.getSystemBlockUntil()));
        }
        if (obj.getTextProofCode1() != null) {
            context = context.element(3, "textProofCode1", obj.getTextProofCode1());
        }
        if (obj.getTextProofCode2() != null) {
            context = context.element(3, "textProofCode2", obj.getTextProofCode2());
        }
        if (obj.getTextProofCode3() != null) {
            context = context.element(3, "textProofCode3", obj.getTextProofCode3());
        }
        // The amount is converted by formatDouble rather than written as raw text.
        if (obj.getTotalTransactionAmount() != null) {
            context = context.element(3, "totalTransactionAmount",
                    DataTypeConverter.formatDouble(obj.getTotalTransactionAmount()));
        }
        if (obj.getTransactionBlockCode() != null) {
            context = context.element(3, "transactionBlockCode", obj.getTransactionBlockCode());
        }
        if (obj.getTransactionBlockAction() != null) {
            context = context.element(3, "transactionBlockAction", obj.getTransactionBlockAction());
        }
        // As with the system block, the transaction block-until timestamp yields a date element
        // and a time element together, or neither.
        if (obj.getTransactionBlockUntil() != null) {
            context = context.element(3, "transactionBlockDate",
                    DataTypeConverter.formatDate(obj.getTransactionBlockUntil()));
        }
        if (obj.getTransactionBlockUntil() != null) {
            context = context.element(3, "transactionBlockTime",
                    DataTypeConverter.formatTime(obj.getTransactionBlockUntil()));
        }
        // The transactions start and end values are written with formatDate only, so unlike the
        // block-until values they get no time element.
        if (obj.getTransactionsStartDate() != null) {
            context = context.element(3, "transactionsStartDate",
                    DataTypeConverter.formatDate(obj.getTransactionsStartDate()));
        }
        if (obj.getTransactionsEndDate() != null) {
            context.element(3, "transactionsEndDate", DataTypeConverter.formatDate(obj.getTransactionsEndDate()));
        }
        ctx.popObject();
    }
}
