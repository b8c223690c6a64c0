/*
 * Declares the XmlBeans binding for an id value, a simple type derived from String34, so an Id can
 * be used wherever a String34 is expected. The compiled schema type is reached in two ways, both
 * with the same handle. One is the SimpleTypeFactory field, bound through TypeSystemHolder. The
 * other is the type field, found through the class loader of Id. The nested Factory class builds
 * values only from the type field: directly from a Java object with newValue, or through the
 * context type loader for empty instances, for parsing and for validating streams.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.schema.SimpleTypeFactory;
import org.apache.xmlbeans.metadata.system.s595663F637C34A5E8664BBDE82CA1C67.TypeSystemHolder;

/**
 * Schema type for an id value, derived from String34.
 * Extends String34, so an Id is accepted wherever a String34 is. Used for each entry of Ids and
 * HighlightIds.
 */
public interface Id extends com.ralnoro.finance.fraud.engine.util.xams.String34
{
    /**
     * Binds a SimpleTypeFactory to the type system held by TypeSystemHolder, using the handle that
     * type also uses below. The field shares its name with the nested class. In an expression such
     * as Id.Factory.newValue(...), Java resolves the ambiguous name to this field before the type,
     * so the nested class is reached only where the name appears in a type position.
     */
    public static final SimpleTypeFactory<Id> Factory = new SimpleTypeFactory<Id>( TypeSystemHolder.typeSystem, "id5bb3type" );

    /**
     * Found through the class loader that loaded Id. Every method of the nested Factory reads this
     * field and never the SimpleTypeFactory field above.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
        org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(Id.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("id5bb3type");
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    public static final class Factory
    {
        /**
         * Unlike the other methods here, it asks the schema type itself for a value made from obj,
         * with no type loader and no XmlOptions involved. The result is cast to Id, so a returned
         * value of another class would fail with ClassCastException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id newValue(java.lang.Object obj) {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) type.newValue( obj ); }
        
        /**
         * Goes through the current thread's context type loader rather than type.newValue, which
         * yields an empty Id instance instead of one holding a given value.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id newInstance() {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, null );
        }
        
        /**
         * Same empty instance as above, with the caller's options passed on instead of null.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id newInstance(org.apache.xmlbeans.XmlOptions options) {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( type, options );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.lang.String xmlAsString) throws org.apache.xmlbeans.XmlException {
          // Expects XML text, not the bare id value. To wrap a plain Java string as an Id,
          // newValue is the method that takes the value directly.
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, null );
        }
        
        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          // The options argument can change parsing behaviour; the one-argument form passes null,
          // so the library defaults apply.
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, type, options );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.io.File file) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // Reading problems with the file surface as IOException, separately from XmlException
          // for content that does not parse as this type.
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, null );
        }
        
        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.io.File file, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // File parse with caller options instead of null.
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, type, options );
        }
        
        /**
         * Fetches and parses the URL's content, so the call lasts as long as that remote read
         * does.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.net.URL u) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, null );
        }
        
        /**
         * URL parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.net.URL u, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, type, options );
        }
        
        /**
         * Bytes are decoded by the XML parser, which works out the encoding from the document,
         * because no charset is supplied here.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.io.InputStream is) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, null );
        }
        
        /**
         * Stream parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.io.InputStream is, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, type, options );
        }
        
        /**
         * Characters arrive already decoded, so an encoding declaration in the XML does not affect
         * how they are read.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.io.Reader r) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, null );
        }
        
        /**
         * Reader parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(java.io.Reader r, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, type, options );
        }
        
        /**
         * Consumes StAX events from a reader the caller created; only XmlException is declared on
         * this path.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(javax.xml.stream.XMLStreamReader sr) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, null );
        }
        
        /**
         * StAX parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, type, options );
        }
        
        /**
         * Builds the Id from an existing DOM node, so no text decoding happens.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(org.w3c.dom.Node node) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, null );
        }
        
        /**
         * DOM parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, type, options );
        }
        
        /**
         * Uses the library's own XMLInputStream; its stream failures are declared as
         * XMLStreamException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, null );
        }
        
        /**
         * XMLInputStream parse with caller options.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.Id parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.Id) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, type, options );
        }
        
        /**
         * Returns a stream, not an Id. It wraps the input so that events are checked against type
         * while they are consumed.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, null );
        }
        
        /**
         * Validating wrapper with caller options.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, type, options );
        }
        
        /**
         * Private so that Factory stays a holder of static methods only.
         */
        private Factory() { } // No instance of this class allowed
    }
}
