/*
 * Loads, through a factory query, the pairs of queue call result id and action code from rows not
 * logically deleted, ordered by id.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public final class ArdBBW {
    public final int queue_call_result_id;
    public final String rrr_action_code; // interned
    
    /**
     * Reads columns by position, so they must match the order of the select list; the assertion
     * requires ids above zero.
     */
    private ArdBBW(ResultSet rs) throws SQLException {
        queue_call_result_id = rs.getInt(1);
        assert queue_call_result_id > 0;
        rrr_action_code = rs.getString(2).intern();
    }

    @Override
    public String toString() {
        return queue_call_result_id + " " + rrr_action_code;
    }
    
    public static class Factory extends MetadataFactory<ArdBBW> {
        private static final Logger logger = Logger.getLogger(ArdBBW.class);
        private static final String sql = "SELECT queue_call_result_id, rrr_action_code" +
                " FROM fcm_ard_bbw WHERE logical_del_ind = '0' ORDER BY queue_call_result_id";

        public Factory(SqlDatabase db) {
            super(new ElapsedTimeStats(statName(db, "FCM_ARD_BBW"), "Get all ARD BBWs."), logger);
        }
        
        /**
         * Package-private, and returns the rows in ascending id order as given by the ORDER BY.
         */
        ArrayList<ArdBBW> getArdBBWs(SqlConnection cnxn) throws SQLException {
            return execute(cnxn, sql);
        }

        @Override
        protected ArdBBW construct(ResultSet rs) throws SQLException {
            return new ArdBBW(rs);
        }
    }
}
