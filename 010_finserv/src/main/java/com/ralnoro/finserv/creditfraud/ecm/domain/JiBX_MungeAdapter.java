/*
 * Writes fraud alerts, block and detail data, transaction lists and alert actions as XML through a
 * JiBX MarshallingContext. Each static method writes only the children of one source object, so
 * its caller must already have opened the enclosing element. Larger objects are built by calling
 * the smaller writers in a fixed order, and that order is the element order in the output. Each
 * method pushes its source object on the context's object stack on entry and pops it before a
 * normal return, which keeps the stack balanced across nested calls. Most optional values are
 * skipped when null, so they produce no element.
 */
package com.ralnoro.finserv.creditfraud.ecm.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DataTypeConverter;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;
import com.ralnoro.finserv.creditfraud.fcm.domain.BaseEntityImpl;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.SystemBlock;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionBlock;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailGroup;
import com.ralnoro.finserv.creditfraud.fcm.util.DetailProperty;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;

/**
 * Holds only static writers and is abstract, so it is never instantiated. Elements use namespace
 * index 3 of the URI table the binding factory hands to the context, while the name attribute uses
 * index 0, which holds the empty URI.
 */
public abstract class JiBX_MungeAdapter {
        
/**
 * Writes queueID and queueName straight into the current element with no wrapper of their own;
 * queueID is always written, as the long id serialized to text.
 */
public static void JiBX_sendAlertToECM_marshal_1_0 (Queue queue, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(queue);
    ictx.element(3, "queueID", Utility.serializeLong(queue.getId()));
    ictx.element(3, "queueName", queue.getName());
    ictx.popObject();
}
    
/**
 * Emits systemBlock and systemBlockExpiration independently, each only when its value is non-null,
 * so a block with a code but no expiry yields just the code element.
 */
public static void JiBX_sendAlertToECM_marshal_1_1 (SystemBlock block, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(block);
    MarshallingContext rtx = ictx;
    if (block.getCode() != null) {
        rtx = ((MarshallingContext)rtx).element(3, "systemBlock", block.getCode());
    }
    if (block.getExpirationDateTime() != null) {
        rtx = ((MarshallingContext)rtx).element(3, "systemBlockExpiration", DataTypeConverter.formatTimestamp(block.getExpirationDateTime()));
    }
    ictx.popObject();
}
    
/**
 * Same pattern as the system block writer, under the transactionBlock and
 * transactionBlockExpiration names.
 */
public static void JiBX_sendAlertToECM_marshal_1_2 (TransactionBlock block, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(block);
    MarshallingContext rtx = ictx;
    if (block.getCode() != null) {
        rtx = ((MarshallingContext)rtx).element(3, "transactionBlock", block.getCode());
    }
    if (block.getExpirationDateTime() != null) {
        rtx = ((MarshallingContext)rtx).element(3, "transactionBlockExpiration", DataTypeConverter.formatTimestamp(block.getExpirationDateTime()));
    }
    ictx.popObject();
}
    
/**
 * Must run while the item start tag is still open, before closeStartContent, or the attribute
 * could no longer be added.
 */
public static void JiBX_sendAlertToECM_marshalAttr_1_2 (DetailProperty property, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(property);
    ictx.attribute(0, "name", property.getName());
    ictx.popObject();
}
    
/**
 * Writes the value as the text of the already open item element; a null value leaves the item
 * empty.
 */
public static void JiBX_sendAlertToECM_marshal_1_3 (DetailProperty property, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(property);
    if (property.getValue() != null) {
        ictx.writeContent(property.getValue());
    }
    ictx.popObject();
}
    
/**
 * Turns each entry into an item element, in the collection's iteration order; every entry must be
 * a DetailProperty or the cast fails. A property named phone with value 555 becomes an item
 * element whose name attribute is phone and whose text is 555.
 */
public static void JiBX_sendAlertToECM_marshal_1_4 (Collection details, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(details);
    for (Iterator iter = details.iterator(); iter.hasNext();) {
        DetailProperty item = (DetailProperty)iter.next();
        // Opens the item tag and declares namespace 3 as the default namespace on it, leaving the
        // start tag open for the attribute.
        ictx.startTagNamespaces(3, 
            "item", new int[] { 3 }, new String[] { "" });
        JiBX_sendAlertToECM_marshalAttr_1_2(item, ictx);
        // Attribute before this call, content after: this order is what puts the attribute inside
        // the start tag.
        ictx.closeStartContent();
        JiBX_sendAlertToECM_marshal_1_3(item, ictx);
        ictx.endTag(3, "item");
    }
    ictx.popObject();
}
    
/**
 * Writes the group's items with no wrapper; the caller supplies the contact, demographic or custom
 * element around them. A null details collection writes nothing.
 */
public static void JiBX_sendAlertToECM_marshal_1_5 (DetailGroup group, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(group);
    Collection details = group.getDetails();
    if (details != null) {
        JiBX_sendAlertToECM_marshal_1_4(details, ictx);
    }
    ictx.popObject();
}
    
/**
 * Only the map's values are written; keys are dropped, so each value's own name attribute
 * identifies it, and output order follows the map's iteration order.
 */
public static void JiBX_sendAlertToECM_marshal_1_6 (Map map, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(map);
    JiBX_sendAlertToECM_marshal_1_4(map.values(), ictx);
    ictx.popObject();
}
    
/**
 * Each map in the list becomes one verification element holding that map's items, so two maps give
 * two sibling verification elements.
 */
public static void JiBX_sendAlertToECM_marshal_1_7 (List maps, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(maps);
    for (Iterator iter = maps.iterator(); iter.hasNext();) {
        Map item = (Map)iter.next();
        ictx.startTagNamespaces(3, 
            "verification", new int[] { 3 }, new String[] { "" });
        ictx.closeStartContent();
        JiBX_sendAlertToECM_marshal_1_6(item, ictx);
        ictx.endTag(3, "verification");
    }
    ictx.popObject();
}
    
/**
 * Verifications come from the group's map list, not its details collection, and get no outer
 * wrapper; a null list writes nothing.
 */
public static void JiBX_sendAlertToECM_marshal_1_8 (DetailGroup group, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(group);
    List detailMapList = group.getDetailMapList();
    if (detailMapList != null) {
        JiBX_sendAlertToECM_marshal_1_7(detailMapList, ictx);
    }
    ictx.popObject();
}
    
/**
 * Writes in the fixed order system block, transaction block, groupCode, contact, verification
 * elements, demographic, custom; each detail group is skipped entirely when null.
 */
public static void JiBX_sendAlertToECM_marshal_1_9 (BaseEntityImpl entity, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(entity);
    JiBX_sendAlertToECM_marshal_1_1(entity.getSystemBlock1(), ictx);
    JiBX_sendAlertToECM_marshal_1_2(entity.getTransactionBlock(), ictx);
    if (entity.getBlockGroupCode()!= null) {
        ((MarshallingContext)ictx).element(3, "groupCode", entity.getBlockGroupCode());
    }
    if (entity.getContactDetails() != null) {
        DetailGroup cxt = entity.getContactDetails();
        // Contact, demographic and custom each get a named wrapper, while verifications are not
        // wrapped because each map already produces its own element.
        ictx.startTag(3, "contact");
        JiBX_sendAlertToECM_marshal_1_5(cxt, ictx);
        ictx.endTag(3, "contact");
    }
    DetailGroup verifications = entity.getVerifications();
    if (verifications != null) {
        JiBX_sendAlertToECM_marshal_1_8(verifications, ictx);
    }
    if (entity.getDemographics() != null) {
        DetailGroup cxt = entity.getDemographics();
        ictx.startTag(3, "demographic");
        JiBX_sendAlertToECM_marshal_1_5(cxt, ictx);
        ictx.endTag(3, "demographic");
    }
    if (entity.getCustomDetails() != null) {
        DetailGroup cxt = entity.getCustomDetails();
        ictx.startTag(3, "custom");
        JiBX_sendAlertToECM_marshal_1_5(cxt, ictx);
        ictx.endTag(3, "custom");
    }
    ictx.popObject();
}

/**
 * Writes the alert's own fields, then its queue and entity inline. id, version, type,
 * createTimestamp, entityID, custNumber, multiOrg, strategyName and highestFraudScore are written
 * without a null check; the rule, reason, call result and fraud type elements appear only when
 * set.
 */
public static void JiBX_sendAlertToECM_marshal_1_10 (Alert alert, MarshallingContext ictx) throws JiBXException {
    try {
        ictx.pushObject(alert);
        MarshallingContext rtx = ictx;
        rtx = rtx.element(3, "id", Utility.serializeLong(alert.getId()));
        rtx.element(3, "version", Utility.serializeInt(alert.getVersion()));
        rtx.element(3, "type", DataTypeConverter.formatEntityType(alert.getAlertType()));
        rtx.element(3, "createTimestamp", DataTypeConverter.formatTimestamp(alert.getCreationTime()));
        rtx.element(3, "entityID", alert.getEntityID());
        if (alert.getAcctNumber() != null) {
            rtx = rtx.element(3, "acctNumber", alert.getAcctNumber());
        }
        rtx.element(3, "custNumber", alert.getCustNumber());
        rtx.element(3, "multiOrg", alert.getOrgNodeName());
        rtx.element(3, "strategyName", alert.getStrategyDescription());
        JiBX_sendAlertToECM_marshal_1_0(alert.getQueue(), ictx);
        if (alert.getRuleID() != null) {
            rtx = rtx.element(3, "ruleID", alert.getRuleID().toString());
        }
        if (alert.getRuleVersion() != null) {
            rtx = rtx.element(3, "ruleVersion", alert.getRuleVersion().toString());
        }
        if (alert.getRuleName() != null) {
            rtx = rtx.element(3, "ruleName", alert.getRuleName());
        }
        if (alert.getAlertReason() != null) {
            rtx = rtx.element(3, "alertReason", alert.getAlertReason());
        }
        if (alert.getLastCallResultName() != null) {
            rtx = rtx.element(3, "lastCallResult", alert.getLastCallResultName());
        }
        if (alert.getFraudTypeCode()!= null) {
            rtx = rtx.element(3, "fraudType", alert.getFraudTypeCode());
        }
        rtx.element(3, "highestFraudScore", Utility.serializeInt(alert.getHwmFraudScore()));
        // The entity must be a BaseEntityImpl; any other type fails here with ClassCastException.
        JiBX_sendAlertToECM_marshal_1_9((BaseEntityImpl)alert.getEntity(), ictx);
        ictx.popObject();
    } catch (ServiceException e) {
        throw new JiBXException("Error while marshalling", e);
    }
}

/**
 * One field element per ECMTransaction.Field; the field writes its own attributes before the start
 * tag closes and its own content after.
 */
public static void JiBX_sendAlertToECM_marshal_1_11 (List fields, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(fields);
    for (Iterator iter = fields.iterator(); iter.hasNext();) {
        ECMTransaction.Field item = (ECMTransaction.Field)iter.next();
        ictx.startTagNamespaces(3, 
            "field", new int[] { 3 }, new String[] { "" });
        item.JiBX_sendAlertToECM_marshalAttr_1_0(ictx);
        ictx.closeStartContent();
        item.JiBX_sendAlertToECM_marshal_1_0(ictx);
        ictx.endTag(3, "field");
    }
    ictx.popObject();
}
    
/**
 * Wraps each ECMTransaction in a transaction element with no attributes, in list order; the
 * transaction writes its children itself.
 */
public static void JiBX_sendAlertToECM_marshal_1_12 (List transactions, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(transactions);
    for (Iterator iter = transactions.iterator(); iter.hasNext();) {
        ECMTransaction item = (ECMTransaction)iter.next();
        ictx.startTagNamespaces(3, 
            "transaction", new int[] { 3 }, new String[] { "" });
        ictx.closeStartContent();
        item.JiBX_sendAlertToECM_marshal_1_0(ictx);
        ictx.endTag(3, "transaction");
    }
    ictx.popObject();
}
    
/**
 * actionDate, actionTime and alertActionID are always written; the other values appear only when
 * set.
 */
public static void JiBX_sendAlertToECM_marshal_1_13 (Action action, MarshallingContext ictx) throws JiBXException {
    ictx.pushObject(action);

    MarshallingContext rtx = ictx;
    // Date and time both come from the one action timestamp, split by separate formatters.
    rtx.element(3, "actionDate", DataTypeConverter.formatDate(action.getActionDateTime()));
    rtx.element(3, "actionTime", DataTypeConverter.formatTime(action.getActionDateTime()));
    rtx.element(3, "alertActionID", Utility.serializeLong(action.getActionID()));
    
    if (action.getAltAddress1() != null) {
        rtx = rtx.element(3, "altAddress1", action.getAltAddress1());
    }
        
    if (action.getAltAddress2() != null) {
        rtx = rtx.element(3, "altAddress2", action.getAltAddress2());
    }
    
    if (action.getAltCity() != null) {
        rtx = rtx.element(3, "altCity", action.getAltCity());
    }
    
    if (action.getAltName1() != null) {
        rtx = rtx.element(3, "altName1", action.getAltName1());
    }
    
    if (action.getAltName2() != null) {
        rtx = rtx.element(3, "altName2", action.getAltName2());
    }
    
    if (action.getAltPostalCode() != null) {
        rtx = rtx.element(3, "altPostalCode", action.getAltPostalCode());
    }
    
    if (action.getAltStateProvinceCode() != null) {
        rtx = rtx.element(3, "altStateProvinceCode", action.getAltStateProvinceCode());
    }
    if (action.getCallResult() != null) {
        rtx = rtx.element(3, "callResult", action.getCallResult());
    }
    if (action.getEmailTemplateHostKey() != null) {
        rtx = rtx.element(3, "emailTemplateID", action.getEmailTemplateHostKey());
    }
    if (action.getFraudType() != null) {
        rtx = rtx.element(3, "fraudType", action.getFraudType());
    }
    if (action.getGroupCode() != null) {
        rtx = rtx.element(3, "groupCode", action.getGroupCode());
    }
    
    // Flags are written only when true, so a false flag produces no element rather than the
    // formatter's false form; flag is reused for each of them.
    boolean flag = action.isInvalidContactDetails();
    if (flag) {
        rtx = rtx.element(3, "invalidContactDetails", DataTypeConverter.formatBoolYN(flag));
    }
    
    if (action.getLetterTemplateHostKey() != null) {
        rtx = rtx.element(3, "letterTemplateID", action.getLetterTemplateHostKey());
    }
    if (action.getMemoText() != null) {
        rtx = rtx.element(3, "memoText", action.getMemoText());
    }
    if (action.getMemoType() != null) {
        rtx = rtx.element(3, "memoType", action.getMemoType());
    }
    if (action.getMerchantCountryNames() != null) {
        rtx = rtx.element(3, "merchantCountryNames", action.getMerchantCountryNames());
    }
    if (action.getNotes() != null) {
        rtx = rtx.element(3, "notes", action.getNotes());
    }
    
    flag = action.isMsgHomePhoneFlag();
    if (flag) {
        rtx = rtx.element(3, "leftHomeMessage", DataTypeConverter.formatBoolYN(flag));
    }
    
    flag = action.isMsgMobilePhoneFlag();
    if (flag) {
        rtx = rtx.element(3, "leftMobileMessage", DataTypeConverter.formatBoolYN(flag));
    }
    
    flag = action.isMsgWorkPhoneFlag();
    if (flag) {
        rtx = rtx.element(3, "leftWorkMessage", DataTypeConverter.formatBoolYN(flag));
    }
    
    flag = action.isSendEmailFlag();
    if (flag) {
        rtx = rtx.element(3, "sendEmail", DataTypeConverter.formatBoolYN(flag));
    }
    
    flag = action.isSendLetterFlag();
    if (flag) {
        rtx = rtx.element(3, "sendLetter", DataTypeConverter.formatBoolYN(flag));
    }
    
    flag = action.isSendSecureMessage();
    if (flag) {
        rtx = rtx.element(3, "sendSecureMessage", DataTypeConverter.formatBoolYN(flag));
    }
    
    flag = action.isSendSmsFlag();
    if (flag) {
        rtx = rtx.element(3, "sendSMS", DataTypeConverter.formatBoolYN(flag));
    }
    
    if (action.getSmsTemplateHostKey() != null) {
        rtx = rtx.element(3, "smsTemplateID", action.getSmsTemplateHostKey());
    }
    if (action.getSystemBlockCode() != null) {
        rtx = rtx.element(3, "systemBlockCode", action.getSystemBlockCode());
    }
    if (action.getSystemBlockAction() != null) {
        rtx = rtx.element(3, "systemBlockAction", action.getSystemBlockAction());
    }
    // A block-until timestamp yields a date element and a time element; both are omitted together
    // when it is null.
    if (action.getSystemBlockUntil() != null) {
        rtx = rtx.element(3, "systemBlockDate", DataTypeConverter.formatDate(action.getSystemBlockUntil()));
    }
    if (action.getSystemBlockUntil() != null) {
        rtx = rtx.element(3, "systemBlockTime", DataTypeConverter.formatTime(action.getSystemBlockUntil()));
    }
    if (action.getTextProofCode1() != null) {
        rtx = rtx.element(3, "textProofCode1", action.getTextProofCode1());
    }
    if (action.getTextProofCode2() != null) {
        rtx = rtx.element(3, "textProofCode2", action.getTextProofCode2());
    }
    if (action.getTextProofCode3() != null) {
        rtx = rtx.element(3, "textProofCode3", action.getTextProofCode3());
    }
    if (action.getTotalTransactionAmount() != null) {
        rtx = rtx.element(3, "totalTransactionAmount", DataTypeConverter.formatDouble(action.getTotalTransactionAmount()));
    }
    
    if (action.getTransactionBlockCode() != null) {
        rtx = rtx.element(3, "transactionBlockCode", action.getTransactionBlockCode());
    }
    if (action.getTransactionBlockAction() != null) {
        rtx = rtx.element(3, "transactionBlockAction", action.getTransactionBlockAction());
    }
    if (action.getTransactionBlockUntil() != null) {
        rtx = rtx.element(3, "transactionBlockDate", DataTypeConverter.formatDate(action.getTransactionBlockUntil()));
    }
    if (action.getTransactionBlockUntil() != null) {
        rtx = rtx.element(3, "transactionBlockTime", DataTypeConverter.formatTime(action.getTransactionBlockUntil()));
    }
    // Start and end dates are independent: either may be written without the other.
    if (action.getTransactionsStartDate() != null) {
        rtx = rtx.element(3, "transactionsStartDate", DataTypeConverter.formatDate(action.getTransactionsStartDate()));
    }
    if (action.getTransactionsEndDate() != null) {
        rtx = rtx.element(3, "transactionsEndDate", DataTypeConverter.formatDate(action.getTransactionsEndDate()));
    }
    ictx.popObject();
}

}
