/*
 * Serves the Struts screens for maintaining rule segments and user variables: listing, viewing,
 * editing, creating, saving, deleting and exporting them. Each handler checks privileges through
 * the rules service and reads its inputs from request parameters. It then calls RulesService,
 * stores the results as request attributes and returns a named forward to a JSP. Many handlers end
 * by rebuilding the variable list with the same definer/activity/segment/segmorgid/depth filters
 * the page sent, then mark foreign entries with the two private helpers. When the service reports
 * that foreign business units are listed, null is passed as the business-unit filter; otherwise
 * the user's working unit limits every lookup. Handlers marked @CSRFProtect run the aspect's
 * advice first, and expected service exceptions become errorMessage/confirmationMessage attributes
 * that redisplay a page instead of escaping.
 */
package com.ralnoro.finserv.creditfraud.rules.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.BadOperationException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNameException;
import com.ralnoro.finserv.creditfraud.rules.BadUserVariableNumericValueException;
import com.ralnoro.finserv.creditfraud.rules.DuplicateNameException;
import com.ralnoro.finserv.creditfraud.rules.ModelingVariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.UnlikelyUserVariableException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableDescTooLongException;
import com.ralnoro.finserv.creditfraud.rules.UserVariableValueTooLongException;
import com.ralnoro.finserv.creditfraud.rules.VariableAlreadyDeployedException;
import com.ralnoro.finserv.creditfraud.rules.VariableInUseException;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.ListableVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.util.MessageResources;

/**
 * As a DispatchAction, each public method with the (mapping, form, request, response) signature is
 * a handler picked by name per request. The form argument is never read in any handler; every
 * input comes straight from request parameters.
 */
public class VariablesAction extends DispatchAction {

    /**
     * These are assigned only in the constructor and only read afterwards. Per-request data lives
     * in locals and request attributes, which matters because Struts 1 reuses one action instance
     * across requests.
     */
    private RulesService _rulesService;
    private RuleRepositoryService _ruleReposService;
    private AuthorizationManager _authorizationManager;
    private MultiOrgService _multiOrgService;
    private ConfigurationService _configurationService;

    /**
     * Looks up each collaborator by bean name in the application registry. If a bean has another
     * type, the cast fails with ClassCastException when the action is constructed, not on first
     * use.
     */
    public VariablesAction() {
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        _rulesService = (RulesService)appRegistry.getBean("rulesService");
        _ruleReposService = (RuleRepositoryService)appRegistry.getBean("ruleRepositoryService");
        _authorizationManager = (AuthorizationManager)appRegistry.getBean("authorizationManager");
        _multiOrgService = (MultiOrgService)appRegistry.getBean("multiorgService");
        _configurationService = (ConfigurationService)appRegistry.getBean("configurationService");
    }
    
    /**
     * Needs only UPDTRULE. Fills the overview page with segment usage info and the tenant-install
     * flag.
     */
    public ActionForward listVariableFolders(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.listVariableFolders");

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
        // Passing null asks for usage across all business units; otherwise only the working unit's
        // segments are counted.
        req.setAttribute("segmentUseInfoMap",
                _rulesService.getSegmentUseInfo(listForeignBusinessUnits ? null : businessUnit));
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        return mapping.findForward("variableOverview");
    }
    
    //===========================================================================================================
    // ==============================================SEGMENT ACTION METHODS======================================
    
