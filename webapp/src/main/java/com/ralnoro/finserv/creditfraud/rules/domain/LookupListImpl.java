/*
 * Holds a lookup list's metadata and its column definitions, and converts the columns between
 * three forms: a space-separated typed string such as "#amt $12.acct@", a JSON array of
 * LookupListColumn, and Jackson output. In the Jackson output the ordered properties come first,
 * and "columns" comes from getColumnTypes. Every column method shares the raw columns list. A
 * FLAG-usage entry in that list carries the delete-file setting, and getColumns hides it. Storage
 * type is inferred from inds, so setInds should run before the typed-column getters whenever SOR
 * byte sizes matter. Static pattern checks classify content source file names as CSV, SAS dataset
 * or SOR.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * The property order fixes the JSON field order. Fields marked JsonIgnore stay out of the output,
 * and the renamed fields state, refreshDate, restSchemaVersion and desc are published as status,
 * refreshTimestamp, version and description.
 */
@JsonAutoDetect
@JsonPropertyOrder( { "version", "id", "name",
					  "description", "status", "refreshTimestamp",
					  "storageType", "analystAccessible", "expirationDays", "columns" } )
public class LookupListImpl implements LookupList, Serializable
{
	private static final long	serialVersionUID	= 4312995704147269906L;
	// Markers used in the typed column string: a trailing '@' marks a data column, '$' marks a
	// character column (optionally written '$n.' with byte size n), and '#' marks a numeric
	// column.
	private static final String DATA_INDICATOR = "@";
	private static final String STRING_INDICATOR = "$";
	private static final String NUMERIC_INDICATOR = "#";
	// Strips every marker, so the bare column name is left.
	private static final String ALL_INDICATORS_REGEX = "[@\\$#]";
	private static final String TYPE_INDICATORS_REGEX = "[$#]";

    private Integer id;
    private String name;
    private boolean analystAccessible;
    @JsonProperty("status")
    private LookupListState state;
    private Integer experationDays;

    @JsonProperty("refreshTimestamp")
    private Date refreshDate;

    
    // Published as version and starts at 1 for new instances.
    @JsonProperty("version")
    private int restSchemaVersion = 1;
    
    @JsonProperty("description")
	private String desc;


    @JsonIgnore
	private Date lstupdtTimestamp;
    @JsonIgnore
    private Date createTimestamp;

	@JsonIgnore
	private String inds;
    
    @JsonIgnore
	private Long refreshDateUtcMillis;
    
    @JsonIgnore
	private String sasLocation; 
    
    @JsonIgnore
	private String webLocation; 
    			
    @JsonIgnore
	private String loaderLocation; 
    
    @JsonIgnore
	private List	contents;

    @JsonIgnore
	private List	rules;

    @JsonIgnore
	private Integer	ruleCount;
    
    @JsonIgnore
	private Integer	strategyCount;

    @JsonIgnore
	private Integer firstRow;
	
    @JsonIgnore
	private Integer totalRows ;

	@JsonIgnore 
	private Long businessUnitId;
	@JsonIgnore
	private String businessUnitName;
	
    @JsonIgnore
	private Integer tenantMultiOrgId;

    
    // The raw column list, including any FLAG entry that holds the delete-file setting. Most
    // readers go through getColumns, which skips that entry.
    @JsonIgnore
	private List<LookupListColumn> columns;
    
    /** Logical delete indicator. */
    @JsonIgnore
    private String logicalDelInd;
    
    /** Last update number in lookup list table. */
    @JsonIgnore
    private Integer lstupdtNbr;
    
    /** Last update user in lookup list table. */
    @JsonIgnore
    private String lstupdtUser;
    
    /** Creation user in lookup list table. */
    @JsonIgnore
    private String createUser;
    
    /** List of strategies attached to this lookup list */
    @JsonIgnore
    private List<Strategy> strategies;

    /** Matches leading and trailing whitespace, used for trimming. */
    private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";

