/*
 * Flattens base-solution transaction data into IVR transaction models, one per record across all
 * TransactionData entries in input order. Each record first gets the four lead columns under fixed
 * labels, then every defined field except the two alternate date and time columns, with Timestamp
 * values narrowed to java.sql Time or Date by field type.
 */
package com.ralnoro.finserv.creditfraud.ivr.util;

import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransactionDataUtil {

    /**
     * Paired by index with leadFieldLabels, so RQO_DATETIME is added as "timestamp"; the loop runs
     * over this array's length, so the labels must be at least as long.
     */
    private static final String[] leadFieldNames =
        new String[]{"RQO_DATETIME", "TRANSACTION_NAME", "TRANSACTION_ID", "CREATE_ALERT_IND"};

    private static final String[] leadFieldLabels =
        new String[]{"timestamp", "type", "id", "createdAlert"};

    /**
     * Create list of IVR transactions (model), one per record, using data retrieved for the base solution
     * to populate fields: first the lead fields, then each defined field under its label
     */
    public final static List<IVRTransaction> createIVRTransactions(final List<TransactionData> transactionData) {

        final List<IVRTransaction> transactions = new ArrayList<IVRTransaction>();
        for (final TransactionData data : transactionData) {
            List<FieldDefinition> fieldDefinitions = data.getFieldDefinitions();
            List<Map<String, Object>> records = data.getDataValues();
            for (final Map<String, Object> record : records) {
                IVRTransaction ivrTransaction = new IVRTransaction();
                for (int i = 0; i < leadFieldNames.length; i++) {
                    final String fieldName = leadFieldNames[i];
                    final String fieldLabel = leadFieldLabels[i];
                    ivrTransaction.addField(fieldLabel, record.get(fieldName));
                }
                for (FieldDefinition fd : fieldDefinitions) {
                    // Lowercased for the skip test, then uppercased for the lookup, so a
                    // definition named "Amount" reads record key "AMOUNT".
                    final String name = fd.getName().toLowerCase();
                    // skip rqo_tran_date_alt AND rqo_tran_time_alt
                    if ("rqo_tran_date_alt".equals(name) || "rqo_tran_time_alt".equals(name)) {
                        continue;
                    }
                    Object value = record.get(name.toUpperCase());
                    // A Timestamp keeps only its milliseconds, rewrapped as java.sql.Time; other
                    // types, including null, fall through to the plain add below.
                    if (fd.isDataTypeTime()) {
                        // convert timestamps to times for time fields
                        if (Timestamp.class.isInstance(value)) {
                            value = new Time(((Timestamp) value).getTime());
                            ivrTransaction.addField(fd.getLabel(), value);
                            // The continue stops the converted value from being added again by the
                            // final add.
                            continue;
                        }
                    } else if (fd.isDataTypeDate()) {
                        if (Timestamp.class.isInstance(value)) {
                            value = new Date(((Timestamp)value).getTime());
                            ivrTransaction.addField(fd.getLabel(), value);
                            continue;
                        }
                    }
                    ivrTransaction.addField(fd.getLabel(), value);
                }
                transactions.add(ivrTransaction);
            }
        }
        return transactions;
    }

}
