/*
 * Holds database connection settings and builds vendor-specific SQL text for DB2 and Oracle. use()
 * reads a Properties set, resolves the vendor from the driver class or an explicit dbVendor key,
 * fills in default driver, URL template and timestamp SQL, and publishes the resolved values
 * through put. The build methods then branch on isDb2Database; any vendor string without "db2" is
 * treated as Oracle. The URL comes from a template whose host, port, database and schema words are
 * replaced by the configured fields. Where-clause helpers produce fragments that begin with "
 * where " or are empty, and the statement builders append them as they are.
 */
package com.ralnoro.finserv.creditfraud.ose.dao;

import com.ralnoro.finserv.creditfraud.ose.BaseParams;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class for handling common db variants sql syntax for relevant types of db management systems
 *
 */
public class DbParams extends BaseParams implements DbConstants {

    public static final String db2Driver = "com.ibm.db2.jcc.DB2Driver";
    public static final String oracleDriver = "oracle.jdbc.OracleDriver";
    /**
     * The bare words host, port, database and schema are placeholders that fillUrlTemplate
     * replaces; other text, including currentSchema, is kept because the match is case-sensitive.
     */
    public static final String db2UrlTemplate = "jdbc:db2://host:port/database:currentSchema=schema;";
    public static final String oracleUrlTemplate = "jdbc:oracle:thin:@host:port:database";

    //concrete ..can be sql vendor specific if needed.
    public final AtomicBoolean dbImplUseQualifiedTableName=new AtomicBoolean(true);
    /**
     * Set by use() to the Oracle or DB2 current-timestamp expression.
     */
    public final AtomicReference<String> dbImplTimeStampVal=new AtomicReference<>("");
    /**
     * Defaults to db2. Any value not containing "db2" makes isOracleDatabase true, so for example
     * "mysql" gets Oracle SQL.
     */
    private final AtomicReference<String> dbVendor = new AtomicReference<>("db2");
    /**
     * Empty means getUrlTemplate and use() fall back to the vendor's built-in template; the same
     * rule applies to dbDriverClass.
     */
    private final AtomicReference<String> dbUrlTemplate = new AtomicReference<>("");
    private final AtomicReference<String> dbDriverClass = new AtomicReference<>("");

    public String dbHost;
    public String dbPort;
    public String dbUser;
    public String dbPswd;
    //default connection schema
    public String dbSchema;

    public String dbDatabase;

    //schema to system tables (db2)
    public String dbSysSchema = "sysibm";
    /**
     * Replaced by the name part of the dbTranIdSeqObject property when that property is set.
     */
    public String dbTranIdSeqName = "CMX_TRAN_ID_SEQ";
    /**
     * Built by use() as schema.name, for example APP.CMX_TRAN_ID_SEQ when the sequence schema is
     * APP.
     */
    public String dbTranIdSeqObject = null;
    public String dbTranIdSeqSchema = null;
    /**
     * use() prefixes this with dbSysSchema unless it already contains a dot, giving
     * sysibm.sysdummy1 by default.
     */
    public String dbTranIdSeqTable = "sysdummy1";

    //setting to 1000 equal default for sql 'limit clause' simulation.
    public AtomicInteger dbDeleteIncrement = new AtomicInteger(1000);

    public static final String SQL_CURTIME = " CURRENT TIMESTAMP ";
    public static final String SQL_CURTIME_DB2 = " CURRENT TIMESTAMP ";
    /**
     * Oracle spells the expression with an underscore; DB2 uses a space.
     */
    public static final String SQL_CURTIME_ORA = " CURRENT_TIMESTAMP ";

    /**
     * Property keys read by use() and used again when it publishes the resolved values.
     */
    public static final String PdbDatabaseVendor = "dbVendor";
    public static final String PdbDatabase = "dbDatabase";
    public static final String PdbDriverClass = "dbDriverClass";
    public static final String PdbHost = "dbHost";
    public static final String PdbPort = "dbPort";
    public static final String PdbPswd = "dbPswd";
    public static final String PdbSchema = "dbSchema";
    public static final String PdbUrlTemplate = "dbUrlTemplate";
    public static final String PdbUser = "dbUser";
    public static final String PdbSysSchema = "dbSysSchema";
    public static final String PdbTranIdSeqObject = "dbTranIdSeqObject";
    public static final String PdbTranIdSeqTable = "dbTranIdSeqTable";

