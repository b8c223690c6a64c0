package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.creditfraud.rules.LookupListCharsetEncodingException;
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
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList.LookupListQueryType;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList.LookupListState;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList.LookupListType;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn.LookupListColumnDataType;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn.LookupListColumnUsage;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.service.LookupListService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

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

/**
 * Struts Action class for handling lookup lists.
 *
 */

public class LookupListsAction extends DispatchAction {
  protected final Log log = LogFactory.getLog(getClass().getName());
  private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

  private RulesService _rulesService;
  private LookupListService _lookupListService;
  private AuthorizationManager _authManager;
  private MultiOrgService _multiOrgService;

  /** In the lookup list contents screen, how many rows are displayed on each page. */
  public final static int LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE = 32;

  /**
   * Create and initialize a new instance of LookupListsAction.
   *
   */
  public LookupListsAction () {
    _rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
    _lookupListService = (LookupListService)AppRegistryFactory.getAppRegistry().getBean("lookupListService");
    _multiOrgService = (MultiOrgService)AppRegistryFactory.getAppRegistry().getBean("multiorgService");
    _authManager = (AuthorizationManager)AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
  }

  // Action methods

  /**
   * Prepares for display of lists of analyst and rule-only lookup lists.
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */

  public ActionForward listLookupListFolders (ActionMapping mapping,
                                              ActionForm form,
                                              HttpServletRequest req,
                                              HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering listLookupListFolders: " + StringUtils.toString(req.getParameterMap()));
    }

    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.listLookupListFolders");

    BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
    if (businessUnit == null || AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
      _authManager.switchBusinessUnit(_authManager.getBusinessUnitIds().get(0));

      throw new ApplicationException(new ResourceEntry("rules.appException.lookupListActions.noWildBuAllowed.txt"));
    }

