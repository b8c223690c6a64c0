/*
 * Gives a schema-defined string type a Java interface, String1, which inherits its text accessors
 * from XmlString, along with a Factory of static methods that create or read values of that type.
 * The type constant is looked up once from the schema type system. Every factory method uses it,
 * either directly or through the context type loader, so the object returned is typed as String1
 * however it is obtained: from a Java value, created empty, or parsed from text, file, URL,
 * stream, reader, DOM node or pull parser.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

import org.apache.xmlbeans.XmlBeans;
import org.w3c.dom.Node;

/**
 * Declares no members of its own. Reading and writing the text goes through the methods inherited
 * from XmlString, such as getStringValue and setStringValue.
 */
public interface String1 extends org.apache.xmlbeans.XmlString
{
    /**
     * Found through this interface's class loader under the schema system's resource name, then
     * narrowed to this one type by the handle. The schema resources must be visible to the class
     * loader that loaded this interface.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
                XmlBeans.typeSystemForClassLoader(String1.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("string10326type");

    /**
     * Static-only factory. Its creating and parsing methods use XmlBeans.getContextTypeLoader(),
     * which is tied to the current thread's context class loader, while newValue goes straight to
     * the type constant. Overloads without options pass null, so no extra settings apply.
     */
    public static final class Factory
    {
        public static com.ralnoro.finance.fraud.engine.util.xams.String1 newValue(java.lang.Object obj) {
          // Asks the type itself, not a loader, to turn a plain Java value into an instance of
          // this simple type. For example, newValue("abc") yields a String1 whose getStringValue()
          // returns abc, and that value stands alone rather than inside any XML tree.
          return (com.ralnoro.finance.fraud.engine.util.xams.String1) type.newValue( obj );
      }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 newInstance() {
          // Creates a value of this type with no text yet. The loader returns an XmlObject, which
          // is cast here to String1.
          return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().newInstance( type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 newInstance(org.apache.xmlbeans.XmlOptions options) {
          // Like the no-argument form, but the options are forwarded to the loader.
          return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().newInstance( type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
            // The argument is XML text, not a plain string value. To wrap a bare Java string, use
            // newValue instead; text that cannot be parsed as this type surfaces as XmlException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options );
        }

        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reads the file in full, so file access failures surface as IOException alongside
            // XmlException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( file, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( file, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Opens and reads the URL's content, so network or access failures show up as
            // IOException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( u, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( u, type, options );
        }

        /** @param is the InputStream from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Parses bytes from the stream; read errors are reported as IOException.
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( is, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( is, type, options );
        }

        /** @param r the Reader from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Character input, so decoding is left to the caller's Reader.
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( r, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( r, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
            // Consumes StAX events, and only XmlException is declared.
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( sr, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( sr, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(Node node) throws org.apache.xmlbeans.XmlException {
            // Copies its content from a DOM node, so no text is read from any source.
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( node, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
            return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( node, type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // XmlBeans' own event stream; XMLStreamException may be thrown in addition to
          // XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( xis, type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.String1 parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.String1) XmlBeans.getContextTypeLoader().parse( xis, type, options );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Wraps xis so its events are checked against this string type while being read. No
          // String1 object is produced.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Same wrapping, with options forwarded to the loader.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
