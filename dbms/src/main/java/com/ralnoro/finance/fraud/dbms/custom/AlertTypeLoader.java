package com.ralnoro.finance.fraud.dbms.custom;

import liquibase.change.core.LoadDataColumnConfig;
import liquibase.change.custom.CustomSqlChange;
import liquibase.exception.SetupException;
import liquibase.resource.ResourceAccessor;

/**
 * Loader for alert type rows. setColumnConfig expects headers already renamed by switchHeaders,
 * and switchValues turns the KEY_FIELD_ID and RULE_SEGMENT_ID values into subselects.
 */
public class AlertTypeLoader extends AbstractCustomLoadUpdate implements CustomSqlChange {

    /**
     * This field and ruleSegmentAcronym type the two columns whose values switchValues replaces
     * with subselects. Liquibase writes a computed value into the SQL as is, instead of quoting it
     * as a string.
     */
    private String keyField = "computed";
    private String alertType = "string";
    private String alertTypeDesc = "string";
    private String alertTypeLabel = "string";
    private String alertTypeName = "string";
    private String alertTypeShortName = "string";
    private String contactType = "string";
    private String localDemoAlertType = "string";
    private String ruleSegmentAcronym = "computed";
    private String tranViewAlertType = "string";
    private String createUser = "string";
    private String parentAlertType = "string";
    /**
     * The two minimum-length columns are loaded as numbers. All other listed columns are loaded as
     * strings.
     */
    private String localSearchMinLen = "numeric";
    private String realTimeFetchMinLen = "numeric";
    private String tranMarkInd = "string";
    private String highlightableInd = "string";
    private String expirationTimestampInd = "string";
    private String localSuspensionInd = "string";
    private String imgSrc = "string";

    //
    // =============================================== Get header column definitions
    //
    /**
     * Gets the column definition from getColumns(), matching by index, header or name.
     * This is used in conjunction with setColumnConfig(), which fills getColumns().
     *
     * @param index
     * @param header
     * @return
     */
    @Override
    protected LoadDataColumnConfig getColumnConfig( final int index, final String header ) {
        // Each config is tested by index, then header, then name before moving to the next one. An
        // earlier config matching by name therefore wins over a later one matching by index.
        // Returns null when nothing matches.
        for ( final LoadDataColumnConfig config : getColumns() ) {
            // Compare the index to value to obtain configuration of column
            if ( config.getIndex() != null && config.getIndex().equals( index ) ) {
                return config;
            }
            // Compare the header value to match the getHeader() value
            if ( config.getHeader() != null && config.getHeader().equalsIgnoreCase( header ) ) {
                return config;
            }
            // Compare the header value to match the getName() value
            if ( config.getName() != null && config.getName().equalsIgnoreCase( header ) ) {
                return config;
            }
        }
        // configuration for column was not found
        return null;
    }

    //
    // ================================================= Define header column definition
    //
    /**
     * Abstract method representing the header values and their definitions.
     * <p>
     * Defines the LoadDataColumnConfig parameters for each header.
     *
     * @param headers
     */
    @Override
    protected void setColumnConfig( final String[] headers ) {
        for ( int i = 0; i < headers.length; i++ ) {
            // Each config is inserted at position i, so the list must already hold at least i
            // entries. Starting from an empty list, the configs end up in header order.
            final LoadDataColumnConfig ldcc = new LoadDataColumnConfig();
            ldcc.setIndex( i );
            ldcc.setName( headers[i] );

            // KEY_FIELD_ID and RULE_SEGMENT_ID appear only after switchHeaders has renamed the
            // file's names. A header not listed here gets a config with no type set.
            switch ( headers[i].toUpperCase() ) {
            case "ALERT_TYPE":
                ldcc.setType( getAlertType() );
                break;
            case "ALERT_TYPE_DESC":
                ldcc.setType( getAlertTypeDesc() );
                break;
            case "ALERT_TYPE_LABEL":
                ldcc.setType( getAlertTypeLabel() );
                break;
            case "ALERT_TYPE_NAME":
                ldcc.setType( getAlertTypeName() );
                break;
            case "ALERT_TYPE_SHORT_NAME":
                ldcc.setType( getAlertTypeShortName() );
                break;
            case "CONTACT_TYPE":
                ldcc.setType( getContactType() );
                break;
            case "KEY_FIELD_ID":
                ldcc.setType( getKeyField() );
                break;
            case "RULE_SEGMENT_ID":
                ldcc.setType( getRuleSegmentAcronym() );
                break;
            case "TRAN_VIEW_ALERT_TYPE":
                ldcc.setType( getTranViewAlertType() );
                break;
            case "CREATE_USER":
                ldcc.setType( getCreateUser() );
                break;
            case "LOCAL_DEMO_ALERT_TYPE":
                ldcc.setType( getLocalDemoAlertType() );
                break;
            case "PARENT_ALERT_TYPE":
                ldcc.setType( getParentAlertType() );
                break;
            case "TRAN_MARK_IND":
                ldcc.setType( getTranMarkInd() );
                break;
            case "LOCAL_SUSPENSION_IND":
                ldcc.setType( getLocalSuspensionInd() );
                break;
            case "LOCAL_SEARCH_MIN_LEN":
                ldcc.setType( getLocalSearchMinLen() );
                break;
            case "REAL_TIME_FETCH_MIN_LEN":
                ldcc.setType( getRealTimeFetchMinLen() );
                break;
            case "HIGHLIGHTABLE_IND":
                ldcc.setType( getHighlightableInd() );
                break;
            case "EXPIRATION_TIMESTAMP_IND":
                ldcc.setType( getExpirationTimestampInd() );
                break;
            case "IMG_SRC":
                ldcc.setType( getImgSrc() );
                break;
            }
            // Now add configuration item to the column list
            getColumns().add( i, ldcc );

        }
    }

