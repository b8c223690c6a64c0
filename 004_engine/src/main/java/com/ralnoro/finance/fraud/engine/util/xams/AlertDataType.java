package com.ralnoro.finance.fraud.engine.util.xams;

/**
 * XmlBeans type for the alert data.
 */
public interface AlertDataType extends org.apache.xmlbeans.XmlObject
{
    /**
     * Resolved once, when the interface is first initialized, from the schema type system found
     * through this interface's own class loader, so the schema must be packaged with these
     * classes. AlertDocument, Data and DataItem name the same type system, so all four must come
     * from one schema build. If the type system or the handle cannot be resolved, the failure
     * shows up as an initialization error of this interface at its first use, not as an exception
     * at a call site. The plain set methods do not check the facets of String1, String34 and the
     * other restricted types; a value that breaks them is found only by validate().
     */
    public static final org.apache.xmlbeans.SchemaType type = (org.apache.xmlbeans.SchemaType)
            org.apache.xmlbeans.XmlBeans.typeSystemForClassLoader(AlertDataType.class.getClassLoader(),
            "schemaorg_apache_xmlbeans.system.s595663F637C34A5E8664BBDE82CA1C67")
            .resolveHandle("alertdatatypea326type");

    /**
     * Gets the "type" value
     */
    String getType();

    /**
     * Gets (as xml) the "type" value
     */
    String1 xgetType();

    /**
     * Sets the "type" value
     */
    void setType(String type);

    /**
     * Sets (as xml) the "type" value
     */
    void xsetType(String1 type);

    /**
     * Gets the "entityID" value
     */
    String getEntityID();

    /**
     * Gets (as xml) the "entityID" value
     */
    String100 xgetEntityID();

    /**
     * Sets the "entityID" value
     */
    void setEntityID(String entityID);

    /**
     * Sets (as xml) the "entityID" value
     */
    void xsetEntityID(String100 entityID);

    /**
     * Gets the "acctNumber" value
     */
    String getAcctNumber();

    /**
     * Gets (as xml) the "acctNumber" value
     */
    String34 xgetAcctNumber();

    /**
     * True if has "acctNumber" value
     */
    boolean isSetAcctNumber();

    /**
     * Sets the "acctNumber" value
     */
    void setAcctNumber(String acctNumber);

    /**
     * Sets (as xml) the "acctNumber" value
     */
    void xsetAcctNumber(String34 acctNumber);

    /**
     * Unsets the "acctNumber" value
     */
    void unsetAcctNumber();

    /**
     * Gets the "custNumber" value
     */
    String getCustNumber();

    /**
     * Gets (as xml) the "custNumber" value
     */
    String34 xgetCustNumber();

    /**
     * Sets the "custNumber" value
     */
    void setCustNumber(String custNumber);

    /**
     * Sets (as xml) the "custNumber" value
     */
    void xsetCustNumber(String34 custNumber);

    /**
     * Gets the "multiOrg" value
     */
    String getMultiOrg();

    /**
     * Gets (as xml) the "multiOrg" value
     */
    String16 xgetMultiOrg();

    /**
     * Sets the "multiOrg" value
     */
    void setMultiOrg(String multiOrg);

    /**
     * Sets (as xml) the "multiOrg" value
     */
    void xsetMultiOrg(String16 multiOrg);

    /**
     * Gets the "createTimestamp" value
     */
    java.util.Calendar getCreateTimestamp();

    /**
     * Gets (as xml) the "createTimestamp" value
     */
    org.apache.xmlbeans.XmlDateTime xgetCreateTimestamp();

    /**
     * Sets the "createTimestamp" value
     */
    void setCreateTimestamp(java.util.Calendar createTimestamp);

    /**
     * Sets (as xml) the "createTimestamp" value
     */
    void xsetCreateTimestamp(org.apache.xmlbeans.XmlDateTime createTimestamp);

    /**
     * Gets the "transactionID" value
     */
    long getTransactionID();

    /**
     * Gets (as xml) the "transactionID" value
     */
    TransactionId xgetTransactionID();

    /**
     * Sets the "transactionID" value
     */
    void setTransactionID(long transactionID);

    /**
     * Sets (as xml) the "transactionID" value
     */
    void xsetTransactionID(TransactionId transactionID);

    /**
     * Gets the "accountType" value
     */
    String getAccountType();

    /**
     * Gets (as xml) the "accountType" value
     */
    String2 xgetAccountType();

    /**
     * Sets the "accountType" value
     */
    void setAccountType(String accountType);

    /**
     * Sets (as xml) the "accountType" value
     */
    void xsetAccountType(String2 accountType);

    /**
     * Gets the "activityType" value
     */
    String getActivityType();

    /**
     * Gets (as xml) the "activityType" value
     */
    String2 xgetActivityType();

    /**
     * Sets the "activityType" value
     */
    void setActivityType(String activityType);

    /**
     * Sets (as xml) the "activityType" value
     */
    void xsetActivityType(String2 activityType);

    /**
     * Gets the "tableName" value
     */
    String getTableName();

    /**
     * Gets (as xml) the "tableName" value
     */
    String8 xgetTableName();

    /**
     * Sets the "tableName" value
     */
    void setTableName(String tableName);

    /**
     * Sets (as xml) the "tableName" value
     */
    void xsetTableName(String8 tableName);

    /**
     * Gets the "timestamp" value
     */
    java.util.Calendar getTimestamp();

