/*
 * Serves the lookup list pages as a Struts dispatch action. The mapping's dispatch parameter picks
 * the handler method. Each handler checks the UPDTRULE privilege through the rules service and
 * normalizes the engine and contentOrList parameters. It then calls the rules service and stores
 * results, resolved texts and message keys in request attributes before forwarding to a named
 * view. Service exceptions are mostly caught and turned into errorMessage, confirmationMessage and
 * errorDetails attributes, and whether errorMessage is set then chooses the success or failure
 * view. After a change, the listing is rebuilt for the working business unit. Downloads stream a
 * file from the engine's web location, and encrypted SAS datasets are first decrypted into a
 * temporary copy.
 */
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
import com.ralnoro.finserv.creditfraud.rules.service.RuleTestRaptorImpl;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesServiceImpl;
import com.ralnoro.finserv.creditfraud.rules.service.SasBuffer;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.security.enforcement.PathValidator;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.io.File;
import java.io.FileInputStream;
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
 * No per-request state is kept in fields: everything a view needs travels in request attributes.
 * The three service references are assigned once in the constructor and shared by every request
 * this instance handles.
 */
public class LookupListsAction extends DispatchAction
{
	// Handles UI for lookup lists.


	// ..................................................................................

	private RulesService _rulesService;

	/**
	 * Source of the working business unit; its ID compared with the wildcard ID decides whether
	 * listings are limited to that unit and which IDs count as foreign.
	 */
	private AuthorizationManager _authManager;

	/**
	 * Only used for the tenant-install flag, which the handlers copy into the isTenantInstall
	 * attribute before forwarding to a page.
	 */
	private MultiOrgService _multiOrgService;


	// ..................................................................................

	public LookupListsAction()
		{
		// Make services accessible from web tier
		_rulesService = (RulesService)
			AppRegistryFactory.getAppRegistry().getBean( "rulesService");
		// Each service is fetched from the application registry by bean name and cast to its
		// interface, so a bean of another type fails the cast here, at construction, rather than
		// inside a handler.
		_multiOrgService = (MultiOrgService)
			AppRegistryFactory.getAppRegistry().getBean( "multiorgService");
		_authManager = (AuthorizationManager)
			AppRegistryFactory.getAppRegistry().getBean( "authorizationManager");
		}

	// ..................................................................................

	// initial Lookup Lists tab action
	public ActionForward listLookupListFolders(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		// The entry trace is written at info level but only when debug logging is enabled, so the
		// parameter map is not turned into a string otherwise; every handler repeats this pattern.
		if (log.isDebugEnabled())
			{
			log.info( "Entering listLookupListFolders: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// Check for updrule.
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.listLookupListFolders");

		// A null working unit and the wildcard unit both fall through to the rejection below; only
		// a concrete unit reaches the overview page.
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		if (businessUnit != null
			&& !AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId()))
			{
			// Allow it.
			req.setAttribute( "isTenantInstall",
				Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

			// Show the overview page
			return mapping.findForward( "lookupListsOverview");
			}

		// Don't allow wildcard business unit
		_authManager.switchBusinessUnit( (Long) _authManager.getBusinessUnitIds().get( 0));
		// The working unit is switched to the first ID from getBusinessUnitIds before the
		// exception is raised, so the switch takes effect even though this request ends in an
		// error. That list must have at least one entry or get(0) fails first.
		throw new ApplicationException( new ResourceEntry(
			"rules.appException.lookupListActions.noWildBuAllowed.txt"));
		// end method listLookupListFolders
		}

	// ..................................................................................

	// clicked on an engine
	public ActionForward listLookupLists(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering listLookupLists: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// check for updrule
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.listLookupLists");

		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		// Unlike listLookupListFolders, this expects a non-null working unit. The wildcard unit is
		// refused with the same message but without switching units.
		if (AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId()))
			{
			// Don't allow wildcard business unit.
			throw new ApplicationException( new ResourceEntry(
				"rules.appException.lookupListActions.noWildBuAllowed.txt"));
			}

		// Any non-blank engine other than OSE (case-insensitive) becomes AGE: "ose" gives "OSE",
		// "xyz" gives "AGE", and blank gives "". Later service calls and property names therefore
		// only see those three values.
		String engine = getValidEngineName( req.getParameter( "engine"));
		// PARAMETER

		boolean isUsingWildBu =
			AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId());
		req.setAttribute( "isUsingWildBu", Boolean.valueOf( isUsingWildBu));

		// A missing or blank parameter means the list tab. isList then decides what getLookupLists
		// returns and whether the contents location is added below.
		String contentOrList = getContentOrList( req.getParameter( "contentOrList"));
		// PARAMETER
		boolean isList = contentOrList.equals( "list");	
		
		// The refresh date-time is included only when the loader script property for the engine is
		// blank or absent. For engine "OSE" the key read is webapp_lookup_list_loader_script_ose;
		// any non-blank value turns the flag off.
		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(
			_rulesService.getProperty( "webapp_lookup_list_loader_script_" + engine.toLowerCase()));
		// The business unit argument is null only under the wildcard unit, otherwise it is the
		// working unit. getIdsFromForeignBusinessUnits then marks entries that belong to other
		// units.
		Collection listsInfo = _rulesService.getLookupLists(
			engine, null, null, isList, false,
			(isUsingWildBu ? null : businessUnit), null, includeRefreshDateTime);		
		req.setAttribute( "includeRefreshDateTime", Boolean.valueOf( includeRefreshDateTime));
		req.setAttribute( "lookupListIdsFromForeignBusinessUnits",
			getIdsFromForeignBusinessUnits( listsInfo));

		// Re-save new parameters as request attributes
		WebUtil.setParametersAsAttributes( req, 
			new String[] { "method", "contentOrList", "engine"});

		// Set required attributes.
		req.setAttribute( "contentOrList", contentOrList);

		req.setAttribute( "engine", engine);

		req.setAttribute( "listsInfo", listsInfo);

		// The content tab also needs the SAS-side location of the contents files; the list tab
		// does not receive that attribute.
		if (!isList)
			{
			req.setAttribute( "contentLocation",
				_rulesService.getLookupListLocationSas( engine));
			}

		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

		// The list and content tabs share the lookupListsDetail forward. The contentOrList
		// attribute set above is what distinguishes them in the request.
		return mapping.findForward( "lookupListsDetail");

		// end method listLookupLists
		}

	/**
	 * Returns the IDs of entries whose business unit differs from the working unit, but only while
	 * the working unit is the wildcard; for any concrete unit the list is empty. Example: with the
	 * wildcard working and lists of unit 5 and of the wildcard, only the unit-5 list's ID is
	 * returned. listsInfo must contain LookupList objects, or the unchecked cast fails in the
	 * loop.
	 */
	private List<Integer> getIdsFromForeignBusinessUnits( Collection listsInfo)
		throws AuthorizationException, ServiceException
		{
		List<Integer> idsFromForeignBusinessUnits = new ArrayList<Integer>();
		// The working unit is read again here instead of being passed in, so it reflects any
		// change made through the authorization manager earlier in the request.
		Long businessUnitId =
			_authManager.getWorkingBusinessUnitItem().getBuId();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals( businessUnitId);

		if (isUsingWildBu)
			{
			// Create a list of lookup list IDs which don't belong
			// to the working business unit.
			for (LookupList list : (List<LookupList>) listsInfo)
				{
				if (log.isDebugEnabled())
					{
					log.info( "getIdsFromForeignBusinessUnits: "
						+ businessUnitId + " vs " + list);
					}
				
				Long ruleBusinessUnitId = list.getBusinessUnitId();
				// The comparison runs on the working ID, so a list whose unit ID is null is
				// treated as foreign and its ID is added.
				if (!businessUnitId.equals( ruleBusinessUnitId))
					{
		        	idsFromForeignBusinessUnits.add( list.getId());
		        	}
		        }
			}
		return idsFromForeignBusinessUnits;
		}

