package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListMismatchException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUpdateContentException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.util.MessageResources;

public class LookupListsAction extends DispatchAction {

	private RulesService _rulesService;
	private AuthorizationManager _authManager;
	private MultiOrgService _multiOrgService;

	public LookupListsAction() {
		_rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
		_multiOrgService = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
		_authManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
	}

	public static final int LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE = 32;

	/**
	 * Show lookup list main page.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                if an application error occurs
	 */
	public ActionForward listLookupListFolders(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		if (log.isDebugEnabled()) {
			log.info("Entering listLookupListFolders: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.listLookupListFolders");

		// Restrict to non-wild working BU
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		if (businessUnit == null || (AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId()))) {
			_authManager.switchBusinessUnit((Long) _authManager.getBusinessUnitIds().get(0));
			throw new ApplicationException(new ResourceEntry("rules.appException.lookupListActions.noWildBuAllowed.txt"));
		}
	
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		return mapping.findForward("lookupListsOverview");
	}

	/**
	 * Show lookup list main page.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                if an application error occurs
	 */
	public ActionForward listLookupLists(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		if (log.isDebugEnabled()) {
			log.info("Entering listLookupLists: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.listLookupLists");

		// Restrict to non-wild working BU
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		if (AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
			throw new ApplicationException(new ResourceEntry("rules.appException.lookupListActions.noWildBuAllowed.txt"));
		}

		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		req.setAttribute("isUsingWildBu", isUsingWildBu);

		// Determine list versus content display
		String contentOrList = getContentOrList(req.getParameter("contentOrList"));
		boolean isList = contentOrList.equals("list");

		// Look up info for active or inactive lists
		LookupList.LookupListQueryType queryType = isList ? LookupList.LookupListQueryType.ACTIVE
				: LookupList.LookupListQueryType.INACTIVE;
		boolean includeRefreshDateTime = StringUtil
			.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
		Collection listsInfo = _rulesService.getLookupLists(null, null, queryType, false, 
				isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);

		req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
		req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));

		WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
		req.setAttribute("contentOrList", contentOrList);
		req.setAttribute("listsInfo", listsInfo);
		if (!isList) {
			req.setAttribute("contentLocation", _rulesService.getLookupListLocationSas());
		}

		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		return mapping.findForward("lookupListsDetail");
	}

	/**
	 * Find IDs of lists belonging to a different business unit within this
	 * organization.
	 * 
	 * @param listsInfo
	 * @return list of IDs
	 * @throws AuthorizationException
	 * @throws ServiceException
	 */

	private List<Integer> getIdsFromForeignBusinessUnits(Collection listsInfo) throws AuthorizationException,
			ServiceException {
		List<Integer> idsFromForeignBusinessUnits = new ArrayList<Integer>();

		Long buId = _authManager.getWorkingBusinessUnitItem().getBuId();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(buId);
		if (isUsingWildBu) {
			for (LookupList list : (List<LookupList>) listsInfo) {
				if (log.isDebugEnabled()) {
					log.info("getIdsFromForeignBusinessUnits: " + buId + " vs " + list);
				}
				if (!buId.equals(list.getBusinessUnitId())) {
					idsFromForeignBusinessUnits.add(list.getId());
				}
			}
		}

		return idsFromForeignBusinessUnits;
	}

	/**
	 * Show lookup list.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                if an application error occurs
	 */
	public ActionForward viewLookupList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		if (log.isDebugEnabled()) {
			log.info("Entering viewLookupList: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.viewLookupList");

		String lookupListIdStr = req.getParameter("lookupListId");
		Integer lookupListId;
		try {
			lookupListId = new Integer(lookupListIdStr);
		} catch (Throwable th) {
			String msg = "Invalid lookup list ID: " + lookupListIdStr;
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidLookupListId.fmt.txt",
					new String[] { lookupListIdStr }), th);
		}

		// Determine list versus content display
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
		req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
		
		// Determine install type
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall()); 
		
		ActionForward forward;
		try {
			// Find list details
			LookupList listInfo = _rulesService.getLookupList(lookupListId);
			if (listInfo == null) {
				throw new OptimisticLockException();
			}
			req.setAttribute("listInfo", listInfo);

			if (log.isDebugEnabled()) {
				log.info("ListInfo: " + listInfo);
			}
			// Find and attach related rules and strategies
			// Check for name so as to short-circuit on definition which
			// couldn't be registered
			if (!StringUtil.isEmptyIgnoreSpace(listInfo.getName())) {
				listInfo.setRules(_rulesService.getLookupListRules(listInfo));
				listInfo.setStrategies(_rulesService.getLookupListStrategies(listInfo));
			}

			forward = mapping.findForward("lookupListDetail");
		} catch (OptimisticLockException olx) {
			// Changed or deleted in some other process
			req.setAttribute("confirmationMessage", "rules.lookupLists.cannot.display.list.txt");
			req.setAttribute("errorMessage", ResourceBundleUtil.getString(
					"rules.lookupLists.other.process.deleted.txt", req.getLocales()));

			BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			req.setAttribute("isUsingWildBu", isUsingWildBu);

			boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
					.getProperty("webapp_lookup_list_loader_script_ose"));
			List listsInfo = _rulesService.getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false,
					isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);

			req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
			req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));

			req.setAttribute("listsInfo", listsInfo);
			forward = mapping.findForward("lookupListsDetail");
		}

		return forward;
	}

	/**
	 * Show contents for a lookup list.
	 * <p>
	 * Expects parameters for inds and fields to display.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                if an application error occurs
	 */
	public ActionForward showLookupListContents(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		if (log.isDebugEnabled()) {
			log.info("Entering showLookupListContents: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE",
				"LookupListsAction.showLookupListContents");

		LookupList listInfo = new LookupListImpl();
		String name = "";
		listInfo.setName(name); // required, but not displayed

		String listType = req.getParameter("listType");

		// inds may be null, but that leads to error description in
		// errorMessage
		String inds = null;
		try {
			if (req.getParameter("inds") != null) {
				inds = URLDecoder.decode(req.getParameter("inds"), "UTF-8");
				listInfo.setInds(inds);
				if (inds.endsWith(".sor")) {
					String[] parts = StringUtils.split(listInfo.getInds(), ".");
					Integer id = new Integer(parts[0]);
					listInfo.setId(id);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Blah, all understand UTF-8
			MessageResources msgs = MessageResources
					.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
			req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.cannot.decode.txt"));
		}
		String firstRowStr = req.getParameter("firstRow");
		Integer firstRow = null;
		try {
			firstRow = new Integer(firstRowStr);
			if (firstRow.intValue() < 1) {
				firstRow = new Integer(1);
			}
		} catch (Throwable th) {
			firstRow = new Integer(1);
		}

		listInfo.setFirstRow(firstRow);

		String totalRowsStr = req.getParameter("totalRows");
		List contents = new ArrayList();
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
		req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));

		String cols = req.getParameter("columns");
		if (!StringUtil.isEmptyIgnoreSpace(cols)) {
			// Transfer from a previous show, including column types and acceptable
			// informats
			listInfo.setTypedColumns(cols);
		} else {
			// No columns yet, so try to get them from the dataset so that they
			// can be displayed even if the contents cannot.
			try {
				List<LookupListColumn> fileColumns = _rulesService.getLookupListColumnsFromFile(inds);
				listInfo.setColumns(fileColumns);
			} catch (LookupListUploadFailedException e) {
				String msg = ResourceBundleUtil.getString("rules.lookupLists.no.contents.because.fmt.txt",
						new String[] { e.getInds() }, req.getLocales());
				req.setAttribute("errorMessage", msg);
			} catch (LookupListFieldListTooLongException ex) {
				// Write dataset or cvs filename specific error message
				req.setAttribute(
						"errorMessage",
						ResourceBundleUtil.getString("rules.lookupLists.cols.too.long.fmt.txt",
								new String[] { ex.getFilename() }, req.getLocales()));
			} catch (BadLookupListContentsFileNameException bfx) {
				req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(bfx).getValue(
						req.getLocales()));
			}
		}

		// Read contents if there isn't an error message (from above) already.
		if (req.getAttribute("errorMessage") == null) {
			try {
				contents = _rulesService.getLookupListContents(listInfo, firstRow, LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE);
				Integer totalRows;
				if (StringUtil.isEmptyIgnoreSpace(totalRowsStr)) {
					totalRows = new Integer(_rulesService.getLookupListContentsTotalRowCount(listInfo));
				} else {
					totalRows = new Integer(totalRowsStr);
				}
				listInfo.setTotalRows(totalRows);
			} catch (BadLookupListContentsFieldNameException bfx) {
				req.setAttribute("errorMessage", bfx.getLocalizedMessage(req.getLocale()));
			} catch (BadLookupListContentsFileNameException bfx) {
				req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(bfx).getValue(
						req.getLocales()));
			} catch (ServiceException sx) {
				// This is just a "best effort" read, so let the user have
				// something even if there's a problem.
				MessageResources msgs = MessageResources
						.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
				String msg = msgs.getMessage("rules.lookupLists.no.contents.because.fmt.txt", listInfo.getInds(), sx);
				log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
				req.setAttribute("errorMessage", ResourceBundleUtil.getString(
						"rules.lookupLists.no.contents.because.fmt.txt",
						new String[] { listInfo.getInds(), sx.getLocalizedMessage(req.getLocales()) },
						req.getLocales()));
				req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
			}
		}

		// Lists of column names and types will now be set as defined above, from
		// previous displayed values or from inspecting the dataset.
		// List content values will be null or empty before a save so waiting to
		// set type
		// to analyst until here also bypasses overwriting any columns gotten from
		// the file.
		listInfo.setContents(contents);
		listInfo.setType(LookupList.LookupListType.validate(listType));

		req.setAttribute("shownCount", contents != null ? new Integer(contents.size()) : null);
		req.setAttribute("rowCount", new Integer(LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE));
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		req.setAttribute("listInfo", listInfo);

		return mapping.findForward("lookupListContents");
	}

	/**
	 * Download lookup list contents.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                if an application error occurs
	 */
	public ActionForward downloadContentFile(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		if (log.isDebugEnabled()) {
			log.info("Entering downloadContentFile: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.downloadContentFile");

		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		String inds;
		try {
			inds = URLDecoder.decode(req.getParameter("inds"), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
			log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
			throw new ApplicationException(new ResourceEntry("rules.lookupLists.cannot.decode.txt"), ex);
		}
		try {
			String fileType = req.getParameter("fileType");
			_rulesService.downloadLookupListContent(inds, fileType, res);
			return null;
		} catch (ServiceException ex) {
			req.setAttribute("errorMessage", ex.getMessage());
			req.setAttribute("confirmationMessage", msgs.getMessage(req.getLocale(),
					"rules.lookupLists.unable.to.download.fmt.txt", inds));
			req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
			return mapping.findForward("lookupListDownloadError");
		}
	}

	/**
	 * Make one of selected lists active and return
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                An application error occurred
	 */
	@CSRFProtect
	public ActionForward activateLookupList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		if (log.isDebugEnabled()) {
			log.info("Entering deleteLookupLists: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.deleteLookupLists");

		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

		// Determine list versus content display
		getContentOrList(req.getParameter("contentOrList"));

		String lookupListIds = req.getParameter("idList");
		String lookupListNames = req.getParameter("nameList");
		String lookupListUpNbrs = req.getParameter("nbrList");
		if (StringUtil.isEmptyIgnoreSpace(lookupListIds)) {
			throw new ApplicationException(new ResourceEntry("rules.lookupLists.unexpected.ids.contents.empty.txt"));
		}

		String[] ids = lookupListIds.split(",");
		// Danger: make sure there's at least one element with a space
		String[] names = (lookupListNames + " ").split(",");
		String[] nbrs = lookupListUpNbrs.split(",");

		String confirmationMessage = "rules.lookupLists.activated.fmt.txt";
		String msgParams = StringUtils.toString(names);
		try {
			for (int ii = 0; ii < ids.length; ii++) {
				LookupList lookupList = new LookupListImpl();
				lookupList.setId(Integer.parseInt(ids[ii]));
				lookupList.setLstupdtNbr(Integer.parseInt(nbrs[ii]));
				lookupList.setCreateUser(_authManager.getUsername());
				lookupList.setName(names[ii]);

				_rulesService.activateLookuplist(lookupList);
			}
		} catch (OptimisticLockException olx) {
			// Someone deleted or modified the list since we displayed the listing.
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.other.process.activate.name.fmt.txt",
							olx.getMessage()));
		}
		req.setAttribute("confirmationMessage", confirmationMessage);
		if (msgParams != null) {
			req.setAttribute("confirmationMsgParams", msgParams);
		}

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());

		// Reload listing
		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
				.getProperty("webapp_lookup_list_loader_script_ose"));
		List listsInfo = _rulesService.getLookupLists(null, null, LookupList.LookupListQueryType.INACTIVE, false,
				isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);

		WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		req.setAttribute("isUsingWildBu", isUsingWildBu);
		req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
		req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));

		req.setAttribute("listsInfo", listsInfo);
		req.setAttribute("contentOrList", "content");

		return mapping.findForward("lookupListsDetail");
	}

	/**
	 * Show glossary to create a lookup list.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                if an application error occurs
	 */
	public ActionForward newLookupList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		if (log.isDebugEnabled()) {
			log.info("Entering newLookupList: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.newLookupList");
		List fileList = _rulesService.getLookupListContentsFileList();

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		String typeStr = req.getParameter("listType");
		LookupList.LookupListType type = LookupList.LookupListType.valueOf(typeStr);
		req.setAttribute("listType", type.toString());
		if (type == LookupList.LookupListType.RULEONLY) {
			req.setAttribute("fileList", fileList);
			req.setAttribute("badFileMap", _rulesService.getBadLookupListFileNameMap(fileList));
			req.setAttribute("registeredFileMap", _rulesService.getRegisteredLookupListFileNameMap());
		} else {
			req.setAttribute("segments", getSegmentList());
		}
		// Determine list versus content display
		req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		return mapping.findForward("lookupListCreate");
	}

	/**
	 * Upload a new contents file when creating a lookup list.
	 * <p>
	 * It is assumed that the file is multipart.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                if an application error occurs
	 */
	@CSRFProtect
	public ActionForward uploadNewLookupListContentsFile(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		String inds = null;
		if (log.isDebugEnabled()) {
			log.info("Entering uploadNewLookupListContentsFile: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService
				.checkForPrivilege("UPDTRULE", "LookupListsAction.uploadNewLookupListContentsFile");

		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		try {
			inds = _rulesService.loadLookupListContents(req);
		} catch (DuplicateLookupListInputDatasetException idx) {
			// Trying to load a dataset with columns which conflict with an existing
			// registered list.
			req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
					"rules.lookupLists.file.already.registered.fmt.txt", idx.getDuplicate().getInds(), idx
							.getDuplicate().getName()));
		} catch (LookupListFieldListTooLongException ex) {
			// Write dataset specific error message
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.cols.too.long.fmt.txt", ex
							.getFilename()));
			inds = ex.getFilename();

		} catch (BadLookupListContentsFileNameException bfx) {
			req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(bfx).getValue(
					req.getLocales()));
		} catch (LookupListUploadFailedException ufx) {
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.upload.failed.fmt.txt",
							ufx.getInds(), ufx.getMessage()));
			// Message arrives with embedded newlines
			req.setAttribute("errorDetails", ufx.getLogMessages().split("\r?\n"));
		} catch (ServiceException sx) {
			String msg = msgs.getMessage("rules.lookupLists.cannot.upload.fmt.txt", sx);
			log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.cannot.upload.fmt.txt",
							sx.getLocalizedMessage(req.getLocales())));
		}

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
		req.setAttribute("listType", getContentOrList(req.getParameter("listType")));
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		ActionForward forward;
		if (req.getAttribute("errorMessage") == null) {
			// Redirect to the returned dataset to show contents
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("showLookupListContents"));
			redirect.addParameter("inds", inds);
			forward = redirect;
		} else {
			// Show the same page with failure message
			req.setAttribute("confirmationMessage", "rules.lookupLists.unable.to.upload.fmt.txt");
			req.setAttribute("confirmationMsgParams", inds);
			forward = mapping.findForward("lookupListContents");
		}
		return forward;
	}

	/**
	 * Upload an existing contents file when creating a lookup list.
	 * <p>
	 * If upload succeeds, return to full listing.
	 * <p>
	 * It is assumed that the file is multipart.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                if an application error occurs
	 */
	@CSRFProtect
	public ActionForward uploadExistingLookupListContentsFile(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		if (log.isDebugEnabled()) {
			log.info("Entering uploadExistingLookupListContentsFile: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE",
				"LookupListsAction.uploadExistingLookupListContentsFile");

		Integer id;
		String uploadFilename;
		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		id = null;
		uploadFilename = "";
		String lookupListIdStr = req.getParameter("lookupListId");
		Integer lookupListId;
		try {
			lookupListId = new Integer(lookupListIdStr);
		} catch (Throwable th) {
			String msg = "Invalid lookup list ID: " + lookupListIdStr;
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidLookupListId.fmt.txt",
					new String[] { lookupListIdStr }), th);
		}

		// Find list details
		LookupList listInfo = _rulesService.getLookupList(lookupListId);
		if (listInfo == null) {
			throw new OptimisticLockException();
		}

		// Load contents
		try {
			uploadFilename = _rulesService.loadExistingLookupListContents(req, listInfo);
		} catch (LookupListMismatchException ex) {
			req.setAttribute("errorMessage", ex.getLocalizedMessage(req.getLocale()));
			uploadFilename = ex.getFoundFilename();
		} catch (LookupListFieldListTooLongException ex) {
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.cols.too.long.fmt.txt", ex
							.getFilename()));
		} catch (BadLookupListContentsFileNameException bfx) {
			req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(bfx).getValue(
					req.getLocales()));
		} catch (LookupListUploadFailedException ufx) {
			req.setAttribute("errorMessage", ufx.getLogMessages());
			uploadFilename = ufx.getInds();
		} catch (ServiceException sx) {
			String msg = msgs.getMessage("rules.lookupLists.cannot.upload.fmt.txt", sx);
			log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.cannot.upload.fmt.txt",
							sx.getLocalizedMessage(req.getLocales())));
		} catch (DuplicateLookupListInputDatasetException idx) {
			req.setAttribute("errorMessage", idx.getLocalizedMessage());
		}

		String contentOrList = getContentOrList(req.getParameter("contentOrList"));
		LookupList.LookupListQueryType queryType = contentOrList.equals("list") ? LookupList.LookupListQueryType.ACTIVE
				: LookupList.LookupListQueryType.INACTIVE;

		// Reload listing
		WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
		req.setAttribute("contentOrList", getContentOrList(contentOrList));
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		if (req.getAttribute("errorMessage") == null) {
			req.setAttribute("confirmationMessage", "rules.lookupLists.uploaded.fmt.txt");
		} else {
			req.setAttribute("confirmationMessage", "rules.lookupLists.unable.to.upload.fmt.txt");
		}
		req.setAttribute("confirmationMsgParams", uploadFilename);

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		req.setAttribute("isUsingWildBu", isUsingWildBu);

		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
				.getProperty("webapp_lookup_list_loader_script_ose"));
		req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
		Collection listsInfo = _rulesService.getLookupLists(null, null, queryType, false, isUsingWildBu ? null
				: businessUnit.getBuId(), includeRefreshDateTime);

		req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));

		req.setAttribute("listsInfo", listsInfo);

		return mapping.findForward("lookupListsDetail");
	}

	/**
	 * Copy all attributes from request to map, because request attributes are
	 * lost in redirects.
	 * 
	 * @param req
	 *            source request
	 * @return map of attribute names to contents
	 */
	private Map<String, Object> getRequestAttributeMap(HttpServletRequest req) {
		Map<String, Object> attribMap = new HashMap<String, Object>();

		Enumeration<String> names = req.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			attribMap.put(name, req.getAttribute(name));
		}
		return attribMap;
	}

	/**
	 * Delete/inactivate one or more lookup lists and return to listing of
	 * remaining lists.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                An application error occurred
	 */
	@CSRFProtect
	public ActionForward deleteLookupLists(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		if (log.isDebugEnabled()) {
			log.info("Entering deleteLookupLists: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.deleteLookupLists");

		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		String deleteOrInactivate = req.getParameter("deleteOrInactivate");

		// Determine list versus content display
		String contentOrList = getContentOrList(req.getParameter("contentOrList"));

		String lookupListIds = req.getParameter("idList");
		if (StringUtil.isEmptyIgnoreSpace(lookupListIds)) {
			throw new ApplicationException(new ResourceEntry("rules.lookupLists.unexpected.ids.contents.empty.txt"));
		}

		String[] ids = lookupListIds.split(",");

		String confirmationMessage = "rules.lookupLists.error.during.delete.txt";
		String msgParams = null;
		LookupList lookupList;

		_authManager.getUsername();
		_authManager.getWorkingBusinessUnitItem().getRootMultiOrgId();

		List processed = new ArrayList();
		for (int ii = 0; ii < ids.length; ii++) {
			try {
				Integer lookupListId = Integer.parseInt(ids[ii]);
				lookupList = _rulesService.getLookupList(lookupListId);
				if ("delete".equals(deleteOrInactivate)) {
					_rulesService.deleteLookupList(lookupList);
				} else {
					_rulesService.deactivateLookuplist(lookupList);
				}

				processed.add(lookupList.getName());
			} catch (LookupListInUseException llu) {
				// One or more lists is in use by a rule.
				req.setAttribute(
						"errorMessage",
						msgs.getMessage(req.getLocale(),
								"rules.lookupLists.no.deleted.in.rule.fmt.txt", llu.getMessage()));
			} catch (LookupListIndsDeployedException ex) {
				String msg = msgs.getMessage(req.getLocale(),
						"rules.lookupLists.no.deleted.in.deployed.code.fmt.txt", ex.getListName(), ex
								.getBaseRuleId().toString()
								+ "." + ex.getRuleVersion().toString());

				req.setAttribute("errorMessage", msg);
			} catch (OptimisticLockException olx) {
				// Someone deleted the list since we displayed the listing.
				req.setAttribute(
						"errorMessage",
						msgs.getMessage(req.getLocale(),
								"rules.lookupLists.other.process.deleted.name.fmt.txt", olx.getMessage()));
			} catch (LookupListUploadFailedException ufx) {
				req.setAttribute(
						"errorMessage",
						msgs.getMessage(req.getLocale(), "rules.lookupLists.upload.failed.fmt.txt",
								ufx.getInds(), ufx.getMessage()));
				// Message arrives with embedded newlines
				req.setAttribute("errorDetails", ufx.getLogMessages().split("\r?\n"));
			}
		}
		
		if (processed.size() == ids.length) {
			confirmationMessage = "rules.lookupLists." + contentOrList + ".deleted.fmt.txt";
			msgParams = StringUtils.toString(processed);
		}
		
		req.setAttribute("confirmationMessage", confirmationMessage);
		if (msgParams != null) {
			req.setAttribute("confirmationMsgParams", msgParams);
		}
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		req.setAttribute("isUsingWildBu", isUsingWildBu);

		// Reload listing
		Collection listsInfo;
		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
				.getProperty("webapp_lookup_list_loader_script_ose"));
		if ("list".equals(contentOrList)) {
			listsInfo = _rulesService.getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false,
					isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
		} else {
			listsInfo = _rulesService.getLookupLists(null, null, LookupList.LookupListQueryType.INACTIVE, false,
					isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
		}
		req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
		req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
		req.setAttribute("listsInfo", listsInfo);

		WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
		req.setAttribute("contentOrList", contentOrList);

		return mapping.findForward("lookupListsDetail");
	}

	/**
	 * Create a lookup list and return a full listing.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                An application error occurred
	 */
	@CSRFProtect
	public ActionForward createLookupList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		if (log.isDebugEnabled()) {
			log.info("Entering createLookupList: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.createLookupList");

		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		LookupList listInfo = new LookupListImpl();
		String name, desc, inds, columns;
		name = null;
		String analystKeyColumn, expirationDaysStr;
		analystKeyColumn = expirationDaysStr = null;
		String additionalKeyColumns = null;
		columns = desc = null;
		inds = "unknown";
		LookupList.LookupListType type = null;
		try {
			name = req.getParameter("name");
			if (name != null) {
				name = URLDecoder.decode(name, "UTF-8").toLowerCase();
			}
			listInfo.setName(name);

			desc = req.getParameter("desc");
			if (desc != null) {
				desc = URLDecoder.decode(desc, "UTF-8");
			}
			listInfo.setDesc(desc);

			String typeStr = req.getParameter("listType");
			type = LookupList.LookupListType.valueOf(typeStr);
			listInfo.setType(type);

			listInfo.setExpirationDays(new Integer(0));
			if (type == LookupList.LookupListType.RULEONLY) {
				inds = req.getParameter("inds");
				if (inds != null) {
					inds = URLDecoder.decode(inds, "UTF-8");
				}
				listInfo.setInds(inds);

				columns = URLDecoder.decode(req.getParameter("columns"), "UTF-8");
				listInfo.setTypedColumns(columns);
			} else {
				List fieldList = new ArrayList();
				List ids = new ArrayList();
				analystKeyColumn = req.getParameter("analystKeyColumn");
				ids.add(new Integer(analystKeyColumn));

				expirationDaysStr = req.getParameter("analystExpireDays");
				if (expirationDaysStr != null) {
					Integer expirationDays = Integer.valueOf(expirationDaysStr);
					listInfo.setExpirationDays(expirationDays);
				}

				additionalKeyColumns = req.getParameter("additionalKeys");
				if (additionalKeyColumns != null) {
					additionalKeyColumns = URLDecoder.decode(additionalKeyColumns, "UTF-8");
					String[] keys = additionalKeyColumns.split(",");
					for (int i = 0; i < keys.length; i++) {
						ids.add(new Integer(keys[i]));
					}
				}

				List fields = _rulesService.getFieldDefinitionById(ids);
				Map fieldInfo = new HashMap();
				for (int ii = 0; ii < fields.size(); ii++) {
					Map f = (Map) fields.get(ii);
					Integer fieldId = (Integer) f.get("fieldId");
					fieldInfo.put(fieldId, f);
				}

				for (int ii = 0; ii < ids.size(); ii++) {
					LookupListColumn c = new LookupListColumn();
					Integer fieldId = (Integer) ids.get(ii);
					Map f = (Map) fieldInfo.get(fieldId);

					String fieldName = (String) f.get("fieldName");
					String variableType = (String) f.get("variableType");
					if (variableType.startsWith("Character")) {
						Integer length = (Integer) f.get("fieldLength");
						c.setByteSize(length);
						c.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
					} else {
						c.setByteSize(new Integer(8));
						c.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
					}

					c.setFieldId(fieldId);
					c.setName(fieldName);
					c.setUsage(LookupListColumn.LookupListColumnUsage.KEY);
					fieldList.add(c);
				}

				// add the timestamp column
				LookupListColumn c = new LookupListColumn();
				c.setName("timestamp");
				c.setByteSize(20);
				c.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
				c.setUsage(LookupListColumn.LookupListColumnUsage.DATA);
				c.setSasInformat("E8601DZ");
				c.setSasFormat("E8601DZ");
				c.setSasDisplayFormat("E8601DZ");
				fieldList.add(c);

				listInfo.setInds("unknown.sor");
				listInfo.setColumns(fieldList);
			}

			WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
			req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
			// We have to register the list so that columns get associated with the
			// ID.
			// Column list and inputs dataset will be checked at this time.
			listInfo.setState(LookupList.LookupListState.ACTIVE);
			_rulesService.createLookupListDefinition(listInfo);
			if (type == LookupList.LookupListType.ANALYST) {
				// re-associate
				listInfo.setInds(listInfo.getId() + ".sor");
				_rulesService.updateLookupListDefinition(listInfo);
			}
		} catch (UnsupportedEncodingException ex) {
			// Is this internationally safe? Everybody should know UTF-8...
			String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
			log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
			throw new ApplicationException(new ResourceEntry("rules.lookupLists.cannot.decode.txt"), ex);
		} catch (LookupListDefinitionException dx) {
			req.setAttribute("errorMessage", dx.getLocalizedMessage(req.getLocales()));
		} catch (DuplicateLookupListNameException dlx) {
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.already.registered.fmt.txt",
							dlx.getMessage()));
		} catch (BadLookupListNameException ex) {
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.bad.name.fmt.txt", ex
							.getMessage()));
			name = "";
		} catch (OptimisticLockException ex) {
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.cols.diff.fmt.txt", inds, name));
		} catch (LookupListFieldListTooLongException ex) {
			// Write dataset specific error message
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.cols.too.long.fmt.txt", ex
							.getFilename()));

		} catch (LookupListDescTooLongException ex) {
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.desc.too.long.fmt.txt", name));
		} catch (DuplicateLookupListInputDatasetException idx) {
			// Trying to load a dataset with columns matching an existing registered
			// list.
			req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
					"rules.lookupLists.file.already.registered.fmt.txt", inds, idx.getLocalizedMessage()));
		} catch (BadLookupListContentsFieldNameException bfx) {
			req.setAttribute("errorMessage", bfx.getLocalizedMessage(req.getLocale()));
		} catch (BadLookupListContentsFileNameException bfx) {
			req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(bfx).getValue(
					req.getLocales()));
		} catch (ServiceException sx) {
			ResourceEntry entry = new ResourceEntry("rules.lookupLists.cannot.create.fmt.txt", new String[] { name,
					sx.getMessage() });
			log.error(entry.getValue() + StringUtils.getPartialStackTrace(sx, 999));
			req.setAttribute("errorMessage", entry.getValue(req.getLocales()));
			// Add formatted stack trace to details section of error display page.
			req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
		}

		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		ActionForward forward;
		if (!StringUtil.isEmptyIgnoreSpace((String) req.getAttribute("errorMessage"))) {
			req.setAttribute("confirmationMessage", "rules.lookupLists.cannot.register.list.txt");
			req.setAttribute("name", name);
			req.setAttribute("desc", desc);
			req.setAttribute("columns", columns);
			req.setAttribute("listType", type.toString());
			req.setAttribute("analystExpireDays", expirationDaysStr);
			req.setAttribute("analystKeyColumn", analystKeyColumn);
			req.setAttribute("additionalKeys", additionalKeyColumns);

			if (type == LookupList.LookupListType.RULEONLY) {
				List fileList = _rulesService.getLookupListContentsFileList();
				req.setAttribute("fileList", fileList);
				req.setAttribute("badFileMap", _rulesService.getBadLookupListFileNameMap(fileList));
				req.setAttribute("registeredFileMap", _rulesService.getRegisteredLookupListFileNameMap());
			} else {
				req.setAttribute("segments", getSegmentList());
			}
			forward = new ActionForward(mapping.findForward("lookupListCreate"));
		} else {
			if (type == LookupList.LookupListType.RULEONLY) {
				req.setAttribute("confirmationMessage", "rules.lookupLists.defined.rule.fmt.txt");
				req.setAttribute("confirmationMsgParams", name + "|" + inds);
			} else {
				req.setAttribute("confirmationMessage", "rules.lookupLists.defined.analyst.fmt.txt");
				req.setAttribute("confirmationMsgParams", name);
			}

			BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			req.setAttribute("isUsingWildBu", isUsingWildBu);

			// Show current listing
			boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
					.getProperty("webapp_lookup_list_loader_script_ose"));
			Collection listsInfo = _rulesService.getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false,
					isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
			req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
			req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
			req.setAttribute("listsInfo", listsInfo);
			forward = mapping.findForward("lookupListsDetail");
		}
		return forward;
	}

	/**
	 * Change lookup list data and return to overview.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                An application error occurred
	 */
	@CSRFProtect
	public ActionForward updateLookupListDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		if (log.isDebugEnabled()) {
			log.info("Entering updateLookupListDefinition: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE",
				"LookupListsAction.updateLookupListDefinition");

		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		String name = req.getParameter("name");
		String desc = "";
		String inds = "unknown";
		LookupList listInfo = new LookupListImpl();
		try {
			if (req.getParameter("desc") != null) {
				desc = URLDecoder.decode(req.getParameter("desc"), "UTF-8");
			}
			inds = URLDecoder.decode(req.getParameter("inds"), "UTF-8");

			listInfo.setName(name);
			listInfo.setInds(inds);
			listInfo.setDesc(desc);
			listInfo.setId(new Integer(req.getParameter("lookupListId")));
			listInfo.setLstupdtNbr(new Integer(req.getParameter("lookupListUpNbr")));
			String expireDays = req.getParameter("analystExpireDays");
			if (expireDays != null) {
				listInfo.setExpirationDays(new Integer(expireDays));
			}

			WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
			req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));

			_rulesService.updateLookupListDefinition(listInfo);
		} catch (UnsupportedEncodingException ex) {
			// Is this internationally safe? Everybody should know UTF-8...
			req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.cannot.decode.txt"));
		} catch (OptimisticLockException ex) {
			// Someone deleted the list since we displayed the detail page.
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.other.process.deleted.txt"));
		} catch (LookupListDescTooLongException ex) {
			req.setAttribute("errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.desc.too.long.txt"));
		} catch (BadLookupListContentsFileNameException ex) {
			req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(ex).getValue(
					req.getLocales()));
		} catch (DuplicateLookupListInputDatasetException ex) {
			req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
					"rules.lookupLists.file.already.registered.fmt.txt", inds, ex.getLocalizedMessage()));
		} catch (ServiceException sx) {
			String msg = msgs.getMessage("rules.lookupLists.unexpected.save.fmt.txt", sx);
			log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.unexpected.save.fmt.txt",
							sx.getLocalizedMessage(req.getLocales())));
			// Add formatted stack trace to details section of error display page.
			req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
		}

		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		ActionForward forward;
		if (!StringUtil.isEmptyIgnoreSpace((String) req.getAttribute("errorMessage"))) {
			req.setAttribute("confirmationMessage", "rules.lookupLists.unable.update.txt");
			req.setAttribute("listInfo", listInfo);
			req.setAttribute("update", "1");
			forward = new ActionForward(mapping.findForward("lookupListDetail"));
		} else {
			req.setAttribute("confirmationMessage", "rules.lookupLists.saved.fmt.txt");
			req.setAttribute("confirmationMsgParams", name);

			BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			req.setAttribute("isUsingWildBu", isUsingWildBu);

			// Show current listing
			boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
					.getProperty("webapp_lookup_list_loader_script_ose"));
			Collection listsInfo = _rulesService.getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false,
					isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
			req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
			req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
			req.setAttribute("listsInfo", listsInfo);
			req.setAttribute("contentOrList", "list");

			forward = mapping.findForward("lookupListsDetail");
		}
		return forward;
	}

	/**
	 * Reload content file.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception applicationException
	 *                An application error occurred
	 */
	@CSRFProtect
	public ActionForward reloadLookupList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

		if (log.isDebugEnabled()) {
			log.info("Entering reloadLookupList: " + StringUtils.toString(req.getParameterMap()));
		}

		// Check user privilege
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.reloadLookupList");

		MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
		String listName = req.getParameter("lookupListId");
		LookupList listInfo = null;
		try {
			Integer ruleId = new Integer(req.getParameter("lookupListId"));
			listInfo = _rulesService.getLookupList(ruleId);
			listName = listInfo.getName();
			listInfo = _rulesService.reloadLookupList(ruleId);
		} catch (OptimisticLockException ex) {
			// Someone deleted the list since we displayed the listing page.
			req.setAttribute(
					"errorMessage",
					msgs.getMessage(req.getLocale(), "rules.lookupLists.other.process.deleted.txt"));
		} catch (ServiceException sx) {
			String msg = null;
			String errorType = LookupListUpdateContentException.getErrorType(sx);

			if (errorType != null)
				msg = msgs.getMessage(req.getLocale(), errorType);
			else
				msg = sx.getMessage();

			if (msg == null)
				msg = msgs.getMessage(req.getLocale(), "rules.lookupLists.unexpected.reload.txt");
			req.setAttribute("errorMessage", msg);
		}

		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		if (!StringUtil.isEmptyIgnoreSpace((String) req.getAttribute("errorMessage"))) {
			req.setAttribute("confirmationMessage", "rules.lookupLists.unable.reloaded.fmt.txt");
		} else {
			req.setAttribute("confirmationMessage", "rules.lookupLists.reloaded.fmt.txt");
		}
		req.setAttribute("confirmationMsgParams", listName);

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		req.setAttribute("isUsingWildBu", isUsingWildBu);

		// Show current listing
		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
				.getProperty("webapp_lookup_list_loader_script_ose"));
		Collection listsInfo = _rulesService.getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false,
				isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
		req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
		req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
		req.setAttribute("listsInfo", listsInfo);
		req.setAttribute("contentOrList", "list");

		return mapping.findForward("lookupListsDetail");
	}

	/**
	 * Get the fields that can be used by a lookup list analyst lists.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The optional ActionForm bean for this request (if any)
	 * @param req
	 *            The HTTP request we are processing
	 * @param res
	 *            The HTTP response we are creating
	 * 
	 * @return The action forward
	 * 
	 * @exception ApplicationException
	 *                An application error occurred
	 */
	public ActionForward lookupListAnalystFields(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {

		// Stash all entries for later use
		Map[] dictionary = (_rulesService.getDictionary(null, null)).toArray(new HashMap[0]);

		// Prepare lookups for segment and field display
		Map<Integer, String> segmentLookup = new HashMap<Integer, String>();
		Map<Integer, Integer> fieldSegmentLookup = new HashMap<Integer, Integer>();
		for (int i = 0; i < dictionary.length; i++) {
			Map entry = dictionary[i];
			String dictionaryType = entry.get("dictionaryType").toString();

			switch (dictionaryType.charAt(0)) {
			case '2':
				// Segment
				Integer id = (Integer) entry.get("dictionaryKey");
				String name = (String) entry.get("dictionaryLabel");
				segmentLookup.put(id, name);
				break;
			case '6':
				// Index for field to related segment
				id = (Integer) entry.get("dictionaryKey");
				Integer fieldId = (Integer) entry.get("dictionaryFkey");
				fieldSegmentLookup.put(fieldId, id);
				break;
			}
		}

		// Get individual fields and add to correct set based on segment
		Map<String, Map<Integer, String>> segments = new HashMap<String, Map<Integer, String>>();
		for (int i = 0; i < dictionary.length; i++) {
			Map entry = dictionary[i];
			String dictionaryType = entry.get("dictionaryType").toString();

			if (dictionaryType.charAt(0) == '3') {
				Integer fieldId = (Integer) entry.get("dictionaryKey");
				String fieldLabel = (String) entry.get("dictionaryLabel");

				// Get field information
				String[] parts = fieldLabel.split(":");
				String fieldName = parts[0];

				Integer segmentId = fieldSegmentLookup.get(fieldId);
				String segmentName = segmentLookup.get(segmentId);

				Map<Integer, String> fields = segments.get(segmentName);
				if (fields == null) {
					fields = new HashMap<Integer, String>();
					segments.put(segmentName, fields);
				}

				fields.put(fieldId, fieldName);
			}
		}
		req.setAttribute("segments", segments);

		return new ActionForward(mapping.findForward("lookupListAnalystFields"));
	}

	/**
	 * Return a resource describing the problem with a lookup list contents file.
	 * 
	 * @param bfx
	 *            problem file information
	 * @return descriptive resource
	 */
	private ResourceEntry getBadLookupListContentsFileNameMessage(BadLookupListContentsFileNameException bfx) {
		String inds = bfx.getMessage();
		ResourceEntry res;
		if (!bfx.isExtensionOk()) {
			res = new ResourceEntry("rules.lookupLists.bad.contents.extension.fmt.txt", new String[] { inds });
		} else if (inds.endsWith(".sas7bdat")) {
			res = new ResourceEntry("rules.lookupLists.bad.contents.sas.name.fmt.txt", new String[] { inds });
		} else {
			res = new ResourceEntry("rules.lookupLists.bad.contents.csv.name.fmt.txt", new String[] { inds });
		}
		return res;
	}

	/**
	 * Normalize the list versus content display parameter.
	 * 
	 * @param contentOrList
	 *            input parameter value
	 * @return normalized "association list" or "content source dataset" indicator
	 */
	private String getContentOrList(String contentOrList) {
		if (StringUtil.isEmptyIgnoreSpace(contentOrList) || contentOrList.equals("list")) {
			return "list";
		} else {
			return "content";
		}
	}

	/**
	 * Return all of the current fields eligible for use in defining an analyst
	 * lookup list.
	 * 
	 * @return map of maps of field information, in segment order
	 * @throws ServiceException
	 */
	private Map<String, Map> getSegmentList() throws ServiceException {
		// Stash all entries for later use
		Map[] dictionary = (_rulesService.getDictionary(null, null)).toArray(new HashMap[0]);

		// Prepare lookups for segment and field display
		Map<Integer, String> segmentLookup = new HashMap<Integer, String>();
		Map<Integer, Integer> fieldSegmentLookup = new HashMap<Integer, Integer>();
		for (int i = 0; i < dictionary.length; i++) {
			Map entry = dictionary[i];
			String dictionaryType = entry.get("dictionaryType").toString();

			switch (dictionaryType.charAt(0)) {
			case '2':
				// Segment
				Integer id = (Integer) entry.get("dictionaryKey");
				String name = (String) entry.get("dictionaryLabel");
				segmentLookup.put(id, name);
				break;
			case '6':
				// Index for field to related segment
				id = (Integer) entry.get("dictionaryKey");
				Integer fieldId = (Integer) entry.get("dictionaryFkey");
				fieldSegmentLookup.put(fieldId, id);
				break;
			}
		}

		// Get individual fields and add to correct set based on segment iff
		// string
		Map<String, Map> segments = new TreeMap<String, Map>(Comparator.nullsFirst(Comparator.<String>naturalOrder()));
		for (int i = 0; i < dictionary.length; i++) {
			Map entry = dictionary[i];
			String dictionaryType = entry.get("dictionaryType").toString();

			if (dictionaryType.charAt(0) == '3') {
				Integer fieldId = (Integer) entry.get("dictionaryKey");
				String fieldLabel = (String) entry.get("dictionaryLabel");

				// Get data type from field information
				int start = fieldLabel.lastIndexOf('(');
				int end = fieldLabel.lastIndexOf(')');
				String fieldType = fieldLabel.substring(start + 1, end);

				// Get field information
				String[] parts = fieldLabel.split(":");
				String fieldName = parts[0];

				Integer segmentId = fieldSegmentLookup.get(fieldId);
				String segmentName = segmentLookup.get(segmentId);

				Map<String, Integer> fields = segments.get(segmentName);
				if (fields == null) {
					fields = new HashMap<String, Integer>();
					segments.put(segmentName, fields);
				}

				// Skip numeric fields
				if (fieldType.startsWith("Character")) {
					fields.put(fieldName, fieldId);
				}
			}
		}

		// Sort fields for each segment
		Set<String> keys = segments.keySet();
		for (String key : keys) {
			Map sortedFields = new LinkedHashMap();
			Map<String, Integer> fields = segments.get(key);
			String[] fieldNames = fields.keySet().toArray(new String[0]);
			Arrays.sort(fieldNames);
			for (String fieldName : fieldNames) {
				Integer fieldId = fields.get(fieldName);
				sortedFields.put(fieldId, fieldName);
			}
			segments.put(key, sortedFields);
		}

		return segments;
	}

	/** Logger for this class. */
	protected final Log log = LogFactory.getLog(getClass().getName());

}
