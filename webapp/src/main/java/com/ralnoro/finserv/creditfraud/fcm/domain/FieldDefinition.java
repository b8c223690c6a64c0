/*
 * Holds the configuration of one client data field and turns its hyperlink template into a
 * concrete link for a transaction. The data-pop attribute value is split into parent and child
 * variable names as it is set. For the hyperlink, the template is set first and
 * resolveHyperlinkTemplateDependency then builds a name-to-definition map from the other field
 * definitions. After that, resolveHyperlink substitutes each {param} with that field's value from
 * a transaction map, formatting dates, times and datetimes in GMT. parseHyperlinkTemplateParams
 * gives the distinct parameter names across many templates.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.ClientDataType;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldDefinition implements Serializable {

	private static final long serialVersionUID = -3053643952248768390L;
	/**
	 * Matches a brace-wrapped word with optional spaces inside the braces, so "{acctNo}" and "{
	 * acctNo }" both capture acctNo in group 1; hyphens or dots inside the braces stop the match.
	 */
	private static final String HYPERLINK_TEMPLATE_PARAM_PATTERN = "\\{ *(\\w+) *\\}";

	/**
	 * Numeric ids start at -99, versions at -1 and strings at empty until setters fill them; the
	 * boxed fields below start as null instead.
	 */
	private long _id = -99;
	private long _segmentId = -99;
	private String _name = "";
	private String _desc = "";
	private String _label = "";
	private String _xmlName = "";
	private String _maskingType = "";
	private String _labelDesc = "";
	private boolean _dataPopEnabled = false;
	private String _dataPopAttrValue = "";
	private String _dataPopParentVariable = "";
	private String _dataPopVariable = "";
	private boolean _permanentSelected = false;
	private boolean _allTabEnabled = false;
	private String _alignment = "";
	private String _dataType = "";
	private String _dbmsType = "";
	private boolean _selected = false;
	private int _order = 0;
	private int _version = -1;
	private String _lastUpdateUser = "";
	private long _gridTemplateId = -99;
	private long _accountTypeId = -99;
	private long _transActivityId = -99;
	private int _gridConfigVersion = -1;
	private String _gridConfigLastUpdateUser = "";
	private String _transActivityAcronym = "";

	// Some additional attributes to support built-in,
	// custom & super-custom fields.
	private Long _tenantOrgNodeId;
	private Integer _fieldStartingPostion;
	private Integer _fieldLength;
	/**
	 * A null begin build makes isInBuild false for every build, while a null end build leaves the
	 * range open above.
	 */
	private Integer _beginBuildId;
	private Integer _endBuildId;
	private Date _createTimestamp;
	private Date _lastUpdateTimestamp;
	private String _segmentAcronym;
	private String _businessName;
	private String _hyperlinkTemplate;
	/**
	 * Keys are upper-cased practical names; null means the template's dependencies are not
	 * resolved yet, and it is reset by setHyperlinkTemplate.
	 */
	private Map<String, FieldDefinition> _htFieldDefs = null;

	public FieldDefinition() {
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	public long getSegmentId() {
		return this._segmentId;
	}

	public void setSegmentId(long segmentId) {
		this._segmentId = segmentId;
	}

	public String getName() {
		return _name;
	}

	public void setName(String fieldName) {
		_name = fieldName;
	}

	public String getDesc() {
		return _desc;
	}

	public void setDesc(String fieldDesc) {
		_desc = fieldDesc;
	}

	public String getLabel() {
		return _label;
	}

	public void setLabel(String fieldLabel) {
		_label = fieldLabel;
	}

	public String getLabelDesc() {
		return this._labelDesc;
	}

	public void setLabelDesc(String fieldLabelDesc) {
		this._labelDesc = fieldLabelDesc;
	}

	public boolean isDataPopEnabled() {
		return this._dataPopEnabled;
	}

	public void setDataPopEnabled(boolean dataPopEnabled) {
		this._dataPopEnabled = dataPopEnabled;
	}

	public String getDataPopAttrValue() {
		return _dataPopAttrValue;
	}

	/**
	 * Derives the data-pop variables: "PARENT, CHILD" gives parent PARENT and variable CHILD,
	 * while a value that does not split into exactly two parts becomes the trimmed variable and
	 * leaves the parent as it was; a null value changes neither.
	 */
	public void setDataPopAttrValue(String dataPopAttrValue) {
		_dataPopAttrValue = dataPopAttrValue;
		if (_dataPopAttrValue != null) {
			this._dataPopVariable = dataPopAttrValue.trim();
			String[] vars = StringUtil.split(dataPopAttrValue, ',');
			if (vars.length == 2) {
				this._dataPopParentVariable = vars[0].trim();
				this._dataPopVariable = vars[1].trim();
			}
		}
	}

	public boolean isPermanentSelected() {
		return _permanentSelected;
	}

	public void setPermanentSelected(boolean permanentSelected) {
		_permanentSelected = permanentSelected;
	}

	public boolean isAllTabEnabled() {
		return _allTabEnabled;
	}

	public void setAllTabEnabled(boolean _allTabEnabled) {
		this._allTabEnabled = _allTabEnabled;
	}

	public String getAlignment() {
		return _alignment;
	}

	public void setAlignment(String alignment) {
		_alignment = alignment;
	}

	public String getDataType() {
		return _dataType;
	}

	public void setDataType(String dataType) {
		_dataType = dataType;
	}

	public int getOrder() {
		return _order;
	}

	public void setOrder(int order) {
		_order = order;
	}

	public boolean isSelected() {
		return _selected;
	}

	public void setSelected(boolean selected) {
		_selected = selected;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int version) {
		_version = version;
	}

	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	public void setLastUpdateUser(String lastUpdateUser) {
		_lastUpdateUser = lastUpdateUser;
	}

	public long getGridTemplateId() {
		return _gridTemplateId;
	}

	public void setGridTemplateId(long gridTemplateId) {
		_gridTemplateId = gridTemplateId;
	}

	public long getAccountTypeId() {
		return _accountTypeId;
	}

	public void setAccountTypeId(long accountTypeId) {
		_accountTypeId = accountTypeId;
	}

	public long getTransActivityId() {
		return _transActivityId;
	}

	public void setTransActivityId(long transActivityId) {
		_transActivityId = transActivityId;
	}

	public int getGridConfigVersion() {
		return _gridConfigVersion;
	}

	public void setGridConfigVersion(int gridConfigVersion) {
		_gridConfigVersion = gridConfigVersion;
	}

	public String getGridConfigLastUpdateUser() {
		return _gridConfigLastUpdateUser;
	}

	public void setGridConfigLastUpdateUser(String gridConfigLastUpdateUser) {
		_gridConfigLastUpdateUser = gridConfigLastUpdateUser;
	}

	public String getTransActivityAcronym() {
		return _transActivityAcronym;
	}

	public void setTransActivityAcronym(String transActivityAcronym) {
		_transActivityAcronym = transActivityAcronym;
	}

	public String getDataPopVariable() {
		return _dataPopVariable;
	}

	public String getDataPopParentVariable() {
		return _dataPopParentVariable;
	}

	public String getXmlName() {
		return _xmlName;
	}

	public void setXmlName(String xmlName) {
		_xmlName = xmlName;
	}

	public String getMaskingType() {
		return _maskingType;
	}

	public void setMaskingType(String maskingType) {
		_maskingType = maskingType;
	}

	public String getDbmsType() {
		return _dbmsType;
	}

	public void setDbmsType(String dbmsType) {
		_dbmsType = dbmsType;
	}

	public Integer getBeginBuildId() {
		return _beginBuildId;
	}

	public void setBeginBuildId(Integer id) {
		_beginBuildId = id;
	}

	public Integer getEndBuildId() {
		return _endBuildId;
	}

	public void setEndBuildId(Integer id) {
		_endBuildId = id;
	}

	public Long getTenantOrgNodeId() {
		return _tenantOrgNodeId;
	}

	public void setTenantOrgNodeId(Long tenantOrgNodeId) {
		this._tenantOrgNodeId = tenantOrgNodeId;
	}

	public Integer getFieldStartingPostion() {
		return _fieldStartingPostion;
	}

	public void setFieldStartingPostion(Integer fieldStartingPostion) {
		this._fieldStartingPostion = fieldStartingPostion;
	}

	public Integer getFieldLength() {
		return _fieldLength;
	}

	public void setFieldLength(Integer fieldLength) {
		this._fieldLength = fieldLength;
	}

	public Date getCreateTimestamp() {
		return _createTimestamp;
	}

	public void setCreateTimestamp(Date createTimestamp) {
		_createTimestamp = createTimestamp;
	}

	public Date getLastUpdateTimestamp() {
		return _lastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
		_lastUpdateTimestamp = lastUpdateTimestamp;
	}

	public String getSegmentAcronym() {
		return _segmentAcronym;
	}

	public void setSegmentAcronym(String segmentAcronym) {
		this._segmentAcronym = segmentAcronym;
	}

	public String getBusinessName() {
		return _businessName;
	}

	public void setBusinessName(String businessName) {
		_businessName = businessName;
	}

	public String getHyperlinkTemplate() {
		return _hyperlinkTemplate;
	}

	/**
	 * Clearing the map forces the next resolveHyperlinkTemplateDependency call to rebuild it for
	 * the new template; until then resolveHyperlink returns null.
	 */
	public synchronized void setHyperlinkTemplate(String hyperlinkTemplate) {
		_hyperlinkTemplate = hyperlinkTemplate;
		_htFieldDefs = null;
	}

	/**
	 * Inclusive range check: with begin 5 and end null, build 7 is in; with begin 5 and end 6,
	 * build 7 is out.
	 */
	public boolean isInBuild(int buildId) {
		return (_beginBuildId != null && _beginBuildId.intValue() <= buildId &&
			(_endBuildId == null || _endBuildId.intValue() >= buildId));
	}

	public boolean isDataTypeDate() {
		return ClientDataType.DATE.equals(ClientDataType.convert(_dataType));
	}

	public boolean isDataTypeTime() {
		return ClientDataType.TIME.equals(ClientDataType.convert(_dataType));
	}

	/**
	 * Only fields without a tenant org node count as stock; custom fields carry one.
	 */
	public boolean isStockField() {
		return _tenantOrgNodeId == null;
	}

	/**
	 * Stock fields keep their plain name, while a custom field named AMT with id 42 becomes
	 * AMT_42; resolveHyperlink upper-cases this to look up the transaction value.
	 */
	public String getUniqueName() {
		return (isStockField() ? _name : (_name + "_" + _id));
	}

	public String getPracticalName() {
		return (isStockField() ? _name : _businessName);
	}

	/**
	 * True when there is no template to resolve, or when the map has been built, even if it is
	 * empty.
	 */
	public boolean isResolvedHyperlinkTemplateDependency() {
		return (_hyperlinkTemplate == null || _htFieldDefs != null);
	}

	/**
	 * Builds the lookup map once per template; later calls do nothing until setHyperlinkTemplate
	 * clears it. If two definitions share a practical name, the later one in the list replaces the
	 * earlier.
	 */
	public void resolveHyperlinkTemplateDependency(
		List<FieldDefinition> fieldDefinitions) {
		// Refer to the super-custom fields for the use of a hyperlink. Build a
		// map of the related field definition objects that will be used for the
		// lookup of referred fields for the hyperlink.
		if (_htFieldDefs == null && _hyperlinkTemplate != null) {
			_htFieldDefs = new HashMap<String, FieldDefinition>();
			// The empty map is kept so that the template counts as resolved; resolveHyperlink then
			// replaces every parameter with an empty string.
			if (fieldDefinitions == null || fieldDefinitions.isEmpty()) {
				return;
			}
			for (FieldDefinition fd : fieldDefinitions) {
				_htFieldDefs.put(fd.getPracticalName().toUpperCase(), fd);
			}
		}
	}

	/**
	 * Returns null until the dependencies are resolved. Otherwise each parameter is upper-cased,
	 * mapped to its field definition, and replaced by that field's transaction value keyed by the
	 * upper-cased unique name, so "{ acct }" pulls the value stored under the ACCT field's unique
	 * name.
	 */
	public String resolveHyperlink(Map transaction) {
		if (_hyperlinkTemplate == null || _htFieldDefs == null) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		Pattern param = Pattern.compile(HYPERLINK_TEMPLATE_PARAM_PATTERN);
		Matcher matcher = param.matcher(_hyperlinkTemplate);
		while (matcher.find()) {
			String fieldName = matcher.group(1).toUpperCase();
			FieldDefinition fd = _htFieldDefs.get(fieldName);
			String value = "";
			// Unknown parameters, and fields with no value in the transaction, both become empty
			// text.
			if (fd != null) {
				value = convertObject(
					transaction.get(fd.getUniqueName().toUpperCase()),
					fd.getDataType());
			}
			// The value is quoted so that $ or \ in transaction data is inserted literally instead
			// of being read as a group reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Null gives empty text; other values are formatted according to the client data type, with
	 * toString as the fallback.
	 */
	private static String convertObject(Object value, String dataType) {
		String strValue = "";
		if (value != null) {
			ClientDataType type = ClientDataType.convert(dataType);
			switch (type) {
				case DATE:
					strValue = formatDateObjectString(value, "yyyy-MM-dd");
					break;
				case TIME:
					strValue = formatDateObjectString(value, "HH:mm:ss.SSS");
					break;
				case DATETIME:
					strValue = formatDateObjectString(value,
						"yyyy-MM-dd'T'HH:mm:ss.SSS");
					break;
				default:
					strValue = value.toString();
			}
		}
		return strValue;
	}

	/**
	 * A new formatter is created on each call, fixed to GMT; DateFormat.format accepts a Date or a
	 * Number, and any other type is caught and rendered with toString.
	 */
	private static String formatDateObjectString(Object value, String pattern) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat();
			formatter.applyPattern(pattern);
			formatter.setTimeZone(DateUtil.GMT_TIMEZONE);
			return (formatter.format(value));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return value.toString();
	}

	/**
	 * Returns null, not an empty list, for null or empty input. Names are upper-cased and kept in
	 * first-seen order without repeats, so ["{a}{B}", "{ A }"] gives [A, B].
	 */
	public static List<String> parseHyperlinkTemplateParams(List<String> templates) {
		if (templates == null || templates.isEmpty()) {
			return null;
		}
		Pattern param = Pattern.compile(HYPERLINK_TEMPLATE_PARAM_PATTERN);
		List<String> fieldNames = new ArrayList();
		for (String template : templates) {
			Matcher matcher = param.matcher(template);
			while (matcher.find()) {
				String fieldName = matcher.group(1).toUpperCase();
				if (!fieldNames.contains(fieldName)) {
					fieldNames.add(fieldName);
				}
			}
		}
		return fieldNames;
	}
}
