/*
 * Serves the rules screens that list, view, create, edit, save and delete segments and variables,
 * and export variables. Each handler checks a privilege through RulesService, reads request
 * parameters, calls RulesService, MultiOrgService, AuthorizationManager or DataMaskingService, and
 * puts the results on the request (or on a ModelAndView for redirects) before returning a view
 * name. Service exceptions are caught per handler and become confirmationMessage and errorMessage
 * keys plus a fallback view, usually the variable or segment listing. The only shared state is the
 * set of service references fetched once in the constructor, so nothing per request is kept in
 * fields. The save and delete handlers send the form's lstUpdtNbr, timestamps and ids back to the
 * service unchanged, so forms must post back exactly what the view screens put out.
 */
package com.ralnoro.finserv.creditfraud.rules.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNameException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNumericValueException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateNameException;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableValueTooLongException;
import com.ralnoro.finserv.creditfraud.rules.VariableAlreadyDeployedException;
import com.ralnoro.finserv.creditfraud.rules.VariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.MaxSegmentCounts;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring creates one instance of this controller and every request shares it, so the fields below
 * hold only services and helpers and must never hold request data.
 */
@Controller
public class VariableActions
{
	 /**
	  * Every segment and variable lookup, update, privilege check and limit query goes through
	  * this service.
	  */
	 private RulesService _rulesService;
	 /**
	  * Supplies the user's working business unit, the map and list of units they may use, and
	  * their unit ids.
	  */
	 private AuthorizationManager _authorizationManager;
	 private MultiOrgService _multiOrgService;
	 /**
	  * Supplies the masking type and masking option lists that every variable form needs.
	  */
	 private DataMaskingService _dataMaskingService;
	 private final Logger log = LogManager.getLogger(getClass().getName());
	 /**
	  * Turns message keys into text for the error messages that handlers build right away rather
	  * than leaving to the view.
	  */
	 private ResourceBundleUtil resourceBundleUtil;
	
	 /**
	  * The beans are fetched by name from the application registry and cast. A registry that lacks
	  * a name or holds a bean of another type makes construction fail, so the controller cannot be
	  * created at all.
	  */
	 public VariableActions()
	 {
	     AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();

	     resourceBundleUtil = appRegistry.getResourceBundleUtil();
	     _rulesService = (RulesService)appRegistry.getBean("rulesService");
	     _authorizationManager = (AuthorizationManager)appRegistry.getBean("authorizationManager");
	     _multiOrgService = (MultiOrgService)appRegistry.getBean("multiorgService");
	     _dataMaskingService = (DataMaskingService)appRegistry.getBean("dataMaskingService");	 
	 }

  /**
   * Needs UPDTRULE and fills the overview page with segment use info for the user's working
   * business unit, plus the tenant install flag.
   */
  @RequestMapping("/listVariableFolders.action")
  public String listVariableFolders(HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
	  // The entry log is guarded by the debug check but written at info level, so it appears only
	  // when debug is on; the same pattern runs through every handler here.
	  if (log.isDebugEnabled())
          log.info("entering listVariableFolders: " + StringUtils.toString(req.getParameterMap()));
	  _rulesService.checkForPrivilege("UPDTRULE", "VariableActions.listVariableFolders");

	  BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        req.setAttribute("segmentUseInfoMap", _rulesService.getSegmentUseInfo(businessUnit));
        req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

        // Hands WebUtil the name of the request parameter method, the one parameter name passed in
        // most handlers.
        WebUtil.setParametersAsAttributes(req, new String[] {
            "method"
        });
      return "variablesOverviewLayout";
  }
  
  @RequestMapping("/listSegments.action")
  public String listSegments(HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
	  if (log.isDebugEnabled())
          log.info("entering listSegments: " + StringUtils.toString(req.getParameterMap()));
	  _rulesService.checkForPrivilege("UPDTRULE", "VariableActions.listSegments");

	  // definer is passed to the service unchanged; this handler does not check its value.
	  String segMorgId = req.getParameter("segmorgid");
	  String definer = req.getParameter("definer");
	  // A blank or all-space segmorgid gives null, and any other value must parse as an int, for
	  // example "12" gives 12, while "x" throws NumberFormatException. Every handler that reads
	  // segmorgid uses this same rule.
	  Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
	  // Wrapping the single node in a one-element list narrows the tenant-based segment query to
	  // the one multi-org node chosen by segmorgid.
	  MultiOrgNode tenantMultiOrgs[] = {
	      _multiOrgService.getMultiOrgNode(segmentMultiOrgId)
	  };
	  req.setAttribute("segments", _rulesService.getSegmentsForTenants(Arrays.asList(tenantMultiOrgs), definer));
	  req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());

