/*
 * Turns TransactionData result sets into IVRTransaction objects and maps sortable column keys to
 * database column names. Each data row becomes one transaction tagged with its source acronym.
 * Four fixed lead fields come first under short labels. Then each defined field follows under its
 * label, and date and time values held as Timestamps are narrowed to java.sql.Date or Time.
 */
package com.ralnoro.finserv.creditfraud.ivr.util;

import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionData;
import com.ralnoro.finserv.creditfraud.ivr.domain.IVRTransaction;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionDataUtil {
	/**
	 * This array and leadFieldLabels are parallel: entry i pairs a column name with its label, for
	 * example RQO_DATETIME with "timestamp". Their lengths and order must match.
	 */
	private static final String[] leadFieldNames = {"RQO_DATETIME" ,"TRANSACTION_NAME", "TRANSACTION_ID", "CREATE_ALERT_IND"};
	private static final String[] leadFieldLabels = {"timestamp","type","id", "createdAlert"};
	
	/**
	 * Built once when the class loads and never changed afterwards.
	 */
	private static final Map<String, String> sortableColumns = initSortableColumnMap();
	private static final Map<String, String> activities = initSortableColumnActivityMap();
	
	private TransactionDataUtil() {
		super();
	}
	
	/**
	 * Keys are upper-case labels or column names. A key with a trailing "/" maps to the same
	 * column as the key without it, for example "RRR_SCORE_1/" and "RRR_SCORE_1" both give
	 * RRR_SCORE_1.
	 */
	private static Map<String, String> initSortableColumnMap() {
		Map<String, String> sortableColumns = new HashMap<String, String>();
		
		// Override the label to column name mapping.
		sortableColumns.put("TIMESTAMP","RQO_DATETIME");
		sortableColumns.put("TYPE","TRANSACTION_NAME");
		sortableColumns.put("ID","TRANSACTION_ID");
		sortableColumns.put("CREATEDALERT","CREATE_ALERT_IND");
		sortableColumns.put("CMX_TRAN_ID","CMX_TRAN_ID");
		sortableColumns.put("CMX_CLIENT_AMT","CMX_CLIENT_AMT");
		sortableColumns.put("CMX_CLIENT_AMT/","CMX_CLIENT_AMT");
		sortableColumns.put("CMX_MOD_AMT","CMX_MOD_AMT");
		sortableColumns.put("CMX_MOD_AMT/","CMX_MOD_AMT");
		sortableColumns.put("RRR_PRELIM_DEC_CODE","RRR_PRELIM_DEC_CODE");
		sortableColumns.put("RRR_ACTION_CODE","RRR_ACTION_CODE");
		sortableColumns.put("RRR_SCORE_1","RRR_SCORE_1");
		sortableColumns.put("RRR_SCORE_2","RRR_SCORE_2");
		sortableColumns.put("RRR_SCORE_3","RRR_SCORE_3");
		sortableColumns.put("RRR_SCORE_4","RRR_SCORE_4");
		sortableColumns.put("RRR_SCORE_1/","RRR_SCORE_1");
		sortableColumns.put("RRR_SCORE_2/","RRR_SCORE_2");
		sortableColumns.put("RRR_SCORE_3/","RRR_SCORE_3");
		sortableColumns.put("RRR_SCORE_4/","RRR_SCORE_4");
		sortableColumns.put("RQO_TRAN_DATE","RQO_TRAN_DATE");
		sortableColumns.put("RQO_TRAN_TIME","RQO_TRAN_TIME");
		sortableColumns.put("RQO_TRAN_DATE_ALT","RQO_TRAN_DATE_ALT");
		sortableColumns.put("RQO_TRAN_TIME_ALT","RQO_TRAN_TIME_ALT");
		sortableColumns.put("RQO_TRAN_DATE_CLIENT","RQO_TRAN_DATE_CLIENT");
		sortableColumns.put("RQO_TRAN_TIME_CLIENT","RQO_TRAN_TIME_CLIENT");
		sortableColumns.put("RQO_PROC_UTC_DATETIME","RQO_PROC_UTC_DATETIME");
		
		return sortableColumns;
	}
	
	private static Map<String, String> initSortableColumnActivityMap() {
		Map<String, String> activities = new HashMap<String, String>();

		return activities;
	}	
	
	/**
	 * Case-sensitive lookup that returns null for any key not in the map, for example "timestamp"
	 * in lower case.
	 */
	public static final String getSortableColumnName(String key) {
		return sortableColumns.get(key);
	}
	
	/**
	 * Returns null for any column that has no entry in the activity map.
	 */
	public static final String getSortableColumnActivities(String column) {
		return activities.get(column);
	}
	
	/**
	 * An empty input list, or data with no rows, gives an empty result. Rows are emitted in input
	 * order, row by row within each TransactionData.
	 */
	public static final List<IVRTransaction> createIVRTransactions(List<TransactionData> transactionData) {
		List<IVRTransaction> transactions = new ArrayList<IVRTransaction>();
		for (TransactionData data : transactionData) {
			List<FieldDefinition> fieldDefinitions = data.getFieldDefinitions();
			List<Map<String, Object>> records = data.getDataValues();
			for (Map<String, Object> record : records) {
				IVRTransaction ivrTransaction = new IVRTransaction(data.getAcronym());

				
				// Add the lead fields
				for (int i = 0; i < leadFieldNames.length; i++) {
					String fieldName = leadFieldNames[i];
					String fieldLabel = leadFieldLabels[i];
					// Takes the lead columns from the record by their upper-case names. A missing
					// column is added with a null value.
					ivrTransaction.addField(fieldLabel, record.get(fieldName));
				}
		
				// Add the remaining fields.
				for (FieldDefinition fd : fieldDefinitions) {
					// The name is lowered here for the skip test and raised again for the record
					// lookup, so definitions match upper-case record keys whatever their case.
					String name = fd.getUniqueName().toLowerCase();
					// The two _ALT fields are left out of the transaction, even though they remain
					// keys in the sortable column map.
					if (("rqo_tran_date_alt".equals(name) || "rqo_tran_time_alt".equals(name))) {
						continue;
					}
					
					Object value = record.get(name.toUpperCase());
							
					// A time field holding a Timestamp becomes a java.sql.Time with the same
					// milliseconds, and a date field becomes a java.sql.Date. Any other value,
					// null included, falls through and is added unchanged.
					if (fd.isDataTypeTime()) {
						if (Timestamp.class.isInstance(value)) {
							ivrTransaction.addField(fd.getLabel(), new Time(((Timestamp)value).getTime()));
							continue;
						}
					}
					else if (fd.isDataTypeDate()){
						if (Timestamp.class.isInstance(value)) {
							ivrTransaction.addField(fd.getLabel(), new Date(((Timestamp)value).getTime()));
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
