package com.ralnoro.finance.fraud.engine.util.xams;

import java.io.File;
import java.io.IOException;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;

/**
 * An XML schema type.
 */
public interface Highlight extends XmlObject
{
    /**
     * The "ids" element has no isSet or unset, so every highlight is expected to carry one. The
     * "links" element is optional: isSetLinks tests for it and unsetLinks removes it. addNewIds
     * and addNewLinks create the child in place and return it to be filled.
     */
    public static final SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(Highlight.class.getClassLoader(),
                                              "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("highlightdedatype");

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
        public static Highlight newInstance()
        {
            // A new highlight has no "ids" child yet. Call addNewIds or setIds before the content
            // satisfies the required element.
            return (Highlight) XmlBeans.getContextTypeLoader().newInstance(Highlight.type, null);
        }

        public static Highlight newInstance(XmlOptions options)
        {
            return (Highlight) XmlBeans.getContextTypeLoader().newInstance(Highlight.type, options);
        }

        /** @param xmlAsString the string value to parse */

        public static Highlight parse(String xmlAsString) throws XmlException
        {
            // The string is read as a single XML document of this type. Malformed XML throws
            // XmlException.
            return (Highlight) XmlBeans.getContextTypeLoader().parse(xmlAsString, Highlight.type, null);
        }

        public static Highlight parse(String xmlAsString, XmlOptions options)
                throws XmlException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(xmlAsString, Highlight.type, options);
        }

        /** @param file the file from which to load an xml document */

        public static Highlight parse(File file)
                throws XmlException, IOException
        {
            // IOException reports a failure to read the file. XmlException reports a failure in
            // the XML itself.
            return (Highlight) XmlBeans.getContextTypeLoader().parse(file, Highlight.type, null);
        }

        public static Highlight parse(File file, XmlOptions options)
                throws XmlException, IOException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(file, Highlight.type, options);
        }

        /** @param u the url from which to load an xml document */

        public static Highlight parse(java.net.URL u)
                throws XmlException, IOException
        {
            // The URL is opened and read here, so access failures surface as IOException.
            return (Highlight) XmlBeans.getContextTypeLoader().parse(u, Highlight.type, null);
        }

        public static Highlight parse(java.net.URL u, XmlOptions options)
                throws XmlException, IOException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(u, Highlight.type, options);
        }

        /** @param is the inputstream to use */

        public static Highlight parse(java.io.InputStream is)
                throws XmlException, IOException
        {
            // The parser decodes the raw bytes, so the encoding comes from the document.
            return (Highlight) XmlBeans.getContextTypeLoader().parse(is, Highlight.type, null);
        }

        public static Highlight parse(java.io.InputStream is, XmlOptions options)
                throws XmlException, IOException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(is, Highlight.type, options);
        }

        /** @param r a character reader to use */

        public static Highlight parse(java.io.Reader r)
                throws XmlException, IOException
        {
            // A Reader supplies decoded characters, so any encoding in the XML declaration is not
            // used.
            return (Highlight) XmlBeans.getContextTypeLoader().parse(r, Highlight.type, null);
        }

        public static Highlight parse(java.io.Reader r, XmlOptions options)
                throws XmlException, IOException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(r, Highlight.type, options);
        }

        /** @param sr an xml stream reader to use */

        public static Highlight parse(javax.xml.stream.XMLStreamReader sr)
                throws XmlException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(sr, Highlight.type, null);
        }

        public static Highlight parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options)
                throws XmlException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(sr, Highlight.type, options);
        }

        /** @param n a Node to use as the source of the stream */

        public static Highlight parse(org.w3c.dom.Node n)
                throws XmlException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(n, Highlight.type, null);
        }

        public static Highlight parse(org.w3c.dom.Node n, XmlOptions options)
                throws XmlException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(n, Highlight.type, options);
        }

        public static Highlight parse(XMLInputStream xis)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            // This overload takes the older XmlBeans stream interface and can also throw
            // XMLStreamException.
            return (Highlight) XmlBeans.getContextTypeLoader().parse(xis, Highlight.type, null);
        }

        public static Highlight parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return (Highlight) XmlBeans.getContextTypeLoader().parse(xis, Highlight.type, options);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            // Wraps the stream so its events are checked against this type while they are read. No
            // object is built.
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, Highlight.type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, Highlight.type, options);
        }

        private Factory() { } // No instance of this class allowed
    }
}
