package com.ralnoro.finance.fraud.engine.util.xams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

/**
 * An XML values type.
 */
public interface Values extends org.apache.xmlbeans.XmlObject
{

    /**
     * Resolved once, when the interface is first initialized, through the class loader that loaded
     * Values. Every Factory method builds or parses against this handle, so the type-system name
     * and the handle must match the schema types available on that class path.
     */
    SchemaType type = (SchemaType)XmlBeans.typeSystemForClassLoader(Values.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("values8f7atype");

    /**
     * Plain-string view of every "value" element, in document order.
     */
    java.util.List<String> getValueList();

    /**
     * Gets array of all "value" element
     */
    String[] getValueArray();

    /**
     * Gets ith "value" element
     */
    String getValueArray(int i);

    /**
     * Typed String255 counterpart of getValueList, for callers that need the schema-typed objects
     * rather than their text.
     */
    java.util.List<String255> xgetValueList();

    /**
     * Gets (as xml) array of all "value" element
     */
    String255[] xgetValueArray();

    /**
     * Gets (as xml) ith "value" element
     */
    String255 xgetValueArray(int i);

    /**
     * Returns number of "value" element
     */
    int sizeOfValueArray();

    /**
     * Sets array of all "value" element
     */
    void setValueArray(String[] valueArray);

    /**
     * Sets ith "value" element
     */
    void setValueArray(int i, String value);

    /**
     * Sets (as xml) array of all "value" element
     */
    void xsetValueArray(String255[] valueArray);

    /**
     * Sets (as xml) ith "value" element
     */
    void xsetValueArray(int i, String255 value);

    /**
     * Inserts the value as the ith "value" element
     */
    void insertValue(int i, String value);

    /**
     * Appends the value as the last "value" element
     */
    void addValue(String value);

    /**
     * Inserts and returns a new empty (as xml) as the ith "value" element
     */
    String255 insertNewValue(int i);

    /**
     * Appends and returns a new empty (as xml) as the last "value" element
     */
    String255 addNewValue();

    /**
     * Removes the ith "value" element
     */
    void removeValue(int i);

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        /**
         * Creates a new, empty instance of Values.type from the context type loader, with default
         * options.
         */
        public static Values newInstance() {
          return (Values) XmlBeans.getContextTypeLoader().newInstance( Values.type, null );
        }

        /**
         * Same as newInstance(), but the given options are passed through to the loader.
         */
        public static Values newInstance(XmlOptions options) {
          return (Values) XmlBeans.getContextTypeLoader().newInstance( Values.type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static Values parse(String xmlAsString) throws XmlException {
          // Every parse overload passes Values.type, so the input is read as this type. The forms
          // without options pass null, which leaves the loader's defaults in effect.
          return (Values) XmlBeans.getContextTypeLoader().parse( xmlAsString, Values.type, null );
        }

        public static Values parse(String xmlAsString, XmlOptions options) throws XmlException {
          return (Values) XmlBeans.getContextTypeLoader().parse( xmlAsString, Values.type, options );
        }

        /** @param file the file from which to load an xml document */
        public static Values parse(File file) throws XmlException, IOException {
          return (Values) XmlBeans.getContextTypeLoader().parse( file, Values.type, null );
        }

        public static Values parse(File file, XmlOptions options) throws XmlException, IOException {
          return (Values) XmlBeans.getContextTypeLoader().parse( file, Values.type, options );
        }

        public static Values parse(java.net.URL u) throws XmlException, IOException {
          return (Values) XmlBeans.getContextTypeLoader().parse( u, Values.type, null );
        }

        public static Values parse(java.net.URL u, XmlOptions options) throws XmlException, IOException {
          return (Values) XmlBeans.getContextTypeLoader().parse( u, Values.type, options );
        }

        public static Values parse(InputStream is) throws XmlException, IOException {
          return (Values) XmlBeans.getContextTypeLoader().parse( is, Values.type, null );
        }

        public static Values parse(InputStream is, XmlOptions options) throws XmlException, IOException {
          return (Values) XmlBeans.getContextTypeLoader().parse( is, Values.type, options );
        }

        public static Values parse(Reader r) throws XmlException, IOException {
          return (Values) XmlBeans.getContextTypeLoader().parse( r, Values.type, null );
        }

        public static Values parse(Reader r, XmlOptions options) throws XmlException, IOException {
          return (Values) XmlBeans.getContextTypeLoader().parse( r, Values.type, options );
        }

        public static Values parse(XMLStreamReader sr) throws XmlException {
          return (Values) XmlBeans.getContextTypeLoader().parse( sr, Values.type, null );
        }

        public static Values parse(XMLStreamReader sr, XmlOptions options) throws XmlException {
          return (Values) XmlBeans.getContextTypeLoader().parse( sr, Values.type, options );
        }

        public static Values parse(Node node) throws XmlException {
          return (Values) XmlBeans.getContextTypeLoader().parse( node, Values.type, null );
        }

        public static Values parse(Node node, XmlOptions options) throws XmlException {
          return (Values) XmlBeans.getContextTypeLoader().parse( node, Values.type, options );
        }

        /**
         * The XMLInputStream overloads use the xmlbeans stream API. Their XMLStreamException is
         * the org.apache.xmlbeans one, not javax.xml.stream's.
         */
        public static Values parse(XMLInputStream xis) throws XmlException, XMLStreamException {
          return (Values) XmlBeans.getContextTypeLoader().parse( xis, Values.type, null );
        }

        public static Values parse(XMLInputStream xis, XmlOptions options) throws XmlException, XMLStreamException {
          return (Values) XmlBeans.getContextTypeLoader().parse( xis, Values.type, options );
        }

        /**
         * Wraps the stream so its content is validated against Values.type while it is read.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis) throws XmlException, XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, Values.type, null );
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options) throws XmlException, XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, Values.type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
