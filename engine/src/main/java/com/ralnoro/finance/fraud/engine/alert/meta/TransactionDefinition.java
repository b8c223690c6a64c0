/*
 * Maps transaction acronyms to table names from fcm_transaction_definition. The query text depends
 * on the schema. On first use, initSQL inspects the table's columns. Without STOCK_DEFINITION_IND
 * it reads sor_table_name; with that column it reads tdr_table_name, limited to
 * STOCK_DEFINITION_IND = '1'. Either column is aliased to table_name, which is the name the
 * constructor reads. The SQL is cached in a static field, so the schema seen on the first
 * connection fixes the query for every factory in the class loader.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.ColumnInfo;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A TDR/SOR_TABLE_NAME PAIR i.e. 'ATM-table_name'
 *
 * select table_name, transaction_acronym from fcm_transaction_definition;
 *
 */
public class TransactionDefinition {

    /**
     * the transaction key, ie transaction_acronym
     */
    public final String transaction_acronym;
    /**
     * tdr_table_name (or sor_table_name) in fcm_transaction_definition
     */
    public final String tdr_table_name;

    @SuppressWarnings("boxing")
    public TransactionDefinition(ResultSet rs) throws SQLException {
        this.transaction_acronym = rs.getString("transaction_acronym");
        // Reads the aliased column, whichever source column initSQL chose.
        this.tdr_table_name = SqlUtils.trimTrailing(rs, "table_name");
    }

    @Override
    public String toString() {
        return transaction_acronym + " " + tdr_table_name;
    }

    public static class Factory extends MetadataFactory<TransactionDefinition> {

        private static final Logger logger = Logger.getLogger(TransactionDefinition.class);
        /**
         * Static and shared by all factories; null until initSQL first succeeds.
         */
        private static String sql = null;

        public Factory(SqlDatabase db) {
            super(new ElapsedTimeStats(
                    statName(db, TransactionDefinition.class.getSimpleName()),
                    "Get all Transaction Definitions."),
                    logger);
        }

        /**
         * True when STOCK_DEFINITION_IND is absent, matching column names case-insensitively.
         */
        private static boolean is42M1(SqlConnection cnxn) throws SQLException {
            ArrayList<ColumnInfo> cols = cnxn.database.getColumnInfo("fcm_transaction_definition");
            for (ColumnInfo colInfo : cols) {
                if (colInfo.columnName.equalsIgnoreCase("STOCK_DEFINITION_IND")) {
                    return false;
                }
            }
            return true;
        }
        /**
         * Synchronized, so concurrent first calls build the query once; later calls see a non-null
         * sql and return at once.
         */
        private static synchronized void initSQL(SqlConnection cnxn) throws SQLException {
            if (sql == null) {
                final boolean is42M1 = is42M1(cnxn);
                final String tblColNm = (is42M1 ? "sor" : "tdr") + "_table_name";
                final String sqlString = "SELECT " + tblColNm + " AS table_name"
                + ", transaction_acronym"
                + " FROM fcm_transaction_definition"
                + " WHERE logical_del_ind = '0'"
                + " AND transaction_id > '0'"
                + " AND " + tblColNm + " IS NOT NULL"
                + " AND transaction_acronym IS NOT NULL"
                + (is42M1 ? "" : " AND STOCK_DEFINITION_IND = '1'");
                // Assigned only after the whole string is built, so no caller ever sees partial
                // SQL.
                sql = sqlString;
            }
        }

        public HashMap<String,TransactionDefinition> getTransactionTableMap(SqlConnection cnxn) throws SQLException {
            ArrayList<TransactionDefinition> list;
            try {
                initSQL(cnxn);
                list = execute(cnxn, sql);
            } catch (SQLException e) {
                // Logs the query text with the cause and rethrows; sql may still be null here if
                // initSQL itself failed.
                logger.error(sql, e);
                throw e;
            }
            final HashMap<String,TransactionDefinition> rv = new HashMap<String,TransactionDefinition>(list.size());
            for (TransactionDefinition item : list) {
                // Keyed by acronym; if two rows shared an acronym, the later one would win.
                rv.put(item.transaction_acronym, item);
            }
            return rv;
        }

        @Override
        protected TransactionDefinition construct(ResultSet rs) throws SQLException {
            return new TransactionDefinition(rs);
        }
    }
}
