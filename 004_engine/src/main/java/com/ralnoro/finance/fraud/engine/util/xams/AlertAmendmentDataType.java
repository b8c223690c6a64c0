package com.ralnoro.finance.fraud.engine.util.xams;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.schema.DocumentFactory;
import org.apache.xmlbeans.metadata.system.s595663F637C34A5E8664BBDE82CA1C67.TypeSystemHolder;

/**
 * An amendment to an alert: entity, creation time, transaction and fired rules. The element is
 * entityID, but its accessors here are spelled EntityId and TransactionId, whereas AlertDataType
 * spells them EntityID and TransactionID. No member here has isSet or unset, so presence cannot be
 * checked through this interface.
 */
public interface AlertAmendmentDataType extends XmlObject
{
    /**
     * Parse and create instances through this factory. Its handle string ties it to this type in
     * TypeSystemHolder.typeSystem.
     */
    public static final DocumentFactory<AlertAmendmentDataType> Factory = new DocumentFactory<AlertAmendmentDataType>( TypeSystemHolder.typeSystem, "alertamendmentdatatypec7cdtype" );
    public static final SchemaType type = Factory.getType();

    /**
     * Gets the "entityID" element
     */
    String getEntityId();

    /**
     * Gets (as xml) the "entityID" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.String34 xgetEntityId();

    /**
     * Sets the "entityID" element
     */
    void setEntityId(String entityId);

    /**
     * Sets (as xml) the "entityID" element
     */
    void xsetEntityId(com.ralnoro.finance.fraud.engine.util.xams.String34 entityId);

    /**
     * Gets the "createTimestamp" element
     */
    java.util.Calendar getCreateTimestamp();

    /**
     * Gets (as xml) the "createTimestamp" element
     */
    org.apache.xmlbeans.XmlDateTime xgetCreateTimestamp();

    /**
     * Sets the "createTimestamp" element
     */
    void setCreateTimestamp(java.util.Calendar createTimestamp);

    /**
     * Sets (as xml) the "createTimestamp" element
     */
    void xsetCreateTimestamp(org.apache.xmlbeans.XmlDateTime createTimestamp);

    /**
     * Gets the "transactionID" element
     */
    long getTransactionId();

    /**
     * Gets (as xml) the "transactionID" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.TransactionId xgetTransactionId();

    /**
     * Sets the "transactionID" element
     */
    void setTransactionId(long transactionId);

    /**
     * Sets (as xml) the "transactionID" element
     */
    void xsetTransactionId(com.ralnoro.finance.fraud.engine.util.xams.TransactionId transactionId);

    /**
     * Gets the "firedRules" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType getFiredRules();

    /**
     * Sets the "firedRules" element
     */
    void setFiredRules(com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType firedRules);

    /**
     * Appends and returns a new empty "firedRules" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.FiredRulesType addNewFiredRules();
}
