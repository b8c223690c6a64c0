/*
 * Wraps a single alert element of type AlertDataType as a whole XML document, so an alert can be
 * built from nothing or read from text, files, URLs, streams, readers or DOM nodes. Each Factory
 * method hands the static type handle to the XmlBeans context type loader, which creates or parses
 * an instance of that schema type; the result is cast to this interface. To build one, call
 * Factory.newInstance, then addNewAlert, and fill the returned AlertDataType through its setters.
 * To read one, call a parse overload, then getAlert.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * A document containing one alert element.
 */
public interface AlertDocument extends org.apache.xmlbeans.XmlObject
{
    /**
     * Resolved once, when the interface is first initialized, through this interface's own class
     * loader and the named compiled type system. If that type system cannot be found there,
     * initialization fails and no Factory method can be used.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
            org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(AlertDocument.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67")
            .resolveHandle("alertfd12doctype");

    /**
     * Gets the "alert" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.AlertDataType getAlert();

    /**
     * Sets the "alert" element
     */
    void setAlert(AlertDataType alert);

    /**
     * Appends and returns a new empty "alert" element
     */
    AlertDataType addNewAlert();

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        /**
         * Returns a document that has no alert element yet, so getAlert gives null until
         * addNewAlert or setAlert is called.
         */
        public static AlertDocument newInstance()
        {
            // The instance comes from the current thread's context type loader, not from the class
            // loader that resolved type. Both loaders must be able to see the same compiled
            // schema.
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( AlertDocument.type,null);
        }

        /**
         * Works like the no-argument form, but applies the given XmlOptions when the instance is
         * created. The overload above passes null, which means default options.
         */
        public static AlertDocument newInstance( org.apache.xmlbeans.XmlOptions options )
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( AlertDocument.type,options);
        }

        /** @param xmlAsString the string value to parse */
        public static AlertDocument parse( java.lang.String xmlAsString ) throws org.apache.xmlbeans.XmlException
        {
            // Parses the whole string. Malformed XML, or a root element that is not this document
            // type, raises XmlException. Parsing does not check the alert's contents against the
            // schema; call validate on the result for that.
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString,AlertDocument.type,null);
        }

        public static AlertDocument parse( java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString,AlertDocument.type,options);
        }

        /** @param file the file from which to load an xml document */
        public static AlertDocument parse( java.io.File file ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            // Reads and parses the whole file. Read failures raise IOException and bad XML raises
            // XmlException.
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file,AlertDocument.type,null);
        }

        public static AlertDocument parse( java.io.File file,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file,AlertDocument.type,options);
        }

        /**
         * The loader opens and reads the URL itself, so network or access failures surface as
         * IOException.
         */
        public static AlertDocument parse( java.net.URL u ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u,AlertDocument.type,null);
        }

        public static AlertDocument parse( java.net.URL u,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u,AlertDocument.type,options);
        }

        /**
         * Takes raw bytes, so the parser decides the character encoding from the XML itself.
         */
        public static AlertDocument parse( java.io.InputStream is ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is,AlertDocument.type,null);
        }

        public static AlertDocument parse( java.io.InputStream is,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is,AlertDocument.type,
                    options);
        }

        /**
         * Takes characters that the Reader has already decoded, unlike the InputStream form, which
         * receives raw bytes.
         */
        public static AlertDocument parse( java.io.Reader r ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r,AlertDocument.type,null);
        }

        public static AlertDocument parse( java.io.Reader r,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r,AlertDocument.type,options);
        }

        public static AlertDocument parse( javax.xml.stream.XMLStreamReader sr ) throws org.apache.xmlbeans.XmlException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr,AlertDocument.type,null);
        }

        public static AlertDocument parse( javax.xml.stream.XMLStreamReader sr,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr,AlertDocument.type,
                    options);
        }

        /**
         * Builds the document from a DOM node that is already in memory, with no text to parse.
         */
        public static AlertDocument parse( org.w3c.dom.Node node ) throws org.apache.xmlbeans.XmlException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node,AlertDocument.type,
                    null);
        }

        public static AlertDocument parse( org.w3c.dom.Node node,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node,AlertDocument.type,
                    options);
        }

        /**
         * Reads through the XmlBeans stream interface, whose read errors arrive as
         * XMLStreamException rather than IOException.
         */
        public static AlertDocument parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis,AlertDocument.type,null);
        }

        public static AlertDocument parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return (AlertDocument)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis,AlertDocument.type,
                    options);
        }

        /**
         * Builds no document. It returns a stream that checks the events of xis against this
         * document type as they pass through.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().
                    newValidatingXMLInputStream( xis, AlertDocument.type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(
                org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().
                    newValidatingXMLInputStream( xis, AlertDocument.type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
