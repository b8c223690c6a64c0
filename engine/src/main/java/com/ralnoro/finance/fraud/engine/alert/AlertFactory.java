/*
 * Builds, once at construction, the SQL text and ordered parameter lists used to read, insert and
 * update rows of the fcm_alert table for a transaction, then runs those statements while recording
 * elapsed-time and error statistics. The constructor reads the table's column metadata and builds
 * a case-insensitive map of named SqlParam objects. Each param draws its value from the message
 * fields or from ServerTransaction.alertContext. The same map feeds Select, the insert builder and
 * the update builder, so one param instance can be bound by several statements. At run time
 * Select.getAlertsByEntityType fetches existing alerts per entity type, Insert.insert adds a row
 * and returns its generated key, and updateAlert picks a prebuilt SqlOp by the context's action
 * type. Params read alertContext values such as now, alert_id, queue, firedRule and alertType, so
 * those must be set before a statement executes.
 */
package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.client.ConfigurationException;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.engine.sql.param.DoubleFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.IntFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.IntParameter;
import com.ralnoro.finance.fraud.engine.sql.param.LongFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.LongParameter;
import com.ralnoro.finance.fraud.engine.sql.param.StringFieldParameter;
import com.ralnoro.finance.fraud.engine.sql.param.StringParameter;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Generates and executes SqlOp for select, update, and insert of alerts.
 */
public final class AlertFactory implements Stat.Visitable {

    private static final Logger logger = Logger.getLogger(AlertFactory.class);

    /** Insert alert operation */
    public final Insert insert;
    /** Select alert operation  */
    public final Select select;

    // indexed by AlertActionType ordinal; one SqlOp for HWM_CHANGED, SCORE_CHANGED, AMT_CHANGED  (same SQL)
    private final SqlOp updates[];

    /**
     * Configured alert types; Select, an inner class, reads this field in its constructor to build
     * its per-entity-type params.
     */
    private final AlertType[] alertTypes;

    /**
     * origin and user are written into the SQL text as quoted literals, not bound as parameters.
     */
    private final String origin;
    private final String user;
    private final boolean fetchContactGmtOffset;
    /**
     * Appended as a literal inside COALESCE, so it is fixed in the insert SQL when the factory is
     * built.
     */
    private final float defaultGmtOffset;

    /**
     * Column names and placeholders come from the same iteration order of insertParams, so the
     * caller must bind params in exactly that order. Example with params a and b, Oracle and
     * fetchContactGmtOffset true: "INSERT INTO fcm_alert ( a, b, alert_status, alert_origin,
     * lstupdt_user, create_user, checkout_user, alert_id, gmt_offset ) VALUES ( ?,?, <ACTIVE
     * literal>, 'origin', 'user', 'user', NULL, alert_seq.NEXTVAL, COALESCE(...) )".
     */
    private String constructInsertSQL(
            SqlDatabase db, Collection<SqlParam> insertParams) {

        /*
        INSERT INTO fcm_alert ( 
        <param#1>, <param#2>, <param#3>, ... <param#n>, 
        alert_status, alert_origin, lstupdt_user, create_user, checkout_user
        [, alert_id] [, gmt_offset]
        ) VALUES ( ? [, ?]* [1], '[origin]', '[user]', '[user]', NULL ...
         */

        StringBuilder sb = new StringBuilder();

        // listing of table fields
        sb.append("INSERT INTO fcm_alert ( ");
        for (SqlParam p : insertParams) {
            // Each name is followed by ", ", so the fixed columns can be appended right after
            // without a leading separator.
            sb.append(p.columnName).append(", ");
        }

        // alert_status, alert_origin, lstupdt_user, create_user, checkout_user
        sb.append("alert_status, ");
        sb.append("alert_origin, ");
        sb.append("lstupdt_user, ");
        sb.append("create_user, ");
        sb.append("checkout_user");

        // Only on Oracle is alert_id listed and filled from alert_seq. On other databases the
        // column is omitted here, and Insert reads the key back through getGeneratedKeys in both
        // cases.
        boolean oracle = (db.type == DatabaseType.ORACLE);
        if (oracle) {
            // [ , alert_id ]
            sb.append(", alert_id");
        }

        // [, gmt_offset ]
        if (fetchContactGmtOffset) {
            sb.append(", gmt_offset");
        }

        sb.append(" ) VALUES ( ");

        // ... VALUES( ?, ?, ... ?
        for (int e = insertParams.size(); --e >= 0;) {
            // Emits one "?," per param; the trailing comma separates the last placeholder from the
            // status literal that follows. With zero params, no placeholders are written.
            sb.append("?,");
        }

        // alert_status = ALERT_ACTIVE
        sb.append(" ").append(AlertStatus.ACTIVE.sqlLiteralValue);

        sb.append(", '").append(origin).append("'");
        sb.append(", '").append(user).append("'"); // lstupdt_user
        sb.append(", '").append(user).append("'"); // create_user
        // checkout_user starts as NULL for a new alert.
        sb.append(", NULL");

        // [ , alert_seq.NEXTVAL ]
        if (oracle) {
            // Must stay in the same relative position as the ", alert_id" column added above.
            sb.append(", alert_seq.NEXTVAL");
        }

        // [, ] ...
        if (fetchContactGmtOffset) {

            /*
            COALESCE( (SELECT gmt_offset 
            FROM fcm_contact
            WHERE contact_type = ?
            AND contact_value = ?
            AND tenant_multi_org_id = ?),
					
            {defaultGmtOffset}
            )
             */
            sb.append(", COALESCE( (SELECT gmt_offset");
            // The subquery's three placeholders come after all column placeholders. That is why
            // constructInsert appends contact_type, contact_value and tenant_multi_org_id to the
            // param list only after the SQL is built. COALESCE falls back to defaultGmtOffset when
            // no contact row matches or its gmt_offset is NULL.
            sb.append(" FROM fcm_contact");
            sb.append(" WHERE contact_type=?");
            sb.append(" AND contact_value=?");
            sb.append(" AND tenant_multi_org_id=?), ");
            sb.append(defaultGmtOffset);
            // The first ")" closes COALESCE and the second closes the VALUES list.
            sb.append(" ))");
        } else {

            // ... ) 
            sb.append(" )");
        }

        String rv = sb.toString();
        if (logger.isDebugEnabled()) {
            logger.debug(rv + " : alert_id");
        }
        return rv;
    }

