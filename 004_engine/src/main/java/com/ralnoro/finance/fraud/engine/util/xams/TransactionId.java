/*
 * Defines a simple XML type derived from XmlLong that carries a single transaction identifier as a
 * 64-bit signed integer, with a Factory of static creation and parsing entry points.
 * Factory.newValue converts a Java object straight through the type field. Every other Factory
 * method routes its input through the XMLBeans context type loader with the same type field and
 * casts the result to TransactionId. The number is read as a Java long through inherited XmlLong
 * getters such as getLongValue. TransactionIds uses this type for the typed form of each of its
 * "transactionID" children.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * XML long type for a transaction id.
 */
public interface TransactionId extends org.apache.xmlbeans.XmlLong
{
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Goes through SchemaType.newValue on the type field itself rather than through the
         * context loader, turning a Java object into a value of this type. For instance,
         * Long.valueOf(42) gives a TransactionId whose long value is 42.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId newValue(Object obj) {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) type.newValue( obj ); }
        
        /**
         * Creates a fresh instance through the context loader, passing null options so defaults
         * apply. Its number is set afterwards, for example with setLongValue inherited from
         * XmlLong.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId newInstance() {
          // The loader is taken from the current thread's context class loader. The cast assumes
          // it builds the object from the type field, which this interface's own class loader
          // resolved.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        /**
         * Same as the no-argument form, but forwards the caller's XmlOptions. The remaining
         * methods come in the same with/without-options pairs.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId newInstance( org.apache.xmlbeans.XmlOptions options ) {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.lang.String xmlAsString ) throws org.apache.xmlbeans.XmlException {
          // To make a value from a number, newValue is the direct route. This method expects XML
          // markup and reports text it cannot parse as XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.io.File file ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Loads the file fully before returning. Problems reading it surface as IOException,
          // distinct from XmlException for content that will not parse.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.io.File file, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.net.URL u ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Retrieves the content behind the URL and parses it, so the call waits on that access
          // and may fail with IOException.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.net.URL u, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.io.InputStream is ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads bytes and leaves encoding detection to the parser, which goes by the XML
          // content.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.io.InputStream is, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.io.Reader r ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads characters already decoded by the caller's Reader, so any encoding declaration
          // in the text has no effect on decoding.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( java.io.Reader r, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( javax.xml.stream.XMLStreamReader sr ) throws org.apache.xmlbeans.XmlException {
          // Builds the value from a StAX reader that the caller opened and positioned.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( org.w3c.dom.Node node ) throws org.apache.xmlbeans.XmlException {
          // Types a value held in an existing DOM node without converting it back to text first.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Uses the XMLBeans XMLInputStream, hence the extra XMLStreamException from that
          // package.
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.TransactionId parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.TransactionId) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Wraps the given stream instead of building an object, so that each event read through
          // it is checked against this type.
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, null );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.TransactionId.type, options );
        }
        
        private Factory() { } // No instance of this class allowed
    }
    
    /**
     * Looked up once when the interface is initialized, by loading the named type system with this
     * interface's own class loader and resolving the handle string within it. newValue and every
     * other Factory method read this field, so it has to resolve before any of them can run.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(TransactionId.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("transactionid07fftype");
}
