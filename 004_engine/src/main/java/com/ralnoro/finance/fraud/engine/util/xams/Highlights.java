/*
 * Declares the XmlBeans binding for a schema type whose content is a repeatable "highlight" child
 * element, offered as a list, as an array and by index, with insert, append and remove operations.
 * The static type field ties the interface to its compiled schema type. Each Factory method passes
 * that field to the context type loader, so new or parsed documents are built as this type and
 * then cast back to Highlights. Callers first obtain an instance through Factory and then edit its
 * highlight children through the accessors. Overloads without an XmlOptions argument pass null,
 * which leaves the library's options at their defaults.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * Schema type holding a sequence of "highlight" elements.
 */
public interface Highlights extends org.apache.xmlbeans.XmlObject
{
    /**
     * Resolved once, when the interface is initialised: the compiled type system is found through
     * the class loader that loaded Highlights, and then the handle is looked up inside it. Every
     * Factory method below reads this one field, so all of them create and parse against the same
     * schema type.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(Highlights.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("highlights2ed7type");
    
    /**
     * Gets a List of "highlight" elements
     */
    java.util.List<Highlight> getHighlightList();
    
    /**
     * Gets array of all "highlight" elements
     */
    Highlight[] getHighlightArray();
    
    /**
     * Gets ith "highlight" element
     */
    Highlight getHighlightArray(int i);
    
    /**
     * Returns number of "highlight" element
     */
    int sizeOfHighlightArray();
    
    /**
     * Sets array of all "highlight" element
     */
    void setHighlightArray(Highlight[] highlightArray);
    
    /**
     * Sets ith "highlight" element
     */
    void setHighlightArray(int i, Highlight highlight);
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "highlight" element
     */
    Highlight insertNewHighlight(int i);
    
    /**
     * Appends and returns a new empty value (as xml) as the last "highlight" element
     */
    Highlight addNewHighlight();
    
    /**
     * Removes the ith "highlight" element
     */
    void removeHighlight(int i);
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory
    {
        /**
         * Asks the current thread's context type loader for an empty instance of exactly the type
         * field. The result is cast to Highlights, so a returned object of any other class would
         * fail here with ClassCastException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights newInstance() {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null );
        }
        
        /**
         * Identical to the no-argument form except that the caller's options reach the loader;
         * newInstance() is this call with null options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Treats the string as a complete XML document and expects its content to match type.
          // Malformed text surfaces as the declared XmlException, so callers handle bad input
          // there rather than checking for a special return value.
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          // The options argument lets the caller change how the text is parsed; the one-argument
          // overload passes null instead.
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reads the file and parses it. Failures to read the file come out as IOException, kept
          // apart from XmlException, which covers content that does not parse.
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Same file parse as above, with caller options in place of null.
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options );
        }
        
        /**
         * Opens the URL and parses what it returns, so the call lasts as long as the remote read
         * does; read errors are reported as IOException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options );
        }
        
        /**
         * Reads raw bytes, so the character encoding is worked out by the XML parser from the
         * document itself, because no charset is given here.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options );
        }
        
        /**
         * A Reader supplies characters that are already decoded, so an encoding declaration inside
         * the XML does not change how this text is read.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options );
        }
        
        /**
         * Takes events from a StAX reader that the caller has already created, instead of raw
         * text; only XmlException is declared, with no IOException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options );
        }
        
        /**
         * Builds the object from an existing DOM node rather than from serialized XML, so no
         * character decoding takes place on this path.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options );
        }
        
        /**
         * XMLInputStream is the library's own stream interface, distinct from the StAX reader
         * above; its stream errors are declared separately as XMLStreamException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null );
        }
        
        public static com.ralnoro.finance.fraud.engine.util.xams.Highlights parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Highlights) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options );
        }
        
        /**
         * Does not return a Highlights. It wraps the given stream in one that checks its events
         * against type as they are read, using default options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null );
        }
        
        /**
         * Validating wrapper as above, with caller-supplied options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options );
        }
        
        /**
         * The private constructor leaves Factory as a holder of static methods only, because no
         * code outside it can create an instance.
         */
        private Factory() { } // No instance of this class allowed
    }
}
