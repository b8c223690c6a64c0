/*
 * Liquibase custom change that describes the columns of a delimited enum data file for
 * AbstractCustomLoad and, on Oracle, adds a sequence-generated ENUM_ID. setColumnConfig turns the
 * header row into one LoadDataColumnConfig per column, typed from the string fields, and
 * getColumnConfig later finds those configs by position or name. The type fields default to
 * "numeric" or "string" and can be replaced through their setters before setColumnConfig runs.
 * addGeneratedFields works on a column list passed to it and appends the key column only when that
 * list lacks one.
 */
package com.ralnoro.finance.fraud.dbms.custom;

import java.util.List;

import liquibase.change.ColumnConfig;
import liquibase.change.core.LoadDataColumnConfig;
import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.exception.SetupException;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.DatabaseFunction;

public class EnumLoader  extends AbstractCustomLoad implements CustomSqlChange
{
  /**
   * Liquibase type names given to the column whose header matches each field; ENUM_ID and
   * ENUM_SORT_ORDER default to numeric, all others to string.
   */
  private String enumId = "numeric";
  private String enumSegment = "string";
  private String enumSegmentVariable = "string";
  private String enumSegmentCode = "string";
  private String enumSegmentDesc = "string";
  private String enumParentVariable = "string";
  private String enumParentCode = "string";
  private String enumSortOrder = "numeric";
  private String enumLocale = "string";
  private String enumStatusInd = "string";
  private String enumInternalUseInd = "string";
  private String createUser = "string";

  /**
   * Checks each config in list order against three keys: index, then header, then name, with both
   * text matches ignoring case. The first config matching any key wins, so a config early in the
   * list that matches by name is returned before a later one that matches by index. Returns null
   * when nothing matches, e.g. an index past the header count together with an unknown header.
   */
  @Override
  protected LoadDataColumnConfig getColumnConfig(int index, String header) {
    for (LoadDataColumnConfig config : getColumns())
    {      
      if ((config.getIndex() != null) && (config.getIndex().equals(index))) {
        return config;
      }
      if ((config.getHeader() != null) && (config.getHeader().equalsIgnoreCase(header))) {
        return config;
      }
      if ((config.getName() != null) && (config.getName().equalsIgnoreCase(header))) {
        return config;
      }
    }
    return null;
  }  
  
  /**
   * Builds one config per header, with its position as index and the header text as name; the
   * header is upper-cased, so "enum_id" and "ENUM_ID" both get getEnumId(). Headers outside the
   * switch get no type.
   */
  @Override
  protected void setColumnConfig(String[] headers){
    for (int i=0;i < headers.length;i++) {
      LoadDataColumnConfig ldcc = new LoadDataColumnConfig();
      ldcc.setIndex(i);
      ldcc.setName(headers[i]);
      switch(headers[i].toUpperCase()) {
        case "ENUM_ID": ldcc.setType(getEnumId()); break;
        case "ENUM_SEGMENT": ldcc.setType(getEnumSegment()); break;
        case "ENUM_SEGMENT_VARIABLE": ldcc.setType(getEnumSegmentVariable()); break;
        case "ENUM_SEGMENT_CODE": ldcc.setType(getEnumSegmentCode()); break;
        case "ENUM_SEGMENT_DESC": ldcc.setType(getEnumSegmentDesc()); break;
        case "ENUM_PARENT_VARIABLE": ldcc.setType(getEnumParentVariable()); break;
        case "ENUM_PARENT_CODE": ldcc.setType(getEnumParentCode()); break;
        case "ENUM_SORT_ORDER": ldcc.setType(getEnumSortOrder()); break;
        case "ENUM_LOCALE": ldcc.setType(getEnumLocale()); break;
        case "ENUM_STATUS_IND": ldcc.setType(getEnumStatusInd()); break;
        case "ENUM_INTERNAL_USE_IND": ldcc.setType(getEnumInternalUseInd()); break;
        case "CREATE_USER": ldcc.setType(getCreateUser()); break;
        default:break;
      }
      // add(i, …) inserts at position i, so each config sits at the list index equal to its column
      // number, and any entries already at or after i shift right.
      getColumns().add(i,ldcc);
    }
  }
  
  /**
   * Appends a column named ENUM_ID whose value is computed as enum_seq.nextVal only when the list
   * has no ENUM_ID and the product name is "oracle" in any case. Example: [ENUM_SEGMENT,
   * ENUM_SEGMENT_CODE] on Oracle becomes [ENUM_SEGMENT, ENUM_SEGMENT_CODE, ENUM_ID]; on another
   * database, or with ENUM_ID already present, the list comes back unchanged. The list passed in
   * is itself modified and returned.
   */
  @Override
  public List<ColumnConfig>addGeneratedFields(Database database, List<ColumnConfig> columns){
    if(!containsColumns(columns) && (database.getDatabaseProductName().equalsIgnoreCase("oracle"))){
      ColumnConfig valueConfig = new ColumnConfig();
      valueConfig.setName("ENUM_ID");
      DatabaseFunction function = new DatabaseFunction("enum_seq.nextVal");
      valueConfig.setValueComputed(function);
      columns.add(valueConfig);
    }
    return columns;
  }
  
