package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.data.sasinformat.SupportedInformatType;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements
		RuleRepositoryService {

	private final Logger log = LogManager.getLogger(this.getClass().getName());

	Map<String, FieldDefinition> fieldMap = new HashMap();

	@SuppressWarnings({ "unchecked" })
	@Override
	public List<Map<String, Object>> getDecodedTransactions(
				Collection<String> fields,
				Collection<String> cmx_tran_ids, 
				Collection<String> rqo_proc_utc_datetimes,
				int limit,
				TransactionType... types) 
			throws ServiceException{
		List<Map<String, Object>> txns =  new ArrayList<Map<String,Object>>();
		
		int rowsPerTable = limit;
		if (types.length >0)
			rowsPerTable = limit/types.length;

		String oxxExists = (String) _dao.get("xxxExists", "1500##00", String.class);
		String ixxExists = (String) _dao.get("xxxExists", "1400##00", String.class);

		for (TransactionType type : types) {
			Map<String, Object> p = new HashMap<String, Object>();
			p.put("tableName", type.getDbTableName());
			p.put("tableNameVXX", type.getDbTableName()+"_VXX");
			if ("true".equals(ixxExists))
				p.put("tableNameIXX", type.getDbTableName()+"_IXX");
			if ("true".equals(oxxExists))
				p.put("tableNameOXX", type.getDbTableName()+"_OXX");
			p.put("rule_max_rows_per_page", rowsPerTable);
			p.put("cmx_tran_ids", cmx_tran_ids);
			p.put("rqo_proc_utc_datetimes", rqo_proc_utc_datetimes);
			p.put("normalizeSegmentBytes", "true");

			List<Map<String, String>> listOfFields = new ArrayList<Map<String, String>>();
			p.put("listOfFields", listOfFields);
			
			for (String field : fields) {
				Map<String,String> fieldMap = new HashMap<String, String>();
				fieldMap.put("FIELDNAME", field);
				listOfFields.add(fieldMap);
			}

			// look up which of the requested columns are available
			listOfFields = _transactionRepositoryDAO.getAll("getAvailCols", p, ITypeLiteral.MAP_SS.refClass());

			p.put("fieldNames", listOfFields);
			p.remove("listOfFields");

			// add the sprocess date fields
			Map<String, String> constantField0 = new HashMap<String, String>();
			constantField0.put("FIELDNAME", "a.rqo_proc_utc_datetime");
			listOfFields.add(constantField0);

			// add the transaction id field
			Map<String, String> constantField1 = new HashMap<String, String>();
			constantField1.put("FIELDNAME", "a.cmx_tran_id");
			listOfFields.add(constantField1);

			Map<String, String> constantField3_vxx = new HashMap<String, String>();
			constantField3_vxx.put("FIELDNAME", "b.encoding");
			listOfFields.add(constantField3_vxx);
			
			if ("true".equals(ixxExists)) {
				Map<String, String> constantField3_ixx = new HashMap<String, String>();
				constantField3_ixx.put("FIELDNAME", "c.encoding");
				listOfFields.add(constantField3_ixx);			
				
				Map<String, String> constantField2_ixx = new HashMap<String, String>();
				constantField2_ixx.put("FIELDNAME", "c.vxx_build_num");
				listOfFields.add(constantField2_ixx);			
				
			}
			if ("true".equals(oxxExists)) {
				Map<String, String> constantField3_oxx = new HashMap<String, String>();
				constantField3_oxx.put("FIELDNAME", "d.encoding");
				listOfFields.add(constantField3_oxx);			
				
				Map<String, String> constantField2_oxx = new HashMap<String, String>();
				constantField2_oxx.put("FIELDNAME", "d.vxx_build_num");
				listOfFields.add(constantField2_oxx);			
				
			}
			
			Map<String, String> constantField4 = new HashMap<String, String>();
			constantField4.put("FIELDNAME", "vxx_seg_id_version");
			listOfFields.add(constantField4);
			
			Map<String, String> constantField5 = new HashMap<String, String>();
			constantField5.put("FIELDNAME", "smh_acct_type||smh_activity_type as tranType");
			listOfFields.add(constantField5);
			
			Map<String, String> constantField6 = new HashMap<String, String>();
			constantField6.put("FIELDNAME", "a.smh_multi_org_node_key");
			listOfFields.add(constantField6);
			
			Map<String, String> constantField2_vxx = new HashMap<String, String>();
			constantField2_vxx.put("FIELDNAME", "b.vxx_build_num");
			listOfFields.add(constantField2_vxx);			
			
			
			listOfFields = getUserVariableFieldNames(listOfFields);

			if ((listOfFields.size()>0) && (txns.size()<limit)) {
				List<Map<String, Object>> txnList = _transactionRepositoryDAO
						.getAll("getTxns",	p, ITypeLiteral.MAP_SO.refClass());

				boolean isBase64 = true; 
				for (Map<String, Object> txn : txnList) {
					
					for (String key : txn.keySet()) {
						Object value = txn.get(key);
						if ((value != null) && (value.toString().equals("NULL VALUE")))
							txn.put(key, null);
					}
					
					byte[] vxxData = (byte[]) txn.get("SEGMENTDATABYTES");
					if (vxxData != null) { //Some UV's will not have VXX data.
						// DON'T convert again if it came in correctly...
						if (isBase64) { // prior conversion performed or can be converted.
							if (org.apache.commons.codec.binary.Base64.isBase64(vxxData)) {
								vxxData = org.apache.commons.codec.binary.Base64.decodeBase64(vxxData);
							} else {
								isBase64 &= false;
								Object txnTime = txn.get("RQO_PROC_UTC_DATETIME");
							}
						}
						txn.put("SEGMENTDATABYTES",ByteBuffer.wrap(vxxData));
						
						LinkedHashMap<String, Object> decodeVariables = decodeVariables(txn);
						Set<String> keySet = decodeVariables.keySet();
						for (String uv : keySet) {
							txn.put(uv, decodeVariables.get(uv));
						}
					}
					
					// Remove all dynamically identified fields from API call.
					for (Map map : listOfFields) {
						Set<String> keys = map.keySet();
						for (String key : keys) {
							map.remove(key);
						}
					}
				}
				txns.addAll(txnList);
			}
		}
		return txns;
	}	
		
	/**
	 * This private method will handle the decoding of user variables for the
	 * uvPairs returned.
	 * 
	 * @param txn
	 *            - a single transaction to be decoded into user variables
	 * @return LinkedHashMap<String, Object> - a list of the decoded key / value
	 *         pairs (variable name / value) included in the specified vxx
	 *         record.
	 * @throws ServiceException
	 *             - A service exception will be thrown if something goes wrong
	 *             while getting the type information.
	 */
	@SuppressWarnings("unchecked")
	private LinkedHashMap<String, Object> decodeVariables(Map<String, Object> txn) throws ServiceException {
		String multiOrgNodeKey = (String) txn.get("SMH_MULTI_ORG_NODE_KEY");
		String segmentIdVersion = (String) txn.get("VXX_SEG_ID_VERSION");
		Integer buildId = Integer.valueOf((String) txn.get("VXX_BUILD_NUM"));
		Encoding encoding = Encoding.withLabel((String) txn.get("ENCODING"));
		ByteBuffer vxxBb = (ByteBuffer) txn.get("SEGMENTDATABYTES");

		List<FieldType> userVariableFieldTypes = getTypeModel()
				.getUserVariableFieldTypes(multiOrgNodeKey, segmentIdVersion,
						buildId, FieldTypeKind.USER_VAR_KIND);
		LinkedHashMap<String, Object> vxxDecodedData = new LinkedHashMap<String, Object>();
		Object parsedObj = null;
		for (FieldType fieldType : userVariableFieldTypes) {
			String name = fieldType.getDisplayName();
			if (name == null) {
				continue;
			}
			parsedObj = null;
			vxxBb.position(fieldType.getStartPosition().intValue());
			try {
				parsedObj = SupportedInformatType.parseField(vxxBb, fieldType,
						encoding);
			} catch (SASParsingException e) {
				// no-op
			}

			vxxDecodedData.put(name, parsedObj);
		}

		return vxxDecodedData;
	}

	@Override
	public List<Map<String, Object>> getTxns(String ruleID, String buildID, String days,
			String field_id, String segment_id, String lookup_key,
			RulesService rs) throws ServiceException {

		List<Map<String, Object>> txns = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> tdrTableNames = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> listOfRuleFields = new ArrayList<Map<String, Object>>();

		Map params = new HashMap();

		String oxxExists = (String) _dao.get("xxxExists", "1500##00", String.class);
		String ixxExists = (String) _dao.get("xxxExists", "1400##00", String.class);

		// Determine if this is a rules based search or not
		if (ruleID != null) {
			tdrTableNames = getTxnTables(ruleID);
			listOfRuleFields = getListOfFields(ruleID, null);
			params.put("tableNames", tdrTableNames);
			params.put("listOfRuleFields", listOfRuleFields);
		} else {
			// get the table names from the user variable information
			params.put("fieldId", field_id);
			tdrTableNames = _dao.getAll("getUserVariableTxnTables", params,
					ITypeLiteral.MAP_SO.refClass());

			// get default txn table info if there are no UV table mappings
			if (tdrTableNames.size() == 0) {
				TransactionDefinition transaction = (TransactionDefinition) _dao
						.get("getTxnDefinitionForRule", params,
								TransactionDefinition.class);

				List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
				for (int i = 0; i < tableNames.size(); i++) {
					Map tableName = new HashMap();
					String tableNameStr = ((String) (tableNames.get(i)))
							.trim();
					tableName.put("TDRTABLENAME", tableNameStr);
					tableName.put("TDRTABLENAMEVXX", tableNameStr + "_VXX");
					tdrTableNames.add(tableName);
				}
			}
		}

		String maxRows = getRulesService().getProperty(
				"rule_max_rows_per_page", "1000");
		int maxRowCount = Integer.parseInt(maxRows);
		int rowsPerTable = maxRowCount;
		List cmx_tran_ids = null;
		for (int i = 0; i < tdrTableNames.size(); i++) {
			Map p = new HashMap();
			p.put("tableName", tdrTableNames.get(i).get("TDRTABLENAME"));
			p.put("tableNameVXX", tdrTableNames.get(i).get("TDRTABLENAMEVXX"));
			if (ruleID != null) {
				if ("true".equals(ixxExists))
					p.put("tableNameIXX", tdrTableNames.get(i).get("TDRTABLENAMEIXX"));
				if ("true".equals(oxxExists))
					p.put("tableNameOXX", tdrTableNames.get(i).get("TDRTABLENAMEOXX"));
				
				p.put("listOfFields", listOfRuleFields);
			}

			// look up which of the requested columns are available
			List<Map<String, Object>> listOfFields = _transactionRepositoryDAO
					.getAll("getAvailCols", p, ITypeLiteral.MAP_SO.refClass());

			// set query date duration based upon the passed in number of days
			Calendar local = new GregorianCalendar();
			if (days != null) {
				int noOfDays = Integer.parseInt(days);
				local.add(Calendar.DAY_OF_MONTH, -noOfDays);
			} else {
				local.add(Calendar.DAY_OF_MONTH, -7);
			}
			// get this day, minus noOfDays
			Date numberOfDaysAgo = local.getTime();
			// set date format that the query is waiting on
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			p.put("date", dateFormat.format(numberOfDaysAgo));
			p.put("rule_max_rows_per_page", rowsPerTable);

			String whereClause = "";
			// setup transaction where clause
			if (ruleID != null) {
				if (cmx_tran_ids == null) {
					p.put("buildID", buildID);
					p.put("ruleID", ruleID);
					cmx_tran_ids = _dao.getAll("getTxnIds", p, Object.class);
				}

				p.put("cmx_tran_ids", cmx_tran_ids);
			} else {
				// quotes are doubled so the values stay inside the SQL literals
				whereClause = "a.cmx_tran_id=b.cmx_tran_id and b.vxx_lookup_key = '"
						+ (lookup_key == null ? null : lookup_key.replace("'", "''"))
						+ "' and b.vxx_uvr_id = '"
						+ (segment_id == null ? null : segment_id.replace("'", "''")) + "'";
			}
			p.put("whereClause", whereClause);

			// add the sprocess date fields
			Map constantField0 = new HashMap();
			constantField0.put("FIELDNAME", "a.rqo_proc_utc_datetime");
			listOfFields.add(constantField0);

			// add the transaction id field
			Map constantField1 = new HashMap();
			constantField1.put("FIELDNAME", "a.cmx_tran_id");
			listOfFields.add(constantField1);
			
			Map<String, Object> constantField3_vxx = new HashMap<String, Object>();
			constantField3_vxx.put("FIELDNAME", "b.encoding");
			listOfFields.add(constantField3_vxx);
			
			Map<String, Object> constantField4_vxx = new HashMap<String, Object>();
			constantField4_vxx.put("FIELDNAME", "vxx_seg_id_version");
			listOfFields.add(constantField4_vxx);

			if (ruleID != null) {
				if ("true".equals(oxxExists)) {
					Map<String, Object> constantField3_oxx = new HashMap<String, Object>();
					constantField3_oxx.put("FIELDNAME", "d.encoding");
					listOfFields.add(constantField3_oxx);			
					
					Map<String, Object> constantField4_oxx = new HashMap<String, Object>();
					constantField4_oxx.put("FIELDNAME", "oxx_seg_id_version");
					listOfFields.add(constantField4_oxx);
					
				}
				if ("true".equals(ixxExists)) {
					Map<String, Object> constantField3_ixx = new HashMap<String, Object>();
					constantField3_ixx.put("FIELDNAME", "c.encoding");
					listOfFields.add(constantField3_ixx);			
					
					Map<String, Object> constantField4_ixx = new HashMap<String, Object>();
					constantField4_ixx.put("FIELDNAME", "ixx_seg_id_version");
					listOfFields.add(constantField4_ixx);
				}
			}
			
			Map<String, Object> constantField5 = new HashMap<String, Object>();
			constantField5.put("FIELDNAME", "smh_acct_type||smh_activity_type as tranType");
			listOfFields.add(constantField5);
			
			
			if (ruleID != null) {
				// add the user variable id and lookup key
				Map constantField6 = new HashMap();
				constantField6.put("FIELDNAME", "vxx_uvr_id");
				listOfFields.add(constantField6);

				Map constantField7 = new HashMap();
				constantField7.put("FIELDNAME", "vxx_lookup_key");
				listOfFields.add(constantField7);
			} else {
				Map<String, Object> constantField2_vxx = new HashMap<String, Object>();
				constantField2_vxx.put("FIELDNAME", "b.vxx_build_num");
				listOfFields.add(constantField2_vxx);			
			}
			

			// determine which variable_data field to put in the result set
			try {
				String engine = rs.getSasAccessEngineName(RulesConstants.TransactionSource.TDR);
				if ("DB2".equals(engine) || "Teradata".equals(engine)) {
					// add the variable data segment_data field
					Map variableData_vxx = new HashMap();
					variableData_vxx.put("FIELDNAME", "b.SEGMENT_DATA");
					listOfFields.add(variableData_vxx);

					if (ruleID != null) {
						if ("true".equals(ixxExists)) {
							Map variableData_ixx = new HashMap();
							variableData_ixx.put("FIELDNAME", "c.SEGMENT_DATA");
							listOfFields.add(variableData_ixx);
						}
						if ("true".equals(oxxExists)) {
							Map variableData_oxx = new HashMap();
							variableData_oxx.put("FIELDNAME", "d.SEGMENT_DATA");
							listOfFields.add(variableData_oxx);
						}
					}
				} else {
					// add the variable data fields
					Map variable_data_00 = new HashMap();
					variable_data_00.put("FIELDNAME", "b.variable_data_00");
					listOfFields.add(variable_data_00);

					Map variable_data_01 = new HashMap();
					variable_data_01.put("FIELDNAME", "b.variable_data_01");
					listOfFields.add(variable_data_01);

					Map variable_data_02 = new HashMap();
					variable_data_02.put("FIELDNAME", "b.variable_data_02");
					listOfFields.add(variable_data_02);

					Map variable_data_03 = new HashMap();
					variable_data_03.put("FIELDNAME", "b.variable_data_03");
					listOfFields.add(variable_data_03);

					Map variable_data_04 = new HashMap();
					variable_data_04.put("FIELDNAME", "b.variable_data_04");
					listOfFields.add(variable_data_04);

					Map variable_data_05 = new HashMap();
					variable_data_05.put("FIELDNAME", "b.variable_data_05");
					listOfFields.add(variable_data_05);

					Map variable_data_06 = new HashMap();
					variable_data_06.put("FIELDNAME", "b.variable_data_06");
					listOfFields.add(variable_data_06);

					Map variable_data_07 = new HashMap();
					variable_data_07.put("FIELDNAME", "b.variable_data_07");
					listOfFields.add(variable_data_07);
					
					if (ruleID != null) {
						if ("true".equals(ixxExists)) {
							Map i_variable_data_00 = new HashMap();
							i_variable_data_00.put("FIELDNAME", "c.variable_data_00");
							listOfFields.add(i_variable_data_00);

							Map i_variable_data_01 = new HashMap();
							i_variable_data_01.put("FIELDNAME", "c.variable_data_01");
							listOfFields.add(i_variable_data_01);

							Map i_variable_data_02 = new HashMap();
							i_variable_data_02.put("FIELDNAME", "c.variable_data_02");
							listOfFields.add(i_variable_data_02);

							Map i_variable_data_03 = new HashMap();
							i_variable_data_03.put("FIELDNAME", "c.variable_data_03");
							listOfFields.add(i_variable_data_03);

							Map i_variable_data_04 = new HashMap();
							i_variable_data_04.put("FIELDNAME", "c.variable_data_04");
							listOfFields.add(i_variable_data_04);

							Map i_variable_data_05 = new HashMap();
							i_variable_data_05.put("FIELDNAME", "c.variable_data_05");
							listOfFields.add(i_variable_data_05);

							Map i_variable_data_06 = new HashMap();
							i_variable_data_06.put("FIELDNAME", "c.variable_data_06");
							listOfFields.add(i_variable_data_06);

							Map i_variable_data_07 = new HashMap();
							i_variable_data_07.put("FIELDNAME", "c.variable_data_07");
							listOfFields.add(i_variable_data_07);
						}
						if ("true".equals(oxxExists)) {
							Map o_variable_data_00 = new HashMap();
							o_variable_data_00.put("FIELDNAME", "d.variable_data_00");
							listOfFields.add(o_variable_data_00);

							Map o_variable_data_01 = new HashMap();
							o_variable_data_01.put("FIELDNAME", "d.variable_data_01");
							listOfFields.add(o_variable_data_01);

							Map o_variable_data_02 = new HashMap();
							o_variable_data_02.put("FIELDNAME", "d.variable_data_02");
							listOfFields.add(o_variable_data_02);

							Map o_variable_data_03 = new HashMap();
							o_variable_data_03.put("FIELDNAME", "d.variable_data_03");
							listOfFields.add(o_variable_data_03);

							Map o_variable_data_04 = new HashMap();
							o_variable_data_04.put("FIELDNAME", "d.variable_data_04");
							listOfFields.add(o_variable_data_04);

							Map o_variable_data_05 = new HashMap();
							o_variable_data_05.put("FIELDNAME", "d.variable_data_05");
							listOfFields.add(o_variable_data_05);

							Map o_variable_data_06 = new HashMap();
							o_variable_data_06.put("FIELDNAME", "d.variable_data_06");
							listOfFields.add(o_variable_data_06);

							Map o_variable_data_07 = new HashMap();
							o_variable_data_07.put("FIELDNAME", "d.variable_data_07");
							listOfFields.add(o_variable_data_07);
						}
					}
				}

				p.put("fieldNames", listOfFields);

				if (listOfFields.size() > 0) {
					if (txns.size() < maxRowCount) {
						List<Map<String, Object>> temp = _transactionRepositoryDAO
								.getAll("getTxns", p, ITypeLiteral.MAP_SO.refClass());
						txns.addAll(temp);
					}
				}
			} catch (Exception e) {
				log.warn("Error retrieving transactions ", e);
			}
		}
		return txns;
	}

}
