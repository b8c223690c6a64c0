/*
 * Binds the String255 interface to a schema simple type that restricts xs:string, and gives static
 * ways to create or read values of it. The type constant is resolved once, when the interface is
 * initialized, from the type system reached through this interface's own class loader. Every
 * Factory method passes that constant to XmlBeans, so each value it returns carries this schema
 * type and whatever facets the schema puts on it. Methods come in pairs: the form without options
 * passes null, which leaves XmlBeans on its default behaviour.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * An XML string255(@).
 *
 * This is an atomic type that is a restriction of xs:string.
 */
public interface String255 extends org.apache.xmlbeans.XmlString {
    /**
     * An XML type.
     *
     */
    public static final org.apache.xmlbeans.SchemaType type =
        (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(String255.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("string2553987type");

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory {
        /**
         * Turns a plain Java object into a value of this type through SchemaType.newValue, then
         * casts it so callers receive the String255 view directly instead of a general simple
         * value.
         */
        public static String255 newValue(final java.lang.Object obj) {
            return (String255) type.newValue(obj); }

        /**
         * Creation goes through the context type loader, while type itself was resolved through
         * this interface's class loader, so the schema has to be visible from both.
         */
        public static String255 newInstance()
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, null); }

        /**
         * Same as the no-argument form, except that the caller's options steer how the new
         * instance is set up.
         */
        public static String255 newInstance(final org.apache.xmlbeans.XmlOptions options)
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, options); }

        /**
         * Parses XML text held in memory against this type; text that is not well formed, or that
         * the loader rejects for this type, surfaces as XmlException.
         */
        public static String255 parse(final java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, null); }

        public static String255 parse(final java.lang.String xmlAsString, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, options); }

        /**
         * File and URL sources are opened and read as part of parsing, which is why these forms
         * also declare IOException next to XmlException.
         */
        public static String255 parse(final java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, null); }

        public static String255 parse(final java.io.File file, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, options); }

        public static String255 parse(final java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, null); }

        public static String255 parse(final java.net.URL u, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, options); }

        /**
         * The InputStream form hands raw bytes to the parser, which decodes them itself; the
         * Reader form below takes characters that are already decoded.
         */
        public static String255 parse(final java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, null); }

        public static String255 parse(final java.io.InputStream is, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, options); }

        public static String255 parse(final java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, null); }

        public static String255 parse(final java.io.Reader r, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, options); }

        /**
         * Parses from a StAX reader that the caller supplies, so only XmlException is declared and
         * no IOException.
         */
        public static String255 parse(final javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, null); }

        public static String255 parse(final javax.xml.stream.XMLStreamReader sr, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, options); }

        /**
         * Builds the typed value from an existing DOM node instead of from serialized text.
         */
        public static String255 parse(final org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, null); }

        public static String255 parse(final org.w3c.dom.Node node, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, options); }

        /**
         * The XmlBeans XMLInputStream source can raise its own XMLStreamException in addition to
         * XmlException.
         */
        public static String255 parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, null); }

        public static String255 parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (String255) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, options); }

        /**
         * Wraps the caller's stream so that events pulled through the wrapper are checked against
         * this type as they are read, with default options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, null); }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, options); }

        /**
         * The private constructor keeps Factory a holder of static methods; nothing can
         * instantiate it.
         */
        private Factory() { } // No instance of this class allowed
    }
}
