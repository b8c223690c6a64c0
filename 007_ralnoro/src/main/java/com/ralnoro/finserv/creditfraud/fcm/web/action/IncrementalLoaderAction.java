/*
 * Serves a Struts dispatch screen for browsing and editing loader reference tables. viewLoaderTree
 * builds the table list and registers each table in the static IncrementalLoaderConstants.TABLES
 * map, keyed by name or, for the table with id 2, by six sub-table labels. Later requests look
 * their table up in that map by the "label" parameter, so the tree must have been viewed before
 * contents can be shown or saved. viewTableContents resolves columns and rows for a grid id, with
 * filter codes for ids 2 and 3 and pagination above 20 rows. saveContents picks query names by
 * table id, builds row beans from the request, validates them, saves row by row and redisplays
 * either the failed rows or the refreshed contents.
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
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.lang.annotation.Annotation;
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
 * Incremental Loader tree action class.
 */

public class IncrementalLoaderAction extends DispatchAction {
    /** Audit logging */
    private static final Logger audit = LogManager.getLogger("Audit.Manager.IncrementalLoaderActions");

    /** Message indentation */
    private static final String INDENT = " -- ";

    /** "Y" constant */
    private static final String YES = "Y";

    /** Block code name */
    private static final String BLOCK_CODE_NAME = "BlockCodeData";
    /** LOV name */
    private static final String LOV_NAME = "LovData";
    /** Enum name */
    private static final String ENUM_NAME = "EnumData";
    /** Address name */
    private static final String ADDRESS_NAME = "AddressData";
    /** Phone names */
    private static final String PHONE_NAME = "PhoneData";
    /** Pin codes name */
    private static final String PIN_NAME = "PinData";
    /** Email names */
    private static final String EMAIL_NAME = "EmailData";
    /** Entity Details name */
    private static final String ENTITY_DETAILS_NAME = "EntityDetailsData";
    /** Data masking name */
    private static final String DATA_MASKING_NAME = "DataMaskingData";
    /** Insert query */
    private static final String INSERT_COUNTRY_LOV = "insertCountryLovData";
    /** Delete query */
    private static final String DELETE_COUNTRY_LOV = "deleteCountryLovData";
    /** Update query */
    private static final String UPDATE_COUNTRY_LOV = "updateCountryLovData";
    /** Postal codes */
    private static final String GET_POSTAL_CODES = "getPostalCodesData";
    /** LOV country code data */
    private static final String GET_LOV_COUNTRY_CODE_DATA = "getLovCountryCodeData";
    /** Enum types */
    private static final String GET_ENUM_TYPE = "getEnumTypes";
    /** Log */
    private Log log = LogFactory.getLog(getClass());

    /** AppRegistry instance */
    private AppRegistry _appRegistry;

    /** Declare AuthorizationManager instance */
    private AuthorizationManager _authManager;

    /** Declare IncrementalLoaderService instance */
    private IncrementalLoaderService _updaterService;

    /** Declare DataMaskingService instance */
    private DataMaskingService _dataMaskingService;

    /** Initialize all managers and services */
    {
        // The instance initializer runs before any dispatch method, so every method below uses
        // these four fields without a null check; each cast depends on the registry bean
        // registered under that name.
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _authManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
        _updaterService = (IncrementalLoaderService) _appRegistry.getBean("updaterService");
        _dataMaskingService = (DataMaskingService) _appRegistry.getBean("dataMaskingService");
    }

