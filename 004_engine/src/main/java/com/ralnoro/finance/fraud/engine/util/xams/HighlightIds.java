package com.ralnoro.finance.fraud.engine.util.xams;

import java.io.File;
import java.io.IOException;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;

/**
 * An XML schema type.
 */
public interface HighlightIds extends XmlObject
{
    /**
     * Each "id" element can be reached two ways. The plain accessors work with String values, and
     * the x-prefixed ones work with XML objects for the same elements. Indexed methods take
     * positions from 0 to sizeOfIdArray() minus one. addId and addNewId append at the end, and
     * insertId and insertNewId place the new element at position i.
     */
    public static final SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(HighlightIds.class.getClassLoader(),
                                              "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("highlightidsf87ctype");

    /**
     * Gets a List of "id" elements
     */
    java.util.List<String> getIdList();

    /**
     * Gets array of all "id" elements
     */
    String[] getIdArray();

    /**
     * Gets ith "id" element
     */
    String getIdArray(int i);

    /**
     * Gets (as xml) a List of "id" elements
     */
    java.util.List<Id> xgetIdList();

    /**
     * Gets (as xml) array of all "id" elements
     */
    Id[] xgetIdArray();

    /**
     * Gets (as xml) ith "id" element
     */
    Id xgetIdArray(int i);

    /**
     * Returns number of "id" element
     */
    int sizeOfIdArray();

    /**
     * Sets array of all "id" element
     */
    void setIdArray(String[] idArray);

    /**
     * Sets ith "id" element
     */
    void setIdArray(int i, String id);

    /**
     * Sets (as xml) array of all "id" element
     */
    void xsetIdArray(Id[] idArray);

    /**
     * Sets (as xml) ith "id" element
     */
    void xsetIdArray(int i, Id id);

    /**
     * Inserts the value as the ith "id" element
     */
    void insertId(int i, String id);

    /**
     * Appends the value as the last "id" element
     */
    void addId(String id);

    /**
     * Inserts and returns a new empty value (as xml) as the ith "id" element
     */
    Id insertNewId(int i);

    /**
     * Appends and returns a new empty value (as xml) as the last "id" element
     */
    Id addNewId();

    /**
     * Removes the ith "id" element
     */
    void removeId(int i);

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        public static HighlightIds newInstance()
        {
            // A new instance has no "id" elements, so sizeOfIdArray() returns 0 until ids are
            // added.
            return (HighlightIds) XmlBeans.getContextTypeLoader().newInstance(HighlightIds.type, null);
        }

        public static HighlightIds newInstance(XmlOptions options)
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().newInstance(HighlightIds.type, options);
        }

        /** @param xmlAsString the string value to parse */

        public static HighlightIds parse(String xmlAsString) throws XmlException
        {
            // The whole string is parsed as one XML document of this type. Malformed XML throws
            // XmlException.
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(xmlAsString, HighlightIds.type, null);
        }

        public static HighlightIds parse(String xmlAsString, XmlOptions options)
                throws XmlException
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(xmlAsString, HighlightIds.type, options);
        }

        /** @param file the file from which to load an xml document */

        public static HighlightIds parse(File file)
                throws XmlException, IOException
        {
            // IOException reports a failure to read the file. XmlException reports a failure in
            // its XML.
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(file, HighlightIds.type, null);
        }

        public static HighlightIds parse(File file, XmlOptions options)
                throws XmlException, IOException
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(file, HighlightIds.type, options);
        }

        /** @param u the url from which to load an xml document */

        public static HighlightIds parse(java.net.URL u)
                throws XmlException, IOException
        {
            // The URL is opened and read here, so network or access failures surface as
            // IOException.
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(u, HighlightIds.type, null);
        }

        public static HighlightIds parse(java.net.URL u, XmlOptions options)
                throws XmlException, IOException
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(u, HighlightIds.type, options);
        }

        /** @param is the inputstream to use */

        public static HighlightIds parse(java.io.InputStream is)
                throws XmlException, IOException
        {
            // The parser decodes the bytes, so the encoding is taken from the document itself.
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(is, HighlightIds.type, null);
        }

        public static HighlightIds parse(java.io.InputStream is, XmlOptions options)
                throws XmlException, IOException
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(is, HighlightIds.type, options);
        }

        /** @param r a character reader to use */

        public static HighlightIds parse(java.io.Reader r)
                throws XmlException, IOException
        {
            // A Reader already supplies characters, so an encoding named in the XML declaration is
            // not applied.
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(r, HighlightIds.type, null);
        }

        public static HighlightIds parse(java.io.Reader r, XmlOptions options)
                throws XmlException, IOException
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(r, HighlightIds.type, options);
        }

        /** @param sr an xml stream reader to use */

        public static HighlightIds parse(javax.xml.stream.XMLStreamReader sr)
                throws XmlException
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(sr, HighlightIds.type, null);
        }

        public static HighlightIds parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options)
                throws XmlException
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(sr, HighlightIds.type, options);
        }

        /** @param n a Node to use as the source of the stream */

        public static HighlightIds parse(org.w3c.dom.Node n)
                throws XmlException
        {
            // The DOM node supplies the content to read, so it must hold content of this type.
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(n, HighlightIds.type, null);
        }

        public static HighlightIds parse(org.w3c.dom.Node n, XmlOptions options)
                throws XmlException
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(n, HighlightIds.type, options);
        }

        public static HighlightIds parse(XMLInputStream xis)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            // XMLInputStream is the older XmlBeans stream interface, distinct from the
            // javax.xml.stream reader above. It adds XMLStreamException to the possible failures.
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(xis, HighlightIds.type, null);
        }

        public static HighlightIds parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse(xis, HighlightIds.type, options);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            // Returns a wrapped stream whose events are checked against this type during reading,
            // instead of producing an object.
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, HighlightIds.type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, HighlightIds.type, options);
        }

        private Factory() { } // No instance of this class allowed
    }
}