    /**
     * Clears the shared builder so one StringBuilder can be reused for every update statement. It
     * ends with ", ", so the caller must append at least one assignment next or the SET list would
     * end in a dangling comma.
     */
    private void initializeForUpdate(StringBuilder sb) {
        /*
        UPDATE fcm_alert SET
        lstupdt_nbr = lstupdt_nbr + 1, 
        lstupdt_user = {user}, ...
         */
        sb.setLength(0);
        sb.append("UPDATE fcm_alert SET ");
        sb.append("lstupdt_nbr = lstupdt_nbr + 1, ");
        sb.append("lstupdt_user = '").append(user).append("', ");
    }

    /**
     * Fills an array indexed by AlertActionType ordinal. Each statement is "UPDATE ... SET <fixed
     * counters>, col=?... WHERE alert_id=?". In each list the WHERE param is added after the SET
     * params, so list order equals placeholder order. Any ordinal not assigned below stays null,
     * and accept skips those slots.
     */
    private SqlOp[] constructUpdates(MessageAPI api, TreeMap<String, SqlParam> alertParams,
            SqlDatabase db, Map<String, ColumnInfo> cols) {

        // UPDATE orig; alert_id; SCORE|HWM|AMOUNT changed

        ArrayList<SqlParam> common = new ArrayList<>();
        /*
            fraud_score_1, fraud_score_2, fraud_score_3, fraud_score_4, 
            hwm_fraud_score_1, hwm_fraud_score_2, hwm_fraud_score_3, hwm_fraud_score_4, 
            lst_transaction_amt, lst_transaction_mod_amt, 
            lst_transaction_timestamp, lstupdt_timestamp
         */
        common.add(alertParams.get("fraud_score_1"));
        // common holds the twelve score, high-water-mark, amount and timestamp columns that every
        // update variant writes.
        common.add(alertParams.get("fraud_score_2"));
        common.add(alertParams.get("fraud_score_3"));
        common.add(alertParams.get("fraud_score_4"));

        // These bind the larger of the stored and current score (see HighWaterMark), so a lower
        // score never lowers the mark.
        common.add(alertParams.get("hwm_fraud_score_1"));
        common.add(alertParams.get("hwm_fraud_score_2"));
        common.add(alertParams.get("hwm_fraud_score_3"));
        common.add(alertParams.get("hwm_fraud_score_4"));

        // Amount params fall back to the existing alert's stored amount when the message field is
        // missing, so an update without an amount keeps the old value.
        common.add(alertParams.get("lst_transaction_amt"));
        common.add(alertParams.get("lst_transaction_mod_amt"));

        common.add(alertParams.get("lst_transaction_timestamp"));
        common.add(alertParams.get("lstupdt_timestamp"));

        // The only WHERE condition is alert_id, whose value comes from alertContext.alert_id.
        List<SqlParam> where = Arrays.asList(alertParams.get("alert_id"));
        String statNamePrefix = prefix(db) + ".Update.";

        ArrayList<SqlParam> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Sized to every action type so that updateAlert can index directly by ordinal.
        SqlOp rv[] = new SqlOp[AlertActionType.valueCount];

        // no changes to queue or result

        list.clear();
        // Shared variant: 12 SET params bound to placeholders 1..12 and alert_id to 13, with no
        // change to status, queue or result.
        list.addAll(common);
        initializeForUpdate(sb);
        appendParams(sb, list, ", ");
        sb.append(" WHERE ");
        appendParams(sb, where, " AND ");
        list.addAll(where);
        String desc = "Elapsed times and error counts for a SQL UPDATE.";
        SqlOp op = new SqlOp(sb.toString(), list, new ElapsedTimeStats(statNamePrefix + "UPDATE", desc));

        // The same SqlOp instance, and so the same stats object, serves all three action types.
        // accept therefore visits that stats object once per slot.
        rv[AlertActionType.HWM_CHANGED.ordinal()] = op;
        rv[AlertActionType.SCORE_CHANGED.ordinal()] = op;
        rv[AlertActionType.AMT_CHANGED.ordinal()] = op;

        // UPDATE orig, alert_id; CLOSE 

        AlertActionType actionType = AlertActionType.CLOSE;
        list.clear();
        list.addAll(common);
        initializeForUpdate(sb);
        appendParams(sb, list, ", ");
        // The closed status is a literal, so CLOSE binds the same 13 params as the shared variant.
        sb.append(", alert_status=").append(AlertStatus.CLOSED.sqlLiteralValue);
        sb.append(" WHERE ");
        appendParams(sb, where, " AND ");
        list.addAll(where);
        // The stat name ends with the action type's string form, giving each variant its own
        // counter.
        rv[actionType.ordinal()] = new SqlOp(sb.toString(), list,
                new ElapsedTimeStats(statNamePrefix + actionType, desc));

        // UPDATE orig, alert_id; REOPEN

        actionType = AlertActionType.REOPEN;
        list.clear();
        list.addAll(common);

        /*
            base_rule_id = ?,
            rule_version_nbr = ?,
            queue_id = ?,
            [,<init field> = ?]* 
            alert_service_cnt = 0, 
            alert_status = 'ACTIVE', 
            alert_version_nbr = alert_version_nbr + 1,
            final_disposition_timestamp = NULL,  
            fraud_type_code = NULL,  
            pause_elapsed_time = NULL,  
            pause_timestamp = NULL,  
            result_id = NULL,  
            src_alert_id = NULL,  
            src_alert_type = NULL,  
            src_alert_version_nbr = NULL, 
            system_service_timestamp = NULL, 
            user_service_timestamp = NULL 				
         */

        list.add(alertParams.get("base_rule_id"));
        // REOPEN rewrites the rule, queue, org, initial score, amount and timestamp columns from
        // the current transaction, as if the alert were newly created.
        list.add(alertParams.get("rule_version_nbr"));
        list.add(alertParams.get("queue_id"));
        list.add(alertParams.get("init_fraud_score_1"));
        list.add(alertParams.get("init_fraud_score_2"));
        list.add(alertParams.get("init_fraud_score_3"));
        list.add(alertParams.get("init_fraud_score_4"));
        list.add(alertParams.get("init_transaction_amt"));
        list.add(alertParams.get("init_transaction_mod_amt"));
        list.add(alertParams.get("init_smh_activity_type"));
        list.add(alertParams.get("init_transaction_timestamp"));
        list.add(alertParams.get("create_timestamp"));
        list.add(alertParams.get("next_service_timestamp"));
        list.add(alertParams.get("queue_entry_timestamp"));
        list.add(alertParams.get("multi_org_id"));
        list.add(alertParams.get("tenant_multi_org_id"));
        list.add(alertParams.get("init_cmx_tran_id"));
        list.add(alertParams.get("init_smh_acct_type"));

        initializeForUpdate(sb);
        appendParams(sb, list, ", ");
        // Resets the service count, bumps alert_version_nbr and, through the appendNull calls,
        // clears disposition, pause, result and source-alert columns. These are literals, so they
        // add no bound params.
        sb.append(", alert_service_cnt = 0");
        // Unlike the insert, which uses AlertStatus.ACTIVE.sqlLiteralValue, this writes the enum's
        // string form inside quotes.
        sb.append(", alert_status='").append(AlertStatus.ACTIVE).append("'");
        sb.append(", alert_version_nbr = alert_version_nbr + 1");
        appendNull(sb, "final_disposition_timestamp");
        appendNull(sb, "fraud_type_code");
        appendNull(sb, "pause_elapsed_time");
        appendNull(sb, "pause_timestamp");
        appendNull(sb, "result_id");
        appendNull(sb, "src_alert_id");
        appendNull(sb, "src_alert_type");
        appendNull(sb, "src_alert_version_nbr");
        appendNull(sb, "system_service_timestamp");
        appendNull(sb, "user_service_timestamp");
        
        sb.append(" WHERE ");
        appendParams(sb, where, " AND ");
        list.addAll(where);
        rv[actionType.ordinal()] = new SqlOp(sb.toString(), list,
                new ElapsedTimeStats(statNamePrefix + actionType, desc));

        //  UPDATE orig, alert_id; QUEUE_CHANGED		

        actionType = AlertActionType.QUEUE_CHANGED;

        list.clear();
        list.addAll(common);
        // QUEUE_CHANGED moves the alert to the current queue and rule, restarts its queue and
        // service timestamps, and clears result_id.
        list.add(alertParams.get("queue_id"));
        list.add(alertParams.get("base_rule_id"));
        list.add(alertParams.get("rule_version_nbr"));
        list.add(alertParams.get("next_service_timestamp"));
        list.add(alertParams.get("queue_entry_timestamp"));
        initializeForUpdate(sb);
        appendParams(sb, list, ", ");
        appendNull(sb, "result_id");
        sb.append(" WHERE ");
        appendParams(sb, where, " AND ");
        list.addAll(where);
        rv[actionType.ordinal()] = new SqlOp(sb.toString(), list,
                new ElapsedTimeStats(statNamePrefix + actionType, desc));

        // UPDATE orig, alert_id;  BBW	

        actionType = AlertActionType.BBW;

        list.clear();
        list.addAll(common);
        // BBW adds only next_service_timestamp to the common columns.
        list.add(alertParams.get("next_service_timestamp"));
        initializeForUpdate(sb);
        appendParams(sb, list, ", ");
        sb.append(" WHERE ");
        appendParams(sb, where, " AND ");
        list.addAll(where);
        rv[actionType.ordinal()] = new SqlOp(sb.toString(), list,
                new ElapsedTimeStats(statNamePrefix + actionType, desc));

        return rv;
    }

