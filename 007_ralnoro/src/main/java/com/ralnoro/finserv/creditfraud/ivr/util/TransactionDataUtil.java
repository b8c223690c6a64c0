/*
 * Turns query results into IVRTransaction objects. Each TransactionData gives one IVRTransaction
 * per record map. Each one is filled first with four fixed lead fields under short labels, then
 * with the value of every field definition under that definition's label. Timestamp values of time
 * or date fields are narrowed to java.sql.Time or java.sql.Date.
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

public class TransactionDataUtil 
{
    /**
     * The two arrays are parallel: index i pairs a record key with the label it is stored under,
     * so they must keep the same length and order. For example, RQO_DATETIME is stored as
     * "timestamp".
     */
    private static final String[] leadFieldNames = { "RQO_DATETIME", "TRANSACTION_NAME", "TRANSACTION_ID", "CREATE_ALERT_IND" };
    private static final String[] leadFieldLabels = { "timestamp", "type", "id", "createdAlert" };

    public static final List<IVRTransaction> createIVRTransactions(List<TransactionData> transactionData)
    {
        List<IVRTransaction> transactions = new ArrayList<IVRTransaction>();

        for(TransactionData data : transactionData)
        {
            List<FieldDefinition> fieldDefinitions = data.getFieldDefinitions();
            List<Map<String,Object>> records = data.getDataValues();
            for(Map<String,Object> record : records)
            {
                IVRTransaction ivrTransaction = new IVRTransaction();
                for(int i=0; i<leadFieldNames.length; i++)
                {
                    String fieldName = leadFieldNames[i];
                    String fieldLabel = leadFieldLabels[i];
                    ivrTransaction.addField(fieldLabel, record.get(fieldName));
                }
                for(FieldDefinition fd : fieldDefinitions)
                {
                    // Lowering the name makes the check against the two alt columns ignore case.
                    // The lookup upper-cases it again, so records must key their columns in upper
                    // case.
                    String name = fd.getUniqueName().toLowerCase();
                    // The two alt date and time columns are skipped entirely and are never added
                    // under any label.
                    if(! ( "rqo_tran_date_alt".equals(name) || "rqo_tran_time_alt".equals(name) ) ) {
                        Object value = record.get(name.toUpperCase());
                        // convert timestamp to java.sql.Time or java.sql.Date for time and date fields
                        if(fd.isDataTypeTime()) 
                        {
                            if(Timestamp.class.isInstance(value)) 
                            {
                                ivrTransaction.addField(fd.getLabel(), new Time(((Timestamp) value).getTime() ) ); 
                                // continue skips the generic add below, so the field is not added
                                // twice. A value that is not a Timestamp, null included, falls
                                // through and is stored unchanged.
                                continue;
                            }
                        }
                        else if(fd.isDataTypeDate()) 
                        {
                            if(Timestamp.class.isInstance(value)) 
                            {
                                ivrTransaction.addField(fd.getLabel(), new Date(((Timestamp) value).getTime() ) ); 
                                continue;
                            }
                        }
                        ivrTransaction.addField(fd.getLabel(), value);
                    }
                }
                transactions.add(ivrTransaction);
            }
        }
        return transactions;
    }
}
