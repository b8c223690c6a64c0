/*
 * Holds shared string constants: short lowercase identifiers, uppercase column-style names,
 * message key parts and HTML fragments for an editable table, plus two mutable static maps. It has
 * no behavior; other code compares or concatenates these values, so changing one value changes
 * every place that uses its constant.
 */
package com.ralnoro.finserv.creditfraud.fcm.web;

import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;

import java.util.HashMap;

public class IncrementalLoaderConstants {
	
	
	/**
	 * Uses the underscore form that java.util.Locale.toString produces, not the hyphen form of a
	 * language tag.
	 */
	public static final String US_LOCALE = "en_US";
	public static final String ALLOW_DELETE="allowDelete";
	/**
	 * CODE and SEL_CODE_VALUE hold the same string, so where both serve as keys they reach the
	 * same entry.
	 */
	public static final String CODE="code";
	public static final String ISO="iso";
	public static final String ISO_2BYTE = "iso3166_2byte";
	public static final String COUNTRY_CODE = "country_code";
	public static final String POSTAL_CODE = "postal_code";
	public static final String ENTITY_DETAIL ="entity_detail";
	/**
	 * Single-character strings kept for concatenation.
	 */
	public static final String UNDERSCORE="_";
	public static final String HYPHEN="-";
	public static final String PERCENTAGE="%";
	public static final String LABEL = "label";
	
	public static final String VIEW_TABLE_CONTENTS="viewTableContents";
	
	//LOVs and Enums
	public static final String LOVTYPE = "Lov Type";		  
	public static final String ENUMSEGMENTTYPE = "Enum Segment Type";	
	public static final String SEL_CODE_TYPE="selectedCode";		   
	public static final String SEL_CODE_VALUE ="code";
	
	//Behavioral entity	
	public static final String COUNTRY_FILTER ="countries";
	public static final String CODES ="codes";
	public static final String SEL_FILTER_TYPE ="selectedType";
	public static final String SEL_FILTER_VALUE ="filter";
	
	public static final String ROW_SIZE = "row_size";
	public static final String COLUMN_NAMES ="column_names";
	public static final String COLUMN_ARR_SIZE ="column_names_size";
	/**
	 * DISPLAY_GRID and DATA_LIST both equal gridcontents, so they are interchangeable as keys.
	 */
	public static final String DISPLAY_GRID ="gridcontents";
	public static final String GRID_ID = "gridId";
	
	public static final String HAS_UPDATE_PRIVILEGE = "hasUpdatePrivilege";
		
	public static final String ID ="id";
	public static final String PARAM_TYPE="type";
	public static final String UPDATE_TABLES_PRIVILEGE = "AVUILDR";
	public static final String UPDATER_TABLES = "updater_tables";
	
	public static final String TABLE_NAME = "table_name";
	public static final String SET="set";
	public static final String INT1="Int1";

	//actions 
	
	public static final String ADD ="Add";
	public static final String EDIT ="Edit";
	/**
	 * DEL differs from DELETE only by its leading capital, so the two are not equal strings.
	 */
	public static final String DEL ="Delete";
	/**
	 * INT and LONG match the text that Class.getName returns for the int and long primitive types.
	 */
	public static final String INT = "int";
	public static final String LONG = "long";
	/**
	 * ACTIONTEXT and TEXT bracket a key name: ACTIONTEXT plus notSave plus TEXT gives exactly
	 * NOSAVE, fcm.loaders.action.save.notSave.txt.
	 */
	public static final String ACTIONTEXT = "fcm.loaders.action.save.";
	public static final String UPDATE = "update";
	public static final String DELETE = "delete";
	public static final String INSERT = "insert";
	public static final String TEXT =".txt";
	public static final String NOSAVE = "fcm.loaders.action.save.notSave.txt";
	public static final String METHOD = "method";
	
	public static final String FILTER_TYPE="filtertype";
	public static final String FILTER_TYPE_LBL="filter_label";
	
	public static final String DATA_LIST = "gridcontents";
	
