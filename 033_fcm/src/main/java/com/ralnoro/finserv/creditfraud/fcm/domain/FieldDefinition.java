/*
 * Holds the settings of one field definition, mostly as independent getter and setter pairs, so it
 * can be filled from storage and serialized. The constructor puts every field in a known state:
 * ids at -99, versions at -1, strings empty and flags false. The only derived state is the pair of
 * data-populate variables, which have no setters and are set by parsing the value passed to
 * setDataPopAttrValue.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;

/**
 * POJO class FieldDefinition.
 */
public class FieldDefinition implements Serializable
{
   /**
    * Fixed so serialized instances stay readable while the field layout stays compatible; changing
    * it makes earlier serialized forms fail to deserialize.
    */
   private static final long serialVersionUID = -3053643952248768390L;

   /**
    * Starts at -99 from the constructor rather than Java's default of 0.
    */
   private long _id;
   private long _segmentId;
   private String _name;
   private String _desc;
   private String _label;
   private String _xmlName;
   private String _maskingType;
   private String _labelDesc;
   private String _compTypeDesc;
   private boolean _dataPopEnabled;
   private String _dataPopAttrValue;
   private String _dataPopParentVariable;
   private String _dataPopVariable;
   private boolean _permanentSelected;
   private boolean _allTabEnabled;
   private String _alignment;
   private String _dataType;
   private boolean _selected;
   private int _order;
   private int _version;
   private String _lastUpdateUser;

   /**
    * These grid, account type and activity fields get the same defaults as those above: -99 for
    * ids, -1 for the version and empty strings.
    */
   private long _gridTemplateId;
   private long _accountTypeId;
   private long _transActivityId;
   private int _gridConfigVersion;
   private String _gridConfigLastUpdateUser;
   private String _transActivityAcronym;
   
   /**
    * Strings start empty rather than null, so getters can be used with String methods without a
    * null check unless a setter was given null.
    */
   public FieldDefinition()
   {
      // Default constructor
      _id = -99;
      _segmentId = -99;
      _name = "";
      _desc = "";
      _label = "";
      _xmlName = "";
      _maskingType = "";
      _labelDesc = "";
      _compTypeDesc = "";
      _dataPopEnabled = false;
      _dataPopAttrValue = "";
      _dataPopParentVariable ="";
      _dataPopVariable = "";
      _permanentSelected = false;
      _allTabEnabled = false;
      _alignment = "";
      _dataType = "";
      _selected = false;
      _order = 0;
      _version = -1;
      _lastUpdateUser = "";

      _gridTemplateId = -99;
      _accountTypeId = -99;      
      _transActivityId = -99;
      _gridConfigVersion = -1;
      _gridConfigLastUpdateUser = "";
      _transActivityAcronym = "";
   }

   public long getId()
   {
      return _id;
   }
   
   public void setId(long id)
   {
      _id = id;
   }

   public long getSegmentId()
   {
      return _segmentId;
   }
   
   public void setSegmentId(long segmentId)
   {
      _segmentId = segmentId;
   }
   
   public String getName()
   {
      return _name;
   }
   
   public void setName(String fieldName)
   {
      _name = fieldName;
   }
   
   public String getDesc()
   {
      return _desc;
   }
   
   public void setDesc(String fieldDesc)
   {
      _desc = fieldDesc;
   }
   
   public String getLabel()
   {
      return _label;
   }
   
   public void setLabel(String fieldLabel)
   {
      _label = fieldLabel;
   }

   public String getLabelDesc()
   {
      return _labelDesc;
   }
   
   public void setLabelDesc(String fieldLabelDesc)
   {
      _labelDesc = fieldLabelDesc;
   }

   public String getCompTypeDesc()
   {
      return _compTypeDesc;
   }
   
   public void setCompTypeDesc(String compTypeDesc)
   {
      _compTypeDesc = compTypeDesc;
   }

   public boolean isDataPopEnabled()
   {
      return _dataPopEnabled;
   }
   
   public void setDataPopEnabled(boolean dataPopEnabled)
   {
      _dataPopEnabled = dataPopEnabled;
   }

   public String getDataPopAttrValue()
   {
      return _dataPopAttrValue;
   }
   
