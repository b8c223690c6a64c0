/*
 * Backs the reference-table loader screens as a Struts dispatch action. It builds a tree of
 * editable tables, shows one table's rows in a grid with optional paging, and saves grid edits one
 * row at a time. viewLoaderTree fills the shared static IncrementalLoaderConstants.TABLES map,
 * keyed by label. viewTableContents, saveContents and validate later look tables up there by the
 * request's "label" parameter, so the tree must be loaded before a grid can be opened. The numeric
 * table id, 1 to 9, picks both the read query name and the update, delete and insert statement
 * names. Select options and form fields are rebuilt on each path before forwarding to the
 * "viewTableContents" view.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.IncrementalLoaderService;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Column;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.IncrementalLoader;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.IncrementalLoaderList;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.IncrementalLoaderModel;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.Table;
import com.ralnoro.finserv.creditfraud.fcm.web.IncrementalLoaderConstants;
import com.ralnoro.finserv.creditfraud.fcm.web.form.IncrementalLoaderForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.IncrementalLoaderUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.PageController;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.actions.DispatchAction;

/*
 * Action class to manage the loaders functionality
 * 
 */
public class IncrementalLoaderAction extends DispatchAction
{
    /**
     * Compared case-insensitively with the "pageRefresh" parameter and the "reload" attribute in
     * getTableContents.
     */
    private static final String YES = "Y";
	/**
	 * These names are appended to "get" to form the read query, chosen by table id in
	 * getTableContents; for example, id 4 gives "getAddressData".
	 */
	private static final String BLOCK_CODE_NAME = "BlockCodeData";
	private static final String LOV_NAME = "LovData";	
	private static final String ENUM_NAME = "EnumData";
	private static final String ADDRESS_NAME = "AddressData";
	private static final String PHONE_NAME = "PhoneData";
	private static final String PIN_NAME="PinData";
	private static final String EMAIL_NAME="EmailData";
	private static final String ENTITY_DETAILS_NAME="EntityDetailsData";
	private static final String DATA_MASKING_NAME="DataMaskingData";
	/**
	 * Statement names set on the Table only when the LOV label is country_code, replacing the
	 * generic LOV statements.
	 */
	private static final String INSERT_COUNTRY_LOV="insertCountryLovData";
	private static final String DELETE_COUNTRY_LOV="deleteCountryLovData";
	private static final String UPDATE_COUNTRY_LOV="updateCountryLovData";
	/**
	 * Query that lists the filter codes offered for the postal_code LOV grid.
	 */
	private static final String GET_POSTAL_CODES="getPostalCodesData";
	/**
	 * Read query used in place of "getLovData" when the LOV label is country_code.
	 */
	private static final String GET_LOV_COUNTRY_CODE_DATA="getLovCountryCodeData";
	/**
	 * In this class it acts only as the flag that makes setSubTables split the enum table by enum
	 * type instead of using the fixed LOV labels.
	 */
	private static final String GET_ENUM_TYPE="getEnumTypeData";
	
	/**
	 * Both flags are read once, when the action is created, so a later change to the log level
	 * does not affect them.
	 */
	private Log log = LogFactory.getLog (this.getClass ());
	private final boolean _debugOn = log.isDebugEnabled ();
	private final boolean _errorOn = log.isErrorEnabled ();

