package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;
import com.ralnoro.finserv.creditfraud.fcm.web.util.PageController;

import java.util.List;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean for a table grid page. The allow* flags and paging values are kept as text,
 * exactly as they arrive from the request or page.
 */
public class IncrementalLoaderForm extends ActionForm
{

	private String allowDelete;
	private String allowAdd;
	private String allowEdit;
	private String gridId;
	private String id;
	private String label;
	/**
	 * Starts null and stays null until a caller sets it. Code reading the grid must handle a
	 * missing table and missing contents.
	 */
	private Table metatable = null;
	private String method;
	private String node;
	private PageController pageBean;
	private String paged;
	/**
	 * The underscore is part of the property name, because the accessors are
	 * getRow_size/setRow_size. Renaming the field's accessors changes the request parameter and
	 * the page property name that bind to it.
	 */
	private String row_size;
	private String selectedCode;
	private String table_name;
	
	/**
	 * Raw lists, so nothing here checks the element types. Readers must know what was stored.
	 */
	private List codes;
	private List gridContents = null;
	/**
	 * These start false. The class does not override reset, so nothing in it returns them to
	 * false, or clears any other field, between requests that reuse the same form instance.
	 */
	private boolean invalidRecords = false;
	private boolean unsavedList = false;
	private String displayLabel;
	
	private List availableCodes;
	
	public List getAvailableCodes() {
		return availableCodes;
	}

	public void setAvailableCodes(List availableCodes) {
		this.availableCodes = availableCodes;
	}

	/**
	 * @return the allowDelete
	 */
	public String getAllowDelete()
	{
		return allowDelete;
	}

	/**
	 * @return the codes
	 */
	public List getCodes()
	{
		return codes;
	}

	/**
	 * @return the gridContents
	 */
	public List getGridContents()
	{
		return gridContents;
	}

	/**
	 * @return the gridId
	 */
	public String getGridId()
	{
		return gridId;
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * @return the label
	 */
	public String getLabel()
	{
		return label;
	}

	public Table getMetatable()
	{
		return metatable;
	}
	/**
	 * @return the method
	 */
	public String getMethod()
	{
		return method;
	}

	/**
	 * @return the node
	 */
	public String getNode()
	{
		return node;
	}

	/**
	 * @return the pageBean
	 */
	public PageController getPageBean()
	{
		return pageBean;
	}

	/**
	 * @return the paged
	 */
	public String getPaged()
	{
		return paged;
	}

	/**
	 * @return the row_size
	 */
	public String getRow_size()
	{
		return row_size;
	}

	/**
	 * @return the selectedCode
	 */
	public String getSelectedCode()
	{
		return selectedCode;
	}
	
	/**
	 * @return the table_name
	 */
	public String getTable_name()
	{
		return table_name;
	}
	
	/**
	 * @param allowDelete
	 *            the allowDelete to set
	 */
	public void setAllowDelete(String allowDelete)
	{
		this.allowDelete = allowDelete;
	}

	/**
	 * @param codes
	 *            the codes to set
	 */
	public void setCodes(List codes)
	{
		this.codes = codes;
	}

	/**
	 * @param gridContents
	 *            the gridContents to set
	 */
	public void setGridContents(List gridContents)
	{
		this.gridContents = gridContents;
	}

	/**
	 * @param gridId
	 *            the gridId to set
	 */
	public void setGridId(String gridId)
	{
		this.gridId = gridId;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	public boolean isInvalidRecords()
	{
		return invalidRecords;
	}

	public void setInvalidRecords(boolean invalidRecords)
	{
		this.invalidRecords = invalidRecords;
	}

	public boolean isUnsavedList()
	{
		return unsavedList;
	}

	public void setUnsavedList(boolean unsavedList)
	{
		this.unsavedList = unsavedList;
	}

	/**
	 * @param label
	 *            the label to set
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setMetatable(Table metatable)
	{
		this.metatable = metatable;
	}

	/**
	 * @param method
	 *            the method to set
	 */
	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * @param node
	 *            the node to set
	 */
	public void setNode(String node)
	{
		this.node = node;
	}

	/**
	 * @param pagebean
	 *            the pagebean to set
	 */
	public void setPageBean(PageController pagebean)
	{
		// The parameter is spelled pagebean, but the bean property is pageBean, as set by the
		// get/setPageBean accessor names.
		pageBean = pagebean;
	}

	/**
	 * @param paged
	 *            the paged to set
	 */
	public void setPaged(String paged)
	{
		this.paged = paged;
	}

	/**
	 * @param row_size
	 *            the row_size to set
	 */
	public void setRow_size(String row_size)
	{
		this.row_size = row_size;
	}

	/**
	 * @param selectedCode
	 *            the selectedCode to set
	 */
	public void setSelectedCode(String selectedCode)
	{
		this.selectedCode = selectedCode;
	}
	/**
	 * @param table_name
	 *            the table_name to set
	 */
	public void setTable_name(String table_name)
	{
		this.table_name = table_name;
	}
	
	/**
	 * @return the allowAdd
	 */
	public String getAllowAdd()
	{
		return allowAdd;
	}

	/**
	 * @param allowAdd
	 *            the allowAdd to set
	 */
	public void setAllowAdd(String allowAdd)
	{
		this.allowAdd = allowAdd;
	}

	/**
	 * @return the allowEdit
	 */
	public String getAllowEdit()
	{
		return allowEdit;
	}

	/**
	 * @param allowEdit
	 *            the allowEdit to set
	 */
	public void setAllowEdit(String allowEdit)
	{
		this.allowEdit = allowEdit;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}

	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
	}

	
}
