/*
 * Loads the non-deleted rows of fcm_merchant_bbw into immutable MerchantBBW objects. The nested
 * Factory holds a fixed query and passes it to the inherited MetadataFactory.execute. That method
 * runs the query on the caller's connection, times it under the schema-qualified table name and
 * calls construct once per row. construct simply wraps the private constructor, which copies three
 * columns.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Merchant BBW as listed in table {@code fcm_merchant_bbw}.
 */
public final class MerchantBBW {
    public final long queue_call_result_id;
    public final String hct_term_cntry_code;
    public final boolean not_in_ind;

    /**
     * Reads columns by name, so the order of the SELECT list does not matter. The asserts run only
     * when assertions are enabled; otherwise a zero id or a NULL country code passes through
     * unchecked.
     */
    private MerchantBBW(ResultSet rs) throws SQLException {
        this.queue_call_result_id = rs.getLong("queue_call_result_id");
        assert this.queue_call_result_id > 0;
        this.hct_term_cntry_code = rs.getString("hct_term_cntry_code");
        assert this.hct_term_cntry_code != null;
        this.not_in_ind = rs.getBoolean("not_in_ind");
    }

    @Override
    public String toString() {
        return this.not_in_ind + " " + this.queue_call_result_id + ' ' + this.hct_term_cntry_code;
    }

    /** Instance dedicated to Factory functionality: simplistic BBW lookup. */
    public static final class Factory extends MetadataFactory<MerchantBBW> {
        private static final Logger logger = Logger.getLogger(MerchantBBW.class);
        /**
         * Rows whose logical_del_ind is anything but '0' are skipped. Ordering by all three
         * selected columns gives the returned list a deterministic order.
         */
        private static final String sql = "SELECT queue_call_result_id, not_in_ind, hct_term_cntry_code " + //
                "FROM fcm_merchant_bbw " + //
                "WHERE logical_del_ind = '0' " + //
                "ORDER BY queue_call_result_id, not_in_ind, hct_term_cntry_code";

        public Factory(SqlDatabase db) {
            super(new ElapsedTimeStats(statName(db, "FCM_MERCHANT_BBW"), "Get all Merchant BBWs."), logger);
        }

        /**
         * Synchronously query database for Merchant BBWs.
         *
         * @return a list containing Merchant BBWs.
         */
        public ArrayList<MerchantBBW> getMerchantBBWs(SqlConnection cnxn) throws SQLException {
            return this.execute(cnxn, sql);
        }

        @Override
        protected MerchantBBW construct(ResultSet rs) throws SQLException {
            return new MerchantBBW(rs);
        }
    }
}
