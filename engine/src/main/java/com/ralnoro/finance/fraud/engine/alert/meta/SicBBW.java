/*
 * Loads every live fcm_sic_bbw row as a flat list of SicBBW. The list is ordered by
 * queue_call_result_id, then not_in_ind, then hct_mer_mcc, so the rows of one call result are
 * contiguous, with their two not_in_ind groups each kept together.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public final class SicBBW {

    public final int queue_call_result_id;
    public final String hct_mer_mcc;
    public final boolean not_in_ind;

    private SicBBW(ResultSet rs) throws SQLException {
        this.queue_call_result_id = rs.getInt("queue_call_result_id");
        // getInt yields 0 for SQL NULL, so wasNull is the only way to detect a missing id; the
        // check runs only when assertions are enabled.
        assert (!rs.wasNull());
        this.hct_mer_mcc = rs.getString("hct_mer_mcc");
        this.not_in_ind = rs.getBoolean("not_in_ind");
    }
    // ------------------------------

    public static final class Factory extends MetadataFactory<SicBBW> {

        private static final Logger logger = Logger.getLogger(SicBBW.class);

        private static final String sql =
            "SELECT queue_call_result_id, not_in_ind, hct_mer_mcc"
          + " FROM fcm_sic_bbw"
          + " WHERE logical_del_ind = '0'"
          + " ORDER BY queue_call_result_id, not_in_ind, hct_mer_mcc";

        public Factory(SqlDatabase db) {
            super(
                    new ElapsedTimeStats(statName(db, "FCM_SIC_BBW"), "Get all SIC BBWs."),
                    logger);
        }

        /**
         * Returns the rows in the query's sort order.
         */
        public ArrayList<SicBBW> getSicBBWs(SqlConnection cnxn) throws SQLException {
            return execute(cnxn, sql);
        }

        @Override
        protected SicBBW construct(ResultSet rs) throws SQLException {
            return new SicBBW(rs);
        }

    }
}
