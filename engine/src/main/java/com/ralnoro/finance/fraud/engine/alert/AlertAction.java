/*
 * Records actions taken on alerts as rows in fcm_alert_action. Factory reads the column metadata
 * of fcm_alert_action and fcm_alert once, when it is built. It prepares a single INSERT ... SELECT
 * that binds the action type, timestamp and strategy from the transaction's AlertContext, and
 * copies the other shared columns straight from the fcm_alert row with the matching alert_id.
 * NO_OP carries a do-nothing operation and no stats; AlertService uses it when alert actions are
 * disabled.
 */
package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.alert.meta.MetadataFactory;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlParam;
import com.ralnoro.finance.fraud.engine.sql.param.LongParameter;
import com.ralnoro.finance.fraud.engine.sql.param.StringParameter;
import com.ralnoro.finance.fraud.transaction.Transaction;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Writes alert actions to the fcm_alert_action table.
 */
public class AlertAction {

    /**
     * Builds the insert operation for alert actions.
     */
    public static class Factory extends MetadataFactory<Void> {
        private static final Logger logger = Logger.getLogger(AlertAction.class);

        public static final Factory NO_OP = new Factory();

        public final AlertFactory.SqlOp insert;

        /**
         * Returns the fcm_alert columns whose names also appear in actionCols, sorted by name.
         * Because actionCols uses case-insensitive order, a column matches whatever its letter
         * case. The HashSet drops duplicates, and the sort fixes the column order used in both
         * halves of the statement.
         */
        static String[] sharedColumns(SqlDatabase db, TreeMap<String, ColumnInfo> actionCols) throws SQLException {
            HashSet<String> set = new HashSet<String>();
            for (ColumnInfo col : db.getColumnInfo("fcm_alert")) {
                if (actionCols.containsKey(col.columnName)) {
                    set.add(col.columnName);
                }
            }
            String[] rv = new String[set.size()];
            set.toArray(rv);
            Arrays.sort(rv);
            return rv;
        }

        /** Alert action inserts are a function of shared columns, too. */
        protected AlertFactory.SqlOp constructInsert(SqlDatabase db, TreeMap<String, ColumnInfo> actionCols) throws SQLException {
            SqlParam[] params = constructParams(actionCols);
            // a column the action sets itself (strategy_id, where fcm_alert has one too) is not copied
            String[] shared = Arrays.stream(sharedColumns(db, actionCols))
                    .filter(c -> Arrays.stream(params).noneMatch(p -> p.columnName.equalsIgnoreCase(c))).toArray(String[]::new);
            String sql = constructSQL(db, params, shared);
            // alert_id is appended after the three action params because its placeholder, in the
            // WHERE clause, comes after the three in the SELECT list.
            ArrayList<SqlParam> list = new ArrayList<SqlParam>(Arrays.asList(params));
            list.add(new LongParameter(actionCols.get("alert_id")) {
                @Override
                protected long value(Transaction txn) {
                    return ((ServerTransaction)txn).alertContext.alert_id;
                }
            });
            return new AlertFactory.SqlOp(sql, list, stats) {
                @Override
                public void execute(ServerTransaction txn) throws SQLException {
                    super.execute(txn);
                }
            };
        }

        /**
         * Builds the statement text. Example on Oracle with shared columns alert_type and
         * queue_id: INSERT INTO fcm_alert_action ( alert_action_id, action_type, action_timestamp,
         * strategy_id, alert_type, queue_id ) SELECT alert_action_seq.NEXTVAL, ?,?,?, alert_type,
         * queue_id FROM fcm_alert WHERE alert_id=? . Other database types leave out the key column
         * and the sequence.
         */
        private static String constructSQL(SqlDatabase db, SqlParam[] params, String[] shared) {
            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO fcm_alert_action");

            sb.append(" ( ");
            if (db.type == DatabaseType.ORACLE) {
                sb.append("alert_action_id, ");
            }
            for (SqlParam param: params) {
                sb.append(param.columnName).append(", ");
            }
            for (String col : shared) {
                sb.append(col);
                sb.append(", ");
            }
            // Cuts the text back to the last comma, dropping the trailing ", " left by the loops.
            sb.setLength(sb.lastIndexOf(","));
            sb.append(" )");

            sb.append(" SELECT ");
            if (db.type == DatabaseType.ORACLE) {
                sb.append("alert_action_seq.NEXTVAL, ");
            }
            // Exactly three placeholders, one for each entry of constructParams; adding a param
            // there needs another ? here.
            sb.append("?,?,?");
            for (String col : shared) {
                sb.append(", ");
                sb.append(col);
            }
            sb.append(" FROM fcm_alert");
            sb.append(" WHERE alert_id=? ");
            return sb.toString();
        }

        /**
         * Used only for NO_OP: null stats and an insert that does nothing.
         */
        private Factory() {
            super(null, logger);
            insert = AlertFactory.SqlOp.NO_OP;
        }

        /**
         * Reads fcm_alert_action's columns into a case-insensitive map, so lookups such as
         * "alert_id" succeed whatever case the database reports. The insert is then built once. A
         * SQLException from the metadata reads propagates to the caller.
         */
        public Factory(SqlDatabase db) throws SQLException {
            super(new ElapsedTimeStats(
                        "Walk.Alert." + statName(db, "FCM_ALERT_ACTION") + " Insert",
                        "Insert Alert Action."),
                    logger);

            TreeMap<String, ColumnInfo> actionCols = new TreeMap<String, ColumnInfo>(String.CASE_INSENSITIVE_ORDER);
            for (ColumnInfo col : db.getColumnInfo("fcm_alert_action")) {
                actionCols.put(col.columnName, col);
            }
            insert = constructInsert(db, actionCols);
        }

        @Override
        public void accept(Stat.Visitor visitor) {
            visitor.visit(stats);
        }

        /**
         * Binds action_type from the context's AlertActionType string, action_timestamp through
         * TimestampParam, and strategy_id from the alert's queue. The transaction passed in must
         * be a ServerTransaction with alertContext, actionType and queue set.
         */
        private SqlParam[] constructParams(TreeMap<String, ColumnInfo> actionCols) {
            return new SqlParam[] {
                new StringParameter(actionCols.get("action_type"), "") {
                    @Override
                    protected String value(Transaction txn) {
                        return ((ServerTransaction)txn).alertContext.actionType.type;
                    }
                },
                new AlertFactory.TimestampParam(actionCols.get("action_timestamp")),
                new LongParameter(actionCols.get("strategy_id"), 0L) {
                    @Override
                    protected long value(Transaction txn) {
                        return ((ServerTransaction)txn).alertContext.queue.strategy_id;
                    }
                }
            };
        }

        @Override
        protected Void construct(ResultSet rs) throws SQLException {
            throw new UnsupportedOperationException();//never
        }
    }
}
