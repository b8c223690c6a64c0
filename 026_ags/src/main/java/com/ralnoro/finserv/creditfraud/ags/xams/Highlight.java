/*
 * Describes a complex schema element with an ids child and a links child as an XmlBeans interface.
 * The ids accessors have no isSet or unset pair, while links has both, which marks links as the
 * optional child; a caller can check isSetLinks before relying on getLinks. The addNewIds and
 * addNewLinks methods append an empty child that the caller then fills in. The static type field
 * is resolved once from a compiled schema type system, and each Factory method hands it to the
 * thread's context type loader to create, parse or validate data of this shape.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * An XML highlight.
 *
 * This is a complex type.
 */
public interface Highlight extends XmlObject
{
    /**
     * Looked up by handle in the same compiled type system that the neighbouring schema interfaces
     * load, so all of them resolve through one class loader and one set of schema definitions.
     */
    public static final SchemaType type = (SchemaType)
        XmlBeans.typeSystemForClassLoader(Highlight.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2EC86BC0895DC23CBAA60BB6343BED92").resolveHandle("highlightaa0etype");
    
    /**
     * Gets the "ids" element
     */
    HighlightIds getIds();
    
    /**
     * Sets the "ids" element
     */
    void setIds(HighlightIds ids);
    
    /**
     * Appends and returns a new empty "ids" element
     */
    HighlightIds addNewIds();
    
    /**
     * Gets the "links" element
     */
    Links getLinks();
    
    /**
     * True if has "links" element
     */
    boolean isSetLinks();
    
    /**
     * Sets the "links" element
     */
    void setLinks(Links links);
    
    /**
     * Appends and returns a new empty "links" element
     */
    Links addNewLinks();
    
    /**
     * Unsets the "links" element
     */
    void unsetLinks();
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Returns a fresh Highlight with neither child present; ids still has to be supplied,
         * through addNewIds or setIds, before the instance matches its schema.
         */
        public static Highlight newInstance() {
          return (Highlight) XmlBeans.getContextTypeLoader().newInstance( Highlight.type, null );
        }
        
        /**
         * Options go to the loader unchanged, and passing null gives the same result as the
         * no-argument overload, which passes null itself.
         */
        public static Highlight newInstance(XmlOptions options) {
          return (Highlight) XmlBeans.getContextTypeLoader().newInstance( Highlight.type, options );
        }
        
        
        /**
         * Parses text of the highlight shape; malformed XML raises XmlException, and the cast
         * holds because the loader is told which type to produce.
         */
        public static Highlight parse(java.lang.String xmlAsString) throws XmlException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( xmlAsString, Highlight.type, null );
          }
        
        public static Highlight parse(java.lang.String xmlAsString, XmlOptions options) throws XmlException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( xmlAsString, Highlight.type, options );
          }
        
        /**
         * The loader reads the file, so I/O failures reach the caller as IOException and XML
         * errors as XmlException.
         */
        public static Highlight parse(java.io.File file) throws XmlException, java.io.IOException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( file, Highlight.type, null );
          }
        
        public static Highlight parse(java.io.File file, XmlOptions options) throws XmlException, java.io.IOException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( file, Highlight.type, options );
          }
        
        /**
         * Behaves like the file form, except that the loader fetches the content from the given
         * location.
         */
        public static Highlight parse(java.net.URL u) throws XmlException, java.io.IOException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( u, Highlight.type, null );
          }
        
        public static Highlight parse(java.net.URL u, XmlOptions options) throws XmlException, java.io.IOException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( u, Highlight.type, options );
          }
        
        /**
         * Byte-stream form, in which the parser decodes the characters; the Reader form below
         * takes characters that are already decoded.
         */
        public static Highlight parse(java.io.InputStream is) throws XmlException, java.io.IOException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( is, Highlight.type, null );
          }
        
        public static Highlight parse(java.io.InputStream is, XmlOptions options) throws XmlException, java.io.IOException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( is, Highlight.type, options );
          }
        
        public static Highlight parse(java.io.Reader r) throws XmlException, java.io.IOException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( r, Highlight.type, null );
          }
        
        public static Highlight parse(java.io.Reader r, XmlOptions options) throws XmlException, java.io.IOException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( r, Highlight.type, options );
          }
        
        /**
         * As in every overload pair here, the two forms differ only in the options argument, and
         * the one-argument form passes null.
         */
        public static Highlight parse(javax.xml.stream.XMLStreamReader sr) throws XmlException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( sr, Highlight.type, null );
          }
        
        public static Highlight parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws XmlException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( sr, Highlight.type, options );
          }
        
        /**
         * Builds the Highlight from an existing DOM node instead of text, and still declares
         * XmlException for content the loader cannot map to this type.
         */
        public static Highlight parse(org.w3c.dom.Node node) throws XmlException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( node, Highlight.type, null );
          }
        
        public static Highlight parse(org.w3c.dom.Node node, XmlOptions options) throws XmlException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( node, Highlight.type, options );
          }
        
        /**
         * Uses the older XmlBeans stream API, which adds XMLStreamException to the declared
         * failures.
         */
        public static Highlight parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( xis, Highlight.type, null );
          }
        
        public static Highlight parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (Highlight) XmlBeans.getContextTypeLoader().parse( xis, Highlight.type, options );
          }
        
        /**
         * Returns a wrapping stream rather than a Highlight; validation against this type happens
         * as the caller reads events from it, so errors show up during reading and not at this
         * call.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, Highlight.type, null );
          }
        
        /**
         * Same wrapper, with caller-supplied options passed through to the loader.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, Highlight.type, options );
          }
        
        private Factory() { } // No instance of this class allowed
    }
}