	// ..................................................................................

	// clicked on a lookup list name

	public ActionForward viewLookupList(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering viewLookupList: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// check for updrule
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.viewLookupList");

		// lookupListId and lookupListInds are passed to the service as received. They are not
		// URL-decoded here, unlike inds in the upload and download handlers.
		String engine = getValidEngineName( req.getParameter( "engine"));
		// PARAMETER
		String lookupListId = req.getParameter( "lookupListId");
		// PARAMETER
		String lookupListInds = req.getParameter( "lookupListInds");
		// PARAMETER

		// Re-save new parameters as request attributes
		WebUtil.setParametersAsAttributes( req, 
			new String[] { "method", "contentOrList", "engine"});

		// Set required attributes.
		req.setAttribute( "contentOrList", getContentOrList( req.getParameter( "contentOrList")));

		req.setAttribute( "engine", engine);

		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

		ActionForward forward = null;

		try
			{
			// A null result is turned into OptimisticLockException, so a missing list and a
			// concurrent deletion share the fallback in the catch below.
			LookupList listInfo = _rulesService.getLookupList( engine,
				lookupListId, null, lookupListInds);
			if (listInfo == null)
				{
				throw new OptimisticLockException();
				}
				
			req.setAttribute( "listInfo", listInfo);
			if (log.isDebugEnabled())
				{
				log.info( "ListInfo: " + listInfo);
				}

			// Get the rules using this lookup list.
			if (!StringUtil.isEmptyIgnoreSpace( listInfo.getName()))
				{
				// The rules that use this list are looked up only when it has a non-blank name; an
				// unnamed list keeps whatever rules it already carries.
				listInfo.setRules( _rulesService.getLookupListRules( listInfo));
				}

			forward = mapping.findForward( "lookupListDetail");
			}
		catch (OptimisticLockException olx)
			{
			// The list has been deleted.
			req.setAttribute( "confirmationMessage",
				"rules.lookupLists.cannot.display.list.txt");
			// confirmationMessage is stored as a resource key, while errorMessage is resolved to
			// text here using the request locales; the page receives both forms.
			req.setAttribute( "errorMessage", ResourceBundleUtil.getString(
				"rules.lookupLists.other.process.deleted.txt", req.getLocales()));

			// Re-get list of all lookup lists.
			BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId());
			req.setAttribute( "isUsingWildBu", Boolean.valueOf( isUsingWildBu));
			boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(
				_rulesService.getProperty( "webapp_lookup_list_loader_script_" + engine.toLowerCase()));
			// The fallback always rebuilds the list tab (fourth argument true), whatever tab the
			// request came from.
			List listsInfo = _rulesService.getLookupLists(
				engine, null, null, true, false,
				(isUsingWildBu ? null : businessUnit), null, includeRefreshDateTime);		
			req.setAttribute( "includeRefreshDateTime", Boolean.valueOf( includeRefreshDateTime));
			req.setAttribute( "lookupListIdsFromForeignBusinessUnits",
				getIdsFromForeignBusinessUnits( listsInfo));
			req.setAttribute( "listsInfo", listsInfo);

			forward = mapping.findForward( "lookupListsDetail");
			}

