/*
 * Holds the state behind one grid table: identifying strings, permission flags, paging settings, a
 * selected code, lists of codes and grid rows, the sysmgmt Table and a PageController. It has no
 * logic of its own. Each member is a getter or a setter that stores the reference passed in, so
 * lists and objects are shared with the caller rather than copied.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.model;

import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;
import com.ralnoro.finserv.creditfraud.fcm.web.util.PageController;

import java.util.List;

/**
 * This POJO represents a grid table.
 */
public class ReferenceTable {

	/**
	 * The three allow flags are plain Strings, and this class never interprets their values.
	 */
	private String allowDelete;
	private String allowAdd;
	private String allowEdit;
	private String gridId;
	private String id;
	private String label;
	/**
	 * Stays null until setMetatable runs; the explicit null matches the field default.
	 */
	private Table metatable = null;
	private String method;
	private String node;
	private PageController pageBean;
	/**
	 * The paging flag and row size are also kept as text, and nothing here parses them into
	 * numbers.
	 */
	private String paged;
	private String row_size;
	private String selectedCode;
	private String table_name;
	/**
	 * Raw List with no element type, so callers must know what the items are.
	 */
	private List codes;
	private List gridContents = null;
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean invalidRecords = false;
	private boolean unsavedList = false;
	private String displayLabel;
	private List availableCodes; // list of available reference table records for this ref table


	public List getAvailableCodes() {
		return availableCodes;
	}

	public void setAvailableCodes(List availableCodes) {
		this.availableCodes = availableCodes;
	}

	public String getAllowDelete() {
		return allowDelete;
	}

	public List getCodes() {
		return codes;
	}

	public List getGridContents() {
		return gridContents;
	}

	public String getGridId() {
		return gridId;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public Table getMetatable() {
		return metatable;
	}

	public String getMethod() {
		return method;
	}

	public String getNode() {
		return node;
	}

	public PageController getPageBean() {
		return pageBean;
	}

	public String getPaged() {
		return paged;
	}

	public String getRow_size() {
		return row_size;
	}

	public String getSelectedCode() {
		return selectedCode;
	}

	public String getTable_name() {
		return table_name;
	}

	public void setAllowDelete(String allowDelete) {
		this.allowDelete = allowDelete;
	}

	public void setCodes(List codes) {
		this.codes = codes;
	}

	public void setGridContents(List gridContents) {
		this.gridContents = gridContents;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isInvalidRecords() {
		return invalidRecords;
	}

	public void setInvalidRecords(boolean invalidRecords) {
		this.invalidRecords = invalidRecords;
	}

	public boolean isUnsavedList() {
		return unsavedList;
	}

	public void setUnsavedList(boolean unsavedList) {
		this.unsavedList = unsavedList;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setMetatable(Table metatable) {
		this.metatable = metatable;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setNode(String node) {
		this.node = node;
	}

	/**
	 * Keeps the given PageController instance itself, so later changes to it show through
	 * getPageBean.
	 */
	public void setPageBean(PageController pagebean) {
		this.pageBean = pagebean;
	}

	public void setPaged(String paged) {
		this.paged = paged;
	}

	public void setRow_size(String row_size) {
		this.row_size = row_size;
	}

	public void setSelectedCode(String selectedCode) {
		this.selectedCode = selectedCode;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public String getAllowAdd() {
		return allowAdd;
	}

	public void setAllowAdd(String allowAdd) {
		this.allowAdd = allowAdd;
	}

	public String getAllowEdit() {
		return allowEdit;
	}

	public void setAllowEdit(String allowEdit) {
		this.allowEdit = allowEdit;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
	}
}
