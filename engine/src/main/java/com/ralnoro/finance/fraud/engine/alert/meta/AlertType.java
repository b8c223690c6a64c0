/*
 * Holds one alert type read from the database, together with the transaction fields that belong to
 * it. The factory runs one join query. Each row becomes an AlertType whose column values are
 * resolved to EntityType constants and to fields of the message API. Per-type fields such as the
 * alert id and version are found by putting the lowercased type name into fixed name patterns.
 * Equality, hashing and ordering use only the entity type, so an AlertType works as a map key for
 * that type.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.client.action.IndValue;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public final class AlertType implements Comparable<AlertType> {
    public final EntityType type;
    public final Field field_name;
    public final EntityType contact_type;
    public final Field contact_type_field_name;
    /**
     * Null when the row has no parent alert type; the left join in the query leaves the parent
     * columns empty.
     */
    @CheckForNull
    public final EntityType parent_alert_type;
    @CheckForNull
    public final Field parent_alert_type_field_name;
    private final Field cqf_alert_$_id, cqf_alert_version_$_nbr, cqf_create_alert_$_ind;
    public final Field cqf_entity_value_$;
    public final Field cqf_rule_$_id;
    public final Field cqf_rule_version_$_nbr;
    public final Field rrf_close_alert_$_ind;
    
    /**
     * Reads named columns with trailing blanks trimmed. An unknown type name makes valueOf throw.
     * The parent columns may be null and are then kept null.
     */
    private AlertType(MessageAPIEncoding apie, ResultSet rs) throws SQLException {
        String value = SqlUtils.trimTrailing(rs, "alert_type");
        type = EntityType.valueOf(value);
        MessageAPI api = apie.api;
        value = SqlUtils.trimTrailing(rs, "field_name");
        field_name = api.getField(value);
        value = SqlUtils.trimTrailing(rs, "contact_type");
        contact_type = EntityType.valueOf(value);
        value = SqlUtils.trimTrailing(rs, "contact_type_field_name");
        contact_type_field_name = api.getField(value);
        value = SqlUtils.trimTrailing(rs, "parent_alert_type");
        parent_alert_type = (value == null) ? null : EntityType.valueOf(value);
        value = SqlUtils.trimTrailing(rs, "parent_alert_type_field_name");
        parent_alert_type_field_name = (value == null) ? null : api.getField(value);
        // These lookups need type to be set already, because getField formats the name from it.
        cqf_alert_$_id = getField(api, "cqf_alert_%s_id");
        cqf_alert_version_$_nbr = getField(api, "cqf_alert_version_%s_nbr");
        cqf_create_alert_$_ind = getField(api, "cqf_create_alert_%s_ind");
        cqf_entity_value_$ = getField(api, "cqf_entity_value_%s");
        cqf_rule_$_id = getField(api, "cqf_rule_%s_id");
        cqf_rule_version_$_nbr = getField(api, "cqf_rule_version_%s_nbr");
        rrf_close_alert_$_ind = getField(api, "rrf_close_alert_%s_ind");
    }

    /**
     * Writes the alert id and version onto the transaction's per-type fields, and lets create_ind
     * assign itself to the create indicator field.
     */
    public void tag(ServerTransaction txn, long alert_id, long version_nbr, IndValue create_ind) {
        cqf_alert_$_id.setLong(txn, alert_id);
        cqf_alert_version_$_nbr.setLong(txn, version_nbr);
        create_ind.assignValue(txn, cqf_create_alert_$_ind);
    }

    /**
     * Replaces %s with the type's lowercased text; for a type printing as ACCT, "cqf_alert_%s_id"
     * becomes "cqf_alert_acct_id".
     */
    private Field getField(MessageAPI api, String fmt) {
        String nm = String.format(fmt, this.type.toString().toLowerCase());
        return api.getField(nm);
    }

    public static class Factory extends MetadataFactory<AlertType> {
        private static final Logger logger = Logger.getLogger(AlertType.class);
        /**
         * The inner joins drop alert types whose key field or contact type cannot be joined. The
         * left joins keep types that have no parent.
         */
        private static final String sql = "SELECT at.alert_type, at.parent_alert_type, at.contact_type, fd.field_name,"
                + " fd1.field_name AS parent_alert_type_field_name, fd2.field_name AS contact_type_field_name"  
                + " FROM fcm_alert_type at"
                + " JOIN fcm_field_definition fd ON at.key_field_id = fd.field_id"
                + " LEFT JOIN fcm_alert_type at1 ON at.parent_alert_type = at1.alert_type"
                + " LEFT JOIN fcm_field_definition fd1 ON at1.key_field_id = fd1.field_id"
                + " JOIN fcm_alert_type at2 ON at.contact_type = at2.alert_type"
                + " JOIN fcm_field_definition fd2 ON at2.key_field_id = fd2.field_id";
        private final MessageAPIEncoding apie;

        public Factory(SqlDatabase db, MessageAPIEncoding apie) {
            super(new ElapsedTimeStats(statName(db, "FCM_ALERT_TYPE"), "Get all alert types."), logger);
            this.apie = apie;
        }

        /**
         * Runs the query on the given connection and returns one AlertType per row, in the order
         * the database returns them.
         */
        public AlertType[] getAlertTypes(final SqlConnection cnxn) throws SQLException {
            ArrayList<AlertType> rv = execute(cnxn, sql);
            return rv.toArray(new AlertType[rv.size()]);
        }

        @Override
        protected AlertType construct(ResultSet rs) throws SQLException {
            return new AlertType(apie, rs);
        }
    }

    // Object /////////////////////////////////////////////////////////////////
    
    @Override
    public final int compareTo(AlertType o) {
        return type.compareTo(o.type);
    }

    /**
     * Consistent with equals and compareTo: only the type counts, so two rows with the same type
     * collide as keys.
     */
    @Override
    public final int hashCode() {
        return type.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        return type == ((AlertType) o).type;
    }

    @Override
    public String toString() {
        return type + " " + field_name + " " + contact_type + " " + contact_type_field_name + " " + parent_alert_type + " " + parent_alert_type_field_name;
    }
}