    // mark for tenant installs
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    return mapping.findForward("lookupListsOverview");
  }


  /**
   * Prepares for display of lists of analyst and rule-only lookup lists.
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */

  public ActionForward listLookupLists (ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest req,
                                        HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering listLookupLists: " + StringUtils.toString(req.getParameterMap()));
    }

    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.listLookupLists");

    BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
    if (AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
      throw new ApplicationException(new ResourceEntry("rules.appException.lookupListActions.noWildBuAllowed.txt"));
    }

    boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
    req.setAttribute("isUsingWildBu", isUsingWildBu);

    String contentOrList = getContentOrList(req.getParameter("contentOrList"));

    boolean isList = contentOrList.equals("list");
    LookupListQueryType queryType = isList ? LookupListQueryType.ACTIVE : LookupListQueryType.INACTIVE;

    boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));

    Collection listsInfo = _lookupListService.getLookupLists(null,
                                                             null,
                                                             queryType,
                                                             false,
                                                             isUsingWildBu ? null : businessUnit.getBuId(),
                                                             Boolean.valueOf(includeRefreshDateTime) );

    // mark the ids of LookupLists from foreign business units if running in WILD mode.
    req.setAttribute("includeRefreshDateTime",          includeRefreshDateTime);
    req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));

    WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
    req.setAttribute("contentOrList", contentOrList);
    req.setAttribute("listsInfo", listsInfo);

    if (!isList) {
      req.setAttribute("contentLocation", _lookupListService.getLookupListLocationSas());
    }
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    return mapping.findForward("lookupListsDetail");
  }


  /*
   * Return the list of ids from LookupList objects that belong to business unit different from the current work in BU
   */
  private List<Integer> getIdsFromForeignBusinessUnits (Collection listsInfo)
    throws AuthorizationException, ServiceException
  {
    List<Integer> idsFromForeignBusinessUnits       = new ArrayList<Integer>();
    Long          businessUnitId                    = _authManager.getWorkingBusinessUnitItem().getBuId();
    boolean       isUsingWildBu                     = AuthorizationFilter.WILD_BU_ID.equals(businessUnitId);

    if (isUsingWildBu) {
      for (LookupList list : (List<LookupList>)listsInfo) {
        if (log.isDebugEnabled()) {
          log.info("getIdsFromForeignBusinessUnits: " + businessUnitId + " vs " + list);
        }
        if (!businessUnitId.equals(list.getBusinessUnitId())) {
          idsFromForeignBusinessUnits.add(list.getId());
        }
      }
    }

    return idsFromForeignBusinessUnits;
  }



  /**
   * Prepares for display of details of an lookup list.
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */

  public ActionForward viewLookupList (ActionMapping mapping,
                                         ActionForm form,
                                         HttpServletRequest req,
                                         HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering viewLookupList: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.viewLookupList");


    //
    // Get the values necessary for the query.
    //

    String lookupListIdStr = req.getParameter("lookupListId");
    Integer lookupListId;
    try {
      lookupListId = new Integer(lookupListIdStr);
    } catch (Throwable th) {
      String msg = "Invalid lookup list ID: " + lookupListIdStr;

      throw new ServiceException(new ResourceEntry(
          "rules.ruleAction.ruleService.invalidLookupListId.fmt.txt",
          new String[] { lookupListIdStr }), th);
    }

    WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
    req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    try {
      //
      // Get the data from the service layer.
      //

      LookupList listInfo = _lookupListService.getLookupList(lookupListId);
      if (listInfo == null) {
        throw new OptimisticLockException();
      }

      //
      // Stash away the list info.
      //

      req.setAttribute("listInfo", listInfo);
      if (log.isDebugEnabled()) {
        log.info("ListInfo: " + listInfo);
      }

      //
      // Get the rules that reference the list.
      //

      if (!StringUtil.isEmptyIgnoreSpace(listInfo.getName())) {
        listInfo.setRules(_lookupListService.getLookupListRules(listInfo)); // Get the rules that reference the list.
        listInfo.setStrategies(_lookupListService.getLookupListStrategies(listInfo)); // Get the strategies that reference the list.
      }

      //
      // Return the page/tile that shows the detailed list data.

      return mapping.findForward("lookupListDetail");
    } catch (OptimisticLockException olx) {
      req.setAttribute("confirmationMessage", "rules.lookupLists.cannot.display.list.txt");
      req.setAttribute("errorMessage",
          resourceBundleUtil.getString("rules.lookupLists.other.process.deleted.txt",
          req.getLocales()));

      BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
      boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
      req.setAttribute("isUsingWildBu", isUsingWildBu);

      boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
      List listsInfo = _lookupListService.getLookupLists(null,
          null,
          LookupListQueryType.ACTIVE,
          false,
          isUsingWildBu ? null : businessUnit.getBuId(),
          Boolean.valueOf(includeRefreshDateTime) );

      req.setAttribute("includeRefreshDateTime",          includeRefreshDateTime);
      req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
      req.setAttribute("listsInfo", listsInfo);

      return mapping.findForward("lookupListsDetail");
    }
  }

  /**
   * Prepares for display the first page of contents of a lookup list.
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */

  public ActionForward showLookupListContents (ActionMapping mapping,
                                         ActionForm form,
                                         HttpServletRequest req,
                                         HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering showLookupListContents: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.showLookupListContents");

    // Get the parameters from the request.

    LookupList listInfo = new LookupListImpl();
    String name = "";
    listInfo.setName(name);
    String listType = req.getParameter("listType");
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
      MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.cannot.decode.txt"));
    }

    //
    // Get the first row to display.
    //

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

    //
    // Get the total row count if available.
    //

    String totalRowsStr = req.getParameter("totalRows");

    List contents = new ArrayList();

    String cols = null;
    WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
    req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));

    cols = req.getParameter("columns");
    if (!StringUtil.isEmptyIgnoreSpace(cols)) {
      listInfo.setTypedColumns(cols);
    } else {
      try {
        List<LookupListColumn> fileColumns = _lookupListService.getLookupListColumnsFromFile(inds);
        listInfo.setColumns(fileColumns);
      } catch (LookupListUploadFailedException e) {
        String msg = resourceBundleUtil.getString(
            "rules.lookupLists.no.contents.because.fmt.txt",
            new String[] { e.getInds() },
            req.getLocales());
        req.setAttribute("errorMessage", msg);
      } catch (LookupListFieldListTooLongException ex) {
        req.setAttribute("errorMessage", resourceBundleUtil.getString(
            "rules.lookupLists.cols.too.long.fmt.txt", new String[] { ex.getFilename() }, req.getLocales()));

      } catch (BadLookupListContentsFileNameException bfx) {
        req.setAttribute("errorMessage",
            resourceBundleUtil.getString(getBadLookupListContentsFileNameMessage(bfx), req.getLocales()));
      }
    }

    if (req.getAttribute("errorMessage") == null) {
      try {
        // Get the lookup list contents.
        contents = _lookupListService.getLookupListContents(listInfo, firstRow, LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE);

        Integer totalRows;
        if (StringUtil.isEmptyIgnoreSpace(totalRowsStr)) {
          totalRows = new Integer(_lookupListService.getLookupListContentsTotalRowCount(listInfo));
        } else {
          totalRows = new Integer(totalRowsStr);
        }
        listInfo.setTotalRows(totalRows);
      } catch (BadLookupListContentsFieldNameException bfx) {
        req.setAttribute("errorMessage", bfx.getLocalizedMessage(req.getLocale()));
      } catch (BadLookupListContentsFileNameException bfx) {
        req.setAttribute("errorMessage",
            resourceBundleUtil.getString(getBadLookupListContentsFileNameMessage(bfx), req.getLocales()));
      } catch (ServiceException sx) {
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        String msg = msgs.getMessage("rules.lookupLists.no.contents.because.fmt.txt", listInfo.getInds(), sx);
        log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
        req.setAttribute("errorMessage",
            resourceBundleUtil.getString("rules.lookupLists.no.contents.because.fmt.txt",
                new String[] { listInfo.getInds(), sx.getLocalizedMessage(req.getLocales()) },
                req.getLocales()));
        req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
      }
    }

    //
    // Load the things needed for the UI.
    //

    listInfo.setContents(contents);
    listInfo.setType(LookupListType.validate(listType));

    //
    // Return the page/tile that shows the list contents.
    //

    req.setAttribute("shownCount", contents != null ? new Integer(contents.size()) : null);
    req.setAttribute("rowCount", new Integer(LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE));
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
    req.setAttribute("listInfo", listInfo);

    return mapping.findForward("lookupListContents");
  }

  /**
   * Streams the lookup list contents to the client.
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */

  public ActionForward downloadContentFile (ActionMapping mapping,
                                         ActionForm form,
                                         HttpServletRequest req,
                                         HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering downloadContentFile: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.downloadContentFile");

    //
    // Get the parameters from the request.
    //
    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
    String inds;
    try {
      inds = URLDecoder.decode(req.getParameter("inds"), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
      log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
      throw new ApplicationException(new ResourceEntry("rules.lookupLists.cannot.decode.txt"), ex);
    }

    //
    // Allow the service layer to stream it from the back end filesystem.
    //
    try {
      String fileType = req.getParameter("fileType");
      _lookupListService.downloadLookupListContent(inds, fileType, res);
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
   * Activate a list of lookup lists.
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   * @return the ActionForward instance describing where control goes next
   * @throws ApplicationException
   *           if an unknown exception occurs
   */

  @CSRFProtect
  public ActionForward activateLookupList (ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest req,
                                      HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering deleteLookupLists: " + StringUtils.toString(req
        .getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE",
      "LookupListsAction.deleteLookupLists");

    MessageResources msgs = MessageResources.getMessageResources(
      "com.ralnoro.finserv.application-resources-creditfraud");

    //
    // Get the parameters and stash them away.
    //
    getContentOrList(req.getParameter("contentOrList"));

    String lookupListIds = req.getParameter("idList");
    String lookupListNames = req.getParameter("nameList");
    String lookupListUpNbrs = req.getParameter("nbrList");
    if (StringUtil.isEmptyIgnoreSpace(lookupListIds)) {
      throw new ApplicationException(new ResourceEntry(
          "rules.lookupLists.unexpected.ids.contents.empty.txt"));
    }

    //
    // Process the activations.
    //

    String[] ids = lookupListIds.split(",");
    String[] names = (lookupListNames + " ").split(","); // KLUDGE: the split method does not return the trailing
                                                      // empty array element, causing out of bounds index errors.
    String[] nbrs = lookupListUpNbrs.split(",");

    // The ids, names and update numbers are expected to be parallel, non-empty arrays.

    String confirmationMessage = "rules.lookupLists.activated.fmt.txt";
    String msgParams = StringUtils.toString(names);

    // Initialize the list info objects and activate them through the service layer.
    try {
      for (int ii = 0; ii < ids.length; ii++) {
        LookupList lookupList = new LookupListImpl();

        lookupList.setId( Integer.parseInt( ids[ii] ) );
        lookupList.setLstupdtNbr(Integer.parseInt( nbrs[ii] ) );
        lookupList.setCreateUser(_authManager.getUsername());
        lookupList.setName(names[ii]);

        _lookupListService.activateLookuplist(lookupList);
      }
    } catch (OptimisticLockException olx) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.other.process.activate.name.fmt.txt", olx.getMessage()));
    }

    req.setAttribute("confirmationMessage", confirmationMessage);
    if (msgParams != null) {
      req.setAttribute("confirmationMsgParams", msgParams);
    }

    //
    // and return the name and information on all inactive lookup lists.
    //

    BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
    boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());

    boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
    Collection listsInfo = _lookupListService.getLookupLists(null,
                                            null,
                                            LookupListQueryType.INACTIVE,
                                            false,
                                            isUsingWildBu ? null : businessUnit.getBuId(),
                                            Boolean.valueOf(includeRefreshDateTime) );

    WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });

    req.setAttribute("isTenantInstall",               _multiOrgService.getIsTenantInstall());
    req.setAttribute("isUsingWildBu",                 isUsingWildBu);
    req.setAttribute("includeRefreshDateTime",        includeRefreshDateTime);
    req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
    req.setAttribute("listsInfo", listsInfo);
    req.setAttribute("contentOrList", "content");

    return mapping.findForward("lookupListsDetail");
  }

  /**
   * Initiate the creation of a new lookup list
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */

  public ActionForward newLookupList (ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest req,
                                        HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering newLookupList: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.newLookupList");

    List fileList = _lookupListService.getLookupListContentsFileList();
    WebUtil.setParametersAsAttributes(req, new String[] { "method" });

    String typeStr = req.getParameter("listType");
    LookupListType type = LookupListType.valueOf(typeStr);

    req.setAttribute("listType", type.toString());
    if (type == LookupListType.RULEONLY) {
      req.setAttribute("fileList", fileList);
      req.setAttribute("badFileMap", _lookupListService.getBadLookupListFileNameMap(fileList));
      req.setAttribute("registeredFileMap", _lookupListService.getRegisteredLookupListFileNameMap());
    } else {
      // Load a map to show user-defined segments
      req.setAttribute("segments", getSegmentList());
    }
    req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());


    //
    // Return the page/tile that shows the detailed lookup list data.
    //

    return mapping.findForward("lookupListCreate");
  }

  /**
   * Uploads a new content file to the back end.
   *
   * @param mapping the ActionMapping instance
   * @param form the ActionForm instance
   * @param req the javax.servlet.http.HttpServletRequest instance
   * @param res the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */
  @CSRFProtect
  public ActionForward uploadNewLookupListContentsFile (ActionMapping mapping, ActionForm form, HttpServletRequest req,
    HttpServletResponse res) throws ApplicationException
  {
    String inds = null;

    if (log.isDebugEnabled()) {
      log.info("Entering uploadNewLookupListContentsFile: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.uploadNewLookupListContentsFile");

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    //
    // Stream the file into the back end.
    //
    try {
      inds = _lookupListService.loadLookupListContents(req).getInds();
    } catch (DuplicateLookupListInputDatasetException idx) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.file.already.registered.fmt.txt", idx.getDuplicate().getInds(),
        idx.getDuplicate().getName()));
    } catch (LookupListFieldListTooLongException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.cols.too.long.fmt.txt", ex.getFilename()));
      inds = ex.getFilename();
    } catch (BadLookupListContentsFileNameException bfx) {
      req.setAttribute("errorMessage",
        resourceBundleUtil.getString(getBadLookupListContentsFileNameMessage(bfx), req.getLocales()));
    } catch (LookupListUploadFailedException ufx) {
      req.setAttribute("errorMessage", msgs.getMessage(
        req.getLocale(), "rules.lookupLists.upload.failed.fmt.txt", ufx.getInds(), ufx.getMessage()));
      req.setAttribute("errorDetails", ufx.getLogMessages().split("\r?\n"));
    } catch (LookupListCharsetEncodingException cex) {
      req.setAttribute("errorMessage", cex.getMessage());
    } catch (ServiceException sx) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.upload.fmt.txt", sx);
      log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.cannot.upload.fmt.txt", sx.getLocalizedMessage(req.getLocales())));
    }

    //
    // Store the next action with the user.
    //

    WebUtil.setParametersAsAttributes(req, new String[] { "method" });
    req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));
    req.setAttribute("listType", getContentOrList(req.getParameter("listType")));
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    //
    // If we could load the contents, just redirect to show the new contents, otherwise show the user what they did.
    //

    ActionForward forward;
    if (req.getAttribute("errorMessage") == null) {
      ActionRedirect redirect = new ActionRedirect(mapping.findForward("showLookupListContents"));
      redirect.addParameter("inds", inds);
      forward = redirect;
    } else {
      req.setAttribute("confirmationMessage", "rules.lookupLists.unable.to.upload.fmt.txt");
      req.setAttribute("confirmationMsgParams", inds);

      forward = mapping.findForward("lookupListContents");
    }

    return forward;
  }

  /**
   * Uploads a replacement content file for an existing lookup list to the back end.
   *
   * @param mapping the ActionMapping instance
   * @param form the ActionForm instance
   * @param req the javax.servlet.http.HttpServletRequest instance
   * @param res the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */
  @CSRFProtect
  public ActionForward uploadExistingLookupListContentsFile (ActionMapping mapping, ActionForm form, HttpServletRequest req,
                                                   HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering uploadExistingLookupListContentsFile: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege(
      "UPDTRULE", "LookupListsAction.uploadExistingLookupListContentsFile");

    // Get the parameters from the request.
    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    //
    // Retrieve the old definition from the back end.
    //

    Integer id = null;
    String uploadFilename = "";

    String lookupListIdStr = req.getParameter("lookupListId");
    Integer lookupListId;
    try {
      lookupListId = new Integer(lookupListIdStr);
    } catch (Throwable th) {
      String msg = "Invalid lookup list ID: " + lookupListIdStr;

      throw new ServiceException(new ResourceEntry(
          "rules.ruleAction.ruleService.invalidLookupListId.fmt.txt",
          new String[] { lookupListIdStr }), th);
    }

    LookupList listInfo = _lookupListService.getLookupList(lookupListId);
    if (listInfo == null) {
      throw new OptimisticLockException();
    }

    //
    // Stream the file into the back end.
    //
    try {
      uploadFilename = _lookupListService.loadExistingLookupListContents(req, listInfo).getFileName();
    } catch (LookupListMismatchException ex) {
      req.setAttribute("errorMessage", ex.getLocalizedMessage(req.getLocale()));
      uploadFilename = ex.getFoundFilename();
    } catch (LookupListFieldListTooLongException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.cols.too.long.fmt.txt", ex.getFilename()));
    } catch (BadLookupListContentsFileNameException bfx) {
      req.setAttribute("errorMessage",
        resourceBundleUtil.getString(getBadLookupListContentsFileNameMessage(bfx), req.getLocales()));
    } catch (LookupListUploadFailedException ufx) {
      req.setAttribute("errorMessage", ufx.getLogMessages());
      uploadFilename = ufx.getInds();
    } catch (LookupListCharsetEncodingException cex) {
      req.setAttribute("errorMessage", cex.getMessage());
    } catch (ServiceException sx) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.upload.fmt.txt", sx);
      log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
          "rules.lookupLists.cannot.upload.fmt.txt", sx.getLocalizedMessage(req.getLocales())));
    } catch (DuplicateLookupListInputDatasetException idx) {
      req.setAttribute("errorMessage", idx.getLocalizedMessage());
    }

    //
    // Store the next action with the user.
    //

    String contentOrList = getContentOrList(req.getParameter("contentOrList"));
    LookupListQueryType queryType = contentOrList.equals("list") ? LookupListQueryType.ACTIVE : LookupListQueryType.INACTIVE;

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

    boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
    req.setAttribute("includeRefreshDateTime",          includeRefreshDateTime);
    Collection listsInfo = _lookupListService.getLookupLists(null,
                                                             null,
                                                             queryType,
                                                             false,
                                                             isUsingWildBu ? null : businessUnit.getBuId(),
                                                             Boolean.valueOf(includeRefreshDateTime) );
    req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
    req.setAttribute("listsInfo", listsInfo);

    return mapping.findForward("lookupListsDetail");
  }


  //
  // Helper methods.
  //

  /**
   * Gathers the names and values of the various attributes of the request into a map.
   *
   * @param req the HttpServletRequest instance
   *
   * @return the Map of attributes by name
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> getRequestAttributeMap (HttpServletRequest req) {
    Map<String, Object> attribMap = new HashMap<String, Object>();
    Enumeration<String> names = req.getAttributeNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      attribMap.put(name, req.getAttribute(name));
    }

    return attribMap;
  }

  /**
   * Deletes or inactivates the specified lookup lists.
   *
   * @param mapping the ActionMapping instance
   * @param form the ActionForm instance
   * @param req the javax.servlet.http.HttpServletRequest instance
   * @param res the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */
  @CSRFProtect
  public ActionForward deleteLookupLists (ActionMapping mapping, ActionForm form, HttpServletRequest req,
    HttpServletResponse res) throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering deleteLookupLists: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.deleteLookupLists");

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    //
    // Get the parameters and stash them away.
    //

    String deleteOrInactivate = req.getParameter("deleteOrInactivate");
    String contentOrList = getContentOrList(req.getParameter("contentOrList"));
    String lookupListIds = req.getParameter("idList");
    if (StringUtil.isEmptyIgnoreSpace(lookupListIds)) {
      throw new ApplicationException(new ResourceEntry(
          "rules.lookupLists.unexpected.ids.contents.empty.txt"));
    }

    //
    // Process the deletions, keeping track of what is processed successfully and what is not.
    //

    String[] ids = lookupListIds.split(",");

    String confirmationMessage = "rules.lookupLists.error.during.delete.txt";
    String msgParams = null;
    _authManager.getUsername();
    _authManager.getWorkingBusinessUnitItem().getRootMultiOrgId();
    ArrayList processed = new ArrayList();
    for (int ii = 0; ii < ids.length; ii++) {
      try {
        Integer lookupListId = Integer.parseInt(ids[ii]);
        LookupList lookupList = _lookupListService.getLookupList(lookupListId);

        if ("delete".equals(deleteOrInactivate)) {
          _lookupListService.deleteLookupList(lookupList);
        } else {
          _lookupListService.deactivateLookuplist(lookupList);
        }
        processed.add(lookupList.getName());
      } catch (LookupListInUseException llu) {
        req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
          "rules.lookupLists.no.deleted.in.rule.fmt.txt", llu.getMessage()));
      } catch (LookupListIndsDeployedException ex) {
        String msg = msgs.getMessage(req.getLocale(),
          "rules.lookupLists.no.deleted.in.deployed.code.fmt.txt", ex.getListName(),
          ex.getBaseRuleId().toString() + "." + ex.getRuleVersion().toString());
        req.setAttribute("errorMessage", msg);
      } catch (OptimisticLockException olx) {
        req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
          "rules.lookupLists.other.process.deleted.name.fmt.txt", olx.getMessage()));
      } catch (LookupListUploadFailedException ufx) {
        req.setAttribute("errorMessage", msgs.getMessage(
          req.getLocale(),
          "rules.lookupLists.upload.failed.fmt.txt",
          ufx.getInds(), ufx.getMessage()));
        req.setAttribute("errorDetails", ufx.getLogMessages().split("\r?\n"));
      }
    }

    //
    // Report the outcome to the user.
    //

    if (processed.size() == ids.length) {
      confirmationMessage = "rules.lookupLists." + contentOrList + ".deleted.fmt.txt";
      msgParams = StringUtils.toString(processed);
    }

    req.setAttribute("confirmationMessage", confirmationMessage);
    if (msgParams != null) {
      req.setAttribute("confirmationMsgParams", msgParams);
    }

    //
    // and return the name and information on the remaining lookup lists.
    //
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
    boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());

    req.setAttribute("isUsingWildBu", isUsingWildBu);

    boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
    Collection listsInfo;
    if ("list".equals(contentOrList)) {
      listsInfo = _lookupListService.getLookupLists(null,
                                                    null,
                                                    LookupListQueryType.ACTIVE,
                                                    false,
                                                    isUsingWildBu ? null : businessUnit.getBuId(),
                                                    Boolean.valueOf(includeRefreshDateTime) );
    } else {
      listsInfo = _lookupListService.getLookupLists(null,
                                                    null,
                                                    LookupListQueryType.INACTIVE,
                                                    false,
                                                    isUsingWildBu ? null : businessUnit.getBuId(),
                                                    Boolean.valueOf(includeRefreshDateTime) );
    }
    req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
    req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
    req.setAttribute("listsInfo", listsInfo);

    WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
    req.setAttribute("contentOrList", contentOrList);

    //
    // Return the page/tile that shows the lookup lists.
    //

    return mapping.findForward("lookupListsDetail");
  }

  /**
   * Create a new lookup list
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */
  @CSRFProtect
  public ActionForward createLookupList (ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest req,
                                      HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering createLookupList: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.createLookupList");

    MessageResources msgs =
      MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    LookupList listInfo = new LookupListImpl();
    String columns = null;
    String desc = null;
    String name = req.getParameter("name");
    String inds = "unknown"; // This information is needed to show the user.
    String expirationDaysStr = null;
    String analystKeyColumn = null;
    LookupListType type = null;
    String additionalKeyColumns = null;

    try {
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
      type = LookupListType.valueOf(typeStr);
      listInfo.setType(type);
      listInfo.setExpirationDays(new Integer(0));
      if (type == LookupListType.RULEONLY) {
        inds = req.getParameter("inds");
        if (inds != null) {
          inds = URLDecoder.decode(inds, "UTF-8");
        }
        listInfo.setInds(inds);

        columns = URLDecoder.decode(req.getParameter("columns"), "UTF-8");
        listInfo.setTypedColumns(columns);
      } else { // It is an analyst list. Need to synthesize the entries from what is in the dictionary.
        List fieldList = new ArrayList<LookupListColumn>();
        List<Integer> ids = new ArrayList<Integer>();

        analystKeyColumn = req.getParameter("analystKeyColumn");
        ids.add( new Integer(analystKeyColumn) );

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
            ids.add( new Integer(keys[i]) );
          }
        }

        // Retrieve all of the fields from the dictionary by ID.
        List fields = _rulesService.getFieldDefinitionById(ids);

        Map fieldInfo = new HashMap();
        for (int ii = 0; ii < fields.size(); ii++) {
          Map f = (Map)fields.get(ii);
          Integer fieldId = (Integer)f.get("fieldId");
          fieldInfo.put(fieldId, f);
        }

        // For each key: Look up list column, put a complete list definition into the new list info.
        for (int ii = 0; ii < ids.size(); ii++) {
          LookupListColumn c = new LookupListColumn();
          Integer fieldId = ids.get(ii);
          Map f = (Map)fieldInfo.get(fieldId);
          String fieldName = (String)f.get("fieldName");
          String variableType = (String)f.get("variableType");
          if (variableType.startsWith("Character")) {
            Integer length = (Integer)f.get("fieldLength");

            c.setByteSize( length );
            c.setDataType( LookupListColumnDataType.CHARACTER );
          } else {
            c.setByteSize( new Integer(8) );
            c.setDataType( LookupListColumnDataType.NUMERIC );
          }
          c.setFieldId(fieldId);
          c.setName(fieldName);
          c.setUsage( LookupListColumnUsage.KEY );

          fieldList.add(c);
        }

        LookupListColumn c = new LookupListColumn();
        c.setName("timestamp");
        c.setByteSize(20);
        c.setDataType(LookupListColumnDataType.NUMERIC);
        c.setUsage(LookupListColumnUsage.DATA);
        c.setSasInformat("E8601DZ");
        c.setSasFormat("E8601DZ");
        c.setSasDisplayFormat("E8601DZ");
        fieldList.add(c);

        listInfo.setInds("unknown.sor");
        listInfo.setColumns(fieldList);
      }

      WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
      req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));

      //
      // Set up and execute the creation for the user.
      //

      listInfo.setState(LookupListState.ACTIVE);
      _lookupListService.createLookupListDefinition(listInfo);
      // For analyst lookup lists, we still do not have the serial number. We now have an ID so we can generate the serial number.
      if (type == LookupListType.ANALYST) {
        listInfo.setInds(listInfo.getId() + ".sor");
        _lookupListService.updateLookupListDefinition(listInfo);
      }

    } catch (UnsupportedEncodingException ex) {
      String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
      log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
      throw new ApplicationException(new ResourceEntry("rules.lookupLists.cannot.decode.txt"), ex);
    } catch (LookupListDefinitionException dx) {
      req.setAttribute("errorMessage", dx.getLocalizedMessage(req.getLocales()));
    } catch (DuplicateLookupListNameException dlx) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.already.registered.fmt.txt", dlx.getMessage()));
    } catch (BadLookupListNameException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.bad.name.fmt.txt", ex.getMessage()));
      name = "";
    } catch (OptimisticLockException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.cols.diff.fmt.txt", inds, name));
    } catch (LookupListFieldListTooLongException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.cols.too.long.fmt.txt", ex.getFilename()));
    } catch (LookupListDescTooLongException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.desc.too.long.fmt.txt", name));
    } catch (DuplicateLookupListInputDatasetException idx) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.file.already.registered.fmt.txt", inds, idx.getLocalizedMessage()));
    } catch (BadLookupListContentsFieldNameException bfx) {
      req.setAttribute("errorMessage", bfx.getLocalizedMessage(req.getLocale()));
    } catch (BadLookupListContentsFileNameException bfx) {
      req.setAttribute("errorMessage",
        resourceBundleUtil.getString(getBadLookupListContentsFileNameMessage(bfx), req.getLocales()));
    } catch (ServiceException sx) {
      ResourceEntry entry = new ResourceEntry("rules.lookupLists.cannot.create.fmt.txt", new String[] { name, sx.getMessage() });
      log.error(resourceBundleUtil.getString(entry) + StringUtils.getPartialStackTrace(sx, 999));
      req.setAttribute("errorMessage", resourceBundleUtil.getString(entry, req.getLocales()));
      req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
    }
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    //
    // Return the page/tile that shows the detailed lookup list data.
    //

    ActionForward forward;

    if (!StringUtil.isEmptyIgnoreSpace((String)req.getAttribute("errorMessage"))) {
      req.setAttribute("confirmationMessage", "rules.lookupLists.cannot.register.list.txt");
      req.setAttribute("name", name);
      req.setAttribute("desc", desc);
      req.setAttribute("columns", columns);
      req.setAttribute("listType", type.toString());
      req.setAttribute("analystExpireDays", expirationDaysStr);
      req.setAttribute("analystKeyColumn", analystKeyColumn);
      req.setAttribute("additionalKeys", additionalKeyColumns);
      if (type == LookupListType.RULEONLY) {
        List fileList = _lookupListService.getLookupListContentsFileList();
        req.setAttribute("fileList", fileList);
        req.setAttribute("badFileMap", _lookupListService.getBadLookupListFileNameMap(fileList));
        req.setAttribute("registeredFileMap", _lookupListService.getRegisteredLookupListFileNameMap());
      } else {
        req.setAttribute("segments", getSegmentList());
      }
      forward = new ActionForward(mapping.findForward("lookupListCreate"));
    } else {
      if (type == LookupListType.RULEONLY) {
        req.setAttribute("confirmationMessage", "rules.lookupLists.defined.rule.fmt.txt");
        req.setAttribute("confirmationMsgParams", name + "|" + inds);
      } else {
        req.setAttribute("confirmationMessage", "rules.lookupLists.defined.analyst.fmt.txt");
        req.setAttribute("confirmationMsgParams", name);
      }

      BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
      boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
      req.setAttribute("isUsingWildBu", isUsingWildBu);

      boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
      Collection listsInfo = _lookupListService.getLookupLists(null,
                                              null,
                                              LookupListQueryType.ACTIVE,
                                              false,
                                              isUsingWildBu ? null : businessUnit.getBuId(),
                                              Boolean.valueOf(includeRefreshDateTime) );

      req.setAttribute("includeRefreshDateTime",          includeRefreshDateTime);
      req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
      req.setAttribute("listsInfo", listsInfo);
      forward = mapping.findForward("lookupListsDetail");
    }

    return forward;
  }

  /**
   * Edit an existing lookup list definition.
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */
  @CSRFProtect
  public ActionForward updateLookupListDefinition (ActionMapping mapping,
                                                   ActionForm form,
                                                   HttpServletRequest req,
                                                   HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering updateLookupListDefinition: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.updateLookupListDefinition");

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    String name = req.getParameter("name");
    String desc = "";
    String inds = "unknown"; // This information is needed to log issues with this list.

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

      //
      // Set up and execute the update for the user.
      //

      WebUtil.setParametersAsAttributes(req, new String[] { "method", "contentOrList" });
      req.setAttribute("contentOrList", getContentOrList(req.getParameter("contentOrList")));

      _lookupListService.updateLookupListDefinition(listInfo);

    } catch (UnsupportedEncodingException ex) {
      req.setAttribute("errorMessage", msgs.getMessage("rules.lookupLists.cannot.decode.txt"));
    } catch (OptimisticLockException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.other.process.deleted.txt"));
    } catch (LookupListDescTooLongException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.desc.too.long.txt"));
    } catch (BadLookupListContentsFileNameException ex) {
      req.setAttribute("errorMessage",
        resourceBundleUtil.getString(getBadLookupListContentsFileNameMessage(ex), req.getLocales()));
    } catch (DuplicateLookupListInputDatasetException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.file.already.registered.fmt.txt", inds, ex.getLocalizedMessage()));
    } catch (BadLookupListNameException | LookupListDefinitionException | DuplicateLookupListNameException
        | BadLookupListContentsFieldNameException | LookupListFieldListTooLongException dex) {
      req.setAttribute("errorMessage", dex.getMessage());
    } catch (ServiceException sx) {
      String msg = msgs.getMessage("rules.lookupLists.unexpected.save.fmt.txt", sx);
      log.error(msg + StringUtils.getPartialStackTrace(sx, 999));
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
          "rules.lookupLists.unexpected.save.fmt.txt", sx.getLocalizedMessage(req.getLocales())));
      req.setAttribute("errorDetails", StringUtils.getPartialStackTrace(sx, 999).split("\r\n"));
    }
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    //
    // Return the page/tile that shows the detailed lookup list data.
    //

    ActionForward forward;

    if (!StringUtil.isEmptyIgnoreSpace((String)req.getAttribute("errorMessage"))) {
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

      boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
      Collection listsInfo = _lookupListService.getLookupLists(null,
                                              null,
                                              LookupListQueryType.ACTIVE,
                                              false,
                                              isUsingWildBu ? null : businessUnit.getBuId(),
                                              Boolean.valueOf(includeRefreshDateTime) );

      req.setAttribute("includeRefreshDateTime",          includeRefreshDateTime);
      req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
      req.setAttribute("listsInfo", listsInfo);
      req.setAttribute("contentOrList", "list");

      forward = mapping.findForward("lookupListsDetail");
    }

    return forward;
  }

  /**
   * Reloads an analyst list from the back end analyst data.
   *
   * @param mapping
   *          the ActionMapping instance
   * @param form
   *          the ActionForm instance
   * @param req
   *          the javax.servlet.http.HttpServletRequest instance
   * @param res
   *          the javax.servlet.http.HttpServletResponse instance
   *
   * @return the ActionForward instance describing where control goes next
   *
   * @throws ApplicationException if an unknown exception occurs
   */
  @CSRFProtect
  public ActionForward reloadLookupList (ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest req,
                                      HttpServletResponse res)
    throws ApplicationException
  {
    if (log.isDebugEnabled()) {
      log.info("Entering reloadLookupList: " + StringUtils.toString(req.getParameterMap()));
    }
    _rulesService.checkForPrivilege("UPDTRULE", "LookupListsAction.reloadLookupList");

    MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

    // Status info in case of errors.
    String listName = req.getParameter("lookupListId");

    LookupList listInfo = null;
    try {
      Integer ruleId = new Integer(req.getParameter("lookupListId"));

      // Fetch the current definition for its name, then reload the list from the back end.
      listInfo = _lookupListService.getLookupList(ruleId);
      listName = listInfo.getName();
      listInfo = _lookupListService.reloadLookupList( ruleId );

    } catch (OptimisticLockException ex) {
      req.setAttribute("errorMessage", msgs.getMessage(req.getLocale(),
        "rules.lookupLists.other.process.deleted.txt"));
    } catch (ServiceException sx) {
      String msg = null;
      // Check to see if there is a message we can show the user. If that fails, show the exception message.
      String errorType = LookupListUpdateContentException.getErrorType(sx);
      if (errorType != null) {
        msg = msgs.getMessage(req.getLocale(), errorType);
      } else {
        msg = sx.getMessage();
      }
      if (msg == null) { // Neither an error type nor a message was available, so show a generic message.
        msg = msgs.getMessage(req.getLocale(), "rules.lookupLists.unexpected.reload.txt");
      }
      req.setAttribute("errorMessage", msg);
    }
    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

    if (!StringUtil.isEmptyIgnoreSpace((String)req.getAttribute("errorMessage"))) {
      req.setAttribute("confirmationMessage", "rules.lookupLists.unable.reloaded.fmt.txt");
    } else {
      req.setAttribute("confirmationMessage", "rules.lookupLists.reloaded.fmt.txt");
    }
    req.setAttribute("confirmationMsgParams", listName);

    //
    // Return the list of lookup lists for the user to see.
    //

    BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
    boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
    req.setAttribute("isUsingWildBu", isUsingWildBu);

    boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
    Collection listsInfo = _lookupListService.getLookupLists(null,
                                            null,
                                            LookupListQueryType.ACTIVE,
                                            false,
                                            isUsingWildBu ? null : businessUnit.getBuId(),
                                            Boolean.valueOf(includeRefreshDateTime) );

    req.setAttribute("includeRefreshDateTime",          includeRefreshDateTime);
    req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
    req.setAttribute("listsInfo", listsInfo);
    req.setAttribute("contentOrList", "list");

    return mapping.findForward("lookupListsDetail");
  }

  /**
   * Lists all of the fields available for analyst lookup lists selected by segment.
   */

  public ActionForward lookupListAnalystFields (ActionMapping mapping, ActionForm form, HttpServletRequest req,
    HttpServletResponse res) throws ApplicationException
  {
    // Load a map to show user-defined segments
    Map[] dictionary = _rulesService.getDictionary(null, null).toArray(new HashMap[0]);

    Map<Integer, String> segmentLookup = new HashMap<Integer, String>();
    Map<Integer, Integer> fieldSegmentLookup = new HashMap<Integer, Integer>();

    for (int i = 0; i < dictionary.length; i++) {
      Map entry = dictionary[i];
      String dictionaryType = entry.get("dictionaryType").toString();
      switch (dictionaryType.charAt(0)) {
        case '2': { // Segment name
          Integer id = (Integer)entry.get("dictionaryKey");
          String name = (String)entry.get("dictionaryLabel");
          segmentLookup.put(id, name);
          break;
        }

        case '6': { // Containment of a field by a specific segment.
          Integer segmentId = (Integer)entry.get("dictionaryKey");
          Integer fieldId = (Integer)entry.get("dictionaryFkey");
          fieldSegmentLookup.put(fieldId, segmentId);
          break;
        }
      }
    }

    // Now, link the dictionary entries with segments and fields.

    Map< String, Map<Integer, String> > segments = new HashMap< String, Map<Integer, String> >();
    for (int i = 0; i < dictionary.length; i++) {
      Map entry = dictionary[i];
      String dictionaryType = entry.get("dictionaryType").toString();
      if (dictionaryType.charAt(0) != '3') { // Field
        continue;
      }

      Integer fieldId = (Integer)entry.get("dictionaryKey");
      String fieldLabel = (String)entry.get("dictionaryLabel");
      String[] parts = fieldLabel.split(":");
      String fieldName = parts[0];

      // Now, link this field up with its segment and stash it away.
      Integer segmentId = fieldSegmentLookup.get(fieldId);
      String segmentName = segmentLookup.get(segmentId);
      Map<Integer, String> fields = segments.get(segmentName);
      if (fields == null) {
        fields = new HashMap<Integer, String>();
        segments.put(segmentName, fields);
      }
      fields.put(fieldId, fieldName);
    }

    req.setAttribute("segments", segments);

    //
    // Show the fields grouped by segment.
    //

    return new ActionForward(mapping.findForward("lookupListAnalystFields"));
  }


  //
  // Implementation details.
  //

  /**
   * Generates the name of the exception message to show the user for different cases of bad file name issues.
   *
   * @param bfx the BadLookupListContentsFileNameException instance
   *
   * @return the ResourceEntry that describes the exception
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
   * Returns the contentOrList string that mimics user input. Where, if the incoming parameter is blank or "list", the option returned is "list", otherwise
   * it will return "content".
   *
   * @param contentOrList The string specifying whether the operation is on the list or the content.
   *
   * @return The normalized value of the parameter
   */
  private String getContentOrList (String contentOrList) {
    return !StringUtil.isEmptyIgnoreSpace(contentOrList) && !contentOrList.equals("list") ? "content" : "list";
  }

  /**
   * Load a map to show user-defined segments
   *
   * @return the Map instance that contains all of the segments and their respective fields.
   *
   * @throws ServiceException if an error occurs
   */
  private Map<String, Map> getSegmentList () throws ServiceException {
    // Load a map to show user-defined segments
    Map[] dictionary = _rulesService.getDictionary(null, null).toArray(new HashMap[0]);

    Map<Integer, String> segmentLookup = new HashMap<Integer, String>();
    Map<Integer, Integer> fieldSegmentLookup = new HashMap<Integer, Integer>();

    for (int i = 0; i < dictionary.length; i++) {
      Map entry = dictionary[i];
      String dictionaryType = entry.get("dictionaryType").toString();
      switch (dictionaryType.charAt(0)) {
        case '2': { // Segment name
          Integer id = (Integer)entry.get("dictionaryKey");
          String name = (String)entry.get("dictionaryLabel");
          segmentLookup.put(id, name);
          break;
        }

        case '6': { // Containment of a field by a specific segment.
          Integer segmentId = (Integer)entry.get("dictionaryKey");
          Integer fieldId = (Integer)entry.get("dictionaryFkey");
          fieldSegmentLookup.put(fieldId, segmentId);
          break;
        }
      }
    }

    // Now, link the dictionary entries with segments and fields.

    // Now, we list only the character fields.

    Map< String, Map > segments = new TreeMap< String, Map >(new Comparator<String>() {
      public int compare (String a, String b) {
        return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
      }
    });
    for (int i = 0; i < dictionary.length; i++) {
      Map entry = dictionary[i];
      String dictionaryType = entry.get("dictionaryType").toString();
      if (dictionaryType.charAt(0) != '3') { // Field
        continue;
      }

      Integer fieldId = (Integer)entry.get("dictionaryKey");
      String fieldLabel = (String)entry.get("dictionaryLabel");
      // Parse out the information on the field type and name.
      int start = fieldLabel.lastIndexOf('(');
      int end = fieldLabel.lastIndexOf(')');
      String fieldType = fieldLabel.substring(start + 1, end);
      String[] parts = fieldLabel.split(":");
      String fieldName = parts[0];

      // Now, link this field up with its segment and stash it away.
      Integer segmentId = fieldSegmentLookup.get(fieldId);
      String segmentName = segmentLookup.get(segmentId);
      Map<String, Integer> fields = segments.get(segmentName);
      if (fields == null) {
        fields = new HashMap<String, Integer>();
        segments.put(segmentName, fields);
      }

      if (fieldType.startsWith("Character")) {
        fields.put(fieldName, fieldId);
      }
    }

    // Now, use the map we just created to create an ordered map so that the fields are in alphabetic order with
    // their IDs as the keys and their names as the values.

    Set<String> keys = segments.keySet();
    for (String key : keys) {
      Map sortedFields = new LinkedHashMap<Integer, String>();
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
}