    /**
     * Method to build a limit clause for multi-record max rowcnt
     *
     * @param where should start with ' where '
     */
    public void addLimitClause(StringBuilder sb, String where, int limit) {

        // The where text is appended even when no limit follows, so callers always get their
        // filter.
        sb.append(where);

        // A limit of zero or less means no row cap.
        if (limit <= 0)
            return;

        // Traced with where " where A = 1" and limit 50: Oracle gives " where A = 1  and  ROWNUM
        // <= 50 ", and with an empty where it gives " where  ROWNUM <= 50 ". DB2 gives " where A =
        // 1  fetch first 50  rows only ".
        if (isOracleDatabase()) {
            if (StringUtil.isEmpty(where)) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append(" ROWNUM <= ");

        } else if (isDb2Database()) {
            sb.append(" fetch first ");
        }
        // Because isOracleDatabase is the negation of isDb2Database, exactly one of the two vendor
        // branches adds the text around this number.
        sb.append(limit);
        sb.append(" ");
        if (isDb2Database()) {
            sb.append(" rows only ");
        }

    }

    public String buildCountStmt(String tName, String where) {
        // where is appended as it is, so it must start with " where " or be empty.
        String stmt = "select COUNT(*) from " + tName + " " + where;
        return stmt;
    }

    /**
     * DB2 deletes from a subselect so that fetch first can cap the rows, for example "delete from
     * ( select * from T  where ... fetch first 1000  rows only  ) ". Oracle adds ROWNUM to the
     * plain delete. An increment of zero or less removes every matching row.
     */
    public String buildDeleteStmt(String tName, String where, int increment) {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ");
        if (isDb2Database()) {
            sb.append(" ( select * from ");
        }
        sb.append(tName);
        sb.append(" ");
        addLimitClause(sb, where, increment);
        if (isDb2Database()) {
            sb.append(" ) ");
        }
        return sb.toString();
    }

    public String buildSelectStmt(String tName, String where, int limit) {

        StringBuilder sb = new StringBuilder();

        // DB2 needs the outer select so that the limit clause sits inside a complete subquery.
        if (isDb2Database()) {
            sb.append("select * from ( ");
        }

        sb.append("select * from ");
        sb.append(tName);
        sb.append(" ");
        addLimitClause(sb, where, limit);

        if (isDb2Database()) {
            sb.append(" ) ");
        }

        return sb.toString();
    }

    public String buildSelectNextTranId(String tName, String seqname) {
        String sql = "";
        // DB2 reads the sequence through tName, such as dbTranIdSeqTable. Oracle ignores tName and
        // selects from dual.
        if (isDb2Database()) {

           /*
            select NEXT VALUE FOR CMX_TRAN_ID_SEQ from sysibm.sysdummy1
            
           */
            sql = "select next value for " + seqname + " from " + tName;

        } else {
            sql = " select " + seqname + ".nextval from dual";
        }

        return sql;
    }

    public String buildSetLockTimeOutStmt(int val) {
        // Not checked against the vendor; the caller decides whether to run it.
        String stmt = "set current lock timeout " + val;

        return stmt;
    }

    public String buildLockTimeOutClause(int val) {
        String stmt = "";
        // Only Oracle with a positive value gets a clause, for example 5 becomes "wait 5". Every
        // other case returns an empty string.
        if (isOracleDatabase() && val > 0) {
            stmt = "wait " + val;
        }
        return stmt;

    }

    public String buildSequenceIncrementQuery() {
        StringBuilder sb = new StringBuilder();

        // DB2 matches the sequence by name and dbTranIdSeqSchema in SYSCAT.SEQUENCES. Oracle
        // matches by dbSchema as owner in all_sequences, so the two vendors may look in different
        // schemas.
        if (isDb2Database()) {
            sb.append("select increment,cache from SYSCAT.SEQUENCES where seqname='");
            sb.append(dbTranIdSeqName);
            sb.append("' ");
            sb.append("and seqschema = '");
            sb.append(dbTranIdSeqSchema);
            sb.append("' ");
        } else {
            sb.append("select increment_by,cache_size from all_sequences where sequence_owner = '");
            sb.append(dbSchema);
            sb.append("' ");
            sb.append("and SEQUENCE_NAME= '");
            sb.append(dbTranIdSeqName);
            sb.append("' ");
        }

        return sb.toString();
    }

    protected String buildWhere(String name1, String value1, String name2, Integer value2) {
        StringBuilder sb = new StringBuilder();
        // A pair counts only when its name is non-empty and its value is present, and the where
        // keyword is written only if at least one pair counts. ("A","x","B",5) gives " where  A  =
        // 'x' and  B  =  5 ". With both pairs missing the result is an empty string.
        if ((!StringUtil.isEmpty(name1) && !StringUtil.isEmpty(value1))
                || (!StringUtil.isEmpty(name2) && null != value2)
        ) {

            sb.append(" where ");
            if (!StringUtil.isEmpty(name1) && !StringUtil.isEmpty(value1)) {
                sb.append(buildWhereConditionForStringCol(name1, value1));

                if (!StringUtil.isEmpty(name2) && null != value2) {
                    sb.append(" and ");
                }
            }
            if (!StringUtil.isEmpty(name2) && null != value2) {
                sb.append(buildWhereConditionForIntCol(name2, value2));
            }
        }

        return sb.toString();

    }