    /**
     * The ", " prefix means it must follow at least one earlier assignment.
     */
    private static void appendNull(StringBuilder sb, String col) {
        sb.append(", ").append(col).append("=NULL");
    }

    /**
     * Writes "col=?" for each param joined by the delimiter. For example, [a, b] with " AND "
     * gives "a=? AND b=?". An empty list writes nothing. It uses columnName, not the param's name.
     */
    private static void appendParams(StringBuilder sb,
            List<SqlParam> params, String delimiter) {

        int e = params.size();
        if (e == 0) {
            return;
        }

        sb.append(params.get(0).columnName).append("=?");
        for (int i = 1; i < e; i++) {
            sb.append(delimiter);
            sb.append(params.get(i).columnName).append("=?");
        }
    }

    private TreeMap<String, ColumnInfo> columnsByName(SqlDatabase db, String tbl) {

        ArrayList<ColumnInfo> colList;
        try {
            // Wraps a metadata failure as ConfigurationException, so building the factory fails at
            // once instead of producing partial SQL.
            colList = db.getColumnInfo("fcm_alert");
        } catch (SQLException e) {
            throw new ConfigurationException(e);
        }

        // Case-insensitive keys let lookups such as "alert_id" match whatever case the database
        // metadata reports.
        TreeMap<String, ColumnInfo> rv = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        for (ColumnInfo col : colList) {
            rv.put(col.columnName, col);
        }

        return rv;
    }

    /**
     * Sorting with SqlParam.comparator fixes the column order. Both the SQL and the bound list use
     * that sorted list, so they stay aligned. With fetchContactGmtOffset, tenant_multi_org_id is
     * bound twice: once as an inserted column and once in the gmt_offset subquery.
     */
    private Insert constructInsert(SqlDatabase db, TreeMap<String, SqlParam> alertParams) {

        Collection<SqlParam> insertParams = constructInsertParams(alertParams);

        ArrayList<SqlParam> list = new ArrayList<>(insertParams);
        Collections.sort(list, SqlParam.comparator);

        String sql = constructInsertSQL(db, list);

        if (fetchContactGmtOffset) {
            list.add(alertParams.get("contact_type"));
            list.add(alertParams.get("contact_value"));
            list.add(alertParams.get("tenant_multi_org_id"));
        }

        return new Insert(sql, list,
                new ElapsedTimeStats(prefix(db) + ".Insert", "Insert new alert record."));
    }

