/*
 * Defines a typed XML document whose single root element wraps one alert amendment data record,
 * with a nested Factory that creates or parses such documents. The get, set and addNew methods
 * read, replace or create that one root child. The child is an AlertAmendmentDataType, so the
 * entity, timestamp, transaction and fired-rules values are reached through it. Every Factory
 * method delegates to XmlBeans.getContextTypeLoader() with this interface's type constant, passing
 * null options when none are given.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

/**
 * <p>A document containing one alert amendment element.</p>
 */
public interface AlertAmendmentDocument extends XmlObject
{
    /**
     * Resolves the document-level schema type from the same named type system used by the data
     * type, through this interface's class loader. Both types must come from that one type system
     * for the root element's content to bind to AlertAmendmentDataType.
     */
    public static final SchemaType type = (SchemaType)
        XmlBeans.typeSystemForClassLoader(AlertAmendmentDocument.class.getClassLoader(),
                                          "schemaorg_apache_xmlbeans.system.s2EC86BC0895DC23CBAA60BB6343BED92").resolveHandle("alertamendment498ddoctype");
    
    /**
     * This element contains the AlertAmendment data
     */
    AlertAmendmentDataType getAlertAmendment();
    
    /**
     * This element contains the AlertAmendment data
     */
    void setAlertAmendment(AlertAmendmentDataType alertAmendment);
    
    /**
     * This element contains the AlertAmendment data
     */
    AlertAmendmentDataType addNewAlertAmendment();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Creates an empty document with no root element yet. Call addNewAlertAmendment or
         * setAlertAmendment before reading the amendment, since getAlertAmendment has nothing to
         * return until then.
         */
        public static AlertAmendmentDocument newInstance() {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().newInstance( AlertAmendmentDocument.type, null ); }
        
        public static AlertAmendmentDocument newInstance( XmlOptions options ) {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().newInstance( AlertAmendmentDocument.type, options ); }
        
        /** @param xmlAsString the string value to parse */
        public static AlertAmendmentDocument parse( java.lang.String xmlAsString ) throws XmlException {
          // Parses XML text as a full document of this type. Malformed input raises XmlException.
          // A result of another interface would fail the cast with ClassCastException.
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( xmlAsString, AlertAmendmentDocument.type, null ); }
        
        public static AlertAmendmentDocument parse( java.lang.String xmlAsString, XmlOptions options ) throws XmlException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( xmlAsString, AlertAmendmentDocument.type, options ); }
        
        /** @param file the file from which to load an xml document */
        public static AlertAmendmentDocument parse( File file ) throws XmlException, IOException {
          // Reads the whole file and parses it as this document. I/O problems raise IOException.
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( file, AlertAmendmentDocument.type, null ); }
        
        public static AlertAmendmentDocument parse( File file, XmlOptions options ) throws XmlException, IOException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( file, AlertAmendmentDocument.type, options ); }
        
        public static AlertAmendmentDocument parse( URL u ) throws XmlException, IOException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( u, AlertAmendmentDocument.type, null ); }
        
        public static AlertAmendmentDocument parse( URL u, XmlOptions options ) throws XmlException, IOException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( u, AlertAmendmentDocument.type, options ); }
        
        public static AlertAmendmentDocument parse( InputStream is ) throws XmlException, IOException {
          // Parses a document from a byte stream and leaves character decoding to the XML parser.
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( is, AlertAmendmentDocument.type, null ); }
        
        public static AlertAmendmentDocument parse( InputStream is, XmlOptions options ) throws XmlException, IOException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( is, AlertAmendmentDocument.type, options ); }
        
        public static AlertAmendmentDocument parse( Reader r ) throws XmlException, IOException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( r, AlertAmendmentDocument.type, null ); }
        
        public static AlertAmendmentDocument parse( Reader r, XmlOptions options ) throws XmlException, IOException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( r, AlertAmendmentDocument.type, options ); }
        
        public static AlertAmendmentDocument parse( XMLStreamReader sr ) throws XmlException {
          // Parses from a StAX reader. Only XmlException is declared because no raw I/O happens
          // here.
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( sr, AlertAmendmentDocument.type, null ); }
        
        public static AlertAmendmentDocument parse( XMLStreamReader sr, XmlOptions options ) throws XmlException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( sr, AlertAmendmentDocument.type, options ); }
        
        public static AlertAmendmentDocument parse( Node node ) throws XmlException {
          // Builds the document from an existing DOM node instead of from text.
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( node, AlertAmendmentDocument.type, null ); }
        
        public static AlertAmendmentDocument parse( Node node, XmlOptions options ) throws XmlException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( node, AlertAmendmentDocument.type, options ); }
        
        public static AlertAmendmentDocument parse( XMLInputStream xis ) throws XmlException, XMLStreamException {
          // Parses from the XMLBeans event stream, where stream failures raise XMLStreamException.
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( xis, AlertAmendmentDocument.type, null ); }
        
        public static AlertAmendmentDocument parse( XMLInputStream xis, XmlOptions options ) throws XmlException, XMLStreamException {
          return (AlertAmendmentDocument) XmlBeans.getContextTypeLoader().parse( xis, AlertAmendmentDocument.type, options ); }
        
        public static XMLInputStream newValidatingXMLInputStream( XMLInputStream xis ) throws XmlException, XMLStreamException {
          // Wraps the event stream so each event is checked against this document type as the
          // caller reads it. No document object is built, so nothing is cast.
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, AlertAmendmentDocument.type, null ); }
        
        public static XMLInputStream newValidatingXMLInputStream( XMLInputStream xis, XmlOptions options ) throws XmlException, XMLStreamException {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, AlertAmendmentDocument.type, options ); }
        
        /**
         * The private constructor keeps Factory a holder for static methods only.
         */
        private Factory() { } // No instance of this class allowed
    }
}
