package com.ralnoro.finance.fraud.analysis.actions.options;

/**
 * Holds one shared instance of each option for this package.
 */
public class Options {

    // some options are required to complete the action
    // others are merely filters or output formats
    static final DBTablesOption DB_TABLE_OPT = new DBTablesOption();
    static final IndexNameOption IDX_NAME_OPT = new IndexNameOption();
    static final LimitOption LIMIT_OPT = new LimitOption();
    static final QueryOption QUERY_OPT = new QueryOption();
    static final RiskOption RISK_OPT = new RiskOption();
    static final SchemaOption SCHEMA_OPT = new SchemaOption();
    static final SelectOption SELECT_OPT = new SelectOption();
    static final WindowOption WINDOW_OPT = new WindowOption();


    /**
     * Private so the holder is never instantiated.
     */
    private Options(){}
}