    /**
     * 
     * @param api The message
     * @param db alert database
     * @param alertTypes the configured alert types
     * @param user alert table field, and config param
     * @param origin alert table field and config param
     * @param fetchContactGmtOffset true if it is necessary to select value from
     * the contact table
     * @param defaultGmtOffset gmt offset used when no contact value is found
     */
    public AlertFactory(MessageAPI api, SqlDatabase db,
            AlertType[] alertTypes,
            String user,
            String origin,
            boolean fetchContactGmtOffset,
            float defaultGmtOffset) {
        this.user = user;
        this.origin = origin;
        this.fetchContactGmtOffset = fetchContactGmtOffset;
        this.defaultGmtOffset = defaultGmtOffset;
        this.alertTypes = alertTypes;

        TreeMap<String, ColumnInfo> cols = columnsByName(db, "fcm_alert");
        TreeMap<String, SqlParam> alertParams = buildAlertParams(api, db, cols);

        // Must run after alertTypes is assigned, because Select reads that field. All three
        // builders share the param instances in alertParams.
        select = new Select(db, alertTypes.length, cols, alertParams);
        insert = constructInsert(db, alertParams);
        updates = constructUpdates(api, alertParams, db, cols);
    }

    /**
     * Keeps every param except alert_id, which is supplied by a sequence or generated by the
     * database, and any whose name ends in '$'. The serviceable$ entry carries that suffix and is
     * a CASE expression rather than a column.
     */
    private Collection<SqlParam> constructInsertParams(TreeMap<String, SqlParam> alertParams) {
        ArrayList<SqlParam> rv = new ArrayList<>();
        for (SqlParam p : alertParams.values()) {
            if (p.name.equalsIgnoreCase("alert_id") || p.name.endsWith("$")) {
                continue;
            }
            rv.add(p);
        }
        return rv;
    }

    private static String prefix(SqlDatabase db) {
        // For example, schema S gives stat names starting "Walk.Alert.S.FCM_ALERT".
        return "Walk.Alert." + db.getDefaultSchema() + ".FCM_ALERT";
    }

    /**
     * Execute the alert update from txn.alertContext
     * @param txn the context
     * @throws SQLException in case of SQL failure
     */
    public void updateAlert(ServerTransaction txn) throws SQLException {
        // The context's action type must map to a slot that constructUpdates filled.
        int actionTypeOrd = txn.alertContext.actionType.ordinal();
        SqlOp op = updates[actionTypeOrd];
        op.execute(txn);
    }

    /**
     * Builds a timestamp by adding the decoded millisecond values of rqo_tran_date and
     * rqo_tran_time.
     */
    private static class RqoTimestampParam extends TimestampParam {

        private final Field rqo_tran_date, rqo_tran_time;

        protected RqoTimestampParam(ColumnInfo columnInfo, MessageAPI api) {
            super(columnInfo);
            rqo_tran_date = api.getField("rqo_tran_date");
            rqo_tran_time = api.getField("rqo_tran_time");
        }

        @Override
        protected Timestamp value(Transaction txn) {
            // Without a date the column is bound as null; without a time the date value is used
            // alone. For example, a date decoding to D ms plus a time of 09:30 (34,200,000 ms)
            // gives D + 34,200,000.
            if (rqo_tran_date.isMissing(txn)) {
                return null;
            }
            long rv = rqo_tran_date.decodeMilliTime(txn);
            if (!rqo_tran_time.isMissing(txn)) {
                rv += rqo_tran_time.decodeMilliTime(txn);
            }
            return new Timestamp(rv);
        }
    }

    /**
     * Base timestamp param whose value is alertContext.now. Every plain timestamp column in one
     * statement therefore gets the same instant, and subclasses replace value to use another
     * source.
     */
    static class TimestampParam extends SqlParam {

        protected TimestampParam(ColumnInfo columnInfo) {
            super(columnInfo);
        }

        Timestamp value(Transaction txn) {
            // Casts to ServerTransaction, so it only works for server transactions that have an
            // alert context.
            Timestamp rv = ((ServerTransaction) txn).alertContext.now;
            assert rv != null;
            return rv;
        }

        @Override
        protected void appendLiteral0(
                Transaction txn, StringBuilder sb, SqlConnection cnxn) {
            // Literal form uses Timestamp.toString, which renders the JDBC escape format
            // yyyy-mm-dd hh:mm:ss.fffffffff.
            sb.append("TIMESTAMP'").append(value(txn)).append("'");
        }

        @Override
        protected int setParameter0(int param, PreparedStatement stmt,
                Transaction txn, SqlConnection cnxn) throws SQLException {
            // Each param fills one placeholder and returns the next index for the following param.
            stmt.setTimestamp(param, value(txn));
            return param + 1;
        }
    }

