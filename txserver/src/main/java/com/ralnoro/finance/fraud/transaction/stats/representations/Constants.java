/*
 * Shared string constants for the transaction query API: media-type pieces that are concatenated
 * into full Content-Type values, labels for the four query APIs, and short parameter keys next to
 * longer descriptive phrases. For example, SFM_APPLICATION_JSON_VALUE joins APPLICATION_JSON_VALUE
 * with CHARSET_UTF8 to give "application/json;charset=utf-8". JSON_VALUE_CHARSET_UTF8 gives
 * "+json;charset=utf-8", a suffix for vendor media types. CHARSET_UTF8 is package-private, so
 * classes outside this package reach it only through the derived constants.
 */
package com.ralnoro.finance.fraud.transaction.stats.representations;

public class Constants {

    /**
     * Domain value
     */
    public static final String DOMAIN_VALUE = "application/vnd.sas.finance";

    // Query API descriptions
    public static final String TRANSACTIONS = "Transaction API";
    /**
     * These are human-readable API labels like TRANSACTIONS above; they are plain text, not media
     * types.
     */
    public static final String GUIDED_RULE_TRANSACTIONS = "Guided Rule Transaction API";
    public static final String EXPLORE_TRANSACTIONS = "Explore Transaction API";
    public static final String RULE_METRIC_CONTROLLER = "Rule Metric API";

    /**
     * Name of the fraud indicator field.
     */
    public static final String FRAUD_INDICATOR_FIELD = "FRAUD_IND";

    /**
     * Charset for SEFM UTF-8 content type.
     */
    static final String CHARSET_UTF8 = ";charset=utf-8";
    /**
     * The Content-Type value for JSON documents.
     */
    public static final String APPLICATION_JSON_VALUE = "application/json";
    /**
     * The UTF-8 JSON suffix for Content-Type values.
     */
    public static final String JSON_VALUE_CHARSET_UTF8 = "+json" + CHARSET_UTF8;
    /**
     * The UTF-8 Content-Type value for JSON documents. (application/json;charset=utf-8)
     */
    public static final String SFM_APPLICATION_JSON_VALUE = APPLICATION_JSON_VALUE + CHARSET_UTF8;
    /**
     * The UTF-8 Content-Type value for JSON collections. (application/vnd.sas.collection+json;charset=utf-8)
     */
    public static final String SFM_COLLECTION_JSON_VALUE = "application/vnd.sas.collection" + JSON_VALUE_CHARSET_UTF8;
    /**
     * Marks requests or responses that will accept application/json content.
     */
    public static final String ACCEPT_APPLICATION_JSON_VALUE = "Accept=" + APPLICATION_JSON_VALUE;
    
    /**
     * Lowercase keys are mixed here with descriptive phrases, and they pair up by name, for
     * example Q with NATIVE_INDEX_QUERY_EXPRESSION, LIMIT with NUMBER_OF_RESULTS_TO_RETURN and
     * START with START_INDEX_OF_THE_RESULTS_RETURNED.
     */
    public static final String NAME = "name";
    public static final String SCHEMA = "schema";
    public static final String TYPE_OF_INDEX = "type of index";
    /**
     * Unlike the other descriptions, this one embeds concrete schema names for explore, rule
     * metrics and guided rules, so renaming one of those schemas means updating this text too.
     */
    public static final String SCHEMA_NAME_OF_INDEX = "schema name of index [esdb (for explore), FMCORE (for rule metrics), TASDB_0 (for guided rules) ";
    public static final String Q = "q";
    public static final String NATIVE_INDEX_QUERY_EXPRESSION = "native index query expression";
    public static final String FIELDS = "fields";
    public static final String COMMA_SEPARATED_LIST_OF_TRANSACTION_FIELDS = "comma-separated list of transaction fields";
    public static final String SCOPE = "scope";
    public static final String RISK = "risk";
    public static final String NARROW_SEARCH_TO_A_TRANSACTION_SCOPE_OF_A_PARTICULAR_ORGANIZATION = "narrow search to a transaction scope of a particular organization";
    public static final String ENRICH_RESULTS_WITH_RISK_INDICATORS = "enrich results with risk indicators";
    public static final String NUMBER_OF_RESULTS_TO_RETURN = "number of results to return";
    /**
     * TSOFFSET and TSPERIOD below go with these two phrases: an epoch offset back from now, and an
     * ISO period counted from that offset.
     */
    public static final String EPOCH_TIMESTAMP_OFFSET_FROM_NOW = "epoch timestamp offset from now";
    public static final String ISO_PERIOD_FROM_THE_TIMESTAMP_OFFSET = "ISO period from the timestamp offset";
    public static final String REQUEST_BODY_FOR_POST_REQUEST = "request body for POST request";
    public static final String LIMIT = "limit";
    public static final String TSOFFSET = "tsoffset";
    public static final String TSPERIOD = "tsperiod";
    public static final String PAYLOAD = "payload";
    public static final String START = "start";
	
	public static final String START_INDEX_OF_THE_RESULTS_RETURNED = "start index of the results returned";
}
