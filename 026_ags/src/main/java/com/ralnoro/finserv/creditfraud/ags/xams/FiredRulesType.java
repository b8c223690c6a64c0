package com.ralnoro.finserv.creditfraud.ags.xams;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * An XML firedRulesType.
 *
 * This is a complex type.
 */
public interface FiredRulesType extends XmlObject
{
    /**
     * Resolved once, when this interface is first initialized, through its own class loader. The
     * schema resources named here must be visible to that loader. If they cannot be loaded,
     * initialization fails, and every later use of FiredRulesType fails with it.
     */
    public static final SchemaType type = (SchemaType)
        XmlBeans.typeSystemForClassLoader(FiredRulesType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2EC86BC0895DC23CBAA60BB6343BED92").resolveHandle("firedrulestype5a0ftype");
    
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
     * An XML rule.
     *
     * This is a complex type.
     */
    public interface Rule extends XmlObject
    {
        /**
         * Uses the same type system as the enclosing type, looked up by a different handle. Both
         * handle strings must match the compiled schema on the classpath, or initialization of
         * this interface fails.
         */
        public static final SchemaType type = (SchemaType)
            XmlBeans.typeSystemForClassLoader(Rule.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.s2EC86BC0895DC23CBAA60BB6343BED92").resolveHandle("rulef977elemtype");
        
        /**
         * Gets the "id" element
         */
        int getId();
        
        /**
         * Gets (as xml) the "id" element
         */
        org.apache.xmlbeans.XmlInt xgetId();
        
        /**
         * Sets the "id" element
         */
        void setId(int id);
        
        /**
         * Sets (as xml) the "id" element
         */
        void xsetId(org.apache.xmlbeans.XmlInt id);
        
        /**
         * Gets the "version" element
         */
        int getVersion();
        
        /**
         * Gets (as xml) the "version" element
         */
        org.apache.xmlbeans.XmlInt xgetVersion();
        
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
        void xsetVersion(org.apache.xmlbeans.XmlInt version);
        
        /**
         * Unsets the "version" element
         */
        void unsetVersion();
        
        /**
         * Gets the "name" element
         */
        java.lang.String getName();
        
        /**
         * Gets (as xml) the "name" element
         */
        com.ralnoro.finserv.creditfraud.ags.xams.String100 xgetName();
        
        /**
         * True if has "name" element
         */
        boolean isSetName();
        
        /**
         * Sets the "name" element
         */
        void setName(java.lang.String name);
        
        /**
         * Sets (as xml) the "name" element
         */
        void xsetName(com.ralnoro.finserv.creditfraud.ags.xams.String100 name);
        
        /**
         * Unsets the "name" element
         */
        void unsetName();
        
        /**
         * Gets the "reason" element
         */
        java.lang.String getReason();
        
        /**
         * Gets (as xml) the "reason" element
         */
        com.ralnoro.finserv.creditfraud.ags.xams.String255 xgetReason();
        
        /**
         * True if has "reason" element
         */
        boolean isSetReason();
        
        /**
         * Sets the "reason" element
         */
        void setReason(java.lang.String reason);
        
        /**
         * Sets (as xml) the "reason" element
         */
        void xsetReason(com.ralnoro.finserv.creditfraud.ags.xams.String255 reason);
        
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
            /**
             * Returns an empty rule with no parent. Id is the only element here without isSet or
             * unset, so it is required, and the new rule will not validate until setId is called.
             * Version, name, reason, values and highlights may stay absent. This factory has no
             * parse methods, so rules are read through the enclosing type's parse.
             */
            public static Rule newInstance() {
              return (Rule) XmlBeans.getContextTypeLoader().newInstance( Rule.type, null );
            }
            
            /**
             * Passes options straight to the loader. Passing null behaves like the no-argument
             * form, which passes null itself.
             */
            public static Rule newInstance(XmlOptions options) {
              return (Rule) XmlBeans.getContextTypeLoader().newInstance( Rule.type, options );
            }
            
            /**
             * Holds static methods only; the private constructor prevents instances.
             */
            private Factory() { } // No instance of this class allowed
        }
    }
    
    /**
     * A factory class with static methods for creating instances
     * of this type.
     */
    
    public static final class Factory
    {
        /**
         * Creates the object through the thread's context type loader, not the class loader used
         * to resolve type above. Where the two differ, as in some containers, the context loader
         * must also see these schema classes. The new object holds no rule elements, so
         * sizeOfRuleArray() returns 0.
         */
        public static FiredRulesType newInstance() {
          return (FiredRulesType) XmlBeans.getContextTypeLoader().newInstance( FiredRulesType.type, null );
        }
        
        public static FiredRulesType newInstance(XmlOptions options) {
          return (FiredRulesType) XmlBeans.getContextTypeLoader().newInstance( FiredRulesType.type, options );
        }
        
        
        /**
         * Parsing does not check the document against the schema. Call validate() on the result
         * before relying on its rules, for example that every rule carries an id.
         */
        public static FiredRulesType parse(java.lang.String xmlAsString) throws XmlException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( xmlAsString, FiredRulesType.type, null );
          }
        
        public static FiredRulesType parse(java.lang.String xmlAsString, XmlOptions options) throws XmlException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( xmlAsString, FiredRulesType.type, options );
          }
        
