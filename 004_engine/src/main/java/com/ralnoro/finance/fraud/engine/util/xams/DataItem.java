/*
 * Represents one name/value pair of strings. Each string can be read and written either as a plain
 * Java String or through an XmlString view. Data keeps these items as its ordered dataItem
 * elements, and an item can also be created in place with Data.addNewDataItem or
 * Data.insertNewDataItem. The plain accessors convert to and from text, while the x accessors work
 * on the XmlString object itself. The Factory creates or parses a standalone item through the
 * XmlBeans context type loader, using the type handle resolved when this interface is first
 * initialized.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * A single name/value data item.
 */
public interface DataItem extends org.apache.xmlbeans.XmlObject
{
    /**
     * Resolved once from the same compiled type system as Data and AlertDocument, through this
     * interface's class loader. If that type system is missing there, initialization fails and the
     * Factory cannot be used.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
            org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(DataItem.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67")
            .resolveHandle("dataiteme935type");

    /**
     * Gets the "name" value
     */
    String getName();

    /**
     * Gets (as xml) the "name" value
     */
    org.apache.xmlbeans.XmlString xgetName();

    /**
     * Sets the "name" value
     */
    void setName(String name);

    /**
     * Sets (as xml) the "name" value
     */
    void xsetName(org.apache.xmlbeans.XmlString name);

    /**
     * Gets the "value" value
     */
    String getValue();

    /**
     * Gets (as xml) the "value" value
     */
    org.apache.xmlbeans.XmlString xgetValue();

    /**
     * Sets the "value" value
     */
    void setValue(String value);

    /**
     * Sets (as xml) the "value" value
     */
    void xsetValue(org.apache.xmlbeans.XmlString value);

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        public static DataItem newInstance()
        {
            // Returns an item with neither name nor value set. Fill both, then place the item in a
            // list with Data.setDataItemArray(i, item).
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( DataItem.type,null);
        }

        public static DataItem newInstance( org.apache.xmlbeans.XmlOptions options )
        {
            // Same as the no-argument form, with the given XmlOptions applied at creation. The
            // overload above passes null, which means default options.
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( DataItem.type,options);
        }

        /** @param xmlAsString the string value to parse */
        public static DataItem parse( java.lang.String xmlAsString ) throws org.apache.xmlbeans.XmlException
        {
            // Parses the whole string. Malformed XML, or XML that cannot be read as this type,
            // raises XmlException. Name and value are not checked against the schema until
            // validate is called on the result.
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString,DataItem.type,
                    null);
        }

        public static DataItem parse( java.lang.String xmlAsString,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException
        {
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString,DataItem.type,
                    options);
        }

        /** @param file the file from which to load an xml document */
        public static DataItem parse( java.io.File file ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            // Reads and parses the whole file. Read failures raise IOException and bad XML raises
            // XmlException.
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file,DataItem.type,null);
        }

        public static DataItem parse( java.io.File file,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file,DataItem.type,options);
        }

        public static DataItem parse( java.net.URL u ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            // The loader opens and reads the URL itself, so network or access failures surface as
            // IOException.
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u,DataItem.type,null);
        }

        public static DataItem parse( java.net.URL u,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u,DataItem.type,options);
        }

        public static DataItem parse( java.io.InputStream is ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            // Takes raw bytes, so the parser decides the character encoding from the XML itself.
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is,DataItem.type,null);
        }

        public static DataItem parse( java.io.InputStream is,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is,DataItem.type,options);
        }

        public static DataItem parse( java.io.Reader r ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            // Takes characters that the Reader has already decoded, unlike the InputStream form.
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r,DataItem.type,null);
        }

        public static DataItem parse( java.io.Reader r,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException
        {
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r,DataItem.type,options);
        }

        public static DataItem parse( javax.xml.stream.XMLStreamReader sr ) throws org.apache.xmlbeans.XmlException
        {
            // Reads from a standard StAX reader. Only XmlException is declared, so reader errors
            // surface through it.
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr,DataItem.type,null);
        }

        public static DataItem parse( javax.xml.stream.XMLStreamReader sr,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException
        {
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr,DataItem.type,options);
        }

        public static DataItem parse( org.w3c.dom.Node node ) throws org.apache.xmlbeans.XmlException
        {
            // Builds the item from a DOM node already in memory, with no text to parse.
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node,DataItem.type,null);
        }

        public static DataItem parse( org.w3c.dom.Node node,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException
        {
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node,DataItem.type,options);
        }

        public static DataItem parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            // Reads through the XmlBeans stream interface, whose read errors arrive as
            // XMLStreamException rather than IOException.
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis,DataItem.type,null);
        }

        public static DataItem parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return (DataItem)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis,DataItem.type,options);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            // Builds no item. It returns a stream that checks the events of xis against this type
            // as they pass through.
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().
                    newValidatingXMLInputStream( xis, DataItem.type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(
                org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            // Same as the overload above, with the given XmlOptions passed to the loader.
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().
                    newValidatingXMLInputStream( xis, DataItem.type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
