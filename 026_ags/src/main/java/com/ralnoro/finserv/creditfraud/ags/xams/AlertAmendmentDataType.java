/*
 * Defines a typed XML view of an alert amendment record, holding an entity id, a creation
 * timestamp, a transaction id and a fired-rules child element, plus a nested Factory that creates
 * or parses instances. Each value has a plain accessor pair that takes or returns Java values
 * (String, Calendar, long) and an x-prefixed pair that takes or returns the schema-typed XmlObject
 * (String34, XmlDateTime, TransactionId). Every Factory method hands its input to
 * XmlBeans.getContextTypeLoader() together with the type constant below. When no options are
 * given, it passes null options.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Calendar;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlDateTime;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

/**
 * Data container for alert amendments.
 */
public interface AlertAmendmentDataType extends XmlObject
{
    /**
     * Resolved once, when the interface is initialised, from the named type system loaded through
     * this interface's own class loader. resolveHandle picks out the schema type for alert
     * amendment data. Every Factory method passes this constant, so editing the handle string
     * would make the factory build or parse a different type and the casts would fail.
     */
    public static final SchemaType type = (SchemaType)
        XmlBeans.typeSystemForClassLoader(AlertAmendmentDataType.class.getClassLoader(),
                                          "schemaorg_apache_xmlbeans.system.s2EC86BC0895DC23CBAA60BB6343BED92").resolveHandle("alertamendmentdatatype33c1type");
    
    /**
     * The ID for the alert
     */
    String getEntityId();
    
    /**
     * The ID for the alert
     */
    String34 xgetEntityId();
    
    /**
     * The ID for the alert
     */
    void setEntityId(java.lang.String entityId);
    
    /**
     * The ID for the alert
     */
    void xsetEntityId(String34 entityId);
    
    /**
     * The time the alert was generated.
     */
    java.util.Calendar getCreateTimestamp();
    
    /**
     * The time the alert was generated.
     */
    org.apache.xmlbeans.XmlDateTime xgetCreateTimestamp();
    
    /**
     * The time the alert was generated.
     */
    void setCreateTimestamp(java.util.Calendar createTimestamp);
    
    /**
     * The time the alert was generated.
     */
    void xsetCreateTimestamp(org.apache.xmlbeans.XmlDateTime createTimestamp);
    
    /**
     * The unique transaction ID for the alert
     */
    long getTransactionId();
    
    /**
     * The unique transaction ID for the alert
     */
    TransactionId xgetTransactionId();
    
    /**
     * The unique transaction ID for the alert
     */
    void setTransactionId(long transactionId);
    
    /**
     * The unique transaction ID for the alert
     */
    void xsetTransactionId(TransactionId transactionId);
    
    /**
     * The rules that fired for the alert.
     */
    FiredRulesType getFiredRules();
    
    /**
     * The rules that fired for the alert.
     */
    void setFiredRules(FiredRulesType firedRules);
    
    /**
     * The rules that fired for the alert.
     */
    FiredRulesType addNewFiredRules();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Creates an empty, unattached instance of this schema type.
         * XmlBeans.getContextTypeLoader() resolves types through the current thread's context
         * class loader. Callers fill the instance through the set, xset and addNew methods.
         */
        public static AlertAmendmentDataType newInstance() {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().newInstance( AlertAmendmentDataType.type, null ); }
        
        /**
         * Same as the no-argument form, but the given XmlOptions are passed through to the loader
         * instead of null.
         */
        public static AlertAmendmentDataType newInstance( XmlOptions options ) {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().newInstance( AlertAmendmentDataType.type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static AlertAmendmentDataType parse( java.lang.String xmlAsString ) throws XmlException {
          // Parses the string as XML bound to this type and casts the result. Malformed XML
          // surfaces as XmlException. A result that is not an AlertAmendmentDataType would fail
          // the cast with ClassCastException rather than XmlException.
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( xmlAsString, AlertAmendmentDataType.type, null ); }
        
        public static AlertAmendmentDataType parse( java.lang.String xmlAsString, XmlOptions options ) throws XmlException {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( xmlAsString, AlertAmendmentDataType.type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static AlertAmendmentDataType parse( File file ) throws XmlException, IOException {
          // Reads and parses the whole file. Read errors surface as IOException and XML errors as
          // XmlException.
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( file, AlertAmendmentDataType.type, null ); }
        
        public static AlertAmendmentDataType parse( File file, XmlOptions options ) throws XmlException, IOException {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( file, AlertAmendmentDataType.type, options ); }
        
        public static AlertAmendmentDataType parse( URL u ) throws XmlException, IOException {
          // Opens the URL and parses the fetched content the same way as the file overload.
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( u, AlertAmendmentDataType.type, null ); }
        
        public static AlertAmendmentDataType parse( URL u, XmlOptions options ) throws XmlException, IOException {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( u, AlertAmendmentDataType.type, options ); }
        
        public static AlertAmendmentDataType parse( InputStream is ) throws XmlException, IOException {
          // Parses from the byte stream. Character decoding is left to the XML parser.
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( is, AlertAmendmentDataType.type, null ); }
        
        public static AlertAmendmentDataType parse( InputStream is, XmlOptions options ) throws XmlException, IOException {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( is, AlertAmendmentDataType.type, options ); }
        
        public static AlertAmendmentDataType parse( Reader r ) throws XmlException, IOException {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( r, AlertAmendmentDataType.type, null ); }
        
        public static AlertAmendmentDataType parse( Reader r, XmlOptions options ) throws XmlException, IOException {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( r, AlertAmendmentDataType.type, options ); }
        
        public static AlertAmendmentDataType parse( XMLStreamReader sr ) throws XmlException {
          // Parses from a StAX reader. This overload only declares XmlException because no raw I/O
          // happens at this level.
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( sr, AlertAmendmentDataType.type, null ); }
        
        public static AlertAmendmentDataType parse( XMLStreamReader sr, XmlOptions options ) throws XmlException {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( sr, AlertAmendmentDataType.type, options ); }
        
        public static AlertAmendmentDataType parse( Node node ) throws XmlException {
          // Builds the instance from an existing DOM node instead of text.
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( node, AlertAmendmentDataType.type, null ); }
        
        public static AlertAmendmentDataType parse( Node node, XmlOptions options ) throws XmlException {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( node, AlertAmendmentDataType.type, options ); }
        
        public static AlertAmendmentDataType parse( XMLInputStream xis ) throws XmlException, XMLStreamException {
          // Parses from the XMLBeans event stream. Stream errors surface as XMLStreamException.
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( xis, AlertAmendmentDataType.type, null ); }
        
        public static AlertAmendmentDataType parse( XMLInputStream xis, XmlOptions options ) throws XmlException, XMLStreamException {
          return (AlertAmendmentDataType) XmlBeans.getContextTypeLoader().parse( xis, AlertAmendmentDataType.type, options ); }
        
        public static XMLInputStream newValidatingXMLInputStream( XMLInputStream xis ) throws XmlException, XMLStreamException {
          // Returns a wrapped event stream that validates events against this type while the
          // caller reads them, instead of building an object. That is why the result is not cast.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, AlertAmendmentDataType.type, null ); }
        
        public static XMLInputStream newValidatingXMLInputStream( XMLInputStream xis, XmlOptions options ) throws XmlException, XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, AlertAmendmentDataType.type, options ); }
        
        /**
         * The private constructor means Factory is only a holder for static methods.
         */
        private Factory() { } // No instance of this class allowed
    }
}
