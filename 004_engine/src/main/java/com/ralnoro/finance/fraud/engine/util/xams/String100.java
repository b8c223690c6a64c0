/*
 * Maps the schema's String100 simple type, a restriction of XmlString, to a Java interface and
 * supplies a Factory to obtain values of it. A single type constant, resolved from the schema type
 * system at interface initialization, is the thread through the code. newValue hands a Java value
 * to that type directly, while the newInstance, parse and newValidatingXMLInputStream methods pass
 * it to the context type loader along with the caller's input and optional settings. The text
 * itself is read and written through the accessors inherited from XmlString.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

import org.apache.xmlbeans.XmlBeans;
import org.w3c.dom.Node;

/**
 * Adds nothing to XmlString, so getStringValue and setStringValue are how callers work with the
 * text.
 */
public interface String100 extends org.apache.xmlbeans.XmlString
{
    /**
     * Looked up once, through the class loader of String100, from the named schema type system,
     * with the handle selecting this type. The loader that loaded this interface must be able to
     * see the schema resources.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
                XmlBeans.typeSystemForClassLoader(String100.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("string100ef66type");

    /**
     * Every method is static and returns either a String100 or a validating stream. The loader in
     * use comes from XmlBeans.getContextTypeLoader(), which follows the current thread's context
     * class loader; a null options argument means no extra settings.
     */
    public static final class Factory
    {
        public static com.ralnoro.finance.fraud.engine.util.xams.String100 newValue(java.lang.Object obj) {
          // Builds the value straight from the schema type without a loader or a document. For
          // instance, newValue("x") gives a String100 whose getStringValue() is x.
          return (com.ralnoro.finance.fraud.engine.util.xams.String100) type.newValue( obj );
      }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 newInstance() {
          // Produces a value of this type holding no text yet. The loader's XmlObject result is
          // cast to String100.
          return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().newInstance( type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 newInstance(org.apache.xmlbeans.XmlOptions options) {
          // Same as above, but the supplied options go to the loader.
          return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().newInstance( type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            // Expects XML markup in the string; unparsable input raises XmlException. Plain text
            // to wrap as a value belongs with newValue.
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            // Options are passed through untouched to the loader's parse call.
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options );
        }

        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // The file is read completely, and I/O problems come back as IOException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( file, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( file, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reading from the URL may fail with IOException as well as XmlException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( u, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( u, type, options );
        }

        /** @param is the InputStream from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Consumes bytes from the InputStream; read failures are IOException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( is, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( is, type, options );
        }

        /** @param r the Reader from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Takes characters, leaving decoding to the Reader supplied.
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( r, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( r, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            // Works from StAX events and declares only XmlException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( sr, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( sr, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(Node node) throws org.apache.xmlbeans.XmlException {
            // Takes its content from a DOM node, so no text is read from any source.
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( node, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( node, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // The XmlBeans stream form adds XMLStreamException to the declared exceptions.
          return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( xis, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String100 parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.String100) XmlBeans.getContextTypeLoader().parse( xis, type, options );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Instead of building an object, returns a stream that validates each event of xis
          // against String100 as it passes through.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Validating-stream form with options forwarded to the loader.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