		return forward;
		// end method viewLookupList
		}

	// ..................................................................................

	// clicked on a lookup list file name

	public ActionForward showLookupListContents(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering showLookupListContents: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// check for updrule
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.showLookupListContents");

		String engine = getValidEngineName( req.getParameter( "engine"));

		// Ensure the listInfo is valid for the routine that displays
		// the list.
		LookupList listInfo = new LookupListImpl();
		// listInfo gets an empty name, the decoded inds and the normalized engine. That is all
		// loadPageOfLookupListContents has to find and page through the contents.
		String name = "";
		String inds = null;
		String firstRowStr = null;
		try
			{
			// these parameters don't have reserved characters so can ignore
			firstRowStr = req.getParameter( "firstRow");

			// A missing inds leaves inds null. URLDecoder.decode fails on null, so it only runs
			// when the parameter is present.
			if (req.getParameter( "inds") != null)
				{
				inds = java.net.URLDecoder.decode(
					req.getParameter( "inds"), "UTF-8");
				}
			}
		catch (java.io.UnsupportedEncodingException e)
			{
			// A decode failure only records errorMessage; the page is still loaded with the values
			// gathered so far.
			MessageResources msgs =
				MessageResources.getMessageResources( "com.ralnoro.finserv.application-resources-creditfraud" );
			req.setAttribute( "errorMessage", msgs.getMessage(
				"rules.lookupLists.cannot.decode.txt"));
			}
		listInfo.setName( name);
		listInfo.setInds( inds);
		listInfo.setEngine( engine);

		// This call reads further request parameters itself (columns, totalRows, contentOrList)
		// and stores its results on listInfo and in request attributes.
		loadPageOfLookupListContents( req, firstRowStr, listInfo);

		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));
		req.setAttribute( "listInfo", listInfo);

		return mapping.findForward( "lookupListContents");
		// end method showLookupListContents
		}

	// ..................................................................................

	// clicked on a lookup list download link
	public ActionForward downloadContentFile(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering downloadContentFile: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// check for updrule
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.downloadContentFile");

		String engine = getValidEngineName( req.getParameter( "engine"));

		// Message texts come from the credit-fraud resource bundle; keys with a locale argument
		// are resolved for the request's locale.
		MessageResources msgs = MessageResources.getMessageResources(
			"com.ralnoro.finserv.application-resources-creditfraud" );

		boolean doDecrypt = false;
		String inds;
		try 
			{
			inds = java.net.URLDecoder.decode(
				req.getParameter( "inds"), "UTF-8");
			}
		catch (java.io.UnsupportedEncodingException ex)
			{
			String msg = msgs.getMessage(
				"rules.lookupLists.cannot.decode.txt");
			log.error( msg + StringUtils.getPartialStackTrace( ex, 999));
			throw new ApplicationException( new ResourceEntry(
				"rules.lookupLists.cannot.decode.txt"), ex);
			}

		// fileName becomes the path to stream. tempSASds stays empty unless the dataset must be
		// decrypted.
		String fileName = "";
		String tempSASds = "";
		
		// check if it's a SAS dataset
		if (!RulesServiceImpl.SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher( inds).matches())
			{
			// download the file as-is, so get file
			fileName = _rulesService.getLookupListLocationWeb( engine) + inds;
			} 
		else 
			{
			// handle SAS datasets, which are encrypted.  This will 
			// need to run via SAS to decrypt
			LookupList listInfo = new LookupListImpl();
			// For the decryption path the list info carries the web location in its name field
			// together with inds and engine. Only getLookupListFormatStmt receives it.
			listInfo.setName( _rulesService.getLookupListLocationWeb( engine));
			listInfo.setInds( inds);
			listInfo.setEngine( engine);
	
			String formatStmt = null;
			// The user name comes from the session attribute "username" and is handed to the
			// statement runner.
			String userName = ( String)req.getSession().getAttribute( "username");
	        // Example: inds "accts.sas7bdat" gives tempSASds "accts_" followed by the current
	        // millisecond count. fileName is then the web location plus that name plus
	        // ".sas7bdat". Downloads of the same dataset at different milliseconds therefore write
	        // different temporary files.
	        tempSASds = inds.substring( 0, inds.indexOf( ".")) + "_" + System.currentTimeMillis();
	        fileName = _rulesService.getLookupListLocationWeb( engine) +
	           tempSASds + "." + inds.substring( inds.indexOf( ".") + 1);
	        // doDecrypt marks fileName as a temporary copy that is removed after streaming,
	        // whether it succeeds or fails.
	        doDecrypt = true;
	
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl( userName);
	
			SasBuffer sasStmts = new SasBuffer();
	
			// The generated program assigns the SAS-side location to the LOOKLIB libref. It writes
			// a new dataset named tempSASds there by reading the original, whose member name drops
			// the last nine characters of inds, with the read= option. The copy is then read back
			// through the web location under fileName.
			sasStmts.appendSasStmt( "libname LOOKLIB  \"" 
				+ _rulesService.getLookupListLocationSas( engine) + "\"");
	    	sasStmts.appendSasStmt( "data LOOKLIB." + tempSASds);
			// note RulesServiceImpl.SAS_LOOKUP_LIST_INPUT_NAME_PATTERN
			// tells if it's a sas dataset
	    	sasStmts.appendSasStmt( "   set LOOKLIB." 
	    		+ inds.substring( 0, inds.length() - 9 ) + "(read=\"%superq(saslkupw)\")");
	    	// The optional format statement from the rules service is added before "run" only when
	    	// it is non-null and non-empty.
	    	formatStmt = _rulesService.getLookupListFormatStmt( listInfo, true);
	    	if (formatStmt != null && !formatStmt.isEmpty())
	    		{
	    		sasStmts.appendSasStmt( formatStmt);
	    		}
	    	sasStmts.appendSasStmt( "run");
	
	    	String msg;
	
			log.info( "Decrypting lookuplist using SAS: " + sasStmts.toString());
	
			sasServer.runStatements( sasStmts.toString());
	
			// SAS errors and warnings are only logged with the log lines. The handler continues
			// either way, and the file checks below decide what the user sees.
			int errorCount = sasServer.getErrorCount();
			if (errorCount > 0)
				{
				msg = "Error decrypting lookuplist " + inds;
				log.warn( msg + ": " + sasServer.getErrorMessages());
				log.info( "SAS LOG: "
					+ StringUtils.join( sasServer.getLogLines(), "\r\n"));
				}			
	
			int warningCount = sasServer.getWarningCount();
			if (warningCount > 0)
				{
				log.info( "Warnings issued decrypting lookuplist " + inds
					+ ": " + StringUtils.join(
						sasServer.getLogLines(), "\r\n"));
				}			

			// end decrypt lookuplist
			}

		// Now send the file, assuming it exists and is accessible, and can be read.
		PathValidator pv = new PathValidator();

		// fileName must pass the path validator's block list and, once both paths are
		// canonicalized, lie inside the engine's web folder. Either failure raises an
		// ApplicationException instead of showing the download error page.
		if ( pv.isInBlackList( fileName )
			|| !isInsideFolder( _rulesService.getLookupListLocationWeb( engine), fileName ) )
			throw new ApplicationException( new ResourceEntry(
				"rules.lookupLists.file.invalid.path.txt" ) );

		File file = new File(fileName);

		// Streaming happens only when the path exists, is readable and is a regular file.
		// Otherwise the checks below report the first condition that fails.
		if (file.exists() && file.canRead() && file.isFile())
			{
			FileInputStream fis = null;
			ServletOutputStream out = null;
			res.setContentType( "APPLICATION/OCTET-STREAM");
			// The attachment name is the original inds, so a decrypted temporary copy is still
			// delivered under the dataset's own file name.
			res.setHeader( "Content-Disposition", "attachment; filename=\"" +  inds + "\"");

			try
				{
				out = res.getOutputStream();
				fis = new FileInputStream(fileName);

				// decrypted file should now be readable.
				int i;
				// Bytes are copied one at a time from the file to the response until read returns
				// -1.
				while ((i=fis.read()) != -1) 
					{
					out.write(i);   
					}
				}
			catch (Throwable th)
				{
				// Any failure while streaming is logged with the user and path, and the handler
				// returns null: no forward happens and the response stays as written so far.
				String user = (String)req.getSession().getAttribute( "username");
				log.error( "Download failed because of " + th.getMessage() + ": user="
					+ user + " file=" + fileName + "\n"
					+ StringUtils.getPartialStackTrace( th, 999));
				Throwable cause = th.getCause();
				if ( doDecrypt )
					{
					if ( !file.delete() )
						log.warn( "Unable to delete decrypted file " + file.getAbsolutePath() );
					}
				while (cause != null)
					{
					cause = cause.getCause();
					}
				return null;
				}
			finally
				{
				// Close failures are swallowed so that the second stream is still closed and the
				// temporary copy is still removed.
				if (fis != null)
					{
					try
						{
						fis.close();
						}
					catch (Throwable th)
						{
						}
					}
				if (out != null)
					{
					try
						{
						out.close();
						}
					catch (Throwable th)
						{
						}
					}

				// Delete the decrypted temporary file.
				if ( doDecrypt )
					{
					// The decrypted copy is deleted after every streaming attempt; a failed delete
					// is only logged with its absolute path.
					if ( !file.delete() )
						log.warn( "Unable to delete decrypted file " + file.getAbsolutePath() );
					}
				}
				// A null forward tells Struts the response has been completed here, since the file
				// body has already been written.
				return null;
			}

		// Display error message.
		if (!file.exists())
			{
			// The file name is inserted into whichever message matches; a path that exists and is
			// readable but is not a file, such as a folder, gets the not-file message.
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.download.file.not.found.fmt.txt", fileName));
			}
		else if (!file.canRead())
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.download.file.not.readable.fmt.txt", fileName));
			}		
		else if (!file.isFile())
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(),
				"rules.lookupLists.download.file.not.file.fmt.txt", fileName));
			}		
		else
			{
			req.setAttribute( "errorMessage", msgs.getMessage(
				req.getLocale(), "rules.lookupLists.download.file.failed", fileName));
			}		

		// Refresh the view.
		req.setAttribute( "confirmationMessage", msgs.getMessage( req.getLocale(),
			"rules.lookupLists.unable.to.download.fmt.txt", inds));

		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

		// confirmationMessage here is resolved text with inds filled in, unlike the other
		// handlers, which store a key.
		return mapping.findForward( "lookupListDownloadError");

		// end method downloadContentFile
		}

	// ..................................................................................

	// clicked on the new button
	public ActionForward newLookupList(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering newLookupList: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// check for updrule

		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.newLookupList");

		String engine = getValidEngineName( req.getParameter( "engine"));
		// The contents files for the engine are read once; the same list feeds fileList and
		// badFileMap, so both describe one snapshot.
		List fileList = _rulesService.getLookupListContentsFileList( engine);

		// Re-save new parameters as request attributes
		WebUtil.setParametersAsAttributes( req, 
			new String[] { "method", "contentOrList", "engine"});

		// Set required attributes.
		req.setAttribute( "contentOrList", getContentOrList( req.getParameter( "contentOrList")));

		req.setAttribute( "engine", engine);

		req.setAttribute( "fileList", fileList);

		req.setAttribute( "badFileMap",
			_rulesService.getBadLookupListFileNameMap( engine, fileList));

		// Show registered, unregistered and named lookup list files.
		req.setAttribute( "registeredFileMap",
			_rulesService.getRegisteredLookupListFileNameMap( engine));

		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

		return mapping.findForward( "lookupListCreate");

		// end method newLookupList
		}

	// ..................................................................................
	
	// called when the user clicks on an eligible file on the create lookup list page.
	
	@CSRFProtect
	public ActionForward uploadNewLookupListContentsFile(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering uploadNewLookupListContentsFile: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// Check for updrule.
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.uploadNewLookupListContentsFile");

		MessageResources msgs = MessageResources.getMessageResources(
			"com.ralnoro.finserv.application-resources-creditfraud" );

		// Get parameters.
		String engine = getValidEngineName( req.getParameter( "engine"));
		String inds = "";
		try
			{
			// inds is required: URLDecoder.decode does not accept a missing parameter.
			inds = java.net.URLDecoder.decode(
				req.getParameter( "inds"), "UTF-8");
			}
		catch (java.io.UnsupportedEncodingException ex)
			{
			String msg = msgs.getMessage(
				"rules.lookupLists.cannot.decode.txt");
			log.error( msg + StringUtils.getPartialStackTrace( ex, 999));
			throw new ApplicationException( new ResourceEntry(
				"rules.lookupLists.cannot.decode.txt"), ex);
			}

		// The call passes replace false and deleteOnFailure true. On success the file name
		// returned by the service replaces inds; on failure inds stays as decoded and errorMessage
		// is set.
		inds = uploadFileAndCatch( req, engine, inds, false, true);
		ActionForward forward = null;

		// Re-save new parameters as request attributes
		WebUtil.setParametersAsAttributes( req, 
			new String[] { "method", "contentOrList", "engine"});

		// Set required attributes.
		req.setAttribute( "contentOrList", getContentOrList( req.getParameter( "contentOrList")));
		req.setAttribute( "engine", engine);
		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

		// Success is judged only by the absence of an errorMessage attribute, which
		// uploadFileAndCatch sets in each of its catch blocks.
		if (req.getAttribute( "errorMessage") == null)
			{
			// Successful update.

			// Go to the contents page of the uploaded file.
			ActionRedirect redirect = new ActionRedirect(
				mapping.findForward( "showLookupListContents"));
			redirect.addParameter( "engine", engine);
			redirect.addParameter( "inds", inds);

			forward = redirect;
			}
		else
			{
			// Show the contents page with the error.
			req.setAttribute( "confirmationMessage",
				"rules.lookupLists.unable.to.upload.fmt.txt");

			// The file name fills the unable-to-upload message, which is stored as a key for the
			// contents page to resolve.
			req.setAttribute( "confirmationMsgParams", inds);

			forward = mapping.findForward( "lookupListContents");
			}

		return forward;

		// end method uploadNewLookupListContentsFile
		}
		
	// ..................................................................................

	// click on upload contents button appears on lookup list detailed view page
	
	@CSRFProtect
	public ActionForward uploadExistingLookupListContentsFile(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering uploadExistingLookupListContentsFile: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// Check for updrule.
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.uploadExistingLookupListContentsFile");

		ActionForward forward = null;
		
		MessageResources msgs = MessageResources.getMessageResources(
			"com.ralnoro.finserv.application-resources-creditfraud" );

		// Get parameters.
		String engine = getValidEngineName( req.getParameter( "engine"));
		String inds = "";
		try
			{
			inds = java.net.URLDecoder.decode(
				req.getParameter( "inds"), "UTF-8");
			}
		catch (java.io.UnsupportedEncodingException ex)
			{
			String msg = msgs.getMessage(
				"rules.lookupLists.cannot.decode.txt");
			log.error( msg + StringUtils.getPartialStackTrace( ex, 999));
			throw new ApplicationException( new ResourceEntry(
				"rules.lookupLists.cannot.decode.txt"), ex);
			}
		
		// Here replace is true and deleteOnFailure false, unlike uploadNewLookupListContentsFile.
		inds = uploadFileAndCatch( req, engine, inds, true, false);
						
		// Re-save new parameters as request attributes
		WebUtil.setParametersAsAttributes( req, 
			new String[] { "method", "contentOrList", "engine"});

		// Set required attributes.
		req.setAttribute( "contentOrList", getContentOrList( req.getParameter( "contentOrList")));
		req.setAttribute( "engine", engine);

		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

		if (req.getAttribute( "errorMessage") == null)
			{
			// Successful update.
			req.setAttribute( "confirmationMessage", "rules.lookupLists.uploaded.fmt.txt");
			}
		else
			{
			req.setAttribute( "confirmationMessage",
				"rules.lookupLists.unable.to.upload.fmt.txt");
			}

		// inds is passed whether the upload worked or not, filling either the uploaded or the
		// unable-to-upload message.
		req.setAttribute( "confirmationMsgParams", inds);

		// Re-get list of all lookup lists.
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId());
		req.setAttribute( "isUsingWildBu", Boolean.valueOf( isUsingWildBu));

		// This refresh uses the seven-argument getLookupLists without the refresh-date flag and
		// always fetches the content tab (fourth argument false).
		Collection listsInfo = _rulesService.getLookupLists(
			engine, null, null, false, false,
			(isUsingWildBu ? null : businessUnit), null);
		req.setAttribute( "lookupListIdsFromForeignBusinessUnits",
			getIdsFromForeignBusinessUnits( listsInfo));
		req.setAttribute( "listsInfo", listsInfo);

		forward = mapping.findForward( "lookupListsDetail");

		return forward;

		// end method uploadExistingLookupListContentsFile
		}
		
	// ..................................................................................

	private Map<String, Object> getRequestAttributeMap( HttpServletRequest req)
		{
		// Copies each current request attribute name and value into a new map. Attributes set
		// later do not appear in it, but the value objects are the same ones the request holds.
		Map<String, Object> attribMap = new HashMap<String, Object>();
		for (Enumeration names = req.getAttributeNames(); names.hasMoreElements(); )
			{
			String name = (String) names.nextElement();
			attribMap.put( name, req.getAttribute( name));
			}					
		return attribMap;
		}
	// ..................................................................................

	// called when the user clicks on the delete button on the lookup list page.

	@CSRFProtect
	public ActionForward deleteLookupLists(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering deleteLookupLists: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// check for updrule
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.deleteLookupLists");

		MessageResources msgs = MessageResources.getMessageResources(
			"com.ralnoro.finserv.application-resources-creditfraud" );

		String engine = getValidEngineName( req.getParameter( "engine"));
		// PARAMETER
		String deleteOrUnregister = req.getParameter( "deleteOrUnregister");
		// PARAMETER
		String contentOrList = getContentOrList( req.getParameter( "contentOrList"));
		// PARAMETER
		String lookupListIds = req.getParameter( "idList");
		// PARAMETER
		String lookupListUpNbrs = req.getParameter( "nbrList");
		// PARAMETER
		String lookupListNames = req.getParameter( "nameList");
		// PARAMETER
		String lookupListFiles = req.getParameter( "indsList");
		// PARAMETER

		// Find out if user clicked on a check box.
		if (StringUtil.isEmptyIgnoreSpace( lookupListIds)
			&& StringUtil.isEmptyIgnoreSpace( lookupListFiles))
			{
			// The request is refused only when both the ID list and the file list are blank; one
			// of them is enough to continue.
			throw new ApplicationException( new ResourceEntry(
				"rules.lookupLists.unexpected.ids.contents.empty.txt"));
			}

		// The four comma-separated lists are parallel by position. names and files get a trailing
		// space because String.split drops trailing empty strings: nameList "a," splits to one
		// element, but "a, " splits to "a" and " ". That keeps the count equal to the ID count
		// when the last name or file is empty.
		String[] ids = lookupListIds.split( ",");
		String[] nbrs = lookupListUpNbrs.split( ",");
		String[] names = ( lookupListNames + " ").split( ",");
		String[] files = ( lookupListFiles + " ").split( ",");
		// Any length mismatch stops the delete before anything is decoded, and all four raw lists
		// go into the message.
		if (ids.length != nbrs.length || ids.length != names.length
			|| files.length != names.length)
			{
			throw new ApplicationException( new ResourceEntry(
				"rules.lookupLists.unmatching.number.list.fmt.txt",
				new String[] {
					StringUtils.toString( lookupListIds),
					StringUtils.toString( lookupListUpNbrs),
					StringUtils.toString( lookupListNames),
					StringUtils.toString( lookupListFiles) }));
			}

		try 
			{
			// The loop runs over the ID count, which the check above made equal to the name and
			// file counts.
			for (int i = 0; i < ids.length; i++)
				{
				names[i] = java.net.URLDecoder.decode( names[i], "UTF-8");
				files[i] = java.net.URLDecoder.decode( files[i], "UTF-8");
				}
			}
		catch (java.io.UnsupportedEncodingException ex)
			{
			String msg = msgs.getMessage(
				"rules.lookupLists.cannot.decode.txt");
			log.error( msg + StringUtils.getPartialStackTrace( ex, 999));
			throw new ApplicationException( new ResourceEntry(
				"rules.lookupLists.cannot.decode.txt"), ex);
			}

		// The error key stays in place unless deleteLookupLists returns normally, so every caught
		// exception leaves the error confirmation.
		String confirmationMessage = "rules.lookupLists.error.during.delete.txt";
		String msgParams = null;

		try
			{
			// The last argument is true only when deleteOrUnregister is exactly "delete"; any
			// other value, including a missing one, passes false.
			_rulesService.deleteLookupLists(
				engine, ids, nbrs, names, files, "delete".equals( deleteOrUnregister));

			// Set successful confirmation message parameters.
			confirmationMessage = "rules.lookupLists." + contentOrList + ".deleted.fmt.txt";

			// The success key is built from the tab, giving rules.lookupLists.list.deleted.fmt.txt
			// or rules.lookupLists.content.deleted.fmt.txt. The parameters are the decoded names
			// or files to match.
			msgParams = "list".equals( contentOrList) ? StringUtils.toString( names)
				: StringUtils.toString( files);
			}
		catch (LookupListInUseException llu)
			{
			// Display error message.
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(),
				"rules.lookupLists.no.deleted.in.rule.fmt.txt", llu.getMessage()));
			}
		catch (LookupListIndsDeployedException ex)
			{
			// Display error message.
			String msg = msgs.getMessage( req.getLocale(),
				"rules.lookupLists.no.deleted.in.deployed.code.fmt.txt",
				ex.getInds(), ex.getFileName(), Integer.toString( ex.getLineNumber()));
			req.setAttribute( "errorMessage", msg);
			}
		catch (OptimisticLockException olx)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(),
				"rules.lookupLists.other.process.deleted.name.fmt.txt", olx.getMessage()));
			}
		catch (LookupListUploadFailedException ufx)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.upload.failed.fmt.txt",
				ufx.getInds(), engine, ufx.getMessage()));
			// The service log text is split on both CRLF and LF line endings so each line becomes
			// one entry in errorDetails.
			req.setAttribute( "errorDetails", ufx.getLogMessages().split( "\r?\n"));
			}

		// Refresh the view.
		req.setAttribute( "confirmationMessage", confirmationMessage);
		if (msgParams != null)
			{
			req.setAttribute( "confirmationMsgParams", msgParams);
			}

		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

		// Re-get list of all lookup lists.
		BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId());
		req.setAttribute( "isUsingWildBu", Boolean.valueOf( isUsingWildBu));

		boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(
			_rulesService.getProperty( "webapp_lookup_list_loader_script_" + engine.toLowerCase()));
		Collection listsInfo;
		// The refresh follows the tab the delete came from; only the fourth argument of
		// getLookupLists differs.
		if ("list".equals( contentOrList))
			{
			listsInfo = _rulesService.getLookupLists(
				engine, null, null, true, false,
				(isUsingWildBu ? null : businessUnit), null, includeRefreshDateTime);		
			}
		else
			{
			listsInfo = _rulesService.getLookupLists(
				engine, null, null, false, false,
				(isUsingWildBu ? null : businessUnit), null, includeRefreshDateTime);		
			}
		req.setAttribute( "includeRefreshDateTime", Boolean.valueOf( includeRefreshDateTime));

		req.setAttribute( "lookupListIdsFromForeignBusinessUnits",
			getIdsFromForeignBusinessUnits( listsInfo));
		req.setAttribute( "listsInfo", listsInfo);

		// Re-save new parameters as request attributes
		WebUtil.setParametersAsAttributes( req, 
			new String[] { "method", "contentOrList", "engine"});

		// Set required attributes.
		req.setAttribute( "contentOrList", contentOrList);

		req.setAttribute( "engine", engine);

		// Keep focus on refreshed list page.
		return mapping.findForward( "lookupListsDetail");

		// end method deleteLookupLists
		}

	// ..................................................................................

	// called when the user clicks on the create button on the new lookup list page.

	@CSRFProtect
	public ActionForward createLookupList(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering createLookupList: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// check for updrule
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.createLookupList");

		ActionForward forward = null;

		MessageResources msgs = MessageResources.getMessageResources(
			"com.ralnoro.finserv.application-resources-creditfraud" );

		// Get URL-encoded request parameters.
		String desc = null;
		String columns = null;

		String engine = getValidEngineName( req.getParameter( "engine"));
		String name = req.getParameter( "name");
		// inds starts as "unknown" so the error messages below still have a value when the failure
		// comes before inds is read.
		String inds = "unknown";

		try
			{
			if (name != null)
				{
				name = java.net.URLDecoder.decode( name, "UTF-8");
				}
			desc = req.getParameter( "desc");
			if (desc != null)
				{
				desc = java.net.URLDecoder.decode( desc, "UTF-8");
				}
			inds = req.getParameter( "inds");
			if (inds != null)
				{
				inds = java.net.URLDecoder.decode( inds, "UTF-8");
				}

			// name, desc and inds are decoded only when present. columns has no null check, so the
			// request must carry it.
			columns = java.net.URLDecoder.decode(
				req.getParameter( "columns"), "UTF-8");

			// Create list info to pass to Service layer.
			LookupList listInfo = new LookupListImpl();
			// setTypedColumns receives the decoded columns text unchanged; the service parses it
			// when creating the definition.
			listInfo.setName( name);
			listInfo.setInds( inds);
			listInfo.setDesc( desc);
			listInfo.setTypedColumns( columns);
			listInfo.setEngine( engine);

			// The view attributes are set before the service call so both the success and error
			// pages have them.
			WebUtil.setParametersAsAttributes( req, 
				new String[] { "method", "contentOrList", "engine"});

			req.setAttribute( "contentOrList", getContentOrList( req.getParameter( "contentOrList")));

			req.setAttribute( "engine", engine);

			// Create new lookup list definition.
			_rulesService.createLookupListDefinition( listInfo);
			}
		catch (java.io.UnsupportedEncodingException ex)
			{
			String msg = msgs.getMessage(
				"rules.lookupLists.cannot.decode.txt");
			log.error( msg + StringUtils.getPartialStackTrace( ex, 999));
			throw new ApplicationException( new ResourceEntry(
				"rules.lookupLists.cannot.decode.txt"), ex);
			}
		catch (LookupListDefinitionException dx)
			{
			// Show exception message
			req.setAttribute( "errorMessage",
				dx.getLocalizedMessage( req.getLocales()));
			}
		catch (DuplicateLookupListNameException dlx)
			{
			// Display error message.
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.already.registered.fmt.txt", dlx.getMessage()));
			}
		catch (BadLookupListNameException ex)
			{
			// Display error message.
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.bad.name.fmt.txt", ex.getMessage()));
			// A rejected name is blanked, so the create page is refilled with an empty name field
			// while the other fields are kept.
			name = "";
			}
		catch (OptimisticLockException ex)
			{
			// In this handler OptimisticLockException is reported as a column difference between
			// inds and name, not as a deletion.
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.cols.diff.fmt.txt", inds, name));
			}
		catch (LookupListFieldListTooLongException ex)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.cols.too.long.fmt.txt", name));
			}
		catch (LookupListDescTooLongException ex)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.desc.too.long.fmt.txt", name));
			}
		catch (DuplicateLookupListInputDatasetException idx)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.file.already.registered.fmt.txt", inds, 
					idx.getLocalizedMessage()));
			}
		catch (BadLookupListContentsFieldNameException bfx)
			{
			req.setAttribute( "errorMessage", getBadLookupListContentsFieldNameMessage(
				inds, bfx).getValue( req.getLocales()));
			}
		catch (BadLookupListContentsFileNameException bfx)
			{
			req.setAttribute( "errorMessage",
				getBadLookupListContentsFileNameMessage( bfx).getValue( req.getLocales()));
			}
		catch (ServiceException sx)
			{
			// The general ServiceException handler follows the specific catches. It pairs the name
			// with the exception text and puts the partial stack trace lines in errorDetails.
			ResourceEntry entry = new ResourceEntry(
				"rules.lookupLists.cannot.create.fmt.txt", new String[] { 
					name, sx.getMessage()});
			// The log uses the entry's default value and the page uses the request locales, so the
			// two texts may differ in language.
			log.error( entry.getValue() + StringUtils.getPartialStackTrace( sx, 999));
			req.setAttribute( "errorMessage", entry.getValue( req.getLocales()));
			req.setAttribute( "errorDetails",
				StringUtils.getPartialStackTrace( sx, 999).split( "\r\n"));
			}

		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

		// A non-blank errorMessage means failure. The create page is rebuilt with the same file
		// list, bad-name map and registered map that newLookupList supplies.
		if (!StringUtil.isEmptyIgnoreSpace( (String) req.getAttribute( "errorMessage")))
			{
			req.setAttribute( "confirmationMessage",
				"rules.lookupLists.cannot.register.list.txt");
			List fileList = _rulesService.getLookupListContentsFileList( engine);
			req.setAttribute( "fileList", fileList);
			req.setAttribute( "badFileMap",
				_rulesService.getBadLookupListFileNameMap( engine, fileList));
			req.setAttribute( "registeredFileMap",
				_rulesService.getRegisteredLookupListFileNameMap( engine));

			// The submitted values are echoed back so the form can be refilled; name is empty here
			// if it was rejected above.
			req.setAttribute( "name", name);
			req.setAttribute( "desc", desc);
			req.setAttribute( "columns", columns);
			req.setAttribute( "inds", inds);
		
			// Keep open the create lookup list page.
			forward = new ActionForward( mapping.findForward( "lookupListCreate"));
			}
		else
			{
			// Handle success.

			// Show confirmation message.
			req.setAttribute( "confirmationMessage", "rules.lookupLists.defined.fmt.txt");

			// The two parameters are joined with "|": name "Blocked" and inds "blocked.csv" give
			// "Blocked|blocked.csv".
			req.setAttribute( "confirmationMsgParams", name + "|" + inds);

			// Go to lookup lists tab for that engine.
			BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId());
			req.setAttribute( "isUsingWildBu", Boolean.valueOf( isUsingWildBu));

			boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(
				_rulesService.getProperty( "webapp_lookup_list_loader_script_" + engine.toLowerCase()));
			Collection listsInfo = _rulesService.getLookupLists(
				engine, null, null, true, false,
				(isUsingWildBu ? null : businessUnit), null, includeRefreshDateTime);		
			req.setAttribute( "includeRefreshDateTime", Boolean.valueOf( includeRefreshDateTime));

			req.setAttribute( "lookupListIdsFromForeignBusinessUnits",
				getIdsFromForeignBusinessUnits( listsInfo));
			req.setAttribute( "listsInfo", listsInfo);

			// Show the overview page
			forward = mapping.findForward( "lookupListsDetail");
			}

		return forward;

		// end method createLookupList
		}

	// ..................................................................................

	// called when the user clicks on the save button for the update of a list

	@CSRFProtect
	public ActionForward updateLookupListDefinition(
		ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException
		{
		if (log.isDebugEnabled())
			{
			log.info( "Entering updateLookupListDefinition: "
				+ StringUtils.toString( req.getParameterMap()));
			}

		// check for updrule
		_rulesService.checkForPrivilege(
			"UPDTRULE", "LookupListsAction.updateLookupListDefinition");

		ActionForward forward = null;
		MessageResources msgs = MessageResources.getMessageResources(
			"com.ralnoro.finserv.application-resources-creditfraud" );

		// Get request parameters.
		String name = req.getParameter( "name");
		String engine = getValidEngineName( req.getParameter( "engine"));
		// PARAMETER
		String desc = "";
		String inds = "unknown";
		LookupList listInfo = new LookupListImpl();
		try
			{
			// desc defaults to "" when absent; inds has no null check and must be present.
			if (req.getParameter( "desc") != null)
				{
				desc = java.net.URLDecoder.decode( req.getParameter( "desc"), "UTF-8");
				}
			inds = java.net.URLDecoder.decode( req.getParameter( "inds"), "UTF-8");

			listInfo.setEngine( engine);
			listInfo.setName( name);
			listInfo.setInds( inds);
			listInfo.setDesc( desc);
			// Both lookupListId and lookupListUpNbr must be decimal integer strings. The update
			// number travels with the definition to updateLookupListDefinition.
			listInfo.setId( new Integer( req.getParameter( "lookupListId"))); 
			listInfo.setLstupdtNbr( new Integer( req.getParameter( "lookupListUpNbr")));
			// Used for concurrency checking

			WebUtil.setParametersAsAttributes( req, 
				new String[] { "method", "contentOrList", "engine"});

			req.setAttribute( "contentOrList",
				getContentOrList( req.getParameter( "contentOrList")));

			req.setAttribute( "engine", engine);

			// Save the lookup list definition.
			_rulesService.updateLookupListDefinition( listInfo);
			}
		catch (java.io.UnsupportedEncodingException ex)
			{
			// Unlike createLookupList, a decode failure here is reported on the page instead of
			// being thrown.
			req.setAttribute( "errorMessage",
				msgs.getMessage( "rules.lookupLists.cannot.decode.txt"));
			}
		catch (OptimisticLockException ex)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.other.process.deleted.txt"));
			}
		catch (LookupListDescTooLongException ex)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.desc.too.long.txt"));
			}
		catch (BadLookupListContentsFileNameException ex)
			{
			req.setAttribute( "errorMessage",
				getBadLookupListContentsFileNameMessage(ex).getValue( req.getLocales()));
			}
		catch (DuplicateLookupListInputDatasetException ex)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.file.already.registered.fmt.txt", inds,
				ex.getLocalizedMessage()));
			}
		catch (ServiceException sx)
			{
			// The log message passes the exception object as the format argument, while the page
			// message uses its localized text for the request locales.
			String msg = msgs.getMessage(
				"rules.lookupLists.unexpected.save.fmt.txt", sx );
			log.error( msg + StringUtils.getPartialStackTrace( sx, 999));
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.unexpected.save.fmt.txt",
				sx.getLocalizedMessage( req.getLocales())));
			req.setAttribute( "errorDetails",
				StringUtils.getPartialStackTrace( sx, 999).split( "\r\n"));
			}

		req.setAttribute( "isTenantInstall",
			Boolean.valueOf( _multiOrgService.getIsTenantInstall()));

		// Report failure if it occurred.
		if (!StringUtil.isEmptyIgnoreSpace( (String) req.getAttribute( "errorMessage")))
			{
			// Show failure message and restore lookup list for editing.
			req.setAttribute( "confirmationMessage",
				"rules.lookupLists.unable.update.txt");
			// On failure the edited listInfo, filled up to the point where processing stopped, is
			// put back with the update attribute so the detail page shows it again.
			req.setAttribute( "listInfo", listInfo);
			req.setAttribute( "update", "1");

			// Keep focus on our page.
			forward = new ActionForward( mapping.findForward( "lookupListDetail"));
			}
		else
			{
			// Show success view.
			req.setAttribute( "confirmationMessage", "rules.lookupLists.saved.fmt.txt");
			req.setAttribute( "confirmationMsgParams", name);

			// Re-get list of all lookup lists.
			BusinessUnitItem businessUnit = _authManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals( businessUnit.getBuId());
			req.setAttribute( "isUsingWildBu", Boolean.valueOf( isUsingWildBu));

			boolean includeRefreshDateTime = StringUtil.isEmptyIgnoreSpace(
				_rulesService.getProperty( "webapp_lookup_list_loader_script_" + engine.toLowerCase()));
			Collection listsInfo;
			listsInfo = _rulesService.getLookupLists(
				engine, null, null, true, false,
				(isUsingWildBu ? null : businessUnit), null, includeRefreshDateTime);		
			req.setAttribute( "includeRefreshDateTime", Boolean.valueOf( includeRefreshDateTime));

			req.setAttribute( "lookupListIdsFromForeignBusinessUnits",
				 getIdsFromForeignBusinessUnits( listsInfo));
			req.setAttribute( "listsInfo", listsInfo);
			// Success always shows the list tab, overriding the contentOrList attribute set before
			// the save.
			req.setAttribute( "contentOrList", "list");
			// Pretend we clicked on list tab

			forward = mapping.findForward( "lookupListsDetail");
			}

		return forward;

		// end method updateLookupListDefinition
		}

	// ..................................................................................

	// support method called when clicking file name, to show rows as a table
	private void loadPageOfLookupListContents(
		HttpServletRequest req, String firstRowStr, LookupList listInfo)
		{
		// A missing, non-numeric or sub-one firstRow becomes 1: "abc" gives 1, "-5" gives 1, "40"
		// stays 40.
		Integer firstRow = null;
		try
			{
			firstRow = new Integer( firstRowStr);
			if (firstRow.intValue() < 1) firstRow = new Integer( 1);
			}
		catch (Throwable th)
			{
			firstRow = new Integer( 1);
			}
		listInfo.setFirstRow( firstRow);

		// A non-blank totalRows from the request is reused as is; only a blank value triggers a
		// row count from the service.
		String totalRowsStr = req.getParameter( "totalRows"); 

		// contents starts as an empty list, so a failure before the fetch still leaves zero rows
		// on listInfo and a shownCount of 0.
		List contents = new ArrayList();

		// get and cache mandatory parameters
		WebUtil.setParametersAsAttributes( req, 
			new String[] { "method", "contentOrList", "engine"});

		req.setAttribute( "contentOrList", getContentOrList( req.getParameter( "contentOrList")));
		// The engine is normalized again from the request parameter; it matches the engine already
		// set on listInfo only if the caller normalized the same parameter.
		req.setAttribute( "engine", getValidEngineName( req.getParameter( "engine")));

		// Show the contents of the indicated file as a table.
        try
			{
			String cols = req.getParameter( "columns");

			// Columns from the request take priority; a blank value falls back to the columns the
			// service returns for listInfo.
			cols = StringUtil.isEmptyIgnoreSpace( cols)
				? _rulesService.getLookupListColumns( listInfo) : cols;
			if (log.isDebugEnabled())
				{
				log.info( "Columns: " + cols);
				}

			// remove extra spaces and reject embedded quotes in field names
			if (cols != null)
				{
				// Runs of spaces collapse to one and the ends are trimmed: "  id   name  " becomes
				// "id name".
				cols = cols.trim().replaceAll( "( )+"," ");
				}
			// A double quote anywhere in the columns raises
			// BadLookupListContentsFieldNameException, which the catch below reports like one
			// raised by the service.
			if ( cols != null && cols.indexOf( "\"") >= 0 )
				{
				throw new BadLookupListContentsFieldNameException( cols);
				}

			listInfo.setTypedColumns( cols);
			// Fetches at most 32 rows starting at firstRow, using the typed columns just set.
			contents = _rulesService.getLookupListContents(
				listInfo, firstRow, LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE);

			Integer totalRows;
			if (StringUtil.isEmptyIgnoreSpace( totalRowsStr))
				{
				totalRows = new Integer(
					_rulesService.getLookupListContentsTotalRowCount( listInfo));
				}
			else
				{
				totalRows = new Integer( totalRowsStr);
				}

			listInfo.setTotalRows( totalRows);
			}
		catch (LookupListFieldListTooLongException ex)
			{
			req.setAttribute( "errorMessage", ResourceBundleUtil.getString(
				"rules.lookupLists.cols.too.long.fmt.txt",
				new String[] { listInfo.getInds() }, req.getLocales()));
			}
		catch (BadLookupListContentsFieldNameException bfx)
			{
			req.setAttribute( "errorMessage", getBadLookupListContentsFieldNameMessage(
				listInfo.getInds(), bfx).getValue( req.getLocales()));
			}
		catch (BadLookupListContentsFileNameException bfx)
			{
			req.setAttribute( "errorMessage",
				getBadLookupListContentsFileNameMessage( bfx).getValue( req.getLocales()));
			}
		catch (ServiceException sx)
			{
			MessageResources msgs = MessageResources.getMessageResources(
				"com.ralnoro.finserv.application-resources-creditfraud" );

			// The log message gets the exception object as its argument, while the page message
			// gets its localized text for the request locales.
			String msg = msgs.getMessage(
				"rules.lookupLists.no.contents.because.fmt.txt", listInfo.getInds(), sx);
			log.error( msg + StringUtils.getPartialStackTrace( sx, 999));

			req.setAttribute( "errorMessage", ResourceBundleUtil.getString(
				"rules.lookupLists.no.contents.because.fmt.txt",
				new String[] { listInfo.getInds(), sx.getLocalizedMessage( req.getLocales()) },
				req.getLocales()));
			req.setAttribute( "errorDetails",
				StringUtils.getPartialStackTrace( sx, 999).split( "\r\n"));
			}
		if ( req.getAttribute("errorMessage") != null ) { }

		// Save the data in the UI panel

		listInfo.setContents( contents);
		// shownCount is null only when the service returned null contents.
		req.setAttribute( "shownCount",
			(contents != null ? new Integer( contents.size()) : null));
		// rowCount always carries the page size of 32, not the number of rows returned, which is
		// shownCount.
		req.setAttribute( "rowCount", new Integer( LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE));
		}

	// ..................................................................................

	private ResourceEntry getBadLookupListContentsFileNameMessage(
		BadLookupListContentsFileNameException bfx)
		{
		// The exception message is taken as the file name. A bad extension is checked first;
		// otherwise a name ending in ".sas7bdat" gets the SAS naming message and any other name
		// gets the CSV naming message. Example: "x y.csv" with an accepted extension gets the CSV
		// key.
		String inds = bfx.getMessage();
		ResourceEntry res;
		if (!bfx.isExtensionOk())
			{
			// Extension was bad.
			res = new ResourceEntry(
				"rules.lookupLists.bad.contents.extension.fmt.txt",
				new String[] { inds });
			}
		else if (inds.endsWith( ".sas7bdat"))
			{
			res = new ResourceEntry(
				"rules.lookupLists.bad.contents.sas.name.fmt.txt",
				new String[] { inds });
			}
		else
			{
			res = new ResourceEntry(
				"rules.lookupLists.bad.contents.csv.name.fmt.txt",
				new String[] { inds });
			}

		return res;
		}

	// ..................................................................................

	private ResourceEntry getBadLookupListContentsFieldNameMessage(
		String inds, BadLookupListContentsFieldNameException bfx)
		{
		// The exception message is taken as the field name, and the cases are tried in order. A
		// non-null maximum length gives four parameters: inds, field, length and "key" or "data",
		// e.g. inds, "acct", "32", "key". A blank inds gives the same key with no parameters. A
		// blank field name gives it with inds only. Anything else is logged as unknown with a
		// stack trace.
		String fieldName = bfx.getMessage();
		ResourceEntry res;
		if (bfx.getMaxLength() != null)
			{
			res = new ResourceEntry(
				"rules.lookupLists.bad.column.fmt.txt",
					new String[] { inds, fieldName,
						"" + bfx.getMaxLength(),
						( bfx.isKeyColumn() ? "key" : "data" ) });
			}
		else if (StringUtil.isEmptyIgnoreSpace( inds))
			{
			res = new ResourceEntry(
				"rules.lookupLists.bad.column.fmt.txt");
			}
		else if (StringUtil.isEmptyIgnoreSpace( fieldName))
			{
			// No columns or variables in data set.
			res = new ResourceEntry(
				"rules.lookupLists.bad.column.fmt.txt",
				new String[] { inds });
			}
		else
			{
			// Unexpected.
			res = new ResourceEntry(
				"rules.lookupLists.unknown.error.fmt.txt", new String[] {
					bfx.getMessage(), inds, fieldName, "" + bfx.getMaxLength() });
			log.error( res.getValue());
			bfx.printStackTrace();
			}

		return res;
		}

	// ..................................................................................

	// Support method called when user clicks on upload.  Called by routines that
	// upload new files and routines that replace existing files.
	private String uploadFileAndCatch(
		HttpServletRequest req, String engine, String inds, boolean replace,
		boolean deleteOnFailure)
		{
		// Runs the upload and turns each known failure into errorMessage, plus errorDetails for
		// upload and general service failures. It returns the service's file name on success and
		// the given inds otherwise, so callers check errorMessage rather than the return value.
		MessageResources msgs = MessageResources.getMessageResources(
			"com.ralnoro.finserv.application-resources-creditfraud" );

		// Now do the upload and report any major failures.
		try
			{
			inds = _rulesService.loadLookupListContentsFile( req, engine, replace, deleteOnFailure);
			// On success the uploaded file name replaces inds.
			}
		catch (LookupListNonMatchingKeysException ex)
			{
			// A blank new key set gets the no-columns message. Otherwise the old and new keys are
			// both shown as a mismatch.
			if (StringUtil.isEmptyIgnoreSpace( ex.getNewKeys()))
				{
				req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
					"rules.lookupLists.no.cols.to.upload.fmt.txt", inds));
				}
			else
				{
 				req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
					"rules.lookupLists.cols.not.match.fmt.txt",
					inds, ex.getOldKeys(), ex.getNewKeys()));
				}
			}
		catch (LookupListFieldListTooLongException ex)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.cols.too.long.fmt.txt", inds));
			}
		catch (LookupListContentsFileExistsException aex)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(),
				"rules.lookupLists.pre.exist.contents.fmt.txt", aex.getMessage()));
			}
		catch (BadLookupListContentsFileNameException bfx)
			{
			req.setAttribute( "errorMessage",
				getBadLookupListContentsFileNameMessage( bfx).getValue( req.getLocales()));
			}
		catch (LookupListUploadFailedException ufx)
			{
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.upload.failed.fmt.txt",
				inds, engine, ufx.getMessage()));
			// The service log is split on CRLF or LF so each log line is shown separately.
			req.setAttribute( "errorDetails", ufx.getLogMessages().split( "\r?\n"));
			}
		catch (ServiceException sx)
			{
			String msg = msgs.getMessage(
				"rules.lookupLists.cannot.upload.fmt.txt", sx);
			log.error( msg + StringUtils.getPartialStackTrace( sx, 999));
			req.setAttribute( "errorMessage", msgs.getMessage( req.getLocale(), 
				"rules.lookupLists.cannot.upload.fmt.txt",
				sx.getLocalizedMessage( req.getLocales())));
			req.setAttribute( "errorDetails",
				StringUtils.getPartialStackTrace( sx, 999).split( "\r\n"));
			}

		if (log.isDebugEnabled())
			{
			log.info( "Error message: " + req.getAttribute( "errorMessage"));
			}

		return inds;

		// end method uploadFileAndCatch
		}

	// ..................................................................................

	private String getValidEngineName( String engine)
		{
		return StringUtil.isEmptyIgnoreSpace( engine) ? ""
			: (engine.equalsIgnoreCase( "OSE") ? "OSE" : "AGE");
		}

	private boolean isInsideFolder( String folder, String fileName)
		{
		try
			{
			// Both paths are canonicalized before comparing, and a trailing separator is added to
			// the base. With base "/data/lookup", "/data/lookup/../x.csv" becomes "/data/x.csv"
			// and is rejected, and "/data/lookupX/a" fails the "/data/lookup/" prefix. A null
			// folder resolves to the working directory, and any I/O error counts as outside.
			String base = new File( folder == null ? "" : folder).getCanonicalPath();
			String path = new File( fileName).getCanonicalPath();
			String prefix = base.endsWith( File.separator) ? base : base + File.separator;
			return path.startsWith( prefix);
			}
		catch (java.io.IOException ex)
			{
			return false;
			}
		}

	private String getContentOrList( String contentOrList)
		{
		// Only a blank value or exactly "list" gives "list"; the check is case-sensitive, so
		// "LIST" or any other text gives "content".
		return StringUtil.isEmptyIgnoreSpace( contentOrList)
			|| contentOrList.equals( "list") ? "list" : "content";
		}

	// ..................................................................................

	// support data
	private static final boolean ONLY_LISTS = true;
	/**
	 * Page size for contents paging; it is passed to the service and reported to the page as
	 * rowCount.
	 */
	public static final int LOOKUP_LIST_CONTENTS_ROWS_PER_PAGE = 32;

	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	protected final Log log = LogFactory.getLog( getClass().getName());

	}
