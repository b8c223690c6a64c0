/*
 * Represents an XML value with no accessors of its own, so callers work with it only through what
 * XmlObject provides. The static type field binds the interface to its schema type. The nested
 * Factory is the only shown way to obtain an instance: each of its methods hands that field to the
 * context type loader, then creates an empty value, parses one from text, a file, a URL, bytes,
 * characters, StAX, DOM or XMLInputStream, or wraps a stream for validation. Every method exists
 * in a form with default options and a form that takes XmlOptions.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * An XML complex type without accessors of its own.
 */
public interface NewComplexType extends org.apache.xmlbeans.XmlObject
{
    /**
     * Evaluated once, when the interface initializes. The class loader that loaded NewComplexType
     * finds the type system, and the handle resolves this type within it. All Factory methods pass
     * this object as the expected type, so none of them can work unless this lookup succeeded.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(NewComplexType.class.getClassLoader(),
        "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("newcomplextype09a2type");
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Creates an empty NewComplexType through the thread's context type loader with default
         * options, casting the generic XmlObject result.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType newInstance() {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * newInstance() with the caller's XmlOptions handed to the loader. Passing null is the
         * same as calling the no-argument form.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Parses XML text, naming NewComplexType.type as the expected type, with null options
          // meaning defaults. Malformed input surfaces as XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * Text variant taking options. Passing null options makes it the same call as
         * parse(String).
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads and parses the file. IOException reports read failures, and XmlException reports
          // problems in the XML.
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * File variant forwarding caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // The loader opens the URL and parses what it returns. Trouble reaching or reading it
          // arrives as IOException.
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * URL variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Parses raw bytes, leaving decoding to the parser. Read errors come back as
          // IOException.
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * Byte-stream variant with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Parses characters the Reader has already decoded, so its encoding decides what text is
          // seen.
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * Reader variant forwarding the caller's XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          // Parses from a StAX reader. Only XmlException is declared, as no file, URL or stream is
          // opened here.
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * StAX variant with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          // Wraps an existing DOM node as a NewComplexType. Nothing is read from outside, so no
          // IOException is declared.
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * DOM variant with caller-supplied XmlOptions.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Parses from the XmlBeans XMLInputStream API. Stream errors come back as
          // XMLStreamException next to XmlException.
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * XMLInputStream variant with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.NewComplexType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.NewComplexType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          // Returns a stream that validates the events of xis against NewComplexType.type as they
          // are read. The result stays a stream, so there is no cast.
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, null );
        }
        
        /**
         * Validating wrapper that also carries the caller's XmlOptions.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.NewComplexType.type, options );
        }
        
        /**
         * With a private constructor on a final class, Factory cannot be instantiated or extended
         * and acts purely as a set of static entry points.
         */
        private Factory() { } // No instance of this class allowed
    }
}
