/*
 * Struts dispatch controller for the loader screens: it builds a tree of editable reference-data
 * tables, shows one table's rows in a paged grid, and validates and saves edited rows through the
 * loader service. Table metadata is cached in the shared static map
 * IncrementalLoaderConstants.TABLES, keyed by table name or label. viewLoaderTree fills that map,
 * and getTable, saveContents and validate look tables up in it by the request's label parameter,
 * so a tree view must have cached an entry before grid requests for that label succeed. A grid
 * view goes through getTableContents, which picks a query from the numeric grid id, applies label-
 * and code-based filters, pages large results, then pushes dropdown choices into request
 * attributes and rows into the form. A save sets insert, update and delete query names on the
 * cached table, converts the posted rows, validates them, saves each row on its own, and then
 * either shows the failed rows again or redisplays the reloaded grid.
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
import com.ralnoro.finserv.creditfraud.fcm.ClientDataType;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.IncrementalLoaderService;
import com.ralnoro.finserv.creditfraud.fcm.sysmgmt.BlockCode;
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
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.text.MessageFormat;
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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * <p>
 * IncrementalLoaderAction is used as the controller for the loader actions request.
 * 
 */
public class IncrementalLoaderAction extends DispatchAction {
	
	/**
	 * Per-instance diagnostic log; audit events go to the separate named logger below.
	 */
	private Log log = LogFactory.getLog(getClass());
	private static final Logger audit = LogManager.getLogger("Audit.Manager.IncrementalLoaderActions");
	/**
	 * Prefix for each block code usage line that validate appends under the "in use" error.
	 */
	private static final String INDENT = " -- ";
	/**
	 * Compared case-insensitively with the pageRefresh parameter and the reload attribute to force
	 * a full refetch.
	 */
	private static final String YES = "Y";
	/**
	 * The names from here to DATA_MASKING_NAME are prefixed with "get" in getTableContents to form
	 * the fetch query for grid ids 1 to 9.
	 */
	private static final String BLOCK_CODE_NAME = "BlockCodeData";
	private static final String LOV_NAME = "LovData";
	private static final String ENUM_NAME = "EnumData";
	private static final String ADDRESS_NAME = "AddressData";
	private static final String PHONE_NAME = "PhoneData";
	private static final String PIN_NAME = "PinData";
	private static final String EMAIL_NAME = "EmailData";
	private static final String ENTITY_DETAILS_NAME = "EntityDetailsData";
	private static final String DATA_MASKING_NAME = "DataMaskingData";
	/**
	 * Query names used by saveContents only for the LOV table when the label is country_code.
	 */
	private static final String INSERT_COUNTRY_LOV = "insertCountryLovData";
	private static final String DELETE_COUNTRY_LOV = "deleteCountryLovData";
	private static final String UPDATE_COUNTRY_LOV = "updateCountryLovData";
	/**
	 * Filter queries: postal codes for the postal_code LOV and enum types for grid id 3, both run
	 * through getCodes.
	 */
	private static final String GET_POSTAL_CODES = "getPostalCodesData";
	private static final String GET_LOV_COUNTRY_CODE_DATA = "getLovCountryCodeData";
	private static final String GET_ENUM_TYPE = "getEnumTypes";

	/**
	 * Service collaborators, each looked up by bean name once per action instance in the
	 * constructor.
	 */
	private AppRegistry _appRegistry;
	private AuthorizationManager _authManager;
	private IncrementalLoaderService _updaterService;
	private DataMaskingService _dataMaskingService;
	private ConfigurationService _configurationService;
	/**
	 * Shared bundle helper used for all localized labels and messages in this action.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory
	.getAppRegistry().getResourceBundleUtil();

	/**
	 * Looks up every collaborator from the application registry; a bean of the wrong type fails
	 * the cast here, at construction.
	 */
	public IncrementalLoaderAction() {
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_authManager = (AuthorizationManager) _appRegistry
				.getBean("authorizationManager");
		_updaterService = (IncrementalLoaderService) _appRegistry
				.getBean("updaterService");
		_dataMaskingService = (DataMaskingService) _appRegistry
				.getBean("dataMaskingService");
		_configurationService = (ConfigurationService) _appRegistry
				.getBean("configurationService");
	}

