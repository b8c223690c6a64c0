/*
 * Serves the Struts screens that list, create, edit, view and delete variable segments and the
 * variables inside them, and exports selected variables as an XML download. Each handler checks a
 * privilege through the rules service and reads its inputs from request parameters, such as
 * definer, segmorgid, segment, activity and depth. It then calls the rules, multi-org,
 * authorization or data-masking service and puts the results on request attributes for the view
 * named by a mapping forward. Write handlers run the CSRF aspect first, and delete-segment answers
 * with a redirect instead of a forward. Most handlers that end on a segment or variable list also
 * recompute the noMoreSegments flag, which disables adding segments.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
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
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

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
 * VariablesAction is a 'dispatch' action for Struts that manages the custom
 * variables and segments.
 */
public class VariablesAction extends DispatchAction {
    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Looks up localized message texts by key and request locales for the errorMessage attributes;
     * it is taken from the same application registry as the services.
     */
    private ResourceBundleUtil resourceBundleUtil;

    /**
     * The four service references are shared by every handler on this action instance and are set
     * only in the constructor, so no handler keeps per-request state in fields.
     */
    private RulesService _rulesService;
    private AuthorizationManager _authorizationManager;
    private MultiOrgService _multiOrgService;
    private DataMaskingService _dataMaskingService;

    /**
     * Pulls its collaborators from the application registry by bean name instead of having them
     * injected. A missing bean name gives a null field that only fails when a handler first uses
     * it, and a bean of another type fails at once with ClassCastException on the cast.
     */
    public VariablesAction() {

        resourceBundleUtil = AppRegistryFactory.getAppRegistry()
            .getResourceBundleUtil();

        // The registry is fetched a second time here; each service below is cast from the bean
        // registered under the quoted name.
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        _rulesService = (RulesService) appRegistry.getBean("rulesService");
        _authorizationManager = (AuthorizationManager) appRegistry
            .getBean("authorizationManager");
        _multiOrgService = (MultiOrgService) appRegistry
            .getBean("multiorgService");
        _dataMaskingService = (DataMaskingService) appRegistry
        		.getBean("dataMaskingService");

    }

