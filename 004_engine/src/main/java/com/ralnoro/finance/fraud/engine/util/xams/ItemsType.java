/*
 * Gives typed access to an XML value that holds a repeatable "item" child of type ItemType and a
 * single string "name". The interface offers list, array and indexed accessors for the items. It
 * also offers plain and XmlString forms for the name. The static type field binds the interface to
 * its schema type. Every Factory method hands that field to the context type loader, which either
 * builds an empty instance or parses one from a string, file, URL, byte stream, reader, StAX
 * reader, DOM node or XMLInputStream. insertNewItem and addNewItem return the freshly placed
 * child, so callers add it first and then fill it in.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * An XML complex type holding a list of "item" elements and a name.
 */
public interface ItemsType extends org.apache.xmlbeans.XmlObject
{
    /**
     * Resolved once, when the interface is first initialized. The type system is located through
     * the class loader that loaded ItemsType, and the handle picks this type out of it. All
     * Factory methods pass this object as the expected schema type, so creating or parsing an
     * ItemsType depends on this lookup having worked. Note that the lookup uses the interface's
     * own class loader, while the Factory methods use the context type loader.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(ItemsType.class.getClassLoader(),
        "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("itemstypeb7c0type");
    
    /**
     * Gets a List of "item" elements
     */
    java.util.List<com.ralnoro.finance.fraud.engine.util.xams.ItemType> getItemList();
    
    /**
     * Gets array of all "item" elements
     */
    com.ralnoro.finance.fraud.engine.util.xams.ItemType[] getItemArray();
    
    /**
     * Gets ith "item" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.ItemType getItemArray(int i);
    
    /**
     * Returns number of "item" element
     */
    int sizeOfItemArray();
    
    /**
     * Sets array of all "item" element
     */
    void setItemArray(com.ralnoro.finance.fraud.engine.util.xams.ItemType[] itemArray);
    
    /**
     * Sets ith "item" element
     */
    void setItemArray(int i, com.ralnoro.finance.fraud.engine.util.xams.ItemType item);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "item" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.ItemType insertNewItem(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "item" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.ItemType addNewItem();
    
    /**
     * Removes the ith "item" element
     */
    void removeItem(int i);
    
    /**
     * Gets the "name" value
     */
    java.lang.String getName();
    
    /**
     * Gets (as xml) the "name" value
     */
    org.apache.xmlbeans.XmlString xgetName();
    
    /**
     * Sets the "name" value
     */
    void setName(java.lang.String name);
    
    /**
     * Sets (as xml) the "name" value
     */
    void xsetName(org.apache.xmlbeans.XmlString name);
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Builds an empty ItemsType through the current thread's context type loader with default
         * options (null). The loader returns a generic XmlObject, which is cast to ItemsType here.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType newInstance() {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * Same as newInstance() except that the caller's XmlOptions reach the loader. Passing null
         * behaves exactly like the no-argument form.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Parses XML text with ItemsType.type as the expected type and default options, then
          // casts the result. Malformed text surfaces as XmlException; nothing is returned in that
          // case.
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * Option-taking twin of parse(String). For example, parse(text) is the same call as
         * parse(text, null).
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads and parses the file's contents. Failures reading the file come back as
          // IOException, and failures in the XML itself come back as XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * File variant that forwards the caller's XmlOptions to the loader instead of null.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /**
         * The loader opens the URL and reads from it, so network or access failures appear as
         * IOException alongside XmlException for bad content.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * URL variant carrying caller options. Apart from the options, it follows the same path as
         * parse(URL).
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /**
         * Parses from raw bytes, so decoding happens inside the parser rather than in the caller.
         * Read errors are reported as IOException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * InputStream variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /**
         * Parses characters that are already decoded, so any character encoding was settled by
         * whoever built the Reader.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * Reader variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /**
         * Parses from a StAX XMLStreamReader. Only XmlException is declared here, with no
         * IOException, unlike the file, URL, stream and reader forms.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * StAX variant that forwards the caller's options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /**
         * Builds an ItemsType from an existing DOM node instead of from serialized text. No I/O
         * exception is declared because nothing is read from an external source.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * DOM variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /**
         * Parses from the XMLInputStream type of XmlBeans' own stream API. Errors from that stream
         * are raised as XMLStreamException, besides XmlException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * XMLInputStream variant with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.ItemsType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.ItemsType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /**
         * Wraps xis so that events pulled through the returned stream are validated against
         * ItemsType.type. No cast is needed because the result is a stream, not an ItemsType.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, null );
        }
        
        /**
         * Validating wrapper that also passes the caller's XmlOptions to the loader.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.ItemsType.type, options );
        }
        
        /**
         * A final class with only a private constructor can hold nothing but static methods, so
         * Factory is never instantiated.
         */
        private Factory() { } // No instance of this class allowed
    }
}
