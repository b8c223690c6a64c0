/*
 * Defines an XML object type that holds a single "value" child element whose text is typed as
 * String255, and gathers static creation and parsing entry points in Factory. Each Factory method
 * forwards its input to the XMLBeans context type loader with the type field and casts the result
 * to Value. The accessors come in two forms for the same child. getValue and setValue trade in
 * java.lang.String, while xgetValue and xsetValue work with the String255 object. Both forms reach
 * the same element, so a change made through one is seen through the other.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * XML type holding a single "value" element.
 */
public interface Value extends org.apache.xmlbeans.XmlObject
{
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Creates a new Value through the context loader with default options. The text of its
         * "value" child is set afterwards through setValue or xsetValue.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Value newInstance() {
          // The loader follows the current thread's context class loader. The cast relies on it
          // building the object from the type field, which was resolved through this interface's
          // own class loader.
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        /**
         * Forwards the caller's XmlOptions in place of null, and each later overload pair differs
         * the same way.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Value newInstance( org.apache.xmlbeans.XmlOptions options ) {
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.lang.String xmlAsString ) throws org.apache.xmlbeans.XmlException {
          // Reads the string as XML markup, not as the text for the "value" child; to set that
          // text, use setValue on an instance instead. Unparsable markup raises XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.io.File file ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Loads the file completely before returning. Reading failures show up as IOException
          // and parse failures as XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.io.File file, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.net.URL u ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Retrieves the content behind the URL and parses it, so the call waits on that access
          // and can throw IOException.
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.net.URL u, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.io.InputStream is ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Gives raw bytes to the parser, which decides the encoding from the XML content.
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.io.InputStream is, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.io.Reader r ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Parses characters the Reader has already decoded, so an encoding declared in the XML
          // has no bearing on how they were read.
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( java.io.Reader r, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( javax.xml.stream.XMLStreamReader sr ) throws org.apache.xmlbeans.XmlException {
          // Builds the instance from the events of a StAX reader at the position the caller left
          // it.
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( org.w3c.dom.Node node ) throws org.apache.xmlbeans.XmlException {
          // Types content that already lives in a DOM tree without turning it back into text.
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Takes the XMLBeans XMLInputStream rather than StAX, which is why that package's
          // XMLStreamException is declared.
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Value parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Value) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Instead of an object, returns a stream that wraps the given one and checks events
          // against this type while they are read.
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.Value.type, null );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Same as the overload above, with the caller's options passed on to the validating
          // stream.
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.Value.type, options );
        }
        
        private Factory() { } // No instance of this class allowed
    }
    
    /**
     * Gets the "value" element
     */
    java.lang.String getValue();
    
    /**
     * Gets (as xml) the "value" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.String255 xgetValue();
    
    /**
     * Sets the "value" element
     */
    void setValue( java.lang.String value );
    
    /**
     * Sets (as xml) the "value" element
     */
    void xsetValue( com.ralnoro.finance.fraud.engine.util.xams.String255 value );
    
    /**
     * Resolved once when the interface initializes, by loading the named type system with this
     * interface's own class loader and resolving the handle string inside it. Every Factory method
     * reads it. For instances of this type, setValue("abc") followed by getValue() returns "abc",
     * and xgetValue() returns that same child as a String255 object.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(Value.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("value5dd7type");
}