    /**
     * Builds the variable overview by storing the working business unit's segment-use info and the
     * tenant-install flag, then forwarding to variableOverview. It takes no parameters from the
     * request; the business unit comes from the authorization manager.
     */
    public ActionForward listVariableFolders(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering listVariableFolders: "
                    + StringUtils.toString(req.getParameterMap()));
        }

        // The privilege check runs before any data is read, so a user without it never reaches the
        // service calls below.
        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.listVariableFolders");

        BusinessUnitItem businessUnit = _authorizationManager
            .getWorkingBusinessUnitItem();
        // Segment-use info is scoped to the working business unit, so switching units changes what
        // the overview shows.
        req.setAttribute("segmentUseInfoMap", _rulesService.getSegmentUseInfo(
                businessUnit));

        req.setAttribute("isTenantInstall", _multiOrgService
            .getIsTenantInstall());

        return mapping.findForward("variableOverview");
    }

    /**
     * Lists the segments of one tenant and one definer for the segmentsDetail view. The tenant
     * comes from segmorgid, and the definer parameter is passed through to the rules service as
     * is.
     */
    public ActionForward listSegments(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering listSegments: "
                    + StringUtils.toString(req.getParameterMap()));
        }

        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.listSegments");
        String segMorgId = req.getParameter("segmorgid");
        String definer = req.getParameter("definer");
        // A blank segmorgid becomes null and any other value is parsed, so "7" gives 7, while "x7"
        // throws NumberFormatException out of the handler. The same conversion is repeated in most
        // handlers below.
        Integer segmentMultiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));

        // Wraps the single tenant node in an array so it can go to getSegmentsForTenants as a
        // one-element list.
        MultiOrgNode[] tenantMultiOrgs = new MultiOrgNode[] { _multiOrgService
            .getMultiOrgNode(segmentMultiOrgId) };
        req.setAttribute("segments", _rulesService
            .getSegmentsForTenants(Arrays.asList(tenantMultiOrgs), definer));

        req.setAttribute("isTenantInstall", _multiOrgService
            .getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });

        return mapping.findForward("segmentsDetail");
    }

    /**
     * Saves a segment built entirely from request parameters, including its version number and
     * timestamps, then shows that segment's variables. If the service reports the segment
     * unavailable, it returns to the segment form with the entered values and the lists that form
     * needs. Both paths end by recomputing the noMoreSegments flag.
     */
    @CSRFProtect
    public ActionForward saveSegment(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // The CSRF advice runs before logging, privilege checks or any parameter parsing, so a
        // request that fails it changes nothing.
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        
        if (log.isDebugEnabled()) {
            log.info("entering saveSegment: "
                    + StringUtils.toString(req.getParameterMap()));
        }

        String definer = req.getParameter("definer");
        
	    // Definers "I" and "O" need the UPDTAPISEG privilege; any other definer, null included,
	    // needs UPDTVSEG. Deleting, creating and editing segments repeat this same split.
	    if ("I".equals(definer) ||
		    "O".equals(definer)){
		    _rulesService.checkForPrivilege("UPDTAPISEG",
		        "VariablesAction.saveSegment");

	    } else {
		    _rulesService.checkForPrivilege("UPDTVSEG",
		        "VariablesAction.saveSegment");
	    }

        BusinessUnitItem workingBusinessUnit = _authorizationManager
            .getWorkingBusinessUnitItem();
        BusinessUnitItem segmentBusinessUnit = null;

        String segmentBusinessUnitId = req
            .getParameter("segmentBusinessUnitId");
        // A user working in the wildcard business unit picks the segment's unit through
        // segmentBusinessUnitId; anyone else always saves into their own working unit, whatever
        // that parameter says.
        if (workingBusinessUnit.getBuId().equals(
                AuthorizationFilter.WILD_BU_ID)) {

            if (segmentBusinessUnitId != null) {
                // The id is parsed as a long and looked up in the user's business-unit map; a
                // non-numeric id throws NumberFormatException and an id not in the map leaves the
                // unit null.
                segmentBusinessUnit = _authorizationManager
                    .getBusinessUnitsMap().get(new Long(segmentBusinessUnitId));
            }

        } else {
            segmentBusinessUnit = workingBusinessUnit;
        }

        // These message resources are read only when the description cannot be decoded, to build
        // the logged error text.
        MessageResources msgs = MessageResources
            .getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

        UserSegment segment = new UserSegment();

        String segmentId = req.getParameter("segmentId");
        // Missing or unparsable ids and version numbers fall back to -1 through getInt rather than
        // failing here.
        segment.setSegmentId(getInt(segmentId));
        segment.setLstUpdtNbr(getInt(req
            .getParameter("segmentUpNbr")));
        segment.setSegmentPrefixChar(req
            .getParameter("segmentPrefixChar"));

        String segmentKeyFields = req
            .getParameter("segmentKeyFieldIds");
        if (segmentKeyFields != null){
        	segment.setSegmentKeyFieldIds(segmentKeyFields);
        }
        

        segment.setSegmentAcronym(req
            .getParameter("segment"));

        // Both timestamps arrive as epoch milliseconds, for example "1700000000000", and are
        // required; a missing or non-numeric value throws NumberFormatException from
        // Long.parseLong.
        Date d = new Date();
        d.setTime(Long.parseLong(req
            .getParameter("lstUpdtTimestamp")));
        segment.setLstUpdtTimestamp(d);

        d = new Date();
        d.setTime(Long.parseLong(req
            .getParameter("createTimestamp")));
        segment.setCreateTimestamp(d);

        segment.setCreateUser(req.getParameter("createUser"));
        segment.setLstUpdtUser(req
            .getParameter("lstUpdtUser"));
        
        String segMorgId = req.getParameter("segmorgid");
        String activity = req.getParameter("activity");
        // The same multi-org id is set on the segment and used later for the reload and the
        // segment count.
        Integer segmentMultiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));
        segment.setSegmentMultiOrgId(segmentMultiOrgId);

	    // Segments for definers "I" and "O" carry no business unit, so a null segmentBusinessUnit
	    // matters only for the other definers.
	    if ("I".equals(definer) ||
		    "O".equals(definer)){
            /*Don't set segmentBusinessUnitId and segmentBusinessUnitName
             * for external Segment*/
		
	    }else {
            segment.setSegmentBusinessUnitId(segmentBusinessUnit.getBuId());
            segment.setSegmentBusinessUnitName(segmentBusinessUnit.getBuName());
	    }
        
        
        try {
            // The description arrives URL-encoded, so "Card%20Fraud" or "Card+Fraud" becomes "Card
            // Fraud"; when it is absent the segment gets an empty description rather than null.
            String desc = req.getParameter("segmentDesc");
            if (desc != null) {
                segment.setSegmentDesc(URLDecoder.decode(desc,
                        "UTF-8"));
            } else {
                segment.setSegmentDesc("");
            }

        } catch (UnsupportedEncodingException ex) {
            String msg = msgs
                .getMessage("variable.variablesAction.cannotDecodeSegment.txt");
            this.log.error(msg
                    + StringUtils.getPartialStackTrace(ex,
                            999));
            throw new ApplicationException(new ResourceEntry(
                    "variable.variablesAction.cannotDecodeSegment.txt"), ex);
        }

        ActionForward forward;

        // The service's second argument is always true from this handler.
        boolean isFoundUserSegmentes = true;

        try {
			// The returned segment replaces the local one, so the acronym and multi-org id used
			// below come from what the service stored.
			segment = _rulesService.saveSegment(segment, isFoundUserSegmentes, definer);

            if (log.isDebugEnabled()) {
                log.info("Saved " + segment);
            }

            req.setAttribute("confirmationMessage",
                    "variable.variablesAction.savedSegment.txt");
            
        	// The segment is read back by acronym so the detail view shows the persisted version
        	// rather than the submitted one.
        	req.setAttribute("segmentInfo", _rulesService
        			.getSegment(segment.getSegmentAcronym(), segmentMultiOrgId,definer));

			req.setAttribute("segment", segment
					.getSegmentAcronym());

			req.setAttribute("refreshOverview", new Boolean(
					true));

			// In the wildcard unit the variable list is not filtered by business unit (null is
			// passed); otherwise it is limited to the working unit.
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID
					.equals(workingBusinessUnit.getBuId());
			req.setAttribute("isUsingWildBu",
					isUsingWildBu);

			// The variables list is reloaded with the same definer, activity and depth the user
			// was browsing, so the page returns to the same view after saving.
			List variables = _rulesService.getVariables(definer, 
                    activity,
					segment.getSegmentAcronym(), segment
							.getSegmentMultiOrgId(),
					req.getParameter("depth"),
					isUsingWildBu ? null : workingBusinessUnit, null);
			req.setAttribute("variables", variables);
			forward = mapping
					.findForward("variablesDetail");
		} catch (SegmentNotAvailableException sna) {
			// The exception's localized text is preferred; when it is blank, a partial stack trace
			// of up to 999 entries is shown instead, so the error message is never empty.
			String msg = sna.getLocalizedMessage(req.getLocales());
			if (StringUtil.isEmptyIgnoreSpace(msg)) {
				msg = StringUtils.getPartialStackTrace(sna,
						999);
			}
			req.setAttribute("errorMessage", msg);
			req
					.setAttribute(
							"confirmationMessage",
							"variable.variablesAction.cannotSaveUserSegment.fmt.txt");
			// The definer is the single parameter substituted into the cannot-save message.
			req.setAttribute("confirmationMsgParams",
					definer);

			// The segment built from the request, not a stored copy, goes back to the form so the
			// user's entries are kept.
			req.setAttribute("segmentInfo", segment);
			req.setAttribute("segment", segment
					.getSegmentAcronym());
			req.setAttribute("keyFields", _rulesService
					.getKeyFields());
             req.setAttribute("definer", definer);

			// also need to show available prefix chars
			List availableSegmentPrefixChars = _rulesService
					.getAvailableSegmentPrefixChars(segment
							.getSegmentPrefixChar(), segmentMultiOrgId);
			// The prefix-character list is computed around the segment's current prefix and
			// tenant, so the form can offer that prefix again alongside the free ones.
			req.setAttribute(
					"availableSegmentPrefixChars",
					availableSegmentPrefixChars);

			// The maximum segment length depends on the definer and bounds what the form accepts.
			req.setAttribute(
					"maxSegmentLength",
					new Integer(
							_rulesService.getMaxSegmentLength(definer)));

			// The configured segmentUpdate forward is copied into a new ActionForward instead of
			// being returned directly.
			forward = new ActionForward(mapping
					.findForward("segmentUpdate"));

		}

        // From here on, both the success and failure paths run, so the tenant flag and segment
        // limit are set whichever view is shown.
        req.setAttribute("isTenantInstall", _multiOrgService
            .getIsTenantInstall());
        
        // must disable the Add Segment button if the max segments have
        // been reached -- note instance of noMoreSegments


		int numberSegmentsInUse = 0;

		// With no tenant id the count stays 0, so the flag below is set only when the maximum is
		// null or 0 or less.
		if (segmentMultiOrgId != null) {

			MultiOrgNode[] oneMorg = new MultiOrgNode[] { _multiOrgService
					.getMultiOrgNode(segmentMultiOrgId) };
			numberSegmentsInUse = _rulesService.getSegmentsForTenants(
					Arrays.asList(oneMorg), definer).size();
		}

		MaxSegmentCounts maxUserSegmentCounts = _rulesService
				.getMaxSegmentCounts(definer);

		// The flag is set when no working maximum exists or when the tenant is already at the
		// limit; for example 3 segments in use with a maximum of 3 sets noMoreSegments, while 2 of
		// 3 does not.
		if (maxUserSegmentCounts.getWorkingMaxSegments() == null
				|| numberSegmentsInUse >= maxUserSegmentCounts
				.getWorkingMaxSegments().intValue()) {
			req.setAttribute("noMoreSegments", 1);
		}

         // The segment parameter is listed alongside method here, unlike the other handlers, which
         // list only method.
         WebUtil.setParametersAsAttributes(req, new String[] {
                 "method", 
                 "segment"
         });
        
        return forward;
    }

    
    /**
     * Deletes one segment by id and version number, then redirects to the listVariables forward
     * instead of forwarding. All result and navigation values therefore travel as redirect query
     * parameters, not request attributes.
     */
    @CSRFProtect
    public ActionForward deleteSegment(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // The CSRF advice comes first so a rejected request never reaches the delete.
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        
        if (log.isDebugEnabled()) {
            log.info("entering deleteSegment: "
                    + StringUtils.toString(req.getParameterMap()));
        }
        
        String definer = req.getParameter("definer");
        
	    if ("I".equals(definer) ||
		    "O".equals(definer)){
		    _rulesService.checkForPrivilege("UPDTAPISEG",
		        "VariablesAction.deleteSegment");

	    } else {
		    _rulesService.checkForPrivilege("UPDTVSEG",
		        "VariablesAction.deleteSegment");
	    }

        _authorizationManager.getWorkingBusinessUnitItem();

        // Both segmentId and segmentUpNbr are required integers; a missing or non-numeric value
        // throws NumberFormatException before the delete is attempted.
        Integer segmentId = Integer.parseInt(req
            .getParameter("segmentId"));
        Integer lstUpdtNbr = Integer.parseInt(req
            .getParameter("segmentUpNbr"));
        String segMorgId = req.getParameter("segmorgid");
        Integer segmentMultiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));

        // The redirect is built before the delete so both outcomes can add their own parameters to
        // it.
        ActionRedirect redirect = new ActionRedirect(mapping
            .findForward("listVariables"));
        
        try {
            // The version number lets the service detect a segment changed since the page was
            // loaded.
            _rulesService.deleteSegment(segmentId, lstUpdtNbr, definer);
            redirect.addParameter("confirmationMessage",
                "variable.variablesAction.deletedSegment.txt");

            // After a delete the list switches to all segments, since the deleted one can no
            // longer be shown.
            redirect.addParameter("segment", "all");

        }catch (SegmentNotAvailableException sna) {
            // The description is decoded only to build the failure message; when absent it stays
            // empty.
            String decodedValue ="";
			try {
				String encodedValue = req.getParameter("segmentDesc");
				if (encodedValue != null) {
					decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
				}
			}catch (UnsupportedEncodingException e) {
			    throw new ApplicationException(e);
			}
			
			// As in saveSegment, a blank localized message is replaced by a partial stack trace so
			// the error text is never empty.
			String msg = sna.getLocalizedMessage(req.getLocales());
			if (StringUtil.isEmptyIgnoreSpace(msg)) {
				msg = StringUtils.getPartialStackTrace(sna,
						999);
			}
			
			redirect.addParameter("errorMessage", msg);

			redirect
					.addParameter("confirmationMessage",
							"variable.variablesAction.cannotDeleteUserSegment.fmt.txt");
			// The message gets three pipe-separated values: definer, decoded description and
			// segment, for example "V|Card Fraud|V01".
			redirect.addParameter("confirmationMsgParams",
					definer
					+ "|" + decodedValue + "|" + req.getParameter("segment"));

			// On failure the segment being viewed is kept instead of switching to all.
			redirect.addParameter("segment", req.getParameter("segment"));
		}

         
        // Navigation state is copied onto the redirect so the list reopens with the same definer,
        // activity, depth and tenant.
        redirect.addParameter("definer", req.getParameter("definer"));
        redirect.addParameter("activity", req.getParameter("activity"));

        redirect.addParameter("depth", req.getParameter("depth"));
        redirect.addParameter("segmorgid", req.getParameter("segmorgid"));
        redirect.addParameter("isTenantInstall", _multiOrgService
            .getIsTenantInstall());
        // refreshOverview asks the page to reload the overview pane after the segment count
        // changes.
        redirect.addParameter("refreshOverview", new Boolean(
            true));

        return redirect;
    }

    /**
     * Prepares the form for a new segment by fetching a template segment for the requested or
     * default segment type. When the service reports that no segment is available, it redirects to
     * the variable list with a message built from the definer's maximum segment counts.
     */
    public ActionForward newSegment(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering newSegment: "
                    + StringUtils.toString(req.getParameterMap()));
        }
        
        String definer = req.getParameter("definer");

	    if ("I".equals(definer) ||
		    "O".equals(definer)){
		    _rulesService.checkForPrivilege("UPDTAPISEG",
		        "VariablesAction.newSegment");

	    } else {
		    _rulesService.checkForPrivilege("UPDTVSEG",
		        "VariablesAction.newSegment");
	    }

        String segMorgId = req.getParameter("segmorgid");
        String segType = req.getParameter("segType");
        // A missing or empty segType defaults from the definer: "I" gives "I##", "O" gives "O##",
        // and any other value, null included, gives "V##".
        if(segType == null || "".equals(segType)){
        	if("I".equals(definer)){
        		segType = "I##";
        	}else if("O".equals(definer)){
        		segType = "O##";
        	}else{
        		segType = "V##";
        	}        	
        }
        
        Integer segmentMultiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));
        UserSegment segmentInfo = null;

        try {

        	// The service is asked for the placeholder acronym, which yields the blank segment the
        	// form starts from.
        	segmentInfo = _rulesService.getSegment(segType, segmentMultiOrgId,definer);

        	
        }	catch (SegmentNotAvailableException e) {

        	// This path redirects, so none of the request attributes set later in the method are
        	// needed.
        	ActionRedirect redirect = new ActionRedirect(mapping
                    .findForward("listVariables"));
                redirect.addParameter("confirmationMessage",
                        "variable.variablesAction.cannotAddUserSegment.fmt.txt");
                
                redirect.addParameter("confirmationMsgParams",
                		definer);

			MaxSegmentCounts maxUserSegmentCounts = _rulesService
					.getMaxSegmentCounts(definer);
                
                // The error message takes four values: the working maximum, the definer, the
                // tenant node's label and the whole MaxSegmentCounts object as text.
                redirect.addParameter("errorMessage", new ResourceEntry(
                		"variable.variablesAction.definedMaxUserSegments.fmt.txt", new String[] {
                                "" + maxUserSegmentCounts.getWorkingMaxSegments(), 
                                definer,
                                _multiOrgService.getMultiOrgNode(segmentMultiOrgId)
                                        .getLabel(), 
                                "" + maxUserSegmentCounts}));          

                redirect.addParameter("definer", req.getParameter("definer"));
                redirect.addParameter("activity", req.getParameter("activity"));

                redirect.addParameter("segment", req.getParameter("segment"));

                redirect.addParameter("depth", req.getParameter("depth"));
                redirect.addParameter("segmorgid", req.getParameter("segmorgid"));

                redirect.addParameter("isTenantInstall", _multiOrgService
                        .getIsTenantInstall());
                
                return redirect;

		}

        // segmentInfo is the template segment, not yet saved, and feeds the form's defaults.
        req.setAttribute("segmentInfo", segmentInfo);
        req.setAttribute("keyFields", _rulesService
            .getKeyFields());
        if (log.isDebugEnabled()) {
            log.info("segmentInfo: " + segmentInfo);
        }

        // also need to show available prefix chars
        List availableSegmentPrefixChars = _rulesService
            .getAvailableSegmentPrefixChars(segmentInfo.getSegmentPrefixChar(),
                    segmentMultiOrgId);
        req.setAttribute("availableSegmentPrefixChars",
                availableSegmentPrefixChars);

        req.setAttribute("maxSegmentLength", new Integer(
            _rulesService.getMaxSegmentLength(definer)));
        
        // also need to show available business units -- but only for current
        // multi org only
        List<BusinessUnitItem> legalBusinessUnits = new ArrayList<BusinessUnitItem>();
        // Offers only real business units, never the wildcard: with no tenant id every unit
        // qualifies, otherwise only units whose root multi-org id equals segmorgid. For example,
        // with segmorgid 5, a unit under root 5 is kept and one under root 8 is dropped.
        for (BusinessUnitItem bu : _authorizationManager.getBusinessUnits()) {
            if (!AuthorizationFilter.WILD_BU_ID.equals(bu.getBuId())) {
                if (segmentMultiOrgId == null || segmentMultiOrgId.equals(bu.getRootMultiOrgId())) {
                    legalBusinessUnits.add(bu);
                }
            }
        }

        req.setAttribute("legalBusinessUnits",
                legalBusinessUnits);
        // The working unit's name is shown separately from the selectable list.
        req.setAttribute("workingBuName",
                _authorizationManager.getWorkingBusinessUnitItem().getBuName());

        ActionForward forward = mapping
            .findForward("segmentUpdate");

        req.setAttribute("isTenantInstall", _multiOrgService
            .getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });

        return forward;
    }

    /**
     * Loads an existing segment into the edit form. A null result for a placeholder acronym
     * ("V##", "I##" or "O##") means no new segment could be created, and the user goes back to the
     * segment list with the maximum-count message. An OptimisticLockException means the segment
     * changed or vanished, which also leads back to the list.
     */
    public ActionForward editSegment(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering editSegment: "
                    + StringUtils.toString(req.getParameterMap()));
        }

        String definer = req.getParameter("definer");
        
	    if ("I".equals(definer) ||
		    "O".equals(definer)){
		    _rulesService.checkForPrivilege("UPDTAPISEG",
		        "VariablesAction.editSegment");
	    } else {
		    _rulesService.checkForPrivilege("UPDTVSEG",
		        "VariablesAction.editSegment");
	    }

        String segmentAcronym = req
            .getParameter("segmentName");
        String segMorgId = req.getParameter("segmorgid");
        Integer segmentMultiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));
        ActionForward forward;
        try {
	        UserSegment segmentInfo = null;
            // segmentName carries the acronym; the placeholders appear here when the edit form is
            // used to add a segment.
            segmentInfo = _rulesService.getSegment(segmentAcronym,
                    segmentMultiOrgId, definer);
            
            // no new segment could be obtained: show the segment list instead
            if (segmentInfo == null && ("V##".equals(segmentAcronym) || "I##".equals(segmentAcronym) || 
                    "O##".equals(segmentAcronym))) {
                req.setAttribute("confirmationMessage",  "variable.variablesAction.cannotAddSegment.txt");
                // This message takes the definer's max counts as text and the tenant node's name,
                // unlike newSegment, which uses the node label.
                req.setAttribute("errorMessage", new ResourceEntry(
                        "variable.variablesAction.definedMaxSegments.fmt.txt",
                        new String[] { _rulesService.getMaxSegmentCounts(definer) + "",
                                _multiOrgService.getMultiOrgNode(segmentMultiOrgId).getName() }));
                
                // The segment list is reloaded for the single tenant so the user sees why no more
                // can be added.
                MultiOrgNode[] tenantMultiOrgs = new MultiOrgNode[] {
                        _multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
                req.setAttribute("segments",
                        _rulesService.getSegmentsForTenants(Arrays.asList(tenantMultiOrgs), definer));           

                req.setAttribute("refreshOverview", new Boolean(true));
                
                forward = mapping.findForward("segmentsDetail");
                req.setAttribute("isTenantInstall", _multiOrgService
                    .getIsTenantInstall());
                WebUtil.setParametersAsAttributes(req, new String[] { "method" });
                // This early return skips the common tail, so it sets the tenant flag and
                // parameter attributes itself.
                return forward;
                
            }
            
            // From here the steps match newSegment, except that the prefix, business units and
            // form come from the stored segment.
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("keyFields", _rulesService
                .getKeyFields());
            if (log.isDebugEnabled()) {
                log.info("segmentInfo: " + segmentInfo);
            }

            // also need to show available prefix chars
            List availableSegmentPrefixChars = _rulesService
                .getAvailableSegmentPrefixChars(segmentInfo
                    .getSegmentPrefixChar(), segmentMultiOrgId);
            req.setAttribute("availableSegmentPrefixChars",
                    availableSegmentPrefixChars);

            req.setAttribute("maxSegmentLength",
                    new Integer(_rulesService.getMaxSegmentLength(definer)));

            // also need to show available business units -- but only for
            // current multi org only
            List<BusinessUnitItem> legalBusinessUnits = new ArrayList<BusinessUnitItem>();
            // The same legal-unit filter as newSegment: no wildcard unit, and only the tenant's
            // units when segmorgid is given.
            for (BusinessUnitItem bu : _authorizationManager
                .getBusinessUnits()) {
                if (!AuthorizationFilter.WILD_BU_ID.equals(bu.getBuId())) {
                    if (segmentMultiOrgId == null || segmentMultiOrgId.equals(bu.getRootMultiOrgId())) {
                        legalBusinessUnits.add(bu);
                    }
                }
            }

            req.setAttribute("legalBusinessUnits",
                    legalBusinessUnits);
            req.setAttribute("workingBuName", _authorizationManager
                    .getWorkingBusinessUnitItem().getBuName());

            forward = mapping
                .findForward("segmentUpdate");

        } catch (OptimisticLockException olx) {
            // A stale or deleted segment leads back to the tenant's segment list with a localized
            // explanation instead of the edit form.
            req.setAttribute("confirmationMessage",
                "variable.variablesAction.cannotEditSegment.txt");
            req.setAttribute("errorMessage", resourceBundleUtil.getString(
                "variable.variablesAction.segmentBeenUpdatedOrDeleted.txt", 
                    req.getLocales()));
            MultiOrgNode[] tenantMultiOrgs = new MultiOrgNode[] {
                _multiOrgService.getMultiOrgNode(segmentMultiOrgId) };
            req.setAttribute("segments", _rulesService
                .getSegmentsForTenants(Arrays.asList(tenantMultiOrgs),definer));
            req.setAttribute("refreshOverview", new Boolean(
                    true));
            forward = mapping
                .findForward("segmentsDetail");

        }

        req.setAttribute("isTenantInstall", _multiOrgService
            .getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        return forward;
    }

    /**
     * Shows one segment read-only and tells the view whether the user may reach its business unit.
     * Unlike the edit handlers, it checks only UPDTRULE and catches no service exception.
     */
    public ActionForward viewSegment(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering viewSegment: "
                    + StringUtils.toString(req.getParameterMap()));
        }

        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.viewSegment");

        String segmentAcronym = req
            .getParameter("segmentName");
        String segMorgId = req.getParameter("segmorgid");
        String definer = req.getParameter("definer");
        Integer segmentMultiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));
        UserSegment segmentInfo = null;
       
            // The segment is looked up by acronym, tenant and definer just as in editSegment.
            segmentInfo = _rulesService.getSegment(segmentAcronym,
                    segmentMultiOrgId,definer);

            req.setAttribute("segmentInfo", segmentInfo);

            if (log.isDebugEnabled()) {
                log.info("segmentInfo: " + segmentInfo);
            }

            req.setAttribute("maxSegmentLength",
                    new Integer(_rulesService.getMaxSegmentLength(definer)));

            req.setAttribute("isTenantInstall",_multiOrgService
                .getIsTenantInstall());
            // isAccessibleBU is true only when the segment's business-unit id is among the ids the
            // authorization manager lists for the user.
            req.setAttribute("isAccessibleBU", _authorizationManager
                .getBusinessUnitIds().contains(segmentInfo.getSegmentBusinessUnitId()));
            ActionForward forward = mapping
                    .findForward("segmentDetail");

        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        return forward;
    }

    /**
     * Lists the variables of one segment, or of all segments, for the variablesDetail view and
     * fills each variable's display texts for use counts and type. It also removes non-printable
     * characters from descriptions, sets a tenant label in some cases, and computes the
     * noMoreSegments flag.
     */
    public ActionForward listVariables(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering listVariables: "
                    + StringUtils.toString(req.getParameterMap()));
        }
        
        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.listVariables");
        BusinessUnitItem businessUnit = _authorizationManager
            .getWorkingBusinessUnitItem();

        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");
        String segment = req.getParameter("segment");
        String depth = req.getParameter("depth");
        String segMorgId = req.getParameter("segmorgid");

        String componentType = req.getParameter("componentType");
        
        Integer segmentMultiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));
        UserSegment segmentInfo = null;

        // A blank segment means every segment; "all" itself needs no segment lookup either, so
        // segmentInfo stays unset in both cases.
        if (StringUtil.isEmptyIgnoreSpace(segment)) {
            segment = "all";
        } else if (!segment.equals("all")) {

            // Any definer except "system", for a segment other than "RUA", is looked up as a
            // stored segment. Otherwise a UserSegment is built from the acronym alone, so system
            // and RUA segments need no stored segment.
            if (!definer.equals("system") && !segment.equals("RUA")) {
                segmentInfo = _rulesService.getSegment(segment,
                        segmentMultiOrgId, definer);
            } else {
                segmentInfo = new UserSegment(_rulesService
                    .getSegmentFromAcronym(segment));
            }
            req.setAttribute("segmentInfo", segmentInfo);

        }

        // The wildcard unit lists variables across all units, signalled by passing null for the
        // business unit.
        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID
            .equals(businessUnit.getBuId());
        req.setAttribute("isUsingWildBu", isUsingWildBu);
        req
            .setAttribute("workingBuId", businessUnit
                .getBuId());
        req.setAttribute("workingBuName", businessUnit
            .getBuName());
        // componentType is passed only from this handler; the other callers of getVariables pass
        // null.
        List variables = _rulesService.getVariables(definer, activity , segment,
                segmentMultiOrgId, depth, isUsingWildBu ? null : businessUnit, componentType);
        req.setAttribute("variables", variables);

        // fill in the display texts for use counts and type
        Iterator it = variables.iterator();
        // Each element is treated as a ListableVariable; only the branches below cast it further
        // to UserVariable.
        while (it.hasNext()) {
            ListableVariable variable = (ListableVariable) it.next();
            // The use-count text combines both counts, for example test count 2 and production
            // count 5 give "2 Testing Rules, 5 Production Rules".
            variable.setUseCounts(variable.getTestUseCount() + " Testing Rules, " + variable.getProdUseCount() + " Production Rules");
            // A segment id version starting with "10" marks a user variable whose type text shows
            // its build, for example field AMT with build 42 gives "AMT (build 42)". A build of
            // Integer.MAX_VALUE shows "AMT (not deployed)" instead.
            if (variable.getSegmentIdVersion().startsWith("10")) {
                UserVariable userVar = (UserVariable) variable;
                if (userVar.getBuildId() != Integer.MAX_VALUE) {
                    userVar.setTypeInfo(variable.getFieldName() + " (build " + userVar.getBuildId() + ")");
                } else {
                    userVar.setTypeInfo(variable.getFieldName() + " (not deployed)");
                }
            } else if (variable.getSegmentAcronym().startsWith("RUA")) {
                // Variables in an RUA segment are also cast to UserVariable but show only their
                // field name.
                UserVariable userVar = (UserVariable) variable;
                userVar.setTypeInfo(variable.getFieldName());
            } else {
                // Character types show their length in bytes, so a field of length 8 reads "8-Byte
                // Character"; any other type shows its type name unchanged.
                String typeLength = variable.getVariableType().startsWith("Character") ?
                        variable.getFieldLength() + "-Byte Character" :
                        variable.getVariableType();
                variable.setTypeInfo(typeLength);
            }
        }
        

        // also filter out non-printables
        Pattern NON_PRINTABLES_PATTERN = Pattern.compile("\\P{Print}");
            
        // A second pass runs over the same list; the pattern \P{Print} matches any character
        // outside ASCII printables by default, so tabs, line breaks and non-ASCII letters in
        // descriptions each become a single space.
        Iterator it1 = variables.iterator();
        while (it1.hasNext()) {
            ListableVariable variable = (ListableVariable) it1.next();
            variable.setDesc(
                    NON_PRINTABLES_PATTERN.matcher(variable.getDesc()).replaceAll(" ")
            );
        }
            
        // The tenant flag is read once and reused for the label decision, the attribute and the
        // debug line.
        boolean isTenantInstall = _multiOrgService.getIsTenantInstall();
        if (log.isDebugEnabled()) {
            log.info("isTent=" + isTenantInstall + " listForBU=" + isUsingWildBu
                    + " varcnt=" + variables.size());
        }
        // single tenant label
        if (isTenantInstall && isUsingWildBu && variables.size() > 0) {
            // In a tenant install using the wildcard unit, the tenant label is taken from the
            // first variable, which must be a SystemVariable or the cast fails.
            req
                .setAttribute("tenantMultiOrgLabel",
                        ((SystemVariable) variables.get(0))
                            .getSegmentMultiOrgLabel());
        }
        req.setAttribute("isTenantInstall", isTenantInstall);

        // must disable the Add Segment button if the max segments have been reached
		int numberSegmentsInUse = 0;
		// The segment count covers only the tenant in segmorgid; without it the count stays 0.
		if (segmentMultiOrgId != null) {
			MultiOrgNode[] oneMorg = new MultiOrgNode[] { _multiOrgService
					.getMultiOrgNode(segmentMultiOrgId) };
			numberSegmentsInUse = _rulesService.getSegmentsForTenants(
					Arrays.asList(oneMorg), definer).size();
		}

		MaxSegmentCounts maxUserSegmentCounts = _rulesService
				.getMaxSegmentCounts(definer);

		// Same rule as in saveSegment, written as nested checks: no known maximum, or a count at
		// or above it, disables adding segments.
		if (maxUserSegmentCounts.getWorkingMaxSegments() != null) {
			if (numberSegmentsInUse >= maxUserSegmentCounts
					.getWorkingMaxSegments().intValue()) {
				req.setAttribute("noMoreSegments", 1);
			}
		} else {
			// no known maximum: disable adding segments
			req.setAttribute("noMoreSegments", 1);
		}

         WebUtil.setParametersAsAttributes(req, new String[] {
                 "method", 
         });
        
        return mapping
            .findForward("variablesDetail");
    }

    /**
     * Shows one variable read-only by id. The business-unit filter applies except for definers "I"
     * and "O". When the variable has changed or vanished, it falls back to the variable list with
     * an explanation.
     */
    public ActionForward viewVariable(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.viewVariable");
        BusinessUnitItem businessUnit = _authorizationManager
            .getWorkingBusinessUnitItem();
        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID
            .equals(businessUnit.getBuId());

        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");
        String segment = req.getParameter("segment");
        String segMorgId = req.getParameter("segmorgid");
        Integer multiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));
        String depth = req.getParameter("depth");
        // variableId is required; a missing or non-numeric value throws NumberFormatException
        // before any lookup.
        Integer variableId = Integer.parseInt(req
            .getParameter("variableId"));
        ActionForward forward;
        try {
	        ListableVariable variableInfo = null;
	    	// Definers "I" and "O" fetch the variable with no business unit, so their variables
	    	// are visible from any unit.
	    	if ("I".equals(definer) ||
			    "O".equals(definer)){
				variableInfo = _rulesService
				.getVariable(variableId, definer, true, null);

		    } else {
				variableInfo = _rulesService
				.getVariable(variableId, definer, true,
						isUsingWildBu ? null : businessUnit);

		    }
            req.setAttribute("variableInfo", variableInfo);
            forward = mapping
                .findForward("variableDetail");

        } catch (OptimisticLockException olx) {
	        // The fallback rebuilds the same list view that listVariables produces, with the
	        // segment and the error message.
	        UserSegment segmentInfo = null;
            segmentInfo = _rulesService.getSegment(segment, multiOrgId, definer);

            req.setAttribute("confirmationMessage",
                "variable.variablesAction.cannotDisplayVariable.txt");
            req.setAttribute("errorMessage", resourceBundleUtil.getString(
                "variable.variablesAction.variableBeenUpdatedOrDeleted.txt",
                req.getLocales()));
            req.setAttribute("isUsingWildBu", isUsingWildBu);

            List variables = _rulesService.getVariables(definer, activity,
                    segment, multiOrgId, depth, isUsingWildBu ? null
                            : businessUnit, null);

            req.setAttribute("variables", variables);
            req.setAttribute("segmentInfo", segmentInfo);
            forward = mapping
                .findForward("variablesDetail");

        }

        req.setAttribute("isTenantInstall", _multiOrgService
            .getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });   
        return forward;
    }

    /**
     * Opens the edit form for one variable, adding the data-masking choices and the enum segment
     * variables the form offers. For the RUA segment in a tenant install, the extra UPDTRUAS
     * privilege is also required. A stale or deleted variable falls back to the variable list.
     */
    public ActionForward editVariable(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering editVariable: "
                    + StringUtils.toString(req.getParameterMap()));
        }
        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.editVariable");
        Boolean isTenantInstall = _multiOrgService.getIsTenantInstall();
        BusinessUnitItem businessUnit = _authorizationManager
            .getWorkingBusinessUnitItem();
        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID
            .equals(businessUnit.getBuId());

        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");
        String segment = req.getParameter("segment");
        String depth = req.getParameter("depth");
        String segMorgId = req.getParameter("segmorgid");
        Integer multiOrgId = null;
        
        // For the RUA segment the multi-org id stays null whatever segmorgid says, so lookups run
        // without a tenant.
        if (!"RUA".equals(segment)) {
            multiOrgId = StringUtil
                .isEmptyIgnoreSpace(segMorgId) ? null : Integer
                    .valueOf(Integer.parseInt(segMorgId));
        } else {
            if (isTenantInstall) {
                _rulesService.checkForPrivilege("UPDTRUAS",
                    "VariablesAction.editVariable");
            }
        }

        Integer variableId = Integer.parseInt(req.getParameter("variableId"));
        ActionForward forward;
        try {
            // Unlike viewVariable, every definer here is filtered by the working unit unless the
            // user is in the wildcard unit.
            ListableVariable variableInfo = _rulesService.getVariable(variableId, definer, true,
                    isUsingWildBu ? null : businessUnit);
            req.setAttribute("variableInfo", variableInfo);
            forward = mapping.findForward("variableUpdate");
        
        } catch (OptimisticLockException olx) {
	        UserSegment segmentInfo = null;
            segmentInfo = _rulesService.getSegment(segment, multiOrgId, definer);
            req.setAttribute("confirmationMessage",
                "variable.variablesAction.cannotEditVariable.txt");
            req.setAttribute("errorMessage", resourceBundleUtil.getString(
                    "variable.variablesAction.variableBeenDeleted.txt",
                    req.getLocales()));
            req.setAttribute("isUsingWildBu", isUsingWildBu);
            List variables = _rulesService.getVariables(definer, activity,
                    segment, multiOrgId, depth, isUsingWildBu ? null
                            : businessUnit, null);
            req.setAttribute("variables", variables);
            req.setAttribute("segmentInfo", segmentInfo);
            forward = mapping
                .findForward("variablesDetail");

        }

        req.setAttribute("isTenantInstall", isTenantInstall);

        // The masking lists and enum variables are set after the try, so both the edit form and
        // the fallback list view receive them; the empty lists created first are replaced by the
        // service results.
        List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
        List<DataMasking> maskingOptions = new ArrayList<DataMasking>();
        dataMaskingTypes = _dataMaskingService.getDataMaskingList();
        maskingOptions =  _dataMaskingService.getMaskingOptions();
        req.setAttribute("dataMaskingObjs", dataMaskingTypes);
        req.setAttribute("maskingOptions", maskingOptions);
        
        req.setAttribute("enumSegmentVariables", _rulesService.getEnumSegmentVariables());
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });   
        return forward;

    }

    /**
     * Creates a new variable in the given segment through the rules service and opens it in the
     * edit form. The service exceptions VariableTypeNotAvailableException, BadOperationException
     * and UnlikelyUserVariableException each become a localized error that sends the user back to
     * the variable list instead.
     */
    public ActionForward addVariable(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.addVariable");
        String segment = req.getParameter("segment");
        String segMorgId = req.getParameter("segmorgid");
        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");
        Integer multiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));

        // Masking choices and enum variables are loaded before the add attempt, so they are
        // present whichever view is chosen.
        List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
        List<DataMasking> maskingOptions = new ArrayList<DataMasking>();
        dataMaskingTypes = _dataMaskingService.getDataMaskingList();
        maskingOptions = _dataMaskingService.getMaskingOptions();
        req.setAttribute("dataMaskingObjs", dataMaskingTypes);
        req.setAttribute("maskingOptions", maskingOptions);
        
        req.setAttribute("enumSegmentVariables", _rulesService.getEnumSegmentVariables());
        
        try {
            // The service's result is cast to UserVariable; the request locale is passed so the
            // service can localize what it builds.
            UserVariable variableInfo = (UserVariable) _rulesService
                    .addVariable(segment, multiOrgId, definer, req.getLocale());
            req.setAttribute("variableInfo", variableInfo);
            req.setAttribute("confirmationMessage",
                    "variable.variablesAction.variableCreated.fmt.txt");
            req.setAttribute("confirmationMsgParams",
                    variableInfo.getName());
            req.setAttribute("refreshOverview", new Boolean(
                    true));
        } catch (VariableTypeNotAvailableException notAvailX) {
            req.setAttribute("confirmationMessage",
                    "variable.variablesAction.cannotCreateVariable.txt");
            req.setAttribute("errorMessage", notAvailX
                .getLocalizedMessage(req.getLocales()));
        } catch (BadOperationException badOpX) {
            req.setAttribute("confirmationMessage",
                    "variable.variablesAction.cannotCreateVariable.txt");
            // The failing segment's acronym comes from the exception, which may differ from the
            // segment parameter.
            req.setAttribute("errorMessage", resourceBundleUtil.getString(
                    "variable.variablesAction.cannotBeCreatedInSegment.fmt.txt",
                    new String[] { badOpX.getSegmentAcronym() }, req.getLocales()
                    ));
        } catch (UnlikelyUserVariableException unlikelyX) {
            req.setAttribute("confirmationMessage",
                    "variable.variablesAction.cannotCreateVariable.txt");
            // This message takes the segment parameter but no locales, unlike the other lookups
            // here.
            req.setAttribute("errorMessage", resourceBundleUtil.getString(
                    "variable.variablesAction.noSspaceInSegment.fmt.txt",
                    new String[] { segment }));
        }
        
        ActionForward forward;
        // The outcome is read back from the errorMessage attribute: only the three catch blocks
        // set it, so a non-empty value means the add failed.
        if (!StringUtil
            .isEmpty((String) req.getAttribute("errorMessage"))) {
	        UserSegment segmentInfo = null;
            segmentInfo = _rulesService.getSegment(segment, multiOrgId, definer);
            BusinessUnitItem businessUnit = _authorizationManager
                .getWorkingBusinessUnitItem();
            boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID
                .equals(businessUnit.getBuId());
            req.setAttribute("isUsingWildBu", isUsingWildBu);
            List variables = _rulesService.getVariables(definer, activity,
                    segment, multiOrgId, req.getParameter("depth"),
                    isUsingWildBu ? null : businessUnit, null);
            req.setAttribute("variables", variables);
            req.setAttribute("segmentInfo", segmentInfo);
            forward = mapping
                .findForward("variablesDetail");

        } else {
            forward = mapping
                .findForward("variableUpdate");
        }

        req.setAttribute("isTenantInstall", _multiOrgService
            .getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });    
        return forward;

    }

    /**
     * Saves a variable built from request parameters, including its version number and timestamps.
     * The service's return value selects the confirmation message, and each service exception maps
     * to its own localized error. On error it returns to the edit form with the submitted values;
     * on success it shows the segment's variable list. Both paths end by recomputing the
     * noMoreSegments flag.
     */
    @CSRFProtect
    public ActionForward saveVariable(ActionMapping mapping, ActionForm form,
            HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        // The CSRF advice runs before logging, privilege checks and parsing.
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        if (log.isDebugEnabled()) {
            log.info("entering saveVariable: "
                    + StringUtils.toString(req.getParameterMap()));
        }

        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.saveVariable");

        // The returned resources are not kept; messages below come from resourceBundleUtil.
        MessageResources
            .getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        Boolean isTenantInstall = _multiOrgService.getIsTenantInstall();

        String segmentAcronym = req
            .getParameter("segmentAcronym");

        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");
        String segment = req.getParameter("segment");
        String depth = req.getParameter("depth");
        Integer multiOrgId = null;
        String segMorgId = req.getParameter("segmorgid");

        // segmentMultiOrgId is always parsed from segmorgid and used only for the segment count at
        // the end. multiOrgId stays null for RUA and is what the variable and later lookups use.
        Integer segmentMultiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));
        
        // segmentAcronym is required; a missing parameter fails on this call. For RUA in a tenant
        // install, UPDTRUAS is checked in addition to UPDTRULE.
        if (!segmentAcronym.equals("RUA")) {
            multiOrgId = StringUtil
                .isEmptyIgnoreSpace(segMorgId) ? null : Integer
                    .valueOf(Integer.parseInt(segMorgId));
        } else {
            if (isTenantInstall) {
                _rulesService.checkForPrivilege("UPDTRUAS",
                    "VariablesAction.saveVariable");
            }
        }

        BusinessUnitItem businessUnit = _authorizationManager
            .getWorkingBusinessUnitItem();

        // Every numeric field below is required; any missing or non-numeric value throws
        // NumberFormatException before the service is called.
        UserVariable variable = new UserVariable();

        variable.setFieldName(req.getParameter("fieldName"));
        variable.setFieldLength(Integer.parseInt(req.getParameter("fieldLength")));
        variable.setFieldStartingPos(Integer.parseInt(req.getParameter("startingPosition")));
        // The variable's own id arrives as variableId and its version number as variableUpNbr,
        // which the service can use to detect concurrent changes.
        variable.setSegmentFieldId(Integer.parseInt(req.getParameter("variableId")));
        variable.setLstUpdtNbr(Integer.parseInt(req.getParameter("variableUpNbr")));
        variable.setVariableType(req.getParameter("variableType"));
        variable.setSegmentAcronym(segmentAcronym);
        variable.setSegmentPrefixChar(req.getParameter("segmentPrefixChar"));
        variable.setSegmentIdVersion(req.getParameter("segmentIdVersion"));
        
        // Both timestamps arrive as epoch milliseconds, as in saveSegment.
        Date d = new Date();
        d.setTime(Long.parseLong(req
            .getParameter("lstUpdtTimestamp")));
        variable.setLstUpdtTimestamp(d);

        d = new Date();
        d.setTime(Long.parseLong(req
            .getParameter("createTimestamp")));
        variable.setCreateTimestamp(d);

        variable.setTestUseCount(Integer.parseInt(req
            .getParameter("testUseCount")));
        variable.setProdUseCount(Integer.parseInt(req
            .getParameter("prodUseCount")));
        variable.setSegmentId(Integer.parseInt(req
            .getParameter("segmentId")));
        variable.setSegmentId(Integer.parseInt(req
            .getParameter("segmentId")));

        variable.setSegmentMultiOrgId(multiOrgId);
        // The variable is always stamped with the working unit's id, including the wildcard unit's
        // id.
        variable.setBusinessUnitId(businessUnit.getBuId());
        
        variable.setMaskingType(req
        		.getParameter("maskingType"));
        variable.setDataPopValue(req
        		.getParameter("dataPopValue"));
        
        // Masking choices are loaded before saving so the edit form can be shown again on error.
        List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
        List<DataMasking> maskingOptions = new ArrayList<DataMasking>();
        dataMaskingTypes = _dataMaskingService.getDataMaskingList();
        maskingOptions = _dataMaskingService.getMaskingOptions();
        req.setAttribute("dataMaskingObjs", dataMaskingTypes);
        req.setAttribute("maskingOptions", maskingOptions);
        
        req.setAttribute("enumSegmentVariables", _rulesService.getEnumSegmentVariables());
        
        // User names, business name, segment description, initial value and description arrive
        // URL-encoded and are decoded as UTF-8, so "a%2Bb" becomes "a+b" while a bare "+" becomes
        // a space.
        try {
            String encodedValue = req
                .getParameter("createUser");

            if (encodedValue != null) {
                String decodedValue = URLDecoder.decode(encodedValue, 
                        "UTF-8");
                variable.setCreateUser(decodedValue);
            }

            encodedValue = req.getParameter("lstUpdtUser");

            if (encodedValue != null) {
                String decodedValue = URLDecoder.decode(encodedValue, 
                        "UTF-8");
                variable.setLstUpdtUser(decodedValue);
            }

            encodedValue = req
                .getParameter("businessName");
            
            if (encodedValue != null) {
                String decodedValue = URLDecoder.decode(encodedValue, 
                        "UTF-8");
                variable.setFieldBusinessName(decodedValue);
            }

            encodedValue = req
                .getParameter("segmentDesc");

            if (encodedValue != null) {
                String decodedValue = URLDecoder.decode(encodedValue, 
                        "UTF-8");
                variable.setSegmentDesc(decodedValue);
            }

            encodedValue = req
                .getParameter("variableInitial");
            // The raw initial value is set first so it is kept, possibly null, when the parameter
            // is absent; it is then replaced by the decoded text.
            variable.setInitialValue(encodedValue);
            if (encodedValue != null) {               
                String decodedValue = URLDecoder.decode(encodedValue, 
                        "UTF-8");
                variable.setInitialValue(decodedValue);
            }

            encodedValue = req
                .getParameter("variableDesc");
            
            if (encodedValue != null) {
                String decodedValue = URLDecoder.decode(encodedValue,
                        "UTF-8");
                // An absent description becomes an empty string, so the length check in the
                // description-too-long handler has a value to measure.
                variable.setDesc(decodedValue);
            } else {
                variable.setDesc("");
            }
        } catch (UnsupportedEncodingException e) {
            throw new ApplicationException(e);        
        }

        // repCount is passed unparsed to the service and echoed in the copies message.
        String repCount = req.getParameter("repCount");

        String nameForMessage = null;

        try {
            int updateCount = _rulesService.saveVariable(variable, repCount, definer, req.getLocale());
            
            // The returned count selects the message: -2 reports a redefinition, -1 a save (and
            // also refreshes the overview), 0 sets nothing, and any other value reports copies.
            // For example, with repCount "3" and a return of 3, the params read
            // "3|8|Character|V01|name".
            switch (updateCount) {
            case -2:
                req.setAttribute("confirmationMessage",
                        "variable.variablesAction.redefinedVariable.fmt.txt");
                req.setAttribute("confirmationMsgParams",
                        variable.getFieldLength() + "|"
                                + variable.getVariableType() + "|"
                                + variable.getSegmentAcronym() + "|"
                                + variable.getName());
                break;

            case -1:
                req.setAttribute("confirmationMessage",
                        "variable.variablesAction.savedVariable.fmt.txt");
                req.setAttribute("confirmationMsgParams",
                        variable.getFieldLength() + "|"
                                + variable.getVariableType() + "|"
                                + variable.getSegmentAcronym() + "|"
                                + variable.getName());

                req.setAttribute("refreshOverview", new Boolean(
                        true));

                break;

            case 0:
                break;

            default:
                req.setAttribute("confirmationMessage",
                        "variable.variablesAction.definedCopiesOfVariable.fmt.txt");
				req.setAttribute(
						"confirmationMsgParams", repCount
								+ "|"
								+ variable.getFieldLength()
								+ "|"
								+ variable.getVariableType()
								+ "|"
								+ variable.getSegmentAcronym()
								+ "|"+ variable.getName());
			}

			// The variable list is reloaded only on success; the error paths leave it unset
			// because they return to the edit form.
			boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID
					.equals(businessUnit.getBuId());
			req.setAttribute("isUsingWildBu",
					isUsingWildBu);

			List variables = _rulesService.getVariables(definer, 
                    activity, segment,
					multiOrgId, depth,
					isUsingWildBu ? null : businessUnit, null);
			req.setAttribute("variables", variables);

		} catch (DuplicateNameException dvx) {

			// Two space-separated tokens of the duplicate-name message are taken, one to name the
			// variable in the confirmation and one as the field name.
			nameForMessage = StringUtils.scan(dvx.getMessage(), 1, " ");
            String fieldName = StringUtils.scan(dvx.getMessage(), 2, " ");
            String msg = dvx.getMessage(); // still need the business unit name, after @
            // The business unit's name is whatever follows the first "@": "x y z@Retail" gives
            // "Retail", and a message with no "@" gives indexOf -1, so atIx is 0 and the name is
            // empty.
            int atIx = msg.indexOf("@") + 1;
            String buName = atIx > 0 ? msg.substring(atIx) : "";

			// Segments whose acronym starts with "I" or "O" report the clash within the segment,
			// naming it by description and acronym; the others name the unit, or use the plain
			// text when no unit name was found.
			if (variable.getSegmentAcronym().startsWith("I") || 
			        variable.getSegmentAcronym().startsWith("O")) {
				req
						.setAttribute(
								"errorMessage",
								resourceBundleUtil
										.getString(
												"variable.variablesAction.variableNameInUse.sameSegment.fmt.txt",
												new String[] { variable.getSegmentDesc() + " ("
														+ variable.getSegmentAcronym() + ")" }, 
                                                req.getLocales()
                                                ));
            } else {
                if (StringUtil.isEmptyIgnoreSpace(buName)) {
	                req.setAttribute("errorMessage", resourceBundleUtil
	                        .getString("variable.variablesAction.variableNameInUse.txt",
                            req.getLocales()));
                } else {
                    req.setAttribute("errorMessage", resourceBundleUtil
	                        .getString("variable.variablesAction.variableNameInUse.fmt.txt",
                            new String[] {
                                    fieldName,
                                    buName
                            },
                            req.getLocales()));
                }
			}
		} catch (VariableTypeNotAvailableException nax) {
			req.setAttribute("errorMessage", nax
					.getLocalizedMessage(req.getLocales()));

		} catch (BadOperationException bvox) {

			// The bad-operation message combines the exception text with the length, type and
			// segment acronym the exception carries.
			req.setAttribute("errorMessage", resourceBundleUtil
					.getString(
							"variable.variablesAction.badOperationError.fmt.txt",
							new String[] {
									bvox.getLocalizedMessage(req.getLocales()),
									"" + bvox.getFieldLength(),
									bvox.getVariableType(),
									bvox.getSegmentAcronym() },
							req.getLocales()
                            ));

		} catch (VariableInUseException vux) {
			req.setAttribute("errorMessage", resourceBundleUtil
					.getString(
							"variable.variablesAction.variableInUseError.fmt.txt",
							new String[] { vux
									.getLocalizedMessage(req.getLocales()) },
							req.getLocales()
                            ));

		} catch (VariableAlreadyDeployedException dux) {
		    // Definers "I" and "O" get a different already-deployed message than the other
		    // definers; both embed the exception's localized text.
		    if ("I".equals(definer) || "O".equals(definer)){
		        req.setAttribute("errorMessage", resourceBundleUtil
                        .getString(
                                "variable.variablesAction.clientVariableBeenDeployedError.fmt.txt",
                                new String[] { dux
                                        .getLocalizedMessage(req.getLocales()) },
                                        req.getLocales()
                                ));
		    } else {
                req.setAttribute("errorMessage", resourceBundleUtil
                        .getString(
                                "variable.variablesAction.userVariableBeenDeployedError.fmt.txt",
                                new String[] { dux
                                        .getLocalizedMessage(req.getLocales()) },
                                        req.getLocales()
                                ));
		    }
		    
		} catch (BadUserVariableNameException bvx) {
			// The expected name prefix shown to the user is "_u_" for RUA and otherwise the
			// segment prefix between underscores, so prefix K gives "_K_". The exception message
			// also becomes the name used in the confirmation.
			String goodPrefix = "RUA".equals(variable.getSegmentAcronym()) ? 
			        "_u_" :
			        "_" + variable.getSegmentPrefixChar() + "_";
			nameForMessage = bvx.getMessage();
			req.setAttribute("errorMessage", resourceBundleUtil
					.getString(
							"variable.variablesAction.variableBadNameError.fmt.txt",
                            new String[] {
                                    bvx
                                        .getLocalizedMessage(req.getLocales()),
                                    goodPrefix,
                            },
                            req.getLocales()
                            ));

		} catch (BadUserVariableNumericValueException bvx) {

			// The rejected initial value is echoed from the decoded parameter.
			req.setAttribute("errorMessage", resourceBundleUtil
					.getString(
							"variable.variablesAction.variableBadNumberError.fmt.txt",
							new String[] { variable.getInitialValue() },
							req.getLocales()
                            ));

		} catch (UserVariableValueTooLongException vlx) {
			req.setAttribute("errorMessage", resourceBundleUtil
					.getString(
							"variable.variablesAction.variableValueTooLongError.fmt.txt",
							new String[] { variable.getInitialValue(),
									vlx.getLocalizedMessage(req.getLocales()) },
							req.getLocales()
                            ));

		} catch (UserVariableDescTooLongException vlx) {
			// The description-too-long message reports the submitted description's length in
			// characters.
			req.setAttribute("errorMessage", resourceBundleUtil
					.getString(
							"variable.variablesAction.variableDescTooLongError.fmt.txt",
							new String[] { variable.getDesc().length() + "" },
							req.getLocales()
                            ));

		} catch (OptimisticLockException olx) {
			// An empty lock message selects the plain text; otherwise the formatted text embeds
			// the exception's localized message.
			req.setAttribute("errorMessage", (olx
					.getMessage().length() == 0) ? resourceBundleUtil
					.getString(
							"variable.variablesAction.variableUpdatedError.txt",
							req.getLocales())
					: resourceBundleUtil
							.getString(
									"variable.variablesAction.variableUpdatedError.fmt.txt",
                                    new String[] { 
                                            olx
                                            .getLocalizedMessage(req.getLocales()) 
                                            },
									req.getLocales()
                                    ));
		} catch (UnlikelyUserVariableException uvx) {
	        req.setAttribute("errorMessage", resourceBundleUtil
				.getString(
						"variable.variablesAction.variableUpdatedOrDeletedError.save.txt",
						req.getLocales()
                        ));

		}

        ActionForward forward;
        // As in addVariable, the outcome is read from errorMessage, here ignoring whitespace-only
        // values.
        if (!StringUtil
                .isEmptyIgnoreSpace((String) req.getAttribute("errorMessage"))) {
            // return to variable edit and show error message
            nameForMessage = (nameForMessage == null) ? variable.getName()
                    : nameForMessage;

            req.setAttribute("confirmationMessage",
                    "variable.variablesAction.unableToSaveChanges.fmt.txt");
            req
                .setAttribute("confirmationMsgParams", nameForMessage);
            // The variable built from the request is shown again, so the user's edits survive the
            // failed save.
            req.setAttribute("variableInfo", variable);
            // The configured variableUpdate forward is copied into a new ActionForward, as in
            // saveSegment.
            forward = new ActionForward(mapping
                    .findForward("variableUpdate"));

        } else {

            // On success the segment is re-read by the variable's acronym so the list header
            // matches the stored segment.
            UserSegment segmentInfo = _rulesService.getSegment(variable
                    .getSegmentAcronym(), multiOrgId, definer);
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("refreshOverview", new Boolean(
                    true));
            forward = mapping
                    .findForward("variablesDetail");

        }

		req.setAttribute("isTenantInstall", isTenantInstall);

		// must disable the Add Segment button if the max segments have
		// been reached -- note instance of noMoreSegments
		int numberSegmentsInUse = 0;

		// The count uses segmentMultiOrgId, which stays set for RUA, so the limit applies even
		// when multiOrgId is null.
		if (segmentMultiOrgId != null) {

			MultiOrgNode[] oneMorg = new MultiOrgNode[] { _multiOrgService
					.getMultiOrgNode(segmentMultiOrgId) };
			numberSegmentsInUse = _rulesService.getSegmentsForTenants(
					Arrays.asList(oneMorg), definer).size();
		}

		MaxSegmentCounts maxUserSegmentCounts = _rulesService
				.getMaxSegmentCounts(definer);

		// Same limit rule as saveSegment: a missing maximum or a count at or above it sets
		// noMoreSegments.
		if (maxUserSegmentCounts.getWorkingMaxSegments() == null
				|| numberSegmentsInUse >= maxUserSegmentCounts
				.getWorkingMaxSegments().intValue()) {
			req.setAttribute("noMoreSegments", 1);
		}

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        return forward;
    }

    /**
     * Deletes several variables at once from three comma-separated parallel lists of ids, version
     * numbers and names, then reloads the variable list. Service errors become localized messages
     * on the same list view.
     */
    @CSRFProtect
    public ActionForward deleteVariables(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.deleteVariables");
        BusinessUnitItem businessUnit = _authorizationManager
            .getWorkingBusinessUnitItem();

        String variableIds = req.getParameter("idList");
        String variableUpNbrs = req.getParameter("nbrList");
        String variableNames = req
            .getParameter("nameList");
        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");

        // An empty id list is rejected with an ApplicationException before anything is parsed.
        if (StringUtil.isEmptyIgnoreSpace(variableIds)) {
            throw new ApplicationException(new ResourceEntry(
                    "variable.variablesAction.variableIdListEmpty.txt"));
        }

        // 3 special comma-delimited lists of attributes of selected variables
        String[] ids1 = variableIds.split(",");
        // Ids and version numbers are parsed entry by entry; "4,9" gives [4, 9], and a trailing
        // comma in "4,9," is dropped by String.split, while an entry such as "4 " fails with
        // NumberFormatException.
        Integer[] ids = new Integer[ids1.length];
        for (int i = 0; i < ids1.length; i++) {
            String numberAsString = ids1[i];
            ids[i] = Integer.parseInt(numberAsString);
        }

        String[] nbrs1 = variableUpNbrs.split(",");
        Integer[] nbrs = new Integer[nbrs1.length];
        for (int i = 0; i < nbrs1.length; i++) {
            String numberAsString = nbrs1[i];
            nbrs[i] = Integer.parseInt(numberAsString);
        }

        String[] names = variableNames.split(",");

        // The lists pair up by position, so all three must have the same length; "4,9", "1" and
        // "a,b" give 2, 1 and 2 entries, and the exception reports the three counts and each list
        // joined with "/".
        if (!(ids.length == nbrs.length && ids.length == names.length )) {

            throw new ApplicationException(new ResourceEntry(
                    "variable.variablesAction.unmatchNumberIds.fmt.txt", new String[] {
                            "" + ids.length, "" + nbrs.length,
                            "" + names.length, StringUtils.toString(ids, "/"),
                            StringUtils.toString(nbrs, "/"),
                            StringUtils.toString(names, "/")
                    }));

        }

        // The no-variables text remains unless the service call returns normally.
        String confirmationMessage = "variable.variablesAction.noVariablesDeleted.txt";

        try {
            // The version numbers let the service detect a variable changed by someone else since
            // the list was shown.
            _rulesService.deleteVariables(ids, nbrs, names, businessUnit,
            definer);

            confirmationMessage = "variable.variablesAction.variablesDeleted.fmt.txt";
            
            // The names are shown with a space after each comma, so "a,b" reads "a, b".
            req.setAttribute("confirmationMsgParams", variableNames
                .replaceAll(",", ", "));

        } catch (VariableInUseException vux) {

            req.setAttribute("errorMessage", resourceBundleUtil
                            .getString(
                                    "variable.variablesAction.variableUsedByRulesError.fmt.txt",
                                    new String[] { vux
                                            .getLocalizedMessage(req
                                                .getLocales()) },
                                    req.getLocales()
                                            ));

        } catch (OptimisticLockException olx) {
            req.setAttribute(
                    "errorMessage",
                    resourceBundleUtil
                            .getString(
                                    "variable.variablesAction.variableUpdatedOrDeletedError.fmt.txt",
                                    new String[] { 
                                            olx
                                                    .getLocalizedMessage(req
                                                                    .getLocales()) 
                                            },
                                    req.getLocales()
                                            ));
        } catch (UnlikelyUserVariableException uvx) {
            req.setAttribute("errorMessage", resourceBundleUtil
                		.getString(
                		"variable.variablesAction.variableUpdatedOrDeletedError.delete.txt",
                		req.getLocales()
                		));
        }

        // The confirmation and refresh attributes are set after the try, so they appear whether or
        // not the delete succeeded.
        req.setAttribute("confirmationMessage", confirmationMessage);
        req.setAttribute("refreshOverview", new Boolean(true));

        String segment = req.getParameter("segment");
        String segMorgId = req.getParameter("segmorgid");
        Integer multiOrgId = StringUtil
            .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                .parseInt(segMorgId));

        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID
            .equals(businessUnit.getBuId());
        req.setAttribute("isUsingWildBu", isUsingWildBu);

        List variables = _rulesService.getVariables(definer, activity,  segment,
                multiOrgId, req.getParameter("depth"),
                isUsingWildBu ? null : businessUnit, null);
        req.setAttribute("variables", variables);

        // Segment details are loaded only when one segment is being viewed, not for "all".
        if (!"all".equals(segment)) {
            UserSegment segmentInfo = _rulesService.getSegment(
                    segment, multiOrgId, definer);
            req.setAttribute("segmentInfo", segmentInfo);
        }

        req.setAttribute("isTenantInstall", _multiOrgService
            .getIsTenantInstall());

        // must disable the Add Segment button if the max segments have
        // been reached -- note instance of noMoreSegments
        int numberSegmentsInUse = 0;

        // The tenant id is parsed again here; a blank segmorgid leaves the count at 0.
        if (!StringUtil.isEmptyIgnoreSpace(req.getParameter("segmorgid"))) {

            Integer segmentMultiOrgId = Integer.parseInt(req
                    .getParameter("segmorgid"));
            MultiOrgNode[] oneMorg = new MultiOrgNode[] { _multiOrgService
                    .getMultiOrgNode(segmentMultiOrgId) };
            numberSegmentsInUse = _rulesService.getSegmentsForTenants(
                    Arrays.asList(oneMorg),definer).size();

        }

        MaxSegmentCounts maxUserSegmentCounts = _rulesService
                .getMaxSegmentCounts(definer);

        if (maxUserSegmentCounts.getWorkingMaxSegments() == null
                || numberSegmentsInUse >= maxUserSegmentCounts
                .getWorkingMaxSegments().intValue()) {
            req.setAttribute("noMoreSegments", 1);
        }

         WebUtil.setParametersAsAttributes(req, new String[] { "method" });    

         return mapping.findForward("variablesDetail");
        
    }

    /**
     * Writes the selected variables as an XML attachment straight into the response and returns
     * null, so Struts performs no forward. Any failure, of any Throwable type, instead returns the
     * variable list with an error message.
     */
    public ActionForward exportVariables(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE",
                "VariablesAction.exportVariables");
        BusinessUnitItem businessUnit = _authorizationManager
            .getWorkingBusinessUnitItem();

        String variableIds = req.getParameter("idList");
        String variableUpNbrs = req.getParameter("nbrList");
        String variableNames = req
            .getParameter("nameList");
        // Only the names are URL-decoded; the id and version lists are used as sent.
        if (variableNames != null) {
            // names arrive URL-encoded
            try {
                variableNames = URLDecoder.decode(variableNames,
                        "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // The logged text and the thrown resource key are looked up separately.
                MessageResources msgs = MessageResources
                    .getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
                String msg = msgs
                    .getMessage("variable.variablesAction.cannotDecodeSegment.txt");
                this.log.error(msg
                        + StringUtils.getPartialStackTrace(ex,
                                999));
                throw new ApplicationException(new ResourceEntry(
                        "variable.variablesAction.cannotDecodeNames.txt"), ex);
            }
        }
        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");

        // An empty id list is rejected before any split, as in deleteVariables.
        if (StringUtil.isEmptyIgnoreSpace(variableIds)) {
            throw new ApplicationException(new ResourceEntry(
                    "variable.variablesAction.variableIdListEmpty.txt"));
        }

        // 3 special comma-delimited lists of attributes of selected variables
        String[] ids = variableIds.split(",");
        String[] nbrs = variableUpNbrs.split(",");
        String[] names = variableNames.split(",");

        // The ids stay strings here and only their count is checked against the other two lists;
        // only the ids and business unit reach the export.
        if (!(ids.length == nbrs.length && ids.length == names.length)) {
            throw new ApplicationException(new ResourceEntry(
                    "variable.variablesAction.unmatchNumberIds.fmt.txt", new String[] {
                            "" + ids.length, "" + nbrs.length,
                            "" + names.length, StringUtils.toString(ids, "/"),
                            StringUtils.toString(nbrs, "/"),
                            StringUtils.toString(names, "/")
                    }));

        }

        String confirmationMessage = "variable.variablesAction.noVariablesExported.txt";

        try {
            String variableData = _rulesService.exportVariables(ids,
                businessUnit);

            // The content type and disposition header must be set before the writer is obtained so
            // the browser saves the XML as output.xml in UTF-8.
            res.setContentType("text/xml;charset=UTF-8");
            res.setHeader("Content-disposition", "attachment;filename=output.xml");
            PrintWriter out = res.getWriter();
            out.write(variableData);

            // Returning null tells Struts the response has already been written.
            return null;
        } catch (Throwable th) {

            // This catch also receives failures from writing the response, so the fallback view
            // may follow a partly written response.
            confirmationMessage = "variable.variablesAction.exportVariablesError.txt";

            req.setAttribute("errorMessage", th
                .getLocalizedMessage());
            log.error("Error exporting variables: " + th.getMessage());
            th.printStackTrace();

            req.setAttribute("confirmationMessage", confirmationMessage);
            req.setAttribute("refreshOverview", new Boolean(true));

            String segment = req.getParameter("segment");
            String segMorgId = req.getParameter("segmorgid");
            Integer multiOrgId = StringUtil
                .isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer
                    .parseInt(segMorgId));

            boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID
                .equals(businessUnit.getBuId());
            req.setAttribute("isUsingWildBu", isUsingWildBu);

            // The fallback rebuilds the list view with the same definer, activity, segment, tenant
            // and depth.
            List variables = _rulesService.getVariables(definer, activity, segment,
                    multiOrgId, req.getParameter("depth"),
                    isUsingWildBu ? null : businessUnit, null);
            req.setAttribute("variables", variables);

            if (!"all".equals(segment)) {
                UserSegment segmentInfo = _rulesService.getSegment(
                        segment, multiOrgId, definer);
                req.setAttribute("segmentInfo", segmentInfo);
            }

            req.setAttribute("isTenantInstall", _multiOrgService
                .getIsTenantInstall());

            WebUtil.setParametersAsAttributes(req, new String[] { "method" });    
            
            return mapping.findForward("variablesDetail");
        }

    }

    // safe accessor methods

    private int getInt(Object obj) {
        // Converts a request value to an int through the rules service, passing -1 as the
        // fallback.
        return _rulesService.getIntegerSafely(obj, -1);
    }

    // accessor methods

    public List getTenantNodes() throws ApplicationException {
        // Returns every multi-org node of the whole hierarchy as one flat list, starting at the
        // root.
        MultiOrgNode root = _multiOrgService.getHierarchy();
        return _getNodeList(root);
    }

    /**
     * Flattens a node and all its descendants depth-first with each parent before its children: a
     * root R with children A (child A1) and B gives [R, A, A1, B]. The recursion goes one level
     * deeper for each level of the tree.
     */
    private List _getNodeList(MultiOrgNode node) {
        List nodes = new ArrayList();
        nodes.add(node);
        Iterator iter = node.getChildren().iterator();
        while (iter.hasNext()) {
            MultiOrgNode childNode = (MultiOrgNode) iter.next();
            // Each child's whole subtree is appended before the next child is visited, which keeps
            // every subtree contiguous in the result.
            nodes.addAll(_getNodeList(childNode));
        }
        return nodes;
    }
}
