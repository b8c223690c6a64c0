/*
 * Gathers the string keys, message keys, column names, CSS fragments and HTML snippets used by the
 * incremental loader pages, plus two static maps shared by every user of the class. Several
 * snippets depend on each other: the edit icon and the delete checkbox call page functions with
 * the id 'availableTable' that tableStart declares, and deleteChk embeds DEL. Some constants share
 * a value, so code reading one key sees what was stored under the other. The two maps hold the
 * only changeable state; everything else is a fixed string.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;

import java.util.HashMap;

/**
 * <p>
 * Constants used by the incremental loader pages
 * </p>
 *
 */
public class IncrementalLoaderConstants {
	public static final String US_LOCALE = "en_US";
	public static final String ALLOW_DELETE = "allowDelete";
	/**
	 * Same value as SEL_CODE_VALUE, so both constants name the same key.
	 */
	public static final String CODE = "code";
	public static final String ISO = "iso";
	public static final String ISO_2BYTE = "iso3166_2byte";
	public static final String COUNTRY_CODE = "country_code";
	public static final String POSTAL_CODE = "postal_code";
	public static final String ENTITY_DETAIL = "entity_detail";
	public static final String UNDERSCORE = "_";
	public static final String HYPHEN = "-";
	public static final String PERCENTAGE = "%";
	public static final String LABEL = "label";
	public static final String VIEW_TABLE_CONTENTS = "viewTableContents";
	/**
	 * Different from LOV_TYPE, whose value is the upper-case "LOV_TYPE". The two are not
	 * interchangeable.
	 */
	public static final String LOVTYPE = "Lov Type";	
	public static final String ENUMSEGMENTTYPE = "Enum Segment Type";
	public static final String SEL_CODE_TYPE = "selectedCode";
	public static final String SEL_CODE_VALUE = "code";
	public static final String COUNTRY_FILTER = "countries";
	public static final String CODES = "codes";
	public static final String SEL_FILTER_TYPE = "selectedType";
	public static final String SEL_FILTER_VALUE = "filter";
	public static final String ROW_SIZE = "row_size";
	public static final String COLUMN_NAMES = "column_names";
	public static final String COLUMN_ARR_SIZE = "column_names_size";
	/**
	 * Same value as DATA_LIST below; changing only one of them splits what is now a single key.
	 */
	public static final String DISPLAY_GRID = "gridcontents";
	public static final String GRID_ID = "gridId";
	public static final String HAS_UPDATE_PRIVILEGE = "hasUpdatePrivilege";
	public static final String ID = "id";
	public static final String PARAM_TYPE = "type";
	public static final String UPDATE_TABLES_PRIVILEGE = "AVUILDR";
	public static final String UPDATER_TABLES = "updater_tables";
	public static final String TABLE_NAME = "table_name";
	public static final String SET = "set";
	public static final String INT1 = "Int1";
	public static final String ADD = "Add";
	public static final String EDIT = "Edit";
	/**
	 * Also used as the name attribute of the checkbox built in deleteChk, so changing this value
	 * renames that input.
	 */
	public static final String DEL = "Delete";
	public static final String INT = "int";
	public static final String LONG = "long";
	/**
	 * Message keys here follow a prefix, action and suffix shape: ACTIONTEXT + UPDATE + TEXT gives
	 * "fcm.loaders.action.save.update.fmt.txt". NOSAVE and VALIDATION_FAILED have the same shape,
	 * with notSave and validationFailed as the middle part.
	 */
	public static final String ACTIONTEXT = "fcm.loaders.action.save.";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";
	public static final String INSERT = "insert";
	public static final String TEXT = ".fmt.txt";
	public static final String NOSAVE = "fcm.loaders.action.save.notSave.fmt.txt";
	public static final String VALIDATION_FAILED = "fcm.loaders.action.save.validationFailed.fmt.txt";
	public static final String METHOD = "method";
	public static final String FILTER_TYPE = "filtertype";
	public static final String FILTER_TYPE_LBL = "filter_label";
	public static final String DATA_LIST = "gridcontents";
	public static final String META_TABLE = "selectedTable";
	/**
	 * Opens a cell without closing it, so an icon or checkbox can follow; tdEnd closes it.
	 */
	public static final String imageTd = "<td class='imageTableCell lastCol'>";
	/**
	 * The onclick passes 'availableTable', which has to match the id declared in tableStart.
	 */
	public static final String editImage = "<span class=\"sapUiBtnIco sapUiBtnIcoL sapUiIcon\" style=\"font-family: sas-icons; cursor: pointer\" data-sap-ui-icon-content=\"&#xf201;\" onclick=\"editColumn(this, 'availableTable');\"></span>";
	// delete checkbox with a hover tooltip
	public static final String deleteChk = new StringBuffer("<span id='tooltip' style='display:none;position:absolute;padding:1px;border:1px solid #333333;;background-color:#fffedf;font-size:smaller;'></span>").append("<input type='checkBox' name='").append(DEL).append("' onmousemove='showTooltip(this);' onmouseout='hideTooltip(this);' onclick=\"deleteRow(this, 'availableTable')\">").toString();
	/**
	 * Declares the id 'availableTable' that the editColumn and deleteRow calls in editImage and
	 * deleteChk refer to. Change all three together.
	 */
	public static final String tableStart = "<table id='availableTable' border='0' cellspacing='0' cellpadding='0' style='border:none;border-collapse:separate;' width='100%' >";
	public static final String tdEnd = "</td>";
	/**
	 * DISABLED and ENABLED have a space on each side, so they can be concatenated straight into a
	 * tag.
	 */
	public static final String DISABLED = " readOnly='readOnly' ";
	public static final String ENABLED = " readOnly='' ";
	public static final String NOBORDER = " style='border:none' ";
	/**
	 * Unlike NOBORDER, this fragment has no surrounding spaces, so the caller has to add them when
	 * building a tag.
	 */
	public static final String LEFTBORDER = "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'";
	public static final String NODISPLAY = " style='display:none' "; 
	public static final String INPUT = "INPUT";
	public static final String SELECT = "SELECT";
	public static final String TEXTAREA = "TEXTAREA";
	public static final String ACTION = "Action";
	public static final String MODE = "Mode";
	public static final String GET = "get";
	public static final String NODE = "node";
	/**
	 * Raw-typed and mutable. The final modifier fixes only the reference, so entries put by any
	 * code are seen by every other user of this class for as long as it is loaded.
	 */
	public static final HashMap BEAN_METHODS = new HashMap();
	/**
	 * Shared static map from a String key to a Table; like BEAN_METHODS, its contents can be
	 * changed by any caller.
	 */
	public static final HashMap<String, Table> TABLES = new HashMap<String, Table>();
	public static final String PAGE_REFRESH ="pageRefresh";
	public static final String RELOAD="reload";
	public static final String NAME = "name";
	/**
	 * Begins with the same character as UNDERSCORE. Appended to a column name such as LOV_CODE, it
	 * gives "LOV_CODE_VALS".
	 */
	public static final String VALS_REQ = "_VALS";
	public static final String MEX_ADDR_CITY_NAME = "MEX_ADDR_CITY_NAME";
	public static final String MEX_ADDR_STATE_PROV_CODE = "MEX_ADDR_STATE_PROV_CODE";
	/**
	 * Each PREV_ constant pairs with a constant of the same name without the prefix, for example
	 * MEX_ADDR_LINE_1 and PREV_MEX_ADDR_LINE_1. Keep each pair in step when renaming.
	 */
	public static final String PREV_MEX_ADDR_LINE_1 = "PREV_MEX_ADDR_LINE_1";
	public static final String PREV_MEX_ADDR_CITY_NAME = "PREV_MEX_ADDR_CITY_NAME";
	public static final String PREV_MEX_ADDR_STATE_PROV_CODE = "PREV_MEX_ADDR_STATE_PROV_CODE";
	public static final String MEX_CH_EMAIL_1 = "MEX_CH_EMAIL_1";
	public static final String PREV_MEX_CH_EMAIL_1 = "PREV_MEX_CH_EMAIL_1";
	public static final String MEX_VERIFICATION_ID = "MEX_VERIFICATION_ID";
	public static final String MEX_VERIFICATION_ID_TYPE = "MEX_VERIFICATION_ID_TYPE";
	public static final String PREV_MEX_VERIFICATION_ID = "PREV_MEX_VERIFICATION_ID";
	public static final String PREV_MEX_VERIFICATION_ID_TYPE = "PREV_MEX_VERIFICATION_ID_TYPE";
	public static final String PREV_MEX_CONTACT_PHONE_1 = "PREV_MEX_CONTACT_PHONE_1";
	public static final String MEX_CONTACT_PHONE_1 = "MEX_CONTACT_PHONE_1";
	public static final String MEX_ADDR_LINE_1 = "MEX_ADDR_LINE_1";
	public static final String ENUM_PARENT_VARIABLE = "ENUM_PARENT_VARIABLE";
	public static final String ENUM_PARENT_CODE = "ENUM_PARENT_CODE";
	public static final String ENUM_SEGMENT_DESC = "ENUM_SEGMENT_DESC";
	public static final String ENUM_LOCALE = "ENUM_LOCALE";
	public static final String ENUM_SEGMENT_CODE = "ENUM_SEGMENT_CODE";
	public static final String ENUM_SEGMENT_VARIABLE = "ENUM_SEGMENT_VARIABLE";
	public static final String ENUM_ID = "ENUM_ID";
	public static final String PREV_LOV_DESC = "PREV_LOV_DESC";
	/**
	 * Java names cannot start with a digit, so these constants have a leading underscore that
	 * their values lack.
	 */
	public static final String _3BYTE_CODE = "3BYTE_CODE";
	public static final String _2BYTE_CODE = "2BYTE_CODE";
	public static final String NUMERIC_CODE = "NUMERIC_CODE";
	public static final String LOV_LOCALE = "LOV_LOCALE";
	public static final String PREV_LOV_LOCALE = "PREV_LOV_LOCALE";
	public static final String LOV_DESC = "LOV_DESC";
	public static final String LOV_CODE = "LOV_CODE";
	public static final String LOV_ID = "LOV_ID";
	public static final String BLOCK_LABEL = "BLOCK_LABEL";
	public static final String BLOCK_OWNER = "BLOCK_OWNER";
	public static final String BLOCK_CODE = "BLOCK_CODE";
	public static final String BLOCK_TYPE = "BLOCK_TYPE";
	public static final String BLOCK_ID = "BLOCK_ID";
	public static final String ENUM_SEGMENT = "ENUM_SEGMENT";
	/**
	 * The names GROUP and PREV_GROUP differ from their values, which end in _NAME; search by value
	 * as well as by name.
	 */
	public static final String GROUP = "GROUP_NAME";
	public static final String PROPERTY = "PROPERTY";
	public static final String PREV_PROPERTY = "PREV_PROPERTY";
	public static final String PREV_GROUP = "PREV_GROUP_NAME";
	public static final String TYPE = "TYPE";
	public static final String SECURED = "SECURED";
	public static final String CALL_SCRIPT_VAR = "CALL_SCRIPT_VAR";	
	public static final String _3BYTE_TYPE = "3BYTE_TYPE";
	public static final String _2BYTE_TYPE = "2BYTE_TYPE";
	public static final String NUMERIC_TYPE = "NUMERIC_TYPE";
	public static final String LOV_TYPE = "LOV_TYPE";	
	public static final String LOGICAL_DEL_IND = "LOGICAL_DEL_IND";
	public static final String LSTUPDT_NBR = "LSTUPDT_NBR";
	/**
	 * This message key lies outside the fcm.loaders.action.save prefix, so it cannot be built from
	 * ACTIONTEXT and TEXT.
	 */
	public static final String DUPLICATE_RECORD  = "fcm.loaders.duplicateRecord.fmt.txt";
	public static final String MASKING_TYPE = "MASKING_TYPE";
	public static final String MASKING_NAME = "MASKING_NAME";
	public static final String MASKING_OPTION = "MASKING_OPTION";
	public static final String MASKING_DESC = "MASKING_DESC";
	public static final String PREV_MASKING_TYPE = "PREV_MASKING_TYPE";
	/**
	 * Display names for the LOV_DESC, LOV_CODE and LOV_LOCALE columns, in the same order as the
	 * styles below.
	 */
	public static final String LOV_DESC_DISPLAYNAME = "Description";
	public static final String LOV_CODE_DISPLAYNAME = "Code";
	public static final String LOV_LOCALE_DISPLAYNAME = "Locale";
	// inline column styling
	public static final String LOV_DESC_COLUMN_STYLE = "style='width:40%; border-right:none; border-left:1px; border-left-style:solid; border-left-color:#efedde;'";
	/**
	 * The three widths add up to 40 + 30 + 8 = 78 percent, leaving 22 percent of the row for other
	 * cells. Each style repeats LEFTBORDER's border rules with a width placed in front.
	 */
	public static final String LOV_CODE_COLUMN_STYLE = "style='width:30%; border-right:none; border-left:1px; border-left-style:solid; border-left-color:#efedde;'";
	public static final String LOV_LOCALE_COLUMN_STYLE = "style='width:8%; border-right:none; border-left:1px; border-left-style:solid; border-left-color:#efedde;'";

 
}
