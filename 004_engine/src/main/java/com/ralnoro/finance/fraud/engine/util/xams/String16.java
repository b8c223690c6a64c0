/*
 * Connects the schema's String16 simple type, derived from XmlString, to a Java interface and
 * groups the ways to obtain a String16 in a static Factory. The type constant is resolved once and
 * shared by every factory method, so values created from a Java object, created empty, or parsed
 * from any supported source come back typed as String16. newValue goes through the type directly,
 * while all other methods route through the context type loader with an optional XmlOptions
 * argument. Callers read and set the string through XmlString's inherited accessors.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

import org.apache.xmlbeans.XmlBeans;
import org.w3c.dom.Node;

/**
 * Has no members of its own, so its text is handled through the inherited XmlString methods such
 * as getStringValue.
 */
public interface String16 extends org.apache.xmlbeans.XmlString
{
    /**
     * Initialized once from the schema type system found through String16's class loader, with the
     * handle naming this type. That loader must be able to locate the schema resources.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
                XmlBeans.typeSystemForClassLoader(String16.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("string167d0etype");

    /**
     * Only static members. Creation and parsing go through XmlBeans.getContextTypeLoader(), which
     * uses the current thread's context class loader. A null options value, as passed by the
     * shorter overloads, means no extra settings.
     */
    public static final class Factory
    {
        public static com.ralnoro.finance.fraud.engine.util.xams.String16 newValue(java.lang.Object obj) {
          // Uses the type constant itself to wrap a Java value as a String16 that sits in no
          // document. For example, newValue("ab") gives a value whose getStringValue() returns ab.
          return (com.ralnoro.finance.fraud.engine.util.xams.String16) type.newValue( obj );
      }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 newInstance() {
          // Makes a String16 with no text yet, cast from the loader's XmlObject result.
          return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().newInstance( type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 newInstance(org.apache.xmlbeans.XmlOptions options) {
          // Options-taking form of newInstance; the options go straight to the loader.
          return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().newInstance( type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            // Parses XML markup held in the string; malformed input ends in XmlException. A bare
            // Java string should go through newValue instead.
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            // Forwards the options unchanged to the loader's parse.
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options );
        }

        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reads the whole file; access errors surface as IOException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( file, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( file, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Fetches the URL's content, so IOException is possible besides XmlException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( u, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( u, type, options );
        }

        /** @param is the InputStream from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reads bytes from the given stream, with I/O errors reported as IOException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( is, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( is, type, options );
        }

        /** @param r the Reader from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Character input, whose decoding depends on the Reader passed in.
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( r, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( r, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            // Reads StAX events; only XmlException is declared.
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( sr, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( sr, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(Node node) throws org.apache.xmlbeans.XmlException {
            // Content comes from an existing DOM node, so no text is read from any source.
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( node, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( node, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // With the XmlBeans stream, XMLStreamException can also be thrown.
          return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( xis, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String16 parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.String16) XmlBeans.getContextTypeLoader().parse( xis, type, options );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Wraps xis so that its events are validated against String16 as they are consumed. It
          // yields a stream, not a value.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Validating wrapper with options passed through to the loader.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
