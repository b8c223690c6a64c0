package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * Schema type holding a sequence of "id" elements.
 */
public interface Ids extends org.apache.xmlbeans.XmlObject
{
    /**
     * Resolved once, on first initialization of Ids, through the class loader that loaded it. The
     * "id" entries can be read as plain String values or as typed Id objects; the typed forms
     * carry the restrictions of Id, the String forms only the text.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(Ids.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("ids4d1etype");
    
    /**
     * Gets a List of "id" elements
     */
    java.util.List<String> getIdList();
    
    /**
     * Gets array of all "id" elements
     */
    String[] getIdArray();
    
    /**
     * Gets ith "id" element
     */
    String getIdArray(int i);
    
    /**
     * Gets (as xml) a List of "id" elements
     */
    java.util.List<Id> xgetIdList();
    
    /**
     * Gets (as xml) array of all "id" elements
     */
    com.ralnoro.finance.fraud.engine.util.xams.Id[] xgetIdArray();
    
    /**
     * Gets (as xml) ith "id" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.Id xgetIdArray(int i);
    
    /**
     * Returns number of "id" element
     */
    int sizeOfIdArray();
    
    /**
     * Sets array of all "id" element
     */
    void setIdArray(String[] idArray);
    
    /**
     * Sets ith "id" element
     */
    void setIdArray(int i, String id);
    
    /**
     * Sets (as xml) array of all "id" element
     */
    void xsetIdArray(com.ralnoro.finance.fraud.engine.util.xams.Id[] idArray);
    
    /**
     * Sets (as xml) ith "id" element
     */
    void xsetIdArray(int i, com.ralnoro.finance.fraud.engine.util.xams.Id id);
    
    /**
     * Inserts the value as the ith "id" element
     */
    void insertId(int i, String id);
    
    /**
     * Appends the value as the last "id" element
     */
    void addId(String id);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "id" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.Id insertNewId(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "id" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.Id addNewId();
    
    /**
     * Removes the ith "id" element
     */
    void removeId(int i);
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory
    {
        /**
         * Creates an Ids with no "id" entries, so sizeOfIdArray() on it returns zero until addId
         * or addNewId appends one. The object comes from the thread's context class loader, so
         * where that differs from the loader behind type the cast can throw ClassCastException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids newInstance() {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null );
        }
        
        /**
         * Null options, as passed by the overload above, means library defaults.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Malformed XML raises XmlException. Parsing does not check each "id" against the
          // schema, so call validate() on the result when entries must conform.
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // IOException covers reading the file and XmlException covers content that cannot be
          // parsed.
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options );
        }
        
        /**
         * The URL's content is fetched during this call, so it can block on the network and fail
         * with IOException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options );
        }
        
        /**
         * Bytes are decoded using the encoding declared in the XML or its byte-order mark.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options );
        }
        
        /**
         * Characters are already decoded, so an encoding named in the XML declaration has no
         * effect on reading.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options );
        }
        
        /**
         * Parsing starts at the reader's current position; what is consumed depends on where the
         * caller left the reader.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options );
        }
        
        /**
         * The result is built from the node's content and does not follow later DOM changes.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Ids parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Ids) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options );
        }
        
        /**
         * The returned stream validates against type while it is read, so each "id" is checked as
         * events pass, not when this method returns.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options );
        }
        
        /**
         * Private constructor keeps Factory a holder of static methods only.
         */
        private Factory() { } // No instance of this class allowed
    }
}
