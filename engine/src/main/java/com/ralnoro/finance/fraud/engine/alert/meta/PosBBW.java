/*
 * Loads the non-deleted rows of fcm_pos_bbw, ordered by id, into immutable PosBBW pairs of an id
 * and a POS code. The nested Factory passes its fixed query to the inherited
 * MetadataFactory.execute, which times the run under the schema-qualified FCM_POS_BBW name and
 * calls construct once per row.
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
 * POS BBW as listed in table {@code fcm_pos_bbw}.
 */
public final class PosBBW {
    public final int queue_call_result_id;
    public final String ucm_pos;

    /**
     * Reads columns by position, so columns 1 and 2 must stay in the order of the SELECT.
     * Interning lets equal POS codes share one String, and a NULL ucm_pos makes intern throw a
     * NullPointerException.
     */
    private PosBBW(ResultSet rs) throws SQLException {
        this.queue_call_result_id = rs.getInt(1); // queue_call_result_id
        assert this.queue_call_result_id > 0;
        this.ucm_pos = rs.getString(2).intern(); // ucm_pos
    }

    @Override
    public String toString() {
        return this.queue_call_result_id + " " + this.ucm_pos;
    }

    /** Instance dedicated to Factory functionality: simplistic BBW lookup. */
    public static final class Factory extends MetadataFactory<PosBBW> {
        private static final Logger logger = Logger.getLogger(PosBBW.class);
        private static final String sql = "SELECT queue_call_result_id, ucm_pos " + //
                "FROM fcm_pos_bbw " + //
                "WHERE logical_del_ind = '0' " + //
                "ORDER BY queue_call_result_id";

        public Factory(SqlDatabase db) {
            super(new ElapsedTimeStats(statName(db, "FCM_POS_BBW"), "Get all POS BBWs."), logger);
        }

        /**
         * Synchronously query database for POS BBWs.
         *
         * @return a list containing POS BBWs.
         */
        public ArrayList<PosBBW> getPosBBWs(SqlConnection cnxn) throws SQLException {
            return this.execute(cnxn, sql);
        }

        @Override
        protected PosBBW construct(ResultSet rs) throws SQLException {
            return new PosBBW(rs);
        }
    }
}
