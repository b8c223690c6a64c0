/*
 * Holds the metadata of one message field: its segment, type, length, usage counts and
 * create/update audit data. Its getters fill gaps: several text getters return "" for null, and
 * the last-update getters fall back to the create values. Static helpers sort variable types into
 * numeric and character and build SAS display format strings. Numeric formats are read from
 * rules-service properties into a shared static map on first use. Instances sort by field name.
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

/**
 * Holds all relevant field information for Decision Services.
 */
public class SystemVariable implements ListableVariable, Comparable<SystemVariable>  {

	private int segmentFieldId;
	private String fieldName;
	private String fieldBusinessName;
	private String desc;
	private String useCounts;
	private String typeInfo;
	private String sasInformat;
	private String sasFormat; 
	private int prodUseCount;
	private int testUseCount;
	private int codeUseCount;
	private int fieldLength;
	private String variableType;
	private String segmentAcronym;
	private int segmentId;
	private String segmentDesc;
	private String segmentIdVersion;
	private Integer fieldStartingPos;
	private String fieldMetadataVintage;
	private boolean exposedForReporting;
	/**
	 * Free text rather than a flag; getCandidateForModeling reduces it to whether it is empty.
	 */
	private String exposedForModeling;
	private int lstUpdtNbr;
	private Date lstUpdtTimestamp;
	private String lstUpdtUser;
	private Date createTimestamp;
	private Long businessUnitId;
	private String businessUnitName;
	private String segmentMultiOrgLabel;
	private String createUser;

	/**
	 * Read through getRules, which replaces null with an empty list; toString reads the field
	 * directly.
	 */
	@SuppressWarnings("rawtypes")
	private List rules = new ArrayList();
	private List<Component> components = new ArrayList();
	private String dataMaskingType;
	/**
	 * Static and assigned only inside getDisplayFormats, so it stays null until that method has
	 * run once.
	 */
	private static RulesService _rulesService;
	/**
	 * Null until getDisplayFormats runs; the keys are the lowercase type names "currency", "date",
	 * "datetime", "numeric" and "time", matching the lowercased lookup in getSasDisplayFormat.
	 */
	private static Map<String,String> SAS_DISPLAY_FORMATS;

	/**
	 * Synchronized on the class so only one caller builds the map. The map is assigned before the
	 * properties are read, so after the first call it is never null and is not rebuilt.
	 */
	public static synchronized Map getDisplayFormats (){
		if (SAS_DISPLAY_FORMATS == null) {
	       _rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
			SAS_DISPLAY_FORMATS = new LinkedHashMap();
			try {
				SAS_DISPLAY_FORMATS.put("currency",_rulesService.getProperty("saspgm.currency.format"));
				SAS_DISPLAY_FORMATS.put("date",_rulesService.getProperty("saspgm.date.format"));
				SAS_DISPLAY_FORMATS.put("datetime",_rulesService.getProperty("saspgm.date.time.format"));
				SAS_DISPLAY_FORMATS.put("numeric",_rulesService.getProperty("saspgm.numeric.format"));
				SAS_DISPLAY_FORMATS.put("time",_rulesService.getProperty("saspgm.time.format"));
			} catch (Throwable th){
				System.out.println("Excepttion reading FCM_PROPERTY: "+th.getMessage());
				th.printStackTrace();
			}
		}
		return SAS_DISPLAY_FORMATS;
	}
	
	@Override
	public String toString () {
		// Uses getFieldName() and getName() for those two entries, so they show derived values (""
		// or the business name), not the raw fields.
		return "segmentFieldId="+segmentFieldId		
		+", fieldBusinessName="+fieldBusinessName
		+", desc="+desc
		+", useCounts="+useCounts
		+", typeInfo="+typeInfo
		+", sasInformat="+sasInformat
		+", sasFormat="+sasFormat
		+", prodUseCount="+prodUseCount
		+", testUseCount="+testUseCount
		+", codeUseCount="+codeUseCount
		+", fieldName="+getFieldName()
		+", fieldLength="+fieldLength
		+", variableType="+variableType
		+", name="+getName() // adjusts based on segment acronym
		+", businessUnit="+businessUnitId+"-"+businessUnitName
		+", segmentAcronym="+segmentAcronym
		+", segmentId="+segmentId
		+", segmentDesc="+segmentDesc
		+", segmentIdVersion="+segmentIdVersion
		+", lstUpdtNbr="+lstUpdtNbr
		+", fieldStartingPos="+fieldStartingPos
		+", lstUpdtTimestamp="+lstUpdtTimestamp
		+", lstUpdtUser="+lstUpdtUser
		+", createTimestamp="+createTimestamp
		+", createUser="+createUser
		+", rules.size()="+rules.size()
		+", components="+components
	;
}

