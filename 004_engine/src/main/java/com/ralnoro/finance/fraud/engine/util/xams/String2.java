/*
 * Exposes the schema's String2 simple type, based on XmlString, as a Java interface with a static
 * Factory for producing its values. Everything hinges on the one type constant resolved from the
 * schema type system at initialization. newValue asks that type to wrap a Java object, and the
 * remaining methods give it to the context type loader to create an empty value, parse one from a
 * string, file, URL, stream, reader, DOM node or pull parser, or validate an event stream. The
 * text is then read and written with XmlString's inherited methods.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

import org.apache.xmlbeans.XmlBeans;
import org.w3c.dom.Node;

/**
 * Declares nothing beyond XmlString; getStringValue and setStringValue carry the text.
 */
public interface String2 extends org.apache.xmlbeans.XmlString
{
    /**
     * Resolved once through the class loader of String2 from the named schema type system, with
     * the handle selecting this type. The schema resources must be visible to that loader.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
                XmlBeans.typeSystemForClassLoader(String2.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("string220e7type");

    /**
     * A static-only factory whose loader-based methods depend on the current thread's context
     * class loader via XmlBeans.getContextTypeLoader(). Overloads without options pass null, so
     * defaults apply.
     */
    public static final class Factory
    {
        public static com.ralnoro.finance.fraud.engine.util.xams.String2 newValue(java.lang.Object obj) {
          // Creates the value from the type constant alone, detached from any XML tree. For
          // example, newValue("no") returns a String2 whose getStringValue() is no.
          return (com.ralnoro.finance.fraud.engine.util.xams.String2) type.newValue( obj );
      }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 newInstance() {
          // Returns a String2 holding no text yet, cast from the loader's XmlObject.
          return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().newInstance( type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 newInstance(org.apache.xmlbeans.XmlOptions options) {
          // Same, with options forwarded to the loader.
          return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().newInstance( type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            // Input is XML markup, not the string value itself; text that cannot be parsed as
            // String2 ends in XmlException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            // The options reach the loader's parse unchanged.
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options );
        }

        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // The file is read in full; failures to access it are IOException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( file, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( file, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reads from the URL and may throw IOException when the resource cannot be read.
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( u, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( u, type, options );
        }

        /** @param is the InputStream from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Parses bytes from the stream, and read problems come back as IOException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( is, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( is, type, options );
        }

        /** @param r the Reader from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Characters from the Reader are parsed as given, so decoding is the Reader's concern.
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( r, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( r, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            // Driven by a StAX reader, with only XmlException declared.
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( sr, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( sr, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(Node node) throws org.apache.xmlbeans.XmlException {
            // Built from a DOM node, so no text is read from any source.
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( node, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( node, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // For the XmlBeans stream, XMLStreamException joins XmlException in the throws clause.
          return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( xis, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String2 parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.String2) XmlBeans.getContextTypeLoader().parse( xis, type, options );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Returns a stream that checks each event of xis against String2 as it is read, without
          // building a value.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Validating wrapper variant with options forwarded to the loader.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