    protected String buildWhere(String name1, String value1,
                                String name2, String value2,
                                String name3, String value3) {
        StringBuilder sb = new StringBuilder();
        // Pairs with an empty name or value are skipped. " and " follows a condition only when a
        // later pair is present. For example, pairs 1 and 3 alone give " where  A  =  'x' and  C
        // =  'z'", and no usable pair gives an empty string.
        if ((!StringUtil.isEmpty(name1) && !StringUtil.isEmpty(value1))
                || (!StringUtil.isEmpty(name2) && !StringUtil.isEmpty(value2))
                || (!StringUtil.isEmpty(name3) && !StringUtil.isEmpty(value3))
        ) {

            sb.append(" where ");
            if (!StringUtil.isEmpty(name1) && !StringUtil.isEmpty(value1)) {
                sb.append(buildWhereConditionForStringCol(name1, value1));

                // Checks both later pairs, so the joiner is right even when pair 2 is skipped.
                if ((!StringUtil.isEmpty(name2) && !StringUtil.isEmpty(value2))
                        || (!StringUtil.isEmpty(name3) && !StringUtil.isEmpty(value3))) {
                    sb.append(" and ");
                }
            }
            if (!StringUtil.isEmpty(name2) && !StringUtil.isEmpty(value2)) {
                sb.append(buildWhereConditionForStringCol(name2, value2));
                if (!StringUtil.isEmpty(name3) && !StringUtil.isEmpty(value3)) {
                    sb.append(" and ");
                }
            }

            if (!StringUtil.isEmpty(name3) && !StringUtil.isEmpty(value3)) {
                sb.append(buildWhereConditionForStringCol(name3, value3));
            }
        }

        return sb.toString();

    }

    protected String buildWhereConditionForIntCol(String col, Integer colval) {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string rather than a partial condition when the column or value is
        // missing.
        if (!StringUtil.isEmpty(col) && colval != null) {
            sb.append(" ");
            sb.append(col);
            sb.append(" ");
            sb.append(" = ");
            sb.append(" ");
            sb.append(colval);
            sb.append(" ");
        }
        return sb.toString();

    }

    protected String buildWhereConditionForStringCol(String col, String colval) {
        StringBuilder sb = new StringBuilder();
        // An empty value yields no condition, so this helper cannot express matching an empty
        // string.
        if (!StringUtil.isEmpty(col) && !StringUtil.isEmpty(colval)) {
            sb.append(" ");
            sb.append(col);
            sb.append(" ");
            sb.append(" = ");
            sb.append(" ");
            sb.append("'");
            //escape quotes so the value stays a sql string literal
            sb.append(colval.replace("'", "''"));
            sb.append("'");
        }
        return sb.toString();

    }

    public boolean isDb2Database() {
        String vendor = dbVendor.get();
        // A null vendor is logged as an error and handled as DB2, the same as the field's default.
        if (vendor == null) {
            log.error("no db vendor set, assuming db2");
            return true;
        }
        return vendor.contains("db2");
    }

    public boolean isOracleDatabase() {

        // Anything that is not DB2 counts as Oracle.
        return !isDb2Database();
    }

    public String getTimeVal() {
        if (isOracleDatabase()) {
            return SQL_CURTIME_ORA;
        } else if (isDb2Database()) {
            return SQL_CURTIME_DB2;
        } else
            return SQL_CURTIME;
    }

    public String getURL() {
        // If any of the four fields is unset, the raw template is returned with its placeholders
        // still in place.
        if (dbHost == null || dbPort == null || dbDatabase == null || dbSchema == null) {
            return getUrlTemplate();
        } else {
            String sorUrl = fillUrlTemplate(getUrlTemplate());
            return sorUrl;
        }
    }

