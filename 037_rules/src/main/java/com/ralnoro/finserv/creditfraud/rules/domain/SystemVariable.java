/*
 * Holds the metadata for one segment field: layout (name, length, start position, type), SAS
 * format and informat, use counts, audit stamps, business unit, and the attached rules and
 * components. Static helpers decide whether a type string is numeric or character and choose a SAS
 * display format. Numeric formats come from a process-wide map built once, on first need, from
 * properties read through the rules service found in the app registry. Several getters turn null
 * into "" or fall back to the create values, and instances sort by field name.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SystemVariable implements ListableVariable, Comparable<SystemVariable>
{
	private int segmentFieldId;
	private String fieldName ;
	private String fieldBusinessName ;
	private String desc;
	private String useCounts ;
	private String typeInfo ;
	private String sasInformat;
	private String sasFormat;
	private int prodUseCount;
	private int testUseCount;
	private int codeUseCount;
	private int fieldLength ;
	private String variableType ;
	private String segmentAcronym ;
	private int segmentId ;
	private String segmentDesc ;
	private String segmentIdVersion ;
	private int fieldStartingPos ;

	private String fieldMetadataVintage;

	private boolean exposedForReporting;
	private String  exposedForModeling;

	private int lstUpdtNbr;
	private Date lstUpdtTimestamp ;
	private String lstUpdtUser ;
	private Date createTimestamp ;
	private Long businessUnitId;
	private String businessUnitName;
	private String segmentMultiOrgLabel;
	private String createUser ;
	/**
	 * Raw list that starts empty. setRules can replace it with null, and getRules copes with that.
	 */
	private List rules = new ArrayList();
	/**
	 * Returned as stored, so after setComponents(null) getComponents returns null.
	 */
	private List<Component> components = new ArrayList<Component>();

	/**
	 * Assigned only inside getDisplayFormats, when the format map is first built.
	 */
	private static RulesService _rulesService;
	/**
	 * Keys are the lower-case numeric type names, matching variableType.toLowerCase() in
	 * getSasDisplayFormat. No "character" key exists, because the character path never looks a
	 * format up.
	 */
	private static Map <String, String> SAS_DISPLAY_FORMATS;


	/**
	 * Builds the map only while the field is null, under the class lock. Later calls return the
	 * same instance.
	 */
	public static synchronized Map getDisplayFormats()
	{
      if (SAS_DISPLAY_FORMATS == null)
      {
    	  _rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");

		  // The map is assigned before any put. If a property read throws, the entries already
		  // added stay, the rest are missing, and the map is never rebuilt. getSasDisplayFormat
		  // then uses BEST. for the missing types.
		  SAS_DISPLAY_FORMATS = new LinkedHashMap();

		  try
		  {
			  SAS_DISPLAY_FORMATS.put("currency", _rulesService.getProperty("saspgm.currency.format"));
			  SAS_DISPLAY_FORMATS.put("date", _rulesService.getProperty("saspgm.date.format"));
			  SAS_DISPLAY_FORMATS.put("datetime", _rulesService.getProperty("saspgm.date.time.format"));
			  SAS_DISPLAY_FORMATS.put("numeric", _rulesService.getProperty("saspgm.numeric.format"));
			  SAS_DISPLAY_FORMATS.put("time", _rulesService.getProperty("saspgm.time.format"));
		  }
		  catch (Throwable th)
		  {
			  System.out.println("Excepttion reading FCM_PROPERTY: " + th.getMessage());
			  th.printStackTrace();
		  }
      }
      return SAS_DISPLAY_FORMATS;
	}

	/**
	 * fieldName and name go through getters, so they show "" or the business name. Every other
	 * value prints raw and may be "null". components prints through the List's own toString.
	 */
	public String toString()
	{
		return "segmentFieldId=" + segmentFieldId +
	           ", fieldBusinessName=" + this.fieldBusinessName +
	           ", desc=" + desc +
	           ", useCounts=" + this.useCounts +
	           ", typeInfo=" + this.typeInfo +
	           ", sasInformat=" + this.sasInformat +
	           ", sasFormat=" + this.sasFormat +
	           ", prodUseCount=" + this.prodUseCount +
	           ", testUseCount=" + this.testUseCount +
	           ", codeUseCount=" + this.codeUseCount +
			   ", fieldName=" + getFieldName() +
	           ", fieldLength=" + fieldLength +
	           ", variableType=" + variableType +
			   ", name=" + getName() +
			   ", businessUnit=" + this.businessUnitId + "-" + this.businessUnitName +
	           ", segmentAcronym=" + this.segmentAcronym +
	           ", segmentId=" + this.segmentId +
	           ", segmentDesc=" + this.segmentDesc +
	           ", segmentIdVersion=" + this.segmentIdVersion +
	           ", lstUpdtNbr=" + this.lstUpdtNbr +
	           ", fieldStartingPos=" + this.fieldStartingPos +
	           ", lstUpdtTimestamp=" +  this.lstUpdtTimestamp +
	           ", lstUpdtUser=" + this.lstUpdtUser +
	           ", createTimestamp=" + this.createTimestamp +
	           ", createUser=" + this.createUser +
			   ", rules.size()=" + rules.size() +
               ", components=" + components;
	}




	/**
	 * Gives "" rather than null. getFieldName, getSegmentDesc and getCreateUser do the same.
	 */
	public java.lang.String getDesc()
	{
		return desc==null ? "" : desc;
	}

	public void setDesc(java.lang.String desc)
	{
		this.desc = desc;
	}



	public int getFieldLength()
	{
		return fieldLength;
	}

	public void setFieldLength(int fieldLength)
	{
		this.fieldLength = fieldLength;
	}

	public String getVariableType()
	{
		return variableType;
	}

	public void setVariableType(String variableType)
	{
		this.variableType = variableType;
	}

	public java.lang.String getFieldName()
	{
		return fieldName == null ? "" : fieldName;
	}

	public void setFieldName(java.lang.String fieldName)
	{
		this.fieldName = fieldName;
	}

	public java.lang.String getFieldBusinessName()
	{
		return fieldBusinessName;
	}

	public void setFieldBusinessName(java.lang.String fieldBusinessName)
	{
		this.fieldBusinessName = fieldBusinessName;
	}

	public int getSegmentFieldId()
	{
		return segmentFieldId;
	}

	public void setSegmentFieldId(int id)
	{
		this.segmentFieldId = id;
	}

	public int getProdUseCount()
	{
		return prodUseCount;
	}

	public void setProdUseCount(int prodUseCount)
	{
		this.prodUseCount = prodUseCount;
	}

	public int getCodeUseCount()
	{
		return codeUseCount;
	}

	public void setCodeUseCount(int codeUseCount)
	{
		this.codeUseCount = codeUseCount;
	}

	public java.lang.String getSegmentAcronym()
	{
		// Trimmed so getName tests the acronym's prefix without leading blanks.
		return segmentAcronym == null ? "" : segmentAcronym.trim();
	}

	public void setSegmentAcronym(java.lang.String segmentAcronym)
	{
		this.segmentAcronym = segmentAcronym;
	}

	public int getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(int segmentId)
	{
		this.segmentId = segmentId;
	}

	public java.lang.String getSegmentDesc()
	{
		return (segmentDesc == null) ? "" : segmentDesc;
	}

	public void setSegmentDesc(java.lang.String segmentDesc)
	{
		this.segmentDesc = segmentDesc;
	}

	public java.lang.String getSegmentIdVersion()
	{
		return segmentIdVersion;
	}

	public void setSegmentIdVersion(java.lang.String segmentIdVersion)
	{
		this.segmentIdVersion = segmentIdVersion;
	}

	public int getTestUseCount()
	{
		return testUseCount;
	}

	public void setTestUseCount(int testUseCount)
	{
		this.testUseCount = testUseCount;
	}

	public boolean isExposedForReporting()
	{
		return exposedForReporting;
	}

	public void setExposedForReporting(boolean exposedForReporting)
	{
		this.exposedForReporting = exposedForReporting ;
	}


	public List getRules()
	{
		// A null field yields a fresh empty list on each call, so anything added to that list is
		// not kept.
		return rules == null ? new ArrayList() : rules;
	}

	public void setRules(List rules)
	{
		this.rules = rules;
	}

    public List<Component> getComponents()
    {
        return components;
    }

    public void setComponents(List<Component> components)
    {
        this.components = components;
    }

	public java.util.Date getCreateTimestamp()
	{
		return createTimestamp;
	}

	public long getCreateTimestampUtcMillis()
	{
		return DateRanger.getUtcMillis(createTimestamp);
	}

	public void setCreateTimestamp(java.util.Date createTimestamp)
	{
		this.createTimestamp = createTimestamp;
	}

	public java.lang.String getCreateUser()
	{
		return (createUser == null) ? "" : createUser;
	}

	public void setCreateUser(java.lang.String createUser)
	{
		this.createUser = createUser;
	}

	public int getLstUpdtNbr()
	{
		return lstUpdtNbr;
	}

	public void setLstUpdtNbr(int lstUpdtNbr)
	{
		this.lstUpdtNbr = lstUpdtNbr;
	}

	public java.util.Date getLstUpdtTimestamp()
	{
		// Falls back to the create timestamp, which is still null if neither was set.
		// getLstUpdtTimestampUtcMillis hands that same value to DateRanger.
		return (lstUpdtTimestamp == null) ? getCreateTimestamp() : lstUpdtTimestamp;
	}

	public long getLstUpdtTimestampUtcMillis()
	{
		return DateRanger.getUtcMillis(getLstUpdtTimestamp());
	}

	public void setLstUpdtTimestamp(java.util.Date lstUpdtTimestamp)
	{
		this.lstUpdtTimestamp = lstUpdtTimestamp;
	}

	public java.lang.String getLstUpdtUser()
	{
		// Falls back to getCreateUser, so the result is never null, only possibly "".
		return (lstUpdtUser == null) ? getCreateUser() : lstUpdtUser;
	}

	public void setLstUpdtUser(java.lang.String lstUpdtUser)
	{
		this.lstUpdtUser = lstUpdtUser;
	}

	public java.lang.String getTypeInfo()
	{
		return typeInfo;
	}

	public void setTypeInfo(java.lang.String typeInfo)
	{
		this.typeInfo = typeInfo;
	}

	public int getFieldStartingPos()
	{
		return fieldStartingPos;
	}

	public void setFieldStartingPos(int fieldStartingPos)
	{
		this.fieldStartingPos = fieldStartingPos;
	}

	public java.lang.String getSasFormat()
	{
		return sasFormat;
	}

	public void setSasFormat(java.lang.String sasFormat)
	{
		this.sasFormat = sasFormat;
	}

	/**
	 * Instance getters that return the static format-type constants declared just below.
	 */
	public String getFORMAT_TYPE_DATE() { return FORMAT_TYPE_DATE; }
	public String getFORMAT_TYPE_DATETIME() { return FORMAT_TYPE_DATETIME; }
	public String getFORMAT_TYPE_CURRENCY() { return FORMAT_TYPE_CURRENCY; }
	public String getFORMAT_TYPE_NONE() { return FORMAT_TYPE_NONE; }
	public String getFORMAT_TYPE_TIME() { return FORMAT_TYPE_TIME; }
	public String getFORMAT_TYPE_NUMERIC() { return FORMAT_TYPE_NUMERIC; }
	public String getFORMAT_TYPE_CHARACTER() { return FORMAT_TYPE_CHARACTER; }

	/**
	 * isNumeric compares against these after trimming and ignoring case, so " date " matches Date.
	 */
	public static final String FORMAT_TYPE_NONE = "None";
	public static final String FORMAT_TYPE_DATE = "Date";
	public static final String FORMAT_TYPE_TIME = "Time";
	public static final String FORMAT_TYPE_DATETIME = "DateTime";
	public static final String FORMAT_TYPE_CURRENCY = "Currency";
	public static final String FORMAT_TYPE_NUMERIC = "Numeric";
	public static final String FORMAT_TYPE_CHARACTER = "Character";

	/**
	 * "Character" gives false, and Numeric, Date, DateTime, Time and Currency give true. Only null
	 * raises an exception to the caller. Any other value, "None" included, prints a stack trace
	 * and counts as numeric. For example, "Varchar" returns true.
	 */
	public static boolean isNumeric(String variableType) throws ServiceException
	{
		if (variableType == null) throw new ServiceException("Request for isNumeric() occurred for null variable type");


		variableType = variableType.trim();
		// Check for all the expected numerics.  Most things are expected to be
		// one of these values.
		//
		// If the variableType is not one of these, print the error and treat it
		// as numeric.

		if (variableType.trim().equalsIgnoreCase(FORMAT_TYPE_CHARACTER)) return false;

		if (variableType.trim().equalsIgnoreCase(FORMAT_TYPE_NUMERIC) ||
			variableType.trim().equalsIgnoreCase(FORMAT_TYPE_DATE) ||
			variableType.trim().equalsIgnoreCase(FORMAT_TYPE_DATETIME) ||
            variableType.trim().equalsIgnoreCase(FORMAT_TYPE_TIME) ||
			variableType.trim().equalsIgnoreCase(FORMAT_TYPE_CURRENCY)) return true;

		// The exception is thrown and caught right here only to print its stack trace. The caller
		// just receives true.
		try
		{
			throw new ServiceException("Request for isNumeric() occurred for unrecognized variableType=" + variableType);
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			return true;
		}
	}

	/**
	 * Uses the variableType field, so an instance whose type was never set throws
	 * ServiceException.
	 */
	public boolean isNumeric() throws ServiceException
	{
	   return isNumeric(this.getVariableType());
    }

	/**
	 * Plain negation, so unrecognized types are not character either.
	 */
	public static boolean isCharacter(String variableType) throws ServiceException
	{
		return !isNumeric(variableType);
	}

	public boolean isCharacter() throws ServiceException
	{
	   return !isNumeric();
    }

	public String getSasDisplayFormat() throws ServiceException
	{
		return getSasDisplayFormat(this.getVariableType(), this.getFieldLength());
	}

	/**
	 * variableType is trimmed before isNumeric checks it, so a null type fails here with
	 * NullPointerException rather than ServiceException. For example, ("Date", 8) looks up "date"
	 * and returns that property if it isn't blank, else "BEST.". ("Character", 20) returns
	 * "$CHAR20.".
	 */
	public static String getSasDisplayFormat(String variableType, int fieldLength) throws ServiceException
	{
		String fmt;
		variableType = variableType.trim();

		if (isNumeric(variableType))
		{
	      // Builds the map on first use.
	      if (SAS_DISPLAY_FORMATS == null) getDisplayFormats();
		  // A numeric-by-default type such as "None" has no key, so the lookup returns null and
		  // the default applies.
		  fmt = SAS_DISPLAY_FORMATS.get(variableType.toLowerCase());
		  if (StringUtil.isEmptyIgnoreSpace(fmt))
		  {
			 fmt = getDefaultSasFormat(false, fieldLength);
		  }
		}
		else
		{
  		  fmt = getDefaultSasFormat(true, fieldLength);
		}
		return fmt;
	}
    
    /**
     * variableTypeObj must be a String, or the cast fails. fieldLengthObj is parsed from its
     * toString(): Long 12 gives "12" and then 12. Text that isn't an integer throws
     * NumberFormatException.
     */
    public static String getSasDisplayFormat(Object variableTypeObj, Object fieldLengthObj) throws ServiceException
    {
        String variableType = (String) variableTypeObj;
    	Integer fieldLength = new Integer(fieldLengthObj.toString());
    	return getSasDisplayFormat(variableType, fieldLength.intValue());
    }


    // We'll default the display format to either:  $char#. or Best. (always)
    //
	// When we retrieve default formats for a given variable/field, though, we want to
	// consistent:  $char#. and Best3. is ok, as is $char#. and Best.
	//   (disallowed combinations are:  Best#. and $<anything>)
	//
	private static String getDefaultSasFormat(boolean isChar, int fieldLength)
   {
	   // Character width comes from fieldLength, so 15 gives "$CHAR15.". Numeric types ignore the
	   // length.
	   if (isChar) return "$CHAR" + fieldLength + ".";
	   return SAS_FORMAT_NUMERIC_DEFAULT;
    }


    /**
     * Numeric default with no width.
     */
    public static final String SAS_FORMAT_NUMERIC_DEFAULT = "BEST.";
    /**
     * Bare prefix. Full character formats add the width and a period.
     */
    public static final String SAS_FORMAT_CHARACTER_DEFAULT = "$CHAR";


	/**
	 * Informat constants. The string informat reuses the bare "$CHAR" prefix with no width.
	 */
	public static final String MSG_API_SAS_FORMAT_INFORMAT_NUMERIC = "RB8.0";
	public static final String MSG_API_SAS_FORMAT_INFORMAT_STRING = SAS_FORMAT_CHARACTER_DEFAULT;

	public java.lang.String getSasInformat()
	{
	    return sasInformat;
    }

	public void setSasInformat(java.lang.String newSasInformat)
	{
	    sasInformat = newSasInformat;
	}

	public java.lang.String getUseCounts()
	{
		return useCounts;
	}

	public void setUseCounts(java.lang.String useCounts)
	{
		this.useCounts = useCounts;
	}

	/**
	 * The test is case-sensitive and uses the trimmed acronym. " VX1" becomes "VX1", which starts
	 * with V, so the business name is returned and may be null. Any other acronym, or "", returns
	 * getFieldName(), which is never null.
	 */
	public String getName()
	{
		if (getSegmentAcronym().startsWith("V") || getSegmentAcronym().startsWith("RUA"))
		{
		   return getFieldBusinessName();
		}
		else
		{
		   return getFieldName();
		}
	}

    public String getFieldMetadataVintage() { return fieldMetadataVintage; }
    public void setFieldMetadataVintage(String vintage) { this.fieldMetadataVintage = vintage; }


    /**
     * Orders by getFieldName() with String.compareTo, which is case-sensitive and treats a null
     * name as "".
     */
    public int compareTo(SystemVariable v) {
    	return compareTo(this, v);
    }

    /**
     * Compares the two arguments only; the instance it is called on plays no part.
     */
    public int compareTo(SystemVariable v1, SystemVariable v2) {
		return v1.getFieldName().compareTo(v2.getFieldName());
		
	}

    public String getExposedForModeling() {
        return exposedForModeling;
    }

    public void setExposedForModeling(String exposedForModeling) {
        this.exposedForModeling = exposedForModeling;
    }

	/**
	 * Any value StringUtil.isEmpty does not treat as empty counts as a candidate. The content of
	 * the value itself is not checked.
	 */
	public boolean getCandidateForModeling()
	{
		if (StringUtil.isEmpty(this.exposedForModeling)) { return false; }
		else                                             { return true;  }
	}

	/**
	 * Fixed at true for every instance of this class.
	 */
	public boolean isSystemVariable()
	{
		return true;
	}



 	public Long getBusinessUnitId()
	{
		return businessUnitId;
	}

	public void setBusinessUnitId(Long businessUnitId)
	{
		this.businessUnitId = businessUnitId;
	}

	public String getBusinessUnitName()
	{
		return businessUnitName;
	}

	public void setBusinessUnitName(String businessUnitName)
	{
		this.businessUnitName = businessUnitName;
	}

	public String getSegmentMultiOrgLabel()
	{
		return segmentMultiOrgLabel;
	}

	public void setSegmentMultiOrgLabel(String segmentMultiOrgLabel)
	{
		this.segmentMultiOrgLabel = segmentMultiOrgLabel;
	}
}