	  WebUtil.setParametersAsAttributes(req, new String[] {
	      "method"
	  });
      return "segmentsDetailLayout";
  }

  /**
   * Builds a UserSegment from the posted form fields and saves it. On success it shows the
   * variables of the saved segment, and on SegmentNotAvailableException it shows the update form
   * again with the user's input and the lookup data that form needs.
   */
  @CSRFProtect
  @RequestMapping(value={
      "/saveSegment.action"
  }, method={
      RequestMethod.POST
  })
  public String saveSegment(HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException
  {
	  if (log.isDebugEnabled())
          log.info("entering saveSegment: " + StringUtils.toString(req.getParameterMap()));
	  String definer = req.getParameter("definer");
	  // Definers "I" and "O" need UPDTAPISEG, and any other value, including a missing definer,
	  // needs UPDTVSEG; deleteSegment, newSegment and editSegment split the privilege the same
	  // way.
	  if ("I".equals(definer) || "O".equals(definer))
          _rulesService.checkForPrivilege("UPDTAPISEG", "VariableActions.saveSegment");
	  else
          _rulesService.checkForPrivilege("UPDTVSEG", "VariableActions.saveSegment");
	  BusinessUnitItem workingBusinessUnit = _authorizationManager.getWorkingBusinessUnitItem();
	  BusinessUnitItem segmentBusinessUnit = null;
	  String segmentBusinessUnitId = req.getParameter("segmentBusinessUnitId");
	  // Only a user whose working unit is the wildcard id may pick the segment's business unit
	  // through segmentBusinessUnitId, which is looked up in the authorized units map. Any other
	  // user always saves into their own working unit, and the parameter is ignored.
	  if (workingBusinessUnit.getBuId().equals(AuthorizationFilter.WILD_BU_ID))
	  {
          if (segmentBusinessUnitId != null)
              segmentBusinessUnit = _authorizationManager.getBusinessUnitsMap().get(Long.valueOf(segmentBusinessUnitId));
	  } else
	  {
          segmentBusinessUnit = workingBusinessUnit;
	  }

	  UserSegment segment = new UserSegment();
	  String segmentId = req.getParameter("segmentId");
	  // Ids and the update number go through getInt, which passes -1 as the fallback argument to
	  // the service's integer parser.
	  segment.setSegmentId(getInt(segmentId));
	  // The update number and both timestamps are taken from the form as sent and passed to the
	  // service along with the segment.
	  segment.setLstUpdtNbr(getInt(req.getParameter("segmentUpNbr")));
	  segment.setSegmentPrefixChar(req.getParameter("segmentPrefixChar"));
	  String segmentKeyFields = req.getParameter("segmentKeyFieldIds");
	  if (segmentKeyFields != null)
	  {

          segment.setSegmentKeyFieldIds(segmentKeyFields);
	  }
	  segment.setSegmentAcronym(req.getParameter("segment"));
	  java.util.Date d = new java.util.Date();
	  // Both timestamps arrive as millisecond counts; a missing or non-numeric value throws
	  // NumberFormatException before any save is tried.
	  d.setTime(Long.parseLong(req.getParameter("lstUpdtTimestamp")));
	  segment.setLstUpdtTimestamp(d);
	  d = new java.util.Date(Long.parseLong(req.getParameter("createTimestamp")));
	  segment.setCreateTimestamp(d);
	  segment.setCreateUser(req.getParameter("createUser"));
	  segment.setLstUpdtUser(req.getParameter("lstUpdtUser"));
	  String segMorgId = req.getParameter("segmorgid");
	  String activity = req.getParameter("activity");
	  Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
	  segment.setSegmentMultiOrgId(segmentMultiOrgId);
	  // Business unit id and name are set only for definers other than "I" and "O", so segments of
	  // those two definers are saved with no unit.
	  if (!"I".equals(definer) && !"O".equals(definer))
	  {
		  segment.setSegmentBusinessUnitId(segmentBusinessUnit.getBuId());
		  segment.setSegmentBusinessUnitName(segmentBusinessUnit.getBuName());
	  }
	  try
	  {
          // The description arrives URL-encoded: "a%20b" and "a+b" both decode to "a b". A missing
          // description is stored as an empty string, not null.
          String decodedValue = "";
          String encodedValue = req.getParameter("segmentDesc");
          if (encodedValue != null)
          {
              decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
              segment.setSegmentDesc(decodedValue);
          } else
          {
              segment.setSegmentDesc("");
          }
	  }
	  catch(UnsupportedEncodingException ex)
	  {
          // The failure is logged with text from the resource bundle, and the exception thrown
          // carries a resource key for the error page.
          String msg = resourceBundleUtil.getString("variable.VariablesAction.cannotDecodeSegment.txt");
          log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
          throw new ApplicationException(new ResourceEntry("variable.variablesAction.cannotDecodeSegment.txt"), ex);
	  }
	  // The view stays variablesDetailLayout unless the save fails with
	  // SegmentNotAvailableException, which switches it to segmentUpdateLayout.
	  String view = "variablesDetailLayout";
	  try
	  {
          // From here on the returned segment replaces the one built from the form, so the reload
          // and listing below use the acronym and multi-org id the service returned.
          segment = _rulesService.saveSegment(segment, Boolean.TRUE.booleanValue(), definer);
          if (log.isDebugEnabled())
              log.info("Saved " + segment);
          req.setAttribute("confirmationMessage", "variable.variablesAction.savedSegment.txt");
          // segmentInfo is loaded again by acronym, so the page shows the segment as the service
          // now reads it.
          req.setAttribute("segmentInfo", _rulesService.getSegment(segment.getSegmentAcronym(), segmentMultiOrgId, definer));
          req.setAttribute("segment", segment.getSegmentAcronym());
          req.setAttribute("refreshOverview", Boolean.valueOf(true));
          // With the wildcard working unit, null is passed as the business unit to getVariables,
          // and otherwise the working unit is passed; every listing in this class follows this
          // rule.
          boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(workingBusinessUnit.getBuId());
          req.setAttribute("isUsingWildBu", Boolean.valueOf(isUsingWildBu));
          List variables = _rulesService.getVariables(definer, activity, segment.getSegmentAcronym(), segment.getSegmentMultiOrgId(), req.getParameter("depth"), isUsingWildBu ? null : workingBusinessUnit, null);
          req.setAttribute("variables", variables);
	  }
	  catch(SegmentNotAvailableException sna)
	  {
          // The localized message is preferred; when it is blank, a partial stack trace of the
          // exception is shown instead, so errorMessage is never left empty.
          String msg = sna.getLocalizedMessage(req.getLocales());
          if (StringUtil.isEmptyIgnoreSpace(msg))
              msg = StringUtils.getPartialStackTrace(sna, 999);
          req.setAttribute("errorMessage", msg);
          req.setAttribute("confirmationMessage", "variable.variablesAction.cannotSaveUserSegment.fmt.txt");
          req.setAttribute("confirmationMsgParams", definer);
          // The segment built from the form goes back to the form, so the user's input is kept,
          // along with the key fields, prefix characters and maximum length that the form needs.
          req.setAttribute("segmentInfo", segment);
          req.setAttribute("segment", segment.getSegmentAcronym());
          req.setAttribute("keyFields", _rulesService.getKeyFields());
          req.setAttribute("definer", definer);
          List availableSegmentPrefixChars = _rulesService.getAvailableSegmentPrefixChars(segment.getSegmentPrefixChar(), segmentMultiOrgId);
          req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
          req.setAttribute("maxSegmentLength", _rulesService.getMaxSegmentLength(definer));
          view = "segmentUpdateLayout";
	  }
	  req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
	  // The count stays 0 when no segmorgid was given, so in that case only a null limit sets the
	  // flag below.
	  int numberSegmentsInUse = 0;
	  if (segmentMultiOrgId != null)
	  {
          MultiOrgNode oneMorg[] = {
              _multiOrgService.getMultiOrgNode(segmentMultiOrgId)
          };
          numberSegmentsInUse = _rulesService.getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
	  }
	  MaxSegmentCounts maxUserSegmentCounts = _rulesService.getMaxSegmentCounts(definer);
	  // noMoreSegments is set when no working limit exists or when the segments in use reach it;
	  // for example, a limit of 5 with 5 in use sets it, and 4 in use does not.
	  if (maxUserSegmentCounts.getWorkingMaxSegments() == null || numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxSegments().intValue())
          req.setAttribute("noMoreSegments", Integer.valueOf(1));
	  WebUtil.setParametersAsAttributes(req, new String[] {
	      "method", "segment"
	  });
	  return view;
  }


  /**
   * Deletes a segment; the CSRF token is checked before the action runs.
   */
  @CSRFProtect
  @RequestMapping(value="/deleteSegment.action", method=RequestMethod.POST)
	public ModelAndView deleteSegment(HttpServletRequest req, HttpServletResponse res)
	  throws ApplicationException
	{
		if(log.isDebugEnabled())
			log.info("entering deleteSegment: " + StringUtils.toString(req.getParameterMap()));
		// Nothing is checked or looked up before the privilege check decided by definer.
		String definer = req.getParameter("definer");
		if ("I".equals(definer) || "O".equals(definer))
			_rulesService.checkForPrivilege("UPDTAPISEG", "VariableActions.deleteSegment");
		else
			_rulesService.checkForPrivilege("UPDTVSEG", "VariableActions.deleteSegment");
		BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
		// Both values go through Integer.parseInt, so a missing or non-numeric segmentId or
		// segmentUpNbr throws NumberFormatException before the service is called.
		Integer segmentId = Integer.parseInt(req.getParameter("segmentId"));
		Integer lstUpdtNbr = Integer.parseInt(req.getParameter("segmentUpNbr"));
		String segMorgId = req.getParameter("segmorgid");
		Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
		// Both outcomes end in a redirect to the variable listing, with the messages and listing
		// parameters carried as model values instead of request attributes.
		ModelAndView mav = new ModelAndView("redirect:/listVariables.action");
		try
		{
			_rulesService.deleteSegment(segmentId, lstUpdtNbr, definer);
			mav.addObject("confirmationMessage", "variable.variablesAction.deletedSegment.txt");
			// After a delete the listing is reset to all segments, since the deleted one no longer
			// exists.
			mav.addObject("segment", "all");
		}
		catch(SegmentNotAvailableException sna)
		{
			// The description is decoded only to fill the failure message; a missing description
			// gives an empty string.
			String decodedValue = "";
			try
			{
				String encodedValue = req.getParameter("segmentDesc");
				if (encodedValue != null)
					decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
			}
			catch(UnsupportedEncodingException e)
			{
				throw new ApplicationException(e);
			}
			String msg = sna.getLocalizedMessage(req.getLocales());
			if (StringUtil.isEmptyIgnoreSpace(msg))
				msg = StringUtils.getPartialStackTrace(sna, 999);
			mav.addObject("errorMessage", msg);
			mav.addObject("confirmationMessage", "variable.variablesAction.cannotDeleteUserSegment.fmt.txt");
			// Definer, decoded description and segment acronym are joined into one string,
			// separated by the character with code 0x1F; for example "V", "Cards" and "V01" become
			// V, separator, Cards, separator, V01.
			mav.addObject("confirmationMsgParams", definer + (char)Integer.parseInt("1F",16) + decodedValue + (char)Integer.parseInt("1F",16) + req.getParameter("segment"));
			mav.addObject("segment", req.getParameter("segment"));
		}
		// These echo the listing parameters from the request, so the redirected listing opens on
		// the same definer, activity, depth and tenant.
		mav.addObject("definer", req.getParameter("definer"));
		mav.addObject("activity", req.getParameter("activity"));
		mav.addObject("depth", req.getParameter("depth"));
		mav.addObject("segmorgid", req.getParameter("segmorgid"));
		mav.addObject("isTenantInstall", _multiOrgService.getIsTenantInstall());
		mav.addObject("refreshOverview", Boolean.valueOf(true));
		return mav;
	}

	/**
	 * Opens the form for a new segment by asking the service for a segment under a template
	 * acronym. When the service reports no segment is available, it redirects to the listing with
	 * a message built from the working segment limit.
	 */
	@RequestMapping("/newSegment.action")
	public ModelAndView newSegment(HttpServletRequest req, HttpServletResponse res)
	  throws ApplicationException
	{
		if(log.isDebugEnabled())
		{
			log.info("entering newSegment: " + StringUtils.toString(req.getParameterMap()));
		}
		String definer = req.getParameter("definer");
		if ("I".equals(definer) || "O".equals(definer))
		{
			_rulesService.checkForPrivilege("UPDTAPISEG", "VariableActions.newSegment");
		}
		else
		{
			_rulesService.checkForPrivilege("UPDTVSEG", "VariableActions.newSegment");
		}
		String segMorgId = req.getParameter("segmorgid");
		String segType = req.getParameter("segType");
		// With no segType given, the template acronym is picked by definer: "I" gives "I##", "O"
		// gives "O##", and any other value gives "V##".
		if (segType == null || "".equals(segType))
		{
			if ("I".equals(definer))
			{
				segType = "I##";
			}
			else if ("O".equals(definer))
			{
				segType = "O##";
			}
			else
			{
				segType = "V##";
			}
		}
		Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
		UserSegment segmentInfo = null;
		try
		{
			segmentInfo = _rulesService.getSegment(segType, segmentMultiOrgId, definer);
		}
		catch(SegmentNotAvailableException e)
		{
			ModelAndView mav = new ModelAndView("redirect:/listVariables.action");
			mav.addObject("confirmationMessage", "variable.variablesAction.cannotAddUserSegment.fmt.txt");
			mav.addObject("confirmationMsgParams", definer);
			MaxSegmentCounts maxUserSegmentCounts = _rulesService.getMaxSegmentCounts(definer);
			// The four message arguments are the working limit, the definer, the label of the
			// tenant node, and the string form of the whole MaxSegmentCounts object.
			mav.addObject("errorMessage", new ResourceEntry("variable.variablesAction.definedMaxUserSegments.fmt.txt", new String[] {
					"" + maxUserSegmentCounts.getWorkingMaxSegments(), definer, _multiOrgService.getMultiOrgNode(segmentMultiOrgId).getLabel(), "" + maxUserSegmentCounts
				}));
			mav.addObject("definer", req.getParameter("definer"));
			mav.addObject("activity", req.getParameter("activity"));
			mav.addObject("segment", req.getParameter("segment"));
			mav.addObject("depth", req.getParameter("depth"));
			mav.addObject("segmorgid", req.getParameter("segmorgid"));
			mav.addObject("isTenantInstall", _multiOrgService.getIsTenantInstall());
			return mav;
		}
		req.setAttribute("segmentInfo", segmentInfo);
		req.setAttribute("keyFields", _rulesService.getKeyFields());
		if(log.isDebugEnabled())
		{
			log.info("segmentInfo: " + segmentInfo);
		}
		// The available prefix characters are fetched with the segment's current prefix character,
		// for the form to offer.
		List availableSegmentPrefixChars = _rulesService.getAvailableSegmentPrefixChars(segmentInfo.getSegmentPrefixChar(), segmentMultiOrgId);
		req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
		req.setAttribute("maxSegmentLength", _rulesService.getMaxSegmentLength(definer));
		// Units offered on the form leave out the wildcard id and, when segmorgid was given, any
		// unit whose root multi-org id differs. For example, with segmorgid 7 and units rooted at
		// 7, 7 and 9, two are kept; with no segmorgid every non-wildcard unit is kept.
		List legalBusinessUnits = new ArrayList();
		for(Iterator buIter = _authorizationManager.getBusinessUnits().iterator(); buIter.hasNext();)
		{
			Object o = buIter.next();
			BusinessUnitItem bu = (BusinessUnitItem)o;
			if (!AuthorizationFilter.WILD_BU_ID.equals(bu.getBuId()) && (segmentMultiOrgId == null || segmentMultiOrgId.equals(bu.getRootMultiOrgId())))
			{
				legalBusinessUnits.add(bu);
			}
		}
		req.setAttribute("legalBusinessUnits", legalBusinessUnits);
		req.setAttribute("workingBuName", _authorizationManager.getWorkingBusinessUnitItem().getBuName());
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		WebUtil.setParametersAsAttributes(req, new String[] {
			"method"
		});
		return new ModelAndView("segmentUpdateLayout");
	}

	/**
	 * Opens the update form for an existing segment found by acronym (segmentName). It falls back
	 * to the segment list when a template acronym finds no segment or when the service raises
	 * OptimisticLockException.
	 */
	@RequestMapping("/editSegment.action")
	public String editSegment(HttpServletRequest req, HttpServletResponse res)
	  throws ApplicationException
	{
		if(log.isDebugEnabled())
			log.info("entering editSegment: " + StringUtils.toString(req.getParameterMap()));
		String definer = req.getParameter("definer");
		if ("I".equals(definer) || "O".equals(definer))
			_rulesService.checkForPrivilege("UPDTAPISEG", "VariableActions.editSegment");
		else
			_rulesService.checkForPrivilege("UPDTVSEG", "VariableActions.editSegment");
		String segmentAcronym = req.getParameter("segmentName");
		String segMorgId = req.getParameter("segmorgid");
		Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
		String view = "segmentUpdateLayout";
		
		try
		{
			UserSegment segmentInfo = null;
			segmentInfo = _rulesService.getSegment(segmentAcronym, segmentMultiOrgId, definer);
			// A null result counts as the segment limit being reached only for the three template
			// acronyms; a null for any other acronym goes on to the form.
			if(segmentInfo == null && ("V##".equals(segmentAcronym) || "I##".equals(segmentAcronym) || "O##".equals(segmentAcronym)))
			{
				req.setAttribute("confirmationMessage", "variable.variablesAction.cannotAddSegment.txt");
				// This message takes the limit object's string form and the node's name, where
				// newSegment uses the working limit and the node's label.
				req.setAttribute("errorMessage", new ResourceEntry("variable.variablesAction.definedMaxSegments.fmt.txt", new String[] {
						 _rulesService.getMaxSegmentCounts(definer) + "",  _multiOrgService.getMultiOrgNode(segmentMultiOrgId).getName()
				}));
				MultiOrgNode tenantMultiOrgs[] = {
						_multiOrgService.getMultiOrgNode(segmentMultiOrgId)
				};
				req.setAttribute("segments", _rulesService.getSegmentsForTenants(Arrays.asList(tenantMultiOrgs), definer));
				req.setAttribute("refreshOverview", Boolean.valueOf(true));
				req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
				WebUtil.setParametersAsAttributes(req, new String[] {
						"method"
				});
				return "segmentsDetailLayout";
			}
			req.setAttribute("segmentInfo", segmentInfo);
			req.setAttribute("keyFields", _rulesService.getKeyFields());
			if(log.isDebugEnabled())
				log.info("segmentInfo: " + segmentInfo);
			List availableSegmentPrefixChars = _rulesService.getAvailableSegmentPrefixChars(segmentInfo.getSegmentPrefixChar(), segmentMultiOrgId);
			req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
			req.setAttribute("maxSegmentLength", _rulesService.getMaxSegmentLength(definer));
			List legalBusinessUnits = new ArrayList();
			// Offers the same business unit list as newSegment.
			for(Iterator buIter = _authorizationManager.getBusinessUnits().iterator(); buIter.hasNext();)
			{
				Object o = buIter.next();
				BusinessUnitItem bu = (BusinessUnitItem)o;
				if (!AuthorizationFilter.WILD_BU_ID.equals(bu.getBuId()) && (segmentMultiOrgId == null || segmentMultiOrgId.equals(bu.getRootMultiOrgId())))
					legalBusinessUnits.add(bu);
			}
	
			req.setAttribute("legalBusinessUnits", legalBusinessUnits);
			req.setAttribute("workingBuName", _authorizationManager.getWorkingBusinessUnitItem().getBuName());
		}
		catch(OptimisticLockException olx)
		{
			// The message text is resolved here with the request's locales, while
			// confirmationMessage stays a key for the view to resolve.
			req.setAttribute("confirmationMessage", "variable.variablesAction.cannotEditSegment.txt");
			req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.segmentBeenUpdatedOrDeleted.txt", req.getLocales()));
			MultiOrgNode tenantMultiOrgs[] = {
					_multiOrgService.getMultiOrgNode(segmentMultiOrgId)
			};
			req.setAttribute("segments", _rulesService.getSegmentsForTenants(Arrays.asList(tenantMultiOrgs), definer));
			req.setAttribute("refreshOverview", Boolean.valueOf(true));
			view = "segmentsDetailLayout";
		}
		// These two steps run for the form and for the fallback alike.
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		WebUtil.setParametersAsAttributes(req, new String[] {
				"method"
		});
		return view;
	}

	/**
	 * Shows a single segment, looked up by its acronym (segmentName) and multi-org id.
	 */
	@RequestMapping("/viewSegment.action")
	public ModelAndView viewSegment(HttpServletRequest req, HttpServletResponse res)
	  throws ApplicationException
	{
		if(log.isDebugEnabled())
			log.info("entering viewSegment: " + StringUtils.toString(req.getParameterMap()));
		// Viewing needs only UPDTRULE, unlike editing, which needs a definer-specific privilege.
		_rulesService.checkForPrivilege("UPDTRULE", "VariableActions.viewSegment");
		String segmentAcronym = req.getParameter("segmentName");
		String segMorgId = req.getParameter("segmorgid");
		String definer = req.getParameter("definer");
		Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
		UserSegment segmentInfo = null;
		try
  		{
      		// Any ServiceException from the lookup, not just one subtype, redirects to the listing
      		// with the updated-or-deleted message.
      		segmentInfo = _rulesService.getSegment(segmentAcronym, segmentMultiOrgId, definer);
		}
    	catch(ServiceException e)
    	{
    		ModelAndView mav = new ModelAndView("redirect:/listVariables.action");
    		mav.addObject("confirmationMessage", "variable.variablesAction.segmentBeenUpdatedOrDeleted.txt");
    		mav.addObject("confirmationMsgParams", definer);
    		mav.addObject("definer", req.getParameter("definer"));
    		mav.addObject("activity", req.getParameter("activity"));
    		mav.addObject("depth", req.getParameter("depth"));
    		mav.addObject("segmorgid", req.getParameter("segmorgid"));	
    		mav.addObject("isTenantInstall", _multiOrgService.getIsTenantInstall());
    		mav.addObject("refreshOverview", Boolean.valueOf(true));
        	return mav;
    	}

		req.setAttribute("segmentInfo", segmentInfo);
		if(log.isDebugEnabled())
			log.info("segmentInfo: " + segmentInfo);
		req.setAttribute("maxSegmentLength", _rulesService.getMaxSegmentLength(definer));
		req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
		// isAccessibleBU is true when the segment's business unit id is among the ids of units the
		// current user may use, so the view can tell if the user may act on it.
		req.setAttribute("isAccessibleBU", Boolean.valueOf(_authorizationManager.getBusinessUnitIds().contains(segmentInfo.getSegmentBusinessUnitId())));
		WebUtil.setParametersAsAttributes(req, new String[] {
				"method"
		});
		return new ModelAndView("segmentDetailLayout");
	}

  
  /**
   * Lists the variables of the given segment, or of all segments when none is given.
   */
  @RequestMapping("/listVariables.action")
  public ModelAndView listVariables(HttpServletRequest req, HttpServletResponse res)
	  throws ApplicationException
	{
		if(log.isDebugEnabled())
			log.info("entering listVariables: " + StringUtils.toString(req.getParameterMap()));
		_rulesService.checkForPrivilege("UPDTRULE", "VariableActions.listVariables");
		BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
		String definer = req.getParameter("definer");
		String activity = req.getParameter("activity");
		String segment = req.getParameter("segment");
		String depth = req.getParameter("depth");
		String segMorgId = req.getParameter("segmorgid");
		String componentType = req.getParameter("componentType");
		Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
		UserSegment segmentInfo = null;
		if(StringUtil.isEmptyIgnoreSpace(segment))
			segment = "all";
    	else 	
    	if(!segment.equals("all"))
		{
			if (!definer.equals("system") && !segment.equals("RUA"))
			{
				try 
				{
					segmentInfo = _rulesService.getSegment(segment, segmentMultiOrgId, definer);
				}
				catch(ServiceException e)
				{
					// A failed lookup redirects back to this same action without a segment
					// parameter, so the second request lists all segments.
					ModelAndView mav = new ModelAndView("redirect:/listVariables.action");
					mav.addObject("confirmationMessage", "variable.variablesAction.segmentBeenUpdatedOrDeleted.txt");
					mav.addObject("confirmationMsgParams", definer);
					mav.addObject("definer", req.getParameter("definer"));
					mav.addObject("activity", req.getParameter("activity"));
					mav.addObject("depth", req.getParameter("depth"));
					mav.addObject("segmorgid", req.getParameter("segmorgid"));	
					mav.addObject("isTenantInstall", _multiOrgService.getIsTenantInstall());
					mav.addObject("refreshOverview", Boolean.valueOf(true));
		        	return mav;
				}
			}
			else
			{
				segmentInfo = new UserSegment(_rulesService.getSegmentFromAcronym(segment));
			}
			req.setAttribute("segmentInfo", segmentInfo);
		}
		boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
		req.setAttribute("isUsingWildBu", Boolean.valueOf(isUsingWildBu));
		req.setAttribute("workingBuId", businessUnit.getBuId());
		req.setAttribute("workingBuName", businessUnit.getBuName());
		List variables = _rulesService.getVariables(definer, activity, segment, segmentMultiOrgId, depth, isUsingWildBu ? null : businessUnit, componentType);
		req.setAttribute("variables", variables);
		// Fills display text on each listed variable in place; for example, test count 2 and
		// production count 3 give "2 Testing Rules, 3 Production Rules".
		for(Iterator i = variables.iterator(); i.hasNext();)
		{
			ListableVariable variable = (ListableVariable)i.next();
			variable.setUseCounts((new StringBuilder()).append(variable.getTestUseCount()).append(" Testing Rules, ").append(variable.getProdUseCount()).append(" Production Rules").toString());
			// A variable whose segment id version starts with "10" is cast to UserVariable and
			// shown with its build, as in "AMT (build 42)", while a build id of Integer.MAX_VALUE
			// is shown as "AMT (not deployed)".
			if(variable.getSegmentIdVersion().startsWith("10"))
			{
				UserVariable userVar = (UserVariable)variable;
				if(userVar.getBuildId() != 0x7fffffff)
					userVar.setTypeInfo((new StringBuilder()).append(variable.getFieldName()).append(" (build ").append(userVar.getBuildId()).append(")").toString());
				else
					userVar.setTypeInfo((new StringBuilder()).append(variable.getFieldName()).append(" (not deployed)").toString());
			} else
			if(variable.getSegmentAcronym().startsWith("RUA"))
			{
				UserVariable userVar = (UserVariable)variable;
				userVar.setTypeInfo((new StringBuilder()).append(variable.getFieldName()).toString());
			} else
			{
				// Character types show their length, so a field length of 8 gives "8-Byte
				// Character"; any other type name is shown as is.
				String typeLength = variable.getVariableType().startsWith("Character") ? (new StringBuilder()).append(variable.getFieldLength()).append("-Byte Character").toString() : variable.getVariableType();
				variable.setTypeInfo(typeLength);
			}
		}
	
		// Without the UNICODE_CHARACTER_CLASS flag, \p{Print} covers only printable ASCII and the
		// space. Tabs, line breaks and non-ASCII letters such as "é" are therefore all replaced
		// with a space: "a\tb" becomes "a b".
		java.util.regex.Pattern NON_PRINTABLES_PATTERN = java.util.regex.Pattern.compile("\\P{Print}");
		for(Iterator i = variables.iterator(); i.hasNext();)
		{
			ListableVariable variable = (ListableVariable)i.next();
			variable.setDesc(NON_PRINTABLES_PATTERN.matcher(variable.getDesc()).replaceAll(" "));
		}
	
		boolean isTenantInstall = _multiOrgService.getIsTenantInstall().booleanValue();
		if(log.isDebugEnabled())
			log.info((new StringBuilder()).append("isTent=").append(isTenantInstall).append(" listForBU=").append(isUsingWildBu).append(" varcnt=").append(variables.size()).toString());
		// The tenant label is read from the first variable only, and only for a tenant install
		// with the wildcard unit and at least one variable.
		if(isTenantInstall && isUsingWildBu && variables.size() > 0)
			req.setAttribute("tenantMultiOrgLabel", ((SystemVariable)variables.get(0)).getSegmentMultiOrgLabel());
		req.setAttribute("isTenantInstall", Boolean.valueOf(isTenantInstall));
		
		int numberSegmentsInUse = 0;
		if(segmentMultiOrgId != null)
		{
			MultiOrgNode oneMorg[] = {
					_multiOrgService.getMultiOrgNode(segmentMultiOrgId)
			};
			numberSegmentsInUse = _rulesService.getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
		}
		MaxSegmentCounts maxUserSegmentCounts = _rulesService.getMaxSegmentCounts(definer);
		// This is the same noMoreSegments rule as saveSegment, written as nested ifs: a null limit
		// always sets the flag.
		if(maxUserSegmentCounts.getWorkingMaxSegments() != null)
		{
			if(numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxSegments().intValue())
				req.setAttribute("noMoreSegments", Integer.valueOf(1));
		} else
		{
			req.setAttribute("noMoreSegments", Integer.valueOf(1));
		}
		WebUtil.setParametersAsAttributes(req, new String[] {
				"method"
		});
		return new ModelAndView("variablesDetailLayout");
	}	
	
	/**
	 * Shows one variable read-only. It falls back to the variable list of the given segment when
	 * the service raises OptimisticLockException.
	 */
	@RequestMapping("/viewVariable.action")
	public String viewVariable(HttpServletRequest req, HttpServletResponse res)
		  throws ApplicationException
		{
			_rulesService.checkForPrivilege("UPDTRULE", "VariableActions.viewVariable");
			BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			String definer = req.getParameter("definer");
			String activity = req.getParameter("activity");
			String segment = req.getParameter("segment");
			String segMorgId = req.getParameter("segmorgid");
			Integer multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
			String depth = req.getParameter("depth");
			Integer variableId = Integer.parseInt(req.getParameter("variableId"));
			String view = "variableDetailLayout";
			UserSegment segmentInfo = null;
			try
			{
				ListableVariable variableInfo = null;
				// Variables of definer "I" or "O" are always read with a null business unit, and
				// other definers use the wildcard rule.
				if("I".equals(definer) || "O".equals(definer))
				{
					variableInfo = _rulesService.getVariable(variableId, definer, true, null);
				}
				else
				{
					variableInfo = _rulesService.getVariable(variableId, definer, true, isUsingWildBu ? null : businessUnit);
				}
				req.setAttribute("variableInfo", variableInfo);
			}
			catch(OptimisticLockException olx)
			{
				// segmentInfo is fetched only on this fallback path, for the variable list shown
				// instead.
				segmentInfo = _rulesService.getSegment(segment, multiOrgId, definer);
				req.setAttribute("confirmationMessage", "variable.variablesAction.cannotDisplayVariable.txt");
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableBeenUpdatedOrDeleted.txt", req.getLocales()));
				req.setAttribute("isUsingWildBu", Boolean.valueOf(isUsingWildBu));
				List variables = _rulesService.getVariables(definer, activity, segment, multiOrgId, depth, isUsingWildBu ? null : businessUnit, null);
				req.setAttribute("variables", variables);
				req.setAttribute("segmentInfo", segmentInfo);
				view = "variablesDetailLayout";
			}
			req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
			WebUtil.setParametersAsAttributes(req, new String[] {
				"method"
			});
			return view;
		}
	
	/**
	 * Opens the update form for one variable and loads the masking and enum lists that the form
	 * needs. On OptimisticLockException it shows the segment's variable list instead.
	 */
	@RequestMapping("/editVariable.action")
	public String editVariable(HttpServletRequest req, HttpServletResponse res)
		  throws ApplicationException
		{
			if(log.isDebugEnabled())
				log.info("entering editVariable: " + StringUtils.toString(req.getParameterMap()));
			_rulesService.checkForPrivilege("UPDTRULE", "VariableActions.editVariable");
			Boolean isTenantInstall = _multiOrgService.getIsTenantInstall();
			BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			
			String definer = req.getParameter("definer");
			String activity = req.getParameter("activity");
			String segment = req.getParameter("segment");
			String depth = req.getParameter("depth");
			String segMorgId = req.getParameter("segmorgid");
			Integer multiOrgId = null;
			// For segment "RUA", multiOrgId stays null whatever segmorgid holds, and a tenant
			// install also needs UPDTRUAS; for other segments segmorgid follows the usual
			// blank-means-null rule.
			if(!"RUA".equals(segment))
				multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
			else
			if(isTenantInstall.booleanValue())
				_rulesService.checkForPrivilege("UPDTRUAS", "VariableActions.editVariable");
			Integer variableId = Integer.parseInt(req.getParameter("variableId"));
			String view = "variableUpdateLayout";
			try
			{
				ListableVariable variableInfo = _rulesService.getVariable(variableId, definer, true, isUsingWildBu ? null : businessUnit);
				req.setAttribute("variableInfo", variableInfo);
			}
			catch(OptimisticLockException olx)
			{
				UserSegment segmentInfo = null;
				segmentInfo = _rulesService.getSegment(segment, multiOrgId, definer);
				req.setAttribute("confirmationMessage", "variable.variablesAction.cannotEditVariable.txt");
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableBeenDeleted.txt", req.getLocales()));
				req.setAttribute("isUsingWildBu", Boolean.valueOf(isUsingWildBu));
				List variables = _rulesService.getVariables(definer, activity, segment, multiOrgId, depth, isUsingWildBu ? null : businessUnit, null);
				req.setAttribute("variables", variables);
				req.setAttribute("segmentInfo", segmentInfo);
				view = "variablesDetailLayout";
			}
			req.setAttribute("isTenantInstall", isTenantInstall);

			// The masking and enum lists are loaded whichever view is returned, so the form gets
			// them whether or not the variable read worked.
			List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
			List<DataMasking> maskingOptions = new ArrayList<DataMasking>();
			dataMaskingTypes = _dataMaskingService.getDataMaskingList();
			maskingOptions = _dataMaskingService.getMaskingOptions();
			req.setAttribute("dataMaskingObjs", dataMaskingTypes);	
			req.setAttribute("maskingOptions", maskingOptions);	
			req.setAttribute("enumSegmentVariables", _rulesService.getEnumSegmentVariables());

			WebUtil.setParametersAsAttributes(req, new String[] {
				"method"
			});
			return view;
		}
	
	/**
	 * Asks the service to create a new variable in the segment and shows it in the update form.
	 * Known creation failures fall back to the segment's variable list, and any other
	 * ServiceException redirects to the listing with the segment-limit message.
	 */
	@RequestMapping("/addVariable.action")
	public ModelAndView addVariable(HttpServletRequest req, HttpServletResponse res)
		  throws ApplicationException
		{
			_rulesService.checkForPrivilege("UPDTRULE", "VariableActions.addVariable");
			UserSegment segmentInfo = null;
			String segment = req.getParameter("segment");
			String segMorgId = req.getParameter("segmorgid");
			String definer = req.getParameter("definer");
			String activity = req.getParameter("activity");
			Integer multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));

			List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
			List<DataMasking> maskingOptions = new ArrayList<DataMasking>();
			dataMaskingTypes = _dataMaskingService.getDataMaskingList();
			maskingOptions = _dataMaskingService.getMaskingOptions();
			req.setAttribute("dataMaskingObjs", dataMaskingTypes);	
			req.setAttribute("maskingOptions", maskingOptions);	
			
			req.setAttribute("enumSegmentVariables", _rulesService.getEnumSegmentVariables());

			try
			{
				// The service is given the request's single preferred locale here, while error
				// texts below use the full locale list.
				UserVariable variableInfo = (UserVariable)_rulesService.addVariable(segment, multiOrgId, definer, req.getLocale());
				// The segment is read only after the variable was created, so a creation failure
				// leaves segmentInfo null on the fallback view.
				segmentInfo = _rulesService.getSegment(segment, multiOrgId, definer);
				req.setAttribute("variableInfo", variableInfo);
				req.setAttribute("confirmationMessage", "variable.variablesAction.variableCreated.fmt.txt");
				req.setAttribute("confirmationMsgParams", variableInfo.getName());
				req.setAttribute("refreshOverview", Boolean.valueOf(true));
			}
			catch(VariableTypeNotAvailableException notAvailX)
			{
				req.setAttribute("confirmationMessage", "variable.variablesAction.cannotCreateVariable.txt");
				req.setAttribute("errorMessage", notAvailX.getLocalizedMessage(req.getLocales()));
			}
			catch(BadOperationException badOpX)
			{
				req.setAttribute("confirmationMessage", "variable.variablesAction.cannotCreateVariable.txt");
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.cannotBeCreatedInSegment.fmt.txt", new String[] {
					badOpX.getSegmentAcronym()
	                }, req.getLocales()));
			}
			catch(UnlikelyUserVariableException unlikelyX)
			{
				req.setAttribute("confirmationMessage", "variable.variablesAction.cannotCreateVariable.txt");
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.noSspaceInSegment.fmt.txt", new String[] {
					segment
				}));
			}
			catch(OptimisticLockException ole)
			{
				req.setAttribute("confirmationMessage", "variable.variablesAction.cannotCreateVariable.txt");
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.segmentBeenUpdatedOrDeleted.txt"));
			}
			catch(ServiceException e)
			{
	    		ModelAndView mav = new ModelAndView("redirect:/listVariables.action");
	    		mav.addObject("confirmationMessage", "variable.variablesAction.cannotAddUserSegment.fmt.txt");
	    		mav.addObject("confirmationMsgParams", definer);
	    		MaxSegmentCounts maxUserSegmentCounts = _rulesService.getMaxSegmentCounts(definer);
	    		mav.addObject("errorMessage", new ResourceEntry("variable.variablesAction.definedMaxUserSegments.fmt.txt", new String[] {
	    				"" + maxUserSegmentCounts.getWorkingMaxSegments(), definer, _multiOrgService.getMultiOrgNode(multiOrgId).getLabel(), "" + maxUserSegmentCounts
	    		}));
	    		mav.addObject("definer", req.getParameter("definer"));
	    		mav.addObject("activity", req.getParameter("activity"));
	    		mav.addObject("segment", req.getParameter("segment"));
	    		mav.addObject("depth", req.getParameter("depth"));
	    		mav.addObject("segmorgid", req.getParameter("segmorgid"));	
	    		mav.addObject("isTenantInstall", _multiOrgService.getIsTenantInstall());
	        	return mav;
			}	
			String view = "variableUpdateLayout";
			// The view is chosen by whether a catch clause set errorMessage, not by a separate
			// flag, so a clause that left it empty would send the user on to the update form.
			if(!StringUtil.isEmpty((String)req.getAttribute("errorMessage")))
			{
				BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
				boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
				req.setAttribute("isUsingWildBu", Boolean.valueOf(isUsingWildBu));
				List variables = _rulesService.getVariables(definer, activity, segment, multiOrgId, req.getParameter("depth"), isUsingWildBu ? null : businessUnit, null);
				req.setAttribute("variables", variables);
				req.setAttribute("segmentInfo", segmentInfo);
				view = "variablesDetailLayout";
			}
			req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
			WebUtil.setParametersAsAttributes(req, new String[] {
				"method"
			});
			return new ModelAndView(view);
		}
	
	  /**
	   * Builds a UserVariable from the posted form and saves it, possibly as several copies given
	   * by repCount. The result code from the service picks the confirmation message, and any of
	   * the listed exceptions sends the user back to the update form with the variable as entered.
	   */
	  @CSRFProtect 
      @RequestMapping(value={
              "/saveVariable.action"}, method={
              RequestMethod.POST
          })
      public String saveVariable(HttpServletRequest req, HttpServletResponse res) throws ApplicationException
	{
		if(log.isDebugEnabled())
			log.info("entering saveVariable: " + StringUtils.toString(req.getParameterMap()));
		_rulesService.checkForPrivilege("UPDTRULE", "VariableActions.saveVariable");
		Boolean isTenantInstall = _multiOrgService.getIsTenantInstall();
		String segmentAcronym = req.getParameter("segmentAcronym");
		String definer = req.getParameter("definer");
		String activity = req.getParameter("activity");
		String segment = req.getParameter("segment");
		String depth = req.getParameter("depth");
		// multiOrgId, used for the save and the listing, stays null for segment "RUA", while
		// segmentMultiOrgId always follows segmorgid and is used only for the segment count at the
		// end.
		Integer multiOrgId = null;
		String segMorgId = req.getParameter("segmorgid");
		Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
		if(!segmentAcronym.equals("RUA"))
			multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
		else
		if(isTenantInstall.booleanValue())
			_rulesService.checkForPrivilege("UPDTRUAS", "VariableActions.saveVariable");
		BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
		UserVariable variable = new UserVariable();
		variable.setFieldName(req.getParameter("fieldName"));
		// Each numeric field goes through Integer.parseInt, so a single missing or non-numeric
		// value throws NumberFormatException before anything is saved.
		variable.setFieldLength(Integer.parseInt(req.getParameter("fieldLength")));
		variable.setFieldStartingPos(Integer.parseInt(req.getParameter("startingPosition")));
		variable.setSegmentFieldId(Integer.parseInt(req.getParameter("variableId")));
		variable.setLstUpdtNbr(Integer.parseInt(req.getParameter("variableUpNbr")));
		variable.setVariableType(req.getParameter("variableType"));
		variable.setSegmentAcronym(segmentAcronym);
		variable.setSegmentPrefixChar(req.getParameter("segmentPrefixChar"));
		variable.setSegmentIdVersion(req.getParameter("segmentIdVersion"));
	
		java.util.Date d = new java.util.Date();
		d.setTime(Long.parseLong(req.getParameter("lstUpdtTimestamp")));
		variable.setLstUpdtTimestamp(d);
		d = new java.util.Date(Long.parseLong(req.getParameter("createTimestamp")));
		variable.setCreateTimestamp(d);
		variable.setTestUseCount(Integer.parseInt(req.getParameter("testUseCount")));
		variable.setProdUseCount(Integer.parseInt(req.getParameter("prodUseCount")));
		variable.setSegmentId(Integer.parseInt(req.getParameter("segmentId")));
		variable.setSegmentId(Integer.parseInt(req.getParameter("segmentId")));
		variable.setSegmentMultiOrgId(multiOrgId);
		// The business unit comes from the user's working unit, never from the form.
		variable.setBusinessUnitId(businessUnit.getBuId());
		variable.setMaskingType(req.getParameter("maskingType"));
		variable.setDataPopValue(req.getParameter("dataPopValue"));

		List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
		List<DataMasking> maskingOptions = new ArrayList<DataMasking>();
		dataMaskingTypes = _dataMaskingService.getDataMaskingList();
		maskingOptions = _dataMaskingService.getMaskingOptions();
		req.setAttribute("dataMaskingObjs", dataMaskingTypes);	
		req.setAttribute("maskingOptions", maskingOptions);	
		req.setAttribute("enumSegmentVariables", _rulesService.getEnumSegmentVariables());

		try
		{
			// Each text field is URL-decoded from UTF-8 when present and otherwise left unset,
			// except the description, which becomes an empty string.
			String encodedValue = req.getParameter("createUser");
			String decodedValue;
			if(encodedValue != null)
			{
				decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
				variable.setCreateUser(decodedValue);
			}
			encodedValue = req.getParameter("lstUpdtUser");
			if(encodedValue != null)
			{
				decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
				variable.setLstUpdtUser(decodedValue);
			}
			encodedValue = req.getParameter("businessName");
			if(encodedValue != null)
			{
				decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
				variable.setFieldBusinessName(decodedValue);
			}
			encodedValue = req.getParameter("segmentDesc");
			if(encodedValue != null)
			{
				decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
				variable.setSegmentDesc(decodedValue);
			}
			encodedValue = req.getParameter("variableInitial");
			// The raw value is set first and replaced by its decoded form when present, so a
			// missing initial value is stored as null.
			variable.setInitialValue(encodedValue);
			if(encodedValue != null)
			{
				decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
				variable.setInitialValue(decodedValue);
			}
			encodedValue = req.getParameter("variableDesc");
	
			if(encodedValue != null)
			{
				decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
				variable.setDesc(decodedValue);
			}
			else
			{
				variable.setDesc("");
			}
		}
		catch(UnsupportedEncodingException e)
		{
			throw new ApplicationException(e);
		}
	
		int updateCount;
		String nameForMessage = null;
		String repCount = req.getParameter("repCount");
		try
		{
			// The service gets the raw repCount string; the switch below reads its return value as
			// a result code.
			updateCount = _rulesService.saveVariable(variable, repCount, definer, req.getLocale());
			switch(updateCount)
			{
			// -2 shows the redefined message without refreshing the overview, -1 shows the saved
			// message and refreshes it, 0 sets no message, and any other value shows the copies
			// message with repCount as its first argument.
			case -2: 
				req.setAttribute("confirmationMessage", "variable.variablesAction.redefinedVariable.fmt.txt");
				// Field length, type, acronym and name are joined with the 0x1F character into one
				// parameter string, for example 8, Character, V01 and _v_amt.
				req.setAttribute("confirmationMsgParams", (new StringBuilder()).append(variable.getFieldLength()).append((char)Integer.parseInt("1F", 16)).append(variable.getVariableType()).append((char)Integer.parseInt("1F", 16)).append(variable.getSegmentAcronym()).append((char)Integer.parseInt("1F", 16)).append(variable.getName()).toString());
				break;
	
			case -1: 
				req.setAttribute("confirmationMessage", "variable.variablesAction.savedVariable.fmt.txt");
				req.setAttribute("confirmationMsgParams", (new StringBuilder()).append(variable.getFieldLength()).append((char)Integer.parseInt("1F", 16)).append(variable.getVariableType()).append((char)Integer.parseInt("1F", 16)).append(variable.getSegmentAcronym()).append((char)Integer.parseInt("1F", 16)).append(variable.getName()).toString());
				req.setAttribute("refreshOverview", Boolean.valueOf(true));
				break;
	
			case 0: 
				break;
	
			default:
				req.setAttribute("confirmationMessage", "variable.variablesAction.definedCopiesOfVariable.fmt.txt");
				req.setAttribute("confirmationMsgParams", (new StringBuilder()).append(repCount).append((char)Integer.parseInt("1F", 16)).append(String.valueOf(variable.getFieldLength())).append((char)Integer.parseInt("1F", 16)).append(variable.getVariableType()).append((char)Integer.parseInt("1F", 16)).append(variable.getSegmentAcronym()).append((char)Integer.parseInt("1F", 16)).append(variable.getName()).toString());
				break;
			}
			// The listing is reloaded only on success, since any exception skips to a catch
			// clause.
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			req.setAttribute("isUsingWildBu", Boolean.valueOf(isUsingWildBu));
			List variables = _rulesService.getVariables(definer, activity, segment, multiOrgId, depth, isUsingWildBu ? null : businessUnit, null);
			req.setAttribute("variables", variables);
		}
		catch(DuplicateNameException dvx)
		{
			// The duplicate message is parsed by position: tokens 1 and 2 from StringUtils.scan
			// give the name and field name, and the business unit name is everything after the
			// first "@". For example, a message ending "@Retail" gives "Retail", and with no "@"
			// indexOf returns -1, so atIx is 0 and the name is empty.
			nameForMessage = StringUtils.scan(dvx.getMessage(), 1, " ");
			String fieldName = StringUtils.scan(dvx.getMessage(), 2, " ");
			String msg = dvx.getMessage();
			int atIx = msg.indexOf("@") + 1;
			String buName = atIx > 0 ? msg.substring(atIx) : "";
			// Segments whose acronym starts with "I" or "O" get a same-segment message naming the
			// description and acronym, such as "Cards (I01)", and other segments name the unit
			// when one was found.
			if(variable.getSegmentAcronym().startsWith("I") || variable.getSegmentAcronym().startsWith("O"))
			{
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableNameInUse.sameSegment.fmt.txt", new String[] {
						(new StringBuilder()).append(variable.getSegmentDesc()).append(" (").append(variable.getSegmentAcronym()).append(")").toString()
	
				}, req.getLocales()));
			} else
			if(StringUtil.isEmptyIgnoreSpace(buName))
			{
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableNameInUse.txt", req.getLocales()));
			} else
			{
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableNameInUse.fmt.txt", new String[] {
					fieldName, buName
				}, req.getLocales()));
			}
		}
		catch(VariableTypeNotAvailableException nax)
		{
			req.setAttribute("errorMessage", nax.getLocalizedMessage(req.getLocales()));
		}
		catch(BadOperationException bvox)
		{
			req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.badOperationError.fmt.txt", new String[] {
				bvox.getLocalizedMessage(req.getLocales()), (new StringBuilder()).append("").append(bvox.getFieldLength()).toString(), bvox.getVariableType(), bvox.getSegmentAcronym()
			}, req.getLocales()));
		}
		catch(VariableInUseException vux)
		{
			req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableInUseError.fmt.txt", new String[] {
				vux.getLocalizedMessage(req.getLocales())
			}, req.getLocales()));
		}
		catch(VariableAlreadyDeployedException dux)
		{
			if(!"I".equals(definer) && !"O".equals(definer))
			{
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.userVariableBeenDeployedError.fmt.txt", new String[] {
					dux.getLocalizedMessage(req.getLocales())
				}, req.getLocales()));
			}
			else
			{
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.clientVariableBeenDeployedError.fmt.txt", new String[] {
					dux.getLocalizedMessage(req.getLocales())
				}, req.getLocales()));
			}
		}
		catch(BadUserVariableNameException bvx)
		{
			// The suggested name prefix is "_u_" for RUA and otherwise the segment prefix
			// character between underscores, so prefix "k" gives "_k_".
			String goodPrefix = "RUA".equals(variable.getSegmentAcronym()) ? "_u_" : (new StringBuilder()).append("_").append(variable.getSegmentPrefixChar()).append("_").toString();
			nameForMessage = bvx.getMessage();
			req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableBadNameError.fmt.txt", new String[] {
				bvx.getLocalizedMessage(req.getLocales()), goodPrefix
			}, req.getLocales()));
		}
		catch(BadUserVariableNumericValueException bvx)
		{
			req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableBadNumberError.fmt.txt", new String[] {
					variable.getInitialValue()
			}, req.getLocales()));
		}
		catch(UserVariableValueTooLongException vlx)
		{
			req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableValueTooLongError.fmt.txt", new String[] {
				variable.getInitialValue(), vlx.getLocalizedMessage(req.getLocales())
			}, req.getLocales()));
		}
		catch(UserVariableDescTooLongException vlx)
		{
			// The message reports the length of the decoded description that was rejected.
			req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableDescTooLongError.fmt.txt", new String[] {
				(new StringBuilder()).append("").append(variable.getDesc().length()).toString()
			}, req.getLocales()));
		}
		catch(OptimisticLockException olx)
		{
			// An empty exception message picks the plain updated-error text, and any other message
			// is placed into the formatted one.
			req.setAttribute("errorMessage", olx.getMessage().length() == 0 ? resourceBundleUtil.getString("variable.variablesAction.variableUpdatedError.txt", req.getLocales()) : resourceBundleUtil.getString("variable.variablesAction.variableUpdatedError.fmt.txt", new String[] {
				olx.getLocalizedMessage(req.getLocales())
			}, req.getLocales()));
		}
		catch(UnlikelyUserVariableException uvx)
		{
			req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableUpdatedOrDeletedError.save.txt", req.getLocales()));
		}
		String view = "variablesDetailLayout";
		UserSegment segmentInfo;
		// A failed save returns the variable as entered to the update form, named by the name
		// taken from the exception or else the variable's own name; a successful one reloads the
		// segment and refreshes the overview.
		if(!StringUtil.isEmptyIgnoreSpace((String)req.getAttribute("errorMessage")))
		{
			nameForMessage = nameForMessage == null ? variable.getName() : nameForMessage;
			req.setAttribute("confirmationMessage", "variable.variablesAction.unableToSaveChanges.fmt.txt");
			req.setAttribute("confirmationMsgParams", nameForMessage);
			req.setAttribute("variableInfo", variable);
			view = "variableUpdateLayout";
		}
		else
		{
			segmentInfo = _rulesService.getSegment(variable.getSegmentAcronym(), multiOrgId, definer);
			req.setAttribute("segmentInfo", segmentInfo);
			req.setAttribute("refreshOverview", Boolean.valueOf(true));
		}
		req.setAttribute("isTenantInstall", isTenantInstall);
		int numberSegmentsInUse = 0;
		if(segmentMultiOrgId != null)
		{
			MultiOrgNode oneMorg[] = {
				_multiOrgService.getMultiOrgNode(segmentMultiOrgId)
			};
			numberSegmentsInUse = _rulesService.getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
		}
		MaxSegmentCounts maxUserSegmentCounts = _rulesService.getMaxSegmentCounts(definer);
		if(maxUserSegmentCounts.getWorkingMaxSegments() == null || numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxSegments().intValue())
			req.setAttribute("noMoreSegments", Integer.valueOf(1));
		WebUtil.setParametersAsAttributes(req, new String[] {
			"method"
		});
		return view;
	}
	
  		/**
  		 * Deletes the variables given as parallel comma-separated lists of ids, update numbers and
  		 * names, then shows the segment's variable list with a result message either way. The
  		 * route accepts GET as well as POST.
  		 */
  		@CSRFProtect
	  	@RequestMapping(value={
              "/deleteVariables.action"
          }, method={
              RequestMethod.GET, RequestMethod.POST
          })
	  	public String deleteVariables(HttpServletRequest req, HttpServletResponse res)
		  throws ApplicationException
		{
			_rulesService.checkForPrivilege("UPDTRULE", "VariableActions.deleteVariables");
			BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
			String variableIds = req.getParameter("idList");
			String variableUpNbrs = req.getParameter("nbrList");
			String variableNames = req.getParameter("nameList");
			String definer = req.getParameter("definer");
			String activity = req.getParameter("activity");
			// A blank id list ends the request with an exception before any parsing.
			if(StringUtil.isEmptyIgnoreSpace(variableIds))
				throw new ApplicationException(new ResourceEntry("variable.variablesAction.variableIdListEmpty.txt"));
			String ids1[] = variableIds.split(",");
			Integer ids[] = new Integer[ids1.length];
			
			for(int i = 0; i < ids1.length; i++)
			{
				String numberAsString = ids1[i];
				// new Integer does not trim, so "3,7" parses but "3, 7" throws
				// NumberFormatException on " 7".
				ids[i] = new Integer(numberAsString);
			}
	
			String nbrs1[] = variableUpNbrs.split(",");
			Integer nbrs[] = new Integer[nbrs1.length];
			

			for(int i = 0; i < nbrs1.length; i++)
			{
				String numberAsString = nbrs1[i];
				nbrs[i] = new Integer(numberAsString);
			}
	
			String names[] = variableNames.split(",");
			
			// The three lists must match item for item; for example, "3,7", "1" and "a,b" give
			// lengths 2, 1 and 2, and the exception message carries the three counts and each list
			// joined with "/".
			if(ids.length != nbrs.length || ids.length != names.length)
			{
				throw new ApplicationException(new ResourceEntry("variable.variablesAction.unmatchNumberIds.fmt.txt", new String[] {
					(new StringBuilder()).append(ids.length).append("").toString(), (new StringBuilder()).append(nbrs.length).append("").toString(), (new StringBuilder()).append(names.length).append("").toString(), StringUtils.toString(ids, "/"), StringUtils.toString(nbrs, "/"), StringUtils.toString(names, "/")
				}));
			}
			// The message starts as the nothing-deleted key and switches to the deleted key only
			// when the service call returns without an exception.
			String confirmationMessage = "variable.variablesAction.noVariablesDeleted.txt";
			try
			{
				_rulesService.deleteVariables(ids, nbrs, names, businessUnit, definer);
				confirmationMessage = "variable.variablesAction.variablesDeleted.fmt.txt";
				// The names are shown with a space after each comma, so "a,b" is shown as "a, b".
				req.setAttribute("confirmationMsgParams", variableNames.replaceAll(",", ", "));
			}
			catch(VariableInUseException vux)
			{
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableUsedByRulesError.fmt.txt", new String[] {
					vux.getLocalizedMessage(req.getLocales())
				}, req.getLocales()));
			}
			catch(OptimisticLockException olx)
			{
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableUpdatedOrDeletedError.fmt.txt", new String[] {
					olx.getLocalizedMessage(req.getLocales())
				}, req.getLocales()));
			}
			catch(UnlikelyUserVariableException uvx)
			{
				req.setAttribute("errorMessage", resourceBundleUtil.getString("variable.variablesAction.variableUpdatedOrDeletedError.delete.txt", req.getLocales()));
			}
			req.setAttribute("confirmationMessage", confirmationMessage);
			req.setAttribute("refreshOverview", Boolean.valueOf(true));
			String segment = req.getParameter("segment");
			String segMorgId = req.getParameter("segmorgid");
			Integer multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
			req.setAttribute("isUsingWildBu", Boolean.valueOf(isUsingWildBu));
			List variables = _rulesService.getVariables(definer, activity, segment, multiOrgId, req.getParameter("depth"), isUsingWildBu ? null : businessUnit, null);
			req.setAttribute("variables", variables);
			// Segment details are fetched only for a named segment, since "all" has no single
			// segment to describe.
			if(!"all".equals(segment))
			{
				UserSegment segmentInfo = _rulesService.getSegment(segment, multiOrgId, definer);
				req.setAttribute("segmentInfo", segmentInfo);
			}
			req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
			int numberSegmentsInUse = 0;
			if(multiOrgId != null)
			{
				// Reaching this line means multiOrgId was not null, so segmorgid is a non-blank
				// number here.
				Integer segmentMultiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
				MultiOrgNode oneMorg[] = {
					_multiOrgService.getMultiOrgNode(segmentMultiOrgId)
				};
				numberSegmentsInUse = _rulesService.getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
			}
			MaxSegmentCounts maxUserSegmentCounts = _rulesService.getMaxSegmentCounts(definer);
			if(maxUserSegmentCounts.getWorkingMaxSegments() == null || numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxSegments().intValue())
				req.setAttribute("noMoreSegments", Integer.valueOf(1));
			WebUtil.setParametersAsAttributes(req, new String[] {
					"method"
			});
			return "variablesDetailLayout";
		}
	
	  	/**
	  	 * Writes the selected variables as an XML attachment straight to the response and returns
	  	 * null. On any Throwable it instead shows the variable listing with the export error
	  	 * message.
	  	 */
	  	@RequestMapping(value={
              "/exportVariables.action"
          }, method={
              RequestMethod.POST
          })
	  	public String exportVariables(HttpServletRequest req, HttpServletResponse res)
		  throws ApplicationException
		{
			_rulesService.checkForPrivilege("UPDTRULE", "VariableActions.exportVariables");
			BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
			String variableIds = req.getParameter("idList");
			String variableUpNbrs = req.getParameter("nbrList");
			String variableNames = req.getParameter("nameList");
			// Unlike the id and update-number lists, the name list is URL-decoded before it is
			// split.
			if(variableNames != null) 
			{
				try
				{
					variableNames = URLDecoder.decode(variableNames, "UTF-8");
				}
				catch(UnsupportedEncodingException ex)
				{
					String msg = resourceBundleUtil.getString("variable.variablesAction.cannotDecodeSegment.txt");
					log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
					throw new ApplicationException(new ResourceEntry("variable.variablesAction.cannotDecodeNames.txt"), ex);
				}
			}
			String definer = req.getParameter("definer");
			String activity = req.getParameter("activity");
			if(StringUtil.isEmptyIgnoreSpace(variableIds))
				throw new ApplicationException(new ResourceEntry("variable.variablesAction.variableIdListEmpty.txt"));
			// The ids stay strings here, and only they are passed to the export; update numbers
			// and names serve only the length check below.
			String ids[] = variableIds.split(",");
			String nbrs[] = variableUpNbrs.split(",");
			String names[] = variableNames.split(",");

			if(ids.length != nbrs.length || ids.length != names.length)
			{
				throw new ApplicationException(new ResourceEntry("variable.variablesAction.unmatchNumberIds.fmt.txt", new String[] {
						(new StringBuilder()).append(ids.length).append("").toString(), (new StringBuilder()).append(nbrs.length).append("").toString(), (new StringBuilder()).append(names.length).append("").toString(), StringUtils.toString(ids, "/"), StringUtils.toString(nbrs, "/"), StringUtils.toString(names, "/")
				}));
			}
			
			//only export selected variables
			try
			{
				String variableData = _rulesService.exportVariables(ids, businessUnit);
			
				// the export is sent back as an XML attachment
				res.setContentType("text/xml;charset=UTF-8");
				res.setHeader("Content-disposition","attachment;filename=output.xml");
				PrintWriter out =res.getWriter();
			
				out.write(variableData);
			}
			catch(Throwable th)
			{
				String confirmationMessage;
				confirmationMessage = "variable.variablesAction.exportVariablesError.txt";
				req.setAttribute("errorMessage", th.getLocalizedMessage());
				log.error("Error exporting variables: " + th.getMessage());
				th.printStackTrace();
				req.setAttribute("confirmationMessage", confirmationMessage);
				req.setAttribute("refreshOverview", Boolean.valueOf(true));
				String segment = req.getParameter("segment");
				String segMorgId = req.getParameter("segmorgid");
				Integer multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : new Integer(Integer.parseInt(segMorgId));
				boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
				req.setAttribute("isUsingWildBu", java.lang.Boolean.valueOf(isUsingWildBu));
				List variables = _rulesService.getVariables(definer, activity, segment, multiOrgId, req.getParameter("depth"), isUsingWildBu ? null : businessUnit, null);
				req.setAttribute("variables", variables);
				if(!"all".equals(segment))
				{
					UserSegment segmentInfo = _rulesService.getSegment(segment, multiOrgId, definer);
					req.setAttribute("segmentInfo", segmentInfo);
				}
				req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
				WebUtil.setParametersAsAttributes(req, new String[] {
					"method"
				});
				return "variablesDetailLayout";
			}
			
			return null;
		}

		/**
		 * Passes -1 to the service as the fallback value for the integer parse.
		 */
		private int getInt(Object obj)
		{
			return _rulesService.getIntegerSafely(obj, -1);
		}
		
		/**
		 * Returns every node of the multi-org hierarchy as one flat list, built by _getNodeList
		 * from the root.
		 */
		public List getTenantNodes()
			  throws ApplicationException
		{
			MultiOrgNode root = _multiOrgService.getHierarchy();
			return _getNodeList(root);
		}

	/**
	 * Lists the node first, then each child's whole subtree in child order; a root A with children
	 * B, which holds C, and D gives A, B, C, D. The recursion goes as deep as the tree.
	 */
	private List _getNodeList(MultiOrgNode node)
		{
			List nodes = new ArrayList();
			nodes.add(node);
			for(Iterator iter = node.getChildren().iterator(); iter.hasNext();)
			{
				MultiOrgNode childNode = (MultiOrgNode)iter.next();
				nodes.addAll(_getNodeList(childNode));
			}
			return nodes;
		}
	
	
}
