/*
 * Liquibase custom change that describes the columns of a delimited list-of-values data file for
 * AbstractCustomLoad, using LOV_ headers. setColumnConfig maps header names to the type strings
 * held in the fields, getColumnConfig looks the resulting configs up again, and addGeneratedFields
 * appends a LOV_ID filled from lov_seq.nextVal on Oracle when the columns have none. Type setters
 * take effect only if called before setColumnConfig.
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

public class LovLoader extends AbstractCustomLoad implements CustomSqlChange{

  /**
   * Type names per header; LOV_ID and LOV_SORT_ORDER default to numeric, the rest to string.
   */
  private String lovId = "numeric";
  private String lovCode = "string";
  private String lovType = "string";
  private String lovSortOrder = "numeric";
  private String lovLocale = "string";
  private String lovStatusInd	= "string";
  private String lovInternalUseInd = "string";
  private String createUser = "string";
  
  /**
   * Returns the first config in list order that matches the index, the header or the name (texts
   * compared ignoring case), or null if none does; an early config matching only by name beats a
   * later one matching by index.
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
   * @return the lovId
   */
  public String getLovId() {
    return lovId;
  }

  /**
   * @param lovId the lovId to set
   */
  public void setLovId(String lovId) {
    this.lovId = lovId;
  }

  /**
   * @return the lovType
   */
  public String getLovType() {
    return lovType;
  }

  /**
   * @param lovType the lovType to set
   */
  public void setLovType(String lovType) {
    this.lovType = lovType;
  }

  /**
   * @return the lovCode
   */
  public String getLovCode() {
    return lovCode;
  }

  /**
   * @param lovCode the lovCode to set
   */
  public void setLovCode(String lovCode) {
    this.lovCode = lovCode;
  }

  /**
   * @return the lovSortOrder
   */
  public String getLovSortOrder() {
    return lovSortOrder;
  }

  /**
   * @param lovSortOrder the lovSortOrder to set
   */
  public void setLovSortOrder(String lovSortOrder) {
    this.lovSortOrder = lovSortOrder;
  }

  /**
   * @return the lovLocale
   */
  public String getLovLocale() {
    return lovLocale;
  }

  /**
   * @param lovLocale the lovLocale to set
   */
  public void setLovLocale(String lovLocale) {
    this.lovLocale = lovLocale;
  }

  /**
   * @return the lovStatusInd
   */
  public String getLovStatusInd() {
    return lovStatusInd;
  }

  /**
   * @param lovStatusInd the lovStatusInd to set
   */
  public void setLovStatusInd(String lovStatusInd) {
    this.lovStatusInd = lovStatusInd;
  }

  /**
   * @return the lovInternalUseInd
   */
  public String getLovInternalUseInd() {
    return lovInternalUseInd;
  }

  /**
   * @param lovInternalUseInd the lovInternalUseInd to set
   */
  public void setLovInternalUseInd(String lovInternalUseInd) {
    this.lovInternalUseInd = lovInternalUseInd;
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

  /**
   * One config per header with index i and the header as name; upper-casing the header makes the
   * switch case-insensitive, and unknown headers are left without a type. The getters are read
   * here, so changed types must be set before this runs.
   */
  @Override
  protected void setColumnConfig(String[] headers) {
    for (int i=0;i < headers.length;i++) {
      LoadDataColumnConfig ldcc = new LoadDataColumnConfig();
      ldcc.setIndex(i);
      ldcc.setName(headers[i]);
      switch(headers[i].toUpperCase()) {
        case "LOV_ID": ldcc.setType(getLovId()); break;
        case "LOV_TYPE": ldcc.setType(getLovType()); break;
        case "LOV_CODE": ldcc.setType(getLovCode()); break;
        case "LOV_SORT_ORDER": ldcc.setType(getLovSortOrder()); break;
        case "LOV_LOCALE": ldcc.setType(getLovLocale()); break;
        case "LOV_STATUS_IND": ldcc.setType(getLovStatusInd()); break;
        case "LOV_INTERNAL_USE_IND": ldcc.setType(getLovInternalUseInd()); break;
        case "CREATE_USER": ldcc.setType(getCreateUser()); break;
        default:break;
      }
      // Inserts at position i so list positions line up with column numbers, shifting any existing
      // entries from i onward.
      getColumns().add(i,ldcc);
    }
  }

  /**
   * Example: with product name "Oracle" and a column list without LOV_ID, a LOV_ID column computed
   * as lov_seq.nextVal is appended; a list that already names LOV_ID, or any other database, is
   * returned as it came in. The same list instance is changed and returned.
   */
  @Override
  public List<ColumnConfig> addGeneratedFields(Database database, List<ColumnConfig> columns) {
    if(!containsColumns(columns) && (database.getDatabaseProductName().equalsIgnoreCase("oracle"))){
      ColumnConfig valueConfig = new ColumnConfig();
      valueConfig.setName("LOV_ID");
      DatabaseFunction function = new DatabaseFunction("lov_seq.nextVal");
      valueConfig.setValueComputed(function);
      columns.add(valueConfig);
    }
    return columns;
  }

  /**
   * True as soon as a column name equals LOV_ID ignoring case.
   */
  private boolean containsColumns(List<ColumnConfig> columns) {
    boolean retval = false;
    for(ColumnConfig c:columns){
      if(c.getName().equalsIgnoreCase("LOV_ID")){
        retval =true;
        break;
      }
    }
    return retval;
  }

  /**
   * Nothing to prepare; present because the custom change contract requires it.
   */
  public void setUp() throws SetupException {
    
  }

  /**
   * Passes Liquibase's file accessor on to the superclass.
   */
  public void setFileOpener(ResourceAccessor resourceAccessor) {
    setResourceAccessor(resourceAccessor);
  }

  
}