	/**
	 * Method retrieves all the tables and their columns
	 * This method generates a tree view of all the loader tables list. 
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward treeView
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	public ActionForward viewLoaderTree(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		// Reduces the browser's preferred locales, in order, to one locale the bundles support.
		List<Locale> locales = Collections.list(req.getLocales());
		Locale locale = resourceBundleUtil.getSupportedLocale(locales);

		// Without the AVUILDR privilege no table list is set, but the tree page is still forwarded
		// to.
		if (_authManager
				.isAuthorizedForPrivilege("AVUILDR")) {
			List<Table> updaterTableList = _updaterService.getTableDefinitions();
			if (updaterTableList != null) {
				ArrayList<Table> tableList = new ArrayList<Table>();
				Table tab = null;
				Locale tempLocale = locale;
				int arrSize = updaterTableList.size();

				for (int i = 0; i < arrSize; i++) {
					tab = updaterTableList.get(i);		
					// The table with id 2 (the LOV table) is not listed itself; setSubTables
					// expands it into one node per LOV label.
					if (tab.getId() == 2) {
						setSubTables(tab, null, tableList, tempLocale, null);
					} else {
						// Replace the label with locale-specific value
						tab.setDisplayName(resourceBundleUtil.getString("fcm.loaders.overview."
								+ tab.getName() + ".txt", tempLocale));
						tableList.add(tab);
						// Only the first table object seen for a name is cached; later tree views
						// leave that entry in place.
						if (IncrementalLoaderConstants.TABLES.get(tab.getName()) == null) {
							IncrementalLoaderConstants.TABLES.put(tab
									.getName(), tab);
						}
					}
				}

				req.setAttribute("updater_tables", tableList);
				// The attribute carries the privilege code string itself rather than a boolean.
				req.setAttribute("hasUpdatePrivilege", "AVUILDR");
			}
		}

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		return mapping.findForward("treeView");
	}

	/**
	 * Method retrieves table contents and displays on a table view grid
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward viewTableContents
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	@Audit(action = "VIEW")
	public ActionForward viewTableContents(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Shares its work with saveContents, which calls this method after a successful save.
		IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) form;
		
		audit.debug("Viewing contents of {} ...", updaterForm.getLabel());
		// Clears filter codes from any earlier view; only the postal_code and enum paths set them
		// again, through getCodes.
		updaterForm.setCodes(null);
		getTableContents(updaterForm, req);
		audit.info("Viewed contents of {}.", updaterForm.getLabel());
		return mapping.findForward("viewTableContents");
	}

	/**
	 * method retrieves the table contents and displays them on the grid 
	 * by invoking the service method based on the request
	 * 
	 * @param form
	 * @param req
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	private void getTableContents(IncrementalLoaderForm form,
			HttpServletRequest req) throws ApplicationException {

		// Builds the query name and parameters from id, label and selected code, fetches the rows
		// (paged when large), and fills the form and request for the grid page.
		List tableContents = null;

		// Pagination
		PageController pageBean = null;
		String filterBy = null;
		String queryName = null;
		Map<String, String> params = new HashMap<String, String>();
		String label = null;
		Table selectedTable = null;
		// Paging state is in use only when some earlier step stored a recordsPerPage request
		// attribute.
		boolean pageable = (req.getAttribute("recordsPerPage") != null ) ? true : false;
		
		String pageRefresh = req.getParameter("pageRefresh");
		// Set to "Y" by saveContents after a successful save so that the grid is refetched in
		// full.
		String reload = (String) req.getAttribute("reload");

		IncrementalLoaderForm updaterForm = form;
		// The id parameter wins over gridId; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int id = Integer.parseInt(getGridIdFromRequest(req));
		updaterForm.setId(String.valueOf(id));

		// Get the selected table
		selectedTable = getTable(form, req);

		// Maps the grid id to a query stem, e.g. id 4 gives "AddressData" and the query
		// "getAddressData"; other ids leave the stem empty.
		String name = "";
		if(id == 1){
			name = BLOCK_CODE_NAME;
		}
		else if(id == 2){
			name = LOV_NAME;
		}
		else if(id == 3){
			name = ENUM_NAME;
		}
		else if(id == 4){
			name = ADDRESS_NAME;
		}
		else if(id == 5){
			name = PHONE_NAME;
		}
		else if(id == 6){
			name = PIN_NAME;
		}
		else if(id == 7){
			name = EMAIL_NAME;
		}
		else if(id == 8){
			name = ENTITY_DETAILS_NAME;
		}
		else if(id == 9){
			name = DATA_MASKING_NAME;
		}
		queryName = "get" + name;
		
		// Get the selected label
		label = getSelectedLabel(req);

		// LOV rows are matched by type prefix: label "group_code" gives type "group_code%" and
		// code "%", which matches every code.
		if (id == 2) {
			params.put("type", label + "%");
			params.put("code", "%");

			// Country codes use their own query and a fixed type pattern instead of the label
			// prefix.
			if ("country_code".equalsIgnoreCase(label)) {
				params.put("type", "%iso3166_2byte%");
				queryName = GET_LOV_COUNTRY_CODE_DATA;
			} else if ("postal_code".equalsIgnoreCase(label)) {
				List codes = getCodes(req, updaterForm, params,
						GET_POSTAL_CODES);
				filterBy = getSelectedCode(req, updaterForm);

				if (StringUtil.isEmptyIgnoreSpace(filterBy)) {
					filterBy = codes.isEmpty() ? "" : (String) codes.get(0);
					updaterForm.setSelectedCode(filterBy);
				}

				params.put("code", "%, " + filterBy.trim() + "%");
			}
		} else if (id == 3) { 
			// Enums are filtered by an exact type; with none chosen the first available type is
			// used and stored on the form.
			List codes = getCodes(req, updaterForm, params, GET_ENUM_TYPE);
			filterBy = getSelectedCode(req, updaterForm);
			if (StringUtil.isEmptyIgnoreSpace(filterBy)) {
				filterBy = codes.isEmpty() ? "" : (String) codes.get(0);
				updaterForm.setSelectedCode(filterBy);
			}
			params.put("code", filterBy);
			updaterForm.setAvailableCodes(_updaterService
					.getAvailableEnumTypes());
		}
		// Fetches the whole result when not paging or when a refresh or reload is asked for; only
		// results over 20 rows get a page bean.
		if (!pageable || YES.equalsIgnoreCase(pageRefresh) || YES.equalsIgnoreCase(reload)) {
			req.removeAttribute("pageBean");
			tableContents = _updaterService.getLoaderTransactionFields(queryName,
					params);
			updaterForm.setPageBean(null);

			// A result of, say, 25 rows is thus fetched twice: once whole to build the page bean,
			// then once more below with the page parameters.
			if (tableContents != null && tableContents.size() > 20) {
				pageBean = PageController.getPaginationBean(req, params, tableContents);
			}
		}
		else {
			// Otherwise the page bean is rebuilt from the existing paging state without a fresh
			// full fetch.
			pageBean = PageController.getPaginationBean(req, params, null);
		}

		// The page bean's parameter map replaces the plain filter parameters so only the current
		// page is loaded.
		if (pageBean != null) {
			tableContents = _updaterService.getLoaderTransactionFields(queryName,
					pageBean.getParamMap());
		}

		// A null page bean means the grid shows the whole result without paging.
		updaterForm.setPageBean(pageBean);
		updaterForm.setLabel(label);
		
		// getTable has already thrown for an unknown label, so this branch runs whenever control
		// reaches it.
		if (selectedTable != null) {			
			setValsInRequest(req, selectedTable);
			setValuesInForm(updaterForm, req, selectedTable, tableContents);
		}

		WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });

	}

	/**
	 * Method persists contents of the grid back to the database
	 * 
	 * @param mapping
	 * @param form
	 * @param req
	 * @param res
	 * @return ActionForward viewTableContents
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveContents(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		
		// Saves a posted grid: picks the table's insert, update and delete query names, converts
		// the rows, validates, saves each row and chooses the result page.
		List loaderOriginalArr = null;
		IncrementalLoaderList savedList = null;
		IncrementalLoaderModel model = new IncrementalLoaderModel();
		String label = req.getParameter("label");
		// The table comes from the shared cache, so the query names set below stay on that cached
		// object for later requests.
		Table currentTable = IncrementalLoaderConstants.TABLES.get(label);

		IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) form;
		audit.debug("Saving contents of {} ...", updaterForm.getLabel());
		
		try {
			// Each case sets the three query names and converts the posted grid into row beans; an
			// id outside 1 to 9 leaves the row list null.
			switch ((int)currentTable.getId()) {
				case 1:
					// Block codes
					currentTable.setUpdateQuery("updateBlockCodeData");
					currentTable.setDeleteQuery("deleteBlockCodeData");
					currentTable.setInsertQuery("insertBlockCodeData");
					loaderOriginalArr = model.setBlockCodeFields(req, currentTable);
					break;
				case 2:
					// LOV selected, check to see if it is the Country LOV
					if ("country_code".equals(label)) {
						// Update Country LOV
						currentTable.setUpdateQuery(UPDATE_COUNTRY_LOV);
						currentTable.setDeleteQuery(DELETE_COUNTRY_LOV);
						currentTable.setInsertQuery(INSERT_COUNTRY_LOV);
						loaderOriginalArr = model.setCountryLovTableFields(req, currentTable);
					} else {
						// Update normal LOV
						currentTable.setUpdateQuery("updateLovData");
						currentTable.setDeleteQuery("deleteLovData");
						currentTable.setInsertQuery("insertLovData");
						loaderOriginalArr = model.setLovTableFields(req, currentTable);
					}
					break;
				case 3:
					//Enums
					currentTable.setUpdateQuery("updateEnumData");
					currentTable.setDeleteQuery("deleteEnumData");
					currentTable.setInsertQuery("insertEnumData");
					loaderOriginalArr = model.setEnumTableFields(req, currentTable);
					break;
				case 4:
					// Address
					currentTable.setUpdateQuery("updateAddressData");
					currentTable.setDeleteQuery("deleteAddressData");
					currentTable.setInsertQuery("insertAddressData");
					loaderOriginalArr = model.setAddressTableFields(req, currentTable);
					break;
				case 5:
					// Phone
					currentTable.setUpdateQuery("updatePhoneData");
					currentTable.setDeleteQuery("deletePhoneData");
					currentTable.setInsertQuery("insertPhoneData");
					loaderOriginalArr = model.setPhoneTableFields(req, currentTable);
					break;
				case 6:
					// Pin code or Postal code
					currentTable.setUpdateQuery("updatePinData");
					currentTable.setDeleteQuery("deletePinData");
					currentTable.setInsertQuery("insertPinData");
					loaderOriginalArr = model.setPinCodeTableFields(req, currentTable);
					break;
				case 7:
					// Email
					currentTable.setUpdateQuery("updateEmailData");
					currentTable.setDeleteQuery("deleteEmailData");
					currentTable.setInsertQuery("insertEmailData");
					loaderOriginalArr = model.setEmailTableFields(req, currentTable);
					break;
				case 8:
					// Entity Details Metadata
					currentTable.setUpdateQuery("updateEntityDetailsData");
					currentTable.setDeleteQuery("deleteEntityDetailsData");
					currentTable.setInsertQuery("insertEntityDetailsData");
					loaderOriginalArr = model.setEntityDetailsFields(req, currentTable);
					break;
				case 9:
					// Data Masking
					currentTable.setUpdateQuery("updateDataMaskingData");
					currentTable.setDeleteQuery("deleteDataMaskingData");
					currentTable.setInsertQuery("insertDataMaskingData");
					loaderOriginalArr = model.setDataMaskingFields(req, currentTable);
					break;
			}

			// Checks every changed row before any save, so one invalid row blocks saving the whole
			// grid.
			List errors =  validate(mapping, req, loaderOriginalArr);
			
			// On validation errors the posted rows are shown again with the invalid-records flag,
			// and nothing is written.
			if (errors != null && errors.size() > 0 ){
				updaterForm.setInvalidRecords(true);
				updaterForm.setGridContents(loaderOriginalArr);
				
				if(currentTable != null){
					setValsInRequest(req, currentTable);
					setValuesInForm(updaterForm, req, currentTable, loaderOriginalArr);
				}
				
				// The failure message is formatted with the table name in the request's locales;
				// errorDetails holds one line per problem.
				req.setAttribute("errorMessage", resourceBundleUtil.getString("fcm.loaders.action.save.validationFailed.fmt.txt",
				new String[] { currentTable.getName() }, req.getLocales()));
				req.setAttribute("errorDetails", errors);
				audit.error("Failed to save contents of {}, due to validation.", updaterForm.getLabel());
				return mapping.findForward("viewTableContents");
			}
			
			// updateContents returns only the rows whose save failed; an empty list means every
			// row was saved.
			savedList = (IncrementalLoaderList) updateContents(req, loaderOriginalArr, currentTable);
			
			String action = null;
			// Exposes the posted gridId as the id attribute for the page that follows.
			req.setAttribute("id", req.getParameter("gridId"));
			WebUtil.setParametersAsAttributes(req, new String[] { "method", "id", "node" });
			
			// On partial failure only the unsaved rows are shown again, with the message of the
			// last failing row.
			if (savedList != null && savedList.size() > 0) {
				// Create an error message indicating what failed
				updaterForm.setUnsavedList(true);
				setValsInRequest(req, currentTable);
				setValuesInForm(updaterForm, req, currentTable, savedList);
				req.setAttribute("confirmationMessage", savedList.getErrorMsg());
				req.setAttribute("confirmationMsgParams", currentTable.getName());
				req.setAttribute("errorMessage", " ");
				audit.warn("Partially save contents of {}, some getting errors.", updaterForm.getLabel());
				return mapping.findForward("viewTableContents");
			} else {
				// The action is always "update", so the confirmation key is
				// "fcm.loaders.action.save.update.fmt.txt".
				action = "update";
				
				req.setAttribute("confirmationMessage",
						(!StringUtil.isEmptyIgnoreSpace(action)) ? "fcm.loaders.action.save." + action
						+ ".fmt.txt" : "");
				
				// Makes the following grid view refetch in full, ignoring any stored paging state.
				req.setAttribute("reload", "Y");
				req.setAttribute("confirmationMsgParams", currentTable.getName());
				
				audit.warn("Saved contents of {}.", updaterForm.getLabel());
				
				// Reuses the normal view path so the grid shows freshly loaded rows.
				return viewTableContents(mapping, updaterForm, req, res);
			}
		}
		catch (Exception e) {		
			log.error("Error is " + e.getMessage());	
			req.setAttribute("confirmationMessage", "fcm.loaders.action.save.notSave.fmt.txt");
			req.setAttribute("confirmationMsgParams", currentTable.getName());
			req.setAttribute("errorMessage", " ");
			audit.error("Failed to save contents of {}.", updaterForm.getLabel());
			throw new ApplicationException(new ResourceEntry("fcm.loaders.action.save.notSave.fmt.txt"));
		}


	}

	/**
	 * method passes the contents of the row to be persisted back to the
	 * database.
	 * 
	 * @param req
	 * @param loaderOriginalArr
	 * @param metatable
	 * @return IncrementalLoaderList
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	private List updateContents(HttpServletRequest req, List loaderOriginalArr,
			Table metatable) throws ApplicationException {
		
		// Saves one row per service call so a data access failure on one row does not stop the
		// others.
		IncrementalLoaderList unsavedList = new IncrementalLoaderList();
		List saveList = null;

		if (loaderOriginalArr != null && loaderOriginalArr.size() > 0) {
			int loadersize = loaderOriginalArr.size();
			for (int i = 0; i < loadersize; i++) {
				try {
					saveList = new ArrayList();
					saveList.add(loaderOriginalArr.get(i));
					_updaterService.save(saveList, metatable);
					((IncrementalLoader) loaderOriginalArr.get(i)).setMode("");
				} catch (DataAccessRuntimeException dare) {
			
					// Failed rows are collected; error message and code are overwritten on each
					// failure, so the last failure wins.
					unsavedList.add(loaderOriginalArr.get(i));
					unsavedList.setErrorMsg(dare.getMessage());
					unsavedList.setErrorCode(dare.getErrorCode());	
					log.error("Data Access Error " + dare.getMessage(), dare);

				} catch (Exception e) {
					// Any other exception stops the loop and is rethrown as a ServiceException for
					// the remaining rows.
					log.error("Error is " + e.getMessage());
					throw new ServiceException(e.getMessage());
				}
			}
		}
		// Never null: empty when every row saved or when there were no rows.
		return unsavedList;
	}

	/**
	 * method determines the selected table from the request
	 * 
	 * @param req
	 * @param form
	 * @return selected table
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	private Table getSelectedTable(HttpServletRequest req, ActionForm form)
			throws ApplicationException {

		// Looks up the cached table by label and throws NavigationException when none is cached.
		String label = req.getParameter("label");
		Table selectedTable = IncrementalLoaderConstants.TABLES.get(label);

		if (selectedTable == null) {
			throw new NavigationException();
		}

		return selectedTable;
	}

	/**
	 * method gets the table from the request.
	 * 
	 * @param form
	 * @param req
	 * @return Table
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	private Table getTable(ActionForm form, HttpServletRequest req)
			throws ApplicationException {

		// Loads column metadata for the selected table, stores the columns on the cached table,
		// and exposes table and columns as request attributes.
		IncrementalLoaderModel model = new IncrementalLoaderModel();
		Table selectedTable = null;
		selectedTable = getSelectedTable(req, form);
		String label = (req.getParameter("label") != null) ? req
				.getParameter("label") : "";
		List<Column> columnList;
		List<Column> columns = null;
		if (selectedTable != null) {
			// Column metadata is fetched by the table's numeric id, passed as a string.
			columnList = model.getColumnMetadata(String.valueOf(selectedTable.getId()),_updaterService);
			// Country codes build their columns from the request; every other table merges its
			// columns with the metadata list.
			if (selectedTable.getId() == 2 && "country_code".equals(label)) {
				columns = model.getCountryLovColumns(model.getColumns(selectedTable.getName(), _updaterService), req);
			} else {
				columns = model.getTableColumns(model.getColumns(selectedTable.getName(), _updaterService), columnList);
			}
			// Mutates the cached shared Table, so its columns reflect the most recent grid request
			// for that label.
			selectedTable.setColumns(columns);
		}

		// getSelectedTable has already found this label, so this writes the same object back under
		// the same key.
		if (IncrementalLoaderConstants.TABLES.get(label) != null) {
			IncrementalLoaderConstants.TABLES.put(label, selectedTable);
		}

		req.setAttribute("metatable", selectedTable);
		req.setAttribute("columns", columns);
		return selectedTable;
	}

	/**
	 * method populates the request attributes with the column values.
	 * 
	 * @param req
	 * @param argTable
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	private void setValsInRequest(HttpServletRequest req, Table argTable)
			throws ApplicationException {

		// Builds the choices for every SELECT column and stores them as NAME_VALS, e.g.
		// BLOCK_TYPE_VALS; each choice maps "code" to the shown text and "codeValue" to the
		// submitted value.
		List<Locale> locales = Collections.list(req.getLocales());
		Locale locale = resourceBundleUtil.getSupportedLocale(locales);
		int colSize = argTable.getColumns().size();
		
		for (int i = 0; i < colSize; i++) {

			Column currentColumn = argTable.getColumns().get(i);

			if ("SELECT".equalsIgnoreCase(currentColumn.getDisplayType())) {
				// A SELECT column that matches none of the names below still gets an attribute,
				// holding an empty list.
				List<Map<String, String>> selectValues = new ArrayList<Map<String, String>>();
				// Populate block type
				if ("BLOCK_TYPE".equals(currentColumn.getName())) {
					// Block types S and T are shown and submitted as the same letters.
					String code[] = { "S", "T" };

					for (int j = 0; j < code.length; j++) {
						Map<String, String> m = new HashMap<String, String>();
						m.put("code", code[j]);
						m.put("codeValue", code[j]);

						selectValues.add(m);
					}
				}

				// Populate LOV Locale dropdown
				if ("LOV_LOCALE".equals(currentColumn.getName())) {
					// LOV and enum locale lists offer one choice: the localized default label,
					// submitting en_US.
					String code[] = { resourceBundleUtil.getString("fcm.loaders.select.default.txt",
							locale) };
					String codeValue[] = { "en_US" };

					for (int j = 0; j < code.length; j++) {
						Map<String, String> m = new HashMap<String, String>();
						m.put("code", code[j]);
						m.put("codeValue", codeValue[j]);

						selectValues.add(m);
					}
				}

				// Populate ENUM Locale dropdown
				if ("ENUM_LOCALE".equals(currentColumn.getName())) {
					String code[] = { resourceBundleUtil.getString("fcm.loaders.select.default.txt",
							locale) };
					String codeValue[] = { "en_US" };

					for (int j = 0; j < code.length; j++) {
						Map<String, String> m = new HashMap<String, String>();
						m.put("code", code[j]);
						m.put("codeValue", codeValue[j]);

						selectValues.add(m);
					}
				}

				// Populate Masking Options dropdown
				if ("MASKING_OPTION".equals(currentColumn.getName())) {

					// Masking options start with a fixed "No Masking" entry that submits NONE,
					// followed by the service's options.
					Map<String, String> noMasking = new HashMap<String, String>();
					noMasking.put("code","No Masking");
					noMasking.put("codeValue","NONE");
					selectValues.add(noMasking);
					
					List<DataMasking> mo = _dataMaskingService.getMaskingOptions();

					for (int j = 0; j < mo.size(); j++) {
						Map<String, String> m = new HashMap<String, String>();
						DataMasking maskingOption = mo.get(j);
						m.put("code", maskingOption.getMaskingOptName());
						m.put("codeValue", maskingOption.getMaskingOption());

						selectValues.add(m);
					}
				}

				// Populate Masking Types dropdown
				if ("MASKING_TYPE".equals(currentColumn.getName())) {
					// Masking types start with a localized "none" entry that submits an empty
					// value.
					Map<String, String> noMasking = new HashMap<String, String>();
					String noMaskName = resourceBundleUtil.getString("fcm.loaders.select.none.txt", req.getLocales());
					noMasking.put("code", noMaskName);
					noMasking.put("codeValue", "");
					selectValues.add(noMasking);
					
					List<DataMasking> ml = _dataMaskingService.getDataMaskingList();
					
					for (int j = 0; j < ml.size(); j++) {
						Map<String, String> m = new HashMap<String, String>();
						DataMasking maskingType = ml.get(j);
						m.put("code", maskingType.getMaskingName());
						m.put("codeValue", maskingType.getMaskingType());

						selectValues.add(m);
					}
				}
				
				// Populate 'Secured' or TYPE or linked 'Call Script Variable' dropdown
				if ("SECURED".equals(currentColumn.getName())
						|| "CALL_SCRIPT_VAR".equals(currentColumn.getName())
						|| "TYPE".equals(currentColumn.getName())) {
					// TYPE offers the lowercase client data type names; SECURED and
					// CALL_SCRIPT_VAR offer 0 and 1.
					List<String> codeValues = new ArrayList<String>();
					
					if("TYPE".equals(currentColumn.getName())) {
						codeValues.add(ClientDataType.STRING.name().toLowerCase());
						codeValues.add(ClientDataType.NUMBER.name().toLowerCase());
						codeValues.add(ClientDataType.CURRENCY.name().toLowerCase());
						codeValues.add(ClientDataType.DATE.name().toLowerCase());
						codeValues.add(ClientDataType.TIME.name().toLowerCase());
						codeValues.add(ClientDataType.TIMESTAMP.name().toLowerCase());
						codeValues.add(ClientDataType.HYPERLINK.name().toLowerCase());
					}
					else {
						codeValues.add("0");
						codeValues.add("1");
					}

					for (int j = 0; j < codeValues.size(); j++) {
						Map<String, String> m = new HashMap<String, String>();
						// Labels come from keys such as "fcm.loaders.select.date.txt" or
						// "fcm.loaders.select.1.txt".
						m.put("code", resourceBundleUtil.getString("fcm.loaders.select." + codeValues.get(j) + ".txt",
								locale));
						m.put("codeValue", codeValues.get(j));
						selectValues.add(m);
					}
				}	
				req.setAttribute(currentColumn.getName() + "_VALS", selectValues);
			}

		}
	}

	/**
	 * method sets the form attribute with the request values
	 * and table name
	 * 
	 * @param form
	 * @param req
	 * @param selectedTable
	 * @param tableContents
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	private void setValuesInForm(IncrementalLoaderForm form,
			HttpServletRequest req, Table selectedTable, List tableContents)
			throws ApplicationException {
		
		// Copies rows, table, ids and request parameters onto the form and resolves its display
		// label.
		form.setGridContents(tableContents);
		form.setMetatable(selectedTable);
		
		if (selectedTable != null) {
			form.setTable_name(selectedTable.getName());
		}
		
		form.setGridId(String.valueOf(getGridIdFromRequest(req)));
		// Row count is reported as text, "0" when there are no rows.
		form.setRow_size((tableContents != null) ? String.valueOf(tableContents.size()) : "0");
		form.setAllowDelete(String.valueOf(selectedTable.getAllowDelete()));
		form.setMethod(req.getParameter("method"));
		form.setId(req.getParameter("id"));
		form.setNode(req.getParameter("node"));
		form.setLabel(req.getParameter("label"));

		List<Locale> locales = Collections.list(req.getLocales());
		Locale locale = resourceBundleUtil.getSupportedLocale(locales);

		// The table name must already be set on the form, or toUpperCase throws
		// NullPointerException.
		if (!"FCM_ENUM".equals(form.getTable_name().toUpperCase())) {
			if ("FCM_ENTITY_DETAIL_METADATA".equals(req.getParameter("label"))) {
				form.setDisplayLabel(resourceBundleUtil.getString("fcm.loaders.overview."
						+ req.getParameter("label") + ".txt", locale));
			} else if ("entityDetail".equals(req.getParameter("label"))) {
				form.setDisplayLabel(resourceBundleUtil.getString("fcm.loaders.overview."
						+ req.getParameter("label") + "LabelTranslations.txt", locale));
			} else {
				form.setDisplayLabel(resourceBundleUtil.getString("fcm.loaders.overview."
						+ req.getParameter("label") + ".txt", locale));
			}
		} else {
			// Every label of the enum table shares one fixed display label.
			form.setDisplayLabel(resourceBundleUtil.getString("fcm.loaders.overview.enum.txt",
					Collections.list(req.getLocales())));
		}
	}

	/**
	 * method gets the list of codes from the request
	 * 
	 * @param req
	 * @param form
	 * @param param Map
	 * @param queryName
	 * @return list of codes
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	private List getCodes(HttpServletRequest req, IncrementalLoaderForm form,
			Map param, String queryName) throws ApplicationException {
		// Runs the named filter query with the same parameters as the grid fetch and exposes the
		// result as the codes attribute and on the form.
		List codes = null;
		codes = _updaterService.getFilterType(queryName, param);

		// placing the display names of the types and
		// passing this into the jsp
		req.setAttribute("codes", codes);
		form.setCodes(codes);
		return codes;

	}

	/**
	 * Returns null when no code parameter is sent, leaving the form unchanged; otherwise records
	 * the code as the selectedCode attribute and on the form.
	 */
	private String getSelectedCode(HttpServletRequest req,
			IncrementalLoaderForm form) throws ApplicationException {
		String state = "";

		if (req.getParameter("code") == null) {
			return null;
		}

		state = req.getParameter("code");
		req.setAttribute("selectedCode", state);
		form.setSelectedCode(state);
		return state;
	}

