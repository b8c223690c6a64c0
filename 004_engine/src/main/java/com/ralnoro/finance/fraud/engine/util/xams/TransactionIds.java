/*
 * Defines an XML object type holding an ordered, repeatable run of "transactionID" child elements,
 * each a 64-bit number typed as TransactionId, and collects static creation and parsing entry
 * points in Factory. Every Factory method hands its input to the XMLBeans context type loader
 * along with the type field and casts the result to TransactionIds. The accessors expose the run
 * in two forms. The plain ones trade in Java long values, List<Long> and long[], while the
 * x-prefixed ones return or accept TransactionId objects for the same children. Indices are
 * zero-based, and insert, add and remove calls change the count reported by
 * sizeOfTransactionIDArray.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * XML type holding a list of "transactionID" elements.
 */
public interface TransactionIds extends org.apache.xmlbeans.XmlObject
{
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Creates a new instance with no "transactionID" children, and null options mean the
         * loader's defaults. It can then be filled in two ways. addTransactionID(7) appends a
         * child whose plain value is 7. addNewTransactionID instead appends a child with no value
         * yet and returns it as a TransactionId to be filled in.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds newInstance() {
          // The context loader comes from the current thread's context class loader, and the cast
          // relies on it building the object from the type field.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        /**
         * Forwards the caller's XmlOptions in place of null. The methods below follow the same
         * with/without-options pairing.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds newInstance( org.apache.xmlbeans.XmlOptions options ) {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.lang.String xmlAsString ) throws org.apache.xmlbeans.XmlException {
          // Treats the string as XML markup rather than as a list of numbers or a location. Text
          // that cannot be parsed is reported as XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          // Same parsing of markup as the one-argument form, with the caller's XmlOptions steering
          // how the loader reads it.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.io.File file ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads the whole file before returning. Reading failures arrive as IOException,
          // separate from XmlException for unparsable content.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.io.File file, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.net.URL u ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Fetches what the URL points to and parses it, so the call waits on that access and may
          // throw IOException.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.net.URL u, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.io.InputStream is ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Hands raw bytes to the parser, which works out the encoding from the XML content.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.io.InputStream is, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.io.Reader r ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Uses characters the Reader has already decoded, so any encoding declared inside the
          // XML does not change how they were read.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( java.io.Reader r, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( javax.xml.stream.XMLStreamReader sr ) throws org.apache.xmlbeans.XmlException {
          // Builds the instance from the events of a caller-supplied StAX reader at its current
          // position.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( org.w3c.dom.Node node ) throws org.apache.xmlbeans.XmlException {
          // Types content that already sits in a DOM tree, with no round trip through text.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Works on the XMLBeans XMLInputStream instead of StAX, which is why that package's
          // XMLStreamException is declared too.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionIds parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionIds) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Returns a wrapping stream instead of an object, checking events against this type as
          // they are read through it.
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, null );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Same wrapping as the overload above, with the caller's options passed on to the
          // validating stream.
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionIds.type, options );
        }
        
        private Factory() { } // No instance of this class allowed
    }
    
    /**
     * Gets a List of "transactionID" elements
     */
    java.util.List<java.lang.Long> getTransactionIDList();
    
    /**
     * Gets array of all "transactionID" elements
     */
    long[] getTransactionIDArray();
    
    /**
     * Gets ith "transactionID" element
     */
    long getTransactionIDArray( int i );
    
    /**
     * Gets (as xml) a List of "transactionID" elements
     */
    java.util.List<com.ralnoro.finance.fraud.engine.util.xams.TransactionId> xgetTransactionIDList();
    
    /**
     * Gets (as xml) array of all "transactionID" elements
     */
    com.ralnoro.finance.fraud.engine.util.xams.TransactionId[] xgetTransactionIDArray();
    
    /**
     * Gets (as xml) ith "transactionID" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.TransactionId xgetTransactionIDArray( int i );
    
    /**
     * Returns number of "transactionID" element
     */
    int sizeOfTransactionIDArray();
    
    /**
     * Sets array of all "transactionID" element
     */
    void setTransactionIDArray( long[] array );
    
    /**
     * Sets ith "transactionID" element
     */
    void setTransactionIDArray( int i, long value );
    
    /**
     * Sets (as xml) array of all "transactionID" element
     */
    void xsetTransactionIDArray( com.ralnoro.finance.fraud.engine.util.xams.TransactionId[] array );
    
    /**
     * Sets (as xml) ith "transactionID" element
     */
    void xsetTransactionIDArray( int i, com.ralnoro.finance.fraud.engine.util.xams.TransactionId value );
    
    /**
     * Inserts the value as the ith "transactionID" element
     */
    void insertTransactionID( int i, long value );
    
    /**
     * Appends the value as the last "transactionID" element
     */
    void addTransactionID( long value );
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "transactionID" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.TransactionId insertNewTransactionID( int i );
    
    /**
     * Appends and returns a new empty value (as xml) as the last "transactionID" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.TransactionId addNewTransactionID();
    
    /**
     * Removes the ith "transactionID" element
     */
    void removeTransactionID( int i );
    
    /**
     * Resolved once at interface initialization, by loading the named type system through this
     * interface's own class loader and resolving the handle string inside it. Every Factory method
     * needs it. Starting from ids 10, 20 and 30, insertTransactionID(1, 15) gives 10, 15, 20, 30,
     * and removeTransactionID(0) then leaves 15, 20, 30, so sizeOfTransactionIDArray returns 3.
     * getTransactionIDArray(0) then yields 15 as a long, while xgetTransactionIDArray(0) yields
     * the same child as a TransactionId.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(TransactionIds.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("transactionids2a52type");
}