	/**
	 * Services are looked up from the registry once per action instance, by bean name, and shared
	 * by every request this instance handles.
	 */
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry ();
	private AuthorizationManager _authManager = (AuthorizationManager) _appRegistry.getBean ("authorizationManager");
    private IncrementalLoaderService _updaterService = (IncrementalLoaderService)_appRegistry.getBean("updaterService");
    private DataMaskingService _dataMaskingService = (DataMaskingService)_appRegistry.getBean("dataMaskingService");
	
    
    /*
 * Populates the loader tree
 * @param mapping
 * @param form
 * @param req
 * @param res
 * @return ActionForward
 */
public ActionForward viewLoaderTree (ActionMapping mapping, ActionForm form, HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
   	// The locale is resolved from the request's preferred locales and is used only for the
   	// sub-table display names built in setSubTables.
   	List<Locale> locales = Collections.list(req.getLocales());
	Locale locale = ResourceBundleUtil.getSupportedLocale(locales);
	
    // Without this privilege no table list is put into the request, and the tree view is still
    // forwarded to, with no tables.
    if(_authManager.isAuthorizedForPrivilege("AVUILDR")){

	    List<Table> updaterTableList = _updaterService.getTableDefinitions();
	    
	    if(updaterTableList != null) {
	        ArrayList<Table> tableList = new ArrayList<Table>();
		    int arrSize = updaterTableList.size();
		    
		    // The LOV table (id 2) and the enum table (id 3) are not listed themselves; each is
		    // replaced by one clone per sub-label. Every other table is listed as it is, with its
		    // display name taken from the resource bundle.
		    for(int i = 0; i < arrSize; i++) {
		 	   Table tab = (Table) updaterTableList.get(i);
		 	   
		 	   if(tab.getId() == 2){
		  		  // A null query selects the fixed four LOV sub-labels in setSubTables.
		  		  setSubTables(tab, null, tableList, locale);
		 	   } else if(tab.getId() == 3){
		  		  setSubTables(tab, GET_ENUM_TYPE, tableList, locale);
		 	   } else {
		  		  tab.setDisplayName(ResourceBundleUtil.getString("fcm.loaders.overview." + tab.getName() + ".txt"));
		 		  tableList.add(tab);
		 		  
		 		  // Only the first Table seen for a name is registered. TABLES is static and
		 		  // outlives the request, so later tree loads list fresh objects but leave the
		 		  // mapped one in place.
		 		  if(IncrementalLoaderConstants.TABLES.get(tab.getName()) == null){
		 			  IncrementalLoaderConstants.TABLES.put(tab.getName(), tab);
		 		  }
		 	   }
		    }
	        req.setAttribute("updater_tables", tableList);
	        // The attribute value is the privilege code itself, not a boolean.
	        req.setAttribute("hasUpdatePrivilege", "AVUILDR");
	    }
    }
    
    // Copies the "method" parameter into a request attribute for the tree view.
    WebUtil.setParametersAsAttributes (req, new String[] { "method" });
    return mapping.findForward("treeView"); 
  }

/*
 * View corresponding table contents
 * @param mapping
 * @param form
 * @param req
 * @param res
 * @return ActionForward
 */
public ActionForward viewTableContents (ActionMapping mapping, ActionForm form, HttpServletRequest req, 
    HttpServletResponse res) throws ApplicationException {
  IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) form;

  // Clears any postal-code filter list left on the form; getTableContents sets it again only for
  // the postal_code label.
  updaterForm.setCodes(null);
  
  getTableContents(updaterForm, req);
  
  return (mapping.findForward("viewTableContents"));
}


/**
 * Gets the table contents to be displayed on the grid
 * @param form IncrementalLoaderForm
 * @param req HttpServletRequest
 * @throws ApplicationException
 */
private void getTableContents(IncrementalLoaderForm form, HttpServletRequest req) throws ApplicationException{
	List tableContents = null;
	PageController pageBean = null;
	String filterBy = null;
	String queryName = null;
	Map<String, String> params = new HashMap<String, String>();
	
	String label = null;
	String name = "";
	
	// Paging mode is assumed whenever a "recordsPerPage" attribute is already on the request.
	boolean pageable = req.getAttribute("recordsPerPage") != null;
	String pageRefresh = req.getParameter("pageRefresh");
	String reload = (String)req.getAttribute("reload");
	
	IncrementalLoaderForm updaterForm = form;
	// The id comes from "id" or "gridId"; a non-numeric value throws NumberFormatException here.
	int id = Integer.parseInt(getGridIdFromRequest(req));

	updaterForm.setId(String.valueOf(id));
	
	// Throws NavigationException for an unknown label, and reloads the table's column metadata on
	// every call.
	Table selectedTable = getTable(form, req);

	// An id outside 1 to 9 leaves name empty, so the query name becomes just "get".
	if(id == 1){
		name = BLOCK_CODE_NAME;
	} else if(id == 2){
		name = LOV_NAME;
	} else if(id == 3){
	    name = ENUM_NAME;
	} else if(id == 4){
	    name = ADDRESS_NAME;
	} else if(id == 5){
	    name = PHONE_NAME;
	} else if(id == 6){
	    name = PIN_NAME;
	} else if(id == 7){
		name = EMAIL_NAME;
	} else if(id == 8) {
		name = ENTITY_DETAILS_NAME;
	} else if(id == 9){
	    name =DATA_MASKING_NAME;
	}
	
	queryName = "get" + name;

	label = getSelectedLabel(req);

	// LOV and enum rows are filtered by a type prefix and any code; for example, the label
	// "group_code" gives type "group_code%" and code "%".
	if(id == 2 || id == 3) {
       params.put("type", label + "%");
       params.put("code", "%");
       
       if(id == 2 ){
    	  // Country codes are read through their own query, with a type pattern that matches the
    	  // iso3166_2byte entries instead of the label.
    	  if("country_code".equalsIgnoreCase(label)){
    		  params.put("type", "%iso3166_2byte%");
    		  queryName = GET_LOV_COUNTRY_CODE_DATA;
    	  } else if("postal_code".equalsIgnoreCase(label)) {
	          // For postal_code the filter list is loaded first. The selected code comes from the
	          // "code" parameter, and the first listed code is the default when none is chosen.
	          List codes = getCodes(req, updaterForm, params, GET_POSTAL_CODES);
	          filterBy = getSelectedCode(req, updaterForm);
	          
	          
	          if(StringUtil.isEmptyIgnoreSpace(filterBy) && codes != null && !codes.isEmpty()){
	        	  filterBy = (String)codes.get(0);
	          }

	          // The code pattern puts a comma and space before the filter value. For example, " 75
	          // " becomes "%, 75%", and no value at all gives "%, %".
	          params.put("code", "%, " + (filterBy != null ? filterBy.trim() : "") + "%");
    	  }
       }
    }
	
	// A full reload happens when paging is off, on a page refresh, or when saveContents set
	// "reload". All rows are read, and a pagination bean is built only above 20 rows.
	if(!pageable || 
	   YES.equalsIgnoreCase(pageRefresh) || 
       YES.equalsIgnoreCase(reload)){
	   req.removeAttribute("pageBean");
	   tableContents = _updaterService.getLoaderTransactionFields(queryName, params);
	   updaterForm.setPageBean(null);
	   
	   if(tableContents != null && tableContents.size() > 20) {
	      pageBean = PageController.getPaginationBean(req, params, tableContents);
	   }
	} else {
	   // Otherwise the pagination bean is rebuilt from the request without a row list, so its
	   // paging state comes from PageController.
	   pageBean = PageController.getPaginationBean(req, params, null);
	}

	// When a bean exists the rows are queried again with its parameter map, so the grid holds one
	// page. On the full-reload path with more than 20 rows this means the query runs twice.
	if(pageBean != null){
	   tableContents = _updaterService.getLoaderTransactionFields(queryName, pageBean.getParamMap());
	}

	updaterForm.setPageBean(pageBean);
	updaterForm.setLabel(label);
	
	// Select options must be on the request before the form is filled, because both use the
	// table's freshly loaded columns.
	if(selectedTable != null) {
		setValsInRequest(req, selectedTable);
		setValuesInForm(updaterForm, req, selectedTable, tableContents);
	}
	
	// Copies "method" and "id" into request attributes so the view can rebuild its links.
	WebUtil.setParametersAsAttributes (req, new String[] { "method", "id"});
}