	/**
	 * method determines the selected label from the request
	 * 
	 * @param req
	 * @return label
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	private String getSelectedLabel(HttpServletRequest req)
			throws ApplicationException {
		// The label selects the cached table and the LOV filter, so a request without one is a
		// navigation error.
		String label = req.getParameter("label");

		if (label == null) {
			throw new NavigationException();
		}
		return label;
	}

	/**
	 * method determines the id from the request
	 * 
	 * @param req
	 * @return id
	 * @throws ApplicationException
	 *             throws Application Exception
	 */
	private String getGridIdFromRequest(HttpServletRequest req)
			throws ApplicationException {
		// Reads the grid id from id, falling back to gridId, and throws NavigationException when
		// both are absent.
		String gridId = null;

		if (req.getParameter("id") == null) {
			// check id from gridId
			gridId = req.getParameter("gridId");
			if (gridId == null) {
				throw new NavigationException();
			}
		} else {
			gridId = req.getParameter("id");
		}
		return (gridId != null) ? gridId : "0";
	}

	/**
	 * method sets the lovCountry codes values in the tree node
	 * @param argTable
	 * @param argQuery
	 * @param argUpdaterTableList
	 * @param locale
	 * @param req
	 * @throws ApplicationException
	 *             throws Application Exception
	 */	
	private void setSubTables(Table argTable, String argQuery, List<Table> argUpdaterTableList, Locale locale, HttpServletRequest req) throws ApplicationException {
		// Fixed LOV labels, each shown in the tree as its own node copied from the LOV table.
		List<String> codes = new ArrayList<String>();
		List<String> codeValues = new ArrayList<String>();
		
		codes.add("country_code");
		codes.add("group_code");
		codes.add("postal_code");
		codes.add("entityDetail");
		codes.add("fraud_type");
		codes.add("text_proof");

		// only display alert_sort_field when XAMS is disabled
		boolean xamsEnabled = _configurationService.getSystemPropertyValueAsBoolean("webapp.enableXAMS", Boolean.valueOf(false));
		if(!xamsEnabled){
			codes.add("alert_sort_field");
		}

		// Display names follow the label order, so index j of codeValues is the name for label j.
		for (int i = 0; i < codes.size(); i++) {
			if ("entityDetail".equals(codes.get(i))) {
				codeValues.add(resourceBundleUtil.getString("fcm.loaders.overview."
						+ codes.get(i) + "LabelTranslations.txt", locale));
			} else {
				codeValues.add(resourceBundleUtil.getString("fcm.loaders.overview."
						+ codes.get(i) + ".txt", locale));
			}
		}
		
		if (codes != null) {		
			for (int j = 0; j < codes.size(); j++) {
				Table newTable = new Table();
				// A separate copy per label lets each node carry its own label and display name.
				newTable = (Table) argTable.clone();
				newTable.setLabel(codes.get(j));
				newTable.setDisplayName(codeValues.get(j));
				argUpdaterTableList.add(newTable);

				// The first copy cached for a label is kept, matching how viewLoaderTree caches
				// tables.
				if (IncrementalLoaderConstants.TABLES.get(codes.get(j)) == null) {
					IncrementalLoaderConstants.TABLES.put(codes.get(j), newTable);
				}
			}
		}
	}
	