    /**
     * Gets (as xml) the "timestamp" value
     */
    org.apache.xmlbeans.XmlDateTime xgetTimestamp();

    /**
     * Sets the "timestamp" value
     */
    void setTimestamp(java.util.Calendar timestamp);

    /**
     * Sets (as xml) the "timestamp" value
     */
    void xsetTimestamp(org.apache.xmlbeans.XmlDateTime timestamp);

    /**
     * Gets the "amount" value
     */
    double getAmount();

    /**
     * Gets (as xml) the "amount" value
     */
    org.apache.xmlbeans.XmlDouble xgetAmount();

    /**
     * True if has "amount" value
     */
    boolean isSetAmount();

    /**
     * Sets the "amount" value
     */
    void setAmount(double amount);

    /**
     * Sets (as xml) the "amount" value
     */
    void xsetAmount(org.apache.xmlbeans.XmlDouble amount);

    /**
     * Unsets the "amount" value
     */
    void unsetAmount();

    /**
     * Gets the "fraudScore" value
     */
    int getFraudScore();

    /**
     * Gets (as xml) the "fraudScore" value
     */
    com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType xgetFraudScore();

    /**
     * Sets the "fraudScore" value
     */
    void setFraudScore(int fraudScore);

    /**
     * Sets (as xml) the "fraudScore" value
     */
    void xsetFraudScore(com.ralnoro.finance.fraud.engine.util.xams.FraudScoreType fraudScore);

    /**
     * Gets the "firedRules" element
     */
    FiredRulesType getFiredRules();

    /**
     * Sets the "firedRules" element
     */
    void setFiredRules(FiredRulesType firedRules);

    /**
     * Appends and returns a new empty "firedRules" element
     */
    FiredRulesType addNewFiredRules();

    /**
     * Gets the "customData" element
     */
    Data getCustomData();

    /**
     * True if has "customData" element
     */
    boolean isSetCustomData();

    /**
     * Sets the "customData" element
     */
    void setCustomData(Data customData);

    /**
     * Appends and returns a new empty "customData" element
     */
    Data addNewCustomData();

    /**
     * Unsets the "customData" element
     */
    void unsetCustomData();

    /**
     * A factory class with static methods for creating instances
     * of this type.
     */

    public static final class Factory
    {
        /**
         * Creates an empty alert with no child elements. Only acctNumber, amount and customData
         * have isSet and unset methods, so the other fields cannot be removed once set, and the
         * alert is not complete until each of them has a value. The numeric getters return
         * primitives, so an absent amount and an amount of 0 look the same. isSetAmount is the
         * only way to tell them apart; fraudScore and transactionID have no such check.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType newInstance() {
          // getContextTypeLoader looks types up through the calling thread's context class loader,
          // while type was resolved through this interface's loader. The cast holds only when both
          // reach the same classes.
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        /**
         * Null options, as in the overload above, means library defaults. The options given here
         * apply only to this new instance.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType newInstance( org.apache.xmlbeans.XmlOptions options ) {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newInstance( com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        /** @param xmlAsString the string value to parse */
        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.lang.String xmlAsString ) throws org.apache.xmlbeans.XmlException {
          // Throws XmlException for malformed XML or content that cannot be read as this type.
          // Parsing does not run full schema validation. Call validate() on the result before
          // relying on required fields being present or on the restricted field types.
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.lang.String xmlAsString, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xmlAsString, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        /** @param file the file from which to load an xml document */
        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.io.File file ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          // File and URL sources are opened and read by the loader itself. IOException reports a
          // failure to reach or read them, and XmlException reports bad content.
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.io.File file, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( file, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.net.URL u ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.net.URL u, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( u, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        /**
         * The parser takes the character encoding from the byte order mark or the XML declaration
         * of these bytes.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.io.InputStream is ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.io.InputStream is, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( is, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        /**
         * A Reader supplies characters that are already decoded, so an encoding named in the XML
         * declaration does not drive decoding here.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.io.Reader r ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( java.io.Reader r, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, java.io.IOException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( r, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        /**
         * The stream reader or DOM node has already done its own I/O, so these overloads throw
         * only XmlException.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( javax.xml.stream.XMLStreamReader sr ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( javax.xml.stream.XMLStreamReader sr, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( sr, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( org.w3c.dom.Node node ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( org.w3c.dom.Node node, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( node, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        /**
         * XMLStreamException comes from the underlying stream; XmlException comes from content
         * that is not this type.
         */
        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        public static com.ralnoro.finance.fraud.engine.util.xams.AlertDataType parse( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return (com.ralnoro.finance.fraud.engine.util.xams.AlertDataType) org.apache.xmlbeans.XmlBeans.getContextTypeLoader().parse( xis, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        /**
         * Returns a wrapper that checks events against this type while the caller reads from it.
         * Invalid content is reported during those reads.
         */
        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, null );
        }

        public static org.apache.xmlbeans.xml.stream.XMLInputStream newValidatingXMLInputStream( org.apache.xmlbeans.xml.stream.XMLInputStream xis, org.apache.xmlbeans.XmlOptions options ) throws org.apache.xmlbeans.XmlException, org.apache.xmlbeans.xml.stream.XMLStreamException {
          return org.apache.xmlbeans.XmlBeans.getContextTypeLoader().newValidatingXMLInputStream( xis, com.ralnoro.finance.fraud.engine.util.xams.AlertDataType.type, options );
        }

        private Factory() { } // No instance of this class allowed
    }
}