/*
 * Saves the changes made to the respective table
 * @param mapping
 * @param form
 * @param req
 * @param res
 * @return ActionForward
 */
@CSRFProtect
public ActionForward saveContents (ActionMapping mapping, ActionForm form, HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
	// Runs the CSRF advice on the request before any grid data is read.
	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
	
	List loaderOriginalArr = null;
	IncrementalLoaderList savedList = null;
	IncrementalLoaderModel model = new IncrementalLoaderModel();

	String label = req.getParameter("label");
	
	// The Table is taken from the shared map by label, so this works only after the tree has
	// registered that label.
	Table currentTable = (Table)IncrementalLoaderConstants.TABLES.get(label);

	IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) form;
	
    try{
	    // For each table id, three statement names are set on the shared Table object and the
	    // model parses the submitted grid rows from the request. Because the Table lives in
	    // TABLES, these names stay set for later requests.
	    switch ((int) currentTable.getId()){
	    case 1:
	    	currentTable.setUpdateQuery("updateBlockCodeData");
	    	currentTable.setDeleteQuery("deleteBlockCodeData");
	    	currentTable.setInsertQuery("insertBlockCodeData");
	    	loaderOriginalArr = model.setBlockCodeFields(req, currentTable);
	      break;
	    case 2:
	    	// The country_code sub-table uses its own statements and parser; every other LOV label
	    	// shares the generic LOV ones.
	    	if("country_code".equals(label)){
		    	currentTable.setUpdateQuery(UPDATE_COUNTRY_LOV);
		    	currentTable.setDeleteQuery(DELETE_COUNTRY_LOV);
		    	currentTable.setInsertQuery(INSERT_COUNTRY_LOV);
	    		loaderOriginalArr = model.setCountryLovTableFields(req, currentTable);
	    	} else {
		    	currentTable.setUpdateQuery("updateLovData");
		    	currentTable.setDeleteQuery("deleteLovData");
		    	currentTable.setInsertQuery("insertLovData");
		    	loaderOriginalArr = model.setLovTableFields(req, currentTable);
	    	}
	      break;
	    case 3:
	    	currentTable.setUpdateQuery("updateEnumData");
	    	currentTable.setDeleteQuery("deleteEnumData");
	    	currentTable.setInsertQuery("insertEnumData");
	    	loaderOriginalArr = model.setEnumTableFields(req, currentTable);
	      break;
	    case 4:
	    	currentTable.setUpdateQuery("updateAddressData");
	    	currentTable.setDeleteQuery("deleteAddressData");
	    	currentTable.setInsertQuery("insertAddressData");
	    	loaderOriginalArr = model.setAddressTableFields(req, currentTable);
	      break;
	    case 5:
	    	currentTable.setUpdateQuery("updatePhoneData");
	    	currentTable.setDeleteQuery("deletePhoneData");
	    	currentTable.setInsertQuery("insertPhoneData");
	    	loaderOriginalArr = model.setPhoneTableFields(req, currentTable);
	      break;
	      
	    case 6:
	    	currentTable.setUpdateQuery("updatePinData");
	    	currentTable.setDeleteQuery("deletePinData");
	    	currentTable.setInsertQuery("insertPinData");
	    	loaderOriginalArr = model.setPinCodeTableFields(req, currentTable);
	      break;
	      
	    case 7:
	    	currentTable.setUpdateQuery("updateEmailData");
	    	currentTable.setDeleteQuery("deleteEmailData");
	    	currentTable.setInsertQuery("insertEmailData");
	    	loaderOriginalArr = model.setEmailTableFields(req, currentTable);
	      break;
	      
	    case 8:
	    	currentTable.setUpdateQuery("updateEntityDetailsData");
	    	currentTable.setDeleteQuery("deleteEntityDetailsData");
	    	currentTable.setInsertQuery("insertEntityDetailsData");
	    	loaderOriginalArr = model.setEntityDetailsFields(req, currentTable);
	        break;
	   
	    case 9:
	    	currentTable.setUpdateQuery("updateDataMaskingData");
	    	currentTable.setDeleteQuery("deleteDataMaskingData");
	    	currentTable.setInsertQuery("insertDataMaskingData");
	    	loaderOriginalArr = model.setDataMaskingFields(req, currentTable);
	        break;  
	    }
	    
	    // Validation runs before any save. On any error nothing is saved, and the submitted rows
	    // are shown again with the failing beans marked.
	    ActionErrors errors = validate (mapping, req, loaderOriginalArr);

	    if (errors != null && errors.size() > 0) {
	      updaterForm.setInvalidRecords(true);
	      updaterForm.setGridContents(loaderOriginalArr);
	      
	      if(currentTable != null) {
	    	  setValsInRequest(req, currentTable);
	    	  setValuesInForm(updaterForm, req, currentTable, loaderOriginalArr);
	      }
	      
	      return (mapping.findForward("viewTableContents"));
	    }
	    
	    // Rows are saved one by one, and the returned list holds only the rows that hit a data
	    // access error.
	    savedList = (IncrementalLoaderList) updateContents(req, loaderOriginalArr, currentTable);
	    req.setAttribute("id", req.getParameter("gridId"));
	    WebUtil.setParametersAsAttributes(req, new String[] {"method", "id", "node" });
	    String action = null;
	    
	    // Every row saved: the "reload" attribute makes viewTableContents re-read the full data,
	    // and the message key is always fcm.loaders.action.save.update.txt, with the table name as
	    // its parameter.
	    if (savedList == null || savedList.size() <= 0) {
		    action = "update";
		    
		    req.setAttribute("confirmationMessage", !StringUtil.isEmptyIgnoreSpace(action) ? "fcm.loaders.action.save." + action + ".txt" : "");
		    req.setAttribute("reload", YES);
		    req.setAttribute("confirmationMsgParams", currentTable.getName());
		    return viewTableContents(mapping, updaterForm, req, res);
	    }else {
		    // Some rows failed: only those rows are shown again, with the last failure message as
		    // the confirmation text.
		    updaterForm.setUnsavedList(true);
		    setValsInRequest(req, currentTable);
		    setValuesInForm(updaterForm, req, currentTable, savedList);
		    req.setAttribute("confirmationMessage", savedList.getErrorMsg());
		    req.setAttribute("confirmationMsgParams", currentTable.getName());
		    req.setAttribute("errorMessage", " ");
		    return (mapping.findForward("viewTableContents"));
	    }
    } catch(Exception e){
       log.error("Error is " + e.getMessage());
       req.setAttribute("confirmationMessage", "fcm.loaders.action.save.notSave.txt");
       req.setAttribute("confirmationMsgParams", currentTable.getName());
       req.setAttribute("errorMessage", " "); 

       throw new ApplicationException(new ResourceEntry("fcm.loaders.action.save.notSave.txt"));
    }
}