  /**
   * Stops at the first column whose name equals ENUM_ID ignoring case.
   */
  private boolean containsColumns(List<ColumnConfig>columns){
    boolean retval = false;
    for(ColumnConfig c:columns){
      if(c.getName().equalsIgnoreCase("ENUM_ID")){
        retval =true;
        break;
      }
    }
    return retval;
  }
  
  /**
   * Required by Liquibase's custom change contract; nothing needs preparing here.
   */
  public void setUp() throws SetupException{
    
  }
  
  /**
   * Hands the accessor Liquibase supplies for reading files to the superclass.
   */
  public void setFileOpener(ResourceAccessor resourceAccessor){
    setResourceAccessor(resourceAccessor);
  }

  /**
   * @return the enumId
   */
  public String getEnumId() {
    return enumId;
  }

  /**
   * @param enumId the enumId to set
   */
  public void setEnumId(String enumId) {
    // Like every type setter here, this affects only configs built by a later setColumnConfig
    // call, because the getter is read as each header is processed.
    this.enumId = enumId;
  }

  /**
   * @return the enumSegment
   */
  public String getEnumSegment() {
    return enumSegment;
  }

  /**
   * @param enumSegment the enumSegment to set
   */
  public void setEnumSegment(String enumSegment) {
    this.enumSegment = enumSegment;
  }

  /**
   * @return the enumSegmentVariable
   */
  public String getEnumSegmentVariable() {
    return enumSegmentVariable;
  }

  /**
   * @param enumSegmentVariable the enumSegmentVariable to set
   */
  public void setEnumSegmentVariable(String enumSegmentVariable) {
    this.enumSegmentVariable = enumSegmentVariable;
  }

  /**
   * @return the enumSegmentCode
   */
  public String getEnumSegmentCode() {
    return enumSegmentCode;
  }

  /**
   * @param enumSegmentCode the enumSegmentCode to set
   */
  public void setEnumSegmentCode(String enumSegmentCode) {
    this.enumSegmentCode = enumSegmentCode;
  }

  /**
   * @return the enumSegmentDesc
   */
  public String getEnumSegmentDesc() {
    return enumSegmentDesc;
  }

  /**
   * @param enumSegmentDesc the enumSegmentDesc to set
   */
  public void setEnumSegmentDesc(String enumSegmentDesc) {
    this.enumSegmentDesc = enumSegmentDesc;
  }

  /**
   * @return the enumParentVariable
   */
  public String getEnumParentVariable() {
    return enumParentVariable;
  }

  /**
   * @param enumParentVariable the enumParentVariable to set
   */
  public void setEnumParentVariable(String enumParentVariable) {
    this.enumParentVariable = enumParentVariable;
  }

  /**
   * @return the enumParentCode
   */
  public String getEnumParentCode() {
    return enumParentCode;
  }

  /**
   * @param enumParentCode the enumParentCode to set
   */
  public void setEnumParentCode(String enumParentCode) {
    this.enumParentCode = enumParentCode;
  }

  /**
   * @return the enumSortOrder
   */
  public String getEnumSortOrder() {
    return enumSortOrder;
  }

  /**
   * @param enumSortOrder the enumSortOrder to set
   */
  public void setEnumSortOrder(String enumSortOrder) {
    this.enumSortOrder = enumSortOrder;
  }

  /**
   * @return the enumLocale
   */
  public String getEnumLocale() {
    return enumLocale;
  }

  /**
   * @param enumLocale the enumLocale to set
   */
  public void setEnumLocale(String enumLocale) {
    this.enumLocale = enumLocale;
  }

  /**
   * @return the enumStatusInd
   */
  public String getEnumStatusInd() {
    return enumStatusInd;
  }

  /**
   * @param enumStatusInd the enumStatusInd to set
   */
  public void setEnumStatusInd(String enumStatusInd) {
    this.enumStatusInd = enumStatusInd;
  }

  /**
   * @return the enumInternalUseInd
   */
  public String getEnumInternalUseInd() {
    return enumInternalUseInd;
  }

  /**
   * @param enumInternalUseInd the enumInternalUseInd to set
   */
  public void setEnumInternalUseInd(String enumInternalUseInd) {
    this.enumInternalUseInd = enumInternalUseInd;
  }

  /**
   * @return the createUser
   */
  public String getCreateUser() {
    return createUser;
  }

  /**
   * @param createUser the createUser to set
   */
  public void setCreateUser(String createUser) {
    this.createUser = createUser;
  }
}
