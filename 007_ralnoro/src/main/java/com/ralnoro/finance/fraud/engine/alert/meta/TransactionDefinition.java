/*
 * Loads the live stock transaction definitions and maps each transaction acronym to its TDR table
 * name. Factory builds the query text lazily, once, into a static field shared by every Factory
 * instance. It does this under the class lock, and getTransactionTableMap always runs that step
 * before executing the query. A query failure is logged together with the SQL text and then
 * rethrown to the caller.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A wrapper for the fcm_transaction_definition table fields needed at runtime.
 */
public class TransactionDefinition
{
    public final String transaction_acronym;
    public final String tdr_table_name;

    public TransactionDefinition(ResultSet rs) throws SQLException
    {
        this.transaction_acronym = rs.getString("transaction_acronym");
        // The query aliases tdr_table_name as table_name, so the value is read under that label.
        this.tdr_table_name = SqlUtils.trimTrailing(rs, "table_name");
    }

    /**
     * @see Object#toString
     */
    @Override
    public String toString()
    {
        return this.transaction_acronym + " " + this.tdr_table_name;
    }

    /**
     * Factory for TransactionDefinition.
     */
    public static class Factory extends MetadataFactory<TransactionDefinition>
    {
        private static final Logger logger = Logger.getLogger(TransactionDefinition.class);
        /**
         * Shared by all Factory instances. It stays null until the first initSQL call and is never
         * reset afterwards.
         */
        private static String sql = null;

        public Factory(SqlDatabase db)
        {
            super(new ElapsedTimeStats(statName(db, TransactionDefinition.class.getSimpleName()),
                "Get all Transaction Definitions."), logger);
        }

        /**
         * Static synchronized, so concurrent first callers build and publish the query text
         * exactly once.
         */
        private synchronized static void initSQL(SqlConnection cnxn) throws SQLException
        {
            if (sql == null)
            {
                // Keeps only rows that are not logically deleted, have transaction_id above '0',
                // have a table name and an acronym, and are flagged as stock definitions.
                String s = "SELECT tdr_table_name AS table_name, transaction_acronym"
                    + " FROM fcm_transaction_definition WHERE logical_del_ind = '0'"
                    + " AND transaction_id > '0' AND tdr_table_name IS NOT NULL AND transaction_acronym IS NOT NULL"
                    + " AND STOCK_DEFINITION_IND = '1'";

                sql = s;
            }
        }

        public HashMap<String, TransactionDefinition> getTransactionTableMap(SqlConnection cnxn) throws SQLException
        {
            ArrayList<TransactionDefinition> list;
            try
            {
                initSQL(cnxn);
                list = execute(cnxn, sql);
            }
            catch(SQLException e)
            {
                // The query text is logged with the exception before the exception is rethrown, so
                // the caller still sees the failure.
                logger.error(sql, e);
                throw e;
            }

            // Keyed by acronym. If two rows share an acronym, the row read last wins.
            HashMap<String, TransactionDefinition> rv = new HashMap<String, TransactionDefinition>(list.size());
            for (TransactionDefinition item : list)
                rv.put(item.transaction_acronym, item);

            return rv;
        }

        /**
         * @see MetadataFactory#construct(ResultSet)
         */
        @Override
        protected TransactionDefinition construct(ResultSet rs) throws SQLException
        {
            return new TransactionDefinition(rs);
        }
    }
}