/*
 * Performs the changes made by the user
 * @param req HttpServletRequest
 * @param loaderOriginalArr List
 * @param metatable Table
 * @return List
 * @throws ApplicationException
 */
private List updateContents(HttpServletRequest req, List loaderOriginalArr, Table metatable) throws ApplicationException {
	// The result is empty when the input is null or empty or when every row saved.
	IncrementalLoaderList unsavedList = new IncrementalLoaderList();
	List saveList = null;
	
	  if(loaderOriginalArr != null && loaderOriginalArr.size() > 0) {
	      int loadersize= loaderOriginalArr.size(); 
	      for(int i=0;i<loadersize;i++) {
		    try {
		      // Each row goes to save in its own one-element list, so a data access failure is
		      // recorded for that row and the loop moves on to the next.
		      saveList = new ArrayList();
		      saveList.add(loaderOriginalArr.get(i));
	
		      _updaterService.save(saveList, metatable);
		      ((IncrementalLoader)loaderOriginalArr.get(i)).setMode("");
	
		    }catch(DataAccessRuntimeException dare){
				// The failed row is kept, and the error message and code are overwritten on each
				// failure, so the last failure is the one reported.
				unsavedList.add(loaderOriginalArr.get(i));
				unsavedList.setErrorMsg(dare.getMessage());
				unsavedList.setErrorCode(dare.getErrorCode());
				dare.printStackTrace();
				
				if(_errorOn){
				   log.error("Data Access Error " + dare.getMessage());
				}
			} catch(Exception e){
			   // Any other exception stops the loop at this row. Rows before it have already been
			   // passed to save, and the exception is rethrown as a ServiceException.
			   e.printStackTrace();
			   
			   if(_errorOn){
				  log.error("Error is " + e.getMessage());
			   }
	
			   throw new ServiceException(e.getMessage());
			}
	      }
      }
	return unsavedList;
}