	public String getDataMaskingType() {
		return dataMaskingType;
	}
	public void setDataMaskingType(String dataMaskingType) {
		this.dataMaskingType = dataMaskingType;
	}

	public String getDesc() {
		return (desc==null)?"":desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public int getFieldLength() {
		return fieldLength;
	}
	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}
	public String getVariableType() {
		return variableType;
	}
	public void setVariableType(String variableType) {
		this.variableType = variableType;
	}
	public String getFieldName() {
		return (fieldName==null)?"":fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public String getFieldBusinessName() {
		return fieldBusinessName;
	}
	public void setFieldBusinessName(String fieldBusinessName) {
		this.fieldBusinessName = fieldBusinessName;
	}
	public int getSegmentFieldId() {
		return segmentFieldId;
	}
	public void setSegmentFieldId(int segmentFieldId) {
		this.segmentFieldId = segmentFieldId;
	}
	public int getProdUseCount() {
		return prodUseCount;
	}
	public void setProdUseCount(int prodUseCount) {
		this.prodUseCount = prodUseCount;
	}
	public int getCodeUseCount() {
		return codeUseCount;
	}
	public void setCodeUseCount(int codeUseCount) {
		this.codeUseCount = codeUseCount;
	}
	public String getSegmentAcronym() {
		// Trimmed and null-safe, so getName can call startsWith on it without a null check.
		return (segmentAcronym==null)?"":segmentAcronym.trim();
	}
	public void setSegmentAcronym(String segmentAcronym) {
		this.segmentAcronym = segmentAcronym;
	}
	public int getSegmentId() {
		return segmentId;
	}
	public void setSegmentId(int segmentId) {
		this.segmentId = segmentId;
	}
	public String getSegmentDesc() {
		return (segmentDesc==null)?"":segmentDesc;
	}
	public void setSegmentDesc(String segmentDesc) {
		this.segmentDesc = segmentDesc;
	}
	public String getSegmentIdVersion() {
		return segmentIdVersion;
	}
	public void setSegmentIdVersion(String segmentIdVersion) {
		this.segmentIdVersion = segmentIdVersion;
	}
	
	public int getTestUseCount() {
		return testUseCount;
	}
	public void setTestUseCount(int testUseCount) {
		this.testUseCount = testUseCount;
	}
	public boolean isExposedForReporting() {
		return exposedForReporting;
	}
	public void setExposedForReporting(boolean exposedForReporting) {
		this.exposedForReporting = exposedForReporting;
	}
	public List getRules() {
		// A null field yields a fresh empty list each call, so items added to that returned list
		// are not stored on the object.
		return rules==null?new ArrayList():rules;
	}
	public void setRules(List rules) {
		this.rules = rules;
	}
	
	public List<Component> getComponents() {
		return components;
	}
	public void setComponents(List<Component> components) {
		this.components = components;
	}
	public Date getCreateTimestamp() {
		return createTimestamp;
	}
	/**
	 * Uses the raw create timestamp, unlike getLstUpdtTimestampUtcMillis, which goes through the
	 * fallback getter.
	 */
	public long getCreateTimestampUtcMillis() {
		return DateRanger.getUtcMillis(createTimestamp);
	}
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}
	public String getCreateUser() {
		return (createUser==null)?"":createUser;
	}
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	public int getLstUpdtNbr() {
		return lstUpdtNbr;
	}
	public void setLstUpdtNbr(int lstUpdtNbr) {
		this.lstUpdtNbr = lstUpdtNbr;
	}
	public Date getLstUpdtTimestamp() {
		// An unset update timestamp reports the creation time, so a never-updated variable shows
		// when it was created.
		if (lstUpdtTimestamp==null){
			return getCreateTimestamp();
		}
		return lstUpdtTimestamp;
	}
	public long getLstUpdtTimestampUtcMillis() {
		return DateRanger.getUtcMillis(getLstUpdtTimestamp());
	}
	public void setLstUpdtTimestamp(Date lstUpdtTimestamp) {
		this.lstUpdtTimestamp = lstUpdtTimestamp;
	}
	public String getLstUpdtUser() {
		// Falls back to getCreateUser, so the result is "" rather than null when neither user is
		// set.
		if (lstUpdtUser==null){
			return getCreateUser();
		}
		return lstUpdtUser;
	}
	public void setLstUpdtUser(String lstUpdtUser) {
		this.lstUpdtUser = lstUpdtUser;
	}
	public String getTypeInfo() {
		return typeInfo;
	}
	public void setTypeInfo(String typeInfo) {
		this.typeInfo = typeInfo;
	}

	public Integer getFieldStartingPos() {
		return fieldStartingPos;
	}
	public void setFieldStartingPos(Integer fieldStartingPos) {
		this.fieldStartingPos = fieldStartingPos;
	}
	