    // Accepted lookup list content source names
    public static final Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$");
    // SAS dataset names must start with a lowercase letter or underscore and have at most 32 name
    // characters before .sas7bdat, e.g. risk_scores.sas7bdat.
    public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");
    // Like the CSV pattern, this accepts 1 to 60 letters, digits, dots, underscores, hyphens or
    // spaces before the extension. Matching is case sensitive, so a name ending in .SOR fails.
    public static final Pattern SOR_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.sor$");

	// Looks up the strategy service bean from the application registry on every call. Only
	// setTypedColumns uses it, to resolve key field ids.
	private StrategyService strategyService()
	{
		return (StrategyService) AppRegistryFactory.getAppRegistry().getBean(
				"strategyService");
	}
    
    /**
     * Returns true if the content source is one of the supported types.
     * @param lookupListContent
     * @return
     */
	public static boolean isSupportedContentSource(String lookupListContent) {
		// A name qualifies if it matches any of the three patterns, and the extension decides
		// which one: a.csv passes, a.txt fails.
		return 	CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(lookupListContent).matches() ||
				SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(lookupListContent).matches() ||
				SOR_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(lookupListContent).matches();
	}
	
	/**
	 * Returns true if the content source is a SAS dataset.
	 * @param lookupListContent
	 * @return
	 */
	public static boolean isContentSasDataset(String lookupListContent) {
		return 	SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(lookupListContent).matches();
	}
	
	/**
	 * Returns true if the content source is a .csv file.
	 * @param lookupListContent
	 * @return
	 */
	public static boolean isContentCsv(String lookupListContent) {
		return 	CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(lookupListContent).matches();
	}
	
	/**
	 * Returns true if the content source is a SAS SOR file.
	 * @param lookupListContent
	 * @return
	 */
	public static boolean isContentSor(String lookupListContent) {
		return 	SOR_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(lookupListContent).matches();
	}
	
	/**
	 * Default constructor.
	 */
	public LookupListImpl()
	{
	}

    // Builds a debug string from the raw fields. The columns entry prints the unfiltered list, and
    // state appears twice: as stateStr (ACTIVE when null) and as the raw value.
    public String toString()
    {
    	StringBuffer sb = new StringBuffer() ;
    	
    	sb.append ( "id=" + id ) ;
    	sb.append ( ", name=" + name ) ;
    	sb.append ( ", desc=" + desc ) ;
    	sb.append ( ", businessUnit=" + businessUnitId + " " +  businessUnitName );
    	sb.append ( ", stateStr=" + getStateStr() ) ;
    	sb.append(", lstupdtNbr=" + lstupdtNbr);
    	sb.append ( ", analystAccessible=" + analystAccessible ) ;
    	sb.append ( ", columns=" + columns ) ;
    	sb.append ( ", inds=" + inds ) ;
    	sb.append(", sasLocation=" + sasLocation);
    	sb.append(", webLocation=" + webLocation);
    	sb.append(", loaderLocation=" + loaderLocation);
    	sb.append ( ", refreshDateUtcMillis=" + refreshDateUtcMillis ) ;
    	sb.append ( ", refreshDate=" + refreshDate ) ;
    	sb.append(", contents=" + contents ) ;
    	sb.append(", rules=" + rules ) ;
    	sb.append(", ruleCount=" + ruleCount ) ;
    	sb.append(", stategyCount=" + strategyCount ) ;
    	sb.append(", firstRow=" + firstRow ) ;
    	sb.append(", totalRows=" + totalRows ) ;
    	sb.append(", state=" + state);
    	sb.append(", experationDays=" + experationDays);
    	
    	return sb.toString() ;
    }
    
    @JsonIgnore
    public List getContents () {
        return this.contents;
    }

    @JsonIgnore
    public void setContents ( List contents ) {
        this.contents = contents;
    }

	public String getDesc()
	{
		// Blank or null descriptions read back as a single space; any other description is
		// trimmed.
		return StringUtil.isEmptyIgnoreSpace(desc) ? " " : desc.trim();
    }

    public void setDesc(String desc)
    {
    	// The same normalization is applied on store, so after setDesc the field holds either
    	// trimmed text or a single space, never null.
    	this.desc = StringUtil.isEmptyIgnoreSpace(desc) ? " " : desc.trim();
    }