    private static TreeMap<String, SqlParam> buildAlertParams(
            MessageAPI api, SqlDatabase db, TreeMap<String, ColumnInfo> cols) {

        // Keys are fcm_alert column names, except serviceable$. The message field names given to
        // api.getField decide where each value comes from.
        TreeMap<String, SqlParam> rv = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        {	// special 
            // The CASE expression sits in Select's column list and holds one placeholder. It is
            // bound to alertContext.now and yields 1 when next_service_timestamp is NULL or not
            // later than now, otherwise 0.
            SqlParam p = new SqlParam(
                    "CASE WHEN next_service_timestamp IS NULL OR next_service_timestamp <= ? THEN 1 ELSE 0 END AS serviceable$",
                    "serviceable$") {
                @Override
                protected void appendLiteral0(Transaction txn, StringBuilder sb, SqlConnection cnxn) {
                    AlertContext ctx = ((ServerTransaction) txn).alertContext;
                    // Uses the connection's own timestamp literal formatting rather than the
                    // TIMESTAMP'...' form of TimestampParam.
                    ctx.sqlConnection.appendTimestampAsLiteral(sb, ctx.now.getTime());
                }

                @Override
                protected int setParameter0(int param, PreparedStatement stmt, Transaction txn, SqlConnection cnxn) throws SQLException {
                    AlertContext ctx = ((ServerTransaction) txn).alertContext;
                    stmt.setTimestamp(param, ctx.now);
                    return param + 1;
                }
            };
            rv.put("serviceable$", p);
        }

        // RRR Score is integer or not present		
        rv.put("init_fraud_score_1", new IntFieldParameter(cols.get("init_fraud_score_1"), api.getField("rrr_score_1")));
        rv.put("init_fraud_score_2", new IntFieldParameter(cols.get("init_fraud_score_2"), api.getField("rrr_score_2")));
        rv.put("init_fraud_score_3", new IntFieldParameter(cols.get("init_fraud_score_3"), api.getField("rrr_score_3")));
        rv.put("init_fraud_score_4", new IntFieldParameter(cols.get("init_fraud_score_4"), api.getField("rrr_score_4")));

        rv.put("init_transaction_amt", new DoubleFieldParameter(cols.get("init_transaction_amt"), api.getField("cmx_client_amt")));
        rv.put("init_transaction_mod_amt", new DoubleFieldParameter(cols.get("init_transaction_mod_amt"), api.getField("cmx_mod_amt")));
        rv.put("init_transaction_timestamp", new RqoTimestampParam(cols.get("init_transaction_timestamp"), api));
        rv.put("init_cmx_tran_id", new LongFieldParameter(cols.get("init_cmx_tran_id"), api.getField("cmx_tran_id")));

        rv.put("lst_transaction_timestamp", new RqoTimestampParam(cols.get("lst_transaction_timestamp"), api));
        rv.put("create_timestamp", new TimestampParam(cols.get("create_timestamp")));
        rv.put("next_service_timestamp", new TimestampParam(cols.get("next_service_timestamp")));
        rv.put("queue_entry_timestamp", new TimestampParam(cols.get("queue_entry_timestamp")));
        rv.put("user_service_timestamp", new TimestampParam(cols.get("user_service_timestamp")));
        rv.put("system_service_timestamp", new TimestampParam(cols.get("system_service_timestamp")));
        rv.put("lstupdt_timestamp", new TimestampParam(cols.get("lstupdt_timestamp")));

        // Used as the WHERE key of updates; the assert catches a context whose alert_id was never
        // set, when assertions are enabled.
        rv.put("alert_id", new LongParameter(cols.get("alert_id")) {
            @Override
            protected long value(Transaction txn) {
                long rv = ((ServerTransaction) txn).alertContext.alert_id;
                assert rv != 0;
                return rv;
            }
        });

        rv.put("queue_id", new LongParameter(cols.get("queue_id")) {
            @Override
            protected long value(Transaction txn) {
                AlertContext ctx = ((ServerTransaction) txn).alertContext;
                // The queue from the context, which must be set before binding.
                return ctx.queue.queue_id;
            }
        });

        rv.put("rule_version_nbr", new IntParameter(cols.get("rule_version_nbr")) {
            @Override
            protected int value(Transaction txn) {
                AlertContext ctx = ((ServerTransaction) txn).alertContext;
                return ctx.firedRule.rule_version_nbr;
            }
        });

        rv.put("parent_alert_type", new StringParameter(cols.get("parent_alert_type")) {
            @Override
            protected String value(Transaction txn) {
                ServerTransaction stxn = (ServerTransaction) txn;
                EntityType t = stxn.alertContext.alertType.parent_alert_type;
                // Binds NULL when the alert type has no parent type.
                return t == null ? null : t.sqlValue;
            }
        });

        rv.put("parent_alert_value", new StringParameter(cols.get("parent_alert_value")) {

            @Override
            protected String value(Transaction txn) {
                ServerTransaction stxn = (ServerTransaction) txn;
                AlertType t = stxn.alertContext.alertType;
                // Binds NULL when the parent field is not configured or missing from the message.
                return stringOrNull(t.parent_alert_type_field_name, txn);
            }
        });

        rv.put("tenant_multi_org_id", new IntParameter(cols.get("tenant_multi_org_id")) {
            @Override
            protected int value(Transaction txn) {
                // Both org params read the transaction's multi-org, not the alert context.
                return ((ServerTransaction) txn).getMultiOrg().tenantMultiOrgId;
            }
        });

        rv.put("multi_org_id", new IntParameter(cols.get("multi_org_id")) {
            @Override
            protected int value(Transaction txn) {
                return ((ServerTransaction) txn).getMultiOrg().id;
            }
        });

        rv.put("base_rule_id", new IntParameter(cols.get("base_rule_id")) {
            @Override
            protected int value(Transaction txn) {
                return ((ServerTransaction) txn).alertContext.firedRule.base_rule_id;
            }
        });

        // fraud scores

        rv.put("fraud_score_1", new Score(cols.get("fraud_score_1"), api.getField("rrr_score_1")) {
            // Each Score subclass only says which stored column of the existing Alert to fall back
            // on; the binding logic lives in Score.setParameter.
            @Override
            protected Integer existingValue(Alert a) {
                return a.fraud_score_1;
            }
        });

        rv.put("fraud_score_2", new Score(cols.get("fraud_score_2"), api.getField("rrr_score_2")) {
            @Override
            protected Integer existingValue(Alert a) {
                return a.fraud_score_2;
            }
        });

        rv.put("fraud_score_3", new Score(cols.get("fraud_score_3"), api.getField("rrr_score_3")) {
            @Override
            protected Integer existingValue(Alert a) {
                return a.fraud_score_3;
            }
        });

        rv.put("fraud_score_4", new Score(cols.get("fraud_score_4"), api.getField("rrr_score_4")) {
            @Override
            protected Integer existingValue(Alert a) {
                return a.fraud_score_4;
            }
        });

        // high-water marks 

        rv.put("hwm_fraud_score_1", new HighWaterMark(cols.get("hwm_fraud_score_1"), api.getField("rrr_score_1")) {
            // High-water marks read the same rrr_score fields as the plain scores but keep the
            // maximum seen so far.
            @Override
            protected Integer existingValue(Alert a) {
                return a.hwm_fraud_score_1;
            }
        });

        rv.put("hwm_fraud_score_2", new HighWaterMark(cols.get("hwm_fraud_score_2"), api.getField("rrr_score_2")) {
            @Override
            protected Integer existingValue(Alert a) {
                return a.hwm_fraud_score_2;
            }
        });

        rv.put("hwm_fraud_score_3", new HighWaterMark(cols.get("hwm_fraud_score_3"), api.getField("rrr_score_3")) {
            @Override
            protected Integer existingValue(Alert a) {
                return a.hwm_fraud_score_3;
            }
        });

        rv.put("hwm_fraud_score_4", new HighWaterMark(cols.get("hwm_fraud_score_4"), api.getField("rrr_score_4")) {
            @Override
            protected Integer existingValue(Alert a) {
                return a.hwm_fraud_score_4;
            }
        });

        //  amounts

        rv.put("lst_transaction_amt", new Amount(cols.get("lst_transaction_amt"), api.getField("cmx_client_amt")) {
            // Amount subclasses name the existing alert's stored amount used when the message
            // lacks the field.
            @Override
            protected Double existingValue(Alert a) {
                return a.lst_transaction_amt;
            }
        });

        rv.put("lst_transaction_mod_amt", new Amount(cols.get("lst_transaction_mod_amt"), api.getField("cmx_mod_amt")) {
            @Override
            protected Double existingValue(Alert a) {
                return a.lst_transaction_mod_amt;
            }
        });

        // Both are trimmed or raw string fields of the message, bound as given by
        // StringFieldParameter.
        rv.put("init_smh_acct_type", new StringFieldParameter(
                cols.get("init_smh_acct_type"), api.getField("smh_acct_type")));

        rv.put("init_smh_activity_type", new StringFieldParameter(
                cols.get("init_smh_activity_type"), api.getField("smh_activity_type")));

        rv.put("alert_type", new StringParameter(cols.get("alert_type")) {
            @Override
            protected String value(Transaction txn) {
                // The entity type's SQL value from the context's alert type; Select binds the same
                // values as constants.
                return ((ServerTransaction) txn).alertContext.alertType.type.sqlValue;
            }
        });

        rv.put("alert_value", new StringParameter(cols.get("alert_value")) {
            @Override
            protected String value(Transaction txn) {
                AlertType t = ((ServerTransaction) txn).alertContext.alertType;
                return stringOrNull(t.field_name, txn);
            }
        });

        // Also the first bound value of the insert's gmt_offset subquery.
        rv.put("contact_type", new StringParameter(cols.get("contact_type")) {
            @Override
            protected String value(Transaction txn) {
                ServerTransaction stxn = (ServerTransaction) txn;
                return stxn.alertContext.alertType.contact_type.sqlValue;
            }
        });

        rv.put("contact_value", new StringParameter(cols.get("contact_value")) {
            @Override
            protected String value(Transaction txn) {
                AlertType t = ((ServerTransaction) txn).alertContext.alertType;
                return stringOrNull(t.contact_type_field_name, txn);
            }
        });

        return rv;
    }

