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
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.actions.DispatchAction;

/**
 * An extension of the Struts <code>Action</code> class that provides core
 * management logic for incremental updates
 */

public class IncrementalLoaderAction extends DispatchAction {

	private Log log = LogFactory.getLog(this.getClass());
	/**
	 * Both flags are read once at construction, so later changes to the log level do not affect
	 * them.
	 */
	private final boolean _debugOn = log.isDebugEnabled();
	private final boolean _errorOn = log.isErrorEnabled();
	private AppRegistry _appRegistry;
	private AuthorizationManager _authManager;
	private IncrementalLoaderService _updaterService;
	private DataMaskingService _dataMaskingService;
	private static final Logger audit = LogManager.getLogger("Audit.Manager.IncrementalLoaderActions");

	private static final String YES = "Y";
	private static final String BLOCK_CODE_NAME = "BlockCodeData";
	private static final String LOV_NAME = "LovData";
	private static final String ENUM_NAME = "EnumData";
	private static final String ADDRESS_NAME = "AddressData";
	private static final String PHONE_NAME = "PhoneData";
	private static final String PIN_NAME = "PinData";
	private static final String EMAIL_NAME = "EmailData";
	private static final String ENTITY_DETAILS_NAME = "EntityDetailsData";
	private static final String DATA_MASKING_NAME = "DataMaskingData";
	private static final String INSERT_COUNTRY_LOV = "insertCountryLovData";
	private static final String DELETE_COUNTRY_LOV = "deleteCountryLovData";
	private static final String UPDATE_COUNTRY_LOV = "updateCountryLovData";
	private static final String GET_POSTAL_CODES = "getPostalCodesData";
	private static final String GET_LOV_COUNTRY_CODE_DATA = "getLovCountryCodeData";
	private static final String GET_ENUM_TYPE = "getEnumTypeData";

	public IncrementalLoaderAction() {
		// Services are looked up once when this action is constructed and then used for every
		// request it handles.
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_authManager = (AuthorizationManager)_appRegistry.getBean("authorizationManager");
		_updaterService = (IncrementalLoaderService)_appRegistry.getBean("updaterService");
		_dataMaskingService = (DataMaskingService)_appRegistry.getBean("dataMaskingService");
	}

	/**
	 * Builds the list of loader tables shown in the updater tree view
	 * 
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 * @param form The <code>IncrementalLoaderForm</code> corresponding to the page
	 * @param req The servlet request we are processing
	 * @param res The servlet response we are creating
	 * @return An <code>ActionForward</code> describing where we should be
	 *         navigated
	 */

	public ActionForward viewLoaderTree(final ActionMapping mapping,
			final ActionForm form,
			final HttpServletRequest req,
			final HttpServletResponse res)
	throws ApplicationException
	{
		List<Locale> lst;
		Locale locale;
		lst = Collections.list(req.getLocales());
		locale = ResourceBundleUtil.getSupportedLocale(lst);

		// Without the AVUILDR privilege no tables or privilege attribute are set, and the tree
		// view is still returned.
		if (_authManager.isAuthorizedForPrivilege("AVUILDR")) {
				List<Table> updaterTableList = _updaterService.getTableDefinitions();
				if (updaterTableList != null) {
					ArrayList<Table> tableList = new ArrayList<Table>();
					Table tab;
					int arrSize = updaterTableList.size();
					for (int i = 0; i < arrSize; i++) {
						tab = updaterTableList.get(i);
						// Table 2 (LOV) and table 3 (enum) are not listed themselves. Each is
						// replaced by one cloned sub-table per code.
						if (tab.getId() == 2) {
							setSubTables(tab, null, tableList, locale, null);
						} else if (tab.getId() == 3) {
							setSubTables(tab, GET_ENUM_TYPE, tableList, locale, req);
						} else {
							// The display name comes from the key "fcm.loaders.overview.<table
							// name>.txt" in the request's supported locale.
							tab.setDisplayName(ResourceBundleUtil.getString("fcm.loaders.overview." +  tab.getName() + ".txt", locale));
							tableList.add(tab);
							// The first Table registered under a name is kept. Later builds of the
							// tree do not replace it.
							if(IncrementalLoaderConstants.TABLES.get(tab.getName()) == null){
								IncrementalLoaderConstants.TABLES.put(tab.getName(),tab);
								}
							}
						}
					req.setAttribute("updater_tables", tableList);
					req.setAttribute("hasUpdatePrivilege", "AVUILDR");
				}
        }
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		return mapping.findForward("treeView");
	}