	public static final String META_TABLE = "selectedTable";
	
/**
 * The edit image, delete checkbox and table start all refer to the element id availableTable, so
 * renaming the table id means changing all three strings.
 */
public static final String imageTd = "<td class='imageTableCell lastCol'>";
public static final String editImage = "<img src=\"admin/images/edit.gif\" ALT=\"Edit\" onclick=\"editColumn(this, \'availableTable\');\">";
	
	/**
	 * Built once at class initialization; the tooltip span comes before the checkbox whose mouse
	 * handlers call showTooltip and hideTooltip.
	 */
	public static final String deleteChk = new StringBuffer("<span id='tooltip' style='display:none;position:absolute;padding:1px;border:1px solid #333333;;background-color:#fffedf;font-size:smaller;'></span>")
								.append("<input type='checkBox' title='Delete' onmousemove='showTooltip(this);' onmouseout='hideTooltip(this);' onclick=\"deleteRow(this, 'availableTable')\">")
									.toString();
	public static final String tableStart = "<table id='availableTable' border='0' cellspacing='0' cellpadding='0' style='border:none;border-collapse:separate;' width='100%' >";
	public static final String tdEnd ="</td>";
	/**
	 * These attribute fragments carry leading and trailing spaces so they can be concatenated
	 * straight into a tag; LEFTBORDER has none, so callers must add them.
	 */
	public static final String DISABLED = " readOnly='readOnly' ";
	public static final String ENABLED = " readOnly='' ";
	public static final String NOBORDER = " style='border:none' ";
	public static final String LEFTBORDER = "style='border-right:none;border-left:1px;border-left-style:solid;border-left-color:#efedde;'";
	public static final String NODISPLAY = " style='display:none' ";
	public static final String INPUT ="INPUT";
	public static final String SELECT ="SELECT";
	public static final String TEXTAREA ="TEXTAREA";
	public static final String ACTION = "Action";
	public static final String MODE = "Mode";
	/**
	 * The lowercase prefix that begins JavaBean getter names.
	 */
	public static final String GET = "get";
	public static final String NODE = "node";
	
	/**
	 * final fixes only the reference: entries can be added or removed by any code, HashMap has no
	 * synchronization, and BEAN_METHODS is a raw type, so its keys and values are unchecked
	 * Object.
	 */
	public static final HashMap BEAN_METHODS = new HashMap();
	public static final HashMap<String, Table> TABLES = new HashMap<String, Table>();
	
	public static final String PAGE_REFRESH = "pageRefresh";
	public static final String RELOAD = "reload";
	public static final String NAME ="name";
	
	public static final String VALS_REQ ="_VALS";
	public static final String MEX_ADDR_CITY_NAME="MEX_ADDR_CITY_NAME";
	public static final String MEX_ADDR_STATE_PROV_CODE="MEX_ADDR_STATE_PROV_CODE";
	/**
	 * Each PREV_ constant in this class equals PREV_ followed by the value of its counterpart, for
	 * example PREV_MEX_ADDR_LINE_1 and MEX_ADDR_LINE_1; keep the pairs in step when renaming.
	 */
	public static final String PREV_MEX_ADDR_LINE_1="PREV_MEX_ADDR_LINE_1";
	public static final String PREV_MEX_ADDR_CITY_NAME="PREV_MEX_ADDR_CITY_NAME";
	public static final String PREV_MEX_ADDR_STATE_PROV_CODE="PREV_MEX_ADDR_STATE_PROV_CODE";
	public static final String MEX_CH_EMAIL_1="MEX_CH_EMAIL_1";
	public static final String PREV_MEX_CH_EMAIL_1="PREV_MEX_CH_EMAIL_1";
	public static final String MEX_VERIFICATION_ID="MEX_VERIFICATION_ID";
	public static final String MEX_VERIFICATION_ID_TYPE="MEX_VERIFICATION_ID_TYPE";
	public static final String PREV_MEX_VERIFICATION_ID="PREV_MEX_VERIFICATION_ID";
	public static final String PREV_MEX_VERIFICATION_ID_TYPE="PREV_MEX_VERIFICATION_ID_TYPE";
	public static final String PREV_MEX_CONTACT_PHONE_1="PREV_MEX_CONTACT_PHONE_1";
	public static final String MEX_CONTACT_PHONE_1="MEX_CONTACT_PHONE_1";
	public static final String MEX_ADDR_LINE_1="MEX_ADDR_LINE_1";
	
	
	//Enum columns
	public static final String ENUM_PARENT_VARIABLE="ENUM_PARENT_VARIABLE";
	public static final String ENUM_PARENT_CODE="ENUM_PARENT_CODE";
	public static final String ENUM_SEGMENT_DESC="ENUM_SEGMENT_DESC";
	public static final String ENUM_LOCALE="ENUM_LOCALE";
	public static final String ENUM_SEGMENT_CODE="ENUM_SEGMENT_CODE";
	public static final String ENUM_SEGMENT_VARIABLE="ENUM_SEGMENT_VARIABLE";
	public static final String ENUM_ID="ENUM_ID";
	
