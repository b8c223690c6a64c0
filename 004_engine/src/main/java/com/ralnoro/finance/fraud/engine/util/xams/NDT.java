/*
 * Gives typed access to an XML value with a repeatable "t" child of string type and an "id" value
 * that may be absent. Each "t" can be handled as a String or as an XmlString. The "id" comes as a
 * String, or as an Id through xgetId and xsetId. Because "id" is optional, isSetId reports whether
 * it is present and unsetId removes it, so callers can tell a missing id from one set to some
 * value. The static type field fixes the schema type, and every Factory method passes it to the
 * context type loader to create, parse or validate.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * An XML complex type holding a list of "t" elements and an optional id.
 */
public interface NDT extends org.apache.xmlbeans.XmlObject
{
    /**
     * Computed once, when NDT is first initialized. The class loader that loaded NDT supplies the
     * type system, and the handle resolves this type from it. Every Factory call below names this
     * object as its expected type, so NDT instances can only be created or parsed once this lookup
     * has succeeded.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(NDT.class.getClassLoader(),
        "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("ndtde64type");
    
    /**
     * Gets a List of "t" elements
     */
    java.util.List<java.lang.String> getTList();
    
    /**
     * Gets array of all "t" elements
     */
    java.lang.String[] getTArray();
    
    /**
     * Gets ith "t" element
     */
    java.lang.String getTArray(int i);
    
    /**
     * Gets (as xml) a List of "t" elements
     */
    java.util.List<org.apache.xmlbeans.XmlString> xgetTList();
    
    /**
     * Gets (as xml) array of all "t" elements
     */
    org.apache.xmlbeans.XmlString[] xgetTArray();
    
    /**
     * Gets (as xml) ith "t" element
     */
    org.apache.xmlbeans.XmlString xgetTArray(int i);
    
    /**
     * Returns number of "t" element
     */
    int sizeOfTArray();
    
    /**
     * Sets array of all "t" element
     */
    void setTArray(java.lang.String[] tArray);
    
    /**
     * Sets ith "t" element
     */
    void setTArray(int i, java.lang.String t);
    
    /**
     * Sets (as xml) array of all "t" element
     */
    void xsetTArray(org.apache.xmlbeans.XmlString[] tArray);
    
    /**
     * Sets (as xml) ith "t" element
     */
    void xsetTArray(int i, org.apache.xmlbeans.XmlString t);
    
    /**
     * Inserts the value as the ith "t" element
     */
    void insertT(int i, java.lang.String t);
    
    /**
     * Appends the value as the last "t" element
     */
    void addT(java.lang.String t);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "t" element
     */
    org.apache.xmlbeans.XmlString insertNewT(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "t" element
     */
    org.apache.xmlbeans.XmlString addNewT();
    
    /**
     * Removes the ith "t" element
     */
    void removeT(int i);
    
    /**
     * Gets the "id" value
     */
    java.lang.String getId();
    
    /**
     * Gets (as xml) the "id" value
     */
    com.ralnoro.finance.fraud.engine.util.xams.Id xgetId();
    
    /**
     * True if "id" is set
     */
    boolean isSetId();
    
    /**
     * Sets the "id" value
     */
    void setId(java.lang.String id);
    
    /**
     * Sets (as xml) the "id" value
     */
    void xsetId(com.ralnoro.finance.fraud.engine.util.xams.Id id);
    
    /**
     * Unsets the "id" value
     */
    void unsetId();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Returns a new, empty NDT from the thread's context type loader with default options. In
         * a fresh instance isSetId is expected to report false until setId or xsetId is called.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT newInstance() {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * Same as newInstance() with the caller's XmlOptions passed through to the loader instead
         * of null.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Parses XML text with NDT.type as the expected type and default options, casting the
          // loader's XmlObject to NDT. Malformed text raises XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * Text variant that passes XmlOptions on. Passing null gives the same result as
         * parse(String).
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads the file and parses it. IOException covers read failures, and XmlException
          // covers bad XML.
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * File variant forwarding caller options to the loader.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /**
         * The loader opens and reads the URL. Failures reaching the resource arrive as
         * IOException, and failures in its content arrive as XmlException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * URL variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /**
         * Parses bytes and lets the parser work out the characters. Read errors arrive as
         * IOException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * Byte-stream variant with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /**
         * Parses already-decoded characters, so the encoding was fixed when the Reader was
         * created.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * Reader variant forwarding caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /**
         * Builds an NDT from a StAX reader. Only XmlException is declared, since no external
         * resource is opened by this call.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * StAX variant with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /**
         * Converts an existing DOM node into an NDT view. No I/O is involved, so only XmlException
         * is declared.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * DOM variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /**
         * Parses from the XmlBeans XMLInputStream API. Errors from that stream are thrown as
         * XMLStreamException alongside XmlException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * XMLInputStream variant with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NDT parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NDT) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /**
         * Wraps xis so that reading through the returned stream checks its events against
         * NDT.type. The method returns the wrapped stream, not an NDT, so no cast is applied.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, null );
        }
        
        /**
         * Validating wrapper that also forwards the caller's XmlOptions.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.NDT.type, options );
        }
        
        /**
         * The private constructor on this final class means Factory only ever serves its static
         * methods.
         */
        private Factory() { } // No instance of this class allowed
    }
}
