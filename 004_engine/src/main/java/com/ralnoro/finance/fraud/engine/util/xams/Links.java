/*
 * Gives typed access to an XML value made of a repeatable "id" child. Each "id" can be read or
 * written either as a plain String or as an Id object. The interface pairs list, array and indexed
 * getters with their xget forms, a size method, whole-array and per-index setters, and insert,
 * append and remove operations. The static type field ties the interface to its schema type. The
 * nested Factory passes that field to the context type loader for every create, parse and
 * validating-stream call. Each of those calls exists with and without an XmlOptions argument.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * An XML complex type holding a list of "id" elements.
 */
public interface Links extends org.apache.xmlbeans.XmlObject
{
    /**
     * Looked up a single time, at interface initialization. The class loader that loaded Links
     * finds the type system, and the handle selects this type inside it. Every Factory method
     * relies on this object as its expected type, so a failed lookup leaves Links unusable for
     * creation and parsing.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(Links.class.getClassLoader(),
        "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("linksfa1ftype");
    
    /**
     * Gets a List of "id" elements
     */
    java.util.List<java.lang.String> getIdList();
    
    /**
     * Gets array of all "id" elements
     */
    java.lang.String[] getIdArray();
    
    /**
     * Gets ith "id" element
     */
    java.lang.String getIdArray(int i);
    
    /**
     * Gets (as xml) a List of "id" elements
     */
    java.util.List<com.ralnoro.finance.fraud.engine.util.xams.Id> xgetIdList();
    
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
    void setIdArray(java.lang.String[] idArray);
    
    /**
     * Sets ith "id" element
     */
    void setIdArray(int i, java.lang.String id);
    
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
    void insertId(int i, java.lang.String id);
    
    /**
     * Appends the value as the last "id" element
     */
    void addId(java.lang.String id);
    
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
         * Creates an empty Links with default options by asking the thread's context type loader
         * for an instance of Links.type, then casts the generic result.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links newInstance() {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * Like newInstance(), but the caller's XmlOptions are handed to the loader. Passing null
         * reproduces newInstance().
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Parses XML text, naming Links.type as the expected type, with default options, and
          // casts the result to Links. Bad XML raises XmlException rather than returning null.
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * Text variant taking XmlOptions. Passing null options makes it the same call as
         * parse(String).
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Loads the file and parses it. Problems opening or reading the file give IOException,
          // and problems with its XML give XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * File variant that forwards the caller's XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /**
         * Fetches the document from the URL through the loader. Both connection and read failures
         * come out as IOException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * URL variant with caller options. The fetch and parse work the same as in parse(URL).
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /**
         * Parses from a byte stream, leaving character decoding to the parser. Read errors are
         * reported as IOException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * Byte-stream variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /**
         * Parses already-decoded characters from the Reader, so the Reader's own encoding choice
         * decides how the bytes were turned into text.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * Reader variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /**
         * Parses from a StAX reader. Only XmlException is declared, because no file, URL or stream
         * is opened here.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * StAX variant forwarding caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /**
         * Turns an existing DOM node into a Links view instead of parsing serialized text. No
         * IOException is declared.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * DOM variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /**
         * Reads from the XmlBeans XMLInputStream API. Stream-level errors surface as
         * XMLStreamException in addition to XmlException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * XMLInputStream variant with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Links parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Links) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /**
         * Returns a stream that validates xis against Links.type as its events are read. The
         * result is a stream, so nothing is cast to Links.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.Links.type, null );
        }
        
        /**
         * Validating wrapper that also carries the caller's XmlOptions.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.Links.type, options );
        }
        
        /**
         * Being final with a private constructor, Factory can only serve as a holder of static
         * methods.
         */
        private Factory() { } // No instance of this class allowed
    }
}