        /**
         * The File, URL, InputStream and Reader forms also throw IOException when the source
         * cannot be read. Malformed or mistyped XML still arrives as XmlException.
         */
        public static FiredRulesType parse(java.io.File file) throws XmlException, java.io.IOException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( file, FiredRulesType.type, null );
          }
        
        public static FiredRulesType parse(java.io.File file, XmlOptions options) throws XmlException, java.io.IOException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( file, FiredRulesType.type, options );
          }
        
        public static FiredRulesType parse(java.net.URL u) throws XmlException, java.io.IOException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( u, FiredRulesType.type, null );
          }
        
        public static FiredRulesType parse(java.net.URL u, XmlOptions options) throws XmlException, java.io.IOException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( u, FiredRulesType.type, options );
          }
        
        public static FiredRulesType parse(java.io.InputStream is) throws XmlException, java.io.IOException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( is, FiredRulesType.type, null );
          }
        
        public static FiredRulesType parse(java.io.InputStream is, XmlOptions options) throws XmlException, java.io.IOException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( is, FiredRulesType.type, options );
          }
        
        public static FiredRulesType parse(java.io.Reader r) throws XmlException, java.io.IOException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( r, FiredRulesType.type, null );
          }
        
        public static FiredRulesType parse(java.io.Reader r, XmlOptions options) throws XmlException, java.io.IOException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( r, FiredRulesType.type, options );
          }
        
        /**
         * Reads from a StAX reader the caller supplies. Only XmlException is declared here.
         */
        public static FiredRulesType parse(javax.xml.stream.XMLStreamReader sr) throws XmlException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( sr, FiredRulesType.type, null );
          }
        
        public static FiredRulesType parse(javax.xml.stream.XMLStreamReader sr, XmlOptions options) throws XmlException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( sr, FiredRulesType.type, options );
          }
        
        public static FiredRulesType parse(org.w3c.dom.Node node) throws XmlException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( node, FiredRulesType.type, null );
          }
        
        public static FiredRulesType parse(org.w3c.dom.Node node, XmlOptions options) throws XmlException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( node, FiredRulesType.type, options );
          }
        
        /**
         * Reads the library's own XMLInputStream rather than a StAX reader. It can also throw that
         * API's XMLStreamException.
         */
        public static FiredRulesType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( xis, FiredRulesType.type, null );
          }
        
        public static FiredRulesType parse(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return (FiredRulesType) XmlBeans.getContextTypeLoader().parse( xis, FiredRulesType.type, options );
          }
        
        /**
         * Wraps xis so that its events are checked against FiredRulesType as they are read. No
         * document object is built.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, FiredRulesType.type, null );
          }
        
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream(org.apache.xmlbeans.xml.stream.XMLInputStream xis, XmlOptions options) throws XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
            return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, FiredRulesType.type, options );
          }
        
        /**
         * Holds static methods only; the private constructor prevents instances.
         */
        private Factory() { } // No instance of this class allowed
    }
}