    /**
     * Fraud score, specialized from parameter with code to skip or get the
     * existing value when the field is not present.
     */
    private abstract static class Score extends IntFieldParameter {

        public Score(ColumnInfo column, Field field) {
            super(column, field);
        }

        /**
         * Returns the stored value of this score column from an existing alert.
         */
        protected abstract Integer existingValue(Alert alert);

        /**
         * existingAlert is null for a new alert, so a missing field then binds NULL.
         */
        protected Integer existingValue(Transaction txn) {
            Alert a = ((ServerTransaction) txn).alertContext.existingAlert;
            return a == null ? null : existingValue(a);
        }

        @Override
        public int setParameter(int param, PreparedStatement stmt, Transaction txn,
                SqlConnection cnxn) throws SQLException {

            int val;
            // When the field is missing, the stored score is reused. For example, stored 700 binds
            // 700, and no stored alert binds NULL. When the field is present, the current score is
            // bound as-is, even if lower.
            if (field.isMissing(txn)) {
                Integer e = existingValue(txn);
                if (e == null) {
                    return setNull(param, stmt);
                }
                val = e;
            } else {
                val = value(txn);
            }

            stmt.setInt(param, val);
            return param + 1;
        }
    }

    /**
     * Amount specialized from parameter with code to skip or get the existing
     * value when the field isn't present.
     */
    private abstract static class Amount extends DoubleFieldParameter {

        public Amount(ColumnInfo column, Field field) {
            super(column, field);
        }

        protected abstract Double existingValue(Alert alert);

        protected Double existingValue(Transaction txn) {
            Alert a = ((ServerTransaction) txn).alertContext.existingAlert;
            return a == null ? null : existingValue(a);
        }

        @Override
        public int setParameter(int param, PreparedStatement stmt, Transaction txn,
                SqlConnection cnxn) throws SQLException {

            double val;
            // Same rule as Score, using the field's double value. For example, a missing amount
            // with a stored 125.50 binds 125.50.
            if (field.isMissing(txn)) {
                Double e = existingValue(txn);
                if (e == null) {
                    return setNull(param, stmt);
                }
                val = e;
            } else {
                val = field.getDouble(txn);
            }

            stmt.setDouble(param, val);
            return param + 1;
        }

    }

    /**
     * High-water mark specialized from {@link Score} with code to skip or get
     * the existing value when the field is not present and assign the max of it
     * and the current score when the field is present.
     */
    private abstract static class HighWaterMark extends Score {

        public HighWaterMark(ColumnInfo column, Field field) {
            super(column, field);
        }

        @Override
        public int setParameter(int param, PreparedStatement stmt, Transaction txn,
                SqlConnection cnxn) throws SQLException {

            // Resolves to the subclass's stored high-water mark; it is read before the branch
            // because both paths use it.
            final Integer e = existingValue(txn);

            int val;
            if (field.isMissing(txn)) {
                if (e == null) {
                    return setNull(param, stmt);
                }
                val = e;
            } else {
                // Example: stored 700 and current 650 binds 700; current 820 binds 820; field
                // missing with no stored alert binds NULL.
                val = super.value(txn);
                if (e != null) {
                    val = Math.max(e, val);
                }
            }

            stmt.setInt(param, val);
            return param + 1;
        }
    }

