/*
 * Holds the call result ids and their result types, loaded from rows that are not logically
 * deleted and keyed by id. The result type is chosen from the first letter of the stored text. A
 * fixed NO_CALL_RESULT with id 0 and type Unconfirmed is built in code and does not come from the
 * database.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public final class CallResult {
    public static final CallResult NO_CALL_RESULT = new CallResult(0, ResultType.Unconfirmed);
    public final int resultId;
    public final ResultType resultType;
    
    /**
     * A null result_type column gives a null resultType, because valueForSQL returns null for
     * null.
     */
    private CallResult(final ResultSet rs) throws SQLException {
        this(rs.getInt("result_id"), ResultType.valueForSQL(rs.getString("result_type")));
    }
    
    private CallResult(final int resultId, final ResultType resultType) {
        this.resultId = resultId;
        this.resultType = resultType;
    }

    @Override
    public String toString() {
        return resultId + " " + resultType;
    }

    public enum ResultType {
        Unconfirmed,
        ConfirmedOK,
        ConfirmedRisk,
        ;
        
        @CheckForNull
        public static ResultType valueForSQL(final String s) {
            if (s == null) return null;
            char ch = Character.toUpperCase(s.charAt(0));
            if (ch == 'U')
                return Unconfirmed;
            if (ch == 'N')
                return ConfirmedRisk;
            if (ch == 'P')
                return ConfirmedOK;
            throw new IllegalArgumentException(s);
        }
    }
    
    public static final class Factory extends MetadataFactory<CallResult> {
        private static final Logger logger = Logger.getLogger(CallResult.class);
        private static final String sql = "SELECT result_id, result_type" +
                " FROM fcm_call_result WHERE logical_del_ind = '0'";

        public Factory(SqlDatabase db) {
            super(new ElapsedTimeStats(statName(db, "FCM_CALL_RESULT"), "Get all Call Results."), logger);
        }
        
        /**
         * Builds the map from every returned row; if two rows share a result_id, the later one
         * replaces the earlier.
         */
        public HashMap<Integer, CallResult> getCallResultsByResultId(final SqlConnection cnxn) throws SQLException {
            ArrayList<CallResult> list = execute(cnxn, sql);
            HashMap<Integer, CallResult> rv = new HashMap<Integer, CallResult>(list.size());
            for (CallResult cr : list)
                rv.put(cr.resultId, cr);
            return rv;
        }
        
        @Override
        protected CallResult construct(ResultSet rs) throws SQLException {
            return new CallResult(rs);
        }
    }
}