    public ActionForward listSegments(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        // Lists the segments of one tenant node. Only UPDTRULE is needed to view the list.
        final String THIS_METHOD = "listSegments";
        if (log.isDebugEnabled()) {
            log.info("entering " + THIS_METHOD + ": " + StringUtils.toString(req.getParameterMap()));
        }
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.listSegments");
        
        // segmorgid is optional here: "12" gives 12, while a missing, empty or all-blank value
        // gives null for the node lookup. Any other non-numeric text still throws
        // NumberFormatException from parseInt.
        String segMorgId = req.getParameter("segmorgid");
        Integer segmentMultiOrgId =  StringUtil.isEmptyIgnoreSpace(segMorgId) ?
                null : Integer.valueOf(Integer.parseInt(segMorgId));
        
        // The service takes a list of tenant nodes, so the single node for this multi-org id is
        // wrapped in a one-element array and then a list.
        MultiOrgNode[] tenantMultiOrgs = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId) };
        req.setAttribute("segments", _rulesService.getUserSegmentsForTenants(Arrays.asList(tenantMultiOrgs)));
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return mapping.findForward("segmentsDetail");
        
    }
    
    /**
     * Saves a segment posted from the segment update page, then shows the segment's variable list.
     * On SegmentNotAvailableException it shows the update page again with the submitted values.
     */
    @CSRFProtect
    public ActionForward saveSegment(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse response) throws ApplicationException {
    	// Runs the CSRF advice on this request before any privilege check or parameter parsing in
    	// the handler.
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	final String THIS_METHOD = "saveSegment";
        
        if (log.isDebugEnabled()) {
            log.warn("entering " + THIS_METHOD + ": " + StringUtils.toString(req.getParameterMap()));
        }
        
        
        // Changing a segment needs both UPDTRULE and UPDTVSEG; viewing one needs only UPDTRULE.
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);
        _rulesService.checkForPrivilege("UPDTVSEG", "VariablesAction." + THIS_METHOD);
        
        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        
        // The segment is rebuilt from hidden fields the update page posted back. segmentId and
        // segmentUpNbr go through getInt. The timestamps and segmorgid below use Long.parseLong
        // and Integer.parseInt, which throw NumberFormatException on a missing or non-numeric
        // value.
        UserSegment segment = new UserSegment();
        String segmentId = req.getParameter("segmentId");
        segment.setSegmentId(getInt(segmentId));
        segment.setLstUpdtNbr(getInt(req.getParameter("segmentUpNbr")));
        segment.setSegmentPrefixChar(req.getParameter("segmentPrefixChar"));
        segment.setSegmentKeyFieldIds(req.getParameter("segmentKeyFieldIds"));
        segment.setSegmentAcronym(req.getParameter("segment"));
        Date d = new Date();
        // Timestamps travel as millisecond counts since the epoch, in the form
        // java.util.Date.setTime expects.
        d.setTime(Long.parseLong(req.getParameter("lstUpdtTimestamp")));
        segment.setLstUpdtTimestamp(d);
        d.setTime(Long.parseLong(req.getParameter("createTimestamp")));
        segment.setCreateTimestamp(d);
        segment.setCreateUser(req.getParameter("createUser"));
        segment.setLstUpdtUser(req.getParameter("lstUpdtUser"));
        Integer segmentMultiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
        segment.setSegmentMultiOrgId(segmentMultiOrgId);
        // The business unit is taken from the user's working unit, not from any posted value.
        segment.setSegmentBusinessUnitId(businessUnit.getBuId());
        segment.setSegmentBusinessUnitName(businessUnit.getBuName());
        
        try {
            // The description is URL-decoded as UTF-8, so "Card%20spend" becomes "Card spend" and
            // a "+" becomes a space. An absent parameter gives an empty description rather than
            // null.
            String desc = req.getParameter("segmentDesc");
            if (desc != null) {
                segment.setSegmentDesc(URLDecoder.decode(desc,"UTF-8"));
            } else {
                segment.setSegmentDesc("");
            }
        }catch (UnsupportedEncodingException ex) {
            String msg = msgs.getMessage("rules.lookupLists.cannot.decode.txt");
            log.error(msg+StringUtils.getPartialStackTrace(ex, 999));
            throw new ApplicationException(msg,ex); 
        }
        
        //If error occurs while trying to save Segment set the view depending on if user was in detail
        //or update mode.
        ActionForward forward = null;
        try {
            // The service save is called with true as its second argument. On success, the stored
            // segment is read back by acronym and tenant so the page shows what was persisted, and
            // the overview is flagged for refresh.
            _rulesService.saveSegment(segment,true);
            req.setAttribute("confirmationMessage", "Segment has been successfully saved");
            req.setAttribute("segmentInfo", _rulesService.getUserSegment(segment.getSegmentAcronym(), segmentMultiOrgId));
            req.setAttribute("refreshOverview", new Boolean(true));

            // When foreign units are listed, null goes to getVariables so variables of every unit
            // come back, and the helper marks the foreign ones. Otherwise the working unit filters
            // the list, and the helper returns an empty list.
            boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
            req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
            List variables = _rulesService.getVariables(
                    req.getParameter("definer"),
                    req.getParameter("activity"),
                    req.getParameter("segment")
                    ,Integer.parseInt(req.getParameter("segmorgid"))
                    ,req.getParameter("depth")
                    ,listForeignBusinessUnits ? null : businessUnit);
            req.setAttribute("variables", variables);
            req.setAttribute("variableIdsFromForeignBusinessUnits",
                    getUserVariableIdsFromForeignBusinessUnits(variables, listForeignBusinessUnits, businessUnit));
            req.setAttribute("segmentIsFromForeignBusinessUnit",
                    isForeignSegment(businessUnit, segment));
            forward = mapping.findForward("variablesDetail");
        }
        catch (SegmentNotAvailableException sna) {
            String msg = sna.getMessage();
            if (StringUtil.isEmptyIgnoreSpace(msg)) {
                msg = StringUtils.getPartialStackTrace(sna, 999);
            }
            req.setAttribute("errorMessage", msg);
            req.setAttribute("confirmationMessage", "Unable to save user variable segment");
            req.setAttribute("segmentInfo", segment);
            
            req.setAttribute("keyFields", _rulesService.getKeyFields());
            // The update page also needs the key fields, the prefix characters offered for this
            // tenant (asked for with the submitted prefix) and the maximum segment length.
            List availableSegmentPrefixChars = _rulesService.getAvailableSegmentPrefixChars(segment.getSegmentPrefixChar(),segmentMultiOrgId);
            req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
            req.setAttribute("maxUserSegmentLength", new Integer(_rulesService.getMaxUserSegmentLength()));
            // A new ActionForward copied from the configured one is returned, not the configured
            // instance itself.
            forward = new ActionForward(mapping.findForward("segmentUpdate"));
        }
        
        // Both outcomes set the tenant flag and copy parameters, so whichever page was chosen
        // receives them.
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }
    

    /**
     * Collects the segmentFieldIds of variables owned by a business unit other than the working
     * one, so the page can mark them. It looks only when foreign units are listed. Otherwise the
     * list was already filtered by unit and the result is empty. Example: working unit 5 and
     * variables with unit ids 5, 8 and null and field ids 101, 102, 103 give [102]. Callers pass a
     * raw List, so an element that is not a SystemVariable throws ClassCastException in the loop.
     */
    private List<Integer> getUserVariableIdsFromForeignBusinessUnits(List<SystemVariable> variables,
            boolean listForeignBusinessUnits, BusinessUnitItem businessUnit) {
        List<Integer> variableIdsFromForeignBusinessUnits = new ArrayList<Integer>();

        if (listForeignBusinessUnits) {
            Long workingBusinessUnitId = businessUnit.getBuId();

            for (SystemVariable variable : variables) {
                Long variableBusinessUnitId = variable.getBusinessUnitId();

                // A variable with no business unit id is never counted as foreign. Long.equals
                // compares numeric values, whereas == on two boxed Longs would compare object
                // identity.
                if (variableBusinessUnitId != null && !workingBusinessUnitId.equals(variableBusinessUnitId)) {
                    variableIdsFromForeignBusinessUnits.add(Integer.valueOf(variable.getSegmentFieldId()));
                }
            }
        }

        return variableIdsFromForeignBusinessUnits;
    }

    /**
     * Deletes a segment by the string id and update number posted from the page. Whatever the
     * outcome, it then rebuilds the variable list for the "segment" acronym and tenant parameters,
     * with either a success or an error message.
     */
    @CSRFProtect
    public ActionForward deleteSegment(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse response) throws ApplicationException {
    	// Runs the CSRF advice on this request before anything else in the handler.
    	CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    	final String THIS_METHOD = "deleteSegment";
        
        if (log.isDebugEnabled()) {
            log.warn("entering " + THIS_METHOD + ": " + StringUtils.toString(req.getParameterMap()));
        }
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);
        _rulesService.checkForPrivilege("UPDTVSEG", "VariablesAction." + THIS_METHOD);

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        String segmentId = req.getParameter("segmentId");
        String lstUpdtNbr = req.getParameter("segmentUpNbr");
        // segmorgid is mandatory here. parseInt throws NumberFormatException on a missing or blank
        // value before the delete is attempted.
        Integer segmentMultiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
        
        try {
            _rulesService.deleteSegment(segmentId,lstUpdtNbr);
            req.setAttribute("confirmationMessage", "Segment has been successfully deleted");
        } catch(SegmentNotAvailableException sna) {
            String msg = sna.getMessage();
            if (StringUtil.isEmptyIgnoreSpace(msg)) msg = StringUtils.getPartialStackTrace(sna, 999);
            req.setAttribute("errorMessage", msg);
            req.setAttribute("confirmationMessage", "Unable to delete user variable segment");
        }
        
        // The segment is looked up by acronym after the attempt, so the page reflects the stored
        // state whichever branch ran.
        UserSegment segmentInfo = _rulesService.getUserSegment(req.getParameter("segment"),segmentMultiOrgId);
        req.setAttribute("segmentInfo", segmentInfo);
        req.setAttribute("refreshOverview", new Boolean(true));
        
        boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
        req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
        List variables = _rulesService.getVariables(
                req.getParameter("definer"),
                req.getParameter("activity"),
                req.getParameter("segment")
                ,Integer.parseInt(req.getParameter("segmorgid"))
                ,req.getParameter("depth")
                ,listForeignBusinessUnits ? null : businessUnit);
        req.setAttribute("variables", variables);
        req.setAttribute("variableIdsFromForeignBusinessUnits",
                getUserVariableIdsFromForeignBusinessUnits(variables, listForeignBusinessUnits, businessUnit));
        req.setAttribute("segmentIsFromForeignBusinessUnit", isForeignSegment(businessUnit, segmentInfo));
        ActionForward forward = mapping.findForward("variablesDetail");
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
        
    }
  //OPTIMISTIC LOCK error will be thrown from traditional edit methods in service
    public ActionForward editSegment(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        // Loads a segment into the update page by acronym and tenant. It needs UPDTRULE and
        // UPDTVSEG, and segmorgid must be numeric or parseInt throws.
        final String THIS_METHOD = "editSegment";
        
        if (log.isDebugEnabled()) {
            log.warn("entering " + THIS_METHOD + ": " + StringUtils.toString(req.getParameterMap()));
        }
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);
        _rulesService.checkForPrivilege("UPDTVSEG", "VariablesAction." + THIS_METHOD);
        
        String segmentAcronym = req.getParameter("segmentName");
        Integer segmentMultiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
        ActionForward forward;
        try {
            // An OptimisticLockException from this lookup is taken to mean the segment changed or
            // vanished since the list was shown. The catch block returns the user to the tenant's
            // reloaded segment list and refreshes the overview.
            UserSegment segmentInfo = _rulesService.getUserSegment(segmentAcronym,segmentMultiOrgId);
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("keyFields", _rulesService.getKeyFields());
            if (log.isDebugEnabled()) {
                log.info("segmentInfo: " + segmentInfo);
            }
            // The update page needs the key-field choices, the prefix characters available for
            // this tenant given the segment's current prefix, and the maximum segment length.
            List availableSegmentPrefixChars = _rulesService.getAvailableSegmentPrefixChars(segmentInfo.getSegmentPrefixChar(),segmentMultiOrgId);
            req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
            req.setAttribute("maxUserSegmentLength",
                    new Integer(_rulesService.getMaxUserSegmentLength()));
            forward = mapping.findForward("segmentUpdate");
            
        } catch (OptimisticLockException olx) {
            req.setAttribute("confirmationMessage", "Segment cannot be edited");
            req.setAttribute("errorMessage", "The segment has been updated or deleted from another window.");
            MultiOrgNode[] tenantMultiOrgs = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId) };
            req.setAttribute("segments", _rulesService.getUserSegmentsForTenants(Arrays.asList(tenantMultiOrgs)));
            req.setAttribute("refreshOverview", new Boolean(true));
            forward = mapping.findForward("segmentsDetail");
        }
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});

        return forward;
    }
    /**
     * Read-only view of a segment; only UPDTRULE is checked. Unlike editSegment, no
     * OptimisticLockException is caught here, so one raised by the lookup leaves the handler.
     * segmorgid must be numeric.
     */
    public ActionForward viewSegment(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        final String THIS_METHOD = "viewSegment";
        
        if (log.isDebugEnabled()) {
            log.warn("entering " + THIS_METHOD + ": " + StringUtils.toString(req.getParameterMap()));
        }
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);
        
        String segmentAcronym = req.getParameter("segmentName");
        Integer segmentMultiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
        UserSegment segmentInfo = _rulesService.getUserSegment(segmentAcronym,segmentMultiOrgId);
        req.setAttribute("segmentInfo", segmentInfo);
        if (log.isDebugEnabled()) {
            log.info("segmentInfo: " + segmentInfo);
        }
 
        req.setAttribute("maxUserSegmentLength",new Integer(_rulesService.getMaxUserSegmentLength()));
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        ActionForward forward = mapping.findForward("segmentDetail");
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

  //OPTIMISTIC LOCK error will be thrown from traditional edit methods in service
    public ActionForward OLD_viewSegment(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        
        // Looks the segment up by its numeric segmentId rather than by acronym and tenant.
        // segmorgid is read only on the lock-error path, where a blank value becomes null as in
        // listSegments.
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.viewSegment");
        
        // segmentId is required: parseInt throws NumberFormatException when it is absent or
        // non-numeric.
        Integer segmentId = Integer.parseInt(req.getParameter("segmentId"));
        
        String segmentAcronym = req.getParameter("segmentName");
         ActionForward forward;
        try {
            req.setAttribute("segmentInfo", _rulesService.getUserSegment(segmentId));
            req.setAttribute("maxUserSegmentLength",new Integer(_rulesService.getMaxUserSegmentLength()));
            forward = mapping.findForward("segmentDetail");
        } catch (OptimisticLockException olx) {
            String segMorgId = req.getParameter("segmorgid");
            Integer segmentMultiOrgId =  StringUtil.isEmptyIgnoreSpace(segMorgId) ?
                    null : Integer.valueOf(Integer.parseInt(segMorgId));
            req.setAttribute("confirmationMessage", "Segment cannot be displayed");
            req.setAttribute("errorMessage", "The selected segment has been updated or deleted from another window.");
            MultiOrgNode[] tenantMultiOrgs = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId) };
            req.setAttribute("segments", _rulesService.getUserSegmentsForTenants(Arrays.asList(tenantMultiOrgs)));
            forward = mapping.findForward("segmentsDetail");
        }
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});

        return forward;
    }

    //===========================================================================================================
    // ==============================================VARIABLE ACTION METHODS===================================== 
    public ActionForward listVariables(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        
        // Lists variables matching the definer, activity, segment, segmorgid and depth filters,
        // then decorates each entry in place for display.
        final String THIS_METHOD = "listVariables";
        if (log.isDebugEnabled()) {
            log.warn("entering " + THIS_METHOD + ": " + StringUtils.toString(req.getParameterMap()));
        }
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");
        String segment = req.getParameter("segment");
        String depth = req.getParameter("depth");
        String segMorgId = req.getParameter("segmorgid");
        // segmorgid is optional: a blank value gives a null tenant id for the lookups below.
        Integer segmentMultiOrgId =  StringUtil.isEmptyIgnoreSpace(segMorgId) ?
                null : Integer.valueOf(Integer.parseInt(segMorgId));
        
        UserSegment segmentInfo = null;
        // segment and definer must be present, since equals is called on them directly and a
        // missing parameter throws NullPointerException. The value "all" means no single segment,
        // so segmentInfo stays null, and isForeignSegment then reports it as foreign.
        if (!segment.equals("all")) {
            // For system definers and the RUA acronym, a UserSegment is built around the service's
            // segment for that acronym. Every other acronym is fetched as a user segment scoped to
            // the tenant id.
            if (definer.equals("system") || segment.equals("RUA")) {
                segmentInfo = new UserSegment(_rulesService.getSegmentFromAcronym(segment));
            } else {
                segmentInfo = _rulesService.getUserSegment(segment,segmentMultiOrgId);
            }
            req.setAttribute("segmentInfo", segmentInfo);
        }

        boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
        req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
        List variables = _rulesService.getVariables(definer,activity,segment,segmentMultiOrgId,depth,
                listForeignBusinessUnits ? null : businessUnit);
        req.setAttribute("variables", variables);
        req.setAttribute("variableIdsFromForeignBusinessUnits",
                getUserVariableIdsFromForeignBusinessUnits(variables, listForeignBusinessUnits, businessUnit));
        
        // Each entry gets a use-count label, e.g. test count 3 and production count 1 read "3
        // Testing Rules, 1 Production Rules".
        Iterator it = variables.iterator();
        while (it.hasNext()) {
            ListableVariable variable = (ListableVariable)it.next();
            variable.setUseCounts(variable.getTestUseCount() + " Testing Rules, " + 
                variable.getProdUseCount() + " Production Rules");
            
            // An entry whose segmentIdVersion starts with "10" is cast to UserVariable and
            // labelled with its build. A build id of Integer.MAX_VALUE is shown as not deployed,
            // e.g. field _v_x with build 42 shows "_v_x (build 42)". The checks run in this order,
            // so a "10" version wins over an RUA acronym.
            if (variable.getSegmentIdVersion().startsWith("10")) {
                UserVariable userVar = (UserVariable)variable;            	
                if (userVar.getBuildId() != Integer.MAX_VALUE) {
                    userVar.setTypeInfo(variable.getFieldName() + " (build " + userVar.getBuildId() + ")");
                } else {
                    userVar.setTypeInfo(variable.getFieldName() + " (not deployed)");
                }
            } else if (variable.getSegmentAcronym().startsWith("RUA")) {
                UserVariable userVar = (UserVariable)variable;
                userVar.setTypeInfo(variable.getFieldName());
            } else {
                // Other entries show their type name, except character types, which show their
                // length: type "Character" with length 8 gives "8-Byte Character".
                String typeLength = variable.getVariableType().startsWith("Character") ?
                        variable.getFieldLength() + "-Byte Character" : variable.getVariableType();
                variable.setTypeInfo(typeLength);
            }	
        }
        
        // \P{Print} matches any character outside printable US-ASCII (0x20 to 0x7E). Tabs, line
        // breaks and non-ASCII letters such as é therefore each become one space, e.g. "a\tb"
        // becomes "a b". The pattern is compiled on every call.
        Pattern NON_PRINTABLES_PATTERN = Pattern.compile("\\P{Print}");
        Iterator it2 = variables.iterator();
        while (it2.hasNext()) {
            ListableVariable variable = (ListableVariable)it2.next();
            variable.setDesc(NON_PRINTABLES_PATTERN.matcher(variable.getDesc()).replaceAll(" "));
        }
        
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        // With segment "all", segmentInfo is null here and the flag comes out true.
        req.setAttribute("segmentIsFromForeignBusinessUnit",
                isForeignSegment(businessUnit, segmentInfo));
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return mapping.findForward("variablesDetail");
    }    
        
  //OPTIMISTIC LOCK error will be thrown from traditional edit methods in service
    public ActionForward viewVariable(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        // Shows one variable. The list filters are read as well, so that if the variable is gone
        // the list page can be rebuilt with the same filters.
        final String THIS_METHOD = "viewVariable";
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);

        // Parameters sent from previous page for re-populating page on exception
        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");
        String segment = req.getParameter("segment");
        String segMorgId = req.getParameter("segmorgid");
        // segmorgid is optional here: a blank value gives null.
        Integer multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ?
                null : Integer.valueOf(Integer.parseInt(segMorgId));
        String depth = req.getParameter("depth");
        
        //Variable id is sent on request parameter
        String variableId = req.getParameter("variableId");

        ActionForward forward;
        try {
            // The lookup is given the variable id, the definer and the same filter used for lists:
            // null when foreign units are listed, otherwise the working unit.
            ListableVariable variableInfo = _rulesService.getVariable(variableId, definer,
                    listForeignBusinessUnits ? null : businessUnit);
            req.setAttribute("variableInfo", variableInfo);
            forward = mapping.findForward("variableDetail");
        } catch (OptimisticLockException olx) {
            UserSegment segmentInfo = _rulesService.getUserSegment(segment, multiOrgId);
            req.setAttribute("confirmationMessage", "Variable cannot be displayed");
            req.setAttribute("errorMessage", "The selected variable has been deleted from another window.");
            req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
            List variables = _rulesService.getVariables(
                    definer,
                    activity,
                    segment,
                    multiOrgId,
                    depth,
                    listForeignBusinessUnits ? null : businessUnit);
            req.setAttribute("variables", variables);
            req.setAttribute("variableIdsFromForeignBusinessUnits",
                    getUserVariableIdsFromForeignBusinessUnits(variables, listForeignBusinessUnits, businessUnit));
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("segmentIsFromForeignBusinessUnit",
                    isForeignSegment(businessUnit, segmentInfo));
            forward = mapping.findForward("variablesDetail");
        }
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }
    
  //OPTIMISTIC LOCK error will be thrown from traditional edit methods in service
    public ActionForward editVariable(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        // Loads a variable into the update page. On an optimistic-lock failure, it falls back to
        // the variable list exactly as viewVariable does.
        final String THIS_METHOD = "editVariable";
        
        if (log.isDebugEnabled()) {
            log.warn("entering " + THIS_METHOD + ": " + StringUtils.toString(req.getParameterMap()));
        }
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);

        Boolean isTenantInstall=_multiOrgService.getIsTenantInstall();
        
        // Parameters sent from previous page for re-populating page on exception
        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");
        String segment = req.getParameter("segment");
        String depth = req.getParameter("depth");
        // For the RUA segment no segmorgid is parsed, so the tenant id stays null for both lookups
        // below. On a tenant install, editing RUA also needs UPDTRUAS. Any other segment needs a
        // numeric segmorgid or parseInt throws.
        Integer multiOrgId = null;
        if (!"RUA".equals(segment)){
        	multiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
        }
        else if(isTenantInstall){
        	_rulesService.checkForPrivilege("UPDTRUAS", "VariablesAction." + THIS_METHOD);
        }

        //Variable id is sent on request parameter
        String variableId = req.getParameter("variableId");

        ActionForward forward;
        // A found variable goes to the update page rather than the detail page.
        try {
            ListableVariable variableInfo = _rulesService.getVariable(variableId, definer,
                    listForeignBusinessUnits ? null : businessUnit);
            req.setAttribute("variableInfo", variableInfo);
            forward = mapping.findForward("variableUpdate");
        } catch (OptimisticLockException olx) {
            // For RUA this segment lookup runs with a null tenant id.
            UserSegment segmentInfo = _rulesService.getUserSegment(segment, multiOrgId);
            req.setAttribute("confirmationMessage", "Variable cannot be edited");
            req.setAttribute("errorMessage", "The variable has been deleted from another window.");
            req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
            List variables = _rulesService.getVariables(definer,activity,segment,multiOrgId,depth,
                    listForeignBusinessUnits ? null : businessUnit);
            req.setAttribute("variables", variables);
            req.setAttribute("variableIdsFromForeignBusinessUnits",
                    getUserVariableIdsFromForeignBusinessUnits(variables, listForeignBusinessUnits, businessUnit));
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("segmentIsFromForeignBusinessUnit",
                    isForeignSegment(businessUnit, segmentInfo));
            forward = mapping.findForward("variablesDetail");
        }
        req.setAttribute("isTenantInstall",
        		isTenantInstall);
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

    /**
     * Asks the service to allocate a new user variable in the posted segment and tenant. On
     * success it opens the variable on the update page so the user can define it; on failure it
     * shows the segment's variable list with the reason.
     */
    @CSRFProtect
    public ActionForward addVariable(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        final String THIS_METHOD = "addVariable";
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);

        String segment = req.getParameter("segment");
        // segmorgid is mandatory: parseInt throws before any allocation if it is missing or
        // non-numeric.
        Integer multiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
        
        try {
            // The result is cast to UserVariable, and its generated name goes into the
            // confirmation.
            UserVariable variableInfo = (UserVariable)_rulesService.addVariable(segment,multiOrgId);
            req.setAttribute("variableInfo", variableInfo);
            req.setAttribute("confirmationMessage",
                    "New user variable " + variableInfo.getName() + " has been created.");
            req.setAttribute("refreshOverview", new Boolean(true));
        } catch (VariableTypeNotAvailableException notAvailX) {
            req.setAttribute("confirmationMessage", "Unable to create new user variable");
            req.setAttribute("errorMessage", notAvailX.getMessage());
        } catch (BadOperationException badOpX) {
            req.setAttribute("confirmationMessage", "Unable to create new user variable");
            req.setAttribute("errorMessage", "Variables may not be created in segment " +
                badOpX.getSegmentAcronym() + ".");
        } catch (UnlikelyUserVariableException unlikelyX) {
            req.setAttribute("confirmationMessage", "Unable to create new user variable");
            req.setAttribute("errorMessage", "Probably all space segment " + segment +
                    " was assigned to other user variables while attempting to allocate a new variable.");
        } 

        ActionForward forward;
        // The outcome is chosen by whether a catch block above set errorMessage, not by a flag.
        // Only on failure is the list rebuilt, using the posted filters and the working unit.
        if (!StringUtil.isEmpty((String)req.getAttribute("errorMessage"))) {
            UserSegment segmentInfo = _rulesService.getUserSegment(segment,multiOrgId);
            BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
            boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
            req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
            List variables = _rulesService.getVariables(
                    req.getParameter("definer"),
                    req.getParameter("activity"),
                    segment,
                    multiOrgId,
                    req.getParameter("depth"),
                    listForeignBusinessUnits ? null : businessUnit);
            req.setAttribute("variables", variables);
            req.setAttribute("variableIdsFromForeignBusinessUnits",
                    getUserVariableIdsFromForeignBusinessUnits(variables, listForeignBusinessUnits, businessUnit));
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("segmentIsFromForeignBusinessUnit",
                    isForeignSegment(businessUnit, segmentInfo));
            forward = mapping.findForward("variablesDetail");
        } else {
            forward = mapping.findForward("variableUpdate");
        }
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }
    
    @CSRFProtect
    public ActionForward saveVariable(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        // Runs the CSRF advice on this request before anything else in the handler.
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        final String THIS_METHOD = "saveVariable";
        
        if (log.isDebugEnabled()) {
            log.warn("entering " + THIS_METHOD + ": " + StringUtils.toString(req.getParameterMap()));
        }
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);
        Boolean isTenantInstall=_multiOrgService.getIsTenantInstall();
        // segmentAcronym must be present, since equals is called on it. RUA leaves the tenant id
        // null and, on a tenant install, needs UPDTRUAS; other segments need a numeric segmorgid.
        String segmentAcronym = req.getParameter("segmentAcronym");
        Integer multiOrgId = null;
        if (!segmentAcronym.equals("RUA")){
        	multiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
        }
        else if(isTenantInstall){
        	_rulesService.checkForPrivilege("UPDTRUAS", "VariablesAction." + THIS_METHOD);
        }

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        // All numeric fields below are required: fieldLength, startingPosition, variableId,
        // variableUpNbr, both timestamps, both use counts and segmentId are parsed strictly and
        // throw NumberFormatException if absent.
        UserVariable variable = new UserVariable();
        variable.setFieldName(req.getParameter("fieldName"));
        variable.setFieldLength(Integer.parseInt(req.getParameter("fieldLength")));
        variable.setFieldStartingPos(Integer.parseInt(req.getParameter("startingPosition")));
        variable.setSegmentFieldId(Integer.parseInt(req.getParameter("variableId")));
        variable.setLstUpdtNbr(Integer.parseInt(req.getParameter("variableUpNbr")));
        variable.setFieldBusinessName(req.getParameter("businessName"));
        variable.setInitialValue(req.getParameter("variableInitial"));
        variable.setVariableType(req.getParameter("variableType"));
        variable.setDesc(req.getParameter("variableDesc"));
        variable.setSegmentAcronym(segmentAcronym);
        variable.setSegmentPrefixChar(req.getParameter("segmentPrefixChar"));
        variable.setSegmentIdVersion(req.getParameter("segmentIdVersion"));
        variable.setSegmentDesc(req.getParameter("segmentDesc"));
        Date d = new Date();
        d.setTime(Long.parseLong(req.getParameter("lstUpdtTimestamp")));
        variable.setLstUpdtTimestamp(d);
        d.setTime(Long.parseLong(req.getParameter("createTimestamp")));
        variable.setCreateTimestamp(d);
        variable.setLstUpdtUser(req.getParameter("lstUpdtUser"));
        variable.setCreateUser(req.getParameter("createUser"));
        variable.setTestUseCount(Integer.parseInt(req.getParameter("testUseCount")));
        variable.setProdUseCount(Integer.parseInt(req.getParameter("prodUseCount")));
        variable.setSegmentId(Integer.parseInt(req.getParameter("segmentId")));
        // Exposure for reporting is true only for the exact text "true"; "on", "TRUE" or a missing
        // parameter all give false.
        variable.setExposedForReporting("true".equals(req.getParameter("exposedForReporting")));
        variable.setSegmentId(Integer.parseInt(req.getParameter("segmentId")));
        variable.setExposedForModeling(req.getParameter("exposedForModeling"));
        // The tenant id is null for RUA. The business unit is always the working one, never a
        // posted value.
        variable.setSegmentMultiOrgId(multiOrgId);
        variable.setBusinessUnitId(businessUnit.getBuId());
        
        String repCount = req.getParameter("repCount");
        String nameForMessage = null;
    	
        try {
            // repCount is passed as the posted text. The returned code picks the message: -1 means
            // a save (and refreshes the overview), -2 a redefinition, 0 no message, and any other
            // value a multi-copy definition.
            int updateCount = _rulesService.saveVariable(variable,repCount);
            switch (updateCount) {
            case -1:
                req.setAttribute("confirmationMessage",
                        variable.getFieldLength() + "-byte " + variable.getVariableType() + " " + 
                        variable.getSegmentAcronym() + " variable " + variable.getName() +
                        " has been successfully saved");
                req.setAttribute("refreshOverview", new Boolean(true));
                break;
            case -2:
                req.setAttribute("confirmationMessage",
                        variable.getFieldLength() + "-byte " + variable.getVariableType() + " " +
                        variable.getSegmentAcronym() + " variable " + variable.getName() +
                        " has been successfully redefined");
                break;
            case 0:
                break;
            default:
                // The count in this message is the posted repCount text, not the returned number.
                // For example, repCount "3" for an 8-byte Numeric V1 variable _v_x reads "3 copies
                // of 8-byte Numeric V1 variable _v_x have been successfully defined".
                req.setAttribute("confirmationMessage",
                        repCount + " copies of " + variable.getFieldLength() + "-byte " + variable.getVariableType() + " " +
                        variable.getSegmentAcronym() + " variable " + variable.getName() +
                        " have been successfully defined");
                break;
            }

           // The list is refreshed only on success. Failures jump to a catch block and skip this
           // query, because they show the form again instead of the list.
           boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
            req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
            List variables = _rulesService.getVariables(
                    req.getParameter("definer"),
                    req.getParameter("activity"),
                    req.getParameter("segment"),
                    multiOrgId,
                    req.getParameter("depth"),
                    listForeignBusinessUnits ? null : businessUnit);
             req.setAttribute("variables", variables);
             req.setAttribute("variableIdsFromForeignBusinessUnits",
                     getUserVariableIdsFromForeignBusinessUnits(variables, listForeignBusinessUnits, businessUnit));
            
        } catch (ModelingVariableInUseException mdx) {
            // The exposure value carried by the exception replaces the submitted one, so the form
            // shown again has that value. The message text comes from a resource entry filled with
            // the organisation name from the exception.
            variable.setExposedForModeling(mdx.getExposedForModeling());
            String msg = new ResourceEntry("rules.appException.ruleActions.ModelingVariableInUse",
                    new String[] {mdx.getOrgName()}).getValue();
            req.setAttribute("errorMessage", msg);

        } catch (DuplicateNameException dvx) {
            // Duplicate-name and bad-name failures carry the offending name in their message. It
            // is kept so the failure heading names it instead of the submitted variable's name.
            nameForMessage = dvx.getMessage();
            req.setAttribute("errorMessage", "A variable named " + dvx.getMessage() + " already exists.");

        } catch (VariableTypeNotAvailableException nax) {
            req.setAttribute("errorMessage", nax.getMessage());
            
        } catch (BadOperationException bvox) {
            req.setAttribute("errorMessage",
                    bvox.getMessage() + ": Original fieldLength=" + bvox.getFieldLength() +
                    " variableType=" + bvox.getVariableType() + " segment=" + bvox.getSegmentAcronym());

        } catch (VariableInUseException vux) {
            req.setAttribute("errorMessage", "The variable is referenced by rules in Testing or Production, " +
                    "so its " + vux.getMessage() + " cannot be changed.");

        } catch (VariableAlreadyDeployedException dux) {
            req.setAttribute("errorMessage", "If a variable referenced by rules in Testing or Production has been deployed, " +
                    "its data type cannot be changed.");

        } catch (BadUserVariableNameException bvx) {
             // Shows the expected prefix: "_u_" for RUA, otherwise the segment prefix char between
             // underscores, e.g. prefix "k" gives "_k_".
             String goodPrefix = "RUA".equals(variable.getSegmentAcronym()) ? "_u_" : "_" +variable.getSegmentPrefixChar() + "_";
            nameForMessage = bvx.getMessage();
            req.setAttribute("errorMessage", "Variable name " + bvx.getMessage() + " is not a legal user variable name.  It must begin with " + 
                    goodPrefix + ", consist of 4-30 letters, numbers, or underscores, and " +
                    "not end with an underscore.");

        } catch (BadUserVariableNumericValueException bvx) {
            req.setAttribute("errorMessage", "Initial value \"" + variable.getInitialValue() +
                    "\" is not a valid number or . (dot) for a missing value.");

        } catch (UserVariableValueTooLongException vlx) {
            req.setAttribute("errorMessage", "Initial value \"" + variable.getInitialValue() +
                    "\" is longer than field length of " + vlx.getMessage() + " bytes.");

        } catch (UserVariableDescTooLongException vlx) {
            req.setAttribute("errorMessage", "The variable description entered is " + variable.getDesc().length() +
                    " characters long which is more than the allowed maximum of 255 characters.");

        } catch (OptimisticLockException olx) {
        	// An empty exception message ends the sentence with a period. Any other message is put
        	// in parentheses, e.g. "row changed" gives "...after it was displayed (row changed).
        	// Please try the request again."
        	req.setAttribute("errorMessage", "The definition of this variable was updated from another window after it was displayed" + 
        			(olx.getMessage().length()==0 ? "." : " (" + olx.getMessage().toString() + ").")  +
                    "" + " Please try the request again.");

        } catch (UnlikelyUserVariableException uvx) {
            req.setAttribute("errorMessage", "Probably the definition of the variable " +
                    "was updated or deleted from  another window during the save operation.  Please try the request again.");
        }

        ActionForward forward;
        // Any non-blank errorMessage means failure. The submitted variable goes back to the update
        // page under a heading naming either the kept name or variable.getName().
        if (!StringUtil.isEmptyIgnoreSpace((String)req.getAttribute("errorMessage"))) {
            nameForMessage = (nameForMessage == null) ? variable.getName() : nameForMessage;
            req.setAttribute("confirmationMessage", "Unable to save changes for user variable " + nameForMessage);
            req.setAttribute("variableInfo", variable);
            forward = new ActionForward(mapping.findForward("variableUpdate"));
        } else {
            // On success the segment is read again by acronym and tenant (null for RUA) for the
            // list page header and the foreign-segment flag.
            UserSegment segmentInfo = _rulesService.getUserSegment(variable.getSegmentAcronym(),multiOrgId);
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("segmentIsFromForeignBusinessUnit",
                    isForeignSegment(businessUnit, segmentInfo));
            forward = mapping.findForward("variablesDetail");
        }
        req.setAttribute("isTenantInstall",
        		isTenantInstall);
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

    /**
     * Deletes several variables picked on the list page, then rebuilds that page whether or not
     * the delete succeeded.
     */
    @CSRFProtect
    public ActionForward deleteVariables(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        // Runs the CSRF advice on this request before anything else in the handler.
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        final String THIS_METHOD = "deleteVariables";
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        String variableIds = req.getParameter("idList");
        String variableUpNbrs = req.getParameter("nbrList");
        String variableNames = req.getParameter("nameList");
        
        // An empty or all-blank id list is rejected with an ApplicationException before anything
        // is split or deleted.
        if (StringUtil.isEmptyIgnoreSpace(variableIds)) {
            throw new ApplicationException("Unexpected exception: Variable ID list is empty");
        }
        
        // The three comma-separated lists are parallel: position i of each describes one variable,
        // e.g. idList "12,15", nbrList "3,1" and nameList "_v_a,_v_b". String.split drops trailing
        // empty pieces, so "12,15," still gives two ids.
        String[] ids = variableIds.split(",");
        String[] nbrs = variableUpNbrs.split(",");
        String[] names = variableNames.split(",");
        // If the counts differ, it throws with all three lists in the message before the service
        // is called.
        if (ids.length != nbrs.length || ids.length != names.length) {
            throw new ApplicationException("Unmatching number of variable IDs/numbers/names: " +
                    ids.length + "/" + nbrs.length + "/" + names.length + "\n" +
                    StringUtils.toString(ids, "/") + "\n" +
                    StringUtils.toString(nbrs, "/") + "\n" +
                    StringUtils.toString(names, "/"));
        }
        String confirmationMessage = "No variables deleted";
        try {
            _rulesService.deleteVariables(ids,nbrs,names,businessUnit);
            // One name takes the singular heading. The raw list's commas gain a space, e.g.
            // "_v_a,_v_b" reads "Variables _v_a, _v_b successfully deleted".
            confirmationMessage = (names.length == 1 ? "Variable " : "Variables ") + 
            variableNames.replaceAll(",",", ") + " successfully deleted";

        } catch (VariableInUseException vux) {
            // On any caught failure the confirmation stays "No variables deleted" and the detail
            // goes into errorMessage.
            req.setAttribute("errorMessage", "The variable " + vux.getMessage() +
                    " is being used by one or more rules in Testing/Production.");
        } catch (OptimisticLockException olx) {
            req.setAttribute("errorMessage", "The definition of variable " + olx.getMessage() + " was updated or deleted from another window after" +
                    "  it was displayed.  Please try the request again.");
        } catch (UnlikelyUserVariableException uvx) {
            req.setAttribute("errorMessage", "Probably the definition of the variable was updated or deleted" +
                    " from another window during the delete operation.  Please try the request again.");
        }

        req.setAttribute("confirmationMessage", confirmationMessage);
        req.setAttribute("refreshOverview", new Boolean(true));
        String segment = req.getParameter("segment");
        Integer multiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
        boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
        req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
        List variables = _rulesService.getVariables(
                req.getParameter("definer"),
                req.getParameter("activity"),
                segment,
                multiOrgId,
                req.getParameter("depth"),
                listForeignBusinessUnits ? null : businessUnit);
        req.setAttribute("variables", variables);
        req.setAttribute("variableIdsFromForeignBusinessUnits",
                getUserVariableIdsFromForeignBusinessUnits(variables, listForeignBusinessUnits, businessUnit));
        // Segment header and foreign flag are set only when one segment was being viewed; for
        // "all" neither attribute is set.
        if (!"all".equals(segment)) {
            UserSegment segmentInfo = _rulesService.getUserSegment(segment, multiOrgId);
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("segmentIsFromForeignBusinessUnit",
                    isForeignSegment(businessUnit, segmentInfo));
        }
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return mapping.findForward("variablesDetail");
    }

    /**
     * Sends an XML export of the selected variables as a download named output.xml. It renders the
     * list page only when the export fails.
     */
    public ActionForward exportVariables(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        final String THIS_METHOD = "exportVariables";
        
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction." + THIS_METHOD);

        BusinessUnitItem businessUnit = _authorizationManager.getWorkingBusinessUnitItem();
        String variableIds = req.getParameter("idList");
        String variableUpNbrs = req.getParameter("nbrList");
        String variableNames = req.getParameter("nameList");

        if (StringUtil.isEmptyIgnoreSpace(variableIds)) {
            throw new ApplicationException("Unexpected exception: Variable ID list is empty");
        }
        
        // Update numbers and names are split only so the three lists can be checked to match; only
        // the ids and the working unit reach the export.
        String[] ids = variableIds.split(",");
        String[] nbrs = variableUpNbrs.split(",");
        String[] names = variableNames.split(",");

        if (ids.length != nbrs.length || ids.length != names.length) {
            throw new ApplicationException("Unmatching number of variable IDs/numbers/names: " +
                    ids.length + "/" + nbrs.length + "/" + names.length + "\n" +
                    StringUtils.toString(ids, "/") + "\n" +
                    StringUtils.toString(nbrs, "/") + "\n" +
                    StringUtils.toString(names, "/"));
        }

        String confirmationMessage = "No variables exported";
        try {
            // The whole export is built as one string before any response header is set, so a
            // failure here leaves the response untouched for the list page.
            String variableData = _rulesService.exportVariables(ids, businessUnit);
            
            // The content type, with its charset, is set before getWriter, so the writer encodes
            // in UTF-8; the disposition header makes the browser save the body as output.xml.
            res.setContentType("text/xml;charset=UTF-8");
            res.setHeader("Content-disposition", "attachment;filename=output.xml");
            PrintWriter out = res.getWriter();
            out.write(variableData);

            // the response has been written directly, so no forward
            return null;

        } catch (Throwable th) {
            confirmationMessage = "Error exporting variables: " + th.getMessage();
            log.error(confirmationMessage);
            th.printStackTrace();
        }

        req.setAttribute("confirmationMessage", confirmationMessage);
        req.setAttribute("refreshOverview", new Boolean(true));
        String segment = req.getParameter("segment");
        // segmorgid is needed only on this fallback path and must be numeric or parseInt throws.
        Integer multiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
        boolean listForeignBusinessUnits = _rulesService.getListForeignBusinessUnits();
        req.setAttribute("listForeignBusinessUnits", listForeignBusinessUnits);
        List variables = _rulesService.getVariables(
                req.getParameter("definer"),
                req.getParameter("activity"),
                segment,
                multiOrgId,
                req.getParameter("depth"),
                listForeignBusinessUnits ? null : businessUnit);
        req.setAttribute("variables", variables);
        req.setAttribute("variableIdsFromForeignBusinessUnits",
                getUserVariableIdsFromForeignBusinessUnits(variables, listForeignBusinessUnits, businessUnit));
        if (!"all".equals(segment)) {
            UserSegment segmentInfo = _rulesService.getUserSegment(segment, multiOrgId);
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("segmentIsFromForeignBusinessUnit",
                    isForeignSegment(businessUnit, segmentInfo));
        }
        req.setAttribute("isTenantInstall",_multiOrgService.getIsTenantInstall());
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return mapping.findForward("variablesDetail");
    }


    //===========================================================================================================
    // ==============================================MISC METHODS===================================== 
    private int getInt(Object obj) {
        // Converts a request value through the rules service, passing -1 as its second argument.
        // It is used only for segmentId and segmentUpNbr in saveSegment.
        return _rulesService.getIntegerSafely(obj, -1);
    }

    /**
     * Returns false only for a segment whose acronym starts with "V" and whose business unit id is
     * null or equals the working unit's. For example, "V1" with a null unit gives false, while
     * "V1" owned by unit 8 when working in unit 5 gives true. A null segment, such as when listing
     * "all", or an acronym like "RUA" also gives true.
     */
    private boolean isForeignSegment(BusinessUnitItem businessUnit,
            UserSegment segmentInfo) {
        boolean matchingBusinessUnit = (segmentInfo != null && segmentInfo.getSegmentAcronym().startsWith("V") &&
                (segmentInfo.getSegmentBusinessUnitId() == null ||
                segmentInfo.getSegmentBusinessUnitId().equals(businessUnit.getBuId())));
        return !matchingBusinessUnit;
    }
}
