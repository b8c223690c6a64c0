/*
 * Holds an ordered, repeatable list of DataItem elements; AlertDataType uses this type for its
 * customData element. Items can be read as a List, as an array or one by index. They can be
 * changed by replacing all of them, setting one, inserting or appending a new empty item, or
 * removing one by index. All index-based calls share one zero-based order, so each insert or
 * remove shifts the indexes of the items after it. The Factory creates or parses a standalone list
 * through the XmlBeans context type loader, using the type handle resolved from this interface's
 * class loader.
 */
package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * A list of "dataItem" elements.
 */
public interface Data extends org.apache.xmlbeans.XmlObject
{
    /**
     * Resolved when the interface is first initialized and shared by every Factory method. It
     * names the same compiled type system as AlertDocument and DataItem, so all three must come
     * from one schema build.
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
            org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(Data.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67")
            .resolveHandle("data7e42type");

    /**
     * Gets a List of "dataItem" elements
     */
    java.util.List<com.ralnoro.finance.fraud.engine.util.xams.DataItem> getDataItemList();

    /**
     * Gets array of all "dataItem" elements
     */
    com.ralnoro.finance.fraud.engine.util.xams.DataItem[] getDataItemArray();

    /**
     * Gets ith "dataItem" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.DataItem getDataItemArray(int i);

    /**
     * Returns number of "dataItem" element
     */
    int sizeOfDataItemArray();

    /**
     * Sets array of all "dataItem" element
     */
    void setDataItemArray(com.ralnoro.finance.fraud.engine.util.xams.DataItem[] dataItemArray);

    /**
     * Sets ith "dataItem" element
     */
    void setDataItemArray(int i, com.ralnoro.finance.fraud.engine.util.xams.DataItem dataItem);

    /**
     * Inserts and returns a new empty value (as xml) as the ith "dataItem" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.DataItem insertNewDataItem(int i);

    /**
     * Appends and returns a new empty value (as xml) as the last "dataItem" element
     */
    com.ralnoro.finance.fraud.engine.util.xams.DataItem addNewDataItem();

    /**
     * Removes the ith "dataItem" element
     */
    void removeDataItem(int i);

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        /**
         * Returns a list with zero items: sizeOfDataItemArray is 0 and any index is out of range.
         * Example: call addNewDataItem twice to get items A and B, then insertNewDataItem(1); the
         * order becomes A, new, B, and B has moved from index 1 to index 2.
         */
        public static Data newInstance()
        {
            // The instance comes from the thread's context type loader, not the class loader that
            // resolved type, so both must see the same compiled schema.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( Data.type,null);
        }

        /**
         * Same as the no-argument form, with the given XmlOptions applied at creation. The other
         * overload passes null, which means default options.
         */
        public static Data newInstance( org.apache.xmlbeans.XmlOptions options )
        {
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( Data.type,options);
        }

        /** @param xmlAsString the string value to parse */
        public static Data parse( java.lang.String xmlAsString ) throws org.apache.xmlbeans.XmlException {
            // Parses the whole string. Bad XML, or XML that cannot be read as this type, raises
            // XmlException. The items are not checked against the schema until validate is called
            // on the result.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString,Data.type,null);
        }

        public static Data parse( java.lang.String xmlAsString,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
            // A parsed list stands alone and belongs to no alert. To attach it, pass it to
            // AlertDataType.setCustomData.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString,Data.type,options);
        }

        /** @param file the file from which to load an xml document */
        public static Data parse( java.io.File file ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Reads and parses the whole file. IOException reports read failures and XmlException
            // reports bad XML.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file,Data.type,null);
        }

        public static Data parse( java.io.File file,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file,Data.type,options);
        }

        public static Data parse( java.net.URL u ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // The loader opens and reads the URL itself, so network or access errors surface as
            // IOException.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u,Data.type,null);
        }

        public static Data parse( java.net.URL u,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u,Data.type,options);
        }

        public static Data parse( java.io.InputStream is ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Takes raw bytes and lets the parser work out the character encoding from the XML
            // itself.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is,Data.type,null);
        }

        public static Data parse( java.io.InputStream is,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is,Data.type,options);
        }

        public static Data parse( java.io.Reader r ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            // Takes characters that the Reader has already decoded, unlike the byte-based
            // InputStream form.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r,Data.type,null);
        }

        public static Data parse( java.io.Reader r,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r,Data.type,options);
        }

        public static Data parse( javax.xml.stream.XMLStreamReader sr ) throws org.apache.xmlbeans.XmlException {
            // Reads from a standard StAX reader. Only XmlException is declared, so reader errors
            // surface through it.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr,Data.type,null);
        }

        public static Data parse( javax.xml.stream.XMLStreamReader sr,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr,Data.type,options);
        }

        public static Data parse( org.w3c.dom.Node node ) throws org.apache.xmlbeans.XmlException {
            // Builds the list from a DOM node already in memory, with no text to parse.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node,Data.type,null);
        }

        public static Data parse( org.w3c.dom.Node node,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node,Data.type,options);
        }

        public static Data parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            // Uses the XmlBeans stream interface, whose read errors arrive as XMLStreamException.
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis,Data.type,null);
        }

        public static Data parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (Data)org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis,Data.type,options);
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            // Builds no list. It returns a stream that checks the events of xis against this type
            // as they are read.
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().
                    newValidatingXMLInputStream( xis, Data.type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(
                org.apache.xmlbeans.xml.stream.XMLInputStream xis,
                org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().
                    newValidatingXMLInputStream( xis, Data.type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
