/*
 * Defines an XML object type whose content is an ordered, repeatable run of "field" child
 * elements, each typed as TransactionField, and gathers static creation and parsing entry points
 * for it in Factory. Each Factory method passes its input, with or without XmlOptions, to the
 * XMLBeans context type loader. It also passes the schema type held in the type field, then casts
 * the result to TransactionFields. Once an instance exists, the accessors read and edit the
 * "field" run by zero-based position. The getters expose it as a list or array, while
 * insertNewField, addNewField and removeField change its length.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * XML type holding a list of "field" elements.
 */
public interface TransactionFields extends org.apache.xmlbeans.XmlObject
{
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Creates a new instance of this type with no "field" children yet, which callers then
         * fill through addNewField or insertNewField. The null options argument leaves the
         * loader's default settings in effect.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields newInstance() {
          // The loader is chosen from the current thread's context class loader, so the schema
          // type must be visible there as well. The returned XmlObject is cast to
          // TransactionFields on the assumption that the loader built it from the type field.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        /**
         * Same creation path as the no-argument form, except the caller's options reach the loader
         * in place of null. Each later overload pair in Factory splits the same way.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields newInstance( org.apache.xmlbeans.XmlOptions options ) {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.lang.String xmlAsString ) throws org.apache.xmlbeans.XmlException {
          // Parses the string as XML markup, not as a file name or URL, and types the parsed
          // content as TransactionFields. Text that is not well-formed XML is reported as
          // XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.io.File file ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads the whole file before returning. Failures reading it come back as IOException,
          // kept apart from the XmlException raised for content that cannot be parsed.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.io.File file, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.net.URL u ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Fetches whatever the URL points to and parses it, so the call waits on that access and
          // can fail with IOException as well as XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.net.URL u, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.io.InputStream is ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Takes raw bytes, so the parser works out the character encoding from the XML content
          // itself rather than from the caller.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.io.InputStream is, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.io.Reader r ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Takes characters that are already decoded, so the encoding named in any XML
          // declaration plays no part in how the text was read.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( java.io.Reader r, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( javax.xml.stream.XMLStreamReader sr ) throws org.apache.xmlbeans.XmlException {
          // Builds the instance from the events of a StAX reader that the caller has opened and
          // positioned.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( org.w3c.dom.Node node ) throws org.apache.xmlbeans.XmlException {
          // Types content that is already held in a DOM tree, without first writing it out as
          // text.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Works on the XMLBeans XMLInputStream rather than the StAX reader above, which is why
          // this pair also declares that package's XMLStreamException.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionFields parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionFields) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Returns a stream, not an object. It wraps the given XMLInputStream so that events read
          // through it are checked against this type as they pass.
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, null );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionFields.type, options );
        }
        
        private Factory() { } // No instance of this class allowed
    }
    
    /**
     * Gets a List of "field" elements
     */
    java.util.List<com.ralnoro.finance.fraud.engine.util.xams.TransactionField> getFieldList();
    
    /**
     * Gets array of all "field" elements
     */
    com.ralnoro.finance.fraud.engine.util.xams.TransactionField[] getFieldArray();
    
    /**
     * Gets ith "field" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.TransactionField getFieldArray( int i );
    
    /**
     * Returns number of "field" element
     */
    int sizeOfFieldArray();
    
    /**
     * Sets array of all "field" element
     */
    void setFieldArray( com.ralnoro.finance.fraud.engine.util.xams.TransactionField[] array );
    
    /**
     * Sets ith "field" element
     */
    void setFieldArray( int i, com.ralnoro.finance.fraud.engine.util.xams.TransactionField value );
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "field" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.TransactionField insertNewField( int i );
    
    /**
     * Appends and returns a new empty value (as xml) as the last "field" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.TransactionField addNewField();
    
    /**
     * Removes the ith "field" element
     */
    void removeField( int i );
    
    /**
     * Resolved once, during the interface's static initialization, by loading the named type
     * system through this interface's own class loader and then resolving the handle string inside
     * it. Every Factory method passes this object to the loader, so it must be resolved before any
     * of them can run. The accessors then act on the "field" children of such instances. After two
     * addNewField calls, sizeOfFieldArray returns 2 and getFieldArray(1) is the second child;
     * removeField(0) then leaves sizeOfFieldArray at 1.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(TransactionFields.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("transactionfields639dtype");
}
