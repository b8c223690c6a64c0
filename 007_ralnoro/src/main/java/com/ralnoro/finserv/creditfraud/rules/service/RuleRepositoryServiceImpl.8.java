/*
 * Builds an XML export of rules and serves rule, field and transaction lookups through the
 * inherited DAOs. The inner builder first indexes every exported rule by base rule id and then
 * writes each rule, so that dependencies can be resolved to the exported rule ids. The transaction
 * path is different. It builds a column list for each transaction type, lets the repository narrow
 * it to the available columns, and appends fixed columns and user variable columns. It then runs
 * the query and decodes each row's segment bytes into named user variable values using the type
 * model.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.data.sasinformat.SupportedInformatType;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.FlyweightCDATA;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes {
	
	Map<String, FieldDefinition> fieldMap = new HashMap<String, FieldDefinition>();
	
	/**
	 * Holds per-export state in baseRuleMap, which is shared between exportRules and exportRule.
	 * Call exportRules as the entry point: it resets and fills the map before any rule is written,
	 * and exportRule depends on that map.
	 */
	class RuleBuilder {
		
		/**
		 * Maps each base rule id to its RuleItem for the current export. It is rebuilt at the
		 * start of every exportRules call, so an instance reused across exports does not carry
		 * rules over from earlier exports.
		 */
		Map baseRuleMap = new HashMap();

		private RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");

		/**
		 * Points at the enclosing service instance, so the rule family lookup runs on the same
		 * object that created this builder.
		 */
		private RuleRepositoryService repositoryService = RuleRepositoryServiceImpl.this;
		
		String exportRules(Collection rulesOfInterest, Workflow lookThruFrom, Long businessUnitId) throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException {
			// rule list
			baseRuleMap = new HashMap();
			Document document = DocumentHelper.createDocument();
			document.setXMLEncoding("UTF-8");
			Element root = document.addElement("RuleList");
			root.addAttribute("messageAPIVersion", rulesService.getMessageApiVersion());
			root.addAttribute("applicationVersion", getClass().getPackage().getImplementationVersion());
			root.addAttribute("rulesCatalogVersion", "4.4.20160922");
			root.addAttribute("messageAPIVersion", rulesService.getMessageApiVersion());
			root.addAttribute("ruleExportVersion", "3.0");

			// Every rule returned here goes into the export, and dependency lookups in exportRule
			// only search this list.
			List rules = repositoryService.getRulesInExportFamily(rulesOfInterest, lookThruFrom, businessUnitId);
			for (Iterator iter = rules.iterator(); iter.hasNext();) {
				RuleItem rule = (RuleItem) iter.next();
				baseRuleMap.put(rule.getBaseRuleId(), rule);
			}

			// This second pass runs only after the map is complete, because a rule may depend on a
			// rule that comes later in the list.
			for (Iterator iter = rules.iterator(); iter.hasNext();) {
				RuleItem rule = (RuleItem) iter.next();
				exportRule(rule, root);
			}

			try {
				// write out XML
				OutputFormat format = new OutputFormat();
				format.setEncoding("UTF-8");
				StringWriter stringWriter = new StringWriter();
				XMLWriter writer = new XMLWriter(stringWriter, format);
				writer.write(document);
				writer.close();

				return stringWriter.toString();
			} catch (IOException ioe) {
				// The writer only fails with an IOException, which is wrapped in a localized
				// ServiceException, so callers never receive a partial string.
				throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.errorWritingExportedRules.txt"), ioe);
			}
		}

		/**
		 * Appends one Rule element with its id attributes and CDATA text. It then adds the
		 * components, the queue name, the used variables, the dependencies, the execution order
		 * and, for guided rules, the expression JSON.
		 */
		private void exportRule(RuleItem rule, Element parent) throws ServiceException {
			Element ruleElem = parent.addElement("Rule");
			ruleElem.addAttribute("ruleId", ""+rule.getId());
			ruleElem.addAttribute("baseRuleId", ""+rule.getBaseRuleId());
			ruleElem.addAttribute("version", ""+rule.getVersion());
			ruleElem.addAttribute("type", rule.getRuleType().getName());

			Element ruleNameElem = ruleElem.addElement("name");
			ruleNameElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getName())));
			Element ruleCodeElem = ruleElem.addElement("code");
			ruleCodeElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getCode())));
			Element ruleDescElem = ruleElem.addElement("desc");
			ruleDescElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getDescription())));
			
			// The multi-org key is trimmed before it is written but the multi-org name is not, so
			// a key padded with trailing spaces is exported without them.
			ruleElem.addAttribute("multiOrgKey", rule.getMultiOrgNode().getKey().trim());
			ruleElem.addAttribute("multiOrgName", rule.getMultiOrgNode().getName());
			ruleElem.addAttribute("workflow", rule.getWorkflow().getState());
			
			Element ruleAlertReasonElem = ruleElem.addElement("alertReason");
			ruleAlertReasonElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getAlertReason())));
			Element ruleAlertTypeElem = ruleElem.addElement("alertType");
			// Unlike the other text elements, the alert type code is written as CDATA without
			// passing through getSafeXmlChars.
			ruleAlertTypeElem.add(new FlyweightCDATA(rule.getAlertTypeCode()));

			List<Component> components = rule.getComponents();
			for (Component comp : components) {
				if ("ACTIVITY".equals(comp.getComponentType())) {
					// An ACTIVITY component is left out when its trimmed field name ends in "2" or
					// "3", for example "ACTIVITY2". All other components, ACTIVITY or not, get a
					// component element.
					if ((! "ACTIVITY".equals(comp.getComponentType())) || (comp.getComponentFieldName().trim().endsWith("2") || comp.getComponentFieldName().trim().endsWith("3"))) {
						continue;
					}
				} 
								
				Element componentElem = ruleElem.addElement("component");
				componentElem.addAttribute("componentField", comp.getComponentFieldName());
				componentElem.addAttribute("componentValue", comp.getComponentValue());
			}
			
			QueueService queueService = (QueueService) AppRegistryFactory.getAppRegistry().getBean("queueService");
			if (rule.getQueueId() != null){
				// The queue id is narrowed to an int and then widened to a Long for the lookup.
				Queue queue = queueService.getQueue(new Long(rule.getQueueId().intValue()));
				// If no queue is found for the id, the queue attribute is written as an empty
				// string instead of being left out.
				String queueName = (queue != null) ? queue.getName() : "";
				ruleElem.addAttribute("queue", getSafeXmlChars(queueName));	
			}
			
			// The rules service writes the rule's used variables directly into this rule element.
			rulesService.exportVariables(ruleElem, rule.getUsedVariables());
			
			Set dependencies = rule.getRuleDependencies();
			for (Iterator iter = dependencies.iterator(); iter.hasNext();) {
				RuleDependency dependency = (RuleDependency) iter.next();
				Element dependencyElem = ruleElem.addElement("dependency");
				// The dependency is resolved through the map built in exportRules. The exported
				// ruleId is therefore the id of the rule version in this export, while baseRuleId
				// comes from the dependency record itself.
				RuleItem dependencyRule = (RuleItem) baseRuleMap.get(dependency.getBaseRuleId());
				dependencyElem.addAttribute("ruleId", ""+dependencyRule.getId());
				dependencyElem.addAttribute("baseRuleId", ""+dependency.getBaseRuleId());
			}
			
			// execution order export
			String executionOrderType = rule.getExecutionOrderType().toString();
			// The order type is always written. The priority below is written only when the order
			// type is non-zero, so a value of 0 produces an element with no executionOrderPriority
			// attribute.
			ruleElem.addAttribute("executionOrderType",executionOrderType);
			
			// the priority is only exported for a non-zero order type
			if (rule.getExecutionOrderType().intValue() != 0) {
				String executionOrderPriority = rule.getExecutionOrderPriority().toString();
				ruleElem.addAttribute("executionOrderPriority",executionOrderPriority);
			}


			// Only guided rules get guidedRuleType "1" and an expressions element holding the
			// rule's JSON. Any ExpressionException raised while building that JSON is rethrown as
			// a ServiceException that carries its localized message.
			if (rule.isGuidedRule()) {
				ruleElem.addAttribute("guidedRuleType", "1");
				Element expressionsElem = ruleElem.addElement("expressions");
				
				try {
					expressionsElem.add(new FlyweightCDATA(rule.getExpressionJson()));
				} catch (ExpressionException e) {
					throw new ServiceException(e.getLocalizedMessage(), e);
				}
			}
		}
		 
		// replaces control characters (other than tab, newline, carriage return and NEL) with spaces
		private String getSafeXmlChars(String unsafe) {
			String safe = "";
			
			if (unsafe != null) {
				StringBuffer sb = new StringBuffer();
				
				for (int i = 0; i < unsafe.length(); i++) {
					char chr = unsafe.charAt(i);
					
					if ("\t\n\r\u0085".indexOf(chr) < 0 && (chr <= 0x1F || chr >= 0x7F) && chr <= 0x9F) {
						sb.append(" ");
					}
					else {
						sb.append(chr);
					}
				}
				
				safe = sb.toString();
			}
			
			return safe;
		}
	}


	/**
	 * The query is limited to the current user's business units and capped by the
	 * rule_max_row_count property, which defaults to "1000" when it is not set.
	 */
	public List getRulesInBuild(Integer buildID) throws ServiceException {
		Map params = new HashMap();

		params.put("buildID", buildID);
		params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
		params.put("rule_max_rows_per_page", getRulesService().getProperty("rule_max_row_count", "1000"));

		List l =  _dao.retrieveList("getRulesInBuild", params);
		
		return l;
	}

	/**
	 * Any non-null getUserVariables value, even "n", sets the getUserVariables parameter to "y".
	 * Only null leaves the parameter out.
	 */
	public List getListOfFields(String ruleID, String getUserVariables) throws AuthorizationException {

		Map params = new HashMap();
		params.put("ruleID", ruleID);

		if (getUserVariables != null) {
			params.put("getUserVariables", "y");
		}

		return _dao.retrieveList("getRuleFields", params);
	}
	
	
	/**
	 * Transaction tables for the rule come from the DAO. If none are found, they are derived from
	 * the rule's transaction definition, with names trimmed and suffixed. For example, a table
	 * name "TXN " gives TDRTABLENAME "TXN" and the variants "TXN_VXX", "TXN_IXX" and "TXN_OXX".
	 */
	public List getTxnTables(String ruleID) throws ServiceException {
		Map params = new HashMap();
		params.put("ruleID", ruleID);

		List<Map> txnTables = new ArrayList<Map>();
		
		txnTables = _dao.retrieveList("getTxnTables", params);
		if (txnTables.size() == 0) {
			TransactionDefinition transaction = (TransactionDefinition) _dao.retrieve("getTxnDefinitionForRule", params);
			
			List<String> tableNames = getTableNamesForTransactionDefinition(transaction);
			
			for (int i = 0; i < tableNames.size(); i++) {
				Map tableName = new HashMap();
				String tableNameStr = tableNames.get(i).trim();
				tableName.put("TDRTABLENAME", tableNameStr);
				tableName.put("TDRTABLENAMEVXX", tableNameStr + "_VXX");
				tableName.put("TDRTABLENAMEIXX", tableNameStr + "_IXX");
				tableName.put("TDRTABLENAMEOXX", tableNameStr + "_OXX");
				txnTables.add(tableName);
			}
			
		}
		
		return txnTables;
	}
	
	/**
	 * Looks up rules in the given build by the user variable business name passed as uv.
	 */
	public List getUVRules(String buildId, String uv) {
		Map params = new HashMap();
		params.put("buildId", buildId);
		params.put("field_businessname", uv);
		return _dao.retrieveList("getUVRules", params);
		
	}
	
	/*
	 * Adds the master list of supported user variable fields.
	 */
	private List<Map> getUserVariableFieldNames(List<Map> listOfFields) throws ServiceException {

		// get the vXX.segment_data field or the user variable fields
		if (listOfFields == null) {
			// A null input list is replaced with a new list, so the caller always gets back a list
			// it can append to.
			listOfFields = new ArrayList<Map>();
		}
		String engine = getRulesService().getSasAccessEngineName(RulesConstants.TransactionSource.TDR);
		// Any engine other than DB2 or Teradata, including null, gets the eight columns
		// variable_data_00 to variable_data_07. DB2 and Teradata get the single SEGMENT_DATA
		// column instead.
		if (! ("DB2".equals(engine) || "Teradata".equals(engine))) {
			Map variable_data_00 = new HashMap();
			variable_data_00.put("FIELDNAME", "variable_data_00");
			listOfFields.add(variable_data_00);
			Map variable_data_01 = new HashMap();
			variable_data_01.put("FIELDNAME", "variable_data_01");
			listOfFields.add(variable_data_01);
			Map variable_data_02 = new HashMap();
			variable_data_02.put("FIELDNAME", "variable_data_02");
			listOfFields.add(variable_data_02);
			Map variable_data_03 = new HashMap();
			variable_data_03.put("FIELDNAME", "variable_data_03");
			listOfFields.add(variable_data_03);
			Map variable_data_04 = new HashMap();
			variable_data_04.put("FIELDNAME", "variable_data_04");
			listOfFields.add(variable_data_04);
			Map variable_data_05 = new HashMap();
			variable_data_05.put("FIELDNAME", "variable_data_05");
			listOfFields.add(variable_data_05);
			Map variable_data_06 = new HashMap();
			variable_data_06.put("FIELDNAME", "variable_data_06");
			listOfFields.add(variable_data_06);
			Map variable_data_07 = new HashMap();
			variable_data_07.put("FIELDNAME", "variable_data_07");
			listOfFields.add(variable_data_07);
		} else {
			Map variableData = new HashMap();
			variableData.put("FIELDNAME", "SEGMENT_DATA");
			listOfFields.add(variableData);
		}	
		
		return listOfFields;
	}
	
	/**
	 * Queries each transaction type's table and decodes user variables from the segment bytes.
	 * Rows are returned in the order of the types. With no types the loop never runs and the
	 * result is empty.
	 */
	public List<HashMap<String, Object>> getDecodedTransactions(Collection<String> fields, Collection<String> cmx_tran_ids,Collection<String> rqo_proc_utc_datetimes, int limit, 
			TransactionType... types) throws ServiceException {
		List<HashMap<String, Object>> txns = new ArrayList<HashMap<String,Object>>();
		int rowsPerTable =  limit;
		
		if (types.length > 0) {
			// Integer division spreads the limit across the tables. For example, a limit of 100
			// with 3 types gives 33 rows per table.
			rowsPerTable = limit / types.length;
		}

		for (TransactionType type : types) {
			Map<String, Object> p = new HashMap<String, Object>();

			p.put("tableName", type.getDbTableName());
			p.put("tableNameVXX", type.getDbTableName() + "_VXX");
			p.put("tableNameIXX", type.getDbTableName() + "_IXX");
			p.put("tableNameOXX", type.getDbTableName() + "_OXX");
			p.put("rule_max_rows_per_page",  rowsPerTable);
			p.put("cmx_tran_ids", cmx_tran_ids);
			p.put("rqo_proc_utc_datetimes", rqo_proc_utc_datetimes);
			p.put("normalizeSegmentBytes", "true");


			List<Map> listOfFields = new ArrayList<Map>();
			p.put("listOfFields", listOfFields);
			for (String field : fields) {
				Map<String, String> fieldMap = new HashMap<String, String>();
				fieldMap.put("FIELDNAME", field);
				listOfFields.add(fieldMap);
			}
			// The requested field names are sent to getAvailCols, and the returned list replaces
			// them. Only columns that the repository reports as available are queried, plus the
			// fixed columns added below.
			listOfFields = (List)_transactionRepositoryDAO.retrieveList("getAvailCols", p);

			// The list is stored in the parameters before the fixed and user variable columns are
			// appended. Because the query reads that same list object, it sees every column added
			// after this line.
			p.put("fieldNames", listOfFields);
			p.remove("listOfFields");

			Map constantField0 = new HashMap();
			constantField0.put("FIELDNAME", "a.rqo_proc_utc_datetime");
			listOfFields.add(constantField0);
			Map constantField1 = new HashMap();
			constantField1.put("FIELDNAME", "a.cmx_tran_id");
			listOfFields.add(constantField1);
			Map constantField3_vxx = new HashMap();
			constantField3_vxx.put("FIELDNAME", "b.encoding");
			listOfFields.add(constantField3_vxx);
			Map constantField3_ixx = new HashMap();
			constantField3_ixx.put("FIELDNAME", "c.encoding");
			listOfFields.add(constantField3_ixx);
			Map constantField3_oxx = new HashMap();
			constantField3_oxx.put("FIELDNAME", "d.encoding");
			listOfFields.add(constantField3_oxx);
			Map constantField4 = new HashMap();
			constantField4.put("FIELDNAME", "vxx_seg_id_version");
			listOfFields.add(constantField4);
			Map constantField5 = new HashMap();
			constantField5.put("FIELDNAME", "smh_acct_type||smh_activity_type as tranType");
			listOfFields.add(constantField5);
			Map constantField6 = new HashMap();
			constantField6.put("FIELDNAME", "a.smh_multi_org_node_key");
			listOfFields.add(constantField6);
			Map constantField2_vxx = new HashMap();	
			constantField2_vxx.put("FIELDNAME", "b.vxx_build_num");
			listOfFields.add(constantField2_vxx);
			Map constantField2_ixx = new HashMap();	
			constantField2_ixx.put("FIELDNAME", "c.vxx_build_num");
			listOfFields.add(constantField2_ixx);
			Map constantField2_oxx = new HashMap();	
			constantField2_oxx.put("FIELDNAME", "d.vxx_build_num");
			listOfFields.add(constantField2_oxx);
			
			// get the vXX.segment_data field or the user variable fields
			listOfFields = getUserVariableFieldNames(listOfFields);
									
			// The accumulated row count is checked only before each table is queried. Once earlier
			// tables have already reached the limit, the remaining types are skipped.
			if (listOfFields.size() > 0 && txns.size() < limit) {
				List<HashMap<String, Object>> txnList = _transactionRepositoryDAO.getAll("getTxns", p, new HashMap<String, Object>().getClass());

				boolean isBase64 = true;

				for (HashMap<String, Object> txn : txnList) {
					// replace null value tokens with nulls 
					for (String key : txn.keySet()) {
						Object value = txn.get(key);
						// The repository returns the literal token "NULL VALUE" for missing
						// values, and it is turned into a real null before decoding.
						if (value != null && value.toString().equals("NULL VALUE")) {
							txn.put(key, null);
						}
					}
					
					byte[] vxxData = (byte[])txn.get("SEGMENTDATABYTES");
					if (vxxData != null) {
						// Once any row's segment bytes fail the Base64 check, isBase64 stays
						// false. The segment bytes of that row and of every later row are then
						// used as read, with no further decode attempt.
						if (isBase64 && org.apache.commons.codec.binary.Base64.isBase64(vxxData)) {
							vxxData = Base64.decodeBase64(vxxData);
						} else {
							isBase64 &= false;
							txn.get("RQO_PROC_UTC_DATETIME");
						}
						// The bytes are stored as a ByteBuffer because decodeVariables moves its
						// position to each field's start offset.
						txn.put("SEGMENTDATABYTES", ByteBuffer.wrap(vxxData));
						LinkedHashMap<String, Object> decodeVariables = decodeVariables(txn);
						Set<String> keySet = decodeVariables.keySet();
						for (String uv : keySet) {
							// Decoded values are added to the row under their display names, and
							// they replace any column value already stored under the same key.
							txn.put(uv, decodeVariables.get(uv));
						}
					}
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
	 * Reads the node key, segment version, build number and encoding label from the upper-case row
	 * keys, then asks the type model for the user variable field types. The build number must be a
	 * numeric string, or Integer.valueOf throws.
	 */
	private LinkedHashMap<String,Object> decodeVariables(HashMap<String, Object> txn) throws ServiceException {
		String multiOrgNodeKey = (String) txn.get("SMH_MULTI_ORG_NODE_KEY");
		String segmentIdVersion = (String) txn.get("VXX_SEG_ID_VERSION");
		Integer buildId = Integer.valueOf((String) txn.get("VXX_BUILD_NUM"));
		Encoding encoding = Encoding.withLabel((String) txn.get("ENCODING"));
		ByteBuffer vxxBb = (ByteBuffer) txn.get("SEGMENTDATABYTES");
		
		List<FieldType> userVariableFieldTypes = getTypeModel().getUserVariableFieldTypes(multiOrgNodeKey, segmentIdVersion, buildId, FieldTypeKind.USER_VAR_KIND);
		
		LinkedHashMap<String, Object> vxxDecodedData = new LinkedHashMap<String, Object>();
		Object parsedObj = null;
		
		for (FieldType fieldType: userVariableFieldTypes) {
			
			String name = fieldType.getDisplayName();
			// Field types without a display name have no key to be stored under, so they are
			// skipped.
			if (name == null) {
				continue;
			}
			// Scroll flyweight to start of the field
			vxxBb.position(fieldType.getStartPosition().intValue());
			try{
				parsedObj = SupportedInformatType.parseField(vxxBb, fieldType, encoding);
			}catch(SASParsingException e){
				// parse errors are ignored so the rest of the record is still decoded
				parsedObj = null;
			}
			
			// The LinkedHashMap keeps the type model's field order. A field that failed to parse
			// is still present, with a null value.
			vxxDecodedData.put(name, parsedObj);
		}
		
		return vxxDecodedData;
	}

}