	/**
	 * Get/Post details for the contents of Table viewer
	 * 
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 * @param form The <code>IncrementalLoaderForm</code> corresponding to the page
	 * @param req The servlet request we are processing
	 * @param res The servlet response we are creating
	 * @return An <code>ActionForward</code> describing where we should be
	 *         navigated
	 */

	@Audit(action = "VIEW")
	public ActionForward viewTableContents(final ActionMapping mapping,
			final ActionForm form,
			final HttpServletRequest req,
			final HttpServletResponse res)
	throws ApplicationException
	{
		IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) form;
		audit.debug("Viewing contents of {} ...", updaterForm.getLabel());
		// The postal-code filter list is cleared. getTableContents fills it again only for the
		// postal_code LOV.
		updaterForm.setCodes(null);
		getTableContents(updaterForm, req);
		audit.info("Viewed contents of {}.", updaterForm.getLabel());
		return mapping.findForward("viewTableContents");
	}

	/**
	 * Method to get contents of the table used by update methods
	 * 
	 * @param form The <code>IncrementalLoaderForm</code> corresponding to the page
	 * @param req The servlet request we are processing
	 */

	private void getTableContents(IncrementalLoaderForm form, HttpServletRequest req)
	throws ApplicationException {
		List tableContents = null;
		PageController pageBean = null;
		String filterBy=null;
		int id;
		String name;
		String queryName=null;
		Map<String, String> params = new HashMap<String, String>();
		String label = null;
		boolean pageable = (req.getAttribute("recordsPerPage") != null);
		final String pageRefresh = req.getParameter("pageRefresh");
		String reload = (String) req.getAttribute("reload");
		IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) form;
		// The id comes from "id" or else "gridId" and must be numeric for parseInt.
		id = Integer.parseInt(getGridIdFromRequest(req));
		updaterForm.setId(String.valueOf(id));
		// getTable throws NavigationException when the label is not in
		// IncrementalLoaderConstants.TABLES. That map is filled by viewLoaderTree, so the tree has
		// to have been built first.
		final Table selectedTable = getTable(form, req);
		name = "";
		if (id == 1) { // Block Codes
			name = BLOCK_CODE_NAME; 
		} else if (id == 2) { // LOV
			name = LOV_NAME;
		} else if (id == 3) { // Enum type
			name = ENUM_NAME;
		} else if (id == 4) { // Address data
			name = ADDRESS_NAME;
		} else if (id == 5) { // Phone data
			name = PHONE_NAME;
		} else if (id == 6) { // Pin Code data
			name = PIN_NAME;
		} else if (id == 7) { // Email data
			name = EMAIL_NAME;
		} else if (id == 8) { // Entity Details data
			name = ENTITY_DETAILS_NAME;
		} else if (id == 9) { // Data Masking data
			name = DATA_MASKING_NAME;
		}
		// The query name follows from the table id. Example: id 4 gives "getAddressData".
		queryName = "get" + name;
		label = getSelectedLabel(req);
		if (id == 2 || id == 3) {
			// type is a LIKE prefix on the sub-table label and code matches anything. Example:
			// label "group_code" gives type "group_code%".
			params.put("type", label + "%");
			params.put("code", "%");
			if (id == 2) { // LOV
				if ("country_code".equalsIgnoreCase(label)) {
					// country code LOV has a different content
					params.put("type", "%iso3166_2byte%");
					queryName = GET_LOV_COUNTRY_CODE_DATA;
				} else if ("postal_code".equalsIgnoreCase(label)) {
					// make a call to get filter types
					final List codes = getCodes(req, updaterForm, params, GET_POSTAL_CODES);
					filterBy = getSelectedCode(req, updaterForm);
					if (StringUtil.isEmptyIgnoreSpace(filterBy)) { // select the first item in the "codes" list by default
						filterBy = (String) codes.get(0);
					}
					// The selected code, trimmed, must follow a comma and a space in the stored
					// value. Example: filterBy " NY " gives "%, NY%".
					params.put("code", "%, " + filterBy.trim() + "%");
				}
			}
		}
		// When recordsPerPage is already present and neither a page refresh nor a reload was asked
		// for, the pagination state is rebuilt from the request without fetching all rows.
		if (pageable && !YES.equalsIgnoreCase(pageRefresh) && !YES.equalsIgnoreCase(reload)) {
			pageBean = PageController.getPaginationBean(req, params, null);
		} else { // calculate page navigation
			req.removeAttribute("pageBean");
			// Otherwise every matching row is fetched so that the pagination can be worked out
			// from the full result.
			tableContents = _updaterService.getLoaderTransactionFields(queryName,params);
			updaterForm.setPageBean(null);
			if (tableContents != null && tableContents.size() > 20) // no need to set pagination if resultset size is less than the records per page
				pageBean = PageController.getPaginationBean(req, params,tableContents);
		}
		if (pageBean != null) { // set table contents after calculating pagination
			// When paging applies, the rows are fetched again with the page bean's parameters, so
			// only the current page is loaded.
			tableContents = _updaterService.getLoaderTransactionFields(queryName,pageBean.getParamMap());
		}
		updaterForm.setPageBean(pageBean);
		updaterForm.setLabel(label); // set params in the form
		if (selectedTable != null) {
			setValsInRequest(req, selectedTable);
			setValuesInForm(updaterForm, req, selectedTable, tableContents);
		}
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });
	}

	/**
	 * Save the contents of the table
	 * 
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 * @param form The <code>IncrementalLoaderForm</code> corresponding to the page
	 * @param req The servlet request we are processing
	 * @param res The servlet response we are creating
	 * @return An <code>ActionForward</code> describing where we should be
	 *         navigated
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveContents(final ActionMapping mapping,
			final ActionForm form,
			final HttpServletRequest req,
			final HttpServletResponse res)
	throws ApplicationException
	{
		ActionErrors errors = null;
		List loaderOriginalArr = null;
		IncrementalLoaderList savedList = null;
		IncrementalLoaderModel model = new IncrementalLoaderModel();
		String action=null;
		final String label = req.getParameter("label");
		Table currentTable = null;
		currentTable = IncrementalLoaderConstants.TABLES.get(label);
		IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) form;
		audit.debug("Saving contents of {} ...", updaterForm.getLabel());
		try {
			// The query names set below are written onto the Table held in
			// IncrementalLoaderConstants.TABLES, so they stay on that shared object for later
			// requests.
			switch ((int) currentTable.getId()) {
			case 1: // BLOCK_CODES  table
				currentTable.setUpdateQuery("updateBlockCodeData");
				currentTable.setDeleteQuery("deleteBlockCodeData");
				currentTable.setInsertQuery("insertBlockCodeData");
				loaderOriginalArr = model.setBlockCodeFields(req, currentTable);
				break;
			case 2: // LOV
				// The country_code sub-table of the LOV table uses its own queries and field
				// mapping. Every other LOV label shares the generic LOV ones.
				if ("country_code".equals(label)) {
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
			case 3: // ENUM
				currentTable.setUpdateQuery("updateEnumData");
				currentTable.setDeleteQuery("deleteEnumData");
				currentTable.setInsertQuery("insertEnumData");
				loaderOriginalArr = model.setEnumTableFields(req, currentTable);
				break;
			case 4: // ADDRESS
				currentTable.setUpdateQuery("updateAddressData");
				currentTable.setDeleteQuery("deleteAddressData");
				currentTable.setInsertQuery("insertAddressData");
				loaderOriginalArr = model.setAddressTableFields(req, currentTable);
				break;
			case 5: // PHONE
				currentTable.setUpdateQuery("updatePhoneData");
				currentTable.setDeleteQuery("deletePhoneData");
				currentTable.setInsertQuery("insertPhoneData");
				loaderOriginalArr = model.setPhoneTableFields(req, currentTable);
				break;
			case 6: // PIN
				currentTable.setUpdateQuery("updatePinData");
				currentTable.setDeleteQuery("deletePinData");
				currentTable.setInsertQuery("insertPinData");
				loaderOriginalArr = model.setPinCodeTableFields(req, currentTable);
				break;
			case 7: // EMAIL
				currentTable.setUpdateQuery("updateEmailData");
				currentTable.setDeleteQuery("deleteEmailData");
				currentTable.setInsertQuery("insertEmailData");
				loaderOriginalArr = model.setEmailTableFields(req, currentTable);
				break;
			case 8: // ENTITY DETAILS
				currentTable.setUpdateQuery("updateEntityDetailsData");
				currentTable.setDeleteQuery("deleteEntityDetailsData");
				currentTable.setInsertQuery("insertEntityDetailsData");
				loaderOriginalArr = model.setEntityDetailsFields(req, currentTable);
				break;
			case 9: // DATA_MASKING
				currentTable.setUpdateQuery("updateDataMaskingData");
				currentTable.setDeleteQuery("deleteDataMaskingData");
				currentTable.setInsertQuery("insertDataMaskingData");
				loaderOriginalArr = model.setDataMaskingFields(req, currentTable);
				break;
			}
			// On validation errors the submitted rows, not the stored ones, are shown again, with
			// invalidRecords set so the page can flag them.
			errors = validate(mapping, req, loaderOriginalArr);
			if (errors != null && errors.size() > 0) {
				updaterForm.setInvalidRecords(true);
				updaterForm.setGridContents(loaderOriginalArr);
				if (currentTable != null) {
					setValsInRequest(req, currentTable);
					setValuesInForm(updaterForm, req, currentTable, loaderOriginalArr);
				}
				audit.error("Failed to save contents of {}, due to validation.", updaterForm.getLabel());
				return mapping.findForward("viewTableContents");
			}
			savedList = (IncrementalLoaderList) updateContents(req, loaderOriginalArr, currentTable);
			req.setAttribute("id", req.getParameter("gridId"));
			WebUtil.setParametersAsAttributes(req, new String[] { "method", "id", "node" });
			// A non-empty result means some rows failed. Only those rows are shown again, together
			// with the last error message.
			if (savedList != null && savedList.size() > 0) {
				updaterForm.setUnsavedList(true);
				setValsInRequest(req, currentTable);
				setValuesInForm(updaterForm, req, currentTable, savedList);
				req.setAttribute("confirmationMessage", savedList.getErrorMsg());
				req.setAttribute("confirmationMsgParams", currentTable.getName());
				req.setAttribute("errorMessage", " ");
				audit.warn("Partially save contents of {}, some getting errors.", updaterForm.getLabel());
				return mapping.findForward("viewTableContents"); // partially saved...
			}
			// action is always "update" here, so the message key is always
			// "fcm.loaders.action.save.update.fmt.txt".
			action = "update";
			req.setAttribute("confirmationMessage",
					!StringUtil.isEmptyIgnoreSpace(action) ? "fcm.loaders.action.save." + action + ".fmt.txt" : "");
			// reload=Y makes getTableContents skip the cached page state and query again, so the
			// saved rows appear.
			req.setAttribute("reload", YES);
			req.setAttribute("confirmationMsgParams", currentTable.getName());
			audit.warn("Saved contents of {}.", updaterForm.getLabel());
			return viewTableContents(mapping, updaterForm, req, res);
		} catch (Exception e) {
			// Every failure in this block is turned into the generic not-saved
			// ApplicationException. This includes the ServiceException from updateContents and
			// navigation errors from the re-view.
			log.error("Error is " + e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.loaders.action.save.notSave.fmt.txt");
			req.setAttribute("confirmationMsgParams", currentTable.getName());
			req.setAttribute("errorMessage", " ");
			audit.error("Failed to save contents of {}.", updaterForm.getLabel());
			throw new ApplicationException(new ResourceEntry("fcm.loaders.action.save.notSave.fmt.txt"));
		}
	}

	/**
	 * Update the contents of the table used by actual updater
	 * 
	 * @param req The servlet request we are processing
	 * @param loaderOriginalArr The <code>List</code> containing all the updated rows
	 *        in the table
	 * @param metatable The <code>Table</code> instance containing meta data
	 *        information from table
	 * @return An <code>List</code> containing the list of rows that remain
	 *         unsaved, along with the last error message
	 */

	private List updateContents(HttpServletRequest req, List loaderOriginalArr, Table metatable) throws ApplicationException {
		IncrementalLoaderList unsavedList = new IncrementalLoaderList();
		List saveList = null;
		// A null or empty input gives back an empty list, which the caller treats as a full
		// success.
		if (loaderOriginalArr != null && loaderOriginalArr.size() > 0) {
			int loadersize = loaderOriginalArr.size();
			for (int i = 0; i < loadersize; i++) {
				try {
					saveList = new ArrayList();
					saveList.add(loaderOriginalArr.get(i));
					// Each row is saved in its own call, so a data-access failure on one row does
					// not stop the rows after it.
					_updaterService.save(saveList, metatable);
					((IncrementalLoader) loaderOriginalArr.get(i)).setMode("");
				}
				catch (DataAccessRuntimeException dare) { // exception on individual record
					// The failed row is kept for redisplay. The message and code hold only the
					// most recent failure, which overwrites any earlier one.
					unsavedList.add(loaderOriginalArr.get(i));
					unsavedList.setErrorMsg(dare.getMessage());
					unsavedList.setErrorCode(dare.getErrorCode());
					dare.printStackTrace();
					if (_errorOn)
						log.error("Data Access Error " + dare.getMessage());
				}
				catch (Exception e) {
					// Any other exception ends the loop at once. Rows before it have already been
					// passed to save and keep an empty mode.
					e.printStackTrace();
					if (_errorOn)
						log.error("Error is " + e.getMessage());
					throw new ServiceException(e.getMessage()); 
				} // end of catch block
			} // end of for block
		} // end of if loaderArr != null
		return unsavedList;
	}

	/**
	 * Get a reference to <code>Table</code> object for all the sub tables like country_code, postal_code. etc
	 * 
	 * @param req The servlet request we are processing.
	 * @param form The <code>Form</code> associated with this action.
	 */

	private Table getSelectedTable(HttpServletRequest req, ActionForm form)
	throws ApplicationException
	{
		String label = req.getParameter("label");
		Table selectedTable = IncrementalLoaderConstants.TABLES.get(label);
		// Only labels already registered in TABLES by the tree view are accepted.
		if (selectedTable == null){
			throw new NavigationException();
		}
		return selectedTable;
	}

	/**
	 * Get table details including meta data, meta model and meta metadata
	 * 
	 * @param req The servlet request we are processing.
	 * @param form The <code>Form</code> associated with this action.
	 * @return Updater table of type <code>Table</code> containing all meta data information..
	 */

	private Table getTable(final ActionForm form, HttpServletRequest req)
	throws ApplicationException
	{
		IncrementalLoaderModel model = new IncrementalLoaderModel();
		Table selectedTable = getSelectedTable(req, form);
		String label = req.getParameter("label") != null ? req.getParameter("label") : "";
		List<Column> columns = null;
		if (selectedTable != null) {
			// Column metadata is read from the service on every call, not cached.
			List<Column> columnList = model.getColumnMetadata(String.valueOf(selectedTable.getId()), _updaterService);
			// The country_code LOV builds its columns with a separate mapping instead of merging
			// them with the table's column metadata.
			if (selectedTable.getId() == 2 && "country_code".equals(label)){
				// country code LOV has a different DB relation
				columns = model.getCountryLovColumns(model.getColumns(selectedTable.getName(),_updaterService));
			} else {
				columns = model.getTableColumns(model.getColumns(selectedTable.getName(),_updaterService),columnList);
			}
			// The columns are set on the shared Table from TABLES. validate and setValsInRequest
			// read them from there during later saves.
			selectedTable.setColumns(columns);
		}
		if(IncrementalLoaderConstants.TABLES.get(label) != null){
			IncrementalLoaderConstants.TABLES.put(label, selectedTable);
		}
		req.setAttribute("metatable", selectedTable);
		req.setAttribute("columns", columns);
		return selectedTable;
	}

	/**
	 * Method that sets the value to be displayed in the select box
	 * in the add/edit/delete mode
	 * 
	 * @param req The servlet request we are processing.
	 * @param argTable The <code>Table</code> selected object populated with all table details
	 */
	private void setValsInRequest(HttpServletRequest req, Table argTable)
	throws ApplicationException
	{
		List<Map<String, String>> selectValues;
		Column currentColumn;
		List<Locale> lst;
		Locale locale;
		lst = Collections.list(req.getLocales());
		locale = ResourceBundleUtil.getSupportedLocale(lst);
		final int colSize = argTable.getColumns().size();
		for (int i = 0; i < colSize; i++) {
			currentColumn = (Column) argTable.getColumns().get(i);
			// Each SELECT column gets a list of maps: "code" is the text shown and "codeValue" is
			// the value submitted.
			if ("SELECT".equalsIgnoreCase(currentColumn.getDisplayType())) {
				selectValues = new ArrayList<Map<String, String>>();
				if ("BLOCK_TYPE".equals(currentColumn.getName())) {
						Map<String, String> m;
                        // Example: BLOCK_TYPE gives BLOCK_TYPE_VALS = [{code S, codeValue S},
                        // {code T, codeValue T}].
                        String[] code = { "S", "T"};
                        for (int j = 0; j < code.length; j++) {
                            m = new HashMap<String, String>();
                            m.put("code", code[j]);
                            m.put("codeValue", code[j]);
                            selectValues.add(m);
                        }
				}
				if ("LOV_LOCALE".equals(currentColumn.getName())) {  
						Map<String, String> m;
                        // The locale columns offer only en_US, under a localized default label.
                        String[] code = {ResourceBundleUtil.getString("fcm.loaders.select.default.txt", locale) };
                        String[] codeValue = { "en_US" };
                        for (int j = 0; j < code.length; j++) {
                            m = new HashMap<String, String>();
                            m.put("code", code[j]);
                            m.put("codeValue", codeValue[j]);
                            selectValues.add(m);
                        }
                }
				if ("ENUM_LOCALE".equals(currentColumn.getName())) {
						Map<String, String> m;
                        String[] code = {ResourceBundleUtil.getString("fcm.loaders.select.default.txt", locale) };
                        String[] codeValue = { "en_US" };
                        for (int j = 0; j < code.length; j++) {
                            m = new HashMap<String, String>();
                            m.put("code", code[j]);
                            m.put("codeValue", codeValue[j]);
                            selectValues.add(m);
                        }
                }
				if ("MASKING_OPTION".equals(currentColumn.getName())) {
						Map<String, String> m;
                        List<DataMasking> mo;
                        // A "No Masking" entry with value NONE comes before the options from the
                        // service.
                        Map<String, String> noMasking = new HashMap<String, String>();
                        noMasking.put("code", "No Masking");
                        noMasking.put("codeValue", "NONE");
                        selectValues.add(noMasking);
                        mo = _dataMaskingService.getMaskingOptions();
                        DataMasking maskingOption;
                        for(int j = 0; j < mo.size(); j++){
                        	 m = new HashMap<String, String>();
                        	 maskingOption = mo.get(j);
                        	 m.put("code", maskingOption.getMaskingOptName());
                        	 m.put("codeValue", maskingOption.getMaskingOption());
                        	 selectValues.add(m);
                         }
                }
				if ("MASKING_TYPE".equals(currentColumn.getName())) {
						Map<String, String> m;
						List<DataMasking> ml;
						// A "None" entry with an empty value comes before the masking types from
						// the service.
						Map<String, String> noMasking = new HashMap<String, String>();
                        noMasking.put("code", "None");
                        noMasking.put("codeValue", "");
                        selectValues.add(noMasking);
                        ml = _dataMaskingService.getDataMaskingList();
                        DataMasking maskingType;
                        for(int j = 0; j < ml.size(); j++){
                        	m = new HashMap<String, String>();
                        	maskingType = ml.get(j);
                        	m.put("code", maskingType.getMaskingName());
                        	m.put("codeValue", maskingType.getMaskingType());
                        	selectValues.add(m);
                        }
                }
				// TYPE offers data types and the other three columns offer 0/1. Labels come from
				// "fcm.loaders.select.<value>.txt", for example "fcm.loaders.select.1.txt".
				if ("SECURED".equals(currentColumn.getName()) || "FULFILLMENT_VAR".equals(currentColumn.getName()) || 
						"CALL_SCRIPT_VAR".equals(currentColumn.getName()) || "TYPE".equals(currentColumn.getName())) { // data types for TYPE, otherwise no/yes
						Map<String, String> m;
						List<String> values = new ArrayList<String>();
						if ("TYPE".equals(currentColumn.getName())){
							values.add("string");
							values.add("number");
							values.add("currency");
							values.add("date");
							values.add("time");
							values.add("timestamp");
						} else {
							values.add("0");
							values.add("1");
						}
                        for (int j = 0; j < values.size(); j++) {
                            m = new HashMap<String, String>();
                            m.put("code", ResourceBundleUtil.getString("fcm.loaders.select." +  values.get(j) + ".txt", locale));
                            m.put("codeValue", values.get(j));
                            selectValues.add(m);
                        }
                    }
				// A SELECT column with no match above still gets an empty list under "<column
				// name>_VALS".
				req.setAttribute(currentColumn.getName() + "_VALS", selectValues);
				} // end of if "SELECT"
		}
	}

	/**
	 * Sets table values in the form
	 * 
	 * @param form The <code>IncrementalLoaderForm</code> instance to be set up
	 * @param req The servlet request we are processing.
	 * @param selectedTable The <code>Table</code> corresponding to the currently
	 *        selected entity
	 * @param tableContents The <code>List</code> corresponding to the currently
	 *        selected entity
	 */

	private void setValuesInForm(IncrementalLoaderForm form, HttpServletRequest req, Table selectedTable, List tableContents)
	throws ApplicationException
	{
		form.setGridContents(tableContents);
		form.setMetatable(selectedTable);
		if (selectedTable != null)
			form.setTable_name(selectedTable.getName());
		form.setGridId(String.valueOf(getGridIdFromRequest(req)));
		form.setRow_size(tableContents != null ? String.valueOf(tableContents.size()) : "0");
		form.setAllowDelete(String.valueOf(selectedTable.getAllowDelete()));
		form.setMethod(req.getParameter("method"));
		form.setId(req.getParameter("id"));
		form.setNode(req.getParameter("node"));
		form.setLabel(req.getParameter("label"));
		List<Locale> lst;
		Locale locale;
		lst = Collections.list(req.getLocales());
		locale = ResourceBundleUtil.getSupportedLocale(lst);
		// The enum table shows its label through the segment format, with the label as its
		// argument.
		if (!"FCM_ENUM".equals(form.getTable_name().toUpperCase())) {
			if("FCM_ENTITY_DETAIL_METADATA".equals((req.getParameter("label")))){
				form.setDisplayLabel(ResourceBundleUtil.getString("fcm.loaders.overview." + req.getParameter("label") + ".txt", locale));
			}else if("entityDetail".equals((req.getParameter("label")))){
				// The entityDetail label uses a differently named key. Example:
				// "fcm.loaders.overview.entityDetailLabelTranslations.txt".
				form.setDisplayLabel(ResourceBundleUtil.getString("fcm.loaders.overview." + req.getParameter("label") + "LabelTranslations.txt", locale));
			} else {
				form.setDisplayLabel(ResourceBundleUtil.getString("fcm.loaders.overview." + req.getParameter("label") + ".txt", locale));
			}
		} else {
			form.setDisplayLabel(ResourceBundleUtil.getString("fcm.loaders.overview.segment.fmt.txt",
					new String[] { req.getParameter("label") }, Collections.list(req.getLocales())));
		}
	}

	/**
	 * Method to pick up codes for fetching state, postal details etc from DB
	 * @param req The servlet request we are processing.
	 * @return A <code>List</code> containing the filter codes
	 */
	private List getCodes(HttpServletRequest req, IncrementalLoaderForm form, Map param, String queryName)
	throws ApplicationException
	{
		List codes = null;
		codes = _updaterService.getFilterType(queryName,param);
		req.setAttribute("codes", codes);
		form.setCodes(codes);
		return codes;
	}

	/**
	 * Gets the code selected by user for filtering purposes...
	 * @param req The servlet request we are processing.
	 * @return The selected code, or <code>null</code> if none was given
	 */

	private String getSelectedCode(HttpServletRequest req, IncrementalLoaderForm form)
	throws ApplicationException
	{
		String state = "";
		// A missing "code" parameter gives null. An empty one is returned as is, and the caller
		// treats both as no selection.
		if (req.getParameter("code") == null) { return null; }
		state = req.getParameter("code");
		req.setAttribute("selectedCode", state);
		form.setSelectedCode(state);
		return state;
	}

	/**
	 * Gets the label  ( table name) from the request object. 
	 * User has clicked on a node in the updater tree view to launch this action.
	 * @param req The servlet request we are processing.
	 * @return Table name.. 
	 */

	private String getSelectedLabel(HttpServletRequest req)
	throws ApplicationException
	{
		String label = null;
		if (req.getParameter("label") == null)
			throw new NavigationException();
		label = req.getParameter("label");
		return label;
	}

	
	/**
	 * Get the value of id of the table from the request object
	 * 
	 * @param req The servlet request we are processing.
	 * @return A <code>String</code> containing the value of id.
	 */

	private String getGridIdFromRequest(HttpServletRequest req)
	throws ApplicationException
	{
		String gridId = null;
		// "id" takes precedence over "gridId". NavigationException is thrown when both are absent.
		if (req.getParameter("id") == null) {
			gridId = req.getParameter("gridId");
			if (gridId == null) { throw new NavigationException(); }
		} else {
			gridId = req.getParameter("id");
		}
		return gridId != null ? gridId : "0";
	}

	/**
	 * A method to create the sub-tables for LOV and Enum
	 * 
	 * @param argTable The <code>Table</code> the sub-tables are cloned from
	 * @param argUpdaterTableList The list of <code>Table</code> objects
	 * 								the sub-tables are added to.
	 */

	private void setSubTables(Table argTable, String argQuery, List<Table> argUpdaterTableList, Locale locale, HttpServletRequest req)
	throws ApplicationException
	{
		List<String> codes = new ArrayList<String>();
		List<String> codeValues = new ArrayList<String>();
		Table newTable;
		// Enum sub-tables are named through the segment format using the request's locales, so req
		// must be non-null on this path. The LOV path uses the locale passed in.
		if (GET_ENUM_TYPE.equals(argQuery)) {
			codes = _updaterService.getEnumTypes();
			for (int i = 0; i < codes.size(); i++) {
				codeValues.add(ResourceBundleUtil.getString("fcm.loaders.overview.segment.fmt.txt",
						new String[] { codes.get(i) }, Collections.list(req.getLocales())));
			}
		} else { // LOVs
			codes.add("country_code");
			codes.add("group_code");
			codes.add("postal_code");
			codes.add("entityDetail");
			// codes and codeValues are built in step, so index j in one matches index j in the
			// other.
			for (int i = 0; i < codes.size(); i++) {
				if("entityDetail".equals(codes.get(i))){
					codeValues.add(ResourceBundleUtil.getString("fcm.loaders.overview." + codes.get(i) + "LabelTranslations.txt", locale));
				}else{
					codeValues.add(ResourceBundleUtil.getString("fcm.loaders.overview." + codes.get(i) + ".txt", locale));
				}
			}
		}
		if (codes != null) {
			for (int j = 0; j < codes.size(); j++) {
				newTable = new Table();
				// Each sub-table is a clone of the parent that differs in label and display name,
				// so it keeps the parent's id.
				newTable = (Table) argTable.clone();
				newTable.setLabel(codes.get(j));
				newTable.setDisplayName(codeValues.get(j));
				argUpdaterTableList.add(newTable);
				// Sub-tables are registered under their label, for example "postal_code". An
				// existing entry is kept.
				if(IncrementalLoaderConstants.TABLES.get((String) codes.get(j)) == null){
					IncrementalLoaderConstants.TABLES.put((String) codes.get(j),newTable);
					}
			}
		}
	}

	/**
     * Validates mandatory fields specified on data maintenance screen. 
     * 
     * @param mapping The <code>ActionMapping</code> used to select this instance
     * @param request The servlet request we are processing
     * @param loaders The <code>List</code> of loader rows built from the request
     * @return The validation errors found
     */

    private ActionErrors validate(final ActionMapping mapping,
            						  final HttpServletRequest request,
            						  final List loaders)
    {
        ActionErrors actionErrors = new ActionErrors();
        String val = null;
        IncrementalLoader bean;
        String label = request.getParameter("label");
		Table currentTable = IncrementalLoaderConstants.TABLES.get(label);
		if (currentTable != null) {
			int modesArrSize;
			List colList;
			Column currentColumn;
			// Each entry of "Mode" belongs to one submitted grid row, and its position is the row
			// index used to read that row's other request values. Rows whose mode is empty or
			// "Delete" are not checked.
			String[] modes = request.getParameterValues("Mode");
            if(modes != null){
            	modesArrSize = modes.length;
            	String mode;
            	int cnt = 0;
            	for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
            		mode = modes[modeCnt];
            		if (!StringUtil.isEmptyIgnoreSpace(mode) && !("Delete".equals(mode))) {
            			cnt++;
            			// cnt counts only the rows being checked and indexes loaders from zero, so
            			// loaders must hold exactly the non-empty, non-Delete rows in submission
            			// order. Example: modes ["", "Edit", "Delete", "Add"] check request rows 1
            			// and 3 against loaders[0] and loaders[1], reported as rows 1 and 2.
            			bean = (IncrementalLoader) loaders.get(cnt-1);
            			if (currentTable != null) {
            				colList = currentTable.getColumns();
            				if(colList != null){
            					int colListSize = colList.size();
            					for (int i = 0; i < colListSize; i++) {
            						currentColumn = (Column) currentTable.getColumns().get(i);
            						if ("INPUT".equalsIgnoreCase(currentColumn.getDisplayType().trim())) {
            							// a newly added LOV row defaults its previous locale to en_US
            							if("PREV_LOV_LOCALE".equals(currentColumn.getDisplayName())
                                                && "Add".equals(mode)
                                                && currentTable.getId() == 2){
                                            val="en_US";
                                        }else{
                                            // A value is looked up under the column's display name
                                            // first and under its column name only when that gives
                                            // nothing blank-free.
                                            val = IncrementalLoaderUtil.getRequestValue(request, modeCnt, currentColumn.getDisplayName());
                                        }
            							if (StringUtil.isEmptyIgnoreSpace(val)) {
            								val = IncrementalLoaderUtil.getRequestValue(request, modeCnt, currentColumn.getName());
            							}
            							if (currentColumn.isRequired()) {
            								if (StringUtil.isEmptyIgnoreSpace(val)) {
            									// A missing required value is reported only for
            									// columns whose visible flag is "1". Hidden columns
            									// pass even when empty.
            									if("1".equals(currentColumn.getVisible())){  
            										actionErrors.add("fcm.loader.error.required.fmt.txt",
                                                 new ActionMessage("fcm.loader.error.required.fmt.txt",
                                                		 currentColumn.getName(),
                                                		 currentColumn.getName(),
                                                		 String.valueOf(cnt)));
            										bean.setError("error");
            									}
            								}
            							}
            							// Length is checked against the column's maxlength only
            							// for non-blank values, and again only visible columns
            							// raise an error.
            							if (!StringUtil.isEmptyIgnoreSpace(val)) { 
        									// set error if the value is greater than maxlength 
        									if(val.length() > currentColumn.getMaxlength()){
        										if("1".equals(currentColumn.getVisible())){  
                                                actionErrors.add("fcm.loader.error.maxlength.fmt.txt",
                                                        new ActionMessage("fcm.loader.error.maxlength.fmt.txt",
                                                        "",
                                                        currentColumn.getName() + " in " + String.valueOf(cnt),
                                                		String.valueOf(currentColumn.getMaxlength())));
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
            }
		}
		return actionErrors;
    }
}