    /**
     * This method is used to switch header column names if the value is not the same as the
     * loadUpdateData approach static column values.
     *
     * @param headers
     * @return
     */
    @Override
    public String[] switchHeaders( final String[] headers ) {
        // Returns a new array and leaves the input untouched, with every name upper-cased. For
        // example, ["key_field_name","alert_type"] becomes ["KEY_FIELD_ID","ALERT_TYPE"].
        final String[] newHeader = new String[headers.length];
        for ( int i = 0; i < headers.length; i++ ) {
            switch ( headers[i].toUpperCase() ) {
            case "KEY_FIELD_NAME":
                newHeader[i] = "KEY_FIELD_ID";
                break;
            case "RULE_SEGMENT_ACRONYM":
                newHeader[i] = "RULE_SEGMENT_ID";
                break;
            default:
                newHeader[i] = headers[i].toUpperCase();
                break;
            }
        }
        return newHeader;
    }

    /**
     * This method switches the value of the header to a new value, in conjunction with
     * the switchHeaders for columns when the meta-data name does not match the
     * column content.
     *
     * @param columnName
     * @param value
     * @return
     */
    @Override
    public String switchValues( final String columnName, String value ) {
        // Escape single quotes so the value stays a SQL string literal
        final String quoted = value == null ? null : value.replace( "'", "''" );
        // Values for columns other than these two are returned unchanged, without quote escaping.
        // A null value for these two is embedded as the text null, giving lower('null') or
        // upper('null').
        switch ( columnName.toUpperCase() ) {
        case "KEY_FIELD_ID":
            // For example, value o'brien with schema S gives (select field_id from
            // S.fcm_field_definition where field_name=lower('o''brien')).
            value = "(select field_id from " + getSchemaName() + ".fcm_field_definition where field_name=lower('" + quoted + "'))";
            break;
        case "RULE_SEGMENT_ID":
            // Field names are looked up lower-cased and segment acronyms upper-cased, whatever
            // their case in the file.
            value = "(select segment_id from " + getSchemaName() + ".fcm_segment_definition where segment_acronym= upper('" + quoted + "'))";
            break;
        }
        return value;
    }

    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener( final ResourceAccessor resourceAccessor ) {
        setResourceAccessor( resourceAccessor );
    }

    //====================================================== Getters/Setter Methods
    /**
     * @return the alertType
     */
    public String getAlertType() {
        return alertType;
    }

    /**
     * @param alertType the alertType to set
     */
    public void setAlertType( final String alertType ) {
        this.alertType = alertType;
    }

    /**
     *
     * @return fieldValue
     */
    public String getKeyField() {
        return keyField;
    }

    /**
     * @param fieldValue the fieldValue to set
     */
    public void setKeyField( final String fieldValue ) {
        keyField = fieldValue;
    }

    /**
     * @return the alertTypeDesc
     */
    public String getAlertTypeDesc() {
        return alertTypeDesc;
    }

    /**
     * @param alertTypeDesc the alertTypeDesc to set
     */
    public void setAlertTypeDesc( final String alertTypeDesc ) {
        this.alertTypeDesc = alertTypeDesc;
    }

    /**
     * @return the alertTypeLabel
     */
    public String getAlertTypeLabel() {
        return alertTypeLabel;
    }

    /**
     * @param alertTypeLabel the alertTypeLabel to set
     */
    public void setAlertTypeLabel( final String alertTypeLabel ) {
        this.alertTypeLabel = alertTypeLabel;
    }

    /**
     * @return the alertTypeName
     */
    public String getAlertTypeName() {
        return alertTypeName;
    }