    public String getInds()
    {
    	return inds;
    }

    public void setInds(String inds)
    {
    	// Strips leading and trailing whitespace. Null becomes an empty string before the
    	// placeholder check below.
    	this.inds = (inds == null ? "" : inds.replaceAll( TRIMMABLE_WHITESPACE, "" ));				

    	// A bare extension or an empty name is stored as a single space
		if (this.inds.equals(".sas7bdat") || StringUtils.isEmpty(this.inds)) {
			// The space placeholder is non-empty but doesn't end in .sor, so getStorageType yields
			// FILESYSTEM for it.
			this.inds = " ";
		}

    }

    public String getName()
    {
        return this.name ;
    }

    public void setName(String name)
    {
    	// Unlike setDesc, an empty or null name is stored as an empty string rather than a space.
    	this.name = (name == null ? "" : name.replaceAll( TRIMMABLE_WHITESPACE, "" ));				
   	
    }

	public Date getRefreshDate()
	{
		return this.refreshDate;
	}

    // A null argument leaves any earlier refreshDate unchanged. Otherwise the millis are wrapped
    // in a java.sql.Timestamp, which is published as refreshTimestamp.
    public void setRefreshDate(Long refreshDateUtcMillis) {
    	if (refreshDateUtcMillis != null) {
    		this.refreshDate = new Timestamp( refreshDateUtcMillis );
    	}
	}

    @JsonIgnore
	public Long getRefreshDateUtcMillis()
	{
		return refreshDateUtcMillis;
	}

    @JsonIgnore
	public void setRefreshDateUtcMillis ( Long refreshDateUtcMillis )
	{
		// Keeps the millis and the Date in step. Calling setRefreshDate alone updates only the
		// Date.
		this.refreshDateUtcMillis = refreshDateUtcMillis;
		setRefreshDate(this.refreshDateUtcMillis);
	}

    @JsonIgnore
	public Integer getFirstRow() {
		return firstRow;
	}
	
	@JsonIgnore
	public void setFirstRow(Integer firstRow) {
		this.firstRow = firstRow;
	}

    @JsonIgnore
	public String getUntypedColumns() {
		// Lists the non-flag columns as name, or name@ for data columns, joined by single spaces
		// with no type markers, e.g. "acct bal@". Columns must be set, because getColumns returns
		// null otherwise.
		List columnNames = new ArrayList();
		for (LookupListColumn column: getColumns()) {
			String columnStr =  
					column.getName() +
					(column.isData() ? DATA_INDICATOR : "");							
			columnNames.add(columnStr);
		}
		String unTypedColumns = StringUtils.join(columnNames, " ");
		return unTypedColumns;
	}

    /**
     * Serializes the non-flag columns to JSON.
     */
    @JsonIgnore
	public String getColumnsAsJson() {

		// Returns an empty string when no columns are set.
		String typedColumns = "";
		
		if (getColumns() == null) {
			return typedColumns;
		}
		List<LookupListColumn> cols = getColumns();
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			// The JSON is written before version-0 columns are upgraded, so the returned text
			// still carries 0. The column objects in this new list are the stored ones, so the
			// upgrade changes them in place.
			typedColumns = mapper.writeValueAsString(cols);
			for (LookupListColumn column : cols) {
				if (column.getRestSchemaVersion() == 0) {
					column.setRestSchemaVersion(LookupListColumn.CURRENT_REST_SCHEMA);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}		
		
		return typedColumns;
					
	}

	
    @JsonIgnore
	public String getTypedColumns() {

		String typedColumns = "";
		
		if (columns == null) {
			return typedColumns;
		}
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Unlike getColumnsAsJson, this serializes the raw list, so any FLAG column holding
			// the delete-file setting is included and setTypedColumns can read it back.
			typedColumns = mapper.writeValueAsString(columns);
			for (LookupListColumn column : columns) {
				if (column.getRestSchemaVersion() == 0) {
					column.setRestSchemaVersion(LookupListColumn.CURRENT_REST_SCHEMA);
				}
			}
		} catch (IOException e1) {
			// On a serialization error the stack trace is printed and an empty string is returned.
			e1.printStackTrace();
		}

		return typedColumns;
	}
	
