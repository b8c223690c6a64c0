package com.ralnoro.finserv.creditfraud.ags.xams;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * An XML highlightIds.
 *
 * This is a complex type.
 */
public interface HighlightIds extends XmlObject
{
    /**
     * Resolved once, through this interface's class loader, when the interface is first
     * initialized. The schema resources named here must be visible to that loader.
     */
    public static final SchemaType type = (SchemaType)
        XmlBeans.typeSystemForClassLoader(HighlightIds.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2EC86BC0895DC23CBAA60BB6343BED92").resolveHandle("highlightidsc430type");
    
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
    Id[] xgetIdArray();
    
    /**
     * Gets (as xml) ith "id" element
     */
    Id xgetIdArray(int i);
    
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
    void xsetIdArray(Id[] idArray);
    
    /**
     * Sets (as xml) ith "id" element
     */
    void xsetIdArray(int i, Id id);
    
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
    Id insertNewId(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "id" element
     */
    Id addNewId();
    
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
         * Starts with no id elements, so sizeOfIdArray() returns 0 and getIdArray() returns an
         * empty array. The new object comes from the thread's context type loader, not the class
         * loader behind type.
         */
        public static HighlightIds newInstance() {
          return (HighlightIds) XmlBeans.getContextTypeLoader().newInstance( HighlightIds.type, null );
        }
        
        public static HighlightIds newInstance(XmlOptions options) {
          return (HighlightIds) XmlBeans.getContextTypeLoader().newInstance( HighlightIds.type, options );
        }
        
        
        /**
         * The id elements keep their document order, and the indexed getters and setters use that
         * same order. For example, with two ids, getIdArray(1) is the second one in the text.
         * Parsing does not check the schema, so call validate() when the ids must meet its rules.
         */
        public static HighlightIds parse(java.lang.String xmlAsString) throws XmlException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( xmlAsString, HighlightIds.type, null );
          }
        
        public static HighlightIds parse(java.lang.String xmlAsString, XmlOptions options) throws XmlException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( xmlAsString, HighlightIds.type, options );
          }
        
        /**
         * The File, URL, InputStream and Reader forms also throw IOException when the source
         * cannot be read. Malformed XML still arrives as XmlException.
         */
        public static HighlightIds parse(java.io.File file) throws XmlException, java.io.IOException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( file, HighlightIds.type, null );
          }
        
        public static HighlightIds parse(java.io.File file, XmlOptions options) throws XmlException, java.io.IOException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( file, HighlightIds.type, options );
          }
        
        public static HighlightIds parse(java.net.URL u) throws XmlException, java.io.IOException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( u, HighlightIds.type, null );
          }
        
        public static HighlightIds parse(java.net.URL u, XmlOptions options) throws XmlException, java.io.IOException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( u, HighlightIds.type, options );
          }
        
        public static HighlightIds parse(java.io.InputStream is) throws XmlException, java.io.IOException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( is, HighlightIds.type, null );
          }
        
        public static HighlightIds parse(java.io.InputStream is, XmlOptions options) throws XmlException, java.io.IOException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( is, HighlightIds.type, options );
          }
        
        public static HighlightIds parse(java.io.Reader r) throws XmlException, java.io.IOException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( r, HighlightIds.type, null );
          }
        
        public static HighlightIds parse(java.io.Reader r, XmlOptions options) throws XmlException, java.io.IOException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( r, HighlightIds.type, options );
          }
        
        /**
         * Reads from a StAX reader the caller supplies. Only XmlException is declared here.
         */
        public static HighlightIds parse(javax.xml.stream.XMLStreamReader sr) throws XmlException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( sr, HighlightIds.type, null );
          }
        
        public static HighlightIds parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws XmlException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( sr, HighlightIds.type, options );
          }
        
        public static HighlightIds parse(org.w3c.dom.Node node) throws XmlException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( node, HighlightIds.type, null );
          }
        
        public static HighlightIds parse(org.w3c.dom.Node node, XmlOptions options) throws XmlException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( node, HighlightIds.type, options );
          }
        
        public static HighlightIds parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( xis, HighlightIds.type, null );
          }
        
        public static HighlightIds parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (HighlightIds) XmlBeans.getContextTypeLoader().parse( xis, HighlightIds.type, options );
          }
        
        /**
         * Wraps xis so that its events are checked against HighlightIds as they are read. No
         * document object is built.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, HighlightIds.type, null );
          }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, HighlightIds.type, options );
          }
        
        /**
         * Holds static methods only; the private constructor prevents instances.
         */
        private Factory() { } // No instance of this class allowed
    }
}
