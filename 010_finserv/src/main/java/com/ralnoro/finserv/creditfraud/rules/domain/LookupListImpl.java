package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LookupListImpl implements LookupList {

	private Integer id;

	private String name;

	private String inds;
	
	private String typedColumns;

	private String engine;

	private String desc;
	
	private String userName;

	private String sasLocation;
	
	private String webLocation;

	private String loaderLocation;

	private Long refreshDateUtcMillis;

	private Date refreshDate;

	private List contents;

	private List rules;

	private Integer ruleCount;

	private Integer firstRow;

	private Integer totalRows;

	private Integer lstupdtNbr;

	private String lstupdtUser;

	private Date lstupdtTimestamp;
	
	private String createUser;

	private Date createTimestamp;
	
	private String logicalDelInd;

	private Long businessUnitId;
	private String businessUnitName;
	
    /**
     * Matches only leading or trailing whitespace, so replaceAll with "" trims both ends and keeps
     * inner spaces: "  ab  cd " becomes "ab  cd". The setters that use it also turn null into "".
     */
    private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";
	
	public LookupListImpl() {
		super();
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("id=" + this.id);
		sb.append(", name=" + this.name);
		sb.append(", inds=" + this.inds);
		// Shows the columns both untyped and typed, and leaves out the user, timestamp and
		// delete-indicator fields.
		sb.append(", untypedColumns=" + this.getUntypedColumns());
		sb.append(", typedColumns=" + this.typedColumns);
		sb.append(", engine=" + this.engine);
		sb.append(", businessUnit=" + this.businessUnitId + " " + this.businessUnitName);
		sb.append(", desc=" + this.desc);
		sb.append(", sasLocation=" + this.sasLocation);
		sb.append(", webLocation=" + this.webLocation);
		sb.append(", loaderLocation=" + this.loaderLocation);
		sb.append(", refreshDateUtcMillis=" + this.refreshDateUtcMillis);
		sb.append(", refreshDate=" + this.refreshDate);
		sb.append(", contents=" + this.contents);
		sb.append(", rules=" + this.rules);
		sb.append(", ruleCount=" + this.ruleCount);
		sb.append(", firstRow=" + this.firstRow);
		sb.append(", totalRows=" + this.totalRows);
		sb.append(", lstupdtNbr=" + this.lstupdtNbr);

		return sb.toString();
	}

	/**
	 * @return Returns the contents.
	 */
	@Override
	public List getContents() {
		return contents;
	}

	/**
	 * @param contents
	 *            The contents to set.
	 */
	@Override
	public void setContents(List contents) {
		this.contents = contents;
	}

	/**
	 * @return Returns the desc.
	 */
	@Override
	public String getDesc() {
		// A blank description comes back as a single space, never as an empty string; any other
		// value is trimmed.
		return StringUtil.isEmptyIgnoreSpace(desc) ? " " : desc.trim();
	}

	/**
	 * @param desc
	 *            The desc to set.
	 */
	@Override
	public void setDesc(String desc) {
		// Stored in the same form the getter returns, so a value read back may differ from the one
		// passed in.
		this.desc = StringUtil.isEmptyIgnoreSpace(desc) ? " " : desc.trim();
	}

	/**
	 * @return Returns the engine.
	 */
	@Override
	public String getEngine() {
		return engine;
	}

	/**
	 * @param engine
	 *            The engine to set.
	 */
	@Override
	public void setEngine(String engine) {
		// Engine names are stored trimmed and upper-cased in the default locale; null becomes "".
		this.engine  = engine == null ? "" : engine.replaceAll(TRIMMABLE_WHITESPACE, "").toUpperCase();
	}

	/**
	 * @return Returns the inds.
	 */
	@Override
	public String getInds() {
		return inds;
	}

	/**
	 * @param inds
	 *            The inds to set.
	 */
	@Override
	public void setInds(String inds) {
		this.inds  = inds == null ? "" : inds.replaceAll(TRIMMABLE_WHITESPACE, "");
	}

	/**
	 * @return Returns the name.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	@Override
	public void setName(String name) {
		this.name  = name == null ? "" : name.replaceAll(TRIMMABLE_WHITESPACE, "");
	}

	/**
	 * @return Returns the refreshDate.
	 */
	public Date getRefreshDate() {
		return refreshDate;
	}

	/**
	 * @param refreshDateUtcMillis
	 *            The refresh time, in UTC milliseconds, to set as the refreshDate.
	 */
	public void setRefreshDate(Long refreshDateUtcMillis) {
		// The stored value is a java.sql.Timestamp held as a Date. A null argument throws
		// NullPointerException on unboxing.
		this.refreshDate = new Timestamp(refreshDateUtcMillis.longValue());
	}

	/**
	 * @return Returns the refreshDateUtcMillis.
	 */
	@Override
	public Long getRefreshDateUtcMillis() {
		return refreshDateUtcMillis;
	}

	/**
	 * @param refreshDateUtcMillis
	 *            The refreshDateUtcMillis to set.
	 */
	@Override
	public void setRefreshDateUtcMillis(Long refreshDateUtcMillis) {
		this.refreshDateUtcMillis = refreshDateUtcMillis;
		// The millis field is assigned before the Date is built, so a null argument is kept there
		// even though setRefreshDate then throws. Calling setRefreshDate alone leaves the millis
		// field unchanged.
		setRefreshDate(this.refreshDateUtcMillis);
	}

	/**
	 * @return Returns the firstRow.
	 */
	@Override
	public Integer getFirstRow() {
		return firstRow;
	}

	/**
	 * @param firstRow
	 *            The firstRow to set.
	 */
	@Override
	public void setFirstRow(Integer firstRow) {
		this.firstRow = firstRow;
	}

	/** Return the list of all column names in the list, in list order,
	 * keys and data, with the $ and # type markers stripped out.
	 * 
	 */
	@Override
	public String getUntypedColumns() {
		
		// typedColumns is only assigned by setTypedColumns, which stores "" for null, so this
		// branch is reached only if the setter was never called.
		if ( typedColumns == null) {
			return "";
		}
		// Keeps the @ markers. For "@perm_seq_id $CC_NBR #TRX_AMT #MCC" this gives "@perm_seq_id
		// CC_NBR TRX_AMT MCC".
		return typedColumns.replaceAll("[$#]", "") ;
	}
	
	@Override
	public String getNakedColumns() {
			
		if ( this.typedColumns == null) {
			return "";
		}		
		// Also strips @, so the same example yields "perm_seq_id CC_NBR TRX_AMT MCC".
		return this.typedColumns.replaceAll("[@\\$#]", "") ;   
	}
	
	@Override
	public String getTypedColumns() {
		return typedColumns;
	}

	/** Example:  "@perm_seq_id $CC_NBR #TRX_AMT #MCC"
	 * 
	 * @param typedColumns
	 */
	@Override
	public void setTypedColumns(String typedColumns) {
		// Only the ends are trimmed. Columns inside should be separated by single spaces, because
		// getTypedColumns(boolean) splits on one space character.
		this.typedColumns = typedColumns == null ? "" : typedColumns.replaceAll(TRIMMABLE_WHITESPACE, "");
	}

	/** Returns the key columns with the $ and # type markers stripped.
	 */
	@Override
	public String getUntypedKeyColumns() {
		// For the sample value shown on setTypedColumns this gives "CC_NBR TRX_AMT MCC".
		return this.getTypedColumns(true).replaceAll("[$#]", "");
	}

	/** Returns the data columns with the $ and # type markers stripped.
	 */
	@Override
	public String getUntypedDataColumns() {
		return this.getTypedColumns(false).replaceAll("[$#]", "");
	}


	/** Just returns the typed Key columns.
	 */
	@Override 		
	public String getTypedKeyColumns() {
		return this.getTypedColumns(true);
	}

	/** Just returns the typed Data columns.
	 */
	@Override 
	public String getTypedDataColumns() {
		return this.getTypedColumns(false);
	}
	
	/** Key columns are those without an @ sign, data columns those with one;
	 * @ signs are removed from the result.
	 */
	private String getTypedColumns(boolean getKeys) {
		String colAry[];
		
		// Blank input returns "" at once rather than a result built from empty tokens.
		if (StringUtil.isEmptyIgnoreSpace(this.typedColumns )) return "";
		List<String> colList = new ArrayList<String>();
		
		colAry = this.typedColumns.split( " " );
		for( int ii=0; ii<colAry.length; ii++) {
			// An @ anywhere in a token makes it a data column, not only a leading one. Empty
			// tokens from doubled spaces contain no @ and so are counted as keys.
			if (  ( getKeys && !colAry[ii].contains("@")   ) ||
				  ( !getKeys && colAry[ii].contains("@") )  ) {   
				colList.add( colAry[ii].replaceAll("@", "")    );
			}
		}
		// Kept columns are rejoined with single spaces in their original order, and no match gives
		// "". With the sample, the keys are "$CC_NBR #TRX_AMT #MCC" and the data is "perm_seq_id".
		return StringUtils.join(colList.toArray(), " ");
	}
	
	/**
	 * @return Returns the totalRows.
	 */
	@Override
	public Integer getTotalRows() {
		return totalRows;
	}

	/**
	 * @param totalRows
	 *            The totalRows to set.
	 */
	@Override
	public void setTotalRows(Integer totalRows) {
		this.totalRows = totalRows;
	}

	/**
	 * @return Returns the id.
	 */
	@Override
	public Integer getId() {
		return id;
	}

	/**
	 * @param id
	 *            The id to set.
	 */
	@Override
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return Returns the lstupdtNbr.
	 */
	@Override
	public Integer getLstupdtNbr() {
		return lstupdtNbr;
	}

	/**
	 * @param lstupdtNbr
	 *            The lstupdtNbr to set.
	 */
	@Override
	public void setLstupdtNbr(Integer lstupdtNbr) {
		this.lstupdtNbr = lstupdtNbr;
	}

	/**
	 * @return Returns the rules.
	 */
	@Override
	public List getRules() {
		return rules;
	}

	/**
	 * @param rules
	 *            The rules to set.
	 */
	@Override
	public void setRules(List rules) {
		this.rules = rules;
	}

	/**
	 * @return Returns the sasLocation.
	 */
	@Override
	public String getSasLocation() {
		return sasLocation;
	}


	/**
	 * @param sasLocation
	 *            The sasLocation to set.
	 */
	@Override
	public void setSasLocation(String sasLocation) {
		this.sasLocation  = sasLocation == null ? "" : sasLocation.replaceAll(TRIMMABLE_WHITESPACE, "");
	}

	
	/**
	 * @return Returns the webLocation.
	 */
	@Override
	public String getWebLocation() {
		return webLocation;
	}


	/**
	 * @param webLocation
	 *            The webLocation to set.
	 */
	@Override
	public void setWebLocation(String webLocation) {
		this.webLocation  = webLocation == null ? "" : webLocation.replaceAll(TRIMMABLE_WHITESPACE, "");
	}


	/**
	 * @return Returns the loaderLocation.
	 */
	@Override
	public String getLoaderLocation() {
		return loaderLocation;
	}
	/**
	 * @param loaderLocation
	 *            The loaderLocation to set.
	 */
	@Override
	public void setLoaderLocation(String loaderLocation) {
		this.loaderLocation  = loaderLocation == null ? "" : loaderLocation.replaceAll(TRIMMABLE_WHITESPACE, "");
	}
	
	
	/**
	 * @return Returns the ruleCount.
	 */
	@Override
	public Integer getRuleCount() {
		return ruleCount;
	}
	/**
	 * @param ruleCount
	 *            The ruleCount to set.
	 */
	@Override
	public void setRuleCount(Integer ruleCount) {
		this.ruleCount = ruleCount;
	}

	
	/**
	 * @return Returns the userName.
	 */
	@Override
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            The userName to set.
	 */
	@Override
	public void setUserName(String userName) {
		this.userName = userName == null ? "" : userName.replaceAll(TRIMMABLE_WHITESPACE, "");
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}
	
	public long getCreateTimestampUtcMillis() {
		return DateRanger.getUtcMillis(this.createTimestamp);
	}
	
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}
	/**
	 * @return Returns the createUser.
	 */
	public String getCreateUser() {
		return createUser;
	}

	/**
	 * @param createUser
	 *            The createUser to set.
	 */
	public void setCreateUser(String createUser) {
		this.createUser = createUser == null ? "" : createUser.replaceAll(TRIMMABLE_WHITESPACE, "");
	}

	public String getLogicalDelInd() {
		return logicalDelInd;
	}

	public void setLogicalDelInd(String logicalDelInd) {
		// Unlike most string setters here, this one and setBusinessUnitName store the value as
		// given, null included.
		this.logicalDelInd = logicalDelInd;
	}

	/**
	 * Get lstupdtTimestampUtcMillis.
	 *
	 * @return lstupdtTimestampUtcMillis as long.
	 */
	public long getLstupdtTimestampUtcMillis()
	{
		return DateRanger.getUtcMillis(this.lstupdtTimestamp);
	}

	public Date getLstupdtTimestamp() {
		return lstupdtTimestamp;
	}

	/**
	 * Set lstupdtTimestamp.
	 *
	 * @param lstupdtTimestamp the value to set.
	 */
	public void setLstupdtTimestamp(Date lstupdtTimestamp) {
		this.lstupdtTimestamp = lstupdtTimestamp;
	}

	/**
	 * Get lstupdtUser.
	 *
	 * @return lstupdtUser as String.
	 */
	public String getLstupdtUser() {
		return lstupdtUser;
	}

	/**
	 * Set lstupdtUser.
	 *
	 * @param lstupdtUser the value to set.
	 */
	public void setLstupdtUser(String lstupdtUser) {
		this.lstupdtUser = lstupdtUser == null ? "" : lstupdtUser.replaceAll(TRIMMABLE_WHITESPACE, "");
	}

	/**
	 * Get businessUnitId.
	 *
	 * @return businessUnitId as Long.
	 */
	@Override
	public Long getBusinessUnitId() {
		return businessUnitId;
	}

	/**
	 * Set businessUnitId.
	 *
	 * @param businessUnitId the value to set.
	 */
	@Override
	public void setBusinessUnitId(Long businessUnitId) {
		this.businessUnitId = businessUnitId;
	}

	/**
	 * Get businessUnitName.
	 *
	 * @return businessUnitName as String.
	 */
	@Override
	public String getBusinessUnitName() {
		return businessUnitName;
	}

	/**
	 * Set businessUnitName.
	 *
	 * @param businessUnitName the value to set.
	 */
	@Override
	public void setBusinessUnitName(String businessUnitName) {
		this.businessUnitName = businessUnitName;
	}

}
