/*
 * Loads the fields selected in the XAMS grid template and groups them by transaction acronym. The
 * query walks from the template to its selected account types, then to their selected transaction
 * activities, then to the selected fields. It joins the transaction and field definitions and
 * sorts by acronym and then field_order. Each row's field_name is resolved to a Field through the
 * MessageAPI taken from the encoding given to the factory. getCustomFieldMap then puts the rows
 * into per-acronym lists in query order, so each list follows field_order.
 */
package com.ralnoro.finance.fraud.engine.alert.meta;

import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;
import com.ralnoro.finance.fraud.engine.sql.SqlUtils;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.field.Field;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * A field selected in the XAMS grid template.
 *
 * FCM_GRID_TMPLT_FIELD_CFG.field_order -> 'field_order'
 * FCM_FIELD_DEFINITION.field_name      -> 'field_name'
 * FCM_FIELD_DEFINITION.xml_field_name  -> 'xml_field_name'
 *
 */
public class XamsCustomField {

    /**
     * FCM_TRANSACTION_DEFINITION.TRANSACTION_ACRONYM
     */
    public final String transaction_acronym;
    /**
     * FCM_FIELD_DEFINITION.field_name
     */
    public final Field field_name;
    /**
     * FCM_FIELD_DEFINITION.xml_field_name
     */
    public final String xml_field_name;
    /**
     * FCM_GRID_TMPLT_FIELD_CFG.field_order
     */
    public final int field_order;

    /**
     * Text columns are trimmed of trailing padding; the field name is trimmed before the
     * MessageAPI lookup.
     */
    public XamsCustomField(MessageAPI api, ResultSet rs) throws SQLException {
        this.transaction_acronym = SqlUtils.trimTrailing(rs, "transaction_acronym");
        this.xml_field_name = SqlUtils.trimTrailing(rs, "xml_field_name");
        this.field_order = rs.getInt("field_order");
        this.field_name = api.getField(SqlUtils.trimTrailing(rs, "field_name"));
    }


    @Override
    public String toString() {
        return transaction_acronym + " field_order=" + field_order + ", field_name=" + field_name + ", xml_field_name=" + xml_field_name;
    }

    /**
     * Loads the XAMS custom fields.
     */
    public static class Factory extends MetadataFactory<XamsCustomField> {

        private static final Logger logger = Logger.getLogger(XamsCustomField.class);

        /**
         * selected fields of the XAMS grid template,
         * ordered by transaction acronym and field order
         */
        private static final String sql =
            "SELECT td.transaction_acronym, fd.field_name, fd.xml_field_name, gtc.field_order"
          + " FROM"
          + " fcm_grid_tmplt gt, fcm_grid_tmplt_account_cfg gtac, fcm_grid_tmplt_activity_cfg gtcc,"
          + " fcm_grid_tmplt_field_cfg gtc,"
          + " fcm_transaction_definition td, fcm_field_definition fd"
          + " WHERE gt.grid_template_id = (SELECT grid_template_id FROM fcm_grid_tmplt"
          + " WHERE grid_template_type = 'XAMS')"
          + " AND gtac.grid_template_id = gt.grid_template_id"
          + " AND gtac.acct_type_selected_ind = '1'"
          + " AND gtcc.account_type_id = gtac.account_type_id"
          + " AND gtcc.grid_template_id = gtac.grid_template_id"
          + " AND gtcc.trans_type_selected_ind = '1'"
          + " AND td.transaction_id = gtcc.trans_activity_id"
          + " AND fd.field_id = gtc.grid_field_id"
          + " AND gtc.grid_template_id = gt.grid_template_id"
          + " AND gtc.account_type_id = gtac.account_type_id"
          + " AND gtc.trans_activity_id = gtcc.trans_activity_id"
          + " AND gtc.field_selected_ind = '1'"
          + " ORDER BY td.transaction_acronym, gtc.field_order ASC";

        /**
         * Kept for construct, which needs it to resolve each row's field name.
         */
        private final MessageAPI api;

        public Factory(SqlDatabase db, MessageAPIEncoding apie) {
            super(
                    new ElapsedTimeStats(statName(db, XamsCustomField.class.getSimpleName()),
                    "Get all XAMS Custom Fields."),
                    logger);
            this.api = apie.api;
        }

        /**
         * Returns :
         * TRANSACTION_ACRONYM -> List<POJO>
         * each ArrayList sorted by field_order
         */
        public HashMap<String,ArrayList<XamsCustomField>> getCustomFieldMap(SqlConnection cnxn)
            throws SQLException {
            // The template subquery uses =, so the database rejects the query if several templates
            // have type XAMS, and no rows match if there is none.
            ArrayList<XamsCustomField> fields = execute(cnxn, sql);
            final HashMap<String,ArrayList<XamsCustomField>> rv = new HashMap<String,ArrayList<XamsCustomField>>();
            for (XamsCustomField field : fields) {
                // Buckets are created on first sight of an acronym. Rows (ATM,1), (ATM,3), (POS,2)
                // give ATM to [1,3] and POS to [2]. Rows are not deduplicated, so a field selected
                // under several account types for the same activity appears once per account type.
                ArrayList<XamsCustomField> set = rv.get(field.transaction_acronym);
                if (set == null) {
                    set = new ArrayList<XamsCustomField>();
                    rv.put(field.transaction_acronym, set);
                }
                set.add(field);
            }
            // Empty map when nothing is selected.
            return rv;
        }

        @Override
        protected XamsCustomField construct(ResultSet rs) throws SQLException {
            return new XamsCustomField(api, rs);
        }

    }
}
