package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.ResourceFactory;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
	private static final Class<RulesServiceImpl>RF_CLASS = RulesServiceImpl.class;
	
	private final Log log = LogFactory.getLog(getClass().getName());

	private static final Pattern LOOKUP_LIST_FIELD_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,31}$");
	private static final Pattern LOOKUP_LIST_NAME_PATTERN = Pattern.compile("^[a-zA-Z]\\w{0,23}$");
	private static final Pattern SAS_DATASET_NAME_PATTERN = Pattern.compile("^[a-zA-Z_]\\w{0,31}$");
	private static final String FILESEP = System.getProperty("file.separator");
	private static Map<String,String> lookupListLocationCache = new HashMap<String,String>();
	

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getLookupListFormatStmt(java.lang.String, boolean)
	 */
	@Override
	public String getLookupListFormatStmt(String inds, boolean deleteFormat) throws ServiceException {
		if (log.isDebugEnabled()) {log.info("Entering getLookupListFormatStmt: list inds=" + removeExtension(inds));}
		String formatStmt=null;
		
		if (inds==null) { return formatStmt; }
		if (!LookupListImpl.isContentSasDataset(inds)) { return formatStmt; }

		inds=inds.trim();
		String readTableSql="select NAME, LABEL" +
		                    " from DICTIONARY.COLUMNS" +
		                    " where libname='WORK' and memname='" + removeExtension(inds).toUpperCase().replace("'", "''") + "'";
		RuleTestRaptorImpl sasServer=new RuleTestRaptorImpl(_authorizationManager.getUsername()); 
		sasServer.initServerForLookupListQuery(getLookupList_DataSet_StorageSqlSetupCode(inds));
		Properties prop = new Properties();
		Connection sqlConnection = sasServer.getSqlConnection(prop);
		PreparedStatement pStatement = null;

		List sasColumnFormats = new ArrayList();
		try {
			pStatement = sqlConnection.prepareStatement(readTableSql);
			ResultSet result = pStatement.executeQuery();
			sasColumnFormats = readResults(result); 
			boolean foundFormat=false;
			for (Iterator it=sasColumnFormats.iterator(); it.hasNext();) {
				Map<String,Object>row=(Map<String,Object>)it.next();
				String columnName=(String)row.get("NAME");
				String label=(String)row.get("LABEL");
				if (label != null && label.toUpperCase().startsWith("$DATAMASK")) {
					if (!foundFormat) {
						formatStmt ="format ";
						foundFormat=true;
					}
					if (deleteFormat) {
						formatStmt +=columnName + " ";
					} else {
						formatStmt +=columnName + " " + label.toUpperCase() + " ";
					}
				}
			}			
		} catch (Throwable tbl) { 
			String msg= "Exception loading table DICTIONARY.COLUMNS from SAS IOM server using: " + readTableSql + " " + tbl.getMessage();
			log.error(msg + sasServer.getIomServerProperties().toString() + "\n" + StringUtils.getPartialStackTrace(tbl,999));			
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.loadTableFailed.nameCriteriaError.fmt.txt", 
			   			new String[] { "DICTIONARY", readTableSql.toString(), tbl.getMessage()}), tbl);
		} finally {    
		   	try {
		   		if (pStatement != null) {
		   			pStatement.close();
		   		}
		  		sqlConnection.close(); 
		  		sasServer.close();
		  	} catch (Throwable tbl) {
		  		log.error("Unable to close SQL connection to SAS via IOM server");
		  		tbl.printStackTrace();
		  	}
		}
		if (log.isDebugEnabled()) {log.info("Exiting getLookupListColumns: Format statement=" + formatStmt);}
		return formatStmt;
	}
	
	@Override
	public synchronized String getLookupListLocationSas() throws ServiceException {
		return getLookupListLocationSas(false);
	}

	@Override
    public synchronized String getLookupListLocationSas(boolean excludeMultiOrg) throws ServiceException {
    	String engine = getNormalizedEngine("OSE");
    	String lookupListLocation = lookupListLocationCache.get("sas_"+excludeMultiOrg + engine);
    	if (lookupListLocation==null) {
        	lookupListLocation = getProperty("estest_lookup_list_location");
    	
	    	//Add default separator '/' to dir, if needed
	    	String lastChar = lookupListLocation.substring(lookupListLocation.length()-1);
	    	if ("/\\".indexOf(lastChar)<0) {
	    		lookupListLocation += "/";
	    	}
	    	lookupListLocation += engine.toUpperCase() + "/";
	    	
	    	if (!excludeMultiOrg) {
	    		lookupListLocation += getSystemOfRecordID() + "/";
	    	}
	    	
	    	// Save the value to the cache    	
	    	lookupListLocationCache.put("sas_"+excludeMultiOrg + engine, lookupListLocation);
    	}
    	return lookupListLocation;
    }
    
	@Override
    public synchronized String getLookupListLocationWeb() throws ServiceException {
    	String engine = getNormalizedEngine("OSE");
    	String morg=getSystemOfRecordID();
    	String lookupListLocation = lookupListLocationCache.get("web_"+morg + engine);
    	if (lookupListLocation==null) {
	    	lookupListLocation = getProperty("webapp_lookup_list_location");
	    	if (lookupListLocation==null || lookupListLocation.length()<=2) {
	    		throw new ServiceException(ResourceFactory.getFormattedString(RF_CLASS, "property_not_found", "webapp_lookup_list_location"));
	    	}
	    	
	    	//Add default separator to dir, if needed
	    	String lastChar = lookupListLocation.substring(lookupListLocation.length()-1);
	    	if ("/\\".indexOf(lastChar)<0) {
	    		lookupListLocation += FILESEP;
	    	}
	    	lookupListLocation += engine.toUpperCase() + FILESEP + morg + FILESEP;
	    	//Make sure the correct separator (slash or backslash) is used
	    	if (FILESEP.equals("\\")) {
	    		lookupListLocation = lookupListLocation.replaceAll("/", "\\\\");
	    	} else {
	    		lookupListLocation = lookupListLocation.replaceAll("\\\\", "/");
	    	}
	    	
	    	// Save the value to the cache
	    	lookupListLocationCache.put("web_"+morg + engine, lookupListLocation);
    	}
    	return lookupListLocation;
	}

	@Override
    public synchronized String getLookupListLocationLoader() throws ServiceException {
    	String engine = getNormalizedEngine("OSE");
    	String morg=getSystemOfRecordID();
    	String lookupListLocation = lookupListLocationCache.get("loader_"+engine);
    	if (lookupListLocation==null) {
	    	lookupListLocation = getProperty("loader_lookup_list_location_" + getNormalizedEngine(engine)) + "/" + morg;
	    
	    	//Add default separator '/' to dir, if needed
	    	String lastChar = lookupListLocation.substring(lookupListLocation.length()-1);
	    	if ("/\\".indexOf(lastChar)<0) {
	    		lookupListLocation += "/";
	    	}
	    	
	    	// Save the value to the cache
	    	lookupListLocationCache.put("loader_"+engine, lookupListLocation);
    	}
    	return lookupListLocation;    	
    }
	
	// Maps the engine name "ags" to "age"; any other engine is lowercased
    private String getNormalizedEngine(String engine)
	{
		if(engine.equalsIgnoreCase("ags"))
		{
			return "age";
		}
		return engine.toLowerCase();
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#createLookupListDefinition(com.ralnoro.finserv.creditfraud.rules.domain.LookupList)
	 */
	/**
	 * create a lookup list in the database
	 */
	@Override
	public void createLookupListDefinition(LookupList listInfo) throws ServiceException,
		DuplicateLookupListNameException, 
		DuplicateLookupListInputDatasetException, 
		BadLookupListContentsFieldNameException, 
		BadLookupListContentsFileNameException, 
		BadLookupListNameException, 
		LookupListFieldListTooLongException,
		LookupListDescTooLongException,
		OptimisticLockException, 
		LookupListDefinitionException {

		if (log.isDebugEnabled()) {log.info("Entering createLookupListDefinition: listInfo=" + listInfo);}

		MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		List listsInfo;
		
		listInfo.setCreateUser(getUser());
		listInfo.setBusinessUnitId(_authorizationManager.getWorkingBusinessUnitItem().getBuId());
		
		// Validate user input
		String name = listInfo.getName();
		String attribCols = listInfo.getTypedColumns();
		String desc = listInfo.getDesc();
		String inds = listInfo.getInds();
		inds = (inds==null) ? "" : inds.trim();

		if (listInfo.getColumns().isEmpty()) {
			throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.NO_COLUMNS);
		}
		if (attribCols.length() >= 3999) {
			throw new LookupListFieldListTooLongException(listInfo.getName(), attribCols);
		}
		if(desc.length() > 100) {
			throw new LookupListDescTooLongException(Integer.toString(desc.length()));
		}
		if (!LOOKUP_LIST_NAME_PATTERN.matcher(name).matches()) {
			throw new BadLookupListNameException(name); 
		}
		int keyCount=0;		
		Set<String> dataCols = new HashSet<String>();
		for (LookupListColumn col: listInfo.getColumns()) {
			int maxLen=28;
			if (col.isData()) { 
				dataCols.add(col.getName());
			} else { 
				keyCount++; 
				maxLen=32; 
			}
			if (col.getName().length()>maxLen) {
				throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.MAX_LEN_EXCEEDED, listInfo.getInds(), col.getName(), maxLen, col.isKey());
			}
		}
		if (keyCount > 20) {
			throw new LookupListDefinitionException(new ResourceEntry("rules.lookupLists.too.many.keys.fmt.txt", new String[]{"" + keyCount, "20"}));
		}
		if (listInfo.getType()==LookupList.LookupListType.RULEONLY){
			//Verify timestamp to prevent lost updates
			if (getLookupListContentsLastModifiedTimestamp(listInfo)==null) {
				throw new OptimisticLockException();
			}
			//Verify the lookup list INDS is a supported data source
			if (!LookupListImpl.isSupportedContentSource(inds)) {
				throw new BadLookupListContentsFileNameException(inds);
			}
		}

		//Check if name or input dataset is already defined
		listsInfo = getLookupLists(name, null, LookupList.LookupListQueryType.ALL, false, null, null);  
		if (listsInfo!=null && listsInfo.size() > 0) {
			throw new DuplicateLookupListNameException(name); 
		}
		if (listInfo.getStorageType()==LookupList.LookupListStorageType.FILESYSTEM) {
			listsInfo = getLookupLists(null, inds, LookupList.LookupListQueryType.ALL, false, null, null);  
			if (listsInfo!=null && listsInfo.size() > 0) {
				throw new DuplicateLookupListInputDatasetException(((LookupList)listsInfo.get(0)).getName()); 
			}
			//Data column names must be unique
			List<LookupList> allLookupLists = getLookupLists(null, null, LookupList.LookupListQueryType.ALL, false, null, null);

			for (LookupList listDef: allLookupLists) {
				String existingListName = listDef.getName();
				//Validate that all data columns names are unique
				for(LookupListColumn c: listDef.getColumns()) {
					if (c.isData() && dataCols.contains(c.getName()) && !name.equals(existingListName)) {
						throw new LookupListDefinitionException(new ResourceEntry("rules.lookupLists.duplicate.data.column.name.fmt.txt", 
								new String[]{ c.getName(), existingListName }));
					}
				}
			}
		}		

		listInfo.setLstupdtNbr(new Integer(1));
		_dao.create("addLookupList", listInfo);
		
		//If ANALYST list then add its key fields
		if (listInfo.getType() == LookupList.LookupListType.ANALYST) {
			int ii=0;
			for(LookupListColumn column : listInfo.getColumns()) {
				if (column.getUsage()==LookupListColumn.LookupListColumnUsage.KEY) {
					Map fieldInfo = new HashMap();
					fieldInfo.put("hotlist_id", listInfo.getId());
					fieldInfo.put("field_id", column.getFieldId());
					fieldInfo.put("analyst_display_ind", new Boolean(ii==0));
					fieldInfo.put("createUser", _authorizationManager.getUsername());
					fieldInfo.put("sort_order", ii++);
					_dao.create("addLookupListFields", fieldInfo);
				}
			}
		}
	}	
	
	
	
	/**
	 * Get the SAS code that builds a view of a lookup list stored in the system of record
	 * @param listInfo lookup list definition
	 * @return SAS code
	 */
	protected String getLookupList_SOR_StorageSqlSetupCode(LookupList listInfo) {
		SasBuffer sb = new SasBuffer();
		sb.appendSasStmt("libname SOR (WDB2)");
		sb.appendSasStmt("data WORK.SOR_VIEW / view=WORK.SOR_VIEW");
		sb.appendSasStmt("   set SOR.FCM_LOOKUP_LIST_CONTENTS (where=(hotlist_id eq " + listInfo.getId() + "))");
		sb.append("   keep ");
		for(Iterator iterator=listInfo.getColumns().iterator(); iterator.hasNext();){
			LookupListColumn column = (LookupListColumn)iterator.next(); 
				sb.append(column.getName() + " ");
		}
		sb.appendSasStmt(" ");
		int startPos = 1;
		for(Iterator iterator=listInfo.getColumns().iterator(); iterator.hasNext();){
			LookupListColumn column = (LookupListColumn)iterator.next(); 
			sb.appendSasStmt("temp = substr( STRING_LIST_DATA, " + startPos + ", " + column.getByteSize() + ")");
			if (column.getDataType()==LookupListColumn.LookupListColumnDataType.NUMERIC) {
				sb.appendSasStmt("Length " + column.getName() + " 8.") ;
			} else {
				sb.appendSasStmt("Length " + column.getName() + " $" + column.getByteSize());
			}

			if(!StringUtils.isEmpty(column.getSasInformat())) {
				sb.appendSasStmt("   " + column.getName() + " = input( substr( STRING_LIST_DATA, " + startPos + ", " + column.getByteSize() + "), " + column.getSasInformat() + column.getByteSize() + ".)");
			} else if(column.isNumeric()) {
				sb.appendSasStmt("   " + column.getName() + " = input(substr( STRING_LIST_DATA, " + startPos + ", 8), IEEE8.0)");
			} else {
				sb.appendSasStmt("   " + column.getName() + " = substr( STRING_LIST_DATA, " + startPos + ", " + column.getByteSize() + ")");
			}
			startPos = startPos + column.getByteSize();
		}

		//Finally we apply all format statements (after all of the variables are created)
		for(LookupListColumn column: listInfo.getColumns()) {
			if(column.getSasDisplayFormat() != null) {
				sb.appendSasStmt("Format " + column.getName() + " " + column.getSasDisplayFormat() + column.getByteSize() + ".");
			}
		}
		sb.appendSasStmt("run");
		return sb.toString();
	}
	

	
	/**
	 * Get the SAS code that builds a view of a lookup list stored in a CSV file
	 * @param listInfo lookup list definition
	 * @return SAS code
	 * @throws ServiceException 
	 */
	protected String getLookupList_CSV_StorageSqlSetupCode(LookupList listInfo) throws ServiceException, BadLookupListContentsFieldNameException {
		String name = listInfo.getName();
		String inds = listInfo.getInds();
		List<LookupListColumn> colList = listInfo.getColumns();
		
		if (colList.isEmpty()) {
			throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.NO_COLUMNS);
		}		

		List<String> columns = new ArrayList<String>();
		for (int ii=0; ii<colList.size(); ii++) {
			LookupListColumn c=colList.get(ii);
			String colName = c.getName();
			columns.add(colName);
			int maxLen=28;
			if (c.isKey()) { maxLen=32; }
			if (colName.length()>maxLen) {
				throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.MAX_LEN_EXCEEDED, listInfo.getInds(), colName, maxLen, c.isKey());
			}
			if ( (!LOOKUP_LIST_FIELD_NAME_PATTERN.matcher(colName).matches()) || colName.indexOf("\"")>0) {
				throw new BadLookupListContentsFieldNameException(BadLookupListContentsFieldNameException.FieldNameExceptionType.BAD_CHARS_IN_NAME, listInfo.getInds(), colName, c.isKey());
			}
		}	

		SasBuffer sb = new SasBuffer(); 
		sb.appendSasStmt("libname  LOOKLIB  \"" + getLookupListLocationSas() + "\" access=readonly"); 
		sb.appendSasStmt("options mprint");
		sb.appendLineEnd("%UTL_Build_CSV_View(");
		sb.appendLineEnd("  dir=%quote(" + getLookupListLocationSas() + "),");
		sb.appendLineEnd("  inds=%quote(" + inds + "),");
		sb.appendLineEnd("  name=%quote(" +name + "),");
		sb.appendLineEnd("  out=WORK.CSV_VIEW / view=WORK.CSV_VIEW,");
		sb.appendSasStmt("  cols=%quote(" + StringUtils.toString(columns) + "))");

		return sb.toString();
	}
		

	/**
	 * Get the SAS code that copies a lookup list SAS data set into the WORK library
	 * @param inds lookup list data set name
	 * @return SAS code
	 * @throws ServiceException 
	 */
	protected String getLookupList_DataSet_StorageSqlSetupCode(String inds) throws ServiceException {
		SasBuffer sb = new SasBuffer();
		String sasds = removeExtension(inds);
		if (sasds == null || !SAS_DATASET_NAME_PATTERN.matcher(sasds.trim()).matches()) {
			throw new ServiceException("Invalid lookup list data set name: " + inds);
		}
		sasds = sasds.trim();
		sb.appendSasStmt("libname  LOOKLIB  \"" + getLookupListLocationSas() + "\" access=readonly"); 
		sb.appendSasStmt("data WORK." + sasds);
		sb.appendSasStmt("   set LOOKLIB." + sasds  + "(read=\"%superq(saslkupw)\")");
		sb.appendSasStmt("run");
		return sb.toString();
	}
	

	
	
	/**
	 * Get the SAS code used to access a lookup list, depending on where its contents are stored
	 * @param listInfo lookup list definition
	 * @return SAS code used to access a lookup list
	 * @throws ServiceException 
	 */
	protected String getLookupListSqlSetupCode(LookupList listInfo) throws  BadLookupListContentsFieldNameException, ServiceException {
		String lookupListInitialization;

		if (LookupListImpl.isContentSor(listInfo.getInds())) {
			lookupListInitialization =  getLookupList_SOR_StorageSqlSetupCode(listInfo);
		}
		else if (LookupListImpl.isContentCsv(listInfo.getInds())) {
			lookupListInitialization =  getLookupList_CSV_StorageSqlSetupCode(listInfo);
		} 
		else {
			lookupListInitialization =  getLookupList_DataSet_StorageSqlSetupCode(listInfo.getInds());
		}
		return lookupListInitialization;
	}

	
	
	// Reads all rows into maps keyed by upper-case column name
	ArrayList readResults(ResultSet result) throws SQLException{
		ArrayList contents = new ArrayList();
		ResultSetMetaData rsMeta = result.getMetaData();
		int columnCount = rsMeta.getColumnCount();
		if (log.isDebugEnabled()) { log.info("Column count: " + columnCount); }
		while (result.next()) {
			Map cols=new HashMap();
			for (int i =1; i<=columnCount; i++) {
		         String columnName=rsMeta.getColumnName(i).toUpperCase();
		         int type = rsMeta.getColumnType(i );
		         switch (type) {
				 case Types.TINYINT:
				 case Types.BIGINT: 
		         case Types.DECIMAL:		         
		         case Types.INTEGER:  
		         case Types.SMALLINT:
		         case Types.FLOAT: 
		         case Types.REAL: 
		         case Types.DOUBLE: 
		           double dbl = result.getDouble(i);
	               cols.put(columnName, (result.wasNull() ? null : new Double(dbl)));
	               break;
		         case Types.CHAR:
		         case Types.VARCHAR:
		         case Types.CLOB:
		        	 String str = result.getString(i);
		        	 cols.put(columnName, str == null ? null : str.replaceAll("\\s*$",""));  //remove trailing spaces
		        	 break;
		         default:
		           cols.put(columnName, result.getObject(i));
		       }
			}
			contents.add(cols);
		}
		return contents;
	}
}