	/**
	 * method validates the values entered in the grid during add and update operations 
	 * 
	 * @param mapping
	 * @param request
	 * @param loaders
	 * @return list
	 */
		
	private List<String> validate(ActionMapping mapping, HttpServletRequest request,
			List loaders) {
		// Counts rows with a non-empty mode; the nth such row is matched to bean n-1, so the
		// converted list must hold one bean per changed row in grid order.
		int cnt = 0;
		List<String> errors = new ArrayList<String>();
		Table currentTable = null;
		String label = request.getParameter("label");
		currentTable = IncrementalLoaderConstants.TABLES.get(label);
		if(currentTable != null){	
		// Example: modes "", "Update", "", "Add" check grid row 1 against bean 0 and grid row 3
		// against bean 1, and messages report rows 1 and 2.
		String[] modes = request.getParameterValues("Mode");
	
		if (modes != null) {		
			int modesArrSize = modes.length;
			for (int modeCnt = 0; modeCnt < modesArrSize; modeCnt++) {
				String mode = modes[modeCnt];

				if (!StringUtil.isEmptyIgnoreSpace(mode)) {
					cnt++;
					IncrementalLoader bean = (IncrementalLoader) loaders
					.get(cnt - 1);
					
					// Added and updated rows are checked field by field; deletes are checked only
					// for block codes below.
					if(!"Delete".equals(mode)){	
						try {
							if(currentTable != null){
							
							List colList = currentTable.getColumns();
							if(colList != null){
								int colListSize = colList.size();
									for (int i = 0; i < colListSize; i++) {
										Column currentColumn = currentTable.getColumns().get(i);
										
										// Only INPUT columns are validated; other display types
										// are skipped.
										if ("INPUT".equalsIgnoreCase(currentColumn.getDisplayType().trim())) {
											String val;
													// If applying a translation for a new LOV, set the default value of previous locale to English
													if("PREV_LOV_LOCALE".equals(currentColumn.getDisplayName()) && "Add".equals(mode) && currentTable.getId() == 2) {
														val = "en_US";
													}
													else{
														// The posted value is read by the column's display
														// name first, then by its column name when that is
														// empty.
														val = IncrementalLoaderUtil.getRequestValue(request, modeCnt, currentColumn.getDisplayName());
													}
											 						
											if (StringUtil.isEmptyIgnoreSpace(val)) {
												val = IncrementalLoaderUtil.getRequestValue(request, modeCnt, currentColumn.getName());
											}
		
											// Required and length checks apply only to visible
											// columns, those whose visible flag is "1".
											if (currentColumn.isRequired() && StringUtil.isEmptyIgnoreSpace(val)
															&& "1".equals(currentColumn.getVisible())) {
												errors.add(resourceBundleUtil.getString(
														"fcm.loader.error.required.fmt.txt",
														new String[] {currentColumn.getName(), String.valueOf(cnt) },
														request.getLocales()));
												bean.setError("error");
											}
		
											if (!StringUtil.isEmptyIgnoreSpace(val)
													&& val.length() > currentColumn.getMaxlength() && "1".equals(currentColumn.getVisible())) {
															errors.add(resourceBundleUtil.getString(
																"fcm.loader.error.maxlength.fmt.txt",
																new String[] {currentColumn.getName(),
																	String.valueOf(cnt),
																	String.valueOf(currentColumn.getMaxlength()) },
																request.getLocales()));
												bean.setError("error");
											}
											// For alert_sort_field each LOV_CODE must name a field
											// the service accepts as an alert table field.
											if(label.equals("alert_sort_field") && "LOV_CODE".equals(currentColumn.getName())
													&& !(_updaterService.isAlertTableField(val))){
												errors.add(resourceBundleUtil.getString(
													"fcm.loader.error.alertTableField.fmt.txt",
													new String[] {val,String.valueOf(cnt)},
													request.getLocales()));
												bean.setError("error");
											}
										}
									}
									
								}
									
							}
						
						} catch (Exception e) {
								// An unexpected error while checking a row adds one generic
								// message, marks the row, and validation goes on with the next
								// row.
								errors.add(resourceBundleUtil.getString(
									"fcm.loader.error.unspecified.txt",
									request.getLocales()));
								bean.setError("error");
								log.error(e);
						}
							
					}
					// Validate the Block Code is not referenced before deleting
					else if ("Delete".equals(mode) && currentTable.getId() == 1) {
						try{
						List<String> usages = _updaterService.checkForBlockCodeReferences(((BlockCode) bean).getBlockId());
						if (usages != null && !usages.isEmpty()) {
							String crc = resourceBundleUtil.getString("fcm.preferences.overview.callResultsCfg.txt", request.getLocales());
							
							errors.add(resourceBundleUtil.getString("fcm.loader.error.blockCodeInUse.fmt.txt",
										new String[] {((BlockCode) bean).getBlockCode()},
										request.getLocales()));
							
							for (String usage : usages) {
								// Each usage text is a MessageFormat pattern, filled with the
								// localized call results name as argument 0 and indented.
								errors.add(INDENT + MessageFormat.format(usage, crc));
							}
							
							bean.setError("error");
						}
						}catch (Exception e){
							errors.add(resourceBundleUtil.getString(
								"fcm.loader.error.unspecified.txt",
								request.getLocales()));
							bean.setError("error");
							log.error(e);
						}
					}
				}
			}		
		}
		}
		// Empty when the label has no cached table, no modes were posted, or every row passed.
		return errors;
	}
}