/**
 * Returns the metadata of the selected table from the tree
 * @param req HttpServletRequest
 * @param form ActionForm
 * @return Table
 * @throws ApplicationException
 */
private Table getSelectedTable(HttpServletRequest req, ActionForm form) throws ApplicationException {
	String label = req.getParameter("label");	    
    Table selectedTable = IncrementalLoaderConstants.TABLES.get(label);
    
    // A missing or unknown label is treated as a navigation error rather than returning null.
    if(selectedTable == null) {
      throw new NavigationException();
    }
    
	return selectedTable;
}

/**
 * Returns the metadata of the selected table from the tree
 * @param form ActionForm
 * @param req HttpServletRequest
 * @return Table
 * @throws ApplicationException
 */
private Table getTable(ActionForm form, HttpServletRequest req) throws ApplicationException {
	IncrementalLoaderModel model = new IncrementalLoaderModel();
	Table selectedTable = getSelectedTable(req, form);
	String label = req.getParameter("label") != null ? req.getParameter("label") : "";
	List<Column> columnList, columns = null;
	
	if(selectedTable != null) {
		// Column metadata is looked up by table id, while the raw columns are looked up by table
		// name.
		columnList = model.getColumnMetadata(String.valueOf(selectedTable.getId()), _updaterService);
		
		// The country_code sub-table builds its columns from the raw column list alone; every
		// other table merges the raw columns with the id metadata.
		if(selectedTable.getId() == 2 && "country_code".equals(label)){
		   columns = model.getCountryLovColumns(model.getColumns(selectedTable.getName(), _updaterService));
		} else {
		   columns = model.getTableColumns(model.getColumns(selectedTable.getName(), _updaterService), columnList);
		}
		
		// The columns are stored on the shared Table object, so later requests such as validate
		// and saveContents see them.
		selectedTable.setColumns(columns);
	}
	
	// The put happens only when the label is already mapped, and it writes back the same object
	// that getSelectedTable read from that entry.
	if(IncrementalLoaderConstants.TABLES.get(label) != null) {
	   IncrementalLoaderConstants.TABLES.put(label, selectedTable);
	}
	
	// The view reads "metatable" and "columns" from the request to draw the grid.
	req.setAttribute("metatable", selectedTable);
	req.setAttribute("columns", columns);
	
	return selectedTable;
}

/**
 * To set list of all values to appear in select boxes or as options in the request
 * to the underlying jsp. All the list included in this method are those which should
 * appear in list box (or select) on the grid for the columns whose type is SELECT
 * @param req HttpServletRequest
 * @param argTable Table
 * @throws ApplicationException
 */
