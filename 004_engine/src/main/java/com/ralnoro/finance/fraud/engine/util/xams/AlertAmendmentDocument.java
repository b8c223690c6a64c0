/*
 * Declares the XMLBeans document type that wraps one alertAmendment element, whose content is an
 * AlertAmendmentDataType, with accessors to get, replace or append that element.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.schema.DocumentFactory;
import org.apache.xmlbeans.metadata.system.s595663F637C34A5E8664BBDE82CA1C67.TypeSystemHolder;

public interface AlertAmendmentDocument extends XmlObject
{
    /**
     * Factory binds this interface to the shared TypeSystemHolder type system through its internal
     * type name, and parsing or creating documents goes through it.
     */
    public static final DocumentFactory<AlertAmendmentDocument> Factory = new DocumentFactory<AlertAmendmentDocument>( TypeSystemHolder.typeSystem, "alertamendment9a99doctype" );
    /**
     * The type is read from Factory, so Factory must be initialised first, and static
     * initialisation in declaration order ensures this.
     */
    public static final SchemaType type = Factory.getType();

    /**
     * Gets the "alertAmendment" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType getAlertAmendment();

    /**
     * Sets the "alertAmendment" element
     */
    void setAlertAmendment(com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType alertAmendment);

    /**
     * Appends and returns a new empty "alertAmendment" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.AlertAmendmentDataType addNewAlertAmendment();
}
