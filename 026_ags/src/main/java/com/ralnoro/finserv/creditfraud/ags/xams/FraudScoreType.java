/*
 * Defines an integer-valued schema type as an XmlBeans interface that extends XmlInt, so instances
 * have the integer getters and setters of that base type. The static type field resolves its
 * SchemaType once, from a compiled schema type system found through this interface's class loader.
 * Each Factory method passes that SchemaType on, either to the type itself or to the thread's
 * context type loader, so created, converted or parsed values come back as FraudScoreType and
 * wrapped streams are checked against it. The Factory methods need no setup call and share no
 * state besides that resolved type.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * An XML fraudScoreType.
 *
 * This is an atomic type that is a restriction of org.apache.xmlbeans.XmlInt.
 */
public interface FraudScoreType extends org.apache.xmlbeans.XmlInt
{
    /**
     * Resolved when the interface is first initialized, so if the named type system cannot be
     * loaded by this class loader, the error surfaces as a failure to initialize the interface and
     * affects every Factory method as well.
     */
    public static final SchemaType type = (SchemaType)
        XmlBeans.typeSystemForClassLoader(FraudScoreType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2EC86BC0895DC23CBAA60BB6343BED92").resolveHandle("fraudscoretype3774type");
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Converts a plain Java object, such as an Integer, through the SchemaType directly rather
         * than through the context type loader, so unlike the other Factory methods it does not go
         * through the thread's context class loader.
         */
        public static com.ralnoro.finserv.creditfraud.ags.xams.FraudScoreType newValue(Object obj) {
          return (com.ralnoro.finserv.creditfraud.ags.xams.FraudScoreType) type.newValue( obj ); }
        
        /**
         * Creates an empty, unattached instance through the context type loader; a value has to be
         * set on it before it carries a score.
         */
        public static FraudScoreType newInstance() {
          return (FraudScoreType) XmlBeans.getContextTypeLoader().newInstance( FraudScoreType.type, null );
        }
        
        /**
         * Passing null for options gives exactly the no-argument overload, which supplies null
         * itself.
         */
        public static FraudScoreType newInstance(XmlOptions options) {
          return (FraudScoreType) XmlBeans.getContextTypeLoader().newInstance( FraudScoreType.type, options );
        }
        
        
        /**
         * The one-argument parse forms all pass null options, meaning default parse settings;
         * malformed input raises XmlException rather than returning null.
         */
        public static FraudScoreType parse(java.lang.String xmlAsString) throws XmlException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( xmlAsString, FraudScoreType.type, null );
          }
        
        public static FraudScoreType parse(java.lang.String xmlAsString, XmlOptions options) throws XmlException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( xmlAsString, FraudScoreType.type, options );
          }
        
        /**
         * Reading the file can also fail with IOException, which is declared and propagates to the
         * caller alongside XmlException.
         */
        public static FraudScoreType parse(java.io.File file) throws XmlException, java.io.IOException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( file, FraudScoreType.type, null );
          }
        
        public static FraudScoreType parse(java.io.File file, XmlOptions options) throws XmlException, java.io.IOException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( file, FraudScoreType.type, options );
          }
        
        /**
         * The loader opens and reads the URL itself, so access or network failures reach the
         * caller as IOException.
         */
        public static FraudScoreType parse(java.net.URL u) throws XmlException, java.io.IOException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( u, FraudScoreType.type, null );
          }
        
        public static FraudScoreType parse(java.net.URL u, XmlOptions options) throws XmlException, java.io.IOException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( u, FraudScoreType.type, options );
          }
        
        /**
         * Byte-stream form, in which the parser decodes the characters.
         */
        public static FraudScoreType parse(java.io.InputStream is) throws XmlException, java.io.IOException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( is, FraudScoreType.type, null );
          }
        
        public static FraudScoreType parse(java.io.InputStream is, XmlOptions options) throws XmlException, java.io.IOException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( is, FraudScoreType.type, options );
          }
        
        /**
         * Reader form, which takes characters that are already decoded.
         */
        public static FraudScoreType parse(java.io.Reader r) throws XmlException, java.io.IOException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( r, FraudScoreType.type, null );
          }
        
        public static FraudScoreType parse(java.io.Reader r, XmlOptions options) throws XmlException, java.io.IOException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( r, FraudScoreType.type, options );
          }
        
        public static FraudScoreType parse(javax.xml.stream.XMLStreamReader sr) throws XmlException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( sr, FraudScoreType.type, null );
          }
        
        public static FraudScoreType parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws XmlException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( sr, FraudScoreType.type, options );
          }
        
        /**
         * Builds the value from an existing DOM node instead of text; XmlException is still
         * declared for content the loader cannot turn into this type.
         */
        public static FraudScoreType parse(org.w3c.dom.Node node) throws XmlException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( node, FraudScoreType.type, null );
          }
        
        public static FraudScoreType parse(org.w3c.dom.Node node, XmlOptions options) throws XmlException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( node, FraudScoreType.type, options );
          }
        
        /**
         * Uses the older XmlBeans stream API, which adds XMLStreamException to the declared
         * failures.
         */
        public static FraudScoreType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( xis, FraudScoreType.type, null );
          }
        
        public static FraudScoreType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (FraudScoreType) XmlBeans.getContextTypeLoader().parse( xis, FraudScoreType.type, options );
          }
        
        /**
         * Returns a wrapping stream, not a FraudScoreType; events are checked against this type
         * only as the caller pulls them from the returned stream, so problems appear during
         * reading rather than at this call.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, FraudScoreType.type, null );
          }
        
        /**
         * Same wrapper, with caller-supplied options handed to the loader unchanged.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, FraudScoreType.type, options );
          }
        
        private Factory() { } // No instance of this class allowed
    }
}
