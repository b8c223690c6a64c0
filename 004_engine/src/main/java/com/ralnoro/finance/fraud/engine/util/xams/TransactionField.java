/*
 * Binds the TransactionField interface to a schema type that keeps xs:string text content and adds
 * a "name" attribute. Its accessors read and write that attribute in two ways: getName and setName
 * use plain Java strings, while xgetName and xsetName use XmlString objects. The type constant is
 * resolved once, at interface initialization, from the type system reachable through this
 * interface's class loader. Every Factory method passes that constant to XmlBeans. The Factory has
 * no newValue method, so a value is built by creating an instance and then setting its text and
 * its name.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * An XML transactionField(@).
 *
 * This is a complex type.
 */
public interface TransactionField extends org.apache.xmlbeans.XmlString {
    /**
     * An XML type.
     *
     */
    public static final org.apache.xmlbeans.SchemaType type =
        (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(TransactionField.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("transactionfieldf954type");

    /**
     * Gets the "name" attribute.
     *
     */
    java.lang.String getName();

    /**
     * Gets (as xml) the "name" attribute.
     *
     */
    org.apache.xmlbeans.XmlString xgetName();

    /**
     * Sets the "name" attribute.
     *
     */
    void setName(final java.lang.String name);

    /**
     * Sets (as xml) the "name" attribute.
     *
     */
    void xsetName(final org.apache.xmlbeans.XmlString name);

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory {
        /**
         * Returns an empty instance with default options; this goes through the context type
         * loader even though type was resolved with this interface's class loader, so the schema
         * must be visible to both.
         */
        public static TransactionField newInstance()
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, null); }

        /**
         * Same as the no-argument form, with the given options steering how the instance is
         * created.
         */
        public static TransactionField newInstance(final org.apache.xmlbeans.XmlOptions options)
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, options); }

        /**
         * Parses in-memory XML so that the element's text and its name attribute are both read
         * into one typed object; malformed or rejected input raises XmlException.
         */
        public static TransactionField parse(final java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, null); }

        public static TransactionField parse(final java.lang.String xmlAsString, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, options); }

        /**
         * File and URL sources are opened and read while parsing, which adds IOException to the
         * declared failures.
         */
        public static TransactionField parse(final java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, null); }

        public static TransactionField parse(final java.io.File file, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, options); }

        public static TransactionField parse(final java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, null); }

        public static TransactionField parse(final java.net.URL u, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, options); }

        /**
         * For an InputStream the parser decodes the bytes itself, while the Reader overload below
         * works on characters that are already decoded.
         */
        public static TransactionField parse(final java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, null); }

        public static TransactionField parse(final java.io.InputStream is, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, options); }

        public static TransactionField parse(final java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, null); }

        public static TransactionField parse(final java.io.Reader r, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, options); }

        /**
         * Reads from a StAX reader held by the caller, so no IOException is declared.
         */
        public static TransactionField parse(final javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, null); }

        public static TransactionField parse(final javax.xml.stream.XMLStreamReader sr, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, options); }

        /**
         * Wraps an existing DOM node as this type; the node's text and its name attribute become
         * reachable through the typed accessors.
         */
        public static TransactionField parse(final org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, null); }

        public static TransactionField parse(final org.w3c.dom.Node node, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, options); }

        /**
         * The XmlBeans XMLInputStream can also throw XMLStreamException, declared here beside
         * XmlException.
         */
        public static TransactionField parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, null); }

        public static TransactionField parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (TransactionField) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, options); }

        /**
         * Gives back a stream that validates each event from the caller's stream against this type
         * as it passes, including the name attribute, with default options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, null); }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, options); }

        /**
         * Private, so that Factory can only be used through its static methods and is never
         * instantiated.
         */
        private Factory() { } // No instance of this class allowed
    }
}
