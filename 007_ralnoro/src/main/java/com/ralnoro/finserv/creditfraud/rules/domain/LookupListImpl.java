/*
 * Holds one lookup list's metadata and its column definitions, converts those columns between a
 * space separated text form, a JSON array and a Jackson view, and classifies the list's input file
 * name. All column getters and both parsers read or replace the single columns list. In the text
 * form, '#' marks a numeric column, '$' a string column with an optional 'size.' prefix, and a
 * trailing '@' a data column. setTypedColumns also accepts a JSON array and upgrades version 0
 * columns through the StrategyService bean taken from the app registry. Several string setters
 * turn null into an empty string and strip outer whitespace.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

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
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

@JsonAutoDetect
@JsonPropertyOrder({"version", "id", "name", "description", "status",
        "refreshTimestamp", "storageType", "analystAccessible",
        "expirationDays", "columns"} )
public class LookupListImpl implements LookupList, Serializable
{
    // No reference is kept in a field, so each call asks the registry again; in this class only
    // setTypedColumns uses it.
    private StrategyService strategyService(){
        return (StrategyService)AppRegistryFactory
                .getAppRegistry().getBean("strategyService");
    }
    // True when inds is a CSV, SAS dataset or SOR file name as the three patterns define. For
    // example 'rates 2.csv' and 'acct_list.sas7bdat' match, but 'Acct.sas7bdat' does not, because
    // the SAS name must start with a lowercase letter or underscore. A null argument makes
    // Pattern.matcher throw NullPointerException.
    static public boolean isSupportedContentSource(String inds)
    {
        return   CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches() ||
                 SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches() ||
                 SOR_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches();
    }
    // The name must be 1 to 32 word characters, with a lowercase letter or underscore first,
    // followed by .sas7bdat.
    static public boolean isContentSasDataset(String inds)
    {
        return SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches();
    }
    // Allows 1 to 60 letters, digits, dots, underscores, hyphens or spaces before '.csv'. The
    // match is case sensitive, so 'x.CSV' fails.
    static public boolean isContentCsv(String inds)
    {
        return CSV_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches();
    }
    // Uses the same character rules as the CSV test with a '.sor' suffix; getStorageType checks
    // only the '.sor' ending, not this pattern.
    static public boolean isContentSor(String inds)
    {
        return SOR_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher(inds).matches();
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("id="+id);
        sb.append(", name="+name);
        sb.append(", desc="+desc);
        sb.append(", businessUnit="+businessUnitId + " "+ businessUnitName);
        sb.append(", stateStr="+getStateStr());
        sb.append(", lstupdtNbr="+lstupdtNbr);
        sb.append(", analystAccessible="+analystAccessible);
        sb.append(", columns="+columns);
        sb.append(", inds="+inds);
        sb.append(", sasLocation="+sasLocation);
        sb.append(", webLocation="+webLocation);
        sb.append(", loaderLocation="+loaderLocation);
        sb.append(", refreshDateUtcMillis="+refreshDateUtcMillis);
        sb.append(", refreshDate="+refreshDate);
        sb.append(", contents="+contents);
        sb.append(", rules="+rules);
        sb.append(", ruleCount="+ruleCount);
        sb.append(", stategyCount="+strategyCount);
        sb.append(", firstRow="+firstRow);
        sb.append(", totalRows="+totalRows);
        sb.append(", state="+state);
        sb.append(", experationDays="+experationDays);
        return sb.toString();
    }

    @Override
    @JsonIgnore
    public List getContents() { return contents; }

    @Override
    @JsonIgnore
    public void setContents(List contents) { this.contents = contents; }

    @Override
    public String getDesc() { return StringUtil.isEmptyIgnoreSpace( desc) ? " " : desc.trim();  }

    @Override
    public void setDesc(String desc) { this.desc = StringUtil.isEmptyIgnoreSpace( desc) ? " " : desc.trim(); }

    @Override
    public String getInds() { return inds; }

    @Override
    public void setInds(String inds) { this.inds = (inds==null) ? "" : inds.replaceAll(TRIMMABLE_WHITESPACE, ""); }

    @Override
    public String getName() { return name; }

    // Same normalisation as setInds: null becomes empty and outer whitespace is removed.
    @Override
    public void setName(String name) { this.name = (name==null) ? "" : name.replaceAll(TRIMMABLE_WHITESPACE, ""); }

    @Override
    public Date getRefreshDate() { return refreshDate; }

    // A null argument leaves refreshDate unchanged; otherwise the field gets a Timestamp, which is
    // a Date, built from milliseconds since the epoch.
    public void setRefreshDate(Long refreshDateUtcMillis) {
        if (refreshDateUtcMillis!=null)
        this.refreshDate=new Timestamp(refreshDateUtcMillis);
    }

    @Override
	@JsonIgnore
    public Long getRefreshDateUtcMillis() { return refreshDateUtcMillis; }

    @Override
    @JsonIgnore
    public void setRefreshDateUtcMillis(Long refreshDateUtcMillis)
    { this.refreshDateUtcMillis = refreshDateUtcMillis;
      // Keeps refreshDate in step with the stored millis. Passing null clears refreshDateUtcMillis
      // but keeps the previous refreshDate.
      setRefreshDate(this.refreshDateUtcMillis); }

    @Override
    @JsonIgnore
    public Integer getFirstRow() {
        return firstRow;
    }

    @Override
    @JsonIgnore
    public void setFirstRow(Integer firstRow) {
        this.firstRow = firstRow;
    }

    @Override
    @JsonIgnore
    public String getUntypedColumns() {
        // Joins the column names with single spaces and adds '@' after each data column, so key
        // 'acct' and data 'score' give 'acct score@'. Type and size markers are left out.
        List columnNames = new ArrayList();
        for (LookupListColumn column : columns) {
            String columnStr = column.getName() +
                    ((column.isData()) ? DATA_INDICATOR : "");
            columnNames.add(columnStr);
        }
        String unTypedColumns = StringUtils.join(columnNames, " ");
        return unTypedColumns;
    }

    @Override
    @JsonIgnore
    public String getTypedColumns() {
        // Stays empty if serialization fails, so callers get an empty string instead of an
        // exception.
        String typedColumns = "";
        ObjectMapper mapper = new ObjectMapper();

        try {
            // The JSON is written before the loop below runs. A column still at schema version 0
            // therefore appears with version 0 and is stamped with the current schema only
            // afterwards.
            typedColumns = mapper.writeValueAsString(columns);
            for (LookupListColumn column : columns)
            {
                if (column.getRestSchemaVersion() == 0) {
                    column.setRestSchemaVersion(
                            LookupListColumn.CURRENT_REST_SCHEMA);
                }
            }
        }  catch( IOException e ) {
            e.printStackTrace();
        }
        return typedColumns;

    }


    // typedColumns must not be null. For columns stored with version 0, the key field id is
    // resolved only when analystAccessible is already true, so that flag has to be set before this
    // call. Columns are stamped with the current schema even when the lookup throws. If the JSON
    // cannot be parsed, columns ends up empty.
    @Override
    @JsonIgnore
    public void setTypedColumns(String typedColumns){

        // A JSON array of columns; anything else is the space separated typed form.
        if (typedColumns.startsWith("[")) {
            ObjectMapper mapper = new ObjectMapper();

            List<LookupListColumn> columns = null;
            try {
                // The anonymous TypeReference keeps the element type, so Jackson builds
                // LookupListColumn objects rather than maps.
                columns =
                        mapper.readValue(typedColumns,
                                new TypeReference<List<LookupListColumn>>() {
                                });


                for (LookupListColumn column : columns)
                {
                    if (column.getRestSchemaVersion() == 0) {

                        // Column saved with the older schema: resolve the fieldId of the
                        // key column from its name.

                        if (isAnalystAccessible()) {
                            try {

                                if (column.isKey()) {

                                    // Looked up by column name; only key columns get a fieldId,
                                    // and data columns keep whatever the JSON held.
                                    Integer fieldId =
                                            strategyService().getKeyFieldIdForAnalyst
                                                    (column.getName());

                                    column.setFieldId(fieldId);
                                }
                            } catch (ServiceException e) {

                                e.printStackTrace();
                            }
                        }

                        column.setRestSchemaVersion(
                                LookupListColumn.CURRENT_REST_SCHEMA);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                columns = new ArrayList<>();
            }
            this.columns = columns;
        }
        else
        {
            // Uses the String overload of setColumns. An empty string takes this branch and leaves
            // an empty column list, and this branch never touches schema versions.
            this.setColumns(typedColumns);
        }

    }

    @JsonIgnore
    public LookupListColumn getAnalystColumn ()
    {

        // The analyst column is the first key column.

        for (LookupListColumn column : columns)
        {
            if (column.isKey()){
                // Returns the first key column in list order, so later key columns are never
                // considered; null means the list has no key column.
                return column;
            }
        }

        return null;
    }

    @Override
    @JsonIgnore
    public String getUntypedKeyColumns() {
        // Collects names only, in list order, joined by single spaces; the result is empty when no
        // column is a key.
        List columnNames = new ArrayList();
        for (LookupListColumn column : columns) {
            if (column.isKey())
            {
                columnNames.add(column.getName());
            }
        }
        String unTypedColumns = StringUtils.join(columnNames," ");
        return unTypedColumns;
    }

    @Override
    @JsonIgnore
    public String getUntypedDataColumns() {
        List columnNames = new ArrayList();
        for (LookupListColumn column : columns) {
            if (column.isData())
            {
                columnNames.add(column.getName());
            }
        }
        String unTypedColumns = StringUtils.join(columnNames," ");
        return unTypedColumns;
    }

    @Override
    @JsonIgnore
    public String getTypedKeyColumns() {
        List columnNames = new ArrayList();
        for (LookupListColumn column : columns) {
            if (column.isKey())
            {
                // Each token is built from the type marker, then the byte size and a dot for a
                // string column on SOR storage, then the name, then '@' if the column is also
                // data. A 12 byte string key 'acct' gives '$12.acct' on SOR storage and '$acct'
                // otherwise, and a numeric key 'amt' gives '#amt'.
                String columnStr = ((column.isNumeric())?NUMERIC_INDICATOR:STRING_INDICATOR)
                        +((column.isString() && getStorageType() == LookupListStorageType.SOR)?column.getByteSize()+".":"")
                        + column.getName() +
                        ((column.isData())?DATA_INDICATOR:"");
                columnNames.add (columnStr);
            }
        }
        String typedColumns = StringUtils.join(columnNames," ");
        return typedColumns;
    }

    @Override
    @JsonIgnore
    public String getTypedDataColumns() {
        List columnNames = new ArrayList();
        for (LookupListColumn column : columns) {
            if (column.isData())
            {
                // Uses the same token layout as getTypedKeyColumns. Only data columns reach this
                // point, so every token ends with '@', for example '#score@'.
                String columnStr = ((column.isNumeric())?NUMERIC_INDICATOR:STRING_INDICATOR)
                        +((column.isString() && getStorageType() == LookupListStorageType.SOR)?column.getByteSize()+".":"")
                        + column.getName() + ((column.isData())?DATA_INDICATOR:"");
                columnNames.add (columnStr);
            }
        }
        String typedColumns = StringUtils.join(columnNames," ");
        return typedColumns;
    }

    @Override
    @JsonIgnore
    public Integer getTotalRows() {
        return totalRows;
    }

    @Override
    @JsonIgnore
    public void setTotalRows(Integer totalRows) {
        this.totalRows = totalRows;
    }

    @Override
    public Integer getId() { return id; }

    @Override
    public void setId(Integer id) { this.id = id; }

    @Override
    public Integer getLstupdtNbr() { return lstupdtNbr; }

    @Override
    public void setLstupdtNbr(Integer lstupdtNbr) { this.lstupdtNbr = lstupdtNbr; }

    @Override
    @JsonIgnore
    public List getRules() { return rules; }

    @Override
    @JsonIgnore
    public void setRules(List rules) { this.rules = rules; }

    @Override
    @JsonIgnore
    public String getSasLocation() { return sasLocation; }

    @Override
    @JsonIgnore
    public void setSasLocation(String sasLocation) { this.sasLocation = (sasLocation==null) ? "" : sasLocation.replaceAll(TRIMMABLE_WHITESPACE, ""); }

    @Override
    @JsonIgnore
    public String getWebLocation() { return webLocation; }

    @Override
    @JsonIgnore
    public void setWebLocation(String webLocation) { this.webLocation = (webLocation==null) ? "" : webLocation.replaceAll(TRIMMABLE_WHITESPACE, ""); }

    @Override
    @JsonIgnore
    public String getLoaderLocation() { return loaderLocation; }

    @Override
    @JsonIgnore
    public void setLoaderLocation(String loaderLocation) { this.loaderLocation = (loaderLocation==null) ? "" : loaderLocation.replaceAll(TRIMMABLE_WHITESPACE, "");
    }

     @Override
     @JsonIgnore
     public Integer getRuleCount() {
         return ruleCount;
     }

     @Override
     @JsonIgnore
     public void setRuleCount(Integer ruleCount) {
         this.ruleCount = ruleCount;
     }

	 @Override
	 @JsonIgnore
	 public Integer getStrategyCount() {
		 return strategyCount;
	 }

	 @Override
	 @JsonIgnore
	 public void setStrategyCount(Integer strategyCount) {
		 this.strategyCount = strategyCount;
	 }

    @JsonIgnore
    public long getCreateTimestampUtcMillis() {
        return DateRanger.getUtcMillis(this.createTimestamp);
    }
    public Date getCreateTimestamp() { return this.createTimestamp; }

    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    @Override
    public String getCreateUser() { return createUser; }

    @Override
    public void setCreateUser(String createUser) { this.createUser = (createUser==null) ? "" : createUser.replaceAll(TRIMMABLE_WHITESPACE, ""); }

    public String getLogicalDelInd() { return logicalDelInd; }

    // Unlike the user setters, stores the value with no trimming and no null replacement.
    public void setLogicalDelInd(String logicalDelInd) { this.logicalDelInd = logicalDelInd; }

    @JsonIgnore
    public long getLstupdtTimestampUtcMillis() {
        return DateRanger.getUtcMillis(this.lstupdtTimestamp);
    }
    public Date getLstupdtTimestamp() { return this.lstupdtTimestamp; }

    public void setLstupdtTimestamp(Date lstupdtTimestamp) {
        this.lstupdtTimestamp = lstupdtTimestamp;
    }

    public String getLstupdtUser() { return lstupdtUser; }

    public void setLstupdtUser(String lstupdtUser) { this.lstupdtUser = (lstupdtUser==null) ? "" : lstupdtUser.replaceAll(TRIMMABLE_WHITESPACE, ""); }

    @Override
    public Long getBusinessUnitId() { return businessUnitId; }

    @Override
    @JsonIgnore
    public void setBusinessUnitId(Long businessUnitId) { this.businessUnitId = businessUnitId; }

    @Override
    @JsonIgnore
    public String getBusinessUnitName() { return businessUnitName; }

    @Override
    @JsonIgnore
    public void setBusinessUnitName(String businessUnitName) { this.businessUnitName = businessUnitName; }

    @Override
    @JsonIgnore
    public void setTenantMultiOrgId(Integer id){tenantMultiOrgId = id;}

    @Override
    @JsonIgnore
    public Integer getTenantMultiOrgId(){return tenantMultiOrgId;}

    public boolean isAnalystAccessible(){
        return analystAccessible;
    }

    public void setAnalystAccessible(boolean analystAccessible){
        this.analystAccessible = analystAccessible;
    }

    @Override
    @JsonIgnore
    public LookupListType getType() {
        // Derived from analystAccessible with no field of its own, so setType and
        // setAnalystAccessible change the same state.
        return analystAccessible ? LookupListType.ANALYST : LookupListType.RULEONLY;
    }
    
    @Override
    @JsonIgnore
    public void setType(LookupListType type) {
        // Any type but ANALYST, null included, makes the list rule-only.
        analystAccessible = (type == LookupListType.ANALYST);
    }

    @Override
    @JsonIgnore
    public void setStateStr(String value) { state = LookupListState.validate(value); }

    @Override
    @JsonIgnore
    public String getStateStr() {
        // A missing state reads as ACTIVE here, while getState returns null for the same object.
        if (state == null) return LookupListState.ACTIVE.toString();
        return state.toString();
    }

    @Override
    public void setState(LookupListState state) { this.state = state; }

    @Override
    public LookupListState getState() { return state; }

    @Override
    public void setExpirationDays(Integer experationDays) {this.experationDays = experationDays;}

    @Override
    public Integer getExpirationDays() { return experationDays; }

    @Override
    @JsonIgnore
    public List<LookupListColumn> getColumns() {
        return columns;
    }

    @Override
    @JsonIgnore
    public void setColumns(List<LookupListColumn> value) {
        // Keeps the caller's list itself, so later changes made through either reference are
        // shared.
        columns = value;
    }

    @JsonIgnore
    public void setColumns(String typedColumns)
    {
        // The field is replaced before the empty check, so null or empty input leaves an empty
        // list, never null.
        columns = new ArrayList<>();
        if (StringUtils.isEmpty(typedColumns))
        {
            return;
        }

        // Only outer whitespace is removed, and tokens are split on single spaces.
        typedColumns = typedColumns.replaceAll(TRIMMABLE_WHITESPACE, "");
        String [] columnStr = typedColumns.split(" ");
        for ( int ii=0; ii < columnStr.length; ii++ )
        {
            LookupListColumn column = new LookupListColumn();
            // A token containing '@' anywhere is a data column; every other token is a key.
            if (columnStr[ii].contains(DATA_INDICATOR))
            {
                column.setUsage(LookupListColumn.LookupListColumnUsage.DATA);
            } else {
                column.setUsage(LookupListColumn.LookupListColumnUsage.KEY);
            }
            // A numeric column gets a fixed size of 8 bytes, and all markers are stripped from its
            // name, so '#amt@' becomes data column 'amt'.
            if (columnStr[ii].contains(NUMERIC_INDICATOR))
            {
                column.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
                column.setByteSize(8);
                column.setName(columnStr[ii].replaceAll(ALL_INDICATORS_REGEX, ""));
            }
            else
            {
                // A token without '#' is character data. '$12.acct' gets byte size 12 from the
                // text between '$' and the first '.', and the name 'acct' from the text after that
                // dot.
                column.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
                int start = StringUtils.indexOf(columnStr[ii], new String("$"));
                int end = StringUtils.indexOf(columnStr[ii], new String("."));
                // Without a dot this method sets no byte size, so '$acct' yields only the name
                // 'acct'.
                if (end != -1)
                {
                    String valueStr = StringUtils.substring(columnStr[ii], start+1, end);
                    // If the text before the dot is not an integer, parseInt throws
                    // NumberFormatException. columns then holds only the tokens parsed before that
                    // point.
                    int byteSize = Integer.parseInt(valueStr);
                    column.setByteSize(byteSize);
                    column.setName(StringUtils.substring(columnStr[ii], end+1).replaceAll(ALL_INDICATORS_REGEX, ""));
                }
                else
                {
                    column.setName(columnStr[ii].replaceAll(ALL_INDICATORS_REGEX, ""));
                }
            }
            columns.add(column);
        }
    }

    @Override
    public LookupListStorageType getStorageType() {
        // Null or empty inds, and any name not ending in '.sor', means FILESYSTEM: 'rates.sor'
        // gives SOR and 'rates.csv' gives FILESYSTEM. The check is case sensitive.
        if (StringUtils.isEmpty(inds)) {
            return LookupListStorageType.FILESYSTEM;
        }

        if (inds.endsWith(".sor")){
            return LookupListStorageType.SOR;
        }

        return LookupListStorageType.FILESYSTEM;
    }

	@Override
	@JsonIgnore
	public List<Strategy> getStrategies( ) {
		return strategies;
	}

	@Override
	public void setStrategies(List<Strategy> strategies) {
		this.strategies = strategies;
	}

    // Written as 'version'. It starts at 1, and this class has no getter or setter for it.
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

    // Kept alongside refreshDate; setRefreshDateUtcMillis updates both.
    @JsonIgnore
    private Long refreshDateUtcMillis;

    @JsonIgnore
    private String sasLocation;

    @JsonIgnore
    private String webLocation;

    @JsonIgnore
    private String loaderLocation;

    @JsonIgnore
    private List contents;

    @JsonIgnore
    private List rules;

    @JsonIgnore
    private Integer ruleCount;

	@JsonIgnore
	private Integer strategyCount;

    @JsonIgnore
    private Integer firstRow;

    @JsonIgnore
    private Integer totalRows;

    @JsonIgnore
    private Long businessUnitId;

    @JsonIgnore
    private String businessUnitName;

    @JsonIgnore
    private Integer tenantMultiOrgId;

    // Shared by every column getter and both parsers; getColumnTypes exposes it to JSON as
    // 'columns'.
    @JsonIgnore
    private List<LookupListColumn> columns;

    @JsonIgnore
    private String logicalDelInd;

    @JsonIgnore
    private Integer lstupdtNbr;

    @JsonIgnore
    private String lstupdtUser;

    @JsonIgnore
    private String createUser;

    @JsonIgnore
    private List<Strategy> strategies;

    // Markers of the space separated column form: a '@' suffix marks data, '$' a string and '#' a
    // number. ALL_INDICATORS_REGEX strips all three from names.
    private static final String DATA_INDICATOR = "@";
    private static final String STRING_INDICATOR = "$";
    private static final String NUMERIC_INDICATOR = "#";
    private static final String ALL_INDICATORS_REGEX = "[@\\$#]";
    private static final String TYPE_INDICATORS_REGEX = "[$#]";
    // Matches a run of whitespace at the start or at the end, so replaceAll with it trims both
    // ends and leaves inner spaces.
    private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";

    public static final Pattern CSV_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.csv$");
    public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[a-z_]\\w{0,31}\\.sas7bdat$");
    public static final Pattern SOR_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile("^[\\.a-zA-Z0-9_\\- ]{1,60}\\.sor$");

    private Integer id;

    private String name;

    // Defaults to false, which getType reports as RULEONLY.
    private boolean analystAccessible;

    @JsonProperty("status")
    private LookupListState state;

    private Integer experationDays;

    @JsonProperty("refreshTimestamp")
    private Date refreshDate;

    @JsonProperty("columns")
    public List<LookupListColumnType> getColumnTypes(){

        List<LookupListColumnType> columns = new ArrayList<>();
        for (LookupListColumn c : this.columns){
            LookupListColumnType t = new LookupListColumnType(c);
            columns.add(t);
        }
        return columns;
    }

    private static final long serialVersionUID = 4312995704147269906L;

}