    /**
     * @param alertTypeName the alertTypeName to set
     */
    public void setAlertTypeName( final String alertTypeName ) {
        this.alertTypeName = alertTypeName;
    }

    /**
     * @return the alertTypeShortName
     */
    public String getAlertTypeShortName() {
        return alertTypeShortName;
    }

    /**
     * @param alertTypeShortName the alertTypeShortName to set
     */
    public void setAlertTypeShortName( final String alertTypeShortName ) {
        this.alertTypeShortName = alertTypeShortName;
    }

    /**
     * @return the contactType
     */
    public String getContactType() {
        return contactType;
    }

    /**
     * @param contactType the contactType to set
     */
    public void setContactType( final String contactType ) {
        this.contactType = contactType;
    }

    /**
     * @return the localDemoAlertType
     */
    public String getLocalDemoAlertType() {
        return localDemoAlertType;
    }

    /**
     * @param localDemoAlertType the localDemoAlertType to set
     */
    public void setLocalDemoAlertType( final String localDemoAlertType ) {
        this.localDemoAlertType = localDemoAlertType;
    }

    /**
     * @return the ruleSegmentAcronym
     */
    public String getRuleSegmentAcronym() {
        return ruleSegmentAcronym;
    }

    /**
     * @param ruleSegmentAcronym the ruleSegmentAcronym to set
     */
    public void setRuleSegmentAcronym( final String ruleSegmentAcronym ) {
        this.ruleSegmentAcronym = ruleSegmentAcronym;
    }

    /**
     * @return the tranViewAlertType
     */
    public String getTranViewAlertType() {
        return tranViewAlertType;
    }

    /**
     * @param tranViewAlertType the tranViewAlertType to set
     */
    public void setTranViewAlertType( final String tranViewAlertType ) {
        this.tranViewAlertType = tranViewAlertType;
    }

    /**
     * @return the createUser
     */
    public String getCreateUser() {
        return createUser;
    }

    /**
     * @param createUser the createUser to set
     */
    public void setCreateUser( final String createUser ) {
        this.createUser = createUser;
    }

    /**
     * @return the parentAlertType
     */
    public String getParentAlertType() {
        return parentAlertType;
    }

    /**
     * @param parentAlertType the parentAlertType to set
     */
    public void setParentAlertType( final String parentAlertType ) {
        this.parentAlertType = parentAlertType;
    }

    /**
     * @return the localSearchMinLen
     */
    public String getLocalSearchMinLen() {
        return localSearchMinLen;
    }

    /**
     * @param localSearchMinLen the localSearchMinLen to set
     */
    public void setLocalSearchMinLen( final String localSearchMinLen ) {
        this.localSearchMinLen = localSearchMinLen;
    }

    /**
     * @return the realTimeFetchMinLen
     */
    public String getRealTimeFetchMinLen() {
        return realTimeFetchMinLen;
    }

    /**
     * @param realTimeFetchMinLen the realTimeFetchMinLen to set
     */
    public void setRealTimeFetchMinLen( final String realTimeFetchMinLen ) {
        this.realTimeFetchMinLen = realTimeFetchMinLen;
    }

    /**
     * @return the tranMarkInd
     */
    public String getTranMarkInd() {
        return tranMarkInd;
    }

    /**
     * @param tranMarkInd the tranMarkInd to set
     */
    public void setTranMarkInd( final String tranMarkInd ) {
        this.tranMarkInd = tranMarkInd;
    }

    /**
     * @return the highlightableInd
     */
    public String getHighlightableInd() {
        return highlightableInd;
    }

    /**
     * @param highlightableInd the highlightableInd to set
     */
    public void setHighlightableInd( final String highlightableInd ) {
        this.highlightableInd = highlightableInd;
    }

    /**
     * @return the expirationTimestampInd
     */
    public String getExpirationTimestampInd() {
        return expirationTimestampInd;
    }

    /**
     * @param expirationTimestampInd the expirationTimestampInd to set
     */
    public void setExpirationTimestampInd( final String expirationTimestampInd ) {
        this.expirationTimestampInd = expirationTimestampInd;
    }

    /**
     * @return the localSuspensionInd
     */
    public String getLocalSuspensionInd() {
        return localSuspensionInd;
    }

    /**
     * @param localSuspensionInd the localSuspensionInd to set
     */
    public void setLocalSuspensionInd( final String localSuspensionInd ) {
        this.localSuspensionInd = localSuspensionInd;
    }

    /**
     * @return the imgSrc
     */
    public String getImgSrc() {
        return imgSrc;
    }

    /**
     * @param imgSrc the imgSrc to set
     */
    public void setImgSrc( final String imgSrc ) {
        this.imgSrc = imgSrc;
    }

}