	//LOV columns
	public static final String PREV_LOV_DESC = "PREV_LOV_DESC";
	/**
	 * Java names cannot start with a digit, so the 3BYTE and 2BYTE constants carry a leading
	 * underscore that their values do not.
	 */
	public static final String _3BYTE_CODE ="3BYTE_CODE";
	public static final String _2BYTE_CODE ="2BYTE_CODE";
	public static final String NUMERIC_CODE ="NUMERIC_CODE";
	public static final String LOV_LOCALE = "LOV_LOCALE";
	public static final String PREV_LOV_LOCALE = "PREV_LOV_LOCALE";
	public static final String LOV_DESC="LOV_DESC";
	public static final String LOV_CODE="LOV_CODE";
	public static final String LOV_ID="LOV_ID";
	
	
	public static final String BLOCK_LABEL="BLOCK_LABEL";
	public static final String BLOCK_OWNER="BLOCK_OWNER";
	public static final String BLOCK_CODE="BLOCK_CODE";
	public static final String BLOCK_TYPE="BLOCK_TYPE";
	public static final String BLOCK_ID="BLOCK_ID";
	public static final String ENUM_SEGMENT ="ENUM_SEGMENT";
	/**
	 * The constant is named GROUP but its value is GROUP_NAME; PREV_GROUP likewise holds
	 * PREV_GROUP_NAME.
	 */
	public static final String GROUP ="GROUP_NAME";
	public static final String PROPERTY = "PROPERTY";
	public static final String PREV_PROPERTY = "PREV_PROPERTY";
	public static final String PREV_GROUP = "PREV_GROUP_NAME";
	public static final String TYPE = "TYPE";
	public static final String SECURED = "SECURED";
	public static final String FULFILLMENT_VAR = "FULFILLMENT_VAR";
	public static final String CALL_SCRIPT_VAR = "CALL_SCRIPT_VAR";
	public static final String _3BYTE_TYPE = "3BYTE_TYPE";
	public static final String _2BYTE_TYPE = "2BYTE_TYPE";
	public static final String NUMERIC_TYPE = "NUMERIC_TYPE";
	public static final String LOV_TYPE ="LOV_TYPE";
	public static final String LOGICAL_DEL_IND="LOGICAL_DEL_IND";
	public static final String LSTUPDT_NBR="LSTUPDT_NBR";
	/**
	 * A complete message key ending in .txt, like NOSAVE.
	 */
	public static final String DUPLICATE_RECORD = "fcm.loaders.duplicateRecord.txt";
	
        public static final String MASKING_TYPE = "MASKING_TYPE";
        public static final String MASKING_NAME = "MASKING_NAME";
        public static final String MASKING_OPTION = "MASKING_OPTION";
        public static final String MASKING_DESC = "MASKING_DESC";
        public static final String PREV_MASKING_TYPE="PREV_MASKING_TYPE";
      
	
}
