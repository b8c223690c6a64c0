package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFieldNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListContentsFileNameException;
import com.ralnoro.finserv.creditfraud.rules.BadLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListInputDatasetException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateLookupListNameException;
import com.ralnoro.finserv.creditfraud.rules.LookupListContentsFileExistsException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDefinitionException;
import com.ralnoro.finserv.creditfraud.rules.LookupListDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListFieldListTooLongException;
import com.ralnoro.finserv.creditfraud.rules.LookupListInUseException;
import com.ralnoro.finserv.creditfraud.rules.LookupListIndsDeployedException;
import com.ralnoro.finserv.creditfraud.rules.LookupListNonMatchingKeysException;
import com.ralnoro.finserv.creditfraud.rules.LookupListUploadFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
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

/**
 * Action class that handles Lookup List requests.
 */
public class LookupListsAction extends DispatchAction {
  /**
   * Rules Service
   */
  private RulesService _rulesService;
  /**
   * Authorization Manager, to get reference to current user's business unit
   * when listing lists.
   */
  private AuthorizationManager _authManager;
  /**
   * Multi-Org Service, to get tenant install flag
   */
  private MultiOrgService _multiOrgService;

  /**
   * To return search result for only lists
   */
  private static final boolean ONLY_LISTS = true;
  /**
   * Number of rows to show for lookup list contents
   */
  public static final int LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE = 32;
  /**
   * Struts shares one action instance across concurrent requests, so per-request state belongs in
   * locals and request attributes, never in fields of this class.
   */
  protected final Log log = LogFactory.getLog(getClass().getName());

  /**
   * Constructor, sets {@link #_rulesService}, {@link #_multiOrgService} and {@link #_authManager}.
   */
  public LookupListsAction() {
    // Beans are looked up once when the action is built; each name must match a bean registered in
    // the application registry or the cast below gets the wrong object or none.
    _rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    _multiOrgService = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
    _authManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
  }

  /**
   * Verify engine parameter from request
   *
   * @param engine
   *          Name of engine in request
   * @return Valid name of engine
   */
  private String getValidEngineName(String engine) {
    // Blank or null input gives an empty engine name. "ose" in any letter case gives "OSE", and
    // every other value, such as "age" or "xyz", falls back to "AGE".
    if (StringUtil.isEmptyIgnoreSpace(engine)) {
      // No engine given
      return "";
    }

    if (engine.equalsIgnoreCase("OSE")) {
      return "OSE";
    }

    // Any other engine name maps to AGE
    return "AGE";
  }

  /**
   * Verify contentOrList parameter from request
   *
   * @param contentOrList
   *          Type of set of lookup lists
   * @return Either "list" or "content"
   */
  private String getContentOrList(String contentOrList) {
    // Only a blank value or the exact lowercase "list" selects lists; any other text, including
    // "List", selects contents. Callers build message keys from the result, so it must stay one of
    // these two words.
    if (StringUtil.isEmptyIgnoreSpace(contentOrList) || contentOrList.equals("list")) {
      return "list";
    }

    return "content";
  }

	
	/**
	 * Shows the folder overview page; it needs the same UPDTRULE privilege as the other lookup
	 * list pages.
	 */
	public ActionForward listLookupListFolders(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		if (log.isDebugEnabled()) {
			log.info("Entering listLookupListFolders: " + StringUtils.toString(req.getParameterMap()));
		}

		// Authorize method
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.listLookupListFolders");

    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		return mapping.findForward("lookupListsOverview");
	}