   /**
    * Stores the raw value and derives both data-populate variables from it. With exactly two
    * comma-separated parts, the first becomes the parent and the second the variable: " acct , bal
    * " gives parent "acct" and variable "bal". Otherwise the variable is the whole trimmed value
    * and the parent keeps its earlier value, empty by default: "a,b,c" gives variable "a,b,c". A
    * null argument throws NullPointerException at trim.
    */
   public void setDataPopAttrValue(String dataPopAttrValue)
   {
      _dataPopAttrValue = dataPopAttrValue;
      // Set before splitting so the one-part and many-part cases need no else branch.
      _dataPopVariable = dataPopAttrValue.trim();
      String[] vars = StringUtil.split(dataPopAttrValue, ',');
      // Only exactly two parts sets a parent; one part, or three or more, falls back to the value
      // set above.
      if(vars.length == 2)
      {
         _dataPopParentVariable = vars[0].trim();
         _dataPopVariable = vars[1].trim();
      }
   }

   public boolean isPermanentSelected()
   {
      return _permanentSelected;
   }
   
   public void setPermanentSelected(boolean permanentSelected)
   {
      _permanentSelected = permanentSelected;
   }

   public boolean isAllTabEnabled()
   {
      return _allTabEnabled;
   }
   
   public void setAllTabEnabled(boolean allTabEnabled)
   {
      _allTabEnabled = allTabEnabled;
   }

   public String getAlignment()
   {
      return _alignment;
   }
   
   public void setAlignment(String alignment)
   {
      _alignment = alignment;
   }

   public String getDataType()
   {
      return _dataType;
   }
   
   public void setDataType(String dataType)
   {
      _dataType = dataType;
   }
   
   public int getOrder()
   {
      return _order;
   }

   public void setOrder(int order)
   {
      _order = order;
   }
   
   public boolean isSelected()
   {
      return _selected;
   }
   
   public void setSelected(boolean selected)
   {
      _selected = selected;
   }

   public int getVersion()
   {
      return _version;
   }
   
   public void setVersion(int version)
   {
      _version = version;
   }

   public String getLastUpdateUser()
   {
      return _lastUpdateUser;
   }
   
   public void setLastUpdateUser(String lastUpdateUser)
   {
      _lastUpdateUser = lastUpdateUser;
   }

   public long getGridTemplateId()
   {
      return _gridTemplateId;
   }
   
   public void setGridTemplateId(long gridTemplateId)
   {
      _gridTemplateId = gridTemplateId;
   }

   public long getAccountTypeId()
   {
      return _accountTypeId;
   }
   
   public void setAccountTypeId(long accountTypeId)
   {
      _accountTypeId = accountTypeId;
   }

   public long getTransActivityId()
   {
      return _transActivityId;
   }
   
   public void setTransActivityId(long transActivityId)
   {
      _transActivityId = transActivityId;
   }
   
   public int getGridConfigVersion()
   {
      return _gridConfigVersion;
   }

   public void setGridConfigVersion(int gridConfigVersion)
   {
      _gridConfigVersion = gridConfigVersion;
   }

   public String getGridConfigLastUpdateUser()
   {
      return _gridConfigLastUpdateUser;
   }
   
   public void setGridConfigLastUpdateUser(String gridConfigLastUpdateUser)
   {
      _gridConfigLastUpdateUser = gridConfigLastUpdateUser;
   }

   public String getTransActivityAcronym()
   {
      return _transActivityAcronym;
   }
   
   public void setTransActivityAcronym(String transActivityAcronym)
   {
      _transActivityAcronym = transActivityAcronym;
   }

   /**
    * @return  The data populate variable name.
    */
   public String getDataPopVariable()
   {
      // Changed only through setDataPopAttrValue; empty until that is called.
      return _dataPopVariable;
   }
   
   /**
    * @return  The data populate parent variable name.
    */
   public String getDataPopParentVariable()
   {
      // Empty unless a two-part value has been passed to setDataPopAttrValue; a later one-part
      // value does not clear it.
      return _dataPopParentVariable;
   }
   public String getXmlName() {
      return _xmlName;
   }
   public void setXmlName(String xmlName) {
      this._xmlName = xmlName;
   }
   public String getMaskingType() {
      return _maskingType;
   }
   public void setMaskingType(String maskingType) {
      this._maskingType = maskingType;
   }
   
}