    private String fillUrlTemplate(String template) {
        Map<String, String> vals = new HashMap<>();
        vals.put("host", dbHost);
        vals.put("port", dbPort);
        vals.put("database", dbDatabase);
        vals.put("schema", dbSchema);
        Matcher m = Pattern.compile("host|port|database|schema").matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = vals.remove(m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public String toUrlString() {
        return getURL();
    }

    public String getDriverClass() {
        // An explicitly configured class wins; otherwise the vendor default is used.
        if (!StringUtil.isEmpty(dbDriverClass.get())) {
            return dbDriverClass.get();
        }
        if (isDb2Database())
            return db2Driver;
        else
            return oracleDriver;
    }

    public String getUrlTemplate() {

        // An explicitly configured template wins; otherwise the vendor default is used.
        if (!StringUtil.isEmpty(dbUrlTemplate.get())) {
            return dbUrlTemplate.get();
        }

        if (isDb2Database())
            return db2UrlTemplate;
        else
            return oracleUrlTemplate;
    }

    @Override
    public String getPropType() {
        return "Database";
    }

    @Override
    public void use(Properties props) {
        // Base settings are applied before the database-specific keys.
        super.use(props);

        parseString(props, PdbDriverClass, dbDriverClass);
        parseString(props, PdbUrlTemplate, dbUrlTemplate);

        //bootstrap the vendor info
        if (dbDriverClass.get().contains("oracle")) {
            // A driver class containing "oracle" presets the vendor. An explicit dbVendor property
            // parsed on the next line still overrides it, so this order matters.
            dbVendor.set("oracle");
        }
        parseString(props, PdbDatabaseVendor, dbVendor);

        put(PdbDatabaseVendor, dbVendor);

        // Fills an empty driver class or template with the vendor default, so later reads of the
        // fields match what the getters would return.
        if (isOracleDatabase()) {
            dbImplTimeStampVal.set(SQL_CURTIME_ORA);

            if (StringUtil.isEmpty(dbDriverClass))
                dbDriverClass.set(oracleDriver);
            if (StringUtil.isEmpty(dbUrlTemplate))
                dbUrlTemplate.set(oracleUrlTemplate);
        } else

        {
            dbImplTimeStampVal.set(SQL_CURTIME_DB2);
            if (StringUtil.isEmpty(dbDriverClass))
                dbDriverClass.set(db2Driver);
            if (StringUtil.isEmpty(dbUrlTemplate))
                dbUrlTemplate.set(db2UrlTemplate);
        }

        put(PdbUrlTemplate, dbUrlTemplate);
        put(PdbDriverClass, dbDriverClass);

        //if any nulls are passed in via this call,leave current value.
        String value = null;

        // Each connection field is replaced only by a non-blank value, after trimming; a blank or
        // missing key keeps the earlier setting.
        value = checkProperty(props, PdbPort);
        if (value != null && !StringUtil.isEmptyIgnoreSpace(value))
            dbPort = value.trim();
        value = checkProperty(props, PdbHost);
        if (value != null && !StringUtil.isEmptyIgnoreSpace(value))
            dbHost = value.trim();

        value = checkProperty(props, PdbDatabase);
        if (value != null && !StringUtil.isEmptyIgnoreSpace(value))
            dbDatabase = value.trim();
        value = checkProperty(props, PdbSchema);
        if (value != null && !StringUtil.isEmptyIgnoreSpace(value))
            dbSchema = value.trim();
        value = checkProperty(props, PdbUser);
        if (value != null && !StringUtil.isEmptyIgnoreSpace(value))
            dbUser = value.trim();

        value = checkProperty(props, PdbPswd);
        if (value != null && !StringUtil.isEmptyIgnoreSpace(value))
            dbPswd = value.trim();


        // The sequence schema starts as dbSchema, so it has to come after the dbSchema update
        // above.
        dbTranIdSeqSchema = dbSchema;
        value = checkProperty(props, PdbTranIdSeqObject);
        if (!StringUtil.isEmpty(value)) {
            // A dotted value such as APP.SEQ1 sets both the schema and the name. A value without a
            // dot sets only the name and keeps dbSchema as the schema.
            if (value.contains(".")) {
                String[] vals = value.split("\\.");
                dbTranIdSeqSchema = vals[0];
                dbTranIdSeqName = vals[1];

            } else {
                dbTranIdSeqName = value;
            }
        }

        dbTranIdSeqObject = dbTranIdSeqSchema + "." + dbTranIdSeqName;

        value = checkProperty(props, PdbSysSchema);
        if (value != null && !StringUtil.isEmptyIgnoreSpace(value))
            dbSysSchema = value.trim();
        String useseqtable = dbTranIdSeqTable;
        value = checkProperty(props, PdbTranIdSeqTable);

        if (!StringUtil.isEmpty(value)) {

            useseqtable = value;

        }

        // A name that is already qualified is kept. Because useseqtable starts from the current
        // field, a second use() sees sysibm.sysdummy1, which contains a dot, and does not add the
        // prefix again.
        if (useseqtable.contains(".")) {

            dbTranIdSeqTable = useseqtable;

        } else if (!StringUtil.isEmpty(dbSysSchema)) {
            dbTranIdSeqTable = dbSysSchema.trim() + "." + useseqtable;

        } else {
            dbTranIdSeqTable = useseqtable;
        }


        // Publishes the resolved values, including ones kept from earlier settings.
        put(PdbPort, dbPort);
        put(PdbHost, dbHost);
        put(PdbDatabase, dbDatabase);
        put(PdbSchema, dbSchema);
        put(PdbUser, dbUser);
        put(PdbSysSchema, dbSysSchema);
        put(PdbTranIdSeqObject, dbTranIdSeqObject);

        put(PdbTranIdSeqTable, dbTranIdSeqTable);
    }
}
