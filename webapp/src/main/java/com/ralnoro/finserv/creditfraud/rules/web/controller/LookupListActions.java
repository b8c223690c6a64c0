/*
 * Runs the lookup-list screens of the rules web application as a Spring MVC controller: listing,
 * viewing, paging through contents, downloading, creating, editing, uploading files for,
 * activating, deactivating, deleting and reloading lookup lists. Every request handler first
 * checks the UPDTRULE privilege through the rules service, then reads request parameters, calls
 * the lookup-list or rules service, and puts its results into request attributes for the view it
 * names. Service failures are mostly caught and turned into an errorMessage attribute rather than
 * propagated. After a change, most handlers rebuild the overview of active or inactive lists for
 * the working business unit, all of them when the wild unit is in use, so the same list page can
 * be rendered. Several handlers marked for CSRF protection also call the CSRF aspect themselves
 * before doing anything else.
 */
package com.ralnoro.finserv.creditfraud.rules.web.controller;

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
import com.ralnoro.finserv.creditfraud.rules.LookupListCharsetEncodingException;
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
import com.ralnoro.finserv.creditfraud.rules.domain.UploadedFileInfo;
import com.ralnoro.finserv.creditfraud.rules.service.LookupListService;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LookupListActions {

	/**
	 * The four service references are looked up once in the constructor and then shared by every
	 * request this controller instance serves.
	 */
	private RulesService _rulesService;
	private LookupListService _lookupListService;
	private AuthorizationManager _authManager;
	private MultiOrgService _multiOrgService;

	/**
	 * Page size for the contents view: it is the row limit passed to the contents query and is
	 * also published as the rowCount attribute, so paging in the page and in the query stay in
	 * step.
	 */
	public static final int LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE = 32;

	protected final Logger log = LogManager.getLogger(getClass().getName());
	private ResourceBundleUtil resourceBundleUtil;

    /**
     * Pulls the resource bundle helper and the services by bean name from the application
     * registry, so the registry must be ready before the controller is constructed.
     */
    public LookupListActions() {
    	super();
    	resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    	_rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    	_lookupListService = (LookupListService) AppRegistryFactory.getAppRegistry().getBean("lookupListService");
    	_multiOrgService = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
    	_authManager = (AuthorizationManager) AppRegistryFactory.getAppRegistry().getBean("authorizationManager");
    }

   	@RequestMapping(value="/listLookupListFolders.action")
   	public String listLookupListFolders ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {
   		// The parameter dump is built only when debug logging is enabled, even though it is
   		// written at info level; the same guard is repeated at the top of each handler.
   		if ( log.isDebugEnabled() )
   			log.info( "Entering listLookupListFolders: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.listLookupListFolders");

		// The overview cannot be shown for a missing or wild business unit. The session is
		// switched to the first unit the user holds before the exception is thrown, so the error
		// page and the next request already run against a concrete unit.
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		if ((businessUnit == null) || AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
			_authManager.switchBusinessUnit(_authManager.getBusinessUnitIds().get(0));
			throw new ApplicationException(new ResourceEntry("rules.appException.lookupListActions.noWildBuAllowed.txt"));
		}

		// Lets the layout know whether this is a tenant install; almost every handler sets this
		// attribute again because each view reads it.
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		// Any non-empty value of skipRefreshFlag, for example "0", sets the attribute to true;
		// only absence or an empty string leaves it unset.
		String skipRefreshFlag = req.getParameter("skipRefreshFlag");
		if (!StringUtils.isEmpty(skipRefreshFlag)) {
			req.setAttribute("skipRefreshFlag", true);
		}

	    WebUtil.setParametersAsAttributes( req, new String[] { "method" } );

	    return "lookupListsOverviewLayout";
   	}

   	/**
   	 * Shows either active lists ("list") or inactive ones ("content") for the working business
   	 * unit; contentOrList is first normalized so any other value selects the inactive view.
   	 */
   	@RequestMapping("/listLookupLists.action")
   	public String listLookupLists ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {
   		if ( log.isDebugEnabled() )
   			log.info( "Entering listLookupLists: " + StringUtils.toString( req.getParameterMap() ) );

		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.listLookupLists");

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		// The wild unit is refused here before any query, so the lists below are always fetched
		// for one unit id.
		if (AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId())) {
			throw new ApplicationException(new ResourceEntry("rules.appException.lookupListActions.noWildBuAllowed.txt"));
		}
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		req.setAttribute( "isUsingWildBu", isUsingWildBu );

		// getContentOrList maps a missing or blank value to "list", so a bare request shows the
		// active lists.
		String contentOrList = getContentOrList( req.getParameter("contentOrList") );
		boolean isList = contentOrList.equals("list");

		LookupList.LookupListQueryType queryType = isList ? LookupList.LookupListQueryType.ACTIVE : LookupList.LookupListQueryType.INACTIVE;
		// includeRefreshDateTime is true only when the loader-script property is empty or blank;
		// the same flag goes into the query and into the view so both agree on whether a refresh
		// time column exists.
		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
				.getProperty("webapp_lookup_list_loader_script_ose"));
		// A null unit id asks the service for lists of all units; that branch is taken only with
		// the wild unit.
		Collection listsInfo = _lookupListService.getLookupLists( null, null, queryType, false,
				isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
		req.setAttribute( "includeRefreshDateTime", includeRefreshDateTime );
		req.setAttribute( "lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));

	    WebUtil.setParametersAsAttributes( req, new String[] { "method", "contentOrList" } );
	    req.setAttribute( "contentOrList", contentOrList );

	    req.setAttribute( "listsInfo", listsInfo );

	    // The contents storage location is needed only by the inactive (content) view, so the
	    // extra service call is skipped for the active one.
	    if ( !isList )
	    	req.setAttribute( "contentLocation", _lookupListService.getLookupListLocationSas() );

	    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

	    return "lookupListsDetailLayout";
   	}

	// When the wild business unit is in use, this collects the ids of lookup lists
	// that belong to a business unit other than the working one.
	private List<Integer> getIdsFromForeignBusinessUnits(Collection listsInfo) throws AuthorizationException, ServiceException {

		List<Integer> idsFromForeignBusinessUnits = new ArrayList<>();

		// Outside the wild unit the loop never runs and the result is an empty list.
		Long businessUnitId = _authManager.getWorkingBusinessUnitItem().getBuId();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnitId);
		if (isUsingWildBu) {
			for (LookupList list : (List<LookupList>)listsInfo) {
				if (log.isDebugEnabled()) {
					log.info("getIdsFromForeignBusinessUnits: " + businessUnitId + " vs " + list);
				}
				// Long.equals is used, so a list whose unit id is null is treated as foreign.
				if (!businessUnitId.equals(list.getBusinessUnitId())) {
					idsFromForeignBusinessUnits.add(list.getId());
				}
			}
		}

		return idsFromForeignBusinessUnits;
	}


	/**
	 * Shows one list's definition, with the rules and strategies that use it; if the list cannot
	 * be loaded it falls back to the active overview with an error.
	 */
	@RequestMapping("/viewLookupList.action")
	public String viewLookupList ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {
   		if ( log.isDebugEnabled() )
   			log.info( "Entering viewLookupList: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.viewLookupList");
		String lookupListIdStr = req.getParameter( "lookupListId" );
		Integer lookupListId;
		// A missing or non-numeric lookupListId fails Integer.valueOf; any such failure is
		// rethrown as a ServiceException carrying the raw id text, for example "abc".
		try {
			lookupListId  = Integer.valueOf(lookupListIdStr);
		} catch (Throwable th) {
			String msg = "Invalid lookup list ID: " + lookupListIdStr;
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidLookupListId.fmt.txt", new String[]{lookupListIdStr}), th);
		}

	    WebUtil.setParametersAsAttributes( req, new String[] { "method", "contentOrList" } );
	    req.setAttribute( "contentOrList", getContentOrList(req.getParameter("contentOrList")) );

	    req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

		try {
			// A null result is turned into an OptimisticLockException so it ends up in the same
			// catch block as a service failure.
			LookupList listInfo = _lookupListService.getLookupList( lookupListId );
			if ( listInfo == null )
				throw new OptimisticLockException();
		    req.setAttribute( "listInfo", listInfo );
		    if ( log.isDebugEnabled() ) {
		    	log.info( "ListInfo: " + listInfo );
		    }
			// Rules and strategies are looked up only for a list with a non-blank name; for a
			// blank name those fields are left as they are.
			if (!StringUtil.isEmptyIgnoreSpace(listInfo.getName())) {
				listInfo.setRules(_lookupListService.getLookupListRules(listInfo));
				listInfo.setStrategies(_lookupListService.getLookupListStrategies(listInfo));
			}

		    return "lookupListDetailLayout";
		} catch ( OptimisticLockException | ServiceException olx ) {
			// someone has deleted this lookup list
			req.setAttribute( "confirmationMessage", "rules.lookupLists.cannot.display.list.txt" );
			// The recovery path rebuilds the active-list overview from scratch, because the detail
			// view cannot be rendered without a list.
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.other.process.deleted.txt", req.getLocales() ) );
			// Unlike listLookupLists, this path does not reject the wild unit; it simply queries
			// all units when it is in use.
			BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			req.setAttribute( "isUsingWildBu", isUsingWildBu );
			boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
					.getProperty("webapp_lookup_list_loader_script_ose"));
			List listsInfo = _lookupListService.getLookupLists( null, null, LookupList.LookupListQueryType.ACTIVE, false,
					isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
			req.setAttribute( "includeRefreshDateTime", includeRefreshDateTime );
			req.setAttribute( "lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
			req.setAttribute( "listsInfo", listsInfo );
		    return "lookupListsDetailLayout";
		}
	}

	/**
	 * Builds a transient list from request parameters rather than loading a stored definition,
	 * then fetches one page of rows from the contents file it names.
	 */
	@RequestMapping(value="/showLookupListContents.action",method={RequestMethod.GET,RequestMethod.POST})
	public String showLookupListContents ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {

   		if ( log.isDebugEnabled() )
   			log.info("Entering showLookupListContents: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.showLookupListContents");

		// The name is always blank here, so the view receives an unnamed list whose identity comes
		// only from inds and, for ".sor" files, the id.
		LookupList listInfo = new LookupListImpl();

		String name = "";

		listInfo.setName( name );

		// Rule only or analyst
		String listType = req.getParameter( "listType" );

		String inds = null;
		String warningMessageList = null;

		try {
			// inds arrives URL-encoded and is decoded as UTF-8 before use.
			if ( req.getParameter( "inds" ) != null ) {
				inds = URLDecoder.decode( req.getParameter( "inds" ), "UTF-8" );
				listInfo.setInds( inds );

				// For a ".sor" file the text before the first dot is the list id: "17.sor" splits
				// into "17" and "sor" and sets id 17. createLookupList names analyst files this
				// way, so this recovers the id of an analyst list.
				if ( inds.endsWith(".sor") ) {
					String [] parts = StringUtils.split(listInfo.getInds(), ".");
					Integer id = Integer.valueOf(parts[0]);
					listInfo.setId(id);
				}

			}
			// The first and last characters are dropped from the decoded text, so "[a, b]" becomes
			// "a, b".
			if ( req.getParameter( "warningMessageList" ) != null ) {
				warningMessageList = URLDecoder.decode( req.getParameter( "warningMessageList" ), "UTF-8" );
				warningMessageList = warningMessageList.substring(1, warningMessageList.length()-1);
			}
		} catch ( UnsupportedEncodingException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cannot.decode.txt" ) );
		}

		String firstRowStr = req.getParameter("firstRow");
		Integer firstRow = null;
		// firstRow is 1-based: a missing or non-numeric value, or anything below 1, becomes 1;
		// with 32 rows per page, 33 is the start of page two.
		try {
			firstRow = Integer.valueOf(firstRowStr);
			if (firstRow < 1 ) {
				firstRow = 1;
			}
		} catch (Throwable th) {
			firstRow = 1;
		}
		listInfo.setFirstRow(firstRow);

		// A totalRows value sent by the page is reused below so paging does not recount the whole
		// file; when it is blank the service counts rows.
		String totalRowsStr = req.getParameter("totalRows");
		List contents = new ArrayList();

	    String cols = "";
	    // For RULEONLY lists the columns parameter is only echoed back as an attribute and cols
	    // stays empty, so their columns are always read from the file; other types use the
	    // submitted columns when present.
	    if (( req.getParameter("listType") != null) && (req.getParameter("listType").equals("RULEONLY"))){
		    WebUtil.setParametersAsAttributes( req, new String[] { "method", "contentOrList", "columns" } );
	    } else {
		    WebUtil.setParametersAsAttributes( req, new String[] { "method", "contentOrList" } );
		    cols = req.getParameter( "columns" );
	    }
	    req.setAttribute( "contentOrList", getContentOrList(req.getParameter("contentOrList")) );

		// Submitted columns win; otherwise the column layout is read from the contents file, and
		// each failure of that read becomes the page's error message.
		if ( !StringUtil.isEmptyIgnoreSpace( cols ) ) {
            listInfo.setTypedColumns( cols );
		}  else {
				try {
					// When inds was never sent it is still null here and is passed on as such.
					List<LookupListColumn> fileColumns = _lookupListService.getLookupListColumnsFromFile(inds);
					listInfo.setColumns( fileColumns );
				} catch ( LookupListUploadFailedException e ) {
					String msg = resourceBundleUtil.getString( "rules.lookupLists.no.contents.because.fmt.txt", new String[] { e.getInds() }, req.getLocales() );
					req.setAttribute( "errorMessage", msg );
				} catch ( LookupListFieldListTooLongException ex ) {
					req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cols.too.long.fmt.txt",
									new String[]{ex.getFilename()}, req.getLocales()));
				} catch ( BadLookupListContentsFileNameException bfx )  {
					req.setAttribute( "errorMessage", resourceBundleUtil.getString( getBadLookupListContentsFileNameMessage( bfx ), req.getLocales() ) );
				}
		}

		// Rows are fetched only when column resolution produced no error; otherwise contents stays
		// the empty list created earlier.
		if ( req.getAttribute( "errorMessage" ) == null ) {
			try {
				contents = _lookupListService.getLookupListContents( listInfo, firstRow, LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE );
				Integer totalRows;
				// A non-numeric totalRows value is not caught by the handlers below, since
				// Integer.valueOf throws NumberFormatException, not a ServiceException.
				if (StringUtil.isEmptyIgnoreSpace(totalRowsStr)) {
					totalRows = _lookupListService.getLookupListContentsTotalRowCount(listInfo);
				} else {
					totalRows = Integer.valueOf(totalRowsStr);
				}
				listInfo.setTotalRows(totalRows);
			} catch ( BadLookupListContentsFieldNameException bfx )  {
				req.setAttribute( "errorMessage",  bfx.getLocalizedMessage(req.getLocale()) );
			} catch ( BadLookupListContentsFileNameException bfx )  {
				req.setAttribute( "errorMessage", resourceBundleUtil.getString( getBadLookupListContentsFileNameMessage( bfx ), req.getLocales() ) );
			} catch ( ServiceException sx ) {
				String msg = resourceBundleUtil.getString( "rules.lookupLists.no.contents.because.fmt.txt", new String[] {listInfo.getInds(), sx.getMessage()} );
				log.error( msg + StringUtils.getPartialStackTrace( sx, 999 ) );
				req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.no.contents.because.fmt.txt",
			    	new String[] { listInfo.getInds(), sx.getLocalizedMessage(req.getLocales()) }, req.getLocales() ) );
				req.setAttribute( "errorDetails", StringUtils.getPartialStackTrace( sx, 999 ).split("\r\n") );
			}
		}
		// Contents are attached even after an error, so the view always gets a list object with a
		// possibly empty row list.
		listInfo.setContents( contents );
		// listType comes from the raw request parameter and is passed through validate rather than
		// valueOf.
		listInfo.setType( LookupList.LookupListType.validate( listType ) );

	    // shownCount is the number of rows on this page, which can be fewer than rowCount on the
	    // last page.
	    req.setAttribute( "shownCount", contents!=null ? contents.size() : null );
	    req.setAttribute( "rowCount", LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE );

	    req.setAttribute( "isTenantInstall", _multiOrgService.getIsTenantInstall() );
		req.setAttribute( "listInfo", listInfo );
		
		if ( warningMessageList != null ) {
			req.setAttribute( "warningMessageList", warningMessageList );
		}
		

		return "lookupListContentsLayout";
	}

	/**
	 * Streams a contents file to the client in the requested file type; on failure it renders an
	 * error view instead.
	 */
	@RequestMapping(value="/downloadLookupListContents.action",method={RequestMethod.GET,RequestMethod.POST})
	public String downloadLookupListContents ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException  {
   		if ( log.isDebugEnabled() )
   			log.info( "Entering downloadContentFile: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.downloadLookupListContents");

		String inds;
		try {
			// inds is URL-decoded as UTF-8; a decoding failure ends the request with an
			// ApplicationException.
			inds = URLDecoder.decode( req.getParameter( "inds" ), "UTF-8" );
		} catch ( UnsupportedEncodingException ex ) {
			String msg = resourceBundleUtil.getString( "rules.lookupLists.cannot.decode.txt" );
			log.error( msg + StringUtils.getPartialStackTrace( ex, 999 ) );
			throw new ApplicationException( new ResourceEntry("rules.lookupLists.cannot.decode.txt"), ex );
		}

		try {
			String fileType = req.getParameter("fileType");
			// The service writes the file straight into the response, so no view name is returned
			// on success.
			_lookupListService.downloadLookupListContent( inds, fileType, res );

			return null;
		} catch (ServiceException ex) {
			req.setAttribute( "errorMessage", ex.getMessage() );
	    	req.setAttribute( "confirmationMessage", resourceBundleUtil.getString
                ("rules.lookupLists.unable.to.download.fmt.txt", new String[]{ inds }, req.getLocale()) );
		    req.setAttribute( "isTenantInstall", _multiOrgService.getIsTenantInstall() );
			return "lookupListDownloadError";
		}
	}

	/**
	 * Only checks the privilege and forwards to the file-type chooser page.
	 */
	@RequestMapping("/downloadLookupListPopup.action")
  	public String downloadLookupListPopup ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {
		if ( log.isDebugEnabled() )
			log.info( "Entering downloadLookupListPopup: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.downloadLookupListPopup");

		return "forward:/rules/lookupListFileTypePopup.jsp";
   	}

	/**
	 * Activates the selected inactive lists, or, when the first one is RULEONLY, opens its create
	 * form instead so a file and columns can still be chosen.
	 */
	@RequestMapping("/activateLookupList.action")
	@CSRFProtect
  public String activateLookupList(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
    if (this.log.isDebugEnabled()) {
      this.log.info("Entering activateLookupList: " + StringUtils.toString(req.getParameterMap()));
    }
    this._rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.activateLookupList");

    getContentOrList(req.getParameter("contentOrList"));

    String lookupListIds = req.getParameter("idList");
    String lookupListNames = req.getParameter("nameList");
	String lookupListUpNbrs = req.getParameter("nbrList");

    // An empty id list is refused outright, since every later step indexes the ids array.
    if (StringUtil.isEmptyIgnoreSpace(lookupListIds)) {
      throw new ApplicationException(new ResourceEntry("rules.lookupLists.unexpected.ids.contents.empty.txt"));
    }

    // idList, nameList and nbrList are parallel comma-separated lists: position i of each
    // describes the same list, so "3,5", "a,b", "2,7" means list 3 named a at update number 2, and
    // so on.
    String[] ids = lookupListIds.split(",");
    String[] names = (lookupListNames + " ").split(",");
	String[] nbrs = lookupListUpNbrs.split(",");
	String confirmationMessage = "rules.lookupLists.activated.fmt.txt";
    String msgParams = StringUtils.toString(names);

    try {
      // Only the first id decides which branch runs; the other ids are used only when that first
      // list is not RULEONLY.
      LookupList l = this._lookupListService.getLookupList(Integer.parseInt(ids[0]));
      // For a RULEONLY list nothing is activated: the create form is filled with the stored name,
      // description, id, update number and file, plus the file choices, and the method returns
      // early.
      if (l.getType().equals(LookupList.LookupListType.RULEONLY)){
    	  req.setAttribute("listType", l.getType().toString());
		  List fileList = _lookupListService.getLookupListContentsFileList();
		  req.setAttribute("fileList", fileList);
		  req.setAttribute("badFileMap", _lookupListService.getBadLookupListFileNameMap(fileList));
		  req.setAttribute("registeredFileMap", _lookupListService.getRegisteredLookupListFileNameMap());
		  req.setAttribute("name", l.getName());
		  req.setAttribute("desc", l.getDesc());
		  req.setAttribute("listId", l.getId());
		  req.setAttribute("listType", l.getType());
		  req.setAttribute("lookupListUpNbr", l.getLstupdtNbr());
		  if (StringUtils.isEmpty(l.getInds())) {
		      req.setAttribute("inds", "");
		      return "lookupListCreateLayout";
    	  }
		  else {
    		   req.setAttribute("inds", l.getInds());
    		   return "lookupListCreateLayout";
    	  }
      }else{
  	      // Each list is activated with its own update number, so a list changed by someone else
  	      // since the page was drawn raises OptimisticLockException, which stops the loop at that
  	      // list.
  	      for (int ii = 0; ii < ids.length; ii++) {
  	        LookupList lookupList = new LookupListImpl();
  	        lookupList.setId(Integer.parseInt(ids[ii]));
			// The acting user is recorded as create user on each activated list.
			lookupList.setLstupdtNbr(Integer.parseInt(nbrs[ii]));
			lookupList.setCreateUser(this._authManager.getUsername());
  	        lookupList.setName(names[ii]);
  	        this._lookupListService.activateLookuplist(lookupList);
  	      }
      }
    } catch (OptimisticLockException olx) {
      req.setAttribute("errorMessage", resourceBundleUtil.getString("rules.lookupLists.other.process.activate.name.fmt.txt",
          new String[] { olx.getMessage() }, req.getLocale()));
    }

      // The confirmation key and names are set whether or not an error message was set above; the
      // view receives both.
      req.setAttribute("confirmationMessage", confirmationMessage);
      if (msgParams != null) {
        req.setAttribute("confirmationMsgParams", msgParams);
      }
      BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
      boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
      boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
      // Inactive lists are reloaded because the page returns to the inactive ("content") view,
      // which is forced below.
      Collection listsInfo = this._lookupListService.getLookupLists(null, null, LookupList.LookupListQueryType.INACTIVE, false, isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);

      WebUtil.setParametersAsAttributes(req, new String[] {"method", "contentOrList"});
      req.setAttribute("isTenantInstall", Boolean.valueOf(this._multiOrgService.getIsTenantInstall()));
      req.setAttribute("isUsingWildBu", Boolean.valueOf(isUsingWildBu));
      req.setAttribute("includeRefreshDateTime", includeRefreshDateTime);
      req.setAttribute("lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
      req.setAttribute("listsInfo", listsInfo);
      req.setAttribute("contentOrList", "content");

    return "lookupListsDetailLayout";
  }



    /**
     * Opens the create form; a RULEONLY type gets file choices and a freshly created inactive
     * definition, any other type gets the segment and field picker.
     */
    @RequestMapping("/newLookupList.action")
    public String newLookupList ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {
    	if ( log.isDebugEnabled() )
    		log.info( "Entering newLookupList: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.newLookupList");

		List fileList = _lookupListService.getLookupListContentsFileList();

        WebUtil.setParametersAsAttributes( req, new String[] { "method" } );

        String typeStr = req.getParameter( "listType" );
        // listType must exactly match a LookupListType constant name; a missing or unknown value
        // makes valueOf throw and ends the request.
        LookupList.LookupListType type = LookupList.LookupListType.valueOf(typeStr);
        req.setAttribute("listType", type.toString());

	    // The file list fetched above is only handed to the page in this branch.
	    if ( type == LookupList.LookupListType.RULEONLY ) {
	  		req.setAttribute("fileList", fileList);
	  		req.setAttribute("badFileMap", _lookupListService.getBadLookupListFileNameMap(fileList));
	  		req.setAttribute("registeredFileMap", _lookupListService.getRegisteredLookupListFileNameMap());
	  		// A RULEONLY list is stored as an inactive definition before the form is shown, so the
	  		// form already carries its id, name and update number for the later update or
	  		// activation.
	  		LookupList l = _lookupListService.createInactiveLookupListDefinition();
	  		req.setAttribute("name", l.getName());
	  		req.setAttribute("listId", l.getId());
			req.setAttribute("lookupListUpNbr", l.getLstupdtNbr());

        } else {
	        // Analyst lists are built from dictionary fields, so the page gets the segment map
	        // from getSegmentList instead of files.
	        req.setAttribute("segments", getSegmentList());
        }
        req.setAttribute( "contentOrList", getContentOrList(req.getParameter("contentOrList")) );

        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
        
        return "lookupListCreateLayout";
    }

	/**
	 * Uploads a file for a list being built, records it as that list's file and redirects to its
	 * contents page, or redisplays the contents page with an error.
	 */
	@RequestMapping(value="/uploadNewLookupListContentsFile.action",method=RequestMethod.POST)
	@CSRFProtect
	public ModelAndView uploadNewLookupListContentsFile ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {
    	// The CSRF check runs before logging or the privilege check; anything it throws is passed
    	// on unchanged through rethrow.
    	try {
    		CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod( req, res );
    	} catch ( Throwable t ) {
    		throw rethrow( t );
    	}

		String inds = null;
		String listType = null;
		// info starts as an empty object so the warning check further down still has something to
		// read after a failed upload.
		UploadedFileInfo info = new UploadedFileInfo();

    	if ( log.isDebugEnabled() )
    		log.info( "Entering uploadNewLookupListContentsFile: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.uploadNewLookupListContentsFile");

		try {
			// The service reads the upload from the request itself; each failure kind below sets
			// errorMessage, which later decides between redirect and error view.
			info = _lookupListService.loadLookupListContents( req );
			inds = info.getInds();
		} catch ( DuplicateLookupListInputDatasetException idx ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.file.already.registered.fmt.txt",
		    	new String[] { idx.getDuplicate().getInds(), idx.getDuplicate().getName() }, req.getLocale() ) );
		} catch ( LookupListFieldListTooLongException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cols.too.long.fmt.txt",
							new String[]{ex.getFilename()}, req.getLocale()));
			// Only the too-long field list case keeps the file name, so the error confirmation can
			// name it; other failures leave inds null.
			inds = ex.getFilename();
		} catch ( BadLookupListContentsFileNameException bfx )  {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( getBadLookupListContentsFileNameMessage( bfx ), req.getLocales() ) );
		} catch ( LookupListUploadFailedException ufx ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.upload.failed.fmt.txt", new String[]{ufx.getInds(), ufx.getMessage()}, req.getLocale() ) );
			req.setAttribute( "errorDetails", ufx.getLogMessages().split("\r?\n") );
		}catch ( LookupListCharsetEncodingException cex ) {
			req.setAttribute( "errorMessage", cex.getMessage() );
			req.setAttribute( "errorMessageList", cex.getMessages() );
            req.setAttribute( "prefix", resourceBundleUtil.getString("rules.ruleAction.ruleService.followingCharactersNotSupported.fmt.txt", 
            		new String[] { cex.getInds(), cex.getEncoding() }, req.getLocale() ) );
        } catch ( ServiceException sx ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cannot.upload.fmt.txt", new String[]{sx.getLocalizedMessage(req.getLocales())} ) );
       	}

		WebUtil.setParametersAsAttributes( req, new String[] { "method" } );

	    listType = req.getParameter( "listType" );

	    req.setAttribute( "contentOrList", getContentOrList(req.getParameter("contentOrList")) );

	    req.setAttribute( "listType", listType );

	    req.setAttribute( "isTenantInstall", _multiOrgService.getIsTenantInstall() );

	    ModelAndView mav = null;
	    // Success is judged only by the absence of an errorMessage attribute.
	    if ( req.getAttribute( "errorMessage") == null ) {
	    	// On success the browser is redirected to showLookupListContents with inds and
	    	// listType as parameters, so a reload of the result page does not repeat the upload.
	    	mav = new ModelAndView("redirect:/showLookupListContents.action");
			mav.addObject( "inds", inds );
			mav.addObject( "listType", listType );
			if (info.getInvalidCharMessages() != null && !info.getInvalidCharMessages().isEmpty()) {
				mav.addObject( "warningMessageList", info.getInvalidCharMessages() );
			}

			// listId must be present and numeric here; the stored list is reloaded to learn its
			// previous file and whether it owns it.
			LookupList l = _lookupListService.getLookupList(Integer.valueOf(req.getParameter("listId")));
			String oldInds = l.getInds();
			boolean deleteFile = l.getDeleteFile();
			l.setInds(inds);
			// The new file is marked for deletion with the list, and it is saved before the old
			// file is removed, so a failed save leaves the old file in place.
			l.setDeleteFile(true);
			_lookupListService.saveLookupListInds(l);

			// The old file is deleted only if the list owned it, it exists and it differs from the
			// new one; for example, old "a.csv" and new "a.csv" keeps the file.
			if(deleteFile && !StringUtils.isEmpty(oldInds) && !oldInds.equals(inds)) {
				try {
					_lookupListService.deleteLookupListContentsFile(oldInds);
				} catch ( LookupListUploadFailedException e ) {
					// don't really care what it is
				}
			}

	    } else {
	    	// The error path renders the contents layout directly; confirmationMsgParams is the
	    	// file name, or null when none was known.
	    	req.setAttribute("confirmationMessage", "rules.lookupLists.unable.to.upload.fmt.txt");
	    	req.setAttribute("confirmationMsgParams", inds);

	    	req.setAttribute( "doDecrement", true );
	    	mav = new ModelAndView( "lookupListContentsLayout" );
	    }
	    return( mav );
	}

	/**
	 * Replaces the contents file of an existing list, then returns to the overview with a success
	 * or failure confirmation.
	 */
	@RequestMapping(value="/uploadExistingLookupListContentsFile.action",method=RequestMethod.POST)
	@CSRFProtect
	public String uploadExistingLookupListContentsFile ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {
    	try {
    		CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod( req, res );
    	} catch ( Throwable t ) {
    		throw rethrow( t );
    	}

    	if ( log.isDebugEnabled() )
    		log.info( "Entering uploadExistingLookupListContentsFile: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.uploadExistingLookupListContentsFile");

		Integer id = null;
		UploadedFileInfo info = new UploadedFileInfo();
		String uploadFilename="";
		String lookupListIdStr = req.getParameter( "lookupListId" );
		Integer lookupListId;
		// A missing or non-numeric lookupListId becomes a ServiceException quoting the raw value.
		try {
			lookupListId  = Integer.valueOf(lookupListIdStr);
		} catch (Throwable th) {
			String msg = "Invalid lookup list ID: " + lookupListIdStr;
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.invalidLookupListId.fmt.txt", new String[]{lookupListIdStr}), th);
		}
		LookupList listInfo;
		// A service failure or a null result while loading the list is treated as a concurrent
		// deletion and thrown out as OptimisticLockException, which is not caught in this method.
		try {
			listInfo = _lookupListService.getLookupList( lookupListId );
		} catch (ServiceException e) {
			// Did we just get deleted?
			throw new OptimisticLockException();
		}

		// Null result, same handling as the failed lookup above.
		if ( listInfo == null ) {
			// Did we just get deleted?
			throw new OptimisticLockException();
		}

		try {
			// uploadFilename is taken from whichever source knows the file: the upload info on
			// success, or the exception on a mismatch, failed upload or charset error.
			info = _lookupListService.loadExistingLookupListContents( req, listInfo );
			uploadFilename = info.getInPath();
		} catch ( LookupListMismatchException ex ) {
			req.setAttribute( "errorMessage", ex.getLocalizedMessage(req.getLocale()) );
			// On a mismatch the found file name is kept so the confirmation can name it.
			uploadFilename = ex.getFoundFilename();
		} catch ( LookupListFieldListTooLongException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cols.too.long.fmt.txt",
							new String[]{ex.getFilename()}, req.getLocale()));
		} catch ( BadLookupListContentsFileNameException bfx )  {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( getBadLookupListContentsFileNameMessage( bfx ), req.getLocales() ) );
		} catch ( LookupListUploadFailedException ufx ) {
			req.setAttribute( "errorMessage", ufx.getLogMessages() );
			uploadFilename = ufx.getInds();
        } catch ( ServiceException sx ) {
        	String msg = resourceBundleUtil.getString ( "rules.lookupLists.cannot.upload.fmt.txt", new Object[] {sx} );
        	log.error( msg + StringUtils.getPartialStackTrace( sx, 999 ) );
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cannot.upload.fmt.txt",
			    new String[] { sx.getLocalizedMessage(req.getLocales()) }, req.getLocale() ) );
		} catch ( DuplicateLookupListInputDatasetException idx ) {
			req.setAttribute( "errorMessage", idx.getLocalizedMessage() );
		} catch ( LookupListCharsetEncodingException cex ) {
			req.setAttribute( "errorMessage", cex.getMessage() );
			req.setAttribute( "errorMessageList", cex.getMessages() );
            uploadFilename = cex.getInds();

            // The charset case sets its own confirmation, which the defaults below leave untouched
            // because they apply only when none is set.
            req.setAttribute("confirmationMessage", "rules.ruleAction.ruleService.followingCharactersNotSupported.fmt.txt");
            req.setAttribute("confirmationMsgParams", cex.getInds() + '\u001f' + cex.getEncoding());
		}

        // The query type follows contentOrList: "list" shows active lists, everything else
        // inactive ones.
        String contentOrList = getContentOrList(req.getParameter("contentOrList"));
        LookupList.LookupListQueryType queryType = contentOrList.equals("list") ? LookupList.LookupListQueryType.ACTIVE : LookupList.LookupListQueryType.INACTIVE;

	    WebUtil.setParametersAsAttributes( req, new String[] { "method", "contentOrList" } );
	    req.setAttribute( "contentOrList", getContentOrList(contentOrList) );

	    req.setAttribute( "isTenantInstall", _multiOrgService.getIsTenantInstall() );

	    // Confirmation defaults: uploaded when there is no error, otherwise unable-to-upload
	    // unless a more specific one was already chosen.
	    if ( req.getAttribute( "errorMessage") == null ) {
	    	req.setAttribute("confirmationMessage", "rules.lookupLists.uploaded.fmt.txt");
	    } else if ( req.getAttribute("confirmationMessage") == null ) {
	    	req.setAttribute("confirmationMessage", "rules.lookupLists.unable.to.upload.fmt.txt");
	    }

	    // A parameter set earlier, such as the charset pair, is kept; otherwise the file name is
	    // used, which is "" if nothing reported one.
	    if ( req.getAttribute( "confirmationMsgParams" ) == null ) {
	    	req.setAttribute("confirmationMsgParams", uploadFilename );
	    }

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		req.setAttribute( "isUsingWildBu", isUsingWildBu );

		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService
				.getProperty("webapp_lookup_list_loader_script_ose"));
		req.setAttribute( "includeRefreshDateTime", includeRefreshDateTime );
		List listsInfo = _lookupListService.getLookupLists( null, null, queryType, false,
				isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);

		// Warnings come from info, which is still the fresh instance created above if loading
		// failed.
		if (info.getInvalidCharMessages() != null && !info.getInvalidCharMessages().isEmpty()) {
			req.setAttribute( "warningMessageList", info.getInvalidCharMessages() );
		}

		req.setAttribute( "lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
		req.setAttribute( "listsInfo", listsInfo );
	    return "lookupListsDetailLayout";
	}


	/**
	 * Only checks the privilege and forwards to the upload page.
	 */
	@RequestMapping("/uploadLookupListPopup.action")
	public String uploadLookupListPopup (HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {

		if ( log.isDebugEnabled() )
			log.info( "Entering uploadLookupListPopup: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.uploadLookupListPopup");

		return "forward:/rules/lookupListUploadPopup.jsp";
	}

   	/**
   	 * Copies every attribute name and value present at call time into a new map; attributes set
   	 * later are not reflected in it.
   	 */
   	private Map getRequestAttributeMap(HttpServletRequest req) {
   		Map attribMap = new HashMap();
   		Enumeration names = req.getAttributeNames();
   		while (names.hasMoreElements()) {
   			String name = (String)names.nextElement();
   			attribMap.put(name, req.getAttribute(name));
   		}

   		return attribMap;
   	}

	/**
	 * Deletes or deactivates each listed id, collecting the names that succeed, then returns to
	 * the overview matching contentOrList.
	 */
	@RequestMapping(value="/deleteLookupLists.action",method={RequestMethod.GET,RequestMethod.POST})
	@CSRFProtect
	public String deleteLookupLists ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {

   		try {
   			CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod( req, res );
   		} catch ( Throwable t ) {
   			throw rethrow( t );
   		}

		if ( log.isDebugEnabled() )
   			log.info( "Entering deleteLookupLists: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.deleteLookupLists");

	    // Only the exact value "delete" deletes; any other value, including a missing one,
	    // deactivates.
	    String deleteOrInactivate = req.getParameter( "deleteOrInactivate" );
		String contentOrList = getContentOrList(req.getParameter("contentOrList"));
		String lookupListIds = req.getParameter("idList");
    	if ( StringUtil.isEmptyIgnoreSpace( lookupListIds ) )
    		throw new ApplicationException( new ResourceEntry("rules.lookupLists.unexpected.ids.contents.empty.txt") );
    	String [] ids = lookupListIds.split(",");

		String confirmationMessage = "rules.lookupLists.error.during.deactivate.txt";
		// The confirmation starts as an error message and is replaced below only when the outcome
		// allows it.
		boolean delete = ("delete".equals(deleteOrInactivate));
		if (delete) {
			confirmationMessage = "rules.lookupLists.error.during.delete.txt";
		}

		String msgParams = null;

		_authManager.getUsername();
		_authManager.getWorkingBusinessUnitItem().getRootMultiOrgId();

		// Names of lists handled without an exception, used both to decide full success and as the
		// message parameters.
		List<String> processed = new ArrayList<>();
   		// Each id is handled in its own try, so one failure does not stop the rest; a later
   		// failure replaces an earlier errorMessage.
   		for (int ii = 0; ii < ids.length; ii++) {
   			try {
	    		Integer lookupListId = Integer.parseInt(ids[ii]);
   				LookupList lookupList = _lookupListService.getLookupList(lookupListId);

	    		if ( delete )
   					_lookupListService.deleteLookupList(lookupList);

	    		else {
   					_lookupListService.deactivateLookuplist(lookupList);
   				}
	    		// The name is recorded only after the delete or deactivate returned normally.
	    		processed.add(lookupList.getName());

	    	} catch ( LookupListInUseException llu ) {
        	// A list still used by a rule cannot be removed; the exception message is placed into
        	// the localized text.
        	req.setAttribute( "errorMessage", resourceBundleUtil.getString ( "rules.lookupLists.no.deleted.in.rule.fmt.txt",
   				new String[] { llu.getMessage() }, req.getLocale() ) );
			} catch ( LookupListIndsDeployedException ex ) {
				String msg = resourceBundleUtil.getString( "rules.lookupLists.no.deleted.in.deployed.code.fmt.txt",
						new String[]{ex.getListName(), ex.getBaseRuleId().toString() + "." + ex.getRuleVersion().toString()}, req.getLocale());
				req.setAttribute("errorMessage", msg);
    		} catch ( OptimisticLockException olx ) {
    			// someone has deleted this lookup list
		    	req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.other.process.deleted.name.fmt.txt",
    				new String[] { olx.getMessage() }, req.getLocale() ) );
   			} catch ( LookupListUploadFailedException ufx ) {
   				req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.upload.failed.fmt.txt",
    				new String[] { ufx.getInds(), ufx.getMessage() }, req.getLocale() ) );
    			req.setAttribute( "errorDetails", ufx.getLogMessages().split("\r?\n") );
   			} catch ( ServiceException sx ) {
   				// someone has deleted this lookup list
		    	req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.other.process.deleted.txt" ) );
    		}
    	}

    	// Success text is used only when every id succeeded; the key includes contentOrList, so
    	// "content" gives "rules.lookupLists.content.deleted.fmt.txt".
    	if (processed.size() == ids.length) {
    		confirmationMessage = "rules.lookupLists." + contentOrList + ".deleted.fmt.txt";
    		msgParams           = StringUtils.toString(processed);
    	}
    	// For deactivation without any error message the deactivated key replaces the one above,
    	// while the names set above stay as parameters.
    	if (!delete && StringUtil.isEmptyIgnoreSpace((String)req.getAttribute( "errorMessage"))) {
    		confirmationMessage = "rules.lookupLists.deactivated.fmt.txt";
    	}

    	req.setAttribute("confirmationMessage", confirmationMessage);
    	if (msgParams != null) {
	    	req.setAttribute("confirmationMsgParams", msgParams);
    	}

	    req.setAttribute( "isTenantInstall", _multiOrgService.getIsTenantInstall() );

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		req.setAttribute( "isUsingWildBu", isUsingWildBu );

		Collection listsInfo = null;
		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
		// After the change the overview matches the page the user came from: active lists for
		// "list", inactive ones otherwise.
		if ( "list".equals(contentOrList) ) {
			listsInfo = _lookupListService.getLookupLists( null, null, LookupList.LookupListQueryType.ACTIVE, false,
				isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
		} else {
			listsInfo = _lookupListService.getLookupLists( null, null, LookupList.LookupListQueryType.INACTIVE, false,
				isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
		}
		req.setAttribute( "includeRefreshDateTime", includeRefreshDateTime );

		req.setAttribute( "lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
		req.setAttribute( "listsInfo", listsInfo );

	    WebUtil.setParametersAsAttributes( req, new String[] { "method", "contentOrList" } );
	    req.setAttribute( "contentOrList", contentOrList );

	    return "lookupListsDetailLayout";
	}

   	@RequestMapping("/deactivateLookupListsPopup.action")
   	public String deactivateLookupListsPopup ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {
   		if ( log.isDebugEnabled() )
   			log.info( "Entering deactivateLookupListsPopup: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.deactivateLookupListsPopup");

   		return "forward:/rules/lookupListDeActivatePopup.jsp";
   	}

	/**
	 * Creates a list definition from the form: RULEONLY lists from a chosen file and columns,
	 * analyst lists from key fields plus a timestamp column.
	 */
	@RequestMapping(value="/createLookupList.action",method=RequestMethod.POST)
	@CSRFProtect
	public String createLookupList ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {

   		try {
   			CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod( req, res );
   		} catch ( Throwable t ) {
   			throw rethrow( t );
   		}

		if ( log.isDebugEnabled() )
    		log.info( "Entering createLookupList: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.createLookupList");

		LookupList listInfo = new LookupListImpl();
		String columns = null;
		String desc = null;
		String name = req.getParameter( "name" );
		String inds = "unknown";
		String expirationDaysStr = null;
		String analystKeyColumn = null;
		LookupList.LookupListType type = null;
		String additionalKeyColumns = null;
		try {
			// Names are URL-decoded and lowercased, so "Card_BINs" is stored as "card_bins".
			if ( name != null )
				name = URLDecoder.decode( name, "UTF-8" ).toLowerCase();
			listInfo.setName( name );

			desc = req.getParameter( "desc" );
			if ( desc != null )
				desc = URLDecoder.decode( desc, "UTF-8" );
			listInfo.setDesc( desc );

			// listType must name a LookupListType constant exactly; valueOf throws otherwise and
			// the request ends, since that exception is not caught below.
			String typeStr = req.getParameter("listType");
			type = LookupList.LookupListType.valueOf(typeStr);
			listInfo.setType(type);
			// Expiration defaults to 0 days and is overridden only for analyst lists that send
			// analystExpireDays.
			listInfo.setExpirationDays(0);



            if (type == LookupList.LookupListType.RULEONLY) {
            	// Rule-only lookup lists have a "physical" file.
	            inds = req.getParameter("inds");
	            if ( inds != null )
	                inds = URLDecoder.decode( inds, "UTF-8" );
				listInfo.setInds(inds );
	            columns = URLDecoder.decode( req.getParameter("columns"), "UTF-8" );
		        listInfo.setTypedColumns(columns);

            } else {
				// Analyst lists have no file; the columns are the selected key fields
				// followed by a timestamp column.
				List fieldList = new ArrayList();

				// Ids of the key fields in column order: analystKeyColumn first, then
				// additionalKeys in the order given.
				List ids = new ArrayList();
				analystKeyColumn = req.getParameter("analystKeyColumn");
				// analystKeyColumn is required and must be numeric.
				ids.add(Integer.valueOf(analystKeyColumn));
				expirationDaysStr = req.getParameter("analystExpireDays");
				if (expirationDaysStr!=null) {
					Integer expirationDays = Integer.valueOf(expirationDaysStr);
					listInfo.setExpirationDays(expirationDays);
				}
				additionalKeyColumns = req.getParameter("additionalKeys");
				if (additionalKeyColumns!=null) {
					additionalKeyColumns = URLDecoder.decode( additionalKeyColumns, "UTF-8" );

					// additionalKeys is a decoded comma-separated id list, for example "12,40"
					// adds fields 12 and 40 after the main key.
					String [] keys = additionalKeyColumns.split(",");
					for (int i = 0; i < keys.length; i++){
						ids.add(Integer.valueOf(keys[i]));
					}
				}

				// Field definitions come back as maps; they are indexed by fieldId below so
				// columns can follow the order of ids rather than the order of the result.
				List fields = _rulesService.getFieldDefinitionById(ids);

				// A repeated id maps to the same definition and so yields the same column twice.
				Map fieldInfo = new HashMap();
				for (int ii = 0; ii < fields.size(); ii++) {
					Map f = (Map)fields.get(ii);
					Integer fieldId = (Integer)f.get("fieldId");
					fieldInfo.put(fieldId, f);
				}

				// Every id must have a definition; a missing one leaves f null and the lookup of
				// its name fails.
				for (int ii = 0; ii < ids.size(); ii++) {
					LookupListColumn c = new LookupListColumn();
					Integer fieldId = (Integer)ids.get(ii);
					Map f = (Map)fieldInfo.get(fieldId);
					String fieldName = (String)f.get("fieldName");
					String variableType = (String)f.get("variableType");
					// Character fields keep their defined length as byte size; every other type
					// becomes an 8-byte numeric column.
					if (variableType.startsWith("Character")) {
						Integer length = (Integer)f.get("fieldLength");
						c.setByteSize(length);
						c.setDataType(LookupListColumn.LookupListColumnDataType.CHARACTER);
					} else {
						c.setByteSize(Integer.valueOf(8));
						c.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
					}
					c.setFieldId(fieldId);
					c.setName(fieldName);
					c.setUsage( LookupListColumn.LookupListColumnUsage.KEY );
					fieldList.add(c);
				}
				// Each analyst list ends with a 20-byte numeric data column named timestamp, using
				// E8601DZ for informat, format and display format.
				LookupListColumn c = new LookupListColumn();
				c.setName("timestamp");
				c.setByteSize(20);
				c.setDataType(LookupListColumn.LookupListColumnDataType.NUMERIC);
				c.setUsage( LookupListColumn.LookupListColumnUsage.DATA );
				c.setSasInformat("E8601DZ");
				c.setSasFormat("E8601DZ");
				c.setSasDisplayFormat("E8601DZ");
				fieldList.add(c);
				// The file name is a placeholder until the id is known after creation.
				listInfo.setInds("unknown.sor");
				listInfo.setColumns(fieldList);
            }

            WebUtil.setParametersAsAttributes( req, new String[] { "method", "contentOrList" } );
            req.setAttribute( "contentOrList", getContentOrList(req.getParameter("contentOrList")) );

            // New lists from this form are stored active straight away.
            listInfo.setState( LookupList.LookupListState.ACTIVE );

			// The service assigns the id during creation; the analyst branch below relies on it.
			_lookupListService.createLookupListDefinition(listInfo);

			// Analyst files are named from the id, for example id 17 gives "17.sor", which is the
			// form showLookupListContents parses back into an id, and the definition is then
			// stored again with that name.
			if (type == LookupList.LookupListType.ANALYST) {
				listInfo.setInds(listInfo.getId()+".sor");
				_lookupListService.updateLookupListDefinition(listInfo);
			}


		} catch ( UnsupportedEncodingException ex ) {
        	// UTF-8 is a charset every Java platform must support, so this branch is not expected
        	// in practice.
        	String msg = resourceBundleUtil.getString( "rules.lookupLists.cannot.decode.txt" );
	    	log.error( msg + StringUtils.getPartialStackTrace( ex, 999 ) );
			throw new ApplicationException( new ResourceEntry("rules.lookupLists.cannot.decode.txt"), ex );
		} catch ( LookupListDefinitionException dx ) {
			req.setAttribute( "errorMessage", dx.getLocalizedMessage(req.getLocales()) );
		} catch ( DuplicateLookupListNameException dlx ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.already.registered.fmt.txt",
		    	new String[] { dlx.getMessage() }, req.getLocales() ) );
		} catch ( BadLookupListNameException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.bad.name.fmt.txt",
		    	new String[] { ex.getMessage() }, req.getLocales() ) );
			// The rejected name is cleared so the form does not show it again.
			name = "";
		} catch ( OptimisticLockException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cols.diff.fmt.txt",
		    	new String[] { inds, name }, req.getLocales() ) );
		} catch ( LookupListFieldListTooLongException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cols.too.long.fmt.txt",
							new String[]{ex.getFilename()}, req.getLocales()));
		} catch ( LookupListDescTooLongException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.desc.too.long.fmt.txt",
							new String[]{name}, req.getLocales()));
		} catch ( DuplicateLookupListInputDatasetException idx ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.file.already.registered.fmt.txt",
		    	new String[] { inds, idx.getLocalizedMessage() }, req.getLocales() ) );
		} catch ( BadLookupListContentsFieldNameException bfx )  {
			req.setAttribute( "errorMessage", bfx.getLocalizedMessage(req.getLocale())  );
		} catch ( BadLookupListContentsFileNameException bfx )  {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString ( getBadLookupListContentsFileNameMessage( bfx ), req.getLocales() ) );
        } catch ( ServiceException sx ) {
        	ResourceEntry entry = new ResourceEntry(
        		"rules.lookupLists.cannot.create.fmt.txt",
        		new String[] { name, sx.getMessage() } );
        	log.error( resourceBundleUtil.getString( entry ) + StringUtils.getPartialStackTrace( sx, 999 ) );
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( entry, req.getLocales() ) );
			req.setAttribute( "errorDetails", StringUtils.getPartialStackTrace( sx, 999 ).split("\r\n") );
		}

		// Success shows the overview; any error switches to the create form below.
		String view = "lookupListsDetailLayout";

		req.setAttribute( "isTenantInstall", _multiOrgService.getIsTenantInstall() );

		// On error the form is refilled with the submitted values so the user can correct them.
		if ( !StringUtil.isEmptyIgnoreSpace( (String)req.getAttribute( "errorMessage") ) ) {
			req.setAttribute( "confirmationMessage", "rules.lookupLists.cannot.register.list.txt" );
			req.setAttribute( "name", name );
			req.setAttribute( "desc", desc );
			req.setAttribute( "columns", columns );
			// type is set here, because an unknown listType would have ended the request before
			// any of the handled exceptions.
			req.setAttribute( "listType", type.toString());
			req.setAttribute( "analystExpireDays", expirationDaysStr );
			req.setAttribute( "analystKeyColumn", analystKeyColumn );


			req.setAttribute( "additionalKeys", additionalKeyColumns );


			if (type == LookupList.LookupListType.RULEONLY) {
				List fileList = _lookupListService.getLookupListContentsFileList();
				req.setAttribute("fileList", fileList);
				req.setAttribute("badFileMap", _lookupListService.getBadLookupListFileNameMap(fileList));
				req.setAttribute("registeredFileMap", _lookupListService.getRegisteredLookupListFileNameMap());
			} else {
				req.setAttribute("segments", getSegmentList());
			}
			view = "lookupListCreateLayout";
		} else {

			if (type == LookupList.LookupListType.RULEONLY) {
				req.setAttribute( "confirmationMessage", "rules.lookupLists.defined.rule.fmt.txt" );

				req.setAttribute( "confirmationMsgParams", name + '\u001f' + inds );
			} else {
				req.setAttribute( "confirmationMessage", "rules.lookupLists.defined.analyst.fmt.txt" );
				req.setAttribute( "confirmationMsgParams", name );
			}

			BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			req.setAttribute( "isUsingWildBu", isUsingWildBu );
			boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
			Collection listsInfo = _lookupListService.getLookupLists( null, null, LookupList.LookupListQueryType.ACTIVE, false, isUsingWildBu ? null : businessUnit.getBuId(),
					includeRefreshDateTime);
			req.setAttribute( "includeRefreshDateTime", includeRefreshDateTime );
			req.setAttribute( "lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
			req.setAttribute( "listsInfo", listsInfo );
		}

	    return view;
	}

	/**
	 * Saves edits to a list definition, optionally swapping its file and activating it, then shows
	 * the overview or the edit form again.
	 */
	@RequestMapping(value="/updateLookupListDefinition.action",method=RequestMethod.POST)
	@CSRFProtect
	public String updateLookupListDefinition ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {

   		try {
   			CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod( req, res );
   		} catch ( Throwable t ) {
   			throw rethrow( t );
   		}

		if ( log.isDebugEnabled() )
    		log.info( "Entering updateLookupListDefinition: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.updateLookupListDefinition");

		// The name is taken as sent, without URL decoding, unlike description and inds.
		String name = req.getParameter( "name" );
		String desc = "";
		String inds = "unknown";
		LookupList listInfo = new LookupListImpl();
		LookupList listInfoFull = new LookupListImpl();

        boolean listDeleted = false;

    	try {
    		if ( req.getParameter( "desc" ) != null )
    			desc = URLDecoder.decode( req.getParameter( "desc" ), "UTF-8" );
    		inds = req.getParameter( "inds" );

    		// An empty or missing inds is normalized to "", so comparisons with the stored file
    		// below never see null.
    		if (!StringUtils.isEmpty(inds)) {
	    		inds = URLDecoder.decode( req.getParameter("inds"), "UTF-8" );
	    	} else {
	    		inds = "";
	    	}
    		listInfo.setName( name );
    		listInfo.setInds( inds );
            listInfo.setDesc( desc );

            // lookupListId and lookupListUpNbr are required and numeric; the update number is what
            // lets the service notice a concurrent change.
            listInfo.setId( Integer.valueOf( req.getParameter( "lookupListId" ) ) );
            listInfo.setLstupdtNbr( Integer.valueOf( req.getParameter( "lookupListUpNbr" ) ) );

			String expireDays = req.getParameter( "analystExpireDays" );

			if ( expireDays!=null ) {
				listInfo.setExpirationDays(Integer.valueOf(expireDays));
			}

    		WebUtil.setParametersAsAttributes( req, new String[] { "method", "contentOrList" } );
    	    req.setAttribute( "contentOrList", getContentOrList(req.getParameter("contentOrList")) );

            // The stored definition supplies what the form does not edit and the old file for
            // comparison.
            listInfoFull = _lookupListService.getLookupList( listInfo.getId() );


			// state and type are not edited here, so keep the stored ones
            listInfo.setState(listInfoFull.getState());
            listInfo.setType(listInfoFull.getType());
            
    	    // deleteFile and oldInds are captured from the stored list before any save, since the
    	    // save may replace them.
    	    boolean deleteFile = listInfoFull.getDeleteFile();
    	    String oldInds = listInfoFull.getInds();

            // With columns sent, the list keeps the stored ownership flag; without them the stored
            // columns are reused.
            String cols     = req.getParameter("columns");
            if ( !StringUtils.isEmpty( cols ) ) {
                listInfo.setTypedColumns( URLDecoder.decode( req.getParameter("columns"), "UTF-8" ) );
                listInfo.setDeleteFile(listInfoFull.getDeleteFile());
            }
            else
                listInfo.setTypedColumns(listInfoFull.getTypedColumns());

            // If the inds has changed, keep the stored columns and don't mark the file for deletion
            if (inds != null && !inds.equals(oldInds)) {
                // Because inds is "" when not sent, clearing the file of a list that had one also
                // counts as a change here.
                listInfo.setTypedColumns(listInfoFull.getTypedColumns());
                listInfo.setDeleteFile(false);
            }

		    // A non-empty saveIndsFlag saves only the file reference; otherwise the whole
		    // definition is updated.
		    String saveIndsFlag = req.getParameter("saveIndsFlag");
		    if (StringUtils.isEmpty(saveIndsFlag)) {
    			_lookupListService.updateLookupListDefinition( listInfo );
		    } else {
		    	_lookupListService.saveLookupListInds( listInfo );
		    }
		    // The old file is deleted only after the save, only if the list owned it, and only
		    // when the file really changed to another non-empty name; deletion failures are
		    // printed and ignored.
		    if(deleteFile && !StringUtils.isEmpty(inds) && !StringUtils.isEmpty(oldInds) && !inds.equals(oldInds)) {
    			try {
    				_lookupListService.deleteLookupListContentsFile(oldInds);
    			} catch ( LookupListUploadFailedException e ) {
    				e.printStackTrace();
    			}
    		}

    	    // With any non-empty activateFlag the list is also activated in the same request.
    	    String activateFlag = req.getParameter("activateFlag");
    	    if ( !StringUtils.isEmpty( activateFlag )) {
    	    	// Activation is sent with the update number one above the one submitted, for
    	    	// example 4 becomes 5.
    	    	listInfo.setLstupdtNbr( listInfo.getLstupdtNbr() + 1 );
    	    	_lookupListService.activateLookuplist( listInfo );
    	    	req.setAttribute( "activatedFlag", true );
            }
    	} catch ( UnsupportedEncodingException ex ) {
    		req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cannot.decode.txt" ) );
    	} catch ( OptimisticLockException ex ) {
    		req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.other.process.deleted.txt" ) );
   		} catch ( LookupListDescTooLongException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.desc.too.long.txt" ) );
		} catch (  BadLookupListContentsFileNameException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( getBadLookupListContentsFileNameMessage( ex ), req.getLocales() ) );
		} catch (  DuplicateLookupListInputDatasetException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.file.already.registered.fmt.txt",
		    	new String[] { inds, ex.getLocalizedMessage() }, req.getLocales() ) );
		} catch ( BadLookupListNameException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.bad.name.fmt.txt",
		    	new String[] { ex.getMessage() }, req.getLocales() ) );
		} catch ( LookupListFieldListTooLongException ex ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.cols.too.long.fmt.txt",
							new String[]{ex.getFilename()}, req.getLocales()));
		} catch ( BadLookupListContentsFieldNameException bfx )  {
			req.setAttribute( "errorMessage", bfx.getLocalizedMessage(req.getLocale())  );
		} catch ( DuplicateLookupListNameException dlx ) {
			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.already.registered.fmt.txt",
		    	new String[] { dlx.getMessage() }, req.getLocales() ) );
   		} catch ( ServiceException e ) {
   			// Any other service failure is read as a concurrent deletion; listDeleted then sends
   			// the user to the overview rather than back to the form.
   			req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.other.process.deleted.txt", req.getLocales() ) );
   			listDeleted = true;
		}

		String view = "lookupListsDetailLayout";
		req.setAttribute( "isTenantInstall", _multiOrgService.getIsTenantInstall() );

		// For an inactive list the create-form attributes are filled, using the edited name and
		// description, in case the form is shown again.
		if (listInfoFull.getState().equals(LookupList.LookupListState.INACTIVE)){
			req.setAttribute("listType", listInfoFull.getType().toString());
	  		List fileList = _lookupListService.getLookupListContentsFileList();
	  		req.setAttribute("fileList", fileList);
	  		req.setAttribute("badFileMap", _lookupListService.getBadLookupListFileNameMap(fileList));
	  		req.setAttribute("registeredFileMap", _lookupListService.getRegisteredLookupListFileNameMap());
	  		req.setAttribute("name", listInfo.getName());
	  		req.setAttribute("desc", listInfo.getDesc());
	  		req.setAttribute("listId", listInfo.getId());
			req.setAttribute("lookupListUpNbr", listInfo.getLstupdtNbr());
		}

		// Errors other than deletion reopen the stored definition: in the detail view for an
		// active list, in the create form for an inactive one.
		if ( !StringUtil.isEmptyIgnoreSpace( (String)req.getAttribute( "errorMessage") ) && !listDeleted ) {
			req.setAttribute( "confirmationMessage", "rules.lookupLists.unable.update.txt" );
			req.setAttribute( "listInfo", listInfoFull );
			req.setAttribute("update", "1");
			if (listInfoFull.getState().equals(LookupList.LookupListState.ACTIVE)) {
				view = "lookupListDetailLayout";
			} else
				view = "lookupListCreateLayout";
		} else {
            // A deleted list gets the unable-to-update confirmation with no parameters; a saved
            // one is named.
            if (listDeleted) {
			req.setAttribute( "confirmationMessage", "rules.lookupLists.unable.update.txt" );
            }
            else {
            	req.setAttribute( "confirmationMessage", "rules.lookupLists.saved.fmt.txt" );
				req.setAttribute( "confirmationMsgParams", name );
    		}

			BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			req.setAttribute( "isUsingWildBu", isUsingWildBu );
			boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
			Collection listsInfo = _lookupListService.getLookupLists( null, null, LookupList.LookupListQueryType.ACTIVE, false,
					isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime);
			req.setAttribute( "includeRefreshDateTime", includeRefreshDateTime );
		    req.setAttribute( "lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
			req.setAttribute( "listsInfo", listsInfo );

			req.setAttribute( "contentOrList", "list" );
		}
   		return view;
   	}

   	/**
   	 * Reloads a list's contents through the service, then returns to the active overview with a
   	 * confirmation naming the list.
   	 */
   	@RequestMapping(value="/reloadLookupList.action",method=RequestMethod.POST)
	@CSRFProtect
   	public String reloadLookupList ( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException {

   		try {
   			CSRFProtectionAspect.aspectOf().adviseSpringMVCActionMethod( req, res );
   		} catch ( Throwable t ) {
   			throw rethrow( t );
   		}

		if ( log.isDebugEnabled() )
    		log.info( "Entering reloadLookupList: " + StringUtils.toString( req.getParameterMap() ) );

		// now check for privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "LookupListActions.reloadLookupList");

		// listName starts as the raw id text and becomes the stored name once the list loads, so
		// the confirmation names the list when possible, for example "42" before and "card_bins"
		// after.
		String listName = req.getParameter( "lookupListId" );
		LookupList listInfo = null;

		try {
			// A non-numeric id throws NumberFormatException, which none of the catch blocks below
			// handles.
			Integer ruleId = Integer.valueOf(req.getParameter("lookupListId"));

			listInfo = _lookupListService.getLookupList(ruleId);
			listName = listInfo.getName();

			// listInfo is replaced by the reloaded list, but only listName is used afterwards.
			listInfo = _lookupListService.reloadLookupList(ruleId);

		} catch ( OptimisticLockException ex ) {
    		req.setAttribute( "errorMessage", resourceBundleUtil.getString( "rules.lookupLists.other.process.deleted.txt", req.getLocale() ) );
        } catch ( ServiceException sx ) {
			String msg = null;
			// The message is chosen in order: a resource key extracted from the exception, then
			// its own message, then a generic reload text.
			String errorType = LookupListUpdateContentException.getErrorType( sx );
			if ( errorType != null ) {
				msg = resourceBundleUtil.getString( errorType, req.getLocale() );
			} else
				msg = sx.getMessage();
			if ( msg == null )
				msg = resourceBundleUtil.getString( "rules.lookupLists.unexpected.reload.txt", req.getLocale() );
			req.setAttribute( "errorMessage", msg );
		}

		req.setAttribute( "isTenantInstall", _multiOrgService.getIsTenantInstall() );

	    if ( !StringUtil.isEmptyIgnoreSpace( (String)req.getAttribute( "errorMessage") ) ) {
	    	req.setAttribute( "confirmationMessage", "rules.lookupLists.unable.reloaded.fmt.txt" );
	    } else {
		    req.setAttribute( "confirmationMessage", "rules.lookupLists.reloaded.fmt.txt" );
	    }
	    // The list name or id is the parameter for both the success and the failure confirmation.
	    req.setAttribute( "confirmationMsgParams", listName );

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		req.setAttribute( "isUsingWildBu", isUsingWildBu );
		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(_rulesService.getProperty("webapp_lookup_list_loader_script_ose"));
		Collection listsInfo = _lookupListService.getLookupLists( null, null, LookupList.LookupListQueryType.ACTIVE, false,
				isUsingWildBu ? null : businessUnit.getBuId(), includeRefreshDateTime );
		req.setAttribute( "includeRefreshDateTime", includeRefreshDateTime );
	    req.setAttribute( "lookupListIdsFromForeignBusinessUnits", getIdsFromForeignBusinessUnits(listsInfo));
		req.setAttribute( "listsInfo", listsInfo );

	    req.setAttribute( "contentOrList", "list" );

	    return "lookupListsDetailLayout";
	}


	/**
	 * Picks the resource entry for a rejected contents file, with the exception message used as
	 * the file name parameter.
	 */
	private ResourceEntry getBadLookupListContentsFileNameMessage ( BadLookupListContentsFileNameException bfx ) {
			String inds = bfx.getMessage();
			ResourceEntry res;
			// A bad extension takes precedence; otherwise a ".sas7bdat" name gets the SAS naming
			// message and every other name the CSV one, so "my list.sas7bdat" with a good
			// extension gets the SAS message.
			if ( !bfx.isExtensionOk() )
				res = new ResourceEntry("rules.lookupLists.bad.contents.extension.fmt.txt",
						                new String[] { inds } );
			else
				if (    inds.endsWith(".sas7bdat" ) )
					res = new ResourceEntry("rules.lookupLists.bad.contents.sas.name.fmt.txt",
				                new String[] { inds } );
				else
					res = new ResourceEntry("rules.lookupLists.bad.contents.csv.name.fmt.txt",
			                new String[] { inds } );
			return res;
	}

	/**
	 * Normalizes the view selector: null, blank or "list" gives "list", any other value gives
	 * "content", so "xyz" also selects "content".
	 */
	private String getContentOrList ( String contentOrList ) {
        if ( !StringUtil.isEmptyIgnoreSpace( contentOrList ) && !contentOrList.equals( "list" ) )
            contentOrList = "content";
        else
            contentOrList = "list";
        return contentOrList; 
	}
	
	/**
	 * Builds the analyst field picker: segment name to a map of character field id to field name,
	 * with segments and fields sorted by name.
	 */
	private Map<String, Map> getSegmentList() throws ServiceException {
		 // Dictionary entries are maps; each pass below dispatches on the first character of
		 // dictionaryType.
		 Map[] dictionary = _rulesService.getDictionary(null, null).toArray(new HashMap[0]);
        Map<Integer,String> segmentLookup = new HashMap();
        Map<Integer,Integer> fieldSegmentLookup = new HashMap();
        // First pass: '2' entries map segment id to label, '6' entries map field id
        // (dictionaryFkey) to segment id (dictionaryKey); other types are ignored here.
        for ( int i = 0; i < dictionary.length; i++ ) {
            Map entry = dictionary[i];
            String dictionaryType = entry.get("dictionaryType").toString();
            switch (dictionaryType.charAt(0)) {
	            case '2':
	                Integer id = (Integer)entry.get("dictionaryKey");
	                String name = (String)entry.get("dictionaryLabel");
	                segmentLookup.put(id, name);
	                break;
	            case '6':
	                Integer segmentId = (Integer)entry.get("dictionaryKey");
	                Integer fieldId = (Integer)entry.get("dictionaryFkey");
	                fieldSegmentLookup.put(fieldId, segmentId);
	                break;
	        }
	    }

	    // Fields with no segment mapping get a null segment name; the nullsFirst comparator lets
	    // the TreeMap hold that null key and sort it before all named segments.
	    Map<String,Map> segments = new TreeMap(Comparator.nullsFirst(Comparator.<String>naturalOrder()));
	    for ( int i = 0; i < dictionary.length; i++ ) {
	        Map entry = dictionary[i];
	        String dictionaryType = entry.get("dictionaryType").toString();
	        if (dictionaryType.charAt(0) == '3') {

	            // get field id and data type
	            Integer fieldId = (Integer)entry.get("dictionaryKey");
	            String fieldLabel = (String)entry.get("dictionaryLabel");
	            // Each '3' label must contain '(' before ')'. The type is the text inside the last
	            // parentheses and the name is the text before the first ':', so
	            // "abc:desc(Character 10)" gives type "Character 10" and name "abc".
	            int start = fieldLabel.lastIndexOf('(');
	            int end = fieldLabel.lastIndexOf(')');
	            String fieldType = fieldLabel.substring(start + 1,end);
	            String [] parts = fieldLabel.split(":");
	            String fieldName = parts[0];

	            // get segment
	            Integer segmentId = fieldSegmentLookup.get(fieldId);
	            // A missing field or segment mapping turns into a null segment name, which the
	            // TreeMap accepts as shown above.
	            String segmentName = segmentLookup.get(segmentId);

	            // add segment info
	            Map<String,Integer> fields = segments.get(segmentName);
	            // A segment is added as soon as it has any field, so a segment with only
	            // non-character fields appears with an empty map.
	            if (fields == null) {
	                fields = new HashMap();
	                segments.put(segmentName,fields);
	            }

	            // only character fields are kept
	            if (fieldType.startsWith("Character")) {
	            	// A second field with the same name in one segment replaces the first one's
	            	// id.
	            	fields.put(fieldName, fieldId);
	            }
	        }
	    }

	    // replace each segment's fields by a map of field id to name, ordered by field name
	    Set<String> keys = segments.keySet();
	    // Replacing the value of an existing key is not a structural change to the TreeMap, so it
	    // is allowed while iterating its key set.
	    for (String key : keys) {
	        Map sortedFields = new LinkedHashMap();
	        Map<String,Integer> fields = segments.get(key);
	        String [] fieldNames = fields.keySet().toArray(new String [0]);
	        Arrays.sort(fieldNames);
	        for (String fieldName : fieldNames) {
	            Integer fieldId = fields.get(fieldName);
	            sortedFields.put(fieldId, fieldName);
	        }
	        segments.put(key, sortedFields);
	    }
	    return segments;
	}

	// Rethrows the given throwable unchanged, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow ( Throwable thrown ) throws T {
		// The cast to T is unchecked and erased, so the original throwable, checked or not,
		// propagates as is; callers write "throw rethrow(t)" so the compiler also sees a throw.
		throw (T) thrown;
	}
}
