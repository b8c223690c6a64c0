/*
 * Declares an XMLBeans binding for a schema simple type derived from the XML integer type, so a
 * value of it is used like an XmlInt. The static type handle is looked up once from a compiled
 * schema type system, and every Factory method hands that same handle to the XMLBeans context type
 * loader or uses it directly. Callers build values with newValue or newInstance, or read them from
 * text, files, URLs, streams, readers, StAX readers or DOM nodes with parse, each overload cast to
 * this interface.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

import java.io.File;
import java.io.IOException;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;

/**
 * An XML schema type.
 */
public interface FraudScoreType extends XmlInt {
    /**
     * Resolved through this interface's own class loader, so the named type system must be on that
     * loader's classpath; each factory method below depends on this handle.
     */
    public static final SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(FraudScoreType.class.getClassLoader(),
                                              "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("fraudscoretypeaac0type");

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory {
        /**
         * Unlike the other factory methods, this one goes through the SchemaType itself rather
         * than the context type loader, turning a plain Java value such as an Integer into an
         * instance of this type.
         */
        public static FraudScoreType newValue(Object obj) {
			return (FraudScoreType)
                type.newValue( obj ); }


        /**
         * Creates an instance with no value set yet; passing null options means the loader's
         * defaults apply.
         */
        public static FraudScoreType newInstance() {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().newInstance( type, null ); }

        public static FraudScoreType newInstance(XmlOptions options) {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().newInstance( type, options ); }

        /** @param xmlAsString the string value to parse */

        public static FraudScoreType parse(java.lang.String xmlAsString) throws XmlException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null ); }

        /**
         * Each parse overload comes in a pair that differs only in the options passed on, with
         * null in the shorter form; all of them throw XmlException when the input cannot be parsed
         * as this type.
         */
        public static FraudScoreType parse(java.lang.String xmlAsString, XmlOptions options) throws XmlException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options ); }

        /** @param file the file from which to load an xml document */

        public static FraudScoreType parse(File file) throws XmlException, IOException {
			// The File, URL, InputStream and Reader overloads can also throw IOException when
			// reading the source fails.
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( file, type, null ); }

        public static FraudScoreType parse(File file, XmlOptions options) throws XmlException, IOException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( file, type, options ); }

        /** @param u the url from which to load an xml document */

        public static FraudScoreType parse(java.net.URL u) throws XmlException, IOException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( u, type, null ); }

        public static FraudScoreType parse(java.net.URL u, XmlOptions options) throws XmlException, IOException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( u, type, options ); }

        /** @param is the inputstream to use */

        public static FraudScoreType parse(java.io.InputStream is) throws XmlException, IOException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( is, type, null ); }

        public static FraudScoreType parse(java.io.InputStream is, XmlOptions options) throws XmlException, IOException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( is, type, options ); }

        /** @param r a character reader to use */

        public static FraudScoreType parse(java.io.Reader r) throws XmlException, IOException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( r, type, null ); }

        public static FraudScoreType parse(java.io.Reader r, XmlOptions options) throws XmlException, IOException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( r, type, options ); }

        /** @param sr an xml stream reader to use */

        public static FraudScoreType parse(javax.xml.stream.XMLStreamReader sr) throws XmlException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( sr, type, null ); }

        public static FraudScoreType parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws XmlException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( sr, type, options ); }

        /** @param n a Node to use as the source of the stream */

        public static FraudScoreType parse(org.w3c.dom.Node n) throws XmlException {
			// Reads the value from an existing DOM node instead of from serialized text.
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( n, type, null ); }

        public static FraudScoreType parse(org.w3c.dom.Node n, XmlOptions options) throws XmlException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( n, type, options ); }

        public static FraudScoreType parse(XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( xis, type, null ); }

        public static FraudScoreType parse(XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
			return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( xis, type, options ); }

        /**
         * Does not build a value object; it wraps the given stream so that the events read through
         * it are checked against this type.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null ); }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options ); }

        /**
         * Factory only offers static methods, so it is never instantiated.
         */
        private Factory() { } // No instance of this class allowed
    }
}
