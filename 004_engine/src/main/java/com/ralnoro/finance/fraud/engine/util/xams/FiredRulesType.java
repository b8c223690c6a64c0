package com.ralnoro.finance.fraud.engine.util.xams;

import java.io.File;
import java.io.IOException;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlInt;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;

/**
 * An XML schema type.
 */
public interface FiredRulesType extends XmlObject
{
    /**
     * Resolved once, when this interface is first initialized, from the compiled schema type
     * system found through this interface's own class loader. If that loader cannot see the
     * schema, the lookup fails at that point and the interface cannot be used. The handle string
     * must match an entry in that type system. The indexed "rule" accessors below take positions
     * from 0 to sizeOfRuleArray() minus one.
     */
    public static final SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(FiredRulesType.class.getClassLoader(),
                                              "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("firedrulestype929btype");

    /**
     * Gets a List of "rule" elements
     */
    java.util.List<Rule> getRuleList();

    /**
     * Gets array of all "rule" elements
     */
    Rule[] getRuleArray();

    /**
     * Gets ith "rule" element
     */
    Rule getRuleArray(int i);

    /**
     * Returns number of "rule" element
     */
    int sizeOfRuleArray();

    /**
     * Sets array of all "rule" element
     */
    void setRuleArray(Rule[] ruleArray);

    /**
     * Sets ith "rule" element
     */
    void setRuleArray(int i, Rule rule);

    /**
     * Inserts and returns a new empty value (as xml) as the ith "rule" element
     */
    Rule insertNewRule(int i);

    /**
     * Appends and returns a new empty value (as xml) as the last "rule" element
     */
    Rule addNewRule();

    /**
     * Removes the ith "rule" element
     */
    void removeRule(int i);

    /**
     * An XML schema type.
     */
    public interface Rule extends XmlObject
    {
        /**
         * Uses the same type system name as FiredRulesType.type, so both resolve from one compiled
         * schema, and changing one without the other would split them. Only id lacks isSet and
         * unset, so every rule is expected to carry an id. Version, name, reason, values and
         * highlights are optional and can be tested and removed one by one.
         */
        public static final SchemaType type = (SchemaType)
                XmlBeans.typeSystemForClassLoader(Rule.class.getClassLoader(),
                                                  "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67").resolveHandle("rulef803elemtype");

        /**
         * Gets the "id" element
         */
        int getId();

        /**
         * Gets (as xml) the "id" element
         */
        XmlInt xgetId();

        /**
         * Sets the "id" element
         */
        void setId(int id);

        /**
         * Sets (as xml) the "id" element
         */
        void xsetId(XmlInt id);

        /**
         * Gets the "version" element
         */
        int getVersion();

        /**
         * Gets (as xml) the "version" element
         */
        XmlInt xgetVersion();

        /**
         * True if has "version" element
         */
        boolean isSetVersion();

        /**
         * Sets the "version" element
         */
        void setVersion(int version);

        /**
         * Sets (as xml) the "version" element
         */
        void xsetVersion(XmlInt version);

        /**
         * Unsets the "version" element
         */
        void unsetVersion();

        /**
         * Gets the "name" element
         */
        String getName();

        /**
         * Gets (as xml) the "name" element
         */
        String100 xgetName();

        /**
         * True if has "name" element
         */
        boolean isSetName();

        /**
         * Sets the "name" element
         */
        void setName(String name);

        /**
         * Sets (as xml) the "name" element
         */
        void xsetName(String100 name);

        /**
         * Unsets the "name" element
         */
        void unsetName();

        /**
         * Gets the "reason" element
         */
        String getReason();

        /**
         * Gets (as xml) the "reason" element
         */
        String255 xgetReason();

        /**
         * True if has "reason" element
         */
        boolean isSetReason();

        /**
         * Sets the "reason" element
         */
        void setReason(String reason);

        /**
         * Sets (as xml) the "reason" element
         */
        void xsetReason(String255 reason);

        /**
         * Unsets the "reason" element
         */
        void unsetReason();

        /**
         * Gets the "values" element
         */
        Values getValues();

        /**
         * True if has "values" element
         */
        boolean isSetValues();

        /**
         * Sets the "values" element
         */
        void setValues(Values values);

        /**
         * Appends and returns a new empty "values" element
         */
        Values addNewValues();

        /**
         * Unsets the "values" element
         */
        void unsetValues();

        /**
         * Gets the "highlights" element
         */
        Highlights getHighlights();

        /**
         * True if has "highlights" element
         */
        boolean isSetHighlights();

        /**
         * Sets the "highlights" element
         */
        void setHighlights(Highlights highlights);

        /**
         * Appends and returns a new empty "highlights" element
         */
        Highlights addNewHighlights();

        /**
         * Unsets the "highlights" element
         */
        void unsetHighlights();

        /**
         * A factory class with static methods for creating instances
         * of this type.
         */

        public static final class Factory
        {
            public static Rule newInstance()
            {
                // Creates an empty rule that belongs to no parent. This factory has no parse
                // methods, so rules are read only by parsing the enclosing FiredRulesType. To
                // create a rule already in place under a parent, use addNewRule or insertNewRule
                // there.
                return (Rule) XmlBeans.getContextTypeLoader().newInstance(Rule.type, null);
            }

            public static Rule newInstance(XmlOptions options)
            {
                // Same as the form above, with caller options. That form passes null, so null here
                // gives the default behaviour.
                return (Rule) XmlBeans.getContextTypeLoader().newInstance(Rule.type, options);
            }

            private Factory() { } // No instance of this class allowed
        }
    }

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        public static FiredRulesType newInstance()
        {
            // Uses the context type loader rather than the class loader that resolved type. Where
            // the two loaders differ, both must reach the same schema.
            return (FiredRulesType) XmlBeans.getContextTypeLoader().newInstance(FiredRulesType.type, null);
        }

        public static FiredRulesType newInstance(XmlOptions options)
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().newInstance(FiredRulesType.type, options);
        }