	/**
	 * Variable type names; Time, Date, DateTime and Currency are treated as numeric.
	 */
	public static final String 
	  FORMAT_TYPE_NONE = "None"
	, FORMAT_TYPE_DATE = "Date"
	, FORMAT_TYPE_TIME = "Time"
	, FORMAT_TYPE_DATETIME = "DateTime"
	, FORMAT_TYPE_CURRENCY = "Currency"
	, FORMAT_TYPE_NUMERIC = "Numeric"
	, FORMAT_TYPE_CHARACTER = "Character"
	;
	
	/**
	 * Used when no property supplies a numeric display format; numeric defaults ignore the field
	 * length.
	 */
	public static final String SAS_FORMAT_NUMERIC_DEFAULT = "BEST.";
	/**
	 * Combined with the field length and a trailing dot by getDefaultSasFormat, e.g. length 20
	 * gives "$CHAR20.".
	 */
	public static final String SAS_FORMAT_CHARACTER_DEFAULT = "$CHAR";

	public static final String MSG_API_SAS_FORMAT_INFORMAT_NUMERIC = "RB8.0";
	public static final String MSG_API_SAS_FORMAT_INFORMAT_STRING = "$CHAR";

	public String getFORMAT_TYPE_DATE() {
		return FORMAT_TYPE_DATE;
	}
	public String getFORMAT_TYPE_DATETIME() {
		return FORMAT_TYPE_DATETIME;
	}
	public String getFORMAT_TYPE_CURRENCY() {
		return FORMAT_TYPE_CURRENCY;
	}
	public String getFORMAT_TYPE_NONE() {
		return FORMAT_TYPE_NONE;
	}
	public String getFORMAT_TYPE_TIME() {
		return FORMAT_TYPE_TIME;
	}
	public String getFORMAT_TYPE_NUMERIC() {
		return FORMAT_TYPE_NUMERIC;
	}
	public String getFORMAT_TYPE_CHARACTER() {
		return FORMAT_TYPE_CHARACTER;
	}
	

	/**
	 * Matching trims and ignores case. Only "Character" returns false; every other non-null value
	 * returns true. For example, " date " returns true, and "Boolean" prints a stack trace and
	 * also returns true. A null type throws ServiceException.
	 */
	public static boolean isNumeric(String variableType) throws ServiceException{
		if (variableType == null){
			throw new ServiceException("Request for isNumeric() occurred for null variable type");
		}
		variableType = variableType.trim();
		if (variableType.trim().equalsIgnoreCase(FORMAT_TYPE_CHARACTER)){
			return false;
		} else {
			if (!variableType.trim().equalsIgnoreCase(FORMAT_TYPE_NUMERIC)
					&& !variableType.trim().equalsIgnoreCase(FORMAT_TYPE_DATE)
					&& !variableType.trim().equalsIgnoreCase(FORMAT_TYPE_DATETIME)
					&& !variableType.trim().equalsIgnoreCase(FORMAT_TYPE_TIME)
					&& !variableType.trim().equalsIgnoreCase(FORMAT_TYPE_CURRENCY) 
				){
					// unrecognized types are only logged and treated as numeric
					try {
						// Thrown and caught on the spot only to print its stack trace; nothing
						// escapes, and the method goes on to return true.
						throw new ServiceException("Request for isNumeric() occurred for unrecognized variableType="+variableType);
					} catch (Throwable th){
					  th.printStackTrace();
					}
			}
			
			return true;
		}
	}
	public boolean isNumeric() throws ServiceException {
		return isNumeric(this.getVariableType());
	}
	
	/**
	 * The exact negation of isNumeric, so an unrecognized type counts as not character.
	 */
	public static boolean isCharacter(String variableType) throws ServiceException {
		return !isNumeric(variableType);
	}
	public boolean isCharacter() throws ServiceException {
		return !isNumeric();
	}
		
