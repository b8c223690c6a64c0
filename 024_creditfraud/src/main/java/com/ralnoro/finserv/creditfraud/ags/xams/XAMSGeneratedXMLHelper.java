/*
 * Converts XAMS alert objects to and from XML text with JAXB, and builds debug strings for alerts,
 * fired-rule lists and single rules. toXML wraps the alert in the element made by
 * ObjectFactory.createAlert and marshals it into a string. fromXml parses text through a StAX
 * reader with DTD and external-entity support switched off, then unmarshals it. Both methods build
 * a new JAXBContext from the package of AlertDataType on every call, so calls share no state.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XAMSGeneratedXMLHelper {

    public static String toXML(AlertDataType adt) throws JAXBException {

        ObjectFactory of = new ObjectFactory();

        // Create the JAXB elements by alert data type
        JAXBElement<AlertDataType> element = of.createAlert(adt);

        // Create the JAXBContext
        JAXBContext jc = JAXBContext.newInstance(AlertDataType.class.getPackage().getName());
        
        // Create the Marshaller for the context
        Marshaller m = jc.createMarshaller();

        // Turn off formatted output
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);

        // Marshal the element to a string
        StringWriter s = new StringWriter();
        // The whole document is built in memory in the StringWriter and returned as one unindented
        // string.
        m.marshal(element, s);
        
        return s.toString();
        
    }

    /**
     * The XML is read from an in-memory string in one pass, and the unmarshalled result is cast to
     * AlertDataType; a null xmlData fails in the StringReader constructor.
     */
    public static AlertDataType fromXml(AlertDataType adt, String xmlData) throws JAXBException {

        // Create the JAXBContext
        JAXBContext jc = JAXBContext.newInstance(AlertDataType.class.getPackage().getName());

        // Create the Unmarshaller for the context
        Unmarshaller um = jc.createUnmarshaller();

        // Wrap the XML data in a reader
        StringReader sr = new StringReader(xmlData);

        // Read the input with DTDs and external entities disabled
        XMLInputFactory xif = XMLInputFactory.newFactory();
        // These properties must be set before createXMLStreamReader, because they apply only to
        // readers created afterwards.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader xsr;
        // A XMLStreamException from building the reader is wrapped in JAXBException, so callers
        // handle one checked exception type for both the parsing and the unmarshalling step.
        try {
            xsr = xif.createXMLStreamReader(sr);
        }
        catch (XMLStreamException e) {
            throw new JAXBException(e);
        }

        // Unmarshal the input
        return (AlertDataType) um.unmarshal(xsr);
    }

    /**
     * The toString methods are instance methods, so a helper instance is needed to call them. They
     * read the argument's fields directly, which makes a null argument raise NullPointerException.
     * Fields are joined with four-space gaps, and nested values print through their own toString.
     */
    public String toString(AlertDataType adt) {
        String TAB = "    ";

        String retValue = "";

        retValue = "Alert ( " + super.toString() + TAB + "type = " + adt.type + TAB
                + "entityID = " + adt.entityID + TAB + "acctNumber = " + adt.acctNumber
                + TAB + "custNumber = " + adt.custNumber + TAB + "multiOrg = "
                + adt.multiOrg + TAB + "fraudScore = " + adt.fraudScore + TAB
                + "createTimestamp = " + adt.createTimestamp + TAB + "firedRules = "
                + adt.firedRules + TAB + " )";

        return retValue;
    }

    public String toString(FiredRulesType.Rule rule) {
        String TAB = "    ";
        String retValue = "";
        retValue = "Rule ( " + super.toString() + TAB + "id = " + rule.id + TAB
                + "version = " + rule.version + TAB + "name = " + rule.name + TAB
                + "reason = " + rule.reason + TAB + "values = " + rule.values + TAB
                + "highlights = " + rule.highlights + TAB + "notes = " + rule.notes + TAB
                + "links = " + rule.links + TAB + " )";

        return retValue;
    }

    public String toString(FiredRulesType frt) {
        String TAB = "    ";
        String retValue = "";
        retValue = "FiredRulesType ( " + super.toString() + TAB + "rules = " + frt.rule
                + TAB + " )";

        return retValue;
    }

}