    /**
     * Returns null for an unconfigured field reference or a missing field. Otherwise it decodes
     * the trimmed value into the transaction context's StringBuilder and copies it out.
     */
    private static String stringOrNull(Field f, Transaction txn) {
        if (f == null || f.isMissing(txn)) {
            return null;
        }
        StringBuilder sb = txn.context.getStringBuilder();
        f.decodeTrim(txn, sb);
        return sb.toString();
    }

    @Override
    public void accept(Stat.Visitor visitor) {
        // Each group is null-checked so a partly built factory can still be visited; null update
        // slots are skipped.
        if (insert != null) {
            visitor.visit(insert.stats);
        }

        if (select != null) {
            for (Stat stat : select.stats) {
                visitor.visit(stat);
            }
        }

        if (updates != null) {
            for (SqlOp update : updates) {
                if (update != null) {
                    visitor.visit(update.stats);
                }
            }
        }
    }

    /**
     * Select to fetch the Alerts that might be updated for a transaction.
     */
    public class Select {

        /**
         * Both arrays are indexed by the number of entity types present in a transaction minus
         * one.
         */
        private final ElapsedTimeStats stats[];
        private final String sql[];

        private final SqlParam serviceable$, tenantMultiOrg;

        // [EntityType.ordinal]
        private final StringFieldParameter alertValueParamsByEntityType[];
        private final StringParameter alertTypeParamsByEntityType[];

        Select(SqlDatabase db, int entityTypeCnt, TreeMap<String, ColumnInfo> cols,
                TreeMap<String, SqlParam> alertParams) {

            sql = new String[entityTypeCnt];
            stats = new ElapsedTimeStats[entityTypeCnt];
            serviceable$ = alertParams.get("serviceable$");
            tenantMultiOrg = alertParams.get("tenant_multi_org_id");

            constructSelectByTupleSQL(db);

            String p = prefix(db);
            for (int i = 1; i <= entityTypeCnt; i++) {
                // Names run from "Select 1" up to the alert type count, one per IN-list length.
                stats[i - 1] = new ElapsedTimeStats(p + ".Select " + i, "Select alerts of " + i + " + entity type(s).");
            }

            alertTypeParamsByEntityType = constructAlertTypeParams(alertTypes, cols);
            alertValueParamsByEntityType = constructAlertValueParams(alertTypes, cols);

        }

        private StringParameter[] constructAlertTypeParams(AlertType[] alertTypes, TreeMap<String, ColumnInfo> cols) {
            StringParameter[] rv = new StringParameter[EntityType.valueCount];
            ColumnInfo col = cols.get("alert_type");
            // If two alert types share an entity type, the later one overwrites the earlier entry.
            for (AlertType alertType : alertTypes) {
                rv[alertType.type.ordinal()] = new StringParameter(col, alertType.type.sqlValue);
            }
            return rv;
        }

        private StringFieldParameter[] constructAlertValueParams(
                AlertType[] alertTypes, TreeMap<String, ColumnInfo> cols) {
            StringFieldParameter[] rv = new StringFieldParameter[EntityType.valueCount];
            ColumnInfo col = cols.get("alert_value");
            for (AlertType alertType : alertTypes) {
                rv[alertType.type.ordinal()] = new StringFieldParameter(col, alertType.field_name);
            }
            return rv;
        }

        /**
         * Builds one SQL variant per possible number of (alert_type, alert_value) pairs. Variant i
         * has i+1 tuples; for example, sql[1] ends in "(?,?), (?,?) ". The prefix before the
         * tuples comes from db.type.tupleValue.
         */
        private void constructSelectByTupleSQL(SqlDatabase db) {
            /*
            SELECT alert_id, alert_type, alert_status, alert_version_nbr, queue_id, result_id,
            fraud_score_1, fraud_score_2, fraud_score_3, fraud_score_4,
            lst_transaction_amt, lst_transaction_mod_amt, 
            hwm_fraud_score_1, hwm_fraud_score_2, hwm_fraud_score_3, hwm_fraud_score_4, 
            serviceable$
            FROM fcm_alert
            WHERE tenant_multi_org_id = ?
            AND (alert_type, alert_value) IN ((?, ?), (?, ?), (?, ?)) [**]

             */

            final StringBuilder sb = new StringBuilder();
            sb.append("SELECT");
            sb.append(" alert_id");
            sb.append(", alert_type");
            sb.append(", alert_status");
            sb.append(", alert_version_nbr");
            sb.append(", queue_id");
            sb.append(", result_id");
            sb.append(", fraud_score_1");
            sb.append(", fraud_score_2");
            sb.append(", fraud_score_3");
            sb.append(", fraud_score_4");
            sb.append(", lst_transaction_amt");
            sb.append(", lst_transaction_mod_amt");
            sb.append(", hwm_fraud_score_1");
            sb.append(", hwm_fraud_score_2");
            sb.append(", hwm_fraud_score_3");
            sb.append(", hwm_fraud_score_4");
            sb.append(", ").append(serviceable$.columnName);
            sb.append(" FROM fcm_alert");
            sb.append(" WHERE tenant_multi_org_id=?");
            sb.append(" AND (alert_type, alert_value) IN (");
            sb.append(db.type.tupleValue);
            // Marks where the tuple list begins so each variant can truncate back to it.
            int len = sb.length();
            for (int i = 0; i < sql.length; i++) {
                // start fresh after the IN (

                sb.setLength(len);

                // [**] ..(?,?),...
                for (int j = 0; j <= i; j++) {
                    sb.append("(?,?), ");
                }

                // [**] remove the last comma, close the list,
                sb.setLength(sb.lastIndexOf(","));
                sb.append(" ) ");

                if (db.isLockAlerts()) {
                    // With alert locking on, the selected rows stay locked until the surrounding
                    // database transaction ends.
                    sb.append("FOR UPDATE");
                }

                sql[i] = sb.toString();
                if (logger.isDebugEnabled()) {
                    logger.debug(sql[i]);
                }
            }
        }

