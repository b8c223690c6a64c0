/*
 * Binds the String8 interface to a schema simple type restricting xs:string, and provides static
 * methods to create or parse values of it. The type field is resolved exactly once, during
 * interface initialization, using the type system visible to String8's class loader. The Factory
 * methods all pass that field to XmlBeans, so everything they return has this schema type and its
 * facets. Every method has an options-free twin that passes null, leaving XmlBeans on default
 * settings.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * An XML string8(@).
 *
 * This is an atomic type that is a restriction of xs:string.
 */
public interface String8 extends org.apache.xmlbeans.XmlString {
    /**
     * An XML type.
     *
     */
    public static final org.apache.xmlbeans.SchemaType type =
        (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(String8.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("string8d36dtype");

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory {
        /**
         * Creates a value of this type from a Java object through SchemaType.newValue; the cast
         * presents it as String8 straight away.
         */
        public static String8 newValue(final java.lang.Object obj) {
            return (String8) type.newValue(obj); }

        /**
         * Creation is routed through the context type loader, while type was resolved with
         * String8's own class loader, so the schema must be visible from both.
         */
        public static String8 newInstance()
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, null); }

        /**
         * Works like the no-argument form, but lets the caller's options shape how the new
         * instance is built.
         */
        public static String8 newInstance(final org.apache.xmlbeans.XmlOptions options)
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader()
                .newInstance(type, options); }

        /**
         * Parses XML text from memory as this type; ill-formed text, or content the loader rejects
         * for this type, is thrown as XmlException.
         */
        public static String8 parse(final java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, null); }

        public static String8 parse(final java.lang.String xmlAsString, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xmlAsString, type, options); }

        /**
         * Opening and reading a File or URL can fail on I/O, which is why IOException is declared
         * in addition to XmlException.
         */
        public static String8 parse(final java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, null); }

        public static String8 parse(final java.io.File file, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(file, type, options); }

        public static String8 parse(final java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, null); }

        public static String8 parse(final java.net.URL u, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(u, type, options); }

        /**
         * Raw bytes from an InputStream are decoded by the parser, whereas the Reader overload
         * below receives characters that are already decoded.
         */
        public static String8 parse(final java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, null); }

        public static String8 parse(final java.io.InputStream is, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(is, type, options); }

        public static String8 parse(final java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, null); }

        public static String8 parse(final java.io.Reader r, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(r, type, options); }

        /**
         * Consumes events from a StAX reader that the caller supplies, so IOException is not part
         * of the signature.
         */
        public static String8 parse(final javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, null); }

        public static String8 parse(final javax.xml.stream.XMLStreamReader sr, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(sr, type, options); }

        /**
         * Derives the typed value from an existing DOM node instead of from text.
         */
        public static String8 parse(final org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, null); }

        public static String8 parse(final org.w3c.dom.Node node, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(node, type, options); }

        /**
         * The XmlBeans XMLInputStream can raise XMLStreamException on top of XmlException, so both
         * are declared.
         */
        public static String8 parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, null); }

        public static String8 parse(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        { return (String8) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse(xis, type, options); }

        /**
         * Returns a wrapper that checks each event pulled from the caller's stream against this
         * type as it is read, with default options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, null); }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(final org.apache.xmlbeans.xml.stream.XMLInputStream xis, final org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, type, options); }

        /**
         * Being private, this constructor keeps Factory a pure holder of static methods.
         */
        private Factory() { } // No instance of this class allowed
    }
}