    /**
     * Display the Incremental Loader tree.
     * @param mapping an instance of ActionMapping
     * @param form an instance of ActionForm
     * @param req an instance of HttpServletRequest.
     * @param res an instance of HttpServletResponse.
     * @return ActionForward the ActionForward to access.
     * @throws ApplicationException ApplicationException
     */
    public ActionForward viewLoaderTree(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        // All Accept-Language locales of the request are passed so ResourceBundleUtil can pick a
        // supported one; that locale is used for every display name built below.
        List<Locale> locales = Collections.list(req.getLocales());
        Locale locale = ResourceBundleUtil.getSupportedLocale(locales);
        // Without the privilege no "updater_tables" attribute is set, but the request still has
        // its parameters copied and forwards to the tree view.
        if (_authManager.isAuthorizedForPrivilege("AVUILDR")) {
            List<Table> updaterTableList = _updaterService.getTableDefinitions();

            // A null definition list also leaves the table attributes unset.
            if (updaterTableList != null) {
                ArrayList<Table> tableList = new ArrayList<Table>();
                int arrSize = updaterTableList.size();

                for (int i = 0; i < arrSize; i++) {
                    Table tab = (Table) updaterTableList.get(i);

                    // The table with id 2 is never added itself; setSubTables adds one clone of it
                    // per LOV label instead. Every other table gets its display name from the key
                    // "fcm.loaders.overview.<name>.txt", so a table named "FCM_ENUM" looks up
                    // "fcm.loaders.overview.FCM_ENUM.txt".
                    if (tab.getId() == 2L) {
                        setSubTables(tab, null, tableList, locale, null);
                    } else {
                        tab.setDisplayName(ResourceBundleUtil.getString("fcm.loaders.overview."
                                + tab.getName() + ".txt", locale));
                        tableList.add(tab);

                        // TABLES is static and shared by all requests; the get-then-put keeps the
                        // first Table registered under a name, so a later tree view does not
                        // replace the cached object that getTable and saveContents modify.
                        if (IncrementalLoaderConstants.TABLES.get(tab.getName()) == null) {
                            IncrementalLoaderConstants.TABLES.put(tab.getName(), tab);
                        }
                    }
                }

                req.setAttribute("updater_tables", tableList);
                // The attribute holds the privilege string itself, not a true or false flag.
                req.setAttribute("hasUpdatePrivilege", "AVUILDR");
            }
        }

        // Set all parameters in the request as request attributes
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });

        return mapping.findForward("treeView");
    }
    
    /**
     * Retrieve the contents from the selected incremental table
     * and pass it to the view.
     * @param mapping an instance of ActionMapping
     * @param form an instance of ActionForm
     * @param req an instance of HttpServletRequest.
     * @param res an instance of HttpServletResponse.
     * @return ActionForward the ActionForward to access.
     * @throws ApplicationException ApplicationException
     */
    @Audit(action = "VIEW")
    public ActionForward viewTableContents(ActionMapping mapping, ActionForm form,
    	HttpServletRequest req,HttpServletResponse res)
    	throws ApplicationException {

        // The cast requires the action mapping to bind an IncrementalLoaderForm.
        IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) form;
        
        audit.debug("Viewing contents of {} ...", updaterForm.getLabel());

        // Codes are cleared first so a filter list from a previously viewed table is not shown;
        // getTableContents refills it only for the postal_code LOV and for enums.
        updaterForm.setCodes(null);
        getTableContents(updaterForm, req);

        audit.info("Viewed contents of {}.", updaterForm.getLabel());

        return mapping.findForward("viewTableContents");
    }


	/** Loads the contents of the selected table into the form and request */
	private void getTableContents(IncrementalLoaderForm form, HttpServletRequest req)
	        throws ApplicationException {
	    // Builds the query name and parameters from the grid id and label, then fetches rows
	    // either through a pagination bean or in full, and finally loads select options into the
	    // request and rows and metadata into the form.
	    List tableContents = null;
	    PageController pageBean = null;
	    String filterBy = null;
	    String queryName = null;
	    Map<String, String> params = new HashMap<String, String>();
	    String label = null;
	    // Paging is reused only when an earlier step put "recordsPerPage" in the request; a "Y"
	    // pageRefresh parameter or a "Y" reload attribute, which saveContents sets after a
	    // successful save, forces a full refetch.
	    boolean pageable = req.getAttribute("recordsPerPage") != null;
	    String pageRefresh = req.getParameter("pageRefresh");
	    String reload = (String) req.getAttribute("reload");
	    IncrementalLoaderForm updaterForm = form;
	    // The grid id comes from "id" or "gridId" and must parse as an int, or parseInt throws
	    // NumberFormatException; the parsed value is written back to the form.
	    int id = Integer.parseInt(getGridIdFromRequest(req));
	    updaterForm.setId(String.valueOf(id));

	    // getTable throws NavigationException when the label is not registered in TABLES, so an
	    // unknown table stops the request before any row query runs.
	    Table selectedTable = getTable(form, req);
	    String name = "";

	    // Maps the grid id to a query suffix: id 5 gives "PhoneData" and so the query
	    // "getPhoneData". An id outside 1 to 9 leaves the name empty, and the query name is then
	    // just "get".
	    if (id == 1) {
	        name = BLOCK_CODE_NAME;
	    } else if (id == 2) {
	        name = LOV_NAME;
	    } else if (id == 3) {
	        name = ENUM_NAME;
	    } else if (id == 4) {
	        name = ADDRESS_NAME;
	    } else if (id == 5) {
	        name = PHONE_NAME;
	    } else if (id == 6) {
	        name = PIN_NAME;
	    } else if (id == 7) {
	        name = EMAIL_NAME;
	    } else if (id == 8) {
	        name = ENTITY_DETAILS_NAME;
	    } else if (id == 9) {
	        name = DATA_MASKING_NAME;
	    }

	    queryName = "get" + name;
	    label = getSelectedLabel(req);

	    // For LOV rows the type is a prefix LIKE pattern and the code matches anything: label
	    // "group_code" gives type "group_code%" and code "%".
	    if (id == 2) {
	        params.put("type", label + "%");
	        params.put("code", "%");

	        // The country code sub-table has its own query and a fixed type pattern in place of
	        // the label prefix.
	        if ("country_code".equalsIgnoreCase(label)) {
	            params.put("type", "%iso3166_2byte%");
	            queryName = GET_LOV_COUNTRY_CODE_DATA;
	        } else if ("postal_code".equalsIgnoreCase(label)) {
	            // Postal codes are filtered by one selected code: the available codes are fetched
	            // first, and with no code in the request the first available code is used, or ""
	            // when there are none. A selected code " AB " becomes the pattern "%, AB%".
	            List codes = getCodes(req, updaterForm, params, GET_POSTAL_CODES);
	            filterBy = getSelectedCode(req, updaterForm);

	            if (StringUtil.isEmptyIgnoreSpace(filterBy)) {
	                filterBy = codes.isEmpty() ? "" : (String) codes.get(0);
	                updaterForm.setSelectedCode(filterBy);
	            }

	            params.put("code", "%, " + filterBy.trim() + "%");
	        }
	    } else if (id == 3) {
	        // Enums use the same default-to-first-code rule, but the code parameter is the exact
	        // enum type, not a pattern, and the form also receives the full list of available enum
	        // types.
	        List codes = getCodes(req, updaterForm, params, GET_ENUM_TYPE);
	        filterBy = getSelectedCode(req, updaterForm);

	        if (StringUtil.isEmptyIgnoreSpace(filterBy)) {
	            filterBy = codes.isEmpty() ? "" : (String) codes.get(0);
	            updaterForm.setSelectedCode(filterBy);
	        }

	        params.put("code", filterBy);

	        updaterForm.setAvailableCodes(_updaterService.getAvailableEnumTypes());
	    }

	    // Reused paging builds the bean from the request and parameters with no row list.
	    // Otherwise all rows are fetched, and a bean is made only above 20 rows: 21 rows creates
	    // one, 20 rows are shown whole with no paging.
	    if (pageable && !YES.equalsIgnoreCase(pageRefresh) && !YES.equalsIgnoreCase(reload)) {
	    	pageBean = PageController.getPaginationBean(req, params, null);
	    } else {
	        // Any stale pagination bean is dropped from both the request and the form before the
	        // full fetch.
	        req.removeAttribute("pageBean");
	        tableContents = _updaterService.getLoaderTransactionFields(queryName, params);
	        updaterForm.setPageBean(null);

	        if ((tableContents != null) && (tableContents.size() > 20)) {
	            pageBean = PageController.getPaginationBean(req, params, tableContents);
	        }
	    }

	    // With a bean, the rows are refetched using its parameter map, so the full list fetched
	    // above only decides whether paging is needed.
	    if (pageBean != null) {
	        tableContents = _updaterService.getLoaderTransactionFields(queryName,
	        		pageBean.getParamMap());
	    }

	    updaterForm.setPageBean(pageBean);
	    updaterForm.setLabel(label);

	    // Select option lists go into the request and rows plus metadata into the form only for a
	    // resolved table.
	    if (selectedTable != null) {
	        setValsInRequest(req, selectedTable);
	        setValuesInForm(updaterForm, req, selectedTable, tableContents);
	    }

	    // Set all parameters in the request as request attributes
	    WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });
	}

    /**
     * Save contents to the selected incremental table.
     * @param mapping an instance of ActionMapping
     * @param form an instance of ActionForm
     * @param req an instance of HttpServletRequest.
     * @param res an instance of HttpServletResponse.
     * @return ActionForward the ActionForward to access.
     * @throws ApplicationException ApplicationException
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveContents(ActionMapping mapping, ActionForm form,
        HttpServletRequest req, HttpServletResponse res)
        throws ApplicationException {

        // The table is found in the shared TABLES map by the "label" parameter; the switch stores
        // the update, delete and insert query names on that cached Table object, so they stay set
        // on it for later requests.
        List loaderOriginalArr = null;
        IncrementalLoaderList savedList = null;
        IncrementalLoaderModel model = new IncrementalLoaderModel();
        String label = req.getParameter("label");
        Table currentTable = IncrementalLoaderConstants.TABLES.get(label);
        ActionForward forward = null;
        IncrementalLoaderForm updaterForm = (IncrementalLoaderForm) form;
        audit.debug("Saving contents of {} ...", updaterForm.getLabel());

        try {
            // The table id picks one of nine query families and the matching model method that
            // turns request parameters into loader beans; an id not listed leaves the bean list
            // null.
            switch ((int) currentTable.getId()) {
            case 1:
                currentTable.setUpdateQuery("updateBlockCodeData");
                currentTable.setDeleteQuery("deleteBlockCodeData");
                currentTable.setInsertQuery("insertBlockCodeData");
                loaderOriginalArr = model.setBlockCodeFields(req, currentTable);

                break;

            case 2:
                // Within id 2, only the "country_code" label uses the country LOV queries and its
                // own request parser; every other LOV label shares the generic LOV queries.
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
           
            // Validation runs before any save, and any error stops the whole batch, so nothing is
            // written; the submitted beans, now flagged with "error" where they failed, are shown
            // again.
            List errors = validate(mapping, req, loaderOriginalArr);
            if(errors!=null && errors.size()>0){
            	updaterForm.setInvalidRecords(true);
            	updaterForm.setGridContents(loaderOriginalArr);
            	if (currentTable != null) {
                    setValsInRequest(req, currentTable);
                    setValuesInForm(updaterForm, req, currentTable, loaderOriginalArr);
                }
            	// The summary message takes the table name as its single argument; the per-row
            	// messages go separately in "errorDetails".
            	req.setAttribute("errorMessage",ResourceBundleUtil.getString(
        				"fcm.loaders.action.save.validationFailed.fmt.txt",
        				new String[] { currentTable.getName() }, req.getLocales()));
            	req.setAttribute("errorDetails", errors);
                audit.error("Failed to save contents of {}, due to validation.", updaterForm.getLabel());
            	forward = mapping.findForward("viewTableContents");
            }
            else{
            
            // updateContents saves each row on its own and returns only the rows that failed with
            // a data access error, so an empty list means every row was saved.
            savedList = (IncrementalLoaderList) updateContents(req,
                    loaderOriginalArr, currentTable);
            req.setAttribute("id",
                req.getParameter("gridId"));

            // Set all parameters in the request as request attributes
            WebUtil.setParametersAsAttributes(req, new String[] {
                    "method", "id", "node"
                });

            String action = null;

            // Partial failure: rows that were saved stay saved, and only the failed rows are
            // redisplayed, with the last data access error message as the confirmation text and a
            // single space as the error message.
            if ((savedList != null) && (savedList.size() > 0)) {
                updaterForm.setUnsavedList(true);
                setValsInRequest(req, currentTable);
                setValuesInForm(updaterForm, req, currentTable, savedList);
                req.setAttribute("confirmationMessage",
                    savedList.getErrorMsg());
                req.setAttribute("confirmationMsgParams",
                    currentTable.getName());
                req.setAttribute("errorMessage", " ");
                audit.warn("Partially save contents of {}, some getting errors.", updaterForm.getLabel());
                forward = mapping.findForward("viewTableContents");
            } else {
                // The action is always "update", so the confirmation key is always
                // "fcm.loaders.action.save.update.fmt.txt"; setting reload to "Y" makes
                // getTableContents refetch in full instead of reusing the old pagination.
                action = "update";

                req.setAttribute("confirmationMessage",
                    !StringUtil.isEmptyIgnoreSpace(action)
                        ? "fcm.loaders.action.save." + action + ".fmt.txt" : "");
                req.setAttribute("reload", YES);

                req.setAttribute("confirmationMsgParams",
                    currentTable.getName());
                audit.warn("Saved contents of {}.", updaterForm.getLabel());
                // Re-entering viewTableContents with the same request and form makes the grid show
                // the rows as now stored.
                forward = viewTableContents(mapping,
                    updaterForm, req,
                    res);
            }
            }
            
            
        }  catch (Exception e) {
            // Any exception, including the ServiceException thrown by updateContents, sets the
            // not-saved message attributes and is then rethrown as an ApplicationException, so no
            // forward is returned on this path.
            log.error("Error is " + e.getMessage());
            req.setAttribute("confirmationMessage",
                    "fcm.loaders.action.save.notSave.fmt.txt");
                req.setAttribute("confirmationMsgParams",
                    currentTable.getName());
                
                req.setAttribute("errorMessage", " ");
                audit.error("Failed to save contents of {}.", updaterForm.getLabel());
                throw new ApplicationException(new ResourceEntry("fcm.loaders.action.save.notSave.fmt.txt"));
        }

        return forward;
    }

    /**
     * Calls the service that update table contents.
     * @param req an instance of HttpServletRequest
     * @param loaderOriginalArr List
     * @param metatable Table
     * @return the list of records that could not be saved, empty if all were saved
     * @throws ApplicationException ApplicationException
     */
    private List updateContents(HttpServletRequest req, List loaderOriginalArr,
        Table metatable) throws ApplicationException {
        // Each row is saved in a one-element list so one failing row does not block the others; a
        // successful row has its mode cleared to "".
        IncrementalLoaderList unsavedList = new IncrementalLoaderList();
        List saveList = null;

        if ((loaderOriginalArr != null) && (loaderOriginalArr.size() > 0)) {
            int loadersize = loaderOriginalArr.size();

            for (int i = 0; i < loadersize; i++) {
                try {
                    saveList = new ArrayList();
                    saveList.add(loaderOriginalArr.get(i));
                    // DataAccessRuntimeException is collected per row, while any other exception
                    // ends the loop at once: rows before it are already saved and rows after it
                    // are never attempted.
                    _updaterService.save(saveList, metatable);
                    ((IncrementalLoader) loaderOriginalArr.get(i)).setMode("");
                } catch (DataAccessRuntimeException dare) {
                    // The error message and code are overwritten on each failure, so only the last
                    // one is kept: with rows 1 and 3 of three failing, the list holds two beans
                    // and row 3's message.
                    unsavedList.add(loaderOriginalArr.get(i));
                    unsavedList.setErrorMsg(dare.getMessage());
                    unsavedList.setErrorCode(dare.getErrorCode());
                    log.error("Data Access Error " + dare.getMessage(), dare);
                }  catch (Exception e) {
                    log.error("Error is " + e.getMessage());
                    throw new ServiceException(e.getMessage());
                }
            }
        }

        return unsavedList;
    }

    /**
     * Retrieves the current metatable selected by the user.
     * @param req an instance of HttpServletRequest.
     * @param form an instance of ActionForm
     * @return selectedTable
     * @throws ApplicationException ApplicationException
     */
    private Table getSelectedTable(HttpServletRequest req, ActionForm form)
        throws ApplicationException {
        // The form argument is not read; an unregistered label ends navigation with
        // NavigationException.
        String label = req.getParameter("label");
        Table selectedTable = IncrementalLoaderConstants.TABLES.get(label);

        if (selectedTable == null) {
            throw new NavigationException();
        }

        return selectedTable;
    }

    /**
     * Retrieves the Table object containing the target table for
     * incremental updating.
     *
     * @param form an instance of ActionForm
     * @param req an instance of HttpServletRequest.
     * @return Table
     * @throws ApplicationException ApplicationException
     */
    private Table getTable(ActionForm form, HttpServletRequest req)
        throws ApplicationException {
        // Column metadata is looked up by table id and the column list by table name; the combined
        // columns are set on the cached Table, so the shared object in TABLES changes for every
        // later request.
        IncrementalLoaderModel model = new IncrementalLoaderModel();
        Table selectedTable = getSelectedTable(req, form);
        String label = (req.getParameter("label") != null)
                ? req.getParameter("label") : "";
        List<Column> columns = null;

        if (selectedTable != null) {
            List<Column> columnList = model.getColumnMetadata(String.valueOf(
                        selectedTable.getId()), _updaterService);

            // The country code LOV builds its columns from the request instead of from the
            // id-based metadata list.
            if ((selectedTable.getId() == 2) &&
                    "country_code".equals(label)) {
                columns = model.getCountryLovColumns(model.getColumns(selectedTable.getName(),
                            _updaterService), req);
            } else {
                columns = model.getTableColumns(model.getColumns(selectedTable.getName(),
                            _updaterService), columnList);
            }

            selectedTable.setColumns(columns);
        }

        // getSelectedTable returned the entry under this same label, so the put stores the same
        // object back under that key.
        if (IncrementalLoaderConstants.TABLES.get(label) != null) {
            IncrementalLoaderConstants.TABLES.put(label, selectedTable);
        }

        // The view reads the table and its columns from these two attributes.
        req.setAttribute("metatable", selectedTable);
        req.setAttribute("columns", columns);

        return selectedTable;
    }

    /**
     * Sets the option lists of the table's select columns as request attributes.
     *
     * @param req an instance of HttpServletRequest.
     * @param argTable Table
     * @throws ApplicationException ApplicationException
     */
    private void setValsInRequest(HttpServletRequest req, Table argTable)
        throws ApplicationException {
        // For each column shown as SELECT, builds a list of maps whose "code" is the display text
        // and "codeValue" the submitted value, stored as "<column name>_VALS". A column named
        // "TYPE" gives "TYPE_VALS" with six entries; a SELECT column matching none of the names
        // below still gets an empty list.
        List<Locale> locales = Collections.list(req.getLocales());
        Locale locale = ResourceBundleUtil.getSupportedLocale(locales);

        int colSize = argTable.getColumns().size();

        for (int i = 0; i < colSize; i++) {
            Column currentColumn = (Column) argTable.getColumns().get(i);

            if ("SELECT".equalsIgnoreCase(currentColumn.getDisplayType())) {
            	List<Map<String, String>> selectValues = new ArrayList<Map<String, String>>();

            	if ("BLOCK_TYPE".equals(currentColumn.getName())) {
            		// The two block type codes serve as both the label and the value.
            		String[] code = { "S", "T" };

            		for (int j = 0; j < code.length; j++) {
            			Map<String, String> m = new HashMap<String, String>();
            			m.put("code", code[j]);
            			m.put("codeValue", code[j]);
            			selectValues.add(m);
            		}
            	}

            	// Locale columns offer a single option: the localized default label, which submits
            	// "en_US".
            	if ("LOV_LOCALE".equals(currentColumn.getName())) {
            		String[] code = {  ResourceBundleUtil.getString("fcm.loaders.select.default.txt", locale) };
            		String[] codeValue = { "en_US" };

            		for (int j = 0; j < code.length; j++) {
            			Map<String, String> m = new HashMap<String, String>();
            			m.put("code", code[j]);
            			m.put("codeValue", codeValue[j]);
            			selectValues.add(m);
            		}
            	}

            	if ("ENUM_LOCALE".equals(currentColumn.getName())) {
            		String[] code = {  ResourceBundleUtil.getString("fcm.loaders.select.default.txt", locale) };
            		String[] codeValue = { "en_US" };

            		for (int j = 0; j < code.length; j++) {
            			Map<String, String> m = new HashMap<String, String>();
            			m.put("code", code[j]);
            			m.put("codeValue", codeValue[j]);
            			selectValues.add(m);
            		}
            	}
                
                // Masking options start with a "NONE" entry whose label is the fixed English text
                // "No Masking", followed by the options from the masking service.
                if ("MASKING_OPTION".equals(currentColumn.getName())) {
                	Map<String, String> noMasking = new HashMap<String, String>();
        			noMasking.put("code", "No Masking");
        			noMasking.put("codeValue", "NONE");
        			selectValues.add(noMasking);
            		List<DataMasking> mo = _dataMaskingService.getMaskingOptions();
            		
            		for (int j = 0; j < mo.size(); j++) {
            			Map<String, String> m = new HashMap<String, String>();
            			DataMasking maskingOption = (DataMasking)mo.get(j);
            			m.put("code", maskingOption.getMaskingOptName());
            			m.put("codeValue", maskingOption.getMaskingOption());
            			selectValues.add(m);
            		}
            	}
                
                // Masking types start with an empty value under the localized "none" label; this
                // lookup passes all request locales rather than the supported locale chosen above.
                if ("MASKING_TYPE".equals(currentColumn.getName())) {
                	Map<String, String> noMasking = new HashMap<String, String>();
                	String noMaskName = ResourceBundleUtil.getString("fcm.loaders.select.none.txt",req.getLocales());
        			noMasking.put("code", noMaskName);
        			noMasking.put("codeValue", "");
        			selectValues.add(noMasking);
            		List<DataMasking> ml = _dataMaskingService.getDataMaskingList();
            		
            		for (int j = 0; j < ml.size(); j++) {
            			Map<String, String> m = new HashMap<String, String>();
            			DataMasking maskingType = (DataMasking)ml.get(j);
            			m.put("code", maskingType.getMaskingName());
            			m.put("codeValue", maskingType.getMaskingType());
            			selectValues.add(m);
            		}
            	}

            	// Four columns get fixed lists with labels from "fcm.loaders.select.<value>.txt":
            	// TYPE gets six data types, the other three get "0" and "1".
            	if ("SECURED".equals(currentColumn.getName())
            			|| "FULFILLMENT_VAR".equals(currentColumn.getName())
            			|| "CALL_SCRIPT_VAR".equals(currentColumn.getName())
            			|| "TYPE".equals(currentColumn.getName())
            			) {
            		List<String> codeValues = new ArrayList<String>();
            		
            		if("TYPE".equals(currentColumn.getName())){
            			codeValues.add("string");
            			codeValues.add("number");
            			codeValues.add("currency");
            			codeValues.add("date");
            			codeValues.add("time");
            			codeValues.add("timestamp");
            		}else{
            			codeValues.add("0");
            			codeValues.add("1");
            		}

            		for (int j = 0; j < codeValues.size(); j++) {
            			Map<String, String> m = new HashMap<String, String>();
            			m.put("code",  ResourceBundleUtil.getString("fcm.loaders.select." + codeValues.get(j) + ".txt", locale));
            			m.put("codeValue", codeValues.get(j));
            			selectValues.add(m);
            		}
            	}

            	req.setAttribute(currentColumn.getName() + "_VALS", selectValues);
            }
        }
    }

    /**
     * Sets the values to the Update Form.
     *
     * @param form an instance of IncrementalLoaderForm
     * @param req an instance of HttpServletRequest.
     * @param selectedTable Table
     * @param tableContents List
     * @throws ApplicationException ApplicationException
     */
    private void setValuesInForm(IncrementalLoaderForm form,
        HttpServletRequest req, Table selectedTable, List tableContents)
        throws ApplicationException {
        // Copies rows, table metadata, row count and the request's navigation parameters into the
        // form; a null row list gives a row size of "0".
        form.setGridContents(tableContents);

        form.setMetatable(selectedTable);

        if (selectedTable != null) {
            form.setTable_name(selectedTable.getName());
        }

        // The grid id is read again from "id" or "gridId", so one of them must still be present or
        // NavigationException is thrown.
        form.setGridId(String.valueOf(getGridIdFromRequest(req)));
        form.setRow_size((tableContents != null)
            ? String.valueOf(tableContents.size()) : "0");
        form.setAllowDelete(String.valueOf(selectedTable.getAllowDelete()));
        form.setMethod(req.getParameter("method"));
        form.setId(req.getParameter("id"));
        form.setNode(req.getParameter("node"));
        form.setLabel(req.getParameter("label"));

        List<Locale> locales = Collections.list(req.getLocales());
        Locale locale = ResourceBundleUtil.getSupportedLocale(locales);

        // The display label key depends on the table and label: the FCM_ENUM table, in any case,
        // uses the fixed enum key; "entityDetail" uses the "LabelTranslations.txt" suffix, the
        // same key setSubTables uses; any other label, including "FCM_ENTITY_DETAIL_METADATA",
        // uses "fcm.loaders.overview.<label>.txt".
        if (!"FCM_ENUM".equals(form.getTable_name()
                                                                .toUpperCase())) {
        	if("FCM_ENTITY_DETAIL_METADATA".equals(req.getParameter("label"))){
        		
        		form.setDisplayLabel( ResourceBundleUtil.getString("fcm.loaders.overview."
                        + req.getParameter("label") + ".txt", locale) );
        		
        	}else if("entityDetail".equals(req.getParameter("label"))){
        		form.setDisplayLabel( ResourceBundleUtil.getString("fcm.loaders.overview."
                        + req.getParameter("label") + "LabelTranslations.txt", locale) );
        	}else{
        	form.setDisplayLabel( ResourceBundleUtil.getString("fcm.loaders.overview."
                    + req.getParameter("label") + ".txt", locale) );
        	}
        } else {
            form.setDisplayLabel(ResourceBundleUtil.getString(
                    "fcm.loaders.overview.enum.txt",
                    Collections.list(req.getLocales())));
        }
    }

    /**
     * Retrieve the filter codes returned by the given query.
     *
     * @param req an instance of the HttpServletRequest object
     * @param form an instance of the IncrementalLoaderForm
     * @param param Map
     * @param queryName String
     * @return the list of filter codes.
     * @throws ApplicationException ApplicationException
     */
    private List getCodes(HttpServletRequest req, IncrementalLoaderForm form,
    	Map param, String queryName) throws ApplicationException {
        // The filter codes go both into the "codes" request attribute and into the form so the
        // view can render the filter list.
        List codes = null;
        codes = _updaterService.getFilterType(queryName, param);
        req.setAttribute("codes", codes);
        form.setCodes(codes);

        return codes;
    }

    /**
     * Retrieve the selected filter code from the request.
     *
     * @param req an instance of the HttpServletRequest object
     * @param form an instance of the IncrementalLoaderForm
     * @return String the selected code, or null if none was given.
     * @throws ApplicationException ApplicationException
     */
    private String getSelectedCode(HttpServletRequest req,
        IncrementalLoaderForm form) throws ApplicationException {
        // Returns null when no "code" parameter was sent, which makes callers fall back to the
        // first available code; an empty or blank value is returned and stored as is, and callers
        // treat it as empty too.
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
     * Retrieves the selected label's value that will be compared to other
     * labels/titles to retrieve the current metatable selected by the user.
     *
     * @param req an instance of the HttpServletRequest object
     * @return String the current label selected.
     * @throws ApplicationException ApplicationException
     */
    private String getSelectedLabel(HttpServletRequest req)
        throws ApplicationException {
        // Every contents request must name its table; a missing label ends navigation with
        // NavigationException.
        String label = req.getParameter("label");

        if (label == null) {
            throw new NavigationException();
        }

        return label;
    }

    /**
     * Retrieves the grid ID for the selected document type.
     *
     * @param req an instance of the HttpServletRequest object
     * @return String value of the id parameter, or of the gridId parameter
     * if id is missing.
     * @throws ApplicationException if neither parameter is present
     */
    private String getGridIdFromRequest(HttpServletRequest req)
        throws ApplicationException {
        // "id" wins over "gridId": with no id and gridId "4" the result is "4"; with both missing
        // NavigationException is thrown. The value is not checked to be numeric here.
        String gridId = null;

        if (req.getParameter("id") == null) {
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
     * Adds one sub-table per LOV type, cloned from the given table.
     *
     * @param argTable Table object
     * @param argQuery the query used to execute
     * @param argUpdaterTableList the List os Table objects
     * @param locale Locale
     * @param req an instance of the HttpServletRequest object
     * @throws ApplicationException ApplicationException
     */
    private void setSubTables(Table argTable, String argQuery,
        List<Table> argUpdaterTableList, Locale locale,
        HttpServletRequest req) throws ApplicationException {
        // The six LOV labels are fixed; their display names are resolved first into a parallel
        // list, so index j in both lists refers to the same label.
        List<String> codes = new ArrayList<String>();
        List<String> codeValues = new ArrayList<String>();
        codes.add("country_code");
        codes.add("group_code");
        codes.add("postal_code");
        codes.add("entityDetail");
        codes.add("fraud_type");
        codes.add("text_proof");

        for (int i = 0; i < codes.size(); i++) {
        	if("entityDetail".equals(codes.get(i))){
        		codeValues.add(ResourceBundleUtil.getString("fcm.loaders.overview."
                        + codes.get(i) + "LabelTranslations.txt", locale));
        	}else{
        		
            codeValues.add(ResourceBundleUtil.getString("fcm.loaders.overview."
                    + codes.get(i) + ".txt", locale));
        	}
        }

        // Each sub-table is a clone of the id-2 table, so it keeps id 2 and is routed as an LOV by
        // id, while its label picks the filters and queries; TABLES keeps the first clone
        // registered under each label.
        if (codes != null) {
            for (int j = 0; j < codes.size(); j++) {
                Table newTable = new Table();
                newTable = (Table) argTable.clone();
                newTable.setLabel(codes.get(j));
                newTable.setDisplayName(codeValues.get(j));
                argUpdaterTableList.add(newTable);

                if (IncrementalLoaderConstants.TABLES.get(codes.get(j)) == null) {
                    IncrementalLoaderConstants.TABLES.put(codes.get(j), newTable);
                }
            }
        }
    }
    
    
    /**
	 * This method validates the (Required & MaxLength) columns of AdminUI tables and returns error messages 
	 *  
	 * @param mapping
	 * @param request
	 * @param loaders
	 * @return the list of error messages
	 */
    private List<String> validate(ActionMapping mapping, HttpServletRequest request,List loaders) {
    	// Each non-empty entry of the "Mode" parameter array is one submitted row: the nth
    	// non-empty mode is paired with bean n-1 of loaders, while request values are read by raw
    	// position. For modes "", "Edit", "Add", position 1 pairs with loaders[0] as row "1" and
    	// position 2 with loaders[1] as row "2".
    	List<String> errors = new ArrayList<String>();
		String label = request.getParameter("label");
		Table currentTable = IncrementalLoaderConstants.TABLES.get(label);
		if (currentTable != null) {
		String[] modes = request.getParameterValues("Mode");
		if(modes!=null){
		int modesArrSize = modes.length;
		int cnt = 0;
		for (int modeCnt = 0 ; modeCnt < modesArrSize; modeCnt++) {
			String mode = modes[modeCnt];
			if(!StringUtil.isEmptyIgnoreSpace(mode)){
			cnt = cnt + 1;
			IncrementalLoader bean = (IncrementalLoader)loaders.get(cnt-1);
			// Rows that are not deleted are checked only on INPUT columns; each value is read by
			// display name first and by column name when that is empty.
			if (!"Delete".equals(mode)) {
				if (currentTable != null) {
					List colList = currentTable.getColumns();
					if (colList != null) {
						int colListSize = colList.size();
						for ( int i =0; i < colListSize; i++) {
							Column currentColumn = (Column) currentTable.getColumns().get(i);
							if ("INPUT".equalsIgnoreCase(currentColumn.getDisplayType().trim())) {
								String val = null;
								// For a new LOV row the previous locale column is fixed to
								// "en_US", so it always passes the required check.
								if("PREV_LOV_LOCALE".equals(currentColumn.getDisplayName())
										 &&"Add".equals(mode)
										 && currentTable.getId() == 2){
									val = "en_US";
								}
								else{
								val = (IncrementalLoaderUtil.getRequestValue(request, modeCnt,currentColumn.getDisplayName()));
								}
								if(StringUtil.isEmptyIgnoreSpace(val)){
									val = (IncrementalLoaderUtil.getRequestValue(request, modeCnt,currentColumn.getName()));
								}
								// Required and maximum length are enforced only on visible columns
								// ("1"); both cannot fire for one value, since the length check
								// needs a non-empty value. The row number in messages is the
								// 1-based count of non-empty modes.
								if (currentColumn.isRequired()
										&& StringUtil.isEmptyIgnoreSpace(val) && 
										"1".equals(currentColumn.getVisible())) {
									errors.add(ResourceBundleUtil
											.getString("fcm.loader.error.required.fmt.txt",
													new String[] { currentColumn.getName(),
															String.valueOf(cnt)},request.getLocales()));
									bean.setError("error");//if error occurs for the row,set error "error"
								}
								if (!StringUtil.isEmptyIgnoreSpace(val)
										&& val.length() > currentColumn.getMaxlength() && 
										"1".equals(currentColumn.getVisible())) {
									errors.add(ResourceBundleUtil
											.getString("fcm.loader.error.maxlength.fmt.txt",
													new String[] { currentColumn.getName(),
															String.valueOf(cnt),String.valueOf(currentColumn.getMaxlength())},request.getLocales()));
									bean.setError("error");//if error occurs for the row,set error "error"
								}
							}
						}
					}
				}
			}
			else if ("Delete".equals(mode) && currentTable.getId()==1) { // when deleting a block code, check whether it is still referenced
				// Deletes are checked only for block codes (table id 1), with the bean cast to
				// BlockCode. Each reference string is a MessageFormat pattern filled with the
				// localized call-results configuration name and indented under the main message;
				// any exception adds a generic error and flags the row.
				try {
					List<String> usages = _updaterService.checkForBlockCodeReferences(((BlockCode)bean).getBlockId());
					if (usages != null && !usages.isEmpty()) {
						String crc = ResourceBundleUtil.getString(
								"fcm.preferences.overview.callResultsCfg.txt",
								request.getLocales());
						errors.add(ResourceBundleUtil.getString(
								"fcm.loader.error.blockCodeInUse.fmt.txt", new String[] { ((BlockCode)bean).getBlockCode() },
								request.getLocales()));
						for (String usage : usages) {
							errors.add(INDENT + MessageFormat.format(usage, crc));
						}
						bean.setError("error");//if error occurs for the row,set error "error"
					}
				} catch (Exception e) {
					errors.add(ResourceBundleUtil.getString("fcm.loader.error.unspecified.txt", request.getLocales()));
					bean.setError("error");//if error occurs for the row,set error "error"
					log.error(e);
				}
			}
		  }
		}
		}
		}
		// An empty list means the rows passed, which is also the result when the label is
		// unregistered or no "Mode" values were sent.
		return errors;
    }
    
}
