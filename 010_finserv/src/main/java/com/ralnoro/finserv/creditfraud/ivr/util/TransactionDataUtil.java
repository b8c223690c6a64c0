/*
 * Flattens TransactionData results into IVRTransaction objects, one for each record map. Each
 * record first gets four fixed fields, read by upper-case key and stored under short labels. It
 * then gets one field for each field definition, in definition order, except the two alternate
 * date and time definitions. A null input list throws on iteration.
 */
package com.ralnoro.finserv.creditfraud.ivr.util;

import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransactionDataUtil
{
  /**
   * The two arrays are parallel: the key at index i is stored under the label at index i, so
   * "TRANSACTION_ID" becomes "id". They must keep the same length.
   */
  private static final String [] leadFieldNames  = {"RQO_DATETIME" ,"TRANSACTION_NAME" ,"TRANSACTION_ID" , "CREATE_ALERT_IND"  };
  private static final String [] leadFieldLabels = {"timestamp"     ,"type"             ,"id"              , "createdAlert"      };

  public static final List<IVRTransaction> createIVRTransactions(final List<TransactionData> transactionData)
  {
    final List<IVRTransaction> transactions = new ArrayList<IVRTransaction>();

    for (final TransactionData data : transactionData) {
      final List<FieldDefinition> fieldDefinitions = data.getFieldDefinitions();
      final List<Map<String, Object>> records = data.getDataValues();
      for (final Map<String, Object> record : records) {
        final IVRTransaction ivrTransaction = new IVRTransaction();

        // specific definitions for the first fields
        for(int i = 0; i<leadFieldNames.length; i++)
        {
          final String fieldName  = leadFieldNames[i];
          final String fieldLabel = leadFieldLabels[i];
          // A lead key that is absent from the record still adds the field, with whatever
          // record.get returns for it.
          ivrTransaction.addField(fieldLabel, record.get(fieldName));
        }

        for (final FieldDefinition fd : fieldDefinitions) {
          final String name =  fd.getName();
          // The match is exact and case-sensitive, so only these lower-case names are skipped.
          if("rqo_tran_date_alt".equals(name) || "rqo_tran_time_alt".equals(name)) {
            continue;
          }
          // Definition names are upper-cased to match the record keys, so "rqo_tran_date" looks up
          // "RQO_TRAN_DATE".
          final Object value = record.get(name.toUpperCase());
          ivrTransaction.addField(fd.getLabel(), value);
        }
        transactions.add(ivrTransaction);
      }
    }
    return transactions;
  }

}
