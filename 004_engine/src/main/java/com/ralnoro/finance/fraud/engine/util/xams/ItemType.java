/*
 * Declares the XmlBeans binding for a type whose element content is a plain string, since it
 * extends XmlString, and which carries a "name" attribute. That attribute can be read and written
 * either as a Java String or as an XmlString. The static type field links the interface to its
 * compiled schema type. Every Factory method passes that field to the current thread's context
 * type loader to create an empty instance, to parse a document from one of several sources, or to
 * wrap a stream in a validating one. Overloads without XmlOptions pass null, so library defaults
 * apply.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * Schema type with string content and a "name" attribute.
 */
public interface ItemType extends org.apache.xmlbeans.XmlString
{
    /**
     * Looked up once, during interface initialisation, through the class loader that loaded
     * ItemType. All Factory methods share this single SchemaType when creating, parsing or
     * validating.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(ItemType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("itemtypec845type");
    
    /**
     * Gets the "name" attribute
     */
    java.lang.String getName();
    
    /**
     * Gets (as xml) the "name" attribute
     */
    org.apache.xmlbeans.XmlString xgetName();
    
    /**
     * Sets the "name" attribute
     */
    void setName(java.lang.String name);
    
    /**
     * Sets (as xml) the "name" attribute
     */
    void xsetName(org.apache.xmlbeans.XmlString name);
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory
    {
        /**
         * Creates an empty ItemType through the context type loader, asking for exactly the type
         * field. The cast to ItemType would throw ClassCastException if an object of another class
         * came back.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType newInstance() {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null );
        }
        
        /**
         * Same as newInstance(), but passes the caller's options on; the no-argument form is this
         * call with null.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // The string must be a whole XML document whose content fits this type, not just the
          // text value. Unparsable input is reported as XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          // String parse with caller options; the one-argument overload supplies null here.
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Failures reading the file raise IOException, distinct from XmlException, which reports
          // content that does not parse.
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // File parse with caller-supplied options.
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options );
        }
        
        /**
         * Reads the document from the URL, so the call lasts as long as the remote fetch does;
         * read failures raise IOException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null );
        }
        
        /**
         * URL parse with caller-supplied options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options );
        }
        
        /**
         * Takes raw bytes, so the XML parser decides the character encoding from the document
         * itself, because no charset is passed here.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null );
        }
        
        /**
         * Byte-stream parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options );
        }
        
        /**
         * The reader yields decoded characters, so an encoding declaration inside the XML has no
         * effect on how they are read.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null );
        }
        
        /**
         * Character-stream parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options );
        }
        
        /**
         * Reads StAX events from a reader the caller set up; only XmlException is declared, with
         * no IOException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null );
        }
        
        /**
         * StAX parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options );
        }
        
        /**
         * Builds the ItemType from an existing DOM node rather than from text, so no decoding is
         * involved.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null );
        }
        
        /**
         * DOM parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options );
        }
        
        /**
         * Uses the library's own XMLInputStream interface, whose stream errors are declared as
         * XMLStreamException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null );
        }
        
        /**
         * XMLInputStream parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options );
        }
        
        /**
         * Returns a stream, not an ItemType. Events from xis are checked against type as the
         * caller reads them, with default options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null );
        }
        
        /**
         * Validating wrapper with caller options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options );
        }
        
        /**
         * No instance can be created outside Factory, so its members are only reached statically.
         */
        private Factory() { } // No instance of this class allowed
    }
}
