/*
 * Holds, for a Struts action, a table name with its Table metadata, grid contents, a code list
 * with a selected code, paging values with a PageController, and add, edit and delete flags. Every
 * member is a plain getter or setter with no validation or conversion. As a result, the permission
 * flags, paged flag and row size stay strings that callers must interpret themselves. Getters hand
 * back the stored references, so changing a returned list changes the form's own contents.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;
import com.ralnoro.finserv.creditfraud.fcm.web.util.PageController;

import java.util.List;

import org.apache.struts.action.ActionForm;

public class IncrementalLoaderForm extends ActionForm {
   
    /**
     * The three permission flags are kept as unparsed strings, and whatever reads them decides
     * which values mean enabled.
     */
    private String allowDelete;
    private String allowAdd;
    private String allowEdit;
    private String gridId;
    private String id;
    private String label;
    /**
     * Starts as null and is filled only by its setter, so readers must handle null until an action
     * sets it.
     */
    private Table metatable = null;
    private String method;
    private String node;
    private PageController pageBean;
    private String paged;
    private String row_size;
    private String selectedCode;
    private String table_name;
    /**
     * Both lists are raw List types, so their elements come back as Object and callers must cast
     * them.
     */
    private List codes;
    private List gridContents = null;
    /**
     * Both start as false and change only through their setters.
     */
    private boolean invalidRecords = false;
    private boolean unsavedList = false;
    private String displayLabel;

    /**
     * Only runs the ActionForm constructor, leaving every field at its declared default.
     */
    public IncrementalLoaderForm() {
        super();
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

    public void setAllowDelete(final String allowDelete) {
        this.allowDelete = allowDelete;
    }

    public void setCodes(final List codes) {
        this.codes = codes;
    }

    public void setGridContents(final List gridContents) {
        this.gridContents = gridContents;
    }

    public void setGridId(final String gridId) {
        this.gridId = gridId;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public boolean isInvalidRecords() {
        return invalidRecords;
    }

    public void setInvalidRecords(final boolean invalidRecords) {
        this.invalidRecords = invalidRecords;
    }

    public boolean isUnsavedList() {
        return unsavedList;
    }

    public void setUnsavedList(final boolean unsavedList) {
        this.unsavedList = unsavedList;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setMetatable(final Table metatable) {
        this.metatable = metatable;
    }

    public void setMethod(final String method) {
        this.method = method;
    }

    public void setNode(final String node) {
        this.node = node;
    }

    /**
     * Stores the given PageController reference itself, so later changes to that object show
     * through getPageBean.
     */
    public void setPageBean(final PageController pagebean) {
        this.pageBean = pagebean;
    }

    public void setPaged(final String paged) {
        this.paged = paged;
    }

    /**
     * Row size is held as text and never parsed here, so a non-numeric value is accepted as it
     * stands.
     */
    public void setRow_size(final String row_size) {
        this.row_size = row_size;
    }

    public void setSelectedCode(final String selectedCode) {
        this.selectedCode = selectedCode;
    }

    public void setTable_name(final String table_name) {
        this.table_name = table_name;
    }

    public String getAllowAdd() {
        return allowAdd;
    }

    public void setAllowAdd(final String allowAdd) {
        this.allowAdd = allowAdd;
    }

    public String getAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(final String allowEdit) {
        this.allowEdit = allowEdit;
    }
    
    /**
    *
    * @return the displayLabel
    */
   public String getDisplayLabel() {
       return displayLabel;
   }
   
   /**
    *
    * @param displayLabel
    *            the displayLabel to set
    */
   public void setDisplayLabel(final String displayLabel) {
       this.displayLabel = displayLabel;
   }
}
