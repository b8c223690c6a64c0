/*
 * Reads fraud-rule transaction rows from per-type database tables and turns each row into a map of
 * column values, adding user-variable values decoded from binary segment data.
 * getDecodedTransactions builds a column list for each transaction type, runs the getTxns query,
 * and decodes each row's segment bytes through decodeVariables, which relies on the type model's
 * field positions. getTxns finds its tables and columns either from a rule or from a user-variable
 * field id, bounds rows by a date window, and adds segment columns that depend on the database
 * engine. The two segment lookups return a tenant's definition from the DAO or a cached definition
 * from an instance map.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.data.sasinformat.SupportedInformatType;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService {
    private final Log log = LogFactory.getLog(getClass().getName());

    
    /**
     * Returns at most one query's rows per type, with a per-type row cap of limit divided by the
     * number of types; an empty types array returns an empty list without querying. The caller's
     * cmx_tran_ids and rqo_proc_utc_datetimes go into the same parameter map for every type.
     */
    @SuppressWarnings("unchecked")
	@Override
    public List<Map<String, Object>> getDecodedTransactions(Collection<String> fields,  Collection<String> cmx_tran_ids, Collection<String> rqo_proc_utc_datetimes,
                                                              int limit, TransactionType... types)
            throws ServiceException {

        List<Map<String, Object>> txns = new ArrayList<Map<String, Object>>();// Rows of transactions returned.
        // Example: limit 1000 with three types gives 333 rows per table; a limit smaller than the
        // number of types gives 0.
        int rowsPerTable = limit;
        if (types.length > 0) {
            rowsPerTable = limit / types.length;
        }

        // Both flags are fetched once per call and compared to the string "true"; any other
        // result, including null, leaves the IXX or OXX table names and columns out of every query
        // below.
        String oxxExists = (String) _dao.get("xxxExists", "1500##00", String.class);
		String ixxExists = (String) _dao.get("xxxExists", "1400##00",String.class);
        
        // Iterate over each TransactionType
        for (TransactionType type : types ) {
            // A fresh parameter map per type, so table names and field lists never carry over from
            // one type to the next.
            Map<String, Object> p = new HashMap<String, Object>();// Parameter map for transaction query.
            p.put("tableName", type.getDbTableName());
            p.put("tableNameVXX", type.getDbTableName() + "_VXX");
            if("true".equals(ixxExists)){
        	   p.put("tableNameIXX", type.getDbTableName() + "_IXX");
        	}
       
            if("true".equals(oxxExists)){
           	   p.put("tableNameOXX", type.getDbTableName() + "_OXX");
           	}
            p.put("rule_max_rows_per_page", rowsPerTable);
            p.put("cmx_tran_ids", cmx_tran_ids);
            p.put("rqo_proc_utc_datetimes", rqo_proc_utc_datetimes);
            p.put("normalizeSegmentBytes", "true");

            // The requested names are wrapped as one-entry FIELDNAME maps because getAvailCols
            // reads them in that shape; its result replaces the list and the raw request is
            // removed from p.
            List<Map<String, String>> listOfFields = new ArrayList<Map<String, String>>();
            p.put("listOfFields", listOfFields);
            for (String field : fields) {
                Map<String, String> fieldMap = new HashMap<String, String>();
                fieldMap.put("FIELDNAME", field);
                listOfFields.add(fieldMap);
            }

            // getAvailCols returns the valid field names for the TXN table
            listOfFields = _transactionRepositoryDAO.getAll("getAvailCols", p, ITypeLiteral.MAP_SS.refClass());
            p.put("fieldNames", listOfFields);
            p.remove("listOfFields");

            // These columns are appended after getAvailCols has filtered the list, so they are
            // queried whether or not they were requested; decodeVariables later reads
            // SMH_MULTI_ORG_NODE_KEY, VXX_SEG_ID_VERSION, VXX_BUILD_NUM and ENCODING from them.
            Map<String, String> constantField0 = new HashMap<String, String>();
            constantField0.put("FIELDNAME", "a.rqo_proc_utc_datetime");
            listOfFields.add(constantField0);
            Map<String, String> constantField1 = new HashMap<String, String>();
            constantField1.put("FIELDNAME", "a.cmx_tran_id");
            listOfFields.add(constantField1);
          
			Map<String, String> constantField3_vxx = new HashMap<String, String>();
			constantField3_vxx.put("FIELDNAME", "b.encoding");
			listOfFields.add(constantField3_vxx);
			
			// The c.* and d.* columns are added only under the same flags that put tableNameIXX
			// and tableNameOXX into p above.
			if("true".equals(ixxExists)){
				Map<String, String> constantField3_ixx = new HashMap<String, String>();
				constantField3_ixx.put("FIELDNAME", "c.encoding");
				listOfFields.add(constantField3_ixx);
				
				Map<String, String> constantField2_ixx = new HashMap<String, String>();
				constantField2_ixx.put("FIELDNAME", "c.vxx_build_num");
				listOfFields.add(constantField2_ixx);
			}
				
			if("true".equals(oxxExists)){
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
            // Concatenates the account and activity type into one column aliased tranType.
            constantField5.put("FIELDNAME", "smh_acct_type||smh_activity_type as tranType");
            listOfFields.add(constantField5);
			Map<String, String> constantField6 = new HashMap<String, String>();
			constantField6.put("FIELDNAME", "a.smh_multi_org_node_key");
			listOfFields.add(constantField6);
			Map<String, String> constantField2_vxx = new HashMap<String, String>();
			constantField2_vxx.put("FIELDNAME", "b.vxx_build_num");
			listOfFields.add(constantField2_vxx);
			
			// The query below reads "fieldNames" from p, which still refers to the list built
			// above; the list returned here only drives the size check and the clearing loop.
			listOfFields = getUserVariableFieldNames(listOfFields);
            
            // Stops querying further types once the rows already gathered reach limit; earlier
            // types are not trimmed.
            if (listOfFields.size() > 0 && txns.size() < limit) { // If there was nothing left, then skip query.
                // The getTxns query returns a set of transactions and the corresponding user defined variables' data.
                List<Map<String, Object>> txnList = _transactionRepositoryDAO.getAll("getTxns", p, ITypeLiteral.MAP_SO.refClass());
                
                // Declared outside the row loop, so after one row whose segment bytes are not
                // Base64 the remaining rows of this type are used as raw bytes without testing.
                boolean isBase64 = true;
                
                for(Map<String, Object> txn : txnList) {
                	// The DAO returns the literal string "NULL VALUE" for nulls; replacing the
                	// value of an existing key does not change the map's structure, so the key-set
                	// iteration is not disturbed.
                	for(String key : txn.keySet()) {
                		Object value = txn.get(key);
                		if(value != null && value.toString().equals("NULL VALUE")) {
                    		txn.put(key, null);
                    	}
                	}
	                // Rows without segment bytes keep only their plain columns and skip
	                // user-variable decoding.
	                byte[] vxxData = (byte[])txn.get("SEGMENTDATABYTES"); 
	                if(vxxData!=null){
	                	if(isBase64 && Base64.isBase64(vxxData)){
	                		vxxData = Base64.decodeBase64(vxxData);
			            }else{
			            	isBase64 &= false;
			            	txn.get("RQO_PROC_UTC_DATETIME");
			            }
	                	// decodeVariables expects a ByteBuffer under this key and repositions it
	                	// for every field it parses.
	                	txn.put("SEGMENTDATABYTES", ByteBuffer.wrap(vxxData));
	                    LinkedHashMap<String, Object> decodeVariables = decodeVariables(txn);
	                    Set<String> keySet = decodeVariables.keySet();
						// Decoded values go into the row under their display names, overwriting
						// any plain column that has the same key.
						for (String uv : keySet) {
	                        txn.put(uv, decodeVariables.get(uv));
	                    }
	                }
	                for(Map map : listOfFields) {
						Set<String> keys = map.keySet();
						for(String key : keys) {
							map.remove(key);
						}
	                }
	                
                }
	                // Appends all rows of this type's query, so the total can exceed limit by up
	                // to one table's rows.
	                txns.addAll(txnList);
            }
        }
        return txns;
    }

    /**
     * Parses every user-variable field of the row's segment, in the order the type model returns
     * them, into a map from display name to value. The model lookup is keyed by org node, segment
     * id version and build number from the row; a build number that is missing or not numeric
     * throws NumberFormatException from Integer.valueOf. Fields with no display name are skipped,
     * and a field that fails to parse is stored with a null value so its name still appears.
     */
    private LinkedHashMap<String, Object> decodeVariables(Map<String, Object> txn) throws ServiceException {
    	
    	String multiOrgNodeKey = (String)txn.get("SMH_MULTI_ORG_NODE_KEY");
    	String segmentIdVersion = (String)txn.get("VXX_SEG_ID_VERSION");
    	Integer buildId = Integer.valueOf((String)txn.get("VXX_BUILD_NUM"));
        Encoding encoding = Encoding.withLabel((String)txn.get("ENCODING"));
    	ByteBuffer vxxBb = (ByteBuffer)txn.get("SEGMENTDATABYTES");
    	
        // Start positions from these field types are absolute offsets into the segment buffer,
        // which is why the buffer is repositioned before each parse instead of being read
        // sequentially.
        List<FieldType> userVariableFieldTypes = getTypeModel().getUserVariableFieldTypes(multiOrgNodeKey, segmentIdVersion, buildId, FieldTypeKind.USER_VAR_KIND);

        LinkedHashMap<String, Object> vxxDecodedData = new LinkedHashMap<String, Object>();
        Object parsedObj = null;
        for(FieldType fieldType : userVariableFieldTypes) {
          
        	String name = fieldType.getDisplayName();
			if (name == null)
				continue;
			// position the byte buffer at segment's field's start position before parsing it
			vxxBb.position(fieldType.getStartPosition().intValue());
			parsedObj = null;
			try {
				parsedObj = SupportedInformatType.parseField(vxxBb, fieldType, encoding);
			} catch (SASParsingException spe) {
				// parsing errors are ignored
			}
			// A repeated display name overwrites the earlier value but keeps the position of its
			// first insertion in the LinkedHashMap.
			vxxDecodedData.put(name, parsedObj);
		}
		
        
        return vxxDecodedData;
	}

	
	/**
	 * Runs in one of two modes. With a ruleID, tables and fields come from the rule and the
	 * transactions are narrowed to ids from getTxnIds; without one, tables come from the
	 * user-variable field id and rows are matched on lookup_key and segment_id. Each table is
	 * queried for rows newer than days ago (seven by default), capped at the
	 * rule_max_rows_per_page property.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public List<Map<String, Object>> getTxns(String ruleID,  String buildID, String days, String field_id, String segment_id, String lookup_key, RulesService rs)
            throws ServiceException {

		
		List<Map<String, Object>> txns = new ArrayList<Map<String,Object>>();// Rows of transactions returned. 
		List<Map<String, Object>> tdrTableNames  = new ArrayList<Map<String,Object>>() ;
		List<Map<String, Object>>  listOfRuleFields = new ArrayList<Map<String,Object>>();
		Map params = new HashMap();

		String oxxExists = (String) _dao.get("xxxExists", "1500##00",String.class);
		String ixxExists = (String) _dao.get("xxxExists", "1400##00",String.class);
		
		// getTxnTables rows supply TDRTABLENAME and TDRTABLENAMEVXX, and also TDRTABLENAMEIXX and
		// TDRTABLENAMEOXX, which the table loop reads only in this mode.
		if (ruleID != null) {
			tdrTableNames = getTxnTables(ruleID);
			listOfRuleFields = getListOfFields(ruleID,null);

			params.put("tableNames", tdrTableNames);          
			params.put("listOfRuleFields", listOfRuleFields);          
		} else {
			params.put("fieldId",field_id);          
			// Falls back to the rule's transaction definition when the field id maps to no tables;
			// each of its table names gets only a base and a _VXX entry.
			tdrTableNames = _dao.getAll("getUserVariableTxnTables",params,ITypeLiteral.MAP_SO.refClass());   
			if (tdrTableNames.size() == 0) {
			TransactionDefinition transaction = (TransactionDefinition) _dao.get("getTxnDefinitionForRule",
					params, TransactionDefinition.class);
				List<String> tableNames = getTableNamesForTransactionDefinition(transaction); 

				for (int i = 0; i < tableNames.size(); i++) {
					Map tableName = new HashMap();
					String tableNameStr = tableNames.get(i).trim();
					tableName.put("TDRTABLENAME",tableNameStr);                      
					tableName.put("TDRTABLENAMEVXX",tableNameStr+"_VXX");
					tdrTableNames.add(tableName);
				}
			} 
		}

		// The whole property value is the cap for each table as well as for the total, so unlike
		// getDecodedTransactions it is not divided among tables; a value that is not numeric
		// throws NumberFormatException.
		int maxRowCount = Integer.parseInt(getRulesService().getProperty("rule_max_rows_per_page", "1000"));
		int rowsPerTable = maxRowCount;
		// In rule mode the transaction ids are fetched once, with the first table's parameters,
		// and the same list is reused for every table.
		List cmx_tran_ids = null;
		for (int i = 0; i < tdrTableNames.size(); i++) {                

			Map p = new HashMap();// Parameter map for transaction query.
			p.put("tableName", tdrTableNames.get(i).get("TDRTABLENAME"));
			p.put("tableNameVXX",tdrTableNames.get(i).get("TDRTABLENAMEVXX"));
			
			if (ruleID != null) {
				if("true".equals(ixxExists)){
					p.put("tableNameIXX", tdrTableNames.get(i).get("TDRTABLENAMEIXX"));
				}
			   
				if("true".equals(oxxExists)){
					p.put("tableNameOXX",tdrTableNames.get(i).get("TDRTABLENAMEOXX"));
				}
				
				p.put("listOfFields", listOfRuleFields);
			} 
			// getAvailCols returns the valid field names for the TXN table
			List<Map<String, Object>>  listOfFields = _transactionRepositoryDAO.getAll("getAvailCols", p, ITypeLiteral.MAP_SO.refClass());
			
			// The cutoff is the current local time minus the given number of days; for example
			// days "30" sets date to 30 days before now in yyyy-MM-dd HH:mm:ss form. A days value
			// that is not numeric throws before the try block, so it ends the whole call.
			Calendar local = new GregorianCalendar();             
			if (days != null) {
				int noOfDays = Integer.parseInt(days);
				local.add(Calendar.DATE, -noOfDays); 
			} else {
				local.add(Calendar.DATE, -7); //default is set as 7 days                    
			}             
			Date numberOfDaysAgo = local.getTime();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			p.put("date", dateFormat.format(numberOfDaysAgo));  
			p.put("rule_max_rows_per_page", rowsPerTable);
			
			String whereClause = "";
			if (ruleID != null) {
				if (cmx_tran_ids == null) {
					p.put("buildID", buildID);
					p.put("ruleID", ruleID);
	
					cmx_tran_ids = _dao.getAll("getTxnIds", p, Object.class);
				}
				p.put("cmx_tran_ids", cmx_tran_ids);
			} else {
				// single quotes are doubled so the values stay inside their SQL literals
				whereClause = "a.cmx_tran_id=b.cmx_tran_id and b.vxx_lookup_key = '"
						+ (lookup_key == null ? null : lookup_key.replace("'", "''"))
						+ "' and b.vxx_uvr_id = '"
						+ (segment_id == null ? null : segment_id.replace("'", "''")) + "'";
			}
			// Stays empty in rule mode, where the cmx_tran_ids list narrows the rows instead.
			p.put("whereClause", whereClause);
			
			// Like getDecodedTransactions, these columns are appended after getAvailCols has
			// filtered, so they are always queried.
			Map<String, Object> constantField0 = new HashMap<String, Object>();             
			constantField0.put("FIELDNAME", "a.rqo_proc_utc_datetime");             
			listOfFields.add(constantField0);             
			Map<String, Object> constantField1 = new HashMap<String, Object>();             
			constantField1.put("FIELDNAME", "a.cmx_tran_id");             
			listOfFields.add(constantField1);
			
			Map<String, Object> constantField3_vxx = new HashMap<String, Object>(); 
			constantField3_vxx.put("FIELDNAME", "b.encoding"); 
			listOfFields.add(constantField3_vxx);
			
			Map<String, Object> constantField4_vxx = new HashMap<String, Object>(); 
			constantField4_vxx.put("FIELDNAME", "vxx_seg_id_version"); 
			listOfFields.add(constantField4_vxx); 
			
			if (ruleID != null) {
				if("true".equals(oxxExists)){
					Map<String, Object> constantField3_oxx = new HashMap<String, Object>(); 
					constantField3_oxx.put("FIELDNAME", "d.encoding"); 
					listOfFields.add(constantField3_oxx);
					
					Map<String, Object> constantField4_oxx = new HashMap<String, Object>(); 
					constantField4_oxx.put("FIELDNAME", "oxx_seg_id_version"); 
					listOfFields.add(constantField4_oxx); 
				}
				
				if("true".equals(ixxExists)){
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
			
			// Rule mode returns the uvr id and lookup key of each row; the other mode already
			// filters on both, so it returns the build number instead.
			if (ruleID != null) {
				Map<String, Object> constantField6 = new HashMap<String, Object>();             
				constantField6.put("FIELDNAME", "vxx_uvr_id");             
				listOfFields.add(constantField6);
				Map<String, Object> constantField7 = new HashMap<String, Object>();             
				constantField7.put("FIELDNAME", "vxx_lookup_key");             
				listOfFields.add(constantField7);
			} else {
				Map<String, Object> constantField2_vxx = new HashMap<String, Object>(); 
				constantField2_vxx.put("FIELDNAME", "b.vxx_build_num"); 
				listOfFields.add(constantField2_vxx);
			}  
			
			try {
				// Any exception from here on, from the engine lookup or the query, is logged and
				// only this table's rows are lost; the loop goes on to the next table.
				String engine = rs.getSasAccessEngineName(RulesConstants.TransactionSource.TDR);
				// The exact strings "DB2" and "Teradata" select a single SEGMENT_DATA column; any
				// other engine name, including null, selects the eight variable_data_00 to
				// variable_data_07 columns.
				if ("DB2".equals(engine) || "Teradata".equals(engine)) {
					Map<String, Object> variableData_vxx = new HashMap<String, Object>();             
					variableData_vxx.put("FIELDNAME", "b.SEGMENT_DATA");             
					listOfFields.add(variableData_vxx);
					
					if (ruleID != null) {
						if("true".equals(ixxExists)){
						   Map<String, Object> variableData_ixx = new HashMap<String, Object>();   
						   variableData_ixx.put("FIELDNAME", "c.SEGMENT_DATA");            
						   listOfFields.add(variableData_ixx);
						}
						if("true".equals(oxxExists)){
						   Map<String, Object> variableData_oxx = new HashMap<String, Object>();  
						   variableData_oxx.put("FIELDNAME", "d.SEGMENT_DATA");            
						   listOfFields.add(variableData_oxx);
						}
				   }
					
				} else {
					
					Map<String, Object> variable_data_00 = new HashMap<String, Object>();             
					variable_data_00.put("FIELDNAME", "b.variable_data_00");             
					listOfFields.add(variable_data_00);            
					
					Map<String, Object> variable_data_01 = new HashMap<String, Object>();             
					variable_data_01.put("FIELDNAME", "b.variable_data_01");             
					listOfFields.add(variable_data_01);             
					
					Map<String, Object> variable_data_02 = new HashMap<String, Object>();             
					variable_data_02.put("FIELDNAME", "b.variable_data_02");             
					listOfFields.add(variable_data_02);             
					
					Map<String, Object> variable_data_03 = new HashMap<String, Object>();             
					variable_data_03.put("FIELDNAME", "b.variable_data_03");             
					listOfFields.add(variable_data_03);             
					
					Map<String, Object> variable_data_04 = new HashMap<String, Object>();             
					variable_data_04.put("FIELDNAME", "b.variable_data_04");             
					listOfFields.add(variable_data_04);             
					
					Map<String, Object> variable_data_05 = new HashMap<String, Object>();             
					variable_data_05.put("FIELDNAME", "b.variable_data_05");             
					listOfFields.add(variable_data_05);             
					
					Map<String, Object> variable_data_06 = new HashMap<String, Object>();             
					variable_data_06.put("FIELDNAME", "b.variable_data_06");             
					listOfFields.add(variable_data_06);             
					
					Map<String, Object> variable_data_07 = new HashMap<String, Object>();             
					variable_data_07.put("FIELDNAME", "b.variable_data_07");             
					listOfFields.add(variable_data_07);
					
					if (ruleID != null) {
						if("true".equals(ixxExists)){
							Map<String, Object> i_variable_data_00 = new HashMap<String, Object>();             
							i_variable_data_00.put("FIELDNAME", "c.variable_data_00");             
							listOfFields.add(i_variable_data_00);             
							
							Map<String, Object> i_variable_data_01 = new HashMap<String, Object>();             
							i_variable_data_01.put("FIELDNAME", "c.variable_data_01");             
							listOfFields.add(i_variable_data_01);             
							
							Map<String, Object> i_variable_data_02 = new HashMap<String, Object>();             
							i_variable_data_02.put("FIELDNAME", "c.variable_data_02");             
							listOfFields.add(i_variable_data_02);             
							
							Map<String, Object> i_variable_data_03 = new HashMap<String, Object>();             
							i_variable_data_03.put("FIELDNAME", "c.variable_data_03");             
							listOfFields.add(i_variable_data_03);             
							
							Map<String, Object> i_variable_data_04 = new HashMap<String, Object>();             
							i_variable_data_04.put("FIELDNAME", "c.variable_data_04");             
							listOfFields.add(i_variable_data_04);             
							
							Map<String, Object> i_variable_data_05 = new HashMap<String, Object>();             
							i_variable_data_05.put("FIELDNAME", "c.variable_data_05");             
							listOfFields.add(i_variable_data_05);             
							
							Map<String, Object> i_variable_data_06 = new HashMap<String, Object>();             
							i_variable_data_06.put("FIELDNAME", "c.variable_data_06");             
							listOfFields.add(i_variable_data_06);             
							
							Map<String, Object> i_variable_data_07 = new HashMap<String, Object>();             
							i_variable_data_07.put("FIELDNAME", "c.variable_data_07");             
							listOfFields.add(i_variable_data_07);
						}
						
						if("true".equals(oxxExists)){
							Map<String, Object> o_variable_data_00 = new HashMap<String, Object>();             
							o_variable_data_00.put("FIELDNAME", "d.variable_data_00");             
							listOfFields.add(o_variable_data_00);             
							
							Map<String, Object> o_variable_data_01 = new HashMap<String, Object>();             
							o_variable_data_01.put("FIELDNAME", "d.variable_data_01");             
							listOfFields.add(o_variable_data_01);             
							
							Map<String, Object> o_variable_data_02 = new HashMap<String, Object>();             
							o_variable_data_02.put("FIELDNAME", "d.variable_data_02");             
							listOfFields.add(o_variable_data_02);             
							
							Map<String, Object> o_variable_data_03 = new HashMap<String, Object>();             
							o_variable_data_03.put("FIELDNAME", "d.variable_data_03");             
							listOfFields.add(o_variable_data_03);             
							
							Map<String, Object> o_variable_data_04 = new HashMap<String, Object>();             
							o_variable_data_04.put("FIELDNAME", "d.variable_data_04");             
							listOfFields.add(o_variable_data_04);             
							
							Map<String, Object> o_variable_data_05 = new HashMap<String, Object>();             
							o_variable_data_05.put("FIELDNAME", "d.variable_data_05");             
							listOfFields.add(o_variable_data_05);             
							
							Map<String, Object> o_variable_data_06 = new HashMap<String, Object>();             
							o_variable_data_06.put("FIELDNAME", "d.variable_data_06");             
							listOfFields.add(o_variable_data_06);             
							
							Map<String, Object> o_variable_data_07 = new HashMap<String, Object>();             
							o_variable_data_07.put("FIELDNAME", "d.variable_data_07");             
							listOfFields.add(o_variable_data_07);
						}
					}
				}                          
				p.put("fieldNames", listOfFields);
				// Checked before each table, so the last table queried can take the total past
				// maxRowCount.
				if (listOfFields.size() > 0 && txns.size() < maxRowCount) {
					txns.addAll(_transactionRepositoryDAO.getAll("getTxns", p, ITypeLiteral.MAP_SO.refClass()));
				}
			} catch (Exception e) {
				log.warn("Error retrieving transactions ", e);
			}
		}
		return txns;
	}

	/**
	 * Returns the first definition the DAO finds for the usable tenant node and the given segment
	 * id version, or null if none; further matches are ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public SegmentDefinition getSegmentForTenant(String segmentIdVersion) throws ServiceException {
        Map params=new HashMap();
        params.put("tenantMultiOrgId", getRulesService().getUsableTenantNode().getId());
        params.put("segmentIdVersion", segmentIdVersion);
        List<SegmentDefinition> segmentDefinitions = _dao.getAll("getSegmentDefinitionForTenant", params, SegmentDefinition.class); 
        if (segmentDefinitions.size() > 0) {
        	return segmentDefinitions.get(0);
        }
        return null;
	}

	/**
	 * Instance state shared by all calls on this object; these HashMaps are not synchronized.
	 */
	Map<String, FieldDefinition> fieldMap = new HashMap<String, FieldDefinition>();
	/**
	 * Keyed by six-character segment id versions; keys with "##" in positions 4 and 5 act as
	 * generic templates that getSegmentForSegId adapts to a specific version.
	 */
	Map<String, SegmentDefinition> segIdVerSegmentMap = new HashMap<String, SegmentDefinition>();

	/**
	 * Looks up the cached SegmentDefinition for the first 6 characters of the given id.
	 * If no exact match is cached, the generic "##" entry is cloned and adapted to the
	 * requested version.
	 */
	@Override
	public SegmentDefinition getSegmentForSegId(String segIdVersion) {
		// The length test guarantees that substring(0, 6) below cannot fail.
		if (StringUtil.isEmptyIgnoreSpace(segIdVersion) || segIdVersion.trim().length() < 6) {
			return null;
		}
		String segIdV = segIdVersion.trim().substring(0, 6); // Ignore everything after 6 chars!
		SegmentDefinition sd = segIdVerSegmentMap.get(segIdV);
		if (sd == null) {
			// overlay replaces the characters at indexes 4 and 5; for example "AB1203XYZ" becomes
			// "AB12##XYZ", so the template key looked up is "AB12##".
			String segIdVInternal = org.apache.commons.lang.StringUtils.overlay(segIdVersion.trim(), "##", 4, 6);
			
			try {
				sd = segIdVerSegmentMap.get(segIdVInternal.substring(0,6));
				if (sd != null) {
					// Cloning keeps the cached template unchanged; the copy takes the full trimmed
					// id, the two variant characters (for example "03") and an acronym whose
					// characters at indexes 1 and 2 are replaced by those characters. The adapted
					// copy is not put back into the map, so each miss clones again.
					sd = (SegmentDefinition) sd.clone();
					sd.setSegIdVersion(segIdVersion.trim());
					sd.setVarSegIdentifier(segIdV.substring(4, 6));
					sd.setAcronym(org.apache.commons.lang.StringUtils.overlay(sd.getAcronym(), sd.getVarSegIdentifier(), 1, 3));
				}
			} catch (CloneNotSupportedException e) { }
		}
		return sd;
	}

}