private void setValsInRequest(HttpServletRequest req, Table argTable) throws ApplicationException {
	// List of values to appear in select boxes will be put and set in the
	// request
	List<Locale> locales = Collections.list(req.getLocales());
	Locale locale = ResourceBundleUtil.getSupportedLocale(locales);
	
	// Requires the columns loaded by getTable; they are read again on each pass through the loop.
	int colSize = argTable.getColumns().size();
	    
    for (int i = 0; i < colSize; i++) {
        Column currentColumn = (Column) argTable.getColumns().get(i);
        
        // Only SELECT columns get options. Each gets a request attribute named after the column
        // plus "_VALS", holding maps whose "code" is the shown label and whose "codeValue" is the
        // stored value.
        if("SELECT".equalsIgnoreCase(currentColumn.getDisplayType())) {
    	    List<Map<String, String>> selectValues = new ArrayList<Map<String, String>>();
    	    
    	    if("BLOCK_TYPE".equals(currentColumn.getName())) {
    	    	// Block type offers two fixed values, each shown as itself.
    	    	String[] code = {"S", "T"};
    	    	for(int j = 0; j < code.length; j++) {
    	    		Map<String, String> m = new HashMap<String, String>();
    				m.put("code", code[j]);
    				m.put("codeValue", code[j]);
    					
    			    selectValues.add(m);
    	    	}
    	    }
    	    
    	    if("LOV_LOCALE".equals(currentColumn.getName())) {
				// Locale columns offer a single choice: the localized default label mapped to
				// en_US.
				String[] code = {ResourceBundleUtil.getString("fcm.loaders.select.default.txt", locale)};
				String[] codeValue =  {"en_US"};
				
				for(int j = 0; j < code.length; j++) {
					Map<String, String> m = new HashMap<String, String>();
					m.put("code", code[j]);
					m.put("codeValue", codeValue[j]);
						
			        selectValues.add(m);
				}
			}
    	    
    	   if("ENUM_LOCALE".equals(currentColumn.getName())){
				String[] code = {ResourceBundleUtil.getString("fcm.loaders.select.default.txt", locale)};
				String[] codeValue =  {"en_US"};
				
				for(int j = 0; j < code.length; j++) {
					Map<String, String> m = new HashMap<String, String>();
					m.put("code", code[j]);
					m.put("codeValue", codeValue[j]);
						
				    selectValues.add(m);
				}
    	   }
    	   
    	   if("MASKING_OPTION".equals(currentColumn.getName())){
    		    // A fixed "No Masking" entry with value NONE comes first, followed by the options
    		    // from the masking service.
    		    Map<String, String> noMasking = new HashMap<String, String>(); 
        	    noMasking.put("code", "No Masking");
        	    noMasking.put("codeValue", "NONE");
        	    selectValues.add(noMasking);
        	    
    		    List<DataMasking> mo = _dataMaskingService.getMaskingOptions();
        	    
				for(int j = 0; j < mo.size(); j++) {
					Map<String, String> m = new HashMap<String, String>();
                    DataMasking maskingOption=mo.get(j);
					m.put("code", maskingOption.getMaskingOptName());
					m.put("codeValue", maskingOption.getMaskingOption());
						
				    selectValues.add(m);
				}
    	   }
    	   
    	   if("MASKING_TYPE".equals(currentColumn.getName())){
    		   // A "None" entry with an empty value comes first, followed by the masking types
    		   // from the service.
    		   Map<String, String> noMasking = new HashMap<String, String>(); 
        	   noMasking.put("code", "None");
        	   noMasking.put("codeValue", "");
        	   selectValues.add(noMasking);
    		    List<DataMasking> ml = _dataMaskingService.getDataMaskingList();
        	    
				for(int j = 0; j < ml.size(); j++) {
					Map<String, String> m = new HashMap<String, String>();
                    DataMasking maskingType=ml.get(j);
					m.put("code", maskingType.getMaskingName());
					m.put("codeValue", maskingType.getMaskingType());
						
				    selectValues.add(m);
				}
    	   }
    	   
    	   // The flag columns offer 0 and 1, and TYPE offers six data types. Labels come from keys
    	   // such as "fcm.loaders.select.currency.txt" for the value currency.
    	   if("SECURED".equals(currentColumn.getName()) || "FULFILLMENT_VAR".equals(currentColumn.getName()) || "CALL_SCRIPT_VAR".equals(currentColumn.getName()) || "TYPE".equals(currentColumn.getName())) {
				List<String> codeValues = new ArrayList<String>();
				
				if("TYPE".equals(currentColumn.getName())){
				    codeValues.add("string");
				    codeValues.add("number");
				    codeValues.add("currency");
					codeValues.add("date");
					codeValues.add("time");
					codeValues.add("timestamp");
				} else {
				    codeValues.add("0");
				    codeValues.add("1");
				}
				
				for(int j = 0; j < codeValues.size(); j++) {
					Map<String, String> m = new HashMap<String, String>();
					m.put("code", ResourceBundleUtil.getString("fcm.loaders.select." + (String)codeValues.get(j) + ".txt", locale));
					m.put("codeValue", (String)codeValues.get(j));
						
				    selectValues.add(m);
				}
    	    }
    	
            // A SELECT column whose name matches none of the cases above still gets an attribute,
            // holding an empty list.
            req.setAttribute(currentColumn.getName() + "_VALS", selectValues);
        }
    }
}

/**
 * Sets the field values of IncrementalLoaderForm from the given table,
 * table contents and the request parameters.
 * @param form IncrementalLoaderForm
 * @param req HttpServletRequest
 * @param selectedTable Table
 * @param tableContents List
 * @throws ApplicationException
 */
