package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.List;

/**
 * OSE Lookup (a.k.a  Lookup Lists; LL).
 *
 */
public interface LookupList {
    /**
     * "@" is used both with contains and as a replaceAll pattern. It is a regex literal, but a
     * regex metacharacter put here would change what replaceAll removes.
     */
    static final String DATA_INDICATOR = "@"; // data (non-key) columns are prefixed with this char
    static final String STRING_INDICATOR = "$"; // cols beginning with this char are strings
    static final String NUMERIC_INDICATOR = "#"; // cols beginning with this char are numbers
    /**
     * These are character classes for String.replaceAll. Any listed char is removed wherever it
     * occurs in the column string, not only as a prefix.
     */
    static final String ALL_INDICATORS_REGEX = "[@\\$#]"; 
    static final String TYPE_INDICATORS_REGEX = "[$#]"; 
    
    public List getContents();
    public void setContents(List contents);
    public String getDesc();
    public void setDesc(String desc);
    public String getEngine();
    public void setEngine(String engine);
    public String getInds();
    public void setInds(String inds);
    public String getName();
    public void setName(String name);
    public String getSasLocation();
    public void setSasLocation(String sasLocation);
    public String getWebLocation();
    public void setWebLocation(String webLocation);
    public String getLoaderLocation();
    public void setLoaderLocation(String loaderLocation);
    
    public String getUserName();
    public void setUserName(String userName);
     
    public Long getRefreshDateUtcMillis();
    public void setRefreshDateUtcMillis(Long refreshDateUtcMillis);
    public Integer getFirstRow();
    public void setFirstRow(Integer firstRow);
    
    // Key columns (no '@' prefix), type stripped.
    public String getUntypedKeyColumns();
 
    // Data columns, '@' prefix and type stripped.
    public String getUntypedDataColumns();
    // All columns are returned, type stripped.
    public String getUntypedColumns();
    // No column types are returned (including string/numeric type indicators and data identifiers).
    public String getNakedColumns();
    // The original declaration, sanitized of leading/trailing white space.
    public String getTypedColumns();
    public void setTypedColumns(String columns);

    
    // Key columns (no '@' prefix), string/numeric type indicators are kept.
    public String getTypedKeyColumns();
     // Data columns with their '@' prefix stripped, string/numeric type indicators are kept.
   public String getTypedDataColumns();
   
    public Integer getTotalRows();
    public void setTotalRows(Integer totalRows);
    
    public Integer getId();
    public void setId(Integer id);
    
    public Integer getLstupdtNbr();
    public void setLstupdtNbr(Integer lstupdtNbr);
    
    public List getRules();
    public void setRules(List rules);
    
   
    public Integer getRuleCount();
    public void setRuleCount(Integer ruleCount);
    
    public Long getBusinessUnitId();
    public void setBusinessUnitId(Long businessUnitId);
    public String getBusinessUnitName();
    public void setBusinessUnitName(String businessUnitName);
    
}