	@JsonIgnore
	public void setTypedColumns(String typedColumns) {
		
		// A leading '[' selects JSON parsing; any other text goes to the space-separated parser
		// setColumns(String). typedColumns must not be null.
		if (typedColumns.startsWith("[")) {
			// do with the json parse..
			ObjectMapper mapper = new ObjectMapper();
			List<LookupListColumn> columns = null;
			
			try {
				// If parsing throws, columns is set to an empty list.
				columns = mapper.readValue(typedColumns, new TypeReference < List < LookupListColumn >> () { });
				// Columns at version 0 are upgraded to the current schema here. For
				// analyst-accessible lists, each such key column first gets a field id from the
				// strategy service, so analystAccessible must already be set when this runs.
				for (LookupListColumn column : columns) {
					if (column.getRestSchemaVersion() == 0) {
						if (isAnalystAccessible()) {
							try {
								if (column.isKey()) {
									Integer fieldId = strategyService().getKeyFieldIdForAnalyst(column.getName());
									column.setFieldId(fieldId);
								}
							} catch (ServiceException e) {
								// A failed lookup leaves fieldId unset, but the column is still
								// upgraded.
								e.printStackTrace();
							}
						}
						column.setRestSchemaVersion(LookupListColumn.CURRENT_REST_SCHEMA);
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				// Unparseable JSON replaces the columns with an empty list rather than keeping the
				// earlier ones.
				columns = new ArrayList<LookupListColumn>();
			}
			
			this.columns = columns;
		}
		else {
			setColumns(typedColumns);
		}
	}

	@JsonIgnore
	public LookupListColumn getAnalystColumn() {
		// Returns the first key column in the raw list, or null if there is none. columns must be
		// non-null.
		for (LookupListColumn column : columns) {
			if (column.isKey ()) {
				return column;
			}
		}
		return null;
	}

    @JsonIgnore
	public String getUntypedKeyColumns() {
		List columnNames = new ArrayList();
		// Works on the raw list and joins key names with spaces and no markers, e.g. "acct zip".
		for (LookupListColumn column: columns) {
			if (column.isKey()) {
				columnNames.add(column.getName());
			}
		}
		String unTypedColumns = StringUtils.join(columnNames, " ");
		return unTypedColumns;
	}

    @JsonIgnore
	public String getUntypedDataColumns() {
		List columnNames = new ArrayList();
		// Data column names only, e.g. "bal limit", without the '@' that the typed forms add.
		for (LookupListColumn column: columns) {
			if (column.isData()) {
				columnNames.add(column.getName());
			}
		}
		String unTypedColumns = StringUtils.join(columnNames, " ");
		return unTypedColumns;
	}

    @JsonIgnore
    public String getTypedKeyColumns() {
		List columnNames = new ArrayList();
			for (LookupListColumn column: columns) {
				if (column.isKey ()) {
					// Builds the token that setColumns(String) parses: '#' for numeric or '$'
					// otherwise; then, for character columns on SOR storage, the byte size and a
					// dot; then the name; then '@' for data columns. A 12-byte key acct gives
					// "$12.acct" on SOR and "$acct" on filesystem storage.
					String columnStr = 
							(column.isNumeric() ? NUMERIC_INDICATOR : STRING_INDICATOR) +
							//We cannot use $.n format for CSV File only for SOR file and use $.n as $n$
							(column.isString() && getStorageType() == LookupListStorageType.SOR ? column.getByteSize() + "." : "") +
							column.getName() +
							(column.isData() ? DATA_INDICATOR : "");							
					columnNames.add(columnStr);
				}
			}
		String typedColumns = StringUtils.join(columnNames, " ");
		return typedColumns;
	}
    
    @JsonIgnore
	public String getTypedDataColumns() {
		List columnNames = new ArrayList();
			for (LookupListColumn column: columns) {
				if (column.isData ()) {
					// Same token rules as getTypedKeyColumns, but for data columns, so every token
					// ends in '@', e.g. "#bal@" or "$20.city@".
					String columnStr = 
							(column.isNumeric() ? NUMERIC_INDICATOR : STRING_INDICATOR) +
							//We cannot use $.n format for CSV File only for SOR file and use $.n as $n$
							(column.isString() && getStorageType() == LookupListStorageType.SOR ? column.getByteSize() + "." : "") +
							column.getName() +
							(column.isData() ? DATA_INDICATOR : "");							
					columnNames.add(columnStr);
				}
			}
		String typedColumns = StringUtils.join(columnNames, " ");
		return typedColumns;
  	}


	/**
	 * Total number of records in the lookup list.
	 */
    @JsonIgnore
	public Integer getTotalRows()
	{
		return totalRows;
	}
	
    @JsonIgnore
	public void setTotalRows ( Integer totalRows )
	{
		this.totalRows = totalRows;
	}


	public Integer getId() {
		return id;
	}


	public void setId(Integer id) {
		this.id = id;
	}
	
	
	public Integer getLstupdtNbr() {
		return lstupdtNbr;
	}


	public void setLstupdtNbr(Integer lstupdtNbr) {
		this.lstupdtNbr = lstupdtNbr;
	}


    @JsonIgnore
	public List getRules() {
		return rules;
	}

    @JsonIgnore
	public void setRules(List rules) {
		this.rules = rules;
	}
	
    @JsonIgnore
	public String getSasLocation() {
		return sasLocation;
	}

    @JsonIgnore
	public void setSasLocation(String sasLocation) {
		this.sasLocation = (sasLocation == null ? "" : sasLocation.replaceAll(TRIMMABLE_WHITESPACE, ""));					

	}
	
    @JsonIgnore
	public String getWebLocation() {
		return webLocation;
	}

    @JsonIgnore
	public void setWebLocation(String webLocation) {
	this.webLocation = (webLocation == null ? "" : webLocation.replaceAll(TRIMMABLE_WHITESPACE, ""));					

	}
	
    @JsonIgnore
	public String getLoaderLocation() {
		return loaderLocation;
	}

    @JsonIgnore
	public void setLoaderLocation(String loaderLocation) {
		this.loaderLocation = (loaderLocation == null ? "" :loaderLocation.replaceAll(TRIMMABLE_WHITESPACE, ""));					

	}
	
    @JsonIgnore
	public Integer getRuleCount() {
	    	return ruleCount;
	    }

    @JsonIgnore
	public void setRuleCount(Integer ruleCount) {
	    	this.ruleCount = ruleCount;
	    }

    @JsonIgnore
		public Integer getStrategyCount() {
	    	return strategyCount;
	    }

    @JsonIgnore
		public void setStrategyCount(Integer strategyCount) {
	    	this.strategyCount = strategyCount;
	    }

	@JsonIgnore
	public long getCreateTimestampUtcMillis () {
		return DateRanger.getUtcMillis( this.createTimestamp );
	}

	/**
	 * @return the createTimestamp
	 */
	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	/**
	 * @param createTimestamp the createTimestamp to set
	 */
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	/**
	 * @return the createUser
	 */
	public String getCreateUser() {
		return createUser;
	}

	/**
	 * @param loadUser the createUser to set
	 */
	public void setCreateUser(String loadUser) {
		this.createUser = (loadUser == null ? "" : loadUser.replaceAll(TRIMMABLE_WHITESPACE, ""));								
	}

	public String getLogicalDelInd() {
		return logicalDelInd;
	}

	public void setLogicalDelInd(String logicalDelInd) {
		this.logicalDelInd = logicalDelInd;
	}

	@JsonIgnore
	public long getLstupdtTimestampUtcMillis () {
		return DateRanger.getUtcMillis( this.lstupdtTimestamp );
	}

	/**
	 * @return the lstupdtTimestamp
	 */
	public Date getLstupdtTimestamp() {
		return lstupdtTimestamp;
	}

	/**
	 * @param lstupdtTimestamp the lstupdtTimestamp to set
	 */
	public void setLstupdtTimestamp(Date lstupdtTimestamp) {
		this.lstupdtTimestamp = lstupdtTimestamp;
	}

	/**
	 * @return the lstupdtUser
	 */
	public String getLstupdtUser() {
		return lstupdtUser;
	}

	/**
	 * @param lstupdtUser the lstupdtUser to set
	 */
	public void setLstupdtUser(String lstupdtUser) {
		this.lstupdtUser = (lstupdtUser == null ? "" : lstupdtUser.replaceAll(TRIMMABLE_WHITESPACE, ""));								
	}
	
	/**
	 * @return the businessUnitId
	 */
	public Long getBusinessUnitId() {
		return businessUnitId;
	}

	/**
	 * @param businessUnitId the businessUnitId to set
	 */
	@JsonIgnore
	public void setBusinessUnitId(Long businessUnitId) {
		this.businessUnitId = businessUnitId;
	}

	/**
	 * @return the businessUnitName
	 */
	@JsonIgnore
	public String getBusinessUnitName() {
		return businessUnitName;
	}

	/**
	 * @param businessUnitName the businessUnitName to set
	 */
	@JsonIgnore
	public void setBusinessUnitName(String businessUnitName) {
		this.businessUnitName = businessUnitName;
	}

	@JsonIgnore
	public void setTenantMultiOrgId(Integer id) {
		tenantMultiOrgId = id;
	}

	@JsonIgnore
	public Integer getTenantMultiOrgId() {
		return tenantMultiOrgId;
	}

	public boolean isAnalystAccessible() {
		return analystAccessible;
	}


	public void setAnalystAccessible(boolean analystAccessible) {
		this.analystAccessible = analystAccessible;
	}
	

	@JsonIgnore
	public LookupListType getType() {
		// The type is derived, not stored: analystAccessible true means ANALYST, otherwise
		// RULEONLY.
		return analystAccessible?LookupList.LookupListType.ANALYST:LookupList.LookupListType.RULEONLY;
	}


	@JsonIgnore
	public void setType(LookupListType type) {
		// Any type other than ANALYST, including null, clears analystAccessible.
		analystAccessible = (type == LookupListType.ANALYST);
	}


	@JsonIgnore
	public void setStateStr(String value) {
		state = LookupListState.validate(value);
	}

	
	@JsonIgnore
	public String getStateStr () {
		// A list without a state reports ACTIVE here, though getState still returns null.
		if (this.state == null) return LookupListState.ACTIVE.toString();
		return state.toString(); 
	}

	
	public void setState(LookupListState state) {
		this.state = state;
	}


	public LookupListState getState() {
		return state;
	}


	public void setExpirationDays(Integer experationDays) {
		this.experationDays = experationDays;
	}


	public Integer getExpirationDays() {
		return experationDays;
	}
	
	@JsonIgnore
	public List<LookupListColumn> getColumns() {
		// Returns a new list without FLAG-usage columns; a null usage counts as non-flag. Returns
		// null when no columns are set, unlike getColumnTypes, which returns an empty list.
		if (columns == null) {
			return null;
		}
		List ret = new ArrayList();
		for (LookupListColumn c: columns) {
			if (c.getUsage() != null && 
					c.getUsage().equals(LookupListColumn.LookupListColumnUsage.FLAG)) 
				continue;
			ret.add(c);
			}
		return ret;
	}
	
	@JsonIgnore
	public void setColumns(List<LookupListColumn> value) {
		columns = value;
	}
	
	/**
	 * Parses a space separated list of typed column names.
	 * @param typedColumns
	 */
	@JsonIgnore
	public void setColumns (String typedColumns)
	{
		// Existing columns, including the delete-file flag, are discarded before parsing. Empty or
		// null input leaves an empty list.
		columns = new ArrayList();
		
		if (StringUtils.isEmpty(typedColumns)) return;
		
		typedColumns = typedColumns.replaceAll( "^\\s*|\\s*$", "" );

		// Tokens are split on single spaces, and each token yields one column.
		String[] columnStr = typedColumns.split(" ");
		
		for (int ii=0; ii < columnStr.length; ii++ ) {
			LookupListColumn column = new LookupListColumn();
			
			// DATA COLUMN
			if (columnStr[ii].contains(DATA_INDICATOR)) {
				column.setUsage(LookupListColumn.LookupListColumnUsage.DATA);
			} else {
				// A token without '@' becomes a key column.
				column.setUsage(LookupListColumn.LookupListColumnUsage.KEY);
			}
			
			// String OR NUMERIC		
			if (columnStr[ii].contains(NUMERIC_INDICATOR)) {
				column.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
				// Numeric columns always get byte size 8, whatever the token says.
				column.setByteSize(8) ;
				column.setName(columnStr[ii].replaceAll(ALL_INDICATORS_REGEX, ""));
			} else {
				column.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
				// For "$12.acct@", start is 0 and end is 3, so "12" becomes the byte size. The
				// text after the dot, "acct@", loses its markers to give the name acct.
				int start = StringUtils.indexOf(columnStr[ii], new String(STRING_INDICATOR));
				int end = StringUtils.indexOf(columnStr[ii], new String("."));
				if (end != -1) {
					String valueStr = StringUtils.substring(columnStr[ii],start +1, end);
					// Non-numeric text between '$' and '.' makes parseInt throw
					// NumberFormatException out of this method.
					int byteSize = Integer.parseInt(valueStr) ;
			
					column.setByteSize(byteSize) ;
					column.setName(StringUtils.substring(columnStr[ii], end +1 ).replaceAll(ALL_INDICATORS_REGEX, ""));
				} else {
					// Without a dot no byte size is set, so "$acct" only gets the name acct.
					column.setName(columnStr[ii].replaceAll(ALL_INDICATORS_REGEX, ""));
				}
			}

			columns.add(column);
		}

	}// setcolumns
	
	public LookupListStorageType getStorageType() {
		// A source name ending in .sor selects SOR, and that choice controls whether typed column
		// strings include byte sizes.
		if ( ! StringUtils.isEmpty(inds) && inds.endsWith(".sor")) {
			return LookupListStorageType.SOR;
		}
		// File System is the default to catch all undetected
		return LookupListStorageType.FILESYSTEM;
					
	}

	
	
	@JsonIgnore
	public List<Strategy> getStrategies() {
		return strategies;
	}

	
	public void setStrategies(List<Strategy> strategies) {
		this.strategies = strategies;
	}

    @JsonProperty("columns")
    public List<LookupListColumnType> getColumnTypes() {

		// The local list shadows the field. Every raw column, flag entries included, is wrapped as
		// a LookupListColumnType for the published columns property.
		List<LookupListColumnType> columns = new ArrayList<LookupListColumnType>();
		if (this.columns == null) {
			return columns;
		}
		for (LookupListColumn c : this.columns) {
			LookupListColumnType t = new LookupListColumnType(c);
			columns.add(t);
		}	
		return columns;
    }

    @JsonIgnore
	public boolean getDeleteFile() {
		if(columns == null )
			return false;
		for(LookupListColumn l : columns ) {
			// The flag value is kept as the column's name, "true" or "false", and read back with
			// parseBoolean. With no flag column the result is false.
			if( l.getUsage().equals(LookupListColumn.LookupListColumnUsage.FLAG))
				return Boolean.parseBoolean(l.getName());
		}
		return false;
	}

    @JsonIgnore
	public void setDeleteFile(boolean delete) {
			if(columns == null )
				columns = new ArrayList<LookupListColumn>();
			// The first existing flag entry is removed before the new one is appended. The break
			// ends the loop right after remove, because continuing a for-each over an ArrayList
			// just modified would throw ConcurrentModificationException.
			for(LookupListColumn l : columns ) {
				if( l.getUsage().equals(LookupListColumn.LookupListColumnUsage.FLAG)) {
					columns.remove(l);
					break;
				}
			}
		// The new flag entry always goes to the end of the raw list.
		LookupListColumn l = new LookupListColumn();
		l.setUsage(LookupListColumn.LookupListColumnUsage.FLAG);
		l.setName(String.valueOf(delete));
		columns.add(l);
	}
}