private void setValuesInForm(IncrementalLoaderForm form, HttpServletRequest req, Table selectedTable, List tableContents) throws ApplicationException {
	form.setGridContents(tableContents);
	form.setMetatable(selectedTable);
	
	if(selectedTable != null){
		form.setTable_name(selectedTable.getName());
	}
	
	// Throws NavigationException when neither "id" nor "gridId" is on the request.
	form.setGridId(String.valueOf(getGridIdFromRequest(req)));
	// Row size is "0" when there are no contents.
	form.setRow_size(tableContents != null ? String.valueOf(tableContents.size()) : "0");
	form.setAllowDelete(String.valueOf(selectedTable.getAllowDelete()));
	form.setMethod(req.getParameter("method"));
	form.setId(req.getParameter("id"));
	form.setNode(req.getParameter("node"));
	form.setLabel(req.getParameter("label"));
	
	// Enum sub-tables, with table name FCM_ENUM, are labelled with the label plus the localized
	// segment text; for example, "STATUS" becomes "STATUS " followed by that text. entityDetail
	// uses its LabelTranslations key, and every other label uses the plain overview key.
	if(!"FCM_ENUM".equals(form.getTable_name().toUpperCase())){
	    if("FCM_ENTITY_DETAIL_METADATA".equals(req.getParameter("label"))) {
			form.setDisplayLabel(ResourceBundleUtil.getString("fcm.loaders.overview." + req.getParameter("label") + ".txt"));
	    } else if("entityDetail".equals(req.getParameter("label"))) {
							form.setDisplayLabel(ResourceBundleUtil.getString("fcm.loaders.overview." + req.getParameter("label") + "LabelTranslations.txt"));
	    }
	    else {
	     	form.setDisplayLabel(ResourceBundleUtil.getString("fcm.loaders.overview." + req.getParameter("label") + ".txt"));
	    }
	} else {
		form.setDisplayLabel(req.getParameter("label") + " " + ResourceBundleUtil.getString("fcm.loaders.overview.segment.txt"));
	}
}

/**
 * Gets the codes that are used to filter the postal codes
 * @param req HttpServletRequest
 * @param form IncrementalLoaderForm
 * @param param Map
 * @param queryName String
 * @return List
 * @throws ApplicationException
 */
private List getCodes (HttpServletRequest req, IncrementalLoaderForm form, Map  param, String queryName) throws ApplicationException {
  List codes = null;

  // The filter codes are stored on both the request and the form so the view can draw the filter
  // list.
  codes = _updaterService.getFilterType(queryName, param);
  req.setAttribute("codes", codes);
  form.setCodes(codes);  
  
  return codes;	
}

/**
 * Gets the selected code that is used to filter the results
 * @param req HttpServletRequest
 * @param form IncrementalLoaderForm
 * @return String
 * @throws ApplicationException
 */
private String getSelectedCode(HttpServletRequest req, IncrementalLoaderForm form) throws ApplicationException {
	String state = "";
	  
	// Returns null when there is no "code" parameter. An empty value is returned as it is, and the
	// caller treats a blank value as unset too.
	if(req.getParameter("code") == null){
	   return null;
    }
  
    state = req.getParameter("code");
    req.setAttribute("selectedCode", state);
    form.setSelectedCode(state);  
    
    return state;
}

/**
 * Gets the selected node label
 * @param req HttpServletRequest
 * @return String
 * @throws ApplicationException
 */
private String getSelectedLabel (HttpServletRequest req) 
    throws ApplicationException {
      String label = null;
      
      // A grid request without a label cannot be resolved, so it is treated as a navigation error.
      if(req.getParameter("label") == null){
         throw new NavigationException();
      }
      
      label = req.getParameter("label");
      
      return label;
}

/**
 * Gets the id belonging to the selected node
 * @param req HttpServletRequest
 * @return String
 * @throws ApplicationException
 */
private String getGridIdFromRequest(HttpServletRequest req) throws ApplicationException {
	String gridId = null;
	
	// "id" takes precedence over "gridId", and a request with neither is treated as a navigation
	// error.
	if(req.getParameter("id") == null) {
		gridId = req.getParameter("gridId");
		
		if(gridId == null){
			throw new NavigationException();
		}
	} else {
		gridId = req.getParameter("id");
	}
	
    return gridId != null ? gridId : "0";	
}

/**
 * Sets the corresponding sub tables of the LOV table (country, group, postal code
 * and entity detail) or of the enum table (one per enum type)
 * @param argTable Table
 * @param argQuery String 
 * @param argUpdaterTableList List
 * @param locale Locale
 * @throws ApplicationException
 */
private void setSubTables(Table argTable, String argQuery, List<Table> argUpdaterTableList, Locale locale) throws ApplicationException {
 	List<String> codes = new ArrayList<String>();
 	List<String> codeValues = new ArrayList<String>(); 
 	
 	// Enum mode makes one sub-table per enum type returned by the service, each displayed as the
 	// type plus the localized segment text.
 	if(GET_ENUM_TYPE.equals(argQuery)){
 		codes = _updaterService.getEnumTypes();
 		
 		for(int i = 0; i < codes.size(); i++){
 			codeValues.add(codes.get(i) + " " + ResourceBundleUtil.getString("fcm.loaders.overview.segment.txt", locale));
 		}
 	} else {
 		// LOV mode uses four fixed labels; entityDetail takes its display name from the
 		// LabelTranslations key.
 		codes.add("country_code");
 		codes.add("group_code");
 		codes.add("postal_code");
 		codes.add("entityDetail");
 		
 		for(int i = 0; i < codes.size(); i++){
 			if("entityDetail".equals(codes.get(i))) {
			    codeValues.add(ResourceBundleUtil.getString("fcm.loaders.overview." + codes.get(i) + "LabelTranslations.txt", locale));
 			} else {
 			    codeValues.add(ResourceBundleUtil.getString("fcm.loaders.overview." + codes.get(i) + ".txt", locale));
 			}
 		}
 	}
 	
	if(codes != null) {
 	   for(int j = 0; j < codes.size(); j++){
		  Table newTable = new Table();
 		  // Each sub-table is a clone of the parent, so it keeps id 2 or 3. That keeps the
 		  // id-based query choice in getTableContents and saveContents working, while the label
 		  // tells the sub-tables apart.
 		  newTable = (Table)argTable.clone();

 		  newTable.setLabel(codes.get(j));
 		  newTable.setDisplayName(codeValues.get(j));
 		  
 		  argUpdaterTableList.add(newTable);
 		  
 		  // Registered only once per label; later tree loads add fresh clones to the list but
 		  // leave the mapped instance in place.
 		  if(IncrementalLoaderConstants.TABLES.get(codes.get(j)) == null){
			  IncrementalLoaderConstants.TABLES.put(codes.get(j), newTable);
		  }
 	   }
 	}
}