  /**
   * Lists existing collection of lookupLists or lookupListContents for the
   * given engine name ('AGE' or 'OSE').
   *
   * @param mapping
   *          The ActionMapping used to select this action
   * @param form
   *          The OPTIONAL ActionForm bean for this request
   * @param req
   *          The HTTP request we are processing
   * @param res
   *          The HTTP response we are creating
   * @exception ApplicationException
   *              if an error occurs
   * @return ActionForward
   */
  public ActionForward listLookupLists(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException {
    if (log.isDebugEnabled()) {
      log.info("Entering listLookupLists: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.listLookupLists");

    // Assure valid engine param
    String engine = getValidEngineName(req.getParameter("engine"));

    // Get flag indicating whether to list foreign business units
    boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
    // The page needs this flag together with the foreign ID list below to decide which rows may be
    // changed.
    req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
    
    // Get reference to working business unit
    BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

    String contentOrList = getContentOrList(req.getParameter("contentOrList"));
    // Anything but "list" means the page shows contents files rather than list definitions.
    boolean isList = contentOrList.equals("list"); // if false, display file contents instead

    // Retrieve the LookupListInfo objects (only that, not contents); include last-refreshed date/time only when no loader script property is defined for the engine
    boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_" + engine.toLowerCase()));
    // The working business unit is passed as a filter only when foreign units are not to be
    // listed. Refresh date and time are included only when no loader script property is set for
    // this engine, for example "webapp_lookup_list_loader_script_age".
    Collection<?> listsInfo = _rulesService.getLookupLists(engine, null, null, isList, false, listForeignBusinessUnits ? null : businessUnit, null, includeRefreshDateTime);

    req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
    // Set req attribute with those IDs from foreign business units.  Those lists cannot be updated or deleted.
    req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
    // Xfer page parameter to attributes
    WebUtil.setParametersAsAttributes(req, new String[]{"method", "contentOrList", "engine"});
    req.setAttribute("contentOrList", contentOrList);
    req.setAttribute("engine", engine);
    req.setAttribute("listsInfo", listsInfo);

    // If we are viewing contents, provide the base path:
    if (!isList) {
      req.setAttribute("contentLocation", _rulesService.getLookupListLocationSas(engine));
    }

    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    return mapping.findForward("lookupListsDetail");
  }


  /**
   * Given a collection of lookup lists, determine which lists are associated with business units other than the
   * current working business unit.  Those lists cannot be updated or deleted.
   * @param listsInfo  Collection of lookup lists
   * @return List of integer IDs of the lookup lists associated with the foreign business units.
   * @throws AuthorizationException
   * @throws ServiceException
   */
  private List<Integer> getIdsFromForeignBusinessUnits(Collection<?> listsInfo) throws AuthorizationException, ServiceException {
    // List to hold IDs of lookup lists from foreign business units
    List<Integer> idsFromForeignBusinessUnits = new ArrayList<Integer>();

    // The flag is read again here rather than taken from the caller. When it is false the listing
    // was already limited to the working unit, so the result is an empty list.
    boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
    if (listForeignBusinessUnits) {
      // Get the working business unit's ID
      Long businessUnitId = _authManager.getWorkingBusinessUnitItem().getBuId();
      // And go through the list comparing each list's business unit ID with the working business unit ID;
      // if they don't match, add to the list-of-ids
      for (LookupList list : (List<LookupList>) listsInfo) {
        if (log.isDebugEnabled()) {
          log.info("getIdsFromForeignBusinessUnits: " + businessUnitId + " vs " + list);
        }
        // The collection must be a List of LookupList or the cast above fails. A list whose
        // business unit ID is null counts as foreign, because equals on the working ID returns
        // false for it.
        if (!businessUnitId.equals(list.getBusinessUnitId())) {
          // List is associated with another business unit; add to list-of-ids
          idsFromForeignBusinessUnits.add(list.getId());
        }
      }
    }

    return idsFromForeignBusinessUnits;
  }


  /**
   * Gets a single lookup list.
   *
   * @param mapping
   *          The ActionMapping used to select this action
   * @param form
   *          The OPTIONAL ActionForm bean for this request
   * @param req
   *          The HTTP request we are processing
   * @param res
   *          The HTTP response we are creating
   * @exception ApplicationException
   *              if an error occurs
   * @return ActionForward
   */
  public ActionForward viewLookupList(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException {
    if (log.isDebugEnabled()) {
      log.info("Entering viewLookupList: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.viewLookupList");

    // Assure valid engine param
    String engine = getValidEngineName(req.getParameter("engine"));

    // List Info Object
    LookupList listInfo;
    String lookupListId = req.getParameter("lookupListId");
    String lookupListInds = req.getParameter("lookupListInds");
    // Transfer req parameters to page
    WebUtil.setParametersAsAttributes(req, new String[]{"method", "contentOrList", "engine"});
    req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
    req.setAttribute("engine", engine);

    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    // A list that is missing and a stale update both end in the catch below, which rebuilds the
    // overview instead of the detail page.
    try {
      // Get the lookup list definition, without contents
      listInfo = _rulesService.getLookupList(engine, lookupListId, null, lookupListInds);

      // Maybe we are listing a missing Lookup List, as deleted by another process: fire exception
      if (listInfo == null) {
        // A null result is turned into the same exception the service can throw, so one recovery
        // path covers both cases.
        throw new OptimisticLockException();
      }

      req.setAttribute("listInfo", listInfo);
      if (log.isDebugEnabled()) {
        log.info("ListInfo: " + listInfo);
      }

      // Rules that use the list are looked up only when the stored definition has a non-blank
      // name.
      if (!StringUtil.isEmptyIgnoreSpace(listInfo.getName())) {
        listInfo.setRules(_rulesService.getLookupListRules(listInfo));
      }

      return mapping.findForward("lookupListDetail");
    } catch (OptimisticLockException olx) {
      MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
      // Provide message that we cannot display the list
      req.setAttribute("confirmationMessage", msgs.getMessage("rules.lookupLists.cannot.display.list.txt"));
      // Second, include message that some other process has deleted the lookup list
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.other.process.deleted.txt"));

      // Get flag indicating whether to list foreign business units
      boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
      req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);

      // Get reference to working business unit
      BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

      // Retrieve the LookupListInfo objects (only that, not contents)
      boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_" + engine.toLowerCase()));
      // The fallback always lists definitions, whatever contentOrList the request asked for.
      List<?> listsInfo = _rulesService.getLookupLists(engine, null, null, LookupListsAction.ONLY_LISTS, false, listForeignBusinessUnits ? null : businessUnit, null, includeRefreshDateTime);

      req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
      // Set req attribute with those IDs from foreign business units.  Those lists cannot be updated or deleted.
      req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
      req.setAttribute("listsInfo", listsInfo);
      return mapping.findForward("lookupListsDetail");
    }
  }

  /**
   * Retrieves contents of a single lookup list.
   *
   * @param mapping
   *          The ActionMapping used to select this action
   * @param form
   *          The OPTIONAL ActionForm bean for this request
   * @param req
   *          The HTTP request we are processing
   * @param res
   *          The HTTP response we are creating
   * @exception ApplicationException
   *              if an error occurs
   * @return ActionForward
   */
  public ActionForward showLookupListContents(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException {
    if (log.isDebugEnabled()) {
      log.info("Entering showLookupListContents: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.showLookupListContents");

    // Assure valid engine param
    String engine = getValidEngineName(req.getParameter("engine"));

    // Get the list name, file name and first row to show
    String name = req.getParameter("name");
    String inds = req.getParameter("inds");

    String firstRowStr = req.getParameter("firstRow");

    // The contents page is built from request values alone, with no stored definition, so name,
    // inds and engine are all the helper has to work with.
    LookupList listInfo = new LookupListImpl();
    listInfo.setName(name);
    listInfo.setInds(inds);
    listInfo.setEngine(engine);
    // Any failure while loading is recorded as request attributes; the page is still forwarded
    // with whatever contents could be loaded, possibly none.
    loadPageOfLookupListContents(req, firstRowStr, listInfo);

    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    // Transfer list info to page
    req.setAttribute("listInfo", listInfo);

    return mapping.findForward("lookupListContents");
  }

  /**
   * Downloads contents of a file on behalf of a user
   */
  public ActionForward downloadContentFile(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
          throws ApplicationException {

    if (log.isDebugEnabled()) {
      log.info("Entering downloadContentFile: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method - only allow downloading if the user is authorized to update rules
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.downloadContentFile");

    // Assure valid engine param
    String engine = getValidEngineName(req.getParameter("engine"));

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    // Get INDS name, URL decoded:
    String inds;
    try {
      // "UTF-8" is always supported by the Java platform, so the catch is there only because the
      // method signature requires it.
      inds = URLDecoder.decode(req.getParameter("inds"), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
      log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
      throw new ApplicationException(msg, ex);
    }

    // The file path is a plain concatenation of this location and the decoded name. The location
    // must either end in a separator or act as a file name prefix, and isInsideFolder accepts both
    // forms.
    String location = _rulesService.getLookupListLocationWeb(engine);
    String fileName = location + inds;

    // Checks run in order: containment first, then existence, readability and plain-file type.
    // Only a containment failure reaches the generic message below.
    File file = new File(fileName);

    // If the inds name is correct, file lies within the contents location, exists and contents are readable,
    // fall out of if block and attempt to download
    if (!isInsideFolder(location, file) || !file.exists() || !file.canRead() || !file.isFile()) {
      // Form exception message based on which check failed
      if (!file.exists()) {
        // Output message telling user which file could not be found
        req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.download.file.not.found.fmt.txt", fileName));
      } else if (!file.canRead()) {
        // Output message telling user which file is not readable
        req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.download.file.not.readable.fmt.txt", fileName));
      } else if (!file.isFile()) {
        // Output message telling user which item is not a file
        req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.download.file.not.file.fmt.txt", fileName));
      } else {
        // Output generic message telling user which file failed
        req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.download.file.failed", fileName));
      }

      // Dedicated download error page
      req.setAttribute("confirmationMessage", msgs.getMessage("rules.lookupLists.unable.to.download.fmt.txt", inds));

      // Transfer flag indicating tenant install to page
      req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

      return mapping.findForward("lookupListDownloadError");
    }

    FileInputStream fis = null;
    ServletOutputStream out = null;
    int i;

    // Indicate content file type and override user's filename choice
    res.setContentType("APPLICATION/OCTET-STREAM");
    // The decoded contents file name becomes the suggested download name, and the attachment
    // disposition makes the browser save the file rather than display it.
    res.setHeader("Content-Disposition", "attachment; filename=\"" + inds + "\"");
    try {
      // Once the output stream is obtained, errors can only be logged. The user gets whatever
      // bytes were already sent, since no error page can follow.
      out = res.getOutputStream();
      fis = new FileInputStream(fileName);

      // Copies one byte per call until read returns -1 at end of file.
      while ((i = fis.read()) != -1) {
        out.write(i);
      }
    } catch (Throwable th) {
      // The session username is logged only to tell who requested the failed download.
      String user = (String) req.getSession().getAttribute("username");
      log.error("Download failed because of " + th.getMessage() + ": user=" + user + " file=" + fileName + "\n" + StringUtils.getPartialStackTrace(th, 999));

      // Walk the cause chain
      Throwable cause = th.getCause();
      while (cause != null) {
        cause = cause.getCause();
      }
    } finally {
      // Both streams are closed on every path, and errors on close are ignored so the second close
      // still runs.
      if (fis != null) {
        try {
          fis.close();
        } catch (Throwable th) {
          // Nothing to do here
        }
      }

      if (out != null) {
        try {
          out.close();
        } catch (Throwable th) {
          // Nothing to do here
        }
      }

    }

    // Null tells Struts not to forward, because the response body has already been written.
    return null;
  }

  /**
   * Forwards to the Lookup List Upload form
   *
   * @param mapping
   *          The ActionMapping used to select this action
   * @param form
   *          The OPTIONAL ActionForm bean for this request
   * @param req
   *          The HTTP request we are processing
   * @param res
   *          The HTTP response we are creating
   * @exception ApplicationException
   *              if an error occurs
   * @return ActionForward
   */
  public ActionForward newLookupList(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
    if (log.isDebugEnabled()) {
      log.info("Entering newLookupList: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.newLookupList");

    // Assure valid engine param
    String engine = getValidEngineName(req.getParameter("engine"));

    // The file list is passed into the bad-name check so both maps describe the same set of files.
    List fileList = _rulesService.getLookupListContentsFileList(engine);

    WebUtil.setParametersAsAttributes(req, new String[]{"method", "contentOrList", "engine"});
    req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
    req.setAttribute("engine", engine);
    req.setAttribute("fileList", fileList);

    req.setAttribute("badFileMap", _rulesService.getBadLookupListFileNameMap(engine, fileList));
    req.setAttribute("registeredFileMap", _rulesService.getRegisteredLookupListFileNameMap(engine));
    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    return mapping.findForward("lookupListCreate");
  }

  /**
   * Saves the upload file and then redirects to show the contents of the uploaded file.
   *
   * @param mapping
   *          The ActionMapping used to select this action
   * @param form
   *          The OPTIONAL ActionForm bean for this request
   * @param req
   *          The HTTP request we are processing
   * @param response
   *          The HTTP response we are creating
   * @exception ApplicationException
   *              if an error occurs
   * @return ActionForward
   */
  @CSRFProtect
  public ActionForward uploadNewLookupListContentsFile(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws ApplicationException {
    // The request check runs before privilege checking and before any parameter is read, so a
    // rejected request never reaches the upload.
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    if (log.isDebugEnabled()) {
      log.info("Entering uploadNewLookupListContentsFile: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.uploadNewLookupListContentsFile");

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String engine = getValidEngineName(req.getParameter("engine"));

    // For a new file, replace is false and deleteOnFailure is true. On success the
    // service-supplied file name replaces the decoded request value; on failure the request value
    // is kept for messages.
    String inds = "";
    try {
      inds = URLDecoder.decode(req.getParameter("inds"), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
      log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
      throw new ApplicationException(msg, ex);
    }

    // The uploadFileAndCatch() method records error message
    inds = uploadFileAndCatch(req, engine, inds, false, true);

    // Transfer req parameters to page
    WebUtil.setParametersAsAttributes(req, new String[]{"method", "contentOrList", "engine"});
    req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));

    req.setAttribute("engine", engine);
    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    ActionForward forward;

    // Success is judged only by the absence of errorMessage, so uploadFileAndCatch must set it on
    // every failure it catches. Exceptions it does not catch leave this method.
    if (req.getAttribute("errorMessage") == null) {
      // Transfer control to display of lookup list contents
      ActionRedirect redirect = new ActionRedirect(mapping.findForward("showLookupListContents"));
      // A redirect rather than a forward means a browser refresh re-requests the contents view
      // instead of repeating the upload.
      redirect.addParameter("engine", engine);
      redirect.addParameter("inds", inds);
      forward = redirect;
    } else {
      req.setAttribute("confirmationMessage", msgs.getMessage("rules.lookupLists.unable.to.upload.fmt.txt", inds));
      forward = mapping.findForward("lookupListContents");
    }

    return forward;
  }

  /**
   * Saves the upload file, replacing existing file.  After this method returns, controller goes back to the lookup list contents overview.
   *
   * @param mapping
   *          The ActionMapping used to select this action
   * @param form
   *          The OPTIONAL ActionForm bean for this request
   * @param req
   *          The HTTP request we are processing
   * @param response
   *          The HTTP response we are creating
   * @exception ApplicationException
   *              if an error occurs
   * @return ActionForward
   */
  @CSRFProtect
  public ActionForward uploadExistingLookupListContentsFile(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws ApplicationException {
    // Same ordering as the new-file upload: the request check comes before anything else runs.
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    ActionForward forward;

    if (log.isDebugEnabled()) {
      log.info("Entering uploadExistingLookupListContentsFile: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.uploadExistingLookupListContentsFile");

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String engine = getValidEngineName(req.getParameter("engine"));

    String inds = "";
    try {
      inds = URLDecoder.decode(req.getParameter("inds"), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
      log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
      throw new ApplicationException(msg, ex);
    }

    // The uploadFileAndCatch() method records error message
    inds = uploadFileAndCatch(req, engine, inds, true, false);

    // Transfer req parameters to page
    WebUtil.setParametersAsAttributes(req, new String[]{"method", "contentOrList", "engine"});
    req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
    req.setAttribute("engine", engine);
    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    // This path uses replace true and deleteOnFailure false, so an existing file is overwritten
    // and is kept if loading fails.
    if (req.getAttribute("errorMessage") == null) {
      req.setAttribute("confirmationMessage", msgs.getMessage("rules.lookupLists.uploaded.fmt.txt", inds));
    } else {
      req.setAttribute("confirmationMessage", msgs.getMessage("rules.lookupLists.unable.to.upload.fmt.txt", inds));
    }

    // Get flag indicating whether to list foreign business units
    boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
    req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);

    // Get reference to working business unit
    BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

    // Retrieve the contents file entries (not only lists)
    Collection<?> listsInfo = _rulesService.getLookupLists(engine, null, null, !LookupListsAction.ONLY_LISTS, false, listForeignBusinessUnits ? null : businessUnit, null);
    // Set req attribute with those IDs from foreign business units.  Those lists cannot be updated or deleted.
    req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
    // The collection was fetched with ONLY_LISTS negated, so it holds contents file entries. It
    // uses the overload without includeRefreshDateTime, and no such attribute is set on this path.
    req.setAttribute("listsInfo", listsInfo);

    forward = mapping.findForward("lookupListsDetail");

    return forward;
  }

  /**
   * Returns whether the canonical path of file lies under folder. A folder without a trailing
   * separator is treated as a directory plus a file name prefix. For example, "/data/lists/pre_"
   * checks against "/data/lists/", while "/data/lists/" itself also checks against "/data/lists/".
   */
  private boolean isInsideFolder(String folder, File file) {
    try {
      // A null or empty folder is resolved against the current working directory.
      boolean emptyFolder = folder == null || folder.length() == 0;
      File base = new File(emptyFolder ? "." : folder).getCanonicalFile();
      if (!emptyFolder && !folder.endsWith("/") && !folder.endsWith(File.separator)) {
        base = base.getParentFile();
        if (base == null) {
          return true;
        }
      }
      String basePath = base.getPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      // Canonical paths resolve ".." and links before the prefix test, so "/data/lists/../x.csv"
      // is outside "/data/lists/". The separator is appended so that "/data/listsX" does not match
      // "/data/lists".
      return file.getCanonicalPath().startsWith(prefix);
    } catch (IOException ex) {
      // A path that cannot be resolved counts as outside, which sends the download to the error
      // page.
      return false;
    }
  }

  private Map<String, Object> getRequestAttributeMap(HttpServletRequest req) {
    // Collect request attributes:
    Map<String, Object> attribMap = new HashMap<String, Object>();
    Enumeration<String> names = req.getAttributeNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      attribMap.put(name, req.getAttribute(name));
    }

    return attribMap;
  }

  /**
   * Deletes or unregisters the selected lookup lists or contents files.
   *
   * @param mapping
   *          The ActionMapping used to select this action
   * @param form
   *          The OPTIONAL ActionForm bean for this request
   * @param req
   *          The HTTP request we are processing
   * @param response
   *          The HTTP response we are creating
   * @exception ApplicationException
   *              if an error occurs
   * @return ActionForward
   */
  @CSRFProtect
  public ActionForward deleteLookupLists(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    ActionForward forward;

    if (log.isDebugEnabled()) {
      log.info("Entering deleteLookupLists: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.deleteLookupLists");

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String engine = getValidEngineName(req.getParameter("engine"));

    // Anything other than exactly "delete", null included, makes the service unregister instead of
    // delete.
    String deleteOrUnregister = req.getParameter("deleteOrUnregister");
    String contentOrList = getContentOrList(req.getParameter("contentOrList"));
    String lookupListIds = req.getParameter("idList");
    String lookupListUpNbrs = req.getParameter("nbrList");
    String lookupListNames = req.getParameter("nameList");
    String lookupListFiles = req.getParameter("indsList");

    // At least one of the ID list and the file name list must be non-blank.
    if (StringUtil.isEmptyIgnoreSpace(lookupListIds) && StringUtil.isEmptyIgnoreSpace(lookupListFiles)) {
      throw new ApplicationException("Unexpected exception: Both lookup list ID list and contents file name list are empty");
    }

    String confirmationMessage;

    // All four lists are comma separated and matched by position; element i of each describes the
    // same entry.
    String[] ids = lookupListIds.split(",");
    String[] nbrs = lookupListUpNbrs.split(",");
    // String.split drops trailing empty strings, so a space is appended to keep a final empty name
    // or file. For example, "x,," splits into only ["x"], but "x,, " gives three elements,
    // matching three IDs. The last element keeps that trailing space through decoding.
    String[] names = (lookupListNames + " ").split(",");
    String[] files = (lookupListFiles + " ").split(",");

    // numbers of IDs, unique numbers, list names and file names must be equal
    if (ids.length != nbrs.length || ids.length != names.length || files.length != names.length) {
      // Counts are compared before decoding so that the decode loop below can index all four
      // arrays by the same i.
      throw new ApplicationException("Unmatching number of lookupList IDs/numbers/names/files: " + "ids=" + StringUtils.toString(lookupListIds) + " upnbrs=" + StringUtils.toString(lookupListUpNbrs) + " names="
              + StringUtils.toString(lookupListNames) + " files=" + StringUtils.toString(lookupListFiles));
    }

    try {
      // Names are URL encoded, decode
      for (int i = 0; i < ids.length; i++) {
        // The loop runs to ids.length, which the check above has made equal to the name and file
        // counts.
        names[i] = URLDecoder.decode(names[i], "UTF-8");
        files[i] = URLDecoder.decode(files[i], "UTF-8");
      }
    } catch (UnsupportedEncodingException ex) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
      log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
      throw new ApplicationException(msg, ex);
    }

    // Assume error during deleteLookupLists: If an exception was thrown, don't let the confirmation message report a successful delete
    confirmationMessage = msgs.getMessage("rules.lookupLists.error.during.delete.txt");

    // The message is preset to an error before this call, so an exception that escapes never
    // leaves a success text behind. Caught failures keep that preset text and add errorMessage.
    try {
      _rulesService.deleteLookupLists(engine, ids, nbrs, names, files, "delete".equals(deleteOrUnregister));
      // The key is "rules.lookupLists.list.deleted.fmt.txt" or
      // "rules.lookupLists.content.deleted.fmt.txt". It names the lists for a list deletion and
      // the files for a contents deletion.
      confirmationMessage = msgs.getMessage("rules.lookupLists." + contentOrList + ".deleted.fmt.txt", "list".equals(contentOrList) ? StringUtils.toString(names) : StringUtils.toString(files));
    } catch (LookupListInUseException llu) {
      // Some lookup list cannot be deleted because it is still in use by a rule
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.no.deleted.in.rule.fmt.txt", llu.getMessage()));
    } catch (LookupListIndsDeployedException ex) {
      // Contents file is referenced in deployed code (file name, line number)
      String msg = msgs.getMessage("rules.lookupLists.no.deleted.in.deployed.code.fmt.txt", ex.getInds(), ex.getFileName(), Integer.toString(ex.getLineNumber()));
      req.setAttribute("errorMessage", msg);
    } catch (OptimisticLockException olx) {
      // Provide message that we cannot delete list that was already deleted
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.other.process.deleted.name.fmt.txt", olx.getMessage()));
    } catch (LookupListUploadFailedException ufx) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.upload.failed.fmt.txt", ufx.getInds(), engine, ufx.getMessage()));
      // Upload failed; provide the log for user to see
      req.setAttribute("errorDetails", ufx.getLogMessages().split("\r?\n"));
    }

    req.setAttribute("confirmationMessage", confirmationMessage);
    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    // Get flag indicating whether to list foreign business units
    boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
    req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);

    // Get reference to working business unit
    BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

    // Retrieve the LookupListInfo objects (only that, not contents)
    boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_" + engine.toLowerCase()));
    Collection listsInfo = _rulesService.getLookupLists(engine, null, null, LookupListsAction.ONLY_LISTS, false, listForeignBusinessUnits ? null : businessUnit, null, includeRefreshDateTime);
    req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
    // Set req attribute with those IDs from foreign business units.  Those lists cannot be updated or deleted.
    req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));

    req.setAttribute("listsInfo", listsInfo);
    WebUtil.setParametersAsAttributes(req, new String[]{"method", "contentOrList", "engine"});
    req.setAttribute("contentOrList", contentOrList);
    req.setAttribute("engine", engine);

    forward = mapping.findForward("lookupListsDetail");

    return forward;
  }

  /**
   * Creates a lookupList definition, providing name, description, contents file and columns string.
   *
   * @param mapping
   *          The ActionMapping used to select this action
   * @param form
   *          The OPTIONAL ActionForm bean for this request
   * @param req
   *          The HTTP request we are processing
   * @param response
   *          The HTTP response we are creating
   * @exception ApplicationException
   *              if an error occurs
   * @return ActionForward
   */
  @CSRFProtect
  public ActionForward createLookupList(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws ApplicationException {
    // As in the other changing actions, the request check must stay the first statement.
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    ActionForward forward;

    if (log.isDebugEnabled()) {
      log.info("Entering createLookupList: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.createLookupList");

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String engine = getValidEngineName(req.getParameter("engine"));
    String name = req.getParameter("name");
    String desc;
    // This value stays in messages when the inds parameter is missing, in which case it becomes
    // null, or when a later step fails before the definition is saved.
    String inds = "unknown";

    try {
      desc = req.getParameter("desc");
      if (desc != null)  desc = URLDecoder.decode(desc, "UTF-8");

      // "unknown" value is for exception while parsing url
      inds = req.getParameter("inds");
      if (inds != null) inds = URLDecoder.decode(inds, "UTF-8");
      // Unlike desc and inds, columns is required and is decoded without a null check.
      String columns = URLDecoder.decode(req.getParameter("columns"), "UTF-8");

      // Build the list definition
      LookupList listInfo = new LookupListImpl();
      listInfo.setName(name);
      listInfo.setInds(inds);
      listInfo.setDesc(desc);
      listInfo.setTypedColumns(columns);
      listInfo.setEngine(engine);
      // Transfer req parameters to page
      WebUtil.setParametersAsAttributes(req, new String[]{"method", "contentOrList", "engine"});
      req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
      req.setAttribute("engine", engine);

      _rulesService.createLookupListDefinition(listInfo);
    } catch (UnsupportedEncodingException ex) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
      log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
      throw new ApplicationException(msg, ex);
    } catch (LookupListDefinitionException dx) {
      // Each specific catch below must stay ahead of the ServiceException catch, since any of them
      // that extends ServiceException would otherwise be unreachable.
      req.setAttribute("errorMessage", dx.getMessage());
    } catch (DuplicateLookupListNameException dlx) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.already.registered.fmt.txt", dlx.getMessage()));
    } catch (BadLookupListNameException ex) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.bad.name.fmt.txt", ex.getMessage()));
    } catch (OptimisticLockException ex) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.cols.diff.fmt.txt", inds, name));
    } catch (LookupListFieldListTooLongException ex) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.cols.too.long.fmt.txt", name));
    } catch (LookupListDescTooLongException ex) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.desc.too.long.fmt.txt", name));
    } catch (DuplicateLookupListInputDatasetException idx) {
      String msg1 = msgs.getMessage("rules.lookupLists.file.already.registered.fmt.txt", inds, idx).toString();
      // This keeps the formatted text up to and including the first "list". If "list" is absent,
      // indexOf gives -1, so only the first 3 characters are kept.
      String msg2 = msg1.substring(0, msg1.indexOf("list") + 4);
      // This keeps what follows the first "Exception" (9 characters) and drops the final
      // character. If "Exception" is absent, it starts at index 8.
      String msg3 = msg1.substring(msg1.indexOf("Exception") + 9, msg1.length() - 1);

      req.setAttribute("errorMessage", msg2 + msg3);
    } catch (BadLookupListContentsFieldNameException bfx) {
      req.setAttribute("errorMessage", getBadLookupListContentsFieldNameMessage(inds, bfx));
    } catch (BadLookupListContentsFileNameException bfx) {
      req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(bfx));
    } catch (ServiceException sx) {
      String msg = "Cannot create lookup list " + name + "because:\n" + sx;
      log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
      req.setAttribute("errorMessage", msg);
      req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
    }

    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    // Success is decided only by a blank errorMessage, which every catch above sets on failure.
    if (StringUtil.isEmptyIgnoreSpace((String) req.getAttribute("errorMessage"))) {
      req.setAttribute("confirmationMessage", msgs.getMessage("rules.lookupLists.defined.fmt.txt", name, inds));

      // Get flag indicating whether to list foreign business units
      boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
      req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);

      // Get reference to working business unit
      BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

      // Retrieve the LookupListInfo objects (only that, not contents)
      boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_" + engine.toLowerCase()));
      Collection listsInfo = _rulesService.getLookupLists(engine, null, null, LookupListsAction.ONLY_LISTS, false, listForeignBusinessUnits ? null : businessUnit, null, includeRefreshDateTime);

      // Set req attribute with those IDs from foreign business units.  Those lists cannot be updated or deleted.
      req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
      req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
      req.setAttribute("listsInfo", listsInfo);
      req.setAttribute("contentOrList", "list");
      // Go to list-overview page, listing all available list
      forward = mapping.findForward("lookupListsDetail");
    } else {
      req.setAttribute("confirmationMessage", msgs.getMessage("rules.lookupLists.cannot.register.list.txt"));
      // Bring the "create" form back to user
      List fileList = _rulesService.getLookupListContentsFileList(engine);
      req.setAttribute("fileList", fileList);
      req.setAttribute("badFileMap", _rulesService.getBadLookupListFileNameMap(engine, fileList));
      req.setAttribute("registeredFileMap", _rulesService.getRegisteredLookupListFileNameMap(engine));
      // On failure the create form is refilled with the same file list and name maps that
      // newLookupList supplies.
      forward = new ActionForward(mapping.findForward("lookupListCreate"));
    }

    return forward;
  }

  /**
   * Updates lookupList's name and description, by both ID and unique number.
   *
   * @param mapping
   *          The ActionMapping used to select this action
   * @param form
   *          The OPTIONAL ActionForm bean for this request
   * @param req
   *          The HTTP request we are processing
   * @param response
   *          The HTTP response we are creating
   * @exception ApplicationException
   *              if an error occurs
   * @return ActionForward
   */
  @CSRFProtect
  public ActionForward updateLookupListDefinition(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response) throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    ActionForward forward;

    if (log.isDebugEnabled()) {
      log.info("Entering updateLookupListDefinition: " + StringUtils.toString(req.getParameterMap()));
    }

    // Authorize method
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.updateLookupListDefinition");

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String name = req.getParameter("name");
    String engine = getValidEngineName(req.getParameter("engine"));

    String desc = "";
    // Kept for the duplicate-file message when decoding or a later step fails before inds is
    // reassigned.
    String inds = "unknown";
    LookupList listInfo = new LookupListImpl();
    try {
      desc = req.getParameter("desc");
      if (desc != null)
        desc = URLDecoder.decode(desc, "UTF-8");
      inds = URLDecoder.decode(req.getParameter("inds"), "UTF-8");

      // Settings don't include contents

      listInfo.setEngine(engine);
      listInfo.setName(name);
      listInfo.setInds(inds);
      listInfo.setDesc(desc);
      // lookupListId and lookupListUpNbr must be integer strings. A missing or non-numeric value
      // throws NumberFormatException out of this method, because none of the catches below handle
      // it.
      listInfo.setId(new Integer(req.getParameter("lookupListId")));
      listInfo.setLstupdtNbr(new Integer(req.getParameter("lookupListUpNbr")));

      // Transfer req parameters to page
      WebUtil.setParametersAsAttributes(req, new String[]{"method", "contentOrList", "engine"});
      req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
      req.setAttribute("engine", engine);

      // The ID and lstupdt number set above identify which stored definition is updated.
      _rulesService.updateLookupListDefinition(listInfo);
    } catch (UnsupportedEncodingException ex) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
      log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
      throw new ApplicationException(msg, ex);
    } catch (OptimisticLockException ex) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.other.process.deleted.txt"));
    } catch (LookupListDescTooLongException ex) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.desc.too.long.txt"));
    } catch (BadLookupListContentsFileNameException ex) {
      req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(ex));
    } catch (DuplicateLookupListInputDatasetException ex) {
      // Cut the exception details out of the formatted message
      String msg1 = msgs.getMessage("rules.lookupLists.file.already.registered.fmt.txt", inds, ex).toString();
      String msg2 = msg1.substring(0, msg1.indexOf("list") + 4);
      String msg3 = msg1.substring(msg1.indexOf("Exception") + 9, msg1.length() - 1);

      req.setAttribute("errorMessage", msg2 + msg3);
    } catch (ServiceException sx) {
      String msg = msgs.getMessage("rules.lookupLists.unexpected.save.fmt.txt", sx);
      log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
      req.setAttribute("errorMessage", msg);
      req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
    }

    // Transfer flag indicating tenant install to page
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    // Success is decided the same way as in createLookupList: a blank errorMessage.
    if (StringUtil.isEmptyIgnoreSpace((String) req.getAttribute("errorMessage"))) {
      req.setAttribute("confirmationMessage", msgs.getMessage("rules.lookupLists.saved.fmt.txt", name));

      // Get flag indicating whether to list foreign business units
      boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
      req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);

      // Get reference to working business unit
      BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();

      boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_" + engine.toLowerCase()));
      Collection listsInfo = _rulesService.getLookupLists(engine, null, null, LookupListsAction.ONLY_LISTS, false, listForeignBusinessUnits ? null : businessUnit, null, includeRefreshDateTime);
      req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
      // Set req attribute with those IDs from foreign business units.  Those lists cannot be updated or deleted.
      req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));

      req.setAttribute("listsInfo", listsInfo);
      req.setAttribute("contentOrList", "list");
      forward = mapping.findForward("lookupListsDetail");
    } else {
      req.setAttribute("confirmationMessage", msgs.getMessage("rules.lookupLists.unable.update.txt"));
      // Bring "Update" form back to user
      req.setAttribute("listInfo", listInfo);
      // The flag reopens the detail page in edit mode, using the partly filled listInfo from this
      // request.
      req.setAttribute("update", "1");
      forward = new ActionForward(mapping.findForward("lookupListDetail"));
    }

    return forward;
  }

  /**
   * Call database to get contents page, given first row number.
   */
  private void loadPageOfLookupListContents(HttpServletRequest req, String firstRowStr, LookupList listInfo) {
    // Get starting row for contents to show
    Integer firstRow = null;
    try {
      // A missing, non-numeric or below-1 value all give row 1. For example, "0", "abc" and null
      // all become 1, while "33" stays 33.
      firstRow = new Integer(firstRowStr);
      if (firstRow.intValue() < 1)
        firstRow = new Integer(1);
    } catch (Throwable th) {
      // parse exception, first row wasn't there
      firstRow = new Integer(1);
    }
    listInfo.setFirstRow(firstRow);

    // Total rows that was retrieved maybe previously
    String totalRowsStr = req.getParameter("totalRows");

    List contents = new ArrayList();

    WebUtil.setParametersAsAttributes(req, new String[]{"method", "contentOrList", "engine"});
    req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
    req.setAttribute("engine", getValidEngineName(req.getParameter("engine")));

    try {
      // Read columns from request if given, else from database
      String cols = req.getParameter("columns");
      // Columns sent by the page take priority, which saves a lookup; the service is asked only
      // when the request has none.
      cols = StringUtil.isEmptyIgnoreSpace(cols) ? _rulesService.getLookupListColumns(listInfo) : cols;

      if (log.isDebugEnabled()) {
        log.info("Columns: " + cols);
      }

      // Trims and collapses runs of spaces, for example "  a   b " becomes "a b".
      if (cols != null) {
        // Remove leading and trailing spaces and remove double-spaces between
        // words
        cols = cols.trim().replaceAll("( )+", " ");
      }

      // A double quote anywhere is rejected, with the whole column list as the
      // field name in the message.
      if (cols != null && cols.indexOf("\"") >= 0) {
        throw new BadLookupListContentsFieldNameException(cols);
      }

      listInfo.setTypedColumns(cols);
      contents = _rulesService.getLookupListContents(listInfo, firstRow, LookupListsAction.LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE);

      // Get total rows, from argument if available, else from database
      Integer totalRows;
      // Paging requests can carry the count from the first page, so the row count query runs only
      // when totalRows is absent. A present value must be an integer string or
      // NumberFormatException leaves this method.
      if (StringUtil.isEmptyIgnoreSpace(totalRowsStr)) {
        totalRows = new Integer(_rulesService.getLookupListContentsTotalRowCount(listInfo));
      } else {
        totalRows = new Integer(totalRowsStr);
      }
      listInfo.setTotalRows(totalRows);
    } catch (LookupListFieldListTooLongException ex) {
      MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.cols.too.long.fmt.txt", listInfo.getInds()));
    } catch (BadLookupListContentsFieldNameException bfx) {
      req.setAttribute("errorMessage", getBadLookupListContentsFieldNameMessage(listInfo.getInds(), bfx));
    } catch (BadLookupListContentsFileNameException bfx) {
      req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(bfx));
    } catch (ServiceException sx) {
      MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
      String msg = msgs.getMessage("rules.lookupLists.no.contents.because.fmt.txt", listInfo.getInds(), sx);
      log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
      req.setAttribute("errorMessage", msg);
      req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
    }

    if (req.getAttribute("errorMessage") != null) {
    }

    // On any caught failure, contents is still the empty list created above, so the page shows
    // zero rows next to the error.
    listInfo.setContents(contents);

    // Null is stored only if the service returned a null list.
    req.setAttribute("shownCount", contents != null ? new Integer(contents.size()) : null);
    // Tells the page how many rows one page holds, the same 32 passed to the service.
    req.setAttribute("rowCount", new Integer(LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE));
  }

  /**
   * The exception message carries the rejected file name.
   */
  private String getBadLookupListContentsFileNameMessage(BadLookupListContentsFileNameException bfx) {
    String inds = bfx.getMessage();
    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String msg;

    // A bad extension is reported first. Otherwise only a name ending in ".sas7bdat" (case
    // sensitive) gets the SAS data set message, and every other accepted name gets the CSV
    // message.
    if (!bfx.isExtensionOk()) {
      // The file extension is not accepted
      msg = msgs.getMessage("rules.lookupLists.bad.contents.extension.fmt.txt", inds);
    } else {
      if (inds.endsWith(".sas7bdat")) {
        // SAS data set name is invalid
        msg = msgs.getMessage("rules.lookupLists.bad.contents.sas.name.fmt.txt", inds);
      } else {
        // CSV file name is invalid
        msg = msgs.getMessage("rules.lookupLists.bad.contents.csv.name.fmt.txt", inds);
      }
    }

    return msg;
  }

  /**
   * Checks run in order: a set maximum length wins over the other cases, then a blank contents
   * file name, then a blank field name. Anything left is logged as unexpected.
   */
  private String getBadLookupListContentsFieldNameMessage(String inds, BadLookupListContentsFieldNameException bfx) {
    String fieldName = bfx.getMessage();
    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String msg;

    // isKeyColumn chooses whether the message calls the field a key or a data column.
    if (bfx.getMaxLength() != null) {
      // Field name is too long
      msg = msgs.getMessage("rules.lookupLists.bad.column.fmt.txt", inds, fieldName, bfx.getMaxLength(), bfx.isKeyColumn() ? "key" : "data");
    } else if (StringUtil.isEmptyIgnoreSpace(inds)) {
      // No contents file given
      msg = msgs.getMessage("rules.lookupLists.missing.content.file.txt");
    } else if (StringUtil.isEmptyIgnoreSpace(fieldName)) {
      // No columns found
      msg = msgs.getMessage("rules.lookupLists.no.columns.fmt.txt", inds);
    } else {
      // This fallback is logged with a stack trace because none of the known cases matched.
      msg = msgs.getMessage("rules.lookupLists.unknown.error.fmt.txt", bfx.getMessage(), inds, fieldName, bfx.getMaxLength());
      // Shouldn't get here; log unexpected error
      log.error(msg);
      bfx.printStackTrace();
    }
    return msg;
  }

  /**
   * Loads the uploaded contents file, recording any error as request attributes, and returns the contents file name.
   */
  private String uploadFileAndCatch(HttpServletRequest req, String engine, String inds, boolean replace, boolean deleteOnFailure) {
    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    // Only the exceptions caught below become request attributes; any other exception passes to
    // the caller. On failure the inds passed in is returned unchanged.
    try {
      inds = _rulesService.loadLookupListContentsFile(req, engine, replace, deleteOnFailure);
    } catch (LookupListNonMatchingKeysException ex) {
      // Blank new keys mean the uploaded file had no columns at all, which gets its own message
      // instead of an old-versus-new key comparison.
      if (StringUtil.isEmptyIgnoreSpace(ex.getNewKeys())) {
        // No columns found in the uploaded file
        req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.no.cols.to.upload.fmt.txt", inds));
      } else {
        req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.cols.not.match.fmt.txt", inds, ex.getOldKeys(), ex.getNewKeys()));
      }
    } catch (LookupListFieldListTooLongException ex) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.cols.too.long.fmt.txt", inds));
    } catch (LookupListContentsFileExistsException aex) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.pre.exist.contents.fmt.txt", aex.getMessage()));
    } catch (BadLookupListContentsFileNameException bfx) {
      req.setAttribute("errorMessage", getBadLookupListContentsFileNameMessage(bfx));
    } catch (LookupListUploadFailedException ufx) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.upload.failed.fmt.txt", inds, engine, ufx.getMessage()));
      // Upload failed; provide the log for user to see
      req.setAttribute("errorDetails", ufx.getLogMessages().split("\r?\n"));
    } catch (ServiceException sx) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.upload.fmt.txt", sx);
      log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
      req.setAttribute("errorMessage", msg);
      req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
    }
    if (log.isDebugEnabled()) {
      log.info("Error message: " + req.getAttribute("errorMessage"));
    }

    // return the file name for use by the caller
    return inds;
  }
}