        /** @param xmlAsString the string value to parse */

        public static FiredRulesType parse(String xmlAsString) throws XmlException
        {
            // The whole string is read as one XML document of this type. Malformed XML throws
            // XmlException.
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(xmlAsString, FiredRulesType.type, null);
        }

        public static FiredRulesType parse(String xmlAsString, XmlOptions options)
                throws XmlException
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(xmlAsString, FiredRulesType.type, options);
        }

        /** @param file the file from which to load an xml document */

        public static FiredRulesType parse(File file)
                throws XmlException, IOException
        {
            // IOException reports a failure to read the file. XmlException reports a failure in
            // the XML itself.
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(file, FiredRulesType.type, null);
        }

        public static FiredRulesType parse(File file, XmlOptions options)
                throws XmlException, IOException
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(file, FiredRulesType.type, options);
        }

        /** @param u the url from which to load an xml document */

        public static FiredRulesType parse(java.net.URL u)
                throws XmlException, IOException
        {
            // The URL is opened and read here, so network or access failures surface as
            // IOException.
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(u, FiredRulesType.type, null);
        }

        public static FiredRulesType parse(java.net.URL u, XmlOptions options)
                throws XmlException, IOException
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(u, FiredRulesType.type, options);
        }

        /** @param is the inputstream to use */

        public static FiredRulesType parse(java.io.InputStream is)
                throws XmlException, IOException
        {
            // The parser decodes the raw bytes, so the character encoding comes from the document
            // itself.
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(is, FiredRulesType.type, null);
        }

        public static FiredRulesType parse(java.io.InputStream is, XmlOptions options)
                throws XmlException, IOException
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(is, FiredRulesType.type, options);
        }

        /** @param r a character reader to use */

        public static FiredRulesType parse(java.io.Reader r)
                throws XmlException, IOException
        {
            // A Reader already supplies decoded characters, so any encoding named in the XML
            // declaration has no effect here.
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(r, FiredRulesType.type, null);
        }

        public static FiredRulesType parse(java.io.Reader r, XmlOptions options)
                throws XmlException, IOException
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(r, FiredRulesType.type, options);
        }

        /** @param sr an xml stream reader to use */

        public static FiredRulesType parse(javax.xml.stream.XMLStreamReader sr)
                throws XmlException
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(sr, FiredRulesType.type, null);
        }

        public static FiredRulesType parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options)
                throws XmlException
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(sr, FiredRulesType.type, options);
        }

        /** @param n a Node to use as the source of the stream */

        public static FiredRulesType parse(org.w3c.dom.Node n)
                throws XmlException
        {
            // The DOM node is used as the source, so the node must hold content of this type.
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(n, FiredRulesType.type, null);
        }

        public static FiredRulesType parse(org.w3c.dom.Node n, XmlOptions options)
                throws XmlException
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(n, FiredRulesType.type, options);
        }

        public static FiredRulesType parse(XMLInputStream xis)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            // XMLInputStream is the older XmlBeans stream interface, separate from the
            // javax.xml.stream reader above. It adds XMLStreamException to the possible failures.
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(xis, FiredRulesType.type, null);
        }

        public static FiredRulesType parse(XMLInputStream xis, XmlOptions options)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse(xis, FiredRulesType.type, options);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            // Returns a wrapped stream whose events are checked against this type as they are
            // read. No document is built.
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, FiredRulesType.type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
                throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException
        {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, FiredRulesType.type, options);
        }

        private Factory() { } // No instance of this class allowed
    }
}
