/*
 * Holds one alert's stored state, read once from the current row of a JDBC ResultSet and never
 * changed afterwards. The status and type columns become enum constants, and the nullable score
 * and amount columns become boxed values.
 */
package com.ralnoro.finance.fraud.engine.alert;

import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.CheckForNull;

/**
 * A passive data-object to encapsulate the existing - db table row usually -
 * state of an Alert.
 */
public class Alert {
    public final long alert_id;
    public final EntityType alert_type;
    public final AlertStatus alert_status;
    public final int alert_version_nbr;
    @CheckForNull public final Integer fraud_score_1;
    @CheckForNull public final Integer fraud_score_2;
    @CheckForNull public final Integer fraud_score_3;
    @CheckForNull public final Integer fraud_score_4;
    @CheckForNull public final Integer hwm_fraud_score_1;
    @CheckForNull public final Integer hwm_fraud_score_2;
    @CheckForNull public final Integer hwm_fraud_score_3;
    @CheckForNull public final Integer hwm_fraud_score_4;
    @CheckForNull public final Double lst_transaction_amt;
    @CheckForNull public final Double lst_transaction_mod_amt;
    public final boolean serviceable$;
    @CheckForNull public final Integer result_id;
    public final long queue_id;

    /**
     * Reads each column by name, so the query must select every listed column. The status and type
     * strings are trimmed before valueOf, so padded values such as 'ACTIVE  ' still map. A name
     * with no matching constant throws IllegalArgumentException, and a null string throws
     * NullPointerException. Primitive columns that are SQL NULL read as 0 or false under JDBC
     * rules.
     */
    Alert(ResultSet rs) throws SQLException {
        alert_id = rs.getLong("alert_id");
        alert_status = AlertStatus.valueOf(rs.getString("alert_status").trim());
        alert_type = EntityType.valueOf(rs.getString("alert_type").trim());
        fraud_score_1 = SqlUtils.integerOrNull(rs, "fraud_score_1");
        fraud_score_2 = SqlUtils.integerOrNull(rs, "fraud_score_2");
        fraud_score_3 = SqlUtils.integerOrNull(rs, "fraud_score_3");
        fraud_score_4 = SqlUtils.integerOrNull(rs, "fraud_score_4");
        hwm_fraud_score_1 = SqlUtils.integerOrNull(rs, "hwm_fraud_score_1");
        hwm_fraud_score_2 = SqlUtils.integerOrNull(rs, "hwm_fraud_score_2");
        hwm_fraud_score_3 = SqlUtils.integerOrNull(rs, "hwm_fraud_score_3");
        hwm_fraud_score_4 = SqlUtils.integerOrNull(rs, "hwm_fraud_score_4");
        lst_transaction_amt = SqlUtils.doubleOrNull(rs, "lst_transaction_amt");
        lst_transaction_mod_amt = SqlUtils.doubleOrNull(rs, "lst_transaction_mod_amt");
        serviceable$ = rs.getBoolean("serviceable$");
        queue_id = rs.getLong("queue_id");
        result_id = SqlUtils.integerOrNull(rs, "result_id");
        alert_version_nbr = rs.getInt("alert_version_nbr");
    }

    @Override
    public String toString() {
        return "alert_id=" + alert_id + " " + alert_type;
    }
}
