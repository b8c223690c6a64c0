/*
 * Binds the String34 interface to a schema simple type that restricts xs:string, and gives static
 * ways to build or parse values of it. The type field is resolved a single time, at interface
 * initialization, from the type system that this interface's class loader can see. Each Factory
 * method hands that field to XmlBeans so that results carry this schema type and its facets. Each
 * operation appears twice: the variant without options passes null, meaning XmlBeans falls back to
 * its defaults.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * An XML string34(@).
 *
 * This is an atomic type that is a restriction of xs:string.
 */
public interface String34 extends org.apache.xmlbeans.XmlString {
    /**
     * An XML type.
     *
     */
    public static final org.apache.xmlbeans.SchemaType type =
        (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(String34.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("string34764atype");

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory {
        /**
         * Converts an arbitrary Java object into a value of this type via SchemaType.newValue; the
         * cast gives callers the String34 view without a further step.
         */
        public static String34 newValue(final java.lang.Object obj) {
            return (String34) type.newValue(obj); }

        /**
         * Uses the context type loader rather than the class loader that resolved type, so the
         * schema must be reachable from both for creation to work.
         */
        public static String34 newInstance()
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, null); }

        /**
         * Behaves like the no-argument form, with the given options controlling how the empty
         * instance is created.
         */
        public static String34 newInstance(final org.apache.xmlbeans.XmlOptions options)
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, options); }

        /**
         * Reads XML from a string against this type; malformed text or content the loader refuses
         * for this type is reported as XmlException.
         */
        public static String34 parse(final java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, null); }

        public static String34 parse(final java.lang.String xmlAsString, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, options); }

        /**
         * File and URL variants open and read their source during parsing, hence the extra
         * IOException.
         */
        public static String34 parse(final java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, null); }

        public static String34 parse(final java.io.File file, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, options); }

        public static String34 parse(final java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, null); }

        public static String34 parse(final java.net.URL u, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, options); }

        /**
         * Byte input is decoded by the parser itself, whereas the Reader variant further down
         * accepts characters already decoded by the caller.
         */
        public static String34 parse(final java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, null); }

        public static String34 parse(final java.io.InputStream is, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, options); }

        public static String34 parse(final java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, null); }

        public static String34 parse(final java.io.Reader r, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, options); }

        /**
         * A StAX reader supplied by the caller is consumed here, so only XmlException is declared
         * and IOException is not.
         */
        public static String34 parse(final javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, null); }

        public static String34 parse(final javax.xml.stream.XMLStreamReader sr, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, options); }

        /**
         * Produces the typed value from a DOM node already held in memory rather than from text.
         */
        public static String34 parse(final org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, null); }

        public static String34 parse(final org.w3c.dom.Node node, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, options); }

        /**
         * Reading from the XmlBeans XMLInputStream may also raise that API's XMLStreamException,
         * alongside XmlException.
         */
        public static String34 parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, null); }

        public static String34 parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (String34) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, options); }

        /**
         * Returns a wrapper around the caller's stream that checks each event against this type
         * while it is read, using default options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, null); }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, options); }

        /**
         * Private so that Factory stays a container of static methods and is never instantiated.
         */
        private Factory() { } // No instance of this class allowed
    }
}