	/**
	 * @return the sas format, inserting logic to format masked values when dataMaskingType is not blank
	 * @throws ServiceException
	 */
	public static String getSasDisplayFormat(String variableType, int fieldLength, String dataMaskingType) throws ServiceException {
		String fmt;
		// Trimmed once here; isNumeric trims again and the lowercase map lookup relies on this
		// trimmed value.
		variableType = variableType.trim();
		// A non-empty masking type takes priority over the variable type, so a masked character
		// field still gets the masking format.
		if (StringUtil.isEmpty(dataMaskingType)){
			if (isNumeric(variableType)){
				// Loads the property-based formats if no earlier call has done so.
				if (SAS_DISPLAY_FORMATS == null){
					getDisplayFormats();
				}
				// The type is lowercased to match the map keys, so "DateTime" finds "datetime". A
				// numeric-classed type with no key, such as "Boolean", gets null and falls to
				// "BEST.".
				fmt = SAS_DISPLAY_FORMATS.get(variableType.toLowerCase());
				if (StringUtil.isEmptyIgnoreSpace(fmt)){
					fmt = getDefaultSasFormat(false,fieldLength);
				}
			} else {					
				fmt = getDefaultSasFormat(true,fieldLength);
			}
		} else {
			// Builds a SAS macro-variable reference from the trimmed masking type and length, e.g.
			// masking " X " with length 9 gives "&RPT_PII_X_FORMAT.9.".
			fmt = "&RPT_PII_"+dataMaskingType.trim()+"_FORMAT."+fieldLength+".";
		}
		return fmt;
	}
	public String getSasDisplayFormat() throws ServiceException{
		return getSasDisplayFormat(getVariableType(),getFieldLength(),getDataMaskingType());
	}
	
	public static String getSasDisplayFormat(SystemVariable var) throws ServiceException{
		return getSasDisplayFormat(var.getVariableType(),var.getFieldLength(),var.getDataMaskingType());
	}
	
	/**
	 * @return the sas format, inserting logic to format masked values when dataMaskingType is not blank
	 * @throws ServiceException
	 */
	public static String getSasDisplayFormat(Object variableTypeObj, Object fieldLengthObj, Object dataMaskingType) throws ServiceException {
		// Takes untyped values, for example from a map. The length is parsed from its toString, so
		// Integer 12 and "12" both work, while non-numeric text throws NumberFormatException. A
		// null masking argument fails at its toString call.
		String variableType = (String)variableTypeObj;
		Integer fieldLength = new Integer(fieldLengthObj.toString());
		return getSasDisplayFormat(variableType, fieldLength.intValue(), dataMaskingType.toString());
	}
	/**
	 * Character formats carry the field length; numeric formats always return "BEST.".
	 */
	private static String getDefaultSasFormat(boolean isChar, int fieldLength){
		if (isChar){
			return SAS_FORMAT_CHARACTER_DEFAULT+fieldLength+".";  
		}
		return SAS_FORMAT_NUMERIC_DEFAULT;  
	}
	
	public String getSasInformat() {
		return sasInformat;
	}
	
	public void setSasInformat(String sasInformat) {
		this.sasInformat = sasInformat;
	}
	public String getUseCounts() {
		return useCounts;
	}
	public void setUseCounts(String useCounts) {
		this.useCounts = useCounts;
	}
	public String getName() {
		// Acronyms starting with "V" or "RUA" use the business name, which may be null. All others
		// use getFieldName, which is never null. For example, acronym "RUA1" returns
		// fieldBusinessName, and "ABC" returns fieldName.
		if (getSegmentAcronym().startsWith("V") 
			|| getSegmentAcronym().startsWith("RUA")){
			return getFieldBusinessName();
		}
		return getFieldName();
	}
	public String getFieldMetadataVintage() {
		return fieldMetadataVintage;
	}
	public void setFieldMetadataVintage(String fieldMetadataVintage) {
		this.fieldMetadataVintage = fieldMetadataVintage;
	}
	
	/**
	 * Compares with case-sensitive String ordering on getFieldName, so a null name sorts as "".
	 */
	public int compareTo(SystemVariable v){
	  return compareTo(this, v);
	}
	/**
	 * Ignores this instance and compares the two arguments only.
	 */
	public int compareTo(SystemVariable v1, SystemVariable v2){
		return v1.getFieldName().compareTo(v2.getFieldName());
	}
	public String getExposedForModeling() {
		return exposedForModeling;
	}
	public void setExposedForModeling(String exposedForModeling) {
		this.exposedForModeling = exposedForModeling;
	}
	public boolean getCandidateForModeling() {
		// Any non-empty value counts, whatever its text.
		if (StringUtil.isEmpty(exposedForModeling)){
			return false;
		} else {
			return true;
		}
	}
	public boolean isSystemVariable() {
		return true;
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
	public String getSegmentMultiOrgLabel() {
		return segmentMultiOrgLabel;
	}
	public void setSegmentMultiOrgLabel(String segmentMultiOrgLabel) {
		this.segmentMultiOrgLabel = segmentMultiOrgLabel;
	}
	

	/**
	 * An alias of getDataMaskingType; both pairs read and write the same dataMaskingType field.
	 */
	public String getMaskingType() {
		return dataMaskingType;
	}

	public void setMaskingType(String maskingType) {
		this.dataMaskingType = maskingType;
	}

	/** System variables are fields of the message; only user variables are kept in the MEH. */
	public boolean isMehPersistedVariable() {
		return false;
	}
}
