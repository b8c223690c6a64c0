package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This pojo represents the Lookup List master record.
 * It contains each the meta data describing the lookup list plus its
 * content rows.
 * 
 */
public class LookupListImpl implements LookupList {

    private Integer id; 
    private String name;
    private String inds;
    private String typedColumns; // like "@cust_id $state" 
    private String engine;
    private String desc;
    private String userName;
    private String sasLocation;
    private String webLocation;
    private String loaderLocation;
    private Long refreshDateUtcMillis;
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
    private Long businessUnitId ;
    private String businessUnitName ;

    public LookupListImpl() {
        super();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("id=" + this.id);
        sb.append(", name=" + this.name);
        sb.append(", inds=" + this.inds);
        // Goes through getUntypedColumns, which gives "" for a null typedColumns.
        sb.append(", untypedColumns=" + this.getUntypedColumns());
        sb.append(", typedColumns=" + this.typedColumns);
        sb.append(", engine=" + this.engine);
        sb.append(", businessUnit=" + this.businessUnitId + " " + this.businessUnitName);
        sb.append(", desc=" + this.desc);
        sb.append(", sasLocation=" + this.sasLocation);
        sb.append(", webLocation=" + this.webLocation);
	sb.append(", loaderLocation=" + this.loaderLocation);
	sb.append(", refreshDateUtcMillis=" + this.refreshDateUtcMillis);
        sb.append(", contents=" + this.contents);
        sb.append(", rules=" + this.rules);
        sb.append(", ruleCount=" + this.ruleCount);
        sb.append(", firstRow=" + this.firstRow);
        sb.append(", totalRows=" + this.totalRows);
        sb.append(", lstupdtNbr=" + this.lstupdtNbr);
        return sb.toString();
    }

    public List getContents() {
        return this.contents;
    }

    public void setContents(List contents) {
        this.contents = contents;
    }

    public String getDesc() {
        // A blank or null desc reads as one space, never null or empty. A single space is the "no
        // description" value.
        return  StringUtil.isEmptyIgnoreSpace(this.desc) ? " " :this.desc.trim();
    }

    public void setDesc(String desc) {
        // The same rule applies on write: blank input is stored as " ", and other input is
        // trimmed.
        this.desc =  StringUtil.isEmptyIgnoreSpace(desc)  ? " " : desc.trim();
    }

    public String getEngine() {
        return this.engine;
    }

    public void setEngine(String engine) {
        // Null becomes "". Otherwise leading and trailing whitespace is cut and the engine is
        // uppercased, so stored engines are always upper case.
        this.engine =  (engine == null) ? "" : engine.replaceAll("^\\s*|\\s*$", "").toUpperCase();
    }

    public String getInds() {
        return this.inds;
    }

    public void setInds(String inds) {
        this.inds = (inds == null ) ? "" : inds.replaceAll("^\\s*|\\s*$", "") ;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // As in the other string setters here, null becomes "" and only the ends are trimmed;
        // inner spaces are kept. The field is still null until a setter runs.
        this.name = (name == null ) ? "" : name.replaceAll("^\\s*|\\s*$", "") ;
    }
    public Long getRefreshDateUtcMillis() {
    	return refreshDateUtcMillis;
    }
    public void setRefreshDateUtcMillis(Long refreshDateUtcMillis) {
    	this.refreshDateUtcMillis = refreshDateUtcMillis;
    }

    /**
     * This is used to determine the first row to display in a listing of lookup lists.
     * 
     * @return First row, 1 to N.
     */
    public Integer getFirstRow() {
        return this.firstRow;
    }
    
    /**
     * This is used to set the first row to display in a listing of lookup lists.
     * 
     * @param firstRow First row, 1 to N.
     */
    public void setFirstRow(Integer firstRow) {
        this.firstRow = firstRow;
    }

    /**
     * Gets a usable string of the lookup list columns, with data types
     * (numeric & string type indicators) stripped out.
     * 
     * @return  A usable string of all columns, ex, "smallIntVal decimalVal strVal"
     */
    public String getUntypedColumns() {
        // typedColumns is null only before setTypedColumns runs, since the setter stores "" for
        // null.
        if (this.typedColumns == null) {
            return "";
        }
        
        // Only type chars go. For example, "@cust_id $state" gives "@cust_id state", keeping the
        // data "@".
        return this.typedColumns.replaceAll(TYPE_INDICATORS_REGEX, "");
    }
    
    /**
     * Gets a usable string of the lookup list columns, with all indicator prefixes
     * (data, string and numeric) stripped out. This might be used to retrieve colums specs from a table
     * for example.
     * 
     * @return  A "really untyped" bare-bones usable string of all columns, ex, "smallIntVal decimalVal strVal"
     */
    public String getNakedColumns() {
        if (this.typedColumns == null) {
            return "";
        }
        
        // For example, "@cust_id $state" gives "cust_id state".
        return this.typedColumns.replaceAll(ALL_INDICATORS_REGEX, "");
    }

    public String getTypedColumns() {
        return this.typedColumns;
    }

    public void setTypedColumns(String columns) {
        this.typedColumns = (columns == null ) ? "" : columns.replaceAll("^\\s*|\\s*$", "");
    }
    
    public String getUntypedKeyColumns() {
        // For example, with "@cust_id $state" the untyped key columns are "state" and the untyped
        // data columns are "cust_id".
        return getTypedColumns(true).replaceAll(TYPE_INDICATORS_REGEX, "");
    }