        /**
         * Get Alerts for a transaction
         * @param txn the current transaction
         * @return Alert[] containing all alerts found for each of the entity
         * types, or null if undefined
         * @throws SQLException
         */
        public Alert[] getAlertsByEntityType(ServerTransaction txn) throws SQLException {

            // Reuses the connection's params list, clearing it on each call. Its order must match
            // the placeholders: serviceable$ in the column list, then tenant_multi_org_id, then
            // one type/value pair per present entity type.
            final SqlConnection cnxn = txn.alertContext.sqlConnection;
            final ArrayList<SqlParam> params = cnxn.params;

            params.clear();
            params.add(serviceable$);
            params.add(tenantMultiOrg);
            // Iterates the alert service's current metadata types and adds a pair only when that
            // type's message field is present.
            for (AlertType at : txn.alertService.metadataView.alertTypes) {
                if (!at.field_name.isMissing(txn)) {
                    int x = at.type.ordinal();
                    params.add(alertTypeParamsByEntityType[x]);
                    params.add(alertValueParamsByEntityType[x]);
                }
            }

            // [EntityType.ordinal]
            Alert rv[] = new Alert[EntityType.valueCount];

            // only the serviceable$ & tenant_multi_org_id params
            if (cnxn.params.size() == 2) {
                return rv;		// no alerts possible to process
            }

            final int paramCnt = cnxn.params.size();
            // For example, 3 entity types present give 8 params, so typeCnt is 3, which selects
            // sql[2] and stats[2].
            final int typeCnt = (paramCnt - 2) >> 1;

            ElapsedTimeStats stat = stats[typeCnt - 1];
            long t0 = stat.nanoTime();

            final PreparedStatement ps = cnxn.getPreparedStatement(sql[typeCnt - 1]);
            try {
                cnxn.setParameters(ps, txn, params);

                try {
                    ps.execute();
                    ResultSet rs = ps.getResultSet();

                    final boolean trace = logger.isTraceEnabled();
                    while (rs.next()) {
                        Alert alert = new Alert(rs);
                        // Results are placed by the row's alert type. If several rows share a
                        // type, the last one read wins.
                        rv[alert.alert_type.ordinal()] = alert;
                        if (trace) {
                            logger.trace(alert);
                        }
                    }

                    // Elapsed time is recorded only on success; each failure type is counted in
                    // the stat and rethrown, and the statement is always released.
                    stat.addElapsedTime(t0);
                } catch (RuntimeException x) {
                    stat.error(x);
                    throw x;
                } catch (Error x) {
                    stat.error(x);
                    throw x;
                } catch (SQLException x) {
                    stat.error(x);
                    throw x;
                }
            } finally {
                cnxn.release(ps);
            }

            return rv;
        }

    } // Select

    /**
     * SQL to insert an Alert.
     */
    public static class Insert {

        final String sql;
        final SqlParam params[];
        final ElapsedTimeStats stats;

        Insert(String sql, List<SqlParam> params, ElapsedTimeStats stats) {
            this.sql = sql;
            // Stores the params as an array, so later changes to the caller's list do not reach
            // this statement.
            this.params = params.toArray(new SqlParam[params.size()]);
            this.stats = stats;
        }

        public long insert(ServerTransaction txn) throws SQLException {
            final long t = stats.nanoTime();

            final SqlConnection cnxn = txn.alertContext.sqlConnection;
            PreparedStatement ps = null;

            try {
                // Requests alert_id as a generated key, so the new id comes back through
                // getGeneratedKeys whether it came from the Oracle sequence or from the database.
                ps = cnxn.getPreparedStatement(sql, "alert_id");

                cnxn.setParameters(ps, txn, params);

                int rowsUpdated = ps.executeUpdate();
                // Anything other than exactly one inserted row becomes an SQLException, which the
                // catch below counts.
                if (rowsUpdated != 1) {
                    throw new SQLException("No Rows Updated");
                }

                ResultSet rs = ps.getGeneratedKeys();
                boolean b = rs.next();
                assert b;
                long rv = rs.getLong(1);
                rs.close();

                stats.addElapsedTime(t);
                return rv;

            } catch (SQLException e) {
                stats.error(e);
                throw e;
            } catch (RuntimeException e) {
                // Runtime exceptions and errors are also logged; SQLExceptions are only counted
                // and rethrown.
                logger.error("", e);
                stats.error(e);
                throw e;
            } catch (Error e) {
                logger.error("", e);
                stats.error(e);
                throw e;
            } finally {
                cnxn.release(ps);
            }
        }
    } // Insert

    /**
     * SQL to update an Alert.
     */
    public static class SqlOp {

        /**
         * Holds null sql, params and stats; execute is overridden so none of them is touched. The
         * cast picks the array constructor, because a bare null would match both overloads.
         */
        public static final SqlOp NO_OP = new SqlOp(null, (SqlParam[]) null, null) {
            @Override
            public void execute(ServerTransaction txn) throws SQLException {
                // no op
            }
        };

        final String sql;
        final SqlParam params[];
        final ElapsedTimeStats stats;

        SqlOp(String sql, SqlParam params[], ElapsedTimeStats stats) {
            this.sql = sql;
            this.params = params;
            this.stats = stats;
            // Logs every built statement at debug level when it is created.
            if (sql != null && logger.isDebugEnabled()) {
                logger.debug(sql);
            }
        }

        SqlOp(String sql, List<SqlParam> params, ElapsedTimeStats stats) {
            this(sql, params.toArray(new SqlParam[params.size()]), stats);
        }

        /**
         * Binds each param in array order starting at index 1, with each call returning the next
         * free index. In the shared update, the 12 SET params fill 1..12 and alert_id fills 13.
         */
        public void execute(ServerTransaction txn) throws SQLException {

            long t = stats.nanoTime();

            final SqlConnection cnxn = txn.alertContext.sqlConnection;
            PreparedStatement ps = null;
            try {
                ps = cnxn.getPreparedStatement(sql);
                cnxn.trace(txn, params);

                int p = 1;
                for (SqlParam param : params) {
                    p = param.setParameter(p, ps, txn, cnxn);
                }
                ps.execute();
                stats.addElapsedTime(t);
            } catch (RuntimeException e) {
                stats.error(e);
                throw e;
            } catch (Error e) {
                stats.error(e);
                throw e;
            } catch (SQLException e) {
                stats.error(e);
                throw e;
            } finally {
                cnxn.release(ps);

            }
        }

    } // SqlOp
}
