/*
 * Reads rule repository data (recent transactions for a rule or a user variable, segment and field
 * definitions, field and transaction types) and writes transaction type and stock transaction
 * updates. Most methods put their inputs into a parameter map and pass it to a named statement on
 * _dao or _transactionRepositoryDAO; the type lookups go to the application type model instead.
 * getFieldsForSegmentDefinition fills the instance maps segFieldsMap and fieldMap, and
 * getSegmentForSegId reads segIdVerSegmentMap, so these maps are shared by every call on one
 * instance. getTxns queries each transaction table in turn and appends the rows to one result
 * list.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationInitializer;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.model.domain.ComponentType;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.TransactionType;
import com.ralnoro.finserv.common.model.domain.TransactionTypeDetachedCollection;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.filters.ContainsNameFilter;
import com.ralnoro.finserv.common.model.domain.filters.Filter;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes {


	private final Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * Read once when the instance is built, so a later change to the log level does not change
	 * which debug messages are written.
	 */
	private final boolean _isDebug = this.log.isDebugEnabled();

	/**
	 * Emptied and refilled on each getFieldsForSegmentDefinition call that has a segment, so it
	 * holds only the fields from the latest such call.
	 */
	Map <Integer, List<FieldDefinition>> segFieldsMap = new HashMap<Integer, List<FieldDefinition>>();
	/**
	 * Keyed by trimmed upper-case field name and never cleared here, so entries build up across
	 * calls, and a later field with the same name replaces the earlier one.
	 */
	Map <String, FieldDefinition> fieldMap =  new HashMap<String, FieldDefinition>();
	/**
	 * Looked up by the first six characters of a segment id version; see getSegmentForSegId.
	 */
	Map <String,SegmentDefinition> segIdVerSegmentMap = new HashMap<String, SegmentDefinition>();



	@Override
	public List getTxns(String ruleID, String buildID, String field_id, String segment_id, String lookup_key, RulesService rs) throws ServiceException {
		List<HashMap> txns = new ArrayList();
		List<Map> tdrTableNames = new ArrayList();
		List<Map> listOfRuleFields = new ArrayList();
		Map params = new HashMap();
		List listOfFields;
		
		// if we have a ruleID then this is a rule transaction
		if(ruleID!=null)
		{
			tdrTableNames = getTxnTables(ruleID);
			listOfRuleFields = getListOfFields(ruleID, null);
			params.put("tableNames", tdrTableNames);
			params.put("listOfRuleFields", listOfRuleFields);
		}
		//else we need to use a different method
		else
		{
			params.put("fieldId", field_id);
			tdrTableNames = (List<Map>)_dao.retrieveList("getUserVariableTxnTables", params);
		}
		
		// maximum number of rows to return, also used as the number of rows requested per table
		int maxRowCount = Integer.parseInt(getRulesService().getProperty("rule_max_row_count", "1000"));
		int rowsPerTable = maxRowCount;
		
		List cmx_tran_ids = null;

		for(int i=0; i<tdrTableNames.size(); i++)
		{
			// Create a map of params that is passed in
		    Map p = new HashMap();

		    // The upper-case keys match the column names in the maps returned by the table query.
		    p.put("tableName",  tdrTableNames.get(i).get("TDRTABLENAME") );
		    p.put("tableNameVXX",  tdrTableNames.get(i).get("TDRTABLENAMEVXX") );
		    if(ruleID!=null)
		    {
		    	p.put("tableNameIXX",  tdrTableNames.get(i).get("TDRTABLENAMEIXX") );
		    	p.put("tableNameOXX",  tdrTableNames.get(i).get("TDRTABLENAMEOXX") );
			    p.put("listOfFields",  listOfRuleFields );
		    }
		    
			// Available columns for this table; the fixed columns below are appended after them,
			// and the full list is sent as fieldNames.
			listOfFields = (List)_transactionRepositoryDAO.retrieveList("getAvailCols", p);

		    // Default to retrieving transactions handled by Rules that are less than a week old
		    
		    // Create a calendar instance
			Calendar calendar = new GregorianCalendar();
			
			// Use add method to subtract seven days from the calendar
			calendar.add(Calendar.DATE, -7);
			
			// Fetch getTime to get Date object
			Date sevenDaysAgo = calendar.getTime();
			
			// Create date formatter
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
		    // Put the date for returned rows date boundary and the max number of rows to return
		    p.put("date", df.format(sevenDaysAgo));
		    p.put("rule_max_rows_per_page", rowsPerTable );
			
			// build the end part of the sql statement based on where we came from
		    String whereClause;
		    whereClause = "";
		    if(ruleID!=null)
		    {
		    	// Transaction IDs are fetched once, on the first table, using that pass's map plus
		    	// the build and rule IDs, then reused unchanged for all later tables.
		    	if ( cmx_tran_ids == null )
		    	{
				    p.put("buildID", buildID );
		    		p.put("ruleID", ruleID );
		    		cmx_tran_ids = (List)_dao.retrieveList("getTxnIds", p);
		    	}
			    p.put("cmx_tran_ids", cmx_tran_ids );
		    }
		    else
		    {
		    	// escape quotes so the values stay inside their SQL string literals
		    	String safeLookupKey = lookup_key == null ? null : lookup_key.replace("'", "''");
		    	String safeSegmentId = segment_id == null ? null : segment_id.replace("'", "''");
		    	whereClause = "a.cmx_tran_id=b.cmx_tran_id and b.vxx_lookup_key = '"+safeLookupKey+"' and b.vxx_uvr_id = '"+safeSegmentId+"'";
		    }
		    // Always set, and empty on the rule path, so the statement receives the key in both
		    // cases.
		    p.put("whereClause", whereClause);	
		    
	    	// add the columns that are always selected
			Map constantField0 = new HashMap();
			// These fixed columns are selected on both paths; the rule path adds the c and d
			// encodings and version columns, and the user-variable path adds the build number
			// instead of the UVR ID and lookup key.
			constantField0.put("FIELDNAME", "a.rqo_proc_utc_datetime");
			listOfFields.add(constantField0);
			
	    	Map constantField1 = new HashMap();
			constantField1.put("FIELDNAME", "a.cmx_tran_id");
			listOfFields.add(constantField1);
			

	    	Map constantField3_vxx = new HashMap();
			constantField3_vxx.put("FIELDNAME", "b.encoding");
			listOfFields.add(constantField3_vxx);

	    	Map constantField4_vxx = new HashMap();
			constantField4_vxx.put("FIELDNAME", "vxx_seg_id_version");
			listOfFields.add(constantField4_vxx);

		    if(ruleID!=null)
		    {
 
		    	Map constantField3_ixx = new HashMap();
				constantField3_ixx.put("FIELDNAME", "c.encoding");
				listOfFields.add(constantField3_ixx);

				Map constantField3_oxx = new HashMap();
				constantField3_oxx.put("FIELDNAME", "d.encoding");
				listOfFields.add(constantField3_oxx);
				
		    	Map constantField4_ixx = new HashMap();
				constantField4_ixx.put("FIELDNAME", "ixx_seg_id_version");
				listOfFields.add(constantField4_ixx);

		    	Map constantField4_oxx = new HashMap();
				constantField4_oxx.put("FIELDNAME", "oxx_seg_id_version");
				listOfFields.add(constantField4_oxx);
		    }
			
	    	Map constantField5 = new HashMap();
			constantField5.put("FIELDNAME", "smh_acct_type||smh_activity_type as tranType");
			listOfFields.add(constantField5);
			
		    if(ruleID!=null)
		    {
		    	Map constantField6 = new HashMap();
				constantField6.put("FIELDNAME", "vxx_uvr_id");
				listOfFields.add(constantField6);
				
				Map constantField7 = new HashMap();
				constantField7.put("FIELDNAME", "vxx_lookup_key");
				listOfFields.add(constantField7);
		    }
		    else
		    {
		    	Map constantField2_vxx = new HashMap();
				constantField2_vxx.put("FIELDNAME", "b.vxx_build_num");
				listOfFields.add(constantField2_vxx);
		    }
		    
		    try{

		    // get the segment data depending on the type of database
		    String engine = rs.getSasAccessEngineName(RulesConstants.TransactionSource.TDR);

		    	// DB2 and Teradata get one SEGMENT_DATA column per table alias. Other engines get
		    	// eight variable_data columns (00 to 07) per alias: 8 for b alone, or 24 on the
		    	// rule path with c and d.
		    	if ("DB2".equals(engine) || "Teradata".equals(engine))
		    	{
					Map variableData_vxx = new HashMap();
					variableData_vxx.put("FIELDNAME", "b.SEGMENT_DATA");
					listOfFields.add(variableData_vxx);

					if(ruleID!=null)
					{
						Map variableData_ixx = new HashMap();
						variableData_ixx.put("FIELDNAME", "c.SEGMENT_DATA");
						listOfFields.add(variableData_ixx);

						Map variableData_oxx = new HashMap();
						variableData_oxx.put("FIELDNAME", "d.SEGMENT_DATA");
						listOfFields.add(variableData_oxx);
					}
				}
				else
				{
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

				    if(ruleID!=null)
				    {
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
			p.put("fieldNames", listOfFields );
			
			// The row count is checked before each table, so once the rows gathered reach
			// maxRowCount, later tables are not queried. A table queried while under the limit can
			// still push the total past it: 900 rows plus up to 1000 more.
			if (listOfFields.size() > 0 && txns.size() < maxRowCount ) {
			
				// Retrieve the transactions into a list
				txns.addAll((List)_transactionRepositoryDAO.retrieveList("getTxns", p));
		
			}
			
		    }
			catch (Exception e) {
				// A failure for one table is only logged, so the returned list can hold rows from
				// some tables but not others.
				log.warn("Error retrieving transactions ", e);
	    	}
			
		}
		return txns;
	}

	@Override
	public SegmentDefinition getSegmentForTenant(String segmentIdVersion)
			throws ServiceException {

		Map params = new HashMap();
		// Scoped to the tenant node currently in use; the first matching definition is returned,
		// or null when there is none.
		params.put("tenantMultiOrgId", getRulesService().getUsableTenantNode().getId());
		params.put("segmentIdVersion", segmentIdVersion);

		List<SegmentDefinition> segmentDefinitions = (List<SegmentDefinition>)_dao.retrieveList("getSegmentDefinitionForTenant", params);

		if (segmentDefinitions.size() > 0)
		{
			return  (segmentDefinitions.get(0));
		}

		return null;
	}
	@Override
	public SegmentDefinition getSegmentForSegId( String segIdVersion) {

		// Ids shorter than six characters after trimming return null, because the lookup key is
		// the first six characters.
		if( StringUtil.isEmptyIgnoreSpace( segIdVersion ) ||
				segIdVersion.trim().length() < 6 )
		{
			return null;
		}

		String segIdV = segIdVersion.trim().substring(0, 6);

		SegmentDefinition sd = segIdVerSegmentMap.get( segIdV  );
		if( sd == null )
		{
			// map cannot locate segment definition based on the provided identifier,
			// so try with the system defined identifier ("##" at positions 4-6)
			String segIdVInternal = org.apache.commons.lang.StringUtils.overlay( segIdVersion.trim() , "##", 4, 6 );

			try
			{
				sd = segIdVerSegmentMap.get( segIdVInternal.substring(0, 6) );
				if( sd != null )
				{
					// Cloned so the shared map entry keeps its ## form; the clone takes the
					// caller's full id, the variable identifier from characters 4 and 5 (12 in the
					// example), and an acronym with characters 1 and 2 replaced by it, so V##X
					// becomes V12X.
					sd = (SegmentDefinition) sd.clone();
					sd.setSegIdVersion( segIdVersion.trim() );
					sd.setVarSegIdentifier( segIdV.substring(4, 6) );
					sd.setAcronym( org.apache.commons.lang.StringUtils.overlay( sd.getAcronym(), sd.getVarSegIdentifier() , 1, 3) );
				}
			}
			catch (CloneNotSupportedException ignore) {
			}
		}
		return sd;
	}


	@Override
	@SuppressWarnings("unchecked")
	public List<FieldDefinition> getFieldsForSegmentDefinition(String fieldId, SegmentDefinition segmentDefinition, int buildId, int segmentLength) throws AuthorizationException {
		HashMap params = new HashMap();

		// builds local segFieldsMap(segmentId - FieldDefinition) that can be used to build fields for rule
		params.put( "buildId",  buildId);
		// With a null segment definition nothing is queried, and the method returns null.
		if( segmentDefinition != null )
		{
			params.put( "segmentId",  segmentDefinition.getSegmentId() );	
			params.put("segmentHeader", segmentLength);

			// Restricts the fields to the current user's business units.
			params.put( "businessUnitIDs", _authorizationManager.getBusinessUnitIds() );

			if (fieldId != null){
				params.put("fieldId", fieldId);
			}

			List <FieldDefinition> fields = (List<FieldDefinition>) _dao.retrieveList("getFieldDefinitionInPositionOrderForSegment", params);

			// Cleared just before refilling, so results from an earlier segment are dropped.
			segFieldsMap.clear();

			for( FieldDefinition field: fields )
			{
				// Fields are grouped by their own segment ID, and only the group for the requested
				// segment is returned; it is null when the query found no fields.
				Integer segmentId = field.getSegmentId();
				List <FieldDefinition> segFields= (List <FieldDefinition>) segFieldsMap.get(segmentId);
				if( segFields == null )
				{
					segFields = new ArrayList <FieldDefinition>();
					segFieldsMap.put(segmentId, segFields );
				}
				segFields.add(field);


				String fieldName = field.getName();
				// Names are trimmed on the field object itself, so callers get trimmed names, and
				// fieldMap keys are trimmed and upper-cased.
				fieldName = fieldName.trim();
				field.setName(fieldName);
				fieldMap.put( fieldName.toUpperCase(), field );
			}
		}

		return segmentDefinition != null? segFieldsMap.get( segmentDefinition.getSegmentId() ) : null;
	}
	
	@Override
	public Integer getSegmentLength(String segmentIdVersion){
	Map params = new HashMap();
	
	params.put("segmentIdVersion", segmentIdVersion);
	// The single result of the length statement, cast to Integer.
	return (Integer) _dao.retrieve("getSegmentLength", params);
	}

	/**
	 * Get the type model directly from the initializer
	 *
	 * @return type model from application initializer
	 */
	private TypeModel getTypeModel() {
		return ApplicationInitializer.instance().initWeb().getTypeModel();
	}

	/**
	 * Method to return rule repository field types.
	 *
	 * @param txnType TransactionType to find field types for, or null to find all field types
	 * @param tenantId the tenant id to filter object(s) on
	 * @param filter filter to filter by
	 * @param schema schema containing field type tables
	 * @return collection of field types
	 * @throws ServiceException
	 */
	@Override
	public List<FieldType> getFieldTypes(TransactionType txnType,
			Integer tenantId, Filter<FieldType> filter, String schema) throws ServiceException {

		List<FieldType> fieldTypes = new ArrayList();
		// With a transaction type, fields come from that type's name, tenant and filter. Without
		// one, all field types passing ContainsNameFilter are taken and the caller's filter is
		// applied after, so filter must not be null on that path.
		if (txnType != null)
			fieldTypes = getTypeModel().getAllFieldsByTxnTypeName(txnType.getName(), tenantId, filter);
		else
		{
			fieldTypes = new ArrayList(getTypeModel().getFieldTypeModel().getAll(new Filter[]{(Filter) new ContainsNameFilter()}));
			fieldTypes = filter.apply(fieldTypes);
		}
		return fieldTypes;
	}

	@Override
	public List<FieldType> getFieldTypes(List<Long> fieldIds) throws ServiceException {
		return getTypeModel().getFieldTypeModel().getByIDs(fieldIds);
	}

	@Override
	public List<FieldType> getFieldTypes(Long businessUnitId,
			Integer baseRuleId, Integer revisionId, Filter<FieldType> filter, String schema)
			throws ServiceException {
		List <FieldType> ret = null;
		//convert the rule components into component type keys
		List <String> compKeys = new ArrayList<String>();
		// The base rule ID and revision select one repository rule; if none matches, a
		// ServiceException is thrown with all three IDs in its message.
		RuleItemListEntry rule = getRepositoryRule(baseRuleId, revisionId);
		if (rule == null)
			throw new ServiceException(ResourceBundleUtil.getString("rules.ruleAction.ruleRepoService.invalidRuleId.fmt.txt", new Object[]{baseRuleId, revisionId, businessUnitId}));
		Integer ruleId = rule.getId();
        List <Component> comps = getRuleComponents(ruleId);
        for (Component comp: comps) {
        	// Each component becomes a component type key from its value and field ID, and field
        	// types are then found by those keys.
        	String createKey = ComponentType.createKey(comp.getComponentValue(), comp.getComponentFieldId());
        	compKeys.add(createKey);
        }
		ret = this.getTypeModel().getFieldTypesByCompTypeNames(compKeys, businessUnitId, filter);
		// A null result becomes an empty list, so callers can iterate without a null check.
		if (ret == null)
			ret = new ArrayList(0);
		return ret;
	}

	/**
	 * Method to return specified rule repository transaction types.
	 *
	 * @param businessUnitId Filter transaction types by the business unit's id
	 * @return All transaction types that match the business unit ID, sorted by acronym
	 * @throws ServiceException upon failure
	 */
	@Override
	public List<TransactionType> getTransactionTypes(Long businessUnitId) throws ServiceException {
		List <TransactionType> ret = this.getTypeModel().getTransactionTypeModel().getAllByBusinessUnitId(businessUnitId);
		//now sort the entries
		List <TransactionType> copy = new TransactionTypeDetachedCollection(ret);
		Collections.sort(copy, new Comparator() {
	        @Override
	        public int compare(Object o1, Object o2) {
		        TransactionType t1 = (TransactionType) o1;
		        TransactionType t2 = (TransactionType) o2;

		        // Null acronyms sort first and two nulls compare equal; for example, acronyms
		        // null, B, A sort as null, A, B.
		        if (t1.getAcronym() == null)
		        {
		        	return t2.getAcronym() == null ? 0 : -1;
		        }

		        if (t2.getAcronym() == null)
		        {
		        	return 1;
		        }

		        return t1.getAcronym().compareTo(t2.getAcronym());
	        }
		  });
		return copy;
	}

	@Override
	public List<HashMap> getTransactionList(String stock, Long businessUnit) {

		// With a business unit, the list is filtered by stock flag and unit; without one, the
		// stock list statement runs with no parameters and the stock argument is not used.
		if(businessUnit != null) {
			Map params = new HashMap<String, String>();
			params.put("stock", stock);
			params.put("businessUnit" ,businessUnit);
			return (List<HashMap>)_dao.retrieveList("getTransactionList", params);
		}
		else {
			return (List<HashMap>)_dao.retrieveList("getStockTransactionList", null);
		}
	}

	@Override
	public TransactionDefinition getTransactionDefinition(Long id) throws ServiceException {

		return (TransactionDefinition)_dao.retrieve("getTxnDefinition", id);

	}

	/**
	 * Get the existing type label of the given transaction
	 *  
	 *  @param transaction the transaction definition
	 *  @return the label of the transaction type with the same component ids, or null
	 */
	public String getTransactionTypeLabel(TransactionDefinition transaction) throws ServiceException {
		String tranLabel = null;
		// Compared as an exact string, so it matches only when the component IDs join with single
		// spaces in the same order as the map's set.
		String txnCompIds = transaction.getComponentIds();
	    if (this._isDebug) {
	    	log.info("txnCompIds="+txnCompIds);
	    }

    	//Look for the transaction type with the same component ids
	    Map sasEditorSelectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(transaction.getBusinessUnitId());
	    @SuppressWarnings("unchecked")
		Map <String, Set <String>> tranCompsMap = (Map<String, Set<String>>) sasEditorSelectorMaps.get("tranCompsMap");
	    Iterator<String> it = tranCompsMap.keySet().iterator();
	    while(it.hasNext()) {
	    	String tranId = it.next();
		    String tranCompIds = StringUtils.join(tranCompsMap.get(tranId)," ");
		    if (this._isDebug) {
		    	log.info("tranCompIds="+tranCompIds);
		    }
		    // The first match in key set order wins, and its label is looked up by the same
		    // transaction ID; the result is null when nothing matches.
		    if (txnCompIds.equals(tranCompIds)) {
		    	@SuppressWarnings("unchecked")
				Map <String, String> tranLabelMap = (Map<String, String>) sasEditorSelectorMaps.get("tranLabelMap");
		    	tranLabel = tranLabelMap.get(tranId);
		    	break;
		    }
	    }
	    return tranLabel;
	}

	@Override
	public String createTransactionType(TransactionDefinition transaction) throws ServiceException {
		String message = "";
		
		//Check for duplicates
		if(checkForDuplicates(transaction) == null){
			this._dao.update("updateTransactionType", transaction);
			int recs = this._dao.updateMultiple("updateTransactionComponents", transaction);
	    if (this._isDebug) 
	    	log.info("records updated :" + recs);
			message =  "success";
		}
		else{
			message = "duplicate";
		}
		return message;
	}

	@Override
	public void saveStockTransactionBusinessUnit(List<String> transactionIds) throws ServiceException, OptimisticLockException {
		Map params = new HashMap();
		// The current user's name and working business unit are added, so the business unit passed
		// to the update comes from the session and not from the caller.
		params.put("username", _authorizationManager.getUsername());
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
		params.put("transactions", transactionIds);
		_dao.updateMultiple("updateStockTransactionBusinessUnit", params);
	}

}
