/*
 * Binds the String4 interface to a schema simple type derived from xs:string by restriction, and
 * supplies static creation and parsing entry points. The type constant is looked up once, when the
 * interface initializes, from the type system reachable through String4's class loader. All
 * Factory methods forward that constant to XmlBeans, so returned values are of this schema type
 * and subject to its facets. Each entry point exists with and without XmlOptions; the shorter one
 * passes null so XmlBeans applies its defaults.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * An XML string4(@).
 *
 * This is an atomic type that is a restriction of xs:string.
 */
public interface String4 extends org.apache.xmlbeans.XmlString {
    /**
     * An XML type.
     *
     */
    public static final org.apache.xmlbeans.SchemaType type =
        (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(String4.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("string45c69type");

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory {
        /**
         * Wraps a Java object as a value of this type using SchemaType.newValue and casts the
         * result to String4 for the caller.
         */
        public static String4 newValue(final java.lang.Object obj) {
            return (String4) type.newValue(obj); }

        /**
         * The instance comes from the context type loader, although type was resolved through
         * String4's class loader; the schema needs to be visible to both.
         */
        public static String4 newInstance()
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, null); }

        /**
         * Identical to the no-argument form except that the supplied options govern how the
         * instance is created.
         */
        public static String4 newInstance(final org.apache.xmlbeans.XmlOptions options)
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, options); }

        /**
         * Parses in-memory XML text as this type; badly formed text or content rejected for this
         * type ends in XmlException.
         */
        public static String4 parse(final java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, null); }

        public static String4 parse(final java.lang.String xmlAsString, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, options); }

        /**
         * Reading a File or URL involves I/O as well as parsing, which explains the IOException in
         * these signatures.
         */
        public static String4 parse(final java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, null); }

        public static String4 parse(final java.io.File file, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, options); }

        public static String4 parse(final java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, null); }

        public static String4 parse(final java.net.URL u, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, options); }

        /**
         * With an InputStream the parser does its own byte decoding; the Reader form below expects
         * characters that are already decoded.
         */
        public static String4 parse(final java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, null); }

        public static String4 parse(final java.io.InputStream is, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, options); }

        public static String4 parse(final java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, null); }

        public static String4 parse(final java.io.Reader r, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, options); }

        /**
         * Takes input from a caller-owned StAX reader, so the signature declares only
         * XmlException.
         */
        public static String4 parse(final javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, null); }

        public static String4 parse(final javax.xml.stream.XMLStreamReader sr, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, options); }

        /**
         * Builds the value from an in-memory DOM node rather than from serialized XML.
         */
        public static String4 parse(final org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, null); }

        public static String4 parse(final org.w3c.dom.Node node, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, options); }

        /**
         * The XmlBeans XMLInputStream can fail with XMLStreamException besides XmlException, so
         * both are declared.
         */
        public static String4 parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, null); }

        public static String4 parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (String4) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, options); }

        /**
         * Wraps the caller's stream so that events read through it are validated against this type
         * on the fly, under default options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, null); }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, options); }

        /**
         * The private constructor stops anyone from instantiating Factory, which only holds static
         * methods.
         */
        private Factory() { } // No instance of this class allowed
    }
}