    public String getUntypedDataColumns() {
        return getTypedColumns(false).replaceAll(TYPE_INDICATORS_REGEX, "");
    }

    public String getTypedKeyColumns() {
        return getTypedColumns(true);
    }
     
    public String getTypedDataColumns() {
        return getTypedColumns(false);
    }
     
    /**
     * This is used to return either key colummns or non-key columns, in a string.
     * Data (non-key) columns carry the "@" prefix, which is stripped from the result.
     * 
     * If getKeys is true, return a list of the columns that do not have the @ prefix.
     * If getKeys is false, return a list of the columns that have the @ prefix.
     * @param getKeys  Whether or not to return keys
     * @return Column list the caller wants
     */
    private String getTypedColumns(boolean getKeys) {
        // Blank typedColumns gives "" for both keys and data.
        if (StringUtil.isEmptyIgnoreSpace(this.typedColumns)) return "";

        List<String> colList = new ArrayList<String>();
        // The split is on a single space. Runs of spaces give empty tokens, which hold no "@" and
        // so land in the key list as empty entries.
        String[] colAry = this.typedColumns.split(" ");

        for (int ii=0; ii<colAry.length; ii++) {
            
            // filter out the columns not asked for ;
            if (getKeys && colAry[ii].contains(DATA_INDICATOR)) {
                continue;
            }
            if (!getKeys && !colAry[ii].contains(DATA_INDICATOR)) {
                 continue;
            }
            // Every "@" in the token is removed, while type indicators stay. For example, "@$x"
            // becomes "$x".
            colList.add(colAry[ii].replaceAll(DATA_INDICATOR, ""));
        } 
        return StringUtils.join(colList.toArray(), " ");
    }
    
    /**
     * Gets the total row count for list of results.
     * 
     * @return   Total row count.
     */
    public Integer getTotalRows() {
        return totalRows;
    }
    
    /**
     * Sets the total row count for a total list of lookup lists.
     * 
     * @param totalRows   Total row count.
     */
    public void setTotalRows(Integer totalRows) {
        this.totalRows = totalRows;
    }
    
    /**
     * This is the non-physical key for a lookup list.
     * 
     * @return    Lookup list ID.
     */
    public Integer getId() {
        return id;
    }
    
    /**
     * This is the non-physical key for a lookup list.
     * 
     * @param id   Lookup list ID.
     */
    public void setId(Integer id) {
        this.id = id;
    }
    
    /**
     * This is the record update number of the last Lookup List update.
     * 
     * @return   Update Nbr.
     */
    public Integer getLstupdtNbr() {
        return lstupdtNbr;
    }
    
    /**
     * This is the record update number of the last Lookup List update.
     * 
     * @param lstupdtNbr  Update Nbr.
     */
    public void setLstupdtNbr(Integer lstupdtNbr) {
        this.lstupdtNbr = lstupdtNbr;
    }

    public List getRules() {
        return rules;
    }

    public void setRules(List rules) {
        this.rules = rules;
    }

    public String getSasLocation() {
        return sasLocation;
    }

    public void setSasLocation(String sasLocation) {
    	this.sasLocation = (sasLocation == null ) ? "": sasLocation.replaceAll("^\\s*|\\s*$", "");
        }

    public String getWebLocation() {
        return webLocation;
    }

    public void setWebLocation(String webLocation) {
    	this.webLocation = (webLocation == null ) ? "" : webLocation.replaceAll("^\\s*|\\s*$", "");
    }

    public String getLoaderLocation() {
        return loaderLocation;
    }

    public void setLoaderLocation(String loaderLocation) {
    	this.loaderLocation = (loaderLocation == null) ? "" : loaderLocation.replaceAll("^\\s*|\\s*$", "");
    }

    public Integer getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(Integer ruleCount) {
        this.ruleCount = ruleCount;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = (userName == null) ? "" : userName.replaceAll("^\\s*|\\s*$", "");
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

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = (createUser == null) ? "" : createUser.replaceAll("^\\s*|\\s*$", "");
    }

    public String getLogicalDelInd() {
        return logicalDelInd;
    }

    public void setLogicalDelInd(String logicalDelInd) {
        // logicalDelInd, businessUnitId and businessUnitName are stored as given, without the
        // null-to-"" trimming applied by the other string setters.
        this.logicalDelInd = logicalDelInd;
    }

    public long getLstupdtTimestampUtcMillis() {
      return DateRanger.getUtcMillis(this.lstupdtTimestamp);
    }

    public Date getLstupdtTimestamp() {
        return lstupdtTimestamp;
    }

    public void setLstupdtTimestamp(Date lstupdtTimestamp) {
        this.lstupdtTimestamp = lstupdtTimestamp;
    }

    public String getLstupdtUser() {
        return lstupdtUser;
    }

    public void setLstupdtUser(String lstupdtUser) {
        this.lstupdtUser = (lstupdtUser == null) ? "" : lstupdtUser.replaceAll("^\\s*|\\s*$", "");
    }

    public Long getBusinessUnitId() {
        return businessUnitId;
    }

    public void setBusinessUnitId(Long businessUnitId) {
        this.businessUnitId = businessUnitId;
    }

    public String getBusinessUnitName() {
        return businessUnitName;
    }

    public void setBusinessUnitName(String businessUnitName) {
        this.businessUnitName = businessUnitName;
    }

}