/**
 * Validates the required and maximum length constraints of the input columns
 * for every added or changed row, marking the invalid beans with an error
 * @param mapping ActionMapping
 * @param request HttpServletRequest
 * @param loaders List
 * @return ActionErrors
 */
private ActionErrors validate (ActionMapping mapping, HttpServletRequest request, List loaders) {
    
    ActionErrors actionErrors = new ActionErrors();
    String val;
  
    String label = request.getParameter("label");
	Table currentTable = (Table) IncrementalLoaderConstants.TABLES.get(label);
  
    if(currentTable != null) {
      // The grid posts one "Mode" value per row; blank rows and rows marked "Delete" are skipped.
      String[] modes = request.getParameterValues("Mode");    	 

      if(modes != null) {
	    int modesArrSize = modes.length;
		int cnt = 0;
		
	    for(int modeCnt = 0; modeCnt < modesArrSize; modeCnt++){
	      String mode = modes[modeCnt];
		  IncrementalLoader bean;
			  
		  if(!StringUtil.isEmptyIgnoreSpace(mode) && 
	         !"Delete".equals(mode)){
	         // cnt counts only the checked rows and indexes the parsed loaders list, while modeCnt
	         // indexes the request values. For example, modes ["", "Edit", "Delete", "Add"] check
	         // request row 1 against loaders[0] and request row 3 against loaders[1], with rows
	         // reported as 1 and 2.
	         cnt++;
		     bean = (IncrementalLoader)loaders.get(cnt-1);
			  
			  if(currentTable != null){
		         List colList = currentTable.getColumns();

		         if(colList != null){
		        	int colListSize = colList.size();
		        	
				    for(int i=0 ; i < colListSize ;i++) {
					   Column currentColumn = (Column)currentTable.getColumns().get(i);
					   
					   // Only INPUT columns are checked.
					   if("INPUT".equalsIgnoreCase(currentColumn.getDisplayType().trim())){
						  // A newly added LOV row is given en_US as its previous locale instead of
						  // a value read from the request.
						  if("PREV_LOV_LOCALE".equals(currentColumn.getDisplayName()) && "Add".equals(mode) && currentTable.getId() == 2){
							  val = "en_US";
						  } else {
						      val = IncrementalLoaderUtil.getRequestValue(request, modeCnt, currentColumn.getDisplayName());
						  }

						  // When the display-name field is blank, the value is read again under
						  // the column name.
						  if(StringUtil.isEmptyIgnoreSpace(val)){
				              val = IncrementalLoaderUtil.getRequestValue(request, modeCnt, currentColumn.getName());
						  }

				          // Required fields are enforced only for columns whose visible flag is
				          // "1".
				          if(currentColumn.isRequired() && StringUtil.isEmptyIgnoreSpace(val) && "1".equals(currentColumn.getVisible())) {
				            actionErrors.add("fcm.loader.error.required", new ActionMessage ("fcm.loader.error.required", currentColumn.getName(), currentColumn.getName(), String.valueOf(cnt)));
				            bean.setError("error");
				          }          
				          
				          // Length is counted in characters; for example, with a maximum length of
				          // 10 an 11-character value is flagged, and only visible columns are
				          // checked.
				          if(!StringUtil.isEmptyIgnoreSpace(val) && val.length() > currentColumn.getMaxlength() && "1".equals(currentColumn.getVisible())){
				            actionErrors.add("fcm.loader.error.maxlength", new ActionMessage ("fcm.loader.error.maxlength", "", currentColumn.getName() + " in " + String.valueOf(cnt), String.valueOf(currentColumn.getMaxlength())));		        	  
				            bean.setError("error");
				          }
					   }
			        }
			     }
			  }
		  }
	    }
      }
    }

    // Returns an empty ActionErrors when the table is not registered or no modes were posted.
    return actionErrors;  
  }

}
