/*
 * Serves the segment and variable management pages as a Struts DispatchAction, where each request
 * is handled by the method its dispatch parameter names. Each handler first checks the UPDTRULE
 * privilege (segment changes also need UPDTVSEG). It then reads values such as definer, activity,
 * segment, depth and segmorgid from the request and calls the rules, multi-org, authorization and
 * masking services held in fields. Results go into request attributes for the page named by the
 * returned forward. Most variable lookups receive the working business unit, or null when it is
 * WILD_BU_ID. Checked exceptions from the service become confirmationMessage and errorMessage
 * attributes, and the list or form is shown again.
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
import com.ralnoro.finserv.creditfraud.rules.ModelingVariableInUseException;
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
 * This Action class is the front controller for variable
 * management within segments.
 */
public class VariablesAction extends DispatchAction {

    /**
     * The rules service does privilege checks, segment and variable lookups, saves, deletes and
     * the XML export. Every dispatch method here relies on it, and getInt uses it for integer
     * conversion.
     */
    private RulesService _rulesService;
    /**
     * Supplies the working business unit item, the user's business units both as a list and as a
     * map keyed by Long, and their ids.
     */
    private AuthorizationManager _authorizationManager;
    /**
     * Answers whether this is a tenant install and maps a multi-org id to its node; getTenantNodes
     * also reads the whole hierarchy from it.
     */
    private MultiOrgService _multiOrgService;
    /**
     * Provides the masking type list and masking options shown on the variable form; only
     * editVariable, addVariable and saveVariable read it.
     */
    private DataMaskingService _dataMaskingService;

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Log log = LogFactory.getLog(this.getClass().getName());

    /**
     * Constructs a VariablesAction and initializes its services.
     */
    public VariablesAction() {
        // All four services are looked up by bean name once, when the action is built, and then
        // reused for every request this instance handles. A bean of another type under one of
        // these names makes the cast throw ClassCastException and construction fail.
        AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
        this._rulesService = (RulesService) appRegistry.getBean("rulesService");
        this._authorizationManager = (AuthorizationManager) appRegistry.getBean("authorizationManager");
        this._multiOrgService = (MultiOrgService) appRegistry.getBean("multiorgService");
        this._dataMaskingService = (DataMaskingService) appRegistry.getBean("dataMaskingService");
    }

    /**
     * Fills the variable overview page with segment usage information for the working business
     * unit and the tenant install flag. Nothing is read from the request apart from the debug log.
     */
    public ActionForward listVariableFolders(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        // The parameter map is turned into text only when debug logging is on, which keeps that
        // conversion off the normal path.
        if (log.isDebugEnabled()) {
            log.info("entering listVariableFolders: " + StringUtils.toString(req.getParameterMap()));
        }
        // The second argument identifies the caller as class and method. The same check comes
        // before any request data is read in every handler.
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.listVariableFolders");
        final BusinessUnitItem buItem = (BusinessUnitItem)this._authorizationManager.getWorkingBusinessUnitItem();

        // The working unit is passed as it is, even when it is WILD_BU_ID, unlike the variable
        // lists, which swap it for null.
        req.setAttribute("segmentUseInfoMap", _rulesService.getSegmentUseInfo(buItem));
        req.setAttribute("isTenantInstall", this._multiOrgService.getIsTenantInstall());
        return mapping.findForward("variableOverview");
    }

    /**
     * Shows, on the segmentsDetail page, the segments of a single multi-org node for the given
     * definer.
     */
    public ActionForward listSegments(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering listSegments: " + StringUtils.toString(req.getParameterMap()));
        }
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.listSegments");
        final String segMorgId = req.getParameter("segmorgid");
        final String definer = req.getParameter("definer");
        // A blank or all-space segmorgid gives null; otherwise it is parsed, so "12" gives 12 and
        // "x12" throws NumberFormatException out of the handler. The same conversion recurs in
        // most methods below.
        final Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));

        // A one-element array turned into a list lets the tenant-wide segment query run for just
        // this node.
        final MultiOrgNode[] tenantMultiOrgs = { this._multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
        req.setAttribute("segments", this._rulesService.getSegmentsForTenants(Arrays.asList(tenantMultiOrgs), definer));
        req.setAttribute("isTenantInstall", this._multiOrgService.getIsTenantInstall()); //save result of this install

        // WebUtil receives the request and the single name "method"; saveSegment is the one
        // handler that also passes "segment".
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return mapping.findForward("segmentsDetail");
    }

    /**
     * Create or update the user segment with values from the
     * segment-specific form.
     */
    @CSRFProtect
    public ActionForward saveSegment(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering saveSegment: " + StringUtils.toString(req.getParameterMap()));
        }
        // Only UPDTRULE and UPDTVSEG are checked. The segment is then rebuilt from form fields
        // rather than loaded, so the service sees exactly the update number, timestamps and users
        // the form sent back.
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.saveSegment");
        // Saving a segment needs UPDTVSEG in addition to UPDTRULE, and both checks run before the
        // form is read.
        this._rulesService.checkForPrivilege("UPDTVSEG", "VariablesAction.saveSegment");
        // The working unit decides which business unit the segment gets. It is used again after
        // saving to scope the variable list.
        final BusinessUnitItem workingBuItem = (BusinessUnitItem) this._authorizationManager.getWorkingBusinessUnitItem();
        BusinessUnitItem segmentBusinessUnitItem = null;

        final String segmentBusinessUnitId = req.getParameter("segmentBusinessUnitId");
        // WILD_BU_ID means there is no single working unit, so the unit chosen on the form is
        // used, and it stays null without a segmentBusinessUnitId. Any other working unit
        // overrides whatever the form sent.
        if( workingBuItem.getBuId().equals(AuthorizationFilter.WILD_BU_ID) ) {
            //using wild card BuId, need to apply the selected business unit to the segment.
            if( segmentBusinessUnitId != null ) {
                // The map is keyed by Long, so the parameter is converted first. A non-numeric
                // value throws NumberFormatException, and an id not in the map gives null.
                segmentBusinessUnitItem = (BusinessUnitItem) this._authorizationManager.getBusinessUnitsMap().get(new Long(segmentBusinessUnitId));
            }
        } else {
            //not using wild card BuId, apply to working Business unit.
            segmentBusinessUnitItem = workingBuItem;
        }

        // The message bundle is used only to log readable text when the description cannot be
        // decoded.
        final MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        UserSegment segment = new UserSegment();
        final String segmentId = req.getParameter("segmentId");

        // getInt supplies -1 as the fallback value for the service's conversion of segmentId and
        // segmentUpNbr.
        segment.setSegmentId(this.getInt(segmentId));
        segment.setLstUpdtNbr(this.getInt(req.getParameter("segmentUpNbr")));
        segment.setSegmentPrefixChar(req.getParameter("segmentPrefixChar"));
        final String segmentKeyFields = req.getParameter("segmentKeyFieldIds");
        // Only a present parameter overwrites the key field ids, so an absent one keeps whatever a
        // new UserSegment starts with.
        if (segmentKeyFields != null) {
            segment.setSegmentKeyFieldIds(segmentKeyFields);
        }
        segment.setSegmentAcronym(req.getParameter("segment"));
        Date d = new Date();
        // Both timestamps arrive as milliseconds since the epoch. A missing or non-numeric value
        // makes Long.parseLong throw NumberFormatException, and the two Date styles used here give
        // the same result.
        d.setTime(Long.parseLong(req.getParameter("lstUpdtTimestamp")));
        segment.setLstUpdtTimestamp(d);
        d = new Date(Long.parseLong(req.getParameter("createTimestamp")));
        segment.setCreateTimestamp(d);
        // Creator and last updater are taken from form fields as sent, without URL decoding,
        // unlike the description below.
        segment.setCreateUser(req.getParameter("createUser"));
        segment.setLstUpdtUser(req.getParameter("lstUpdtUser"));

        // definer also decides the business unit rule below and the segment limits at the end.
        final String segMorgId   = req.getParameter("segmorgid");
        final String definer     = req.getParameter("definer");
        final String activity    = req.getParameter("activity");
        // The node id goes onto the segment and is reused for the lookups after saving.
        final Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
        segment.setSegmentMultiOrgId(segmentMultiOrgId);
        // Definers "I" and "O" give segments with no business unit. Any other definer copies the
        // id and name from the item chosen above.
        if (!"I".equals(definer) && !"O".equals(definer)) {
            segment.setSegmentBusinessUnitId(segmentBusinessUnitItem.getBuId());
            segment.setSegmentBusinessUnitName(segmentBusinessUnitItem.getBuName());
        }

        // The description comes URL-encoded, so "Card%20fraud+rules" decodes to "Card fraud
        // rules". A missing parameter is stored as an empty string.
        try {
            final String desc = req.getParameter("segmentDesc");
            if (desc != null) {
                segment.setSegmentDesc(URLDecoder.decode(desc, "UTF-8"));
            } else {
                segment.setSegmentDesc("");
            }
        } catch (final UnsupportedEncodingException ex) {
            // Every Java platform must support UTF-8; the catch exists because the checked
            // exception has to be handled. It logs the text and rethrows an ApplicationException
            // with the same resource key.
            final String msg = msgs.getMessage("variable.variablesAction.cannotDecodeSegment.txt");
            this.log.error(msg + StringUtils.getPartialStackTrace(ex, 999));
            throw new ApplicationException(new ResourceEntry("variable.variablesAction.cannotDecodeSegment.txt"), ex);
        }

        ActionForward forward;
        try {

            // The service receives the rebuilt segment, the flag true and the definer, and returns
            // the saved segment. That segment replaces the local one, so its acronym and multi-org
            // id are used from here on.
            segment = this._rulesService.saveSegment(segment, Boolean.TRUE.booleanValue(), definer);
            if (this.log.isDebugEnabled()) {
                this.log.info("Saved " + segment);
            }
            req.setAttribute("confirmationMessage", "variable.variablesAction.savedSegment.txt");
            // The stored segment is read back by acronym and node for display, instead of showing
            // the object just returned.
            req.setAttribute("segmentInfo", this._rulesService.getSegment(segment.getSegmentAcronym(), segmentMultiOrgId, definer));

            req.setAttribute("segment", segment.getSegmentAcronym());
            // refreshOverview is raised only after a successful save; the failure branch leaves it
            // unset.
            req.setAttribute("refreshOverview", new Boolean(true));
            // With WILD_BU_ID, null replaces the working unit in the variable query. This test
            // recurs in every variable listing below.
            final boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(workingBuItem.getBuId());
            req.setAttribute("isUsingWildBu", isUsingWildBu);
            // The list shown after saving belongs to the saved segment, using its acronym and
            // multi-org id rather than the request parameters.
            final List variables = this._rulesService.getVariables(definer, activity, segment.getSegmentAcronym(), segment.getSegmentMultiOrgId(), req.getParameter("depth"),
                    isUsingWildBu ? null : workingBuItem, null);
            req.setAttribute("variables", variables);
            forward = mapping.findForward("variablesDetail");
        } catch (final SegmentNotAvailableException sna) {
            String msg = sna.getLocalizedMessage(req.getLocales());
            // When the exception has no localized text, the partial stack trace from StringUtils,
            // with 999 as its limit argument, is shown instead.
            if( StringUtil.isEmptyIgnoreSpace(msg)) msg = StringUtils.getPartialStackTrace(sna, 999);

            req.setAttribute("errorMessage", msg);
            req.setAttribute("confirmationMessage", "variable.variablesAction.cannotSaveUserSegment.txt");
            req.setAttribute("confirmationMsgParams", definer);
            // The unsaved object goes back to the form, so the user's input is kept.
            req.setAttribute("segmentInfo", segment);

            req.setAttribute("segment", segment.getSegmentAcronym());
            req.setAttribute("keyFields", this._rulesService.getKeyFields());
            req.setAttribute("definer", definer);

            // The free prefix characters are looked up relative to the submitted prefix character
            // and node.
            final List availableSegmentPrefixChars = this._rulesService.getAvailableSegmentPrefixChars(segment.getSegmentPrefixChar(), segmentMultiOrgId);
            req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
            req.setAttribute("maxSegmentLength", new Integer(this._rulesService.getMaxSegmentLength(definer)));
            // A copy of the configured forward is returned instead of the shared one.
            forward = new ActionForward(mapping.findForward("segmentUpdate"));
        }
        // Set on both paths, since both forwards draw pages.
        req.setAttribute("isTenantInstall", this._multiOrgService.getIsTenantInstall()); //save result of this install
        //for tenant install, added attribute for number of segments in use for jsp to determine when to
        //remove New Segment button.
        int numberSegmentsInUse = 0;
        // The segment count for the node sets noMoreSegments. With a limit of 5 and 5 segments in
        // use the flag is set. Without segmorgid the count stays 0, so the flag is set only when
        // the limit is 0 or less.
        if (segmentMultiOrgId != null) {
            final MultiOrgNode[] oneMorg = { this._multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
            numberSegmentsInUse = this._rulesService.getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
        }
        // Limits are looked up per definer, and the working maximum must be present because
        // intValue is called on it.
        final MaxSegmentCounts maxUserSegmentCounts = this._rulesService.getMaxSegmentCounts(definer);
        if (numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxSegments().intValue()) {
            req.setAttribute("noMoreSegments", 1);
        }

        // Unlike the other handlers, "segment" is passed along with "method".
        WebUtil.setParametersAsAttributes(req, new String[] {"method", "segment"});
        return forward;
    }

    /**
     * Delete a user segment and redirect to the variable list. If the
     * segment cannot be deleted, the redirect carries an error message.
     */
    @CSRFProtect
    public ActionForward deleteSegment(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering deleteSegment: " + StringUtils.toString(req.getParameterMap()));
        }
        // Deleting needs the same two privileges as saving.
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.deleteSegment");
        this._rulesService.checkForPrivilege("UPDTVSEG", "VariablesAction.deleteSegment");

        final BusinessUnitItem buItem = (BusinessUnitItem) this._authorizationManager.getWorkingBusinessUnitItem();
        // The id and update number go to the service as strings, exactly as the form sent them.
        final String segmentId = req.getParameter("segmentId");
        final String lstUpdtNbr = req.getParameter("segmentUpNbr");
        final String segMorgId  = req.getParameter("segmorgid");
        final String definer    = req.getParameter("definer");
        final Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
        // The redirect makes the browser request listVariables anew. Every parameter added below
        // becomes part of that URL's query string, so the list page rebuilds its state from them.
        final ActionRedirect redirect = new ActionRedirect(mapping.findForward("listVariables"));
        try {
            this._rulesService.deleteSegment(segmentId, lstUpdtNbr, definer);
            redirect.addParameter("confirmationMessage", "variable.variablesAction.deletedSegment.txt");
            // On success the list resets to all segments, since the deleted one no longer exists.
            redirect.addParameter("segment", "all");
        } catch (final SegmentNotAvailableException sna) {
            // The description is decoded only for the error message, and a missing one leaves the
            // empty string.
            String decodedValue = "";
            try {
                final String encodedValue = req.getParameter("segmentDesc");
                if (encodedValue != null) {
                    decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
                }
            } catch (final UnsupportedEncodingException e) {
                throw new ApplicationException(e);
            }
            // Same fallback to a partial stack trace as in saveSegment.
            String msg = sna.getLocalizedMessage(req.getLocales());
            if( StringUtil.isEmptyIgnoreSpace(msg)) msg = StringUtils.getPartialStackTrace(sna, 999);

            redirect.addParameter("errorMessage", msg);
            redirect.addParameter("confirmationMessage", "variable.variablesAction.cannotDeleteUserSegment.fmt.txt");
            // The three values are joined with '|': definer "V", description "Branch limits" and
            // segment "V01" give "V|Branch limits|V01".
            redirect.addParameter("confirmationMsgParams", (definer + '|' + decodedValue) + '|' + req.getParameter("segment"));
            // On failure the list stays on the segment that was to be deleted.
            redirect.addParameter("segment", req.getParameter("segment")); //reset variables list for original segment
        }
        // These are added on both paths, so the list page keeps definer, activity, depth and node.
        redirect.addParameter("definer", req.getParameter("definer"));
        redirect.addParameter("activity", req.getParameter("activity"));
        redirect.addParameter("depth", req.getParameter("depth"));
        redirect.addParameter("segmorgid", req.getParameter("segmorgid"));
        // Boolean values are added as objects and appear in the query string as their text, "true"
        // or "false".
        redirect.addParameter("isTenantInstall", this._multiOrgService.getIsTenantInstall()); //save result of this install
        redirect.addParameter("refreshOverview", new Boolean(true));
        return redirect;
    }

    /**
     * Prepare the segment form so the user can enter a new user segment.
     * If no segment is available, redirect to the variable list with an
     * error message. Corresponding JSP is segmentUpdate.
     */
    public ActionForward newSegment(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering newSegment: " + StringUtils.toString(req.getParameterMap()));
        }
        // Creating needs both privileges, like saving.
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.newSegment");
        this._rulesService.checkForPrivilege("UPDTVSEG", "VariablesAction.newSegment");

        final String segMorgId = req.getParameter("segmorgid");
        String segType = req.getParameter("segType");
        final String definer = req.getParameter("definer");

        // Without segType, the kind of segment follows definer: "I" gives "I##", "O" gives "O##",
        // and anything else, including a missing definer, gives "V##". editSegment treats these
        // same three acronyms as requests for a new segment.
        if (segType == null || "".equals(segType)) {
            if ("I".equals(definer)) {
                segType = "I##";
            } else if ("O".equals(definer)) {
                segType = "O##";
            } else {
                segType = "V##";
            }
        }

        // The node id comes from segmorgid as elsewhere, and it also filters the business units
        // offered below.
        final Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
        UserSegment segmentInfo = null;
        try {
            // The service is asked for the segment under this acronym and node.
            // SegmentNotAvailableException sends the user back to the variable list instead of the
            // form.
            segmentInfo = this._rulesService.getSegment(segType, segmentMultiOrgId, definer);
        } catch (final SegmentNotAvailableException e) {
            final ActionRedirect redirect = new ActionRedirect(mapping.findForward("listVariables"));
            redirect.addParameter("confirmationMessage", "variable.variablesAction.cannotAddUserSegment.txt");
            redirect.addParameter("confirmationMsgParams", definer);
            // The limits are fetched only in this branch, for the message.
            final MaxSegmentCounts maxUserSegmentCounts = this._rulesService.getMaxSegmentCounts(definer);

            // There are four message arguments: the working maximum, the definer, the node's
            // label, and the text of the whole counts object.
            redirect.addParameter("errorMessage", new ResourceEntry("variable.variablesAction.definedMaxUserSegments.fmt.txt",
                    new String[] {"" + maxUserSegmentCounts.getWorkingMaxSegments(), definer, this._multiOrgService.getMultiOrgNode(segmentMultiOrgId).getLabel(), "" + maxUserSegmentCounts}));
            redirect.addParameter("definer", req.getParameter("definer"));
            redirect.addParameter("activity", req.getParameter("activity"));
            // The list keeps the segment and settings the user came from.
            redirect.addParameter("segment", req.getParameter("segment"));
            redirect.addParameter("depth", req.getParameter("depth"));
            redirect.addParameter("segmorgid", req.getParameter("segmorgid"));
            redirect.addParameter("isTenantInstall", this._multiOrgService.getIsTenantInstall()); //save result of this install
            return redirect;
        }
        // The segment and key fields reach the form only on the success path.
        req.setAttribute("segmentInfo", segmentInfo);
        req.setAttribute("keyFields", this._rulesService.getKeyFields());
        if (this.log.isDebugEnabled()) {
            this.log.info("segmentInfo: " + segmentInfo);
        }
        // The prefix characters are looked up for the prefix the returned segment carries.
        final List availableSegmentPrefixChars = this._rulesService.getAvailableSegmentPrefixChars(segmentInfo.getSegmentPrefixChar(), segmentMultiOrgId);
        req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
        req.setAttribute("maxSegmentLength", new Integer(this._rulesService.getMaxSegmentLength(definer)));

        // The units offered on the form exclude WILD_BU_ID. With a node id, only units whose root
        // multi-org id equals it remain, so segmorgid 7 keeps the units rooted at 7 and no
        // segmorgid keeps every other unit. editSegment builds the same list.
        final List<BusinessUnitItem> legalBusinessUnits = new ArrayList<BusinessUnitItem>();
        for (final BusinessUnitItem bu : this._authorizationManager.getBusinessUnits()         ) {
            if (!AuthorizationFilter.WILD_BU_ID.equals(bu.getBuId())
                    && (segmentMultiOrgId == null || segmentMultiOrgId.equals(bu.getRootMultiOrgId()    ))) {
                legalBusinessUnits.add(bu);
            }
        }
        req.setAttribute("legalBusinessUnits", legalBusinessUnits);
        // The working unit's name is shown even when it is the wild one.
        req.setAttribute("workingBuName", this._authorizationManager.getWorkingBusinessUnitItem().getBuName());

        final ActionForward forward = mapping.findForward("segmentUpdate");
        req.setAttribute("isTenantInstall", this._multiOrgService.getIsTenantInstall()); //save result of this install
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

    /**
     * Loads an existing segment into the segmentUpdate form that newSegment also uses. It falls
     * back to the segment list when getSegment returns null for "V##", "I##" or "O##", or throws
     * OptimisticLockException.
     */
    public ActionForward editSegment(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        if (this.log.isDebugEnabled()) {
            this.log.info("entering editSegment: " + StringUtils.toString(req.getParameterMap()));
        }
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.editSegment");
        this._rulesService.checkForPrivilege("UPDTVSEG", "VariablesAction.editSegment");

        ActionForward forward;
        // The acronym is read from segmentName, not from segment.
        final String segmentAcronym = req.getParameter("segmentName"); //get from request not form
        final String segMorgId = req.getParameter("segmorgid");
        final String definer = req.getParameter("definer");
        // Same node id conversion as elsewhere; here it feeds the lookup, the unit filter and both
        // fallback lists.
        final Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));

        try {
            UserSegment segmentInfo = null;
            segmentInfo = this._rulesService.getSegment(segmentAcronym, segmentMultiOrgId, definer);
            // Null together with one of the three new-segment acronyms means no further segment
            // can be added. Any other acronym goes on to the form branch.
            if (segmentInfo == null && ("V##".equals(segmentAcronym) || "I##".equals(segmentAcronym) || "O##".equals(segmentAcronym))) {
                req.setAttribute("confirmationMessage", "variable.variablesAction.cannotAddSegment.txt");
                // The message arguments are the text of the whole counts object and the node's
                // name, whereas newSegment uses its label.
                req.setAttribute("errorMessage", new ResourceEntry("variable.variablesAction.definedMaxSegments.fmt.txt",
                        new String[] {"" + this._rulesService.getMaxSegmentCounts(definer), this._multiOrgService.getMultiOrgNode(segmentMultiOrgId).getName()}));

                // The segment list is rebuilt for the same node, so the page can be drawn again in
                // place.
                final MultiOrgNode[] tenantMultiOrgs = { this._multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
                req.setAttribute("segments", this._rulesService.getSegmentsForTenants(Arrays.asList(tenantMultiOrgs), definer));
                req.setAttribute("refreshOverview", new Boolean(true));
                forward = mapping.findForward("segmentsDetail");
            } else {
                req.setAttribute("segmentInfo", segmentInfo);
                req.setAttribute("keyFields", this._rulesService.getKeyFields());
                if (this.log.isDebugEnabled()) {
                    this.log.info("segmentInfo: " + segmentInfo);
                }

                // From here the form is filled exactly as in newSegment.
                final List availableSegmentPrefixChars = this._rulesService.getAvailableSegmentPrefixChars(segmentInfo.getSegmentPrefixChar(), segmentMultiOrgId);
                req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
                req.setAttribute("maxSegmentLength", new Integer(this._rulesService.getMaxSegmentLength(definer)));

                final List<BusinessUnitItem> legalBusinessUnits = new ArrayList<BusinessUnitItem>();
                for (final BusinessUnitItem bu : this._authorizationManager.getBusinessUnits()         ) {
                    if (!AuthorizationFilter.WILD_BU_ID.equals(bu.getBuId())
                            && (segmentMultiOrgId == null || segmentMultiOrgId.equals(bu.getRootMultiOrgId()    ))) {
                        legalBusinessUnits.add(bu);
                    }
                }
                req.setAttribute("legalBusinessUnits", legalBusinessUnits);
                req.setAttribute("workingBuName", this._authorizationManager.getWorkingBusinessUnitItem().getBuName());

                forward = mapping.findForward("segmentUpdate");
            }
        } catch (final OptimisticLockException olx) {
            // Its message key reports the segment as updated or deleted. The error text is
            // resolved now for the request locales, while confirmationMessage stays a key.
            req.setAttribute("confirmationMessage", "variable.variablesAction.cannotEditSegment.txt");
            req.setAttribute("errorMessage", new ResourceEntry("variable.variablesAction.segmentBeenUpdatedOrDeleted.txt").getValue(req.getLocales()));
            final MultiOrgNode[] tenantMultiOrgs = { this._multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
            req.setAttribute("segments", this._rulesService.getSegmentsForTenants(Arrays.asList(tenantMultiOrgs), definer));
            req.setAttribute("refreshOverview", new Boolean(true));
            forward = mapping.findForward("segmentsDetail");
        }
        req.setAttribute("isTenantInstall", this._multiOrgService.getIsTenantInstall()); //save result of this install
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

    /**
     * Read-only view of one segment. Only UPDTRULE is required, unlike editing, and no prefix or
     * business unit lists are prepared.
     */
    public ActionForward viewSegment(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        if (this.log.isDebugEnabled()) {
            this.log.info("entering viewSegment: " + StringUtils.toString(req.getParameterMap()));
        }
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.viewSegment");
        final String segmentAcronym = req.getParameter("segmentName"); //get from request not form
        final String segMorgId  = req.getParameter("segmorgid");
        final String definer    = req.getParameter("definer");
        final Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));

        UserSegment segmentInfo = null;
        // The result is used below without a null test, so the segment must exist.
        segmentInfo = this._rulesService.getSegment(segmentAcronym, segmentMultiOrgId, definer);

        req.setAttribute("segmentInfo", segmentInfo);

        if (this.log.isDebugEnabled()) {
            this.log.info("segmentInfo: " + segmentInfo);
        }

        req.setAttribute("maxSegmentLength", new Integer(this._rulesService.getMaxSegmentLength(definer)));
        req.setAttribute("isTenantInstall", this._multiOrgService.getIsTenantInstall());
        // isAccessibleBU is true only when the segment's business unit id is among the user's unit
        // ids.
        req.setAttribute("isAccessibleBU", this._authorizationManager.getBusinessUnitIds().contains(segmentInfo.getSegmentBusinessUnitId()));
        final ActionForward forward = mapping.findForward("segmentDetail");
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

    /**
     * Main variable list. It resolves the segment, loads its variables for the working unit, adds
     * display text to each one and works out whether a new segment may be created.
     */
    public ActionForward listVariables(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering listVariables: " + StringUtils.toString(req.getParameterMap()));
        }
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.listVariables");
        final BusinessUnitItem buItem = (BusinessUnitItem) this._authorizationManager.getWorkingBusinessUnitItem();

        // Any of these may be null; only segment gets a default below.
        final String definer = req.getParameter("definer");
        final String activity = req.getParameter("activity");
        String segment = req.getParameter("segment");
        final String depth = req.getParameter("depth");
        final String segMorgId  = req.getParameter("segmorgid");
        final String componentType = req.getParameter("componentType");
        final Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
        UserSegment segmentInfo = null;

        // A blank segment becomes "all", and "all" sets no segmentInfo. Definer "system" or
        // segment "RUA" uses a UserSegment built from getSegmentFromAcronym, and every other case
        // calls getSegment with node and definer.
        if (StringUtil.isEmptyIgnoreSpace(segment)) {
            segment = "all";
        } else if (!segment.equals("all")) {
            // definer must be present whenever a specific segment is requested, since equals is
            // called on it.
            if (!definer.equals("system") && !segment.equals("RUA")) {
                segmentInfo = this._rulesService.getSegment(segment, segmentMultiOrgId, definer); 
            } else {
                segmentInfo = new UserSegment(this._rulesService.getSegmentFromAcronym(segment));
            }
            req.setAttribute("segmentInfo", segmentInfo);
        }

        final boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(buItem.getBuId());
        req.setAttribute("isUsingWildBu", isUsingWildBu);
        req.setAttribute("workingBuId",   buItem.getBuId());
        req.setAttribute("workingBuName", buItem.getBuName());

        // componentType is passed only here; the other handlers pass null in its place.
        final List variables = this._rulesService.getVariables(definer, activity, segment, segmentMultiOrgId, depth, isUsingWildBu ? null : buItem, componentType);
        req.setAttribute("variables", variables);

        //add typeInfo to each variable for display on JSP
        final java.util.Iterator it = variables.iterator();
        while (it.hasNext()) {
            final ListableVariable variable = (ListableVariable) it.next(); 
            // For example, 3 testing and 1 production use give "3 Testing Rules, 1 Production
            // Rules".
            variable.setUseCounts(variable.getTestUseCount() + " Testing Rules, " + variable.getProdUseCount() + " Production Rules");

            // Three cases in order: segment id versions starting "10", then RUA segments, both
            // handled as UserVariable, and finally everything else showing its type. The casts
            // hold only if the service returns UserVariable objects for the first two cases.
            if (variable.getSegmentIdVersion().startsWith("10")) {
                final UserVariable userVar = (UserVariable) variable;
                // Integer.MAX_VALUE marks a build id with no deployment: field "_v_amt" with build
                // 42 shows "_v_amt (build 42)", and with MAX_VALUE it shows "_v_amt (not
                // deployed)".
                if (userVar.getBuildId() != Integer.MAX_VALUE) {//variable has been deployed
                    userVar.setTypeInfo(variable.getFieldName() + " (build " + userVar.getBuildId() + ')');
                } else {
                    userVar.setTypeInfo(variable.getFieldName() + " (not deployed)");
                }
            } else if (variable.getSegmentAcronym().startsWith("RUA")) {
                final UserVariable userVar = (UserVariable) variable;
                userVar.setTypeInfo(variable.getFieldName());
            } else {
                // Types starting "Character" show their length instead, so length 8 gives "8-Byte
                // Character". Other types show the type text unchanged.
                final String typeLength = variable.getVariableType().startsWith("Character") 
                        ? (variable.getFieldLength() + "-Byte Character") 
                        : variable.getVariableType();
                variable.setTypeInfo(typeLength);
            }
        }
        // Without the UNICODE_CHARACTER_CLASS flag, \P{Print} matches anything outside printable
        // ASCII. Tabs, line breaks and accented letters therefore each become one space:
        // "Amt\tlimit" becomes "Amt limit".
        final Pattern NON_PRINTABLES_PATTERN = Pattern.compile("\\P{Print}");
        final java.util.Iterator descIt = variables.iterator();
        while (descIt.hasNext()) {
            final ListableVariable variable = (ListableVariable) descIt.next(); 
            variable.setDesc(NON_PRINTABLES_PATTERN.matcher(variable.getDesc()).replaceAll(" "));
        }

        final boolean isTenantInstall = this._multiOrgService.getIsTenantInstall();
        if (this.log.isDebugEnabled()) {
            this.log.info("isTent=" + isTenantInstall + " listForBU=" + isUsingWildBu + " varcnt=" + variables.size());
        }
        // On a tenant install with the wild unit and at least one variable, the first variable's
        // multi-org label is shown. The cast requires that element to be a SystemVariable.
        if (isTenantInstall && isUsingWildBu && variables.size() > 0 ) {
            req.setAttribute("tenantMultiOrgLabel", ((SystemVariable) variables.get(0)).getSegmentMultiOrgLabel());
        }
        req.setAttribute("isTenantInstall", isTenantInstall); //save result of this install

        //for tenant install, added attribute for number of segments in use for jsp to determine when to
        //remove New Segment button.
        int numberSegmentsInUse = 0;
        // Same segment count as in saveSegment.
        if (segmentMultiOrgId != null) {
            final MultiOrgNode[] oneMorg = { this._multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
            numberSegmentsInUse = this._rulesService.getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
        }
        final MaxSegmentCounts maxUserSegmentCounts = this._rulesService.getMaxSegmentCounts(definer);
        // A present working maximum is compared with the count, so 2 in use against a limit of 3
        // leaves the flag unset.
        if (null != maxUserSegmentCounts.getWorkingMaxSegments()) {
            if (numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxSegments().intValue()) {
                req.setAttribute("noMoreSegments", 1);
            }
        } else { //If getWorkingMaxSegments() returns null, don't allow new segments
            req.setAttribute("noMoreSegments", 1);
        }

        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return mapping.findForward("variablesDetail");
    }

    /**
     * Shows one variable, or shows the variable list again when the lookup throws
     * OptimisticLockException.
     */
    public ActionForward viewVariable(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.viewVariable");
        final BusinessUnitItem buItem = (BusinessUnitItem) this._authorizationManager.getWorkingBusinessUnitItem();
        // The wild test is made up front because both branches need it.
        final boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(buItem.getBuId());

        final String definer = req.getParameter("definer");
        final String activity = req.getParameter("activity");
        final String segment = req.getParameter("segment");
        final String segMorgId  = req.getParameter("segmorgid");
        final Integer multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
        final String depth = req.getParameter("depth");
        final String variableId = req.getParameter("variableId");

        ActionForward forward;
        try {
            ListableVariable variableInfo = null;
            // Only definers other than "I" and "O" are scoped by the working unit, with null for
            // WILD_BU_ID.
            if (!"I".equals(definer) && !"O".equals(definer)) {
                variableInfo = this._rulesService.getVariable(variableId, definer, isUsingWildBu ? null : buItem);
            } else {// I and O variables aren't dependent on the business
                // unit
                variableInfo = this._rulesService.getVariable(variableId, definer, null);
            }

            req.setAttribute("variableInfo", variableInfo);
            forward = mapping.findForward("variableDetail"); 
        } catch (final OptimisticLockException olx) {
            // The fallback shows the segment from the request and its variable list, with the
            // error text resolved for the request locales.
            UserSegment segmentInfo = null;
            segmentInfo = this._rulesService.getSegment(segment, multiOrgId, definer);

            req.setAttribute("confirmationMessage", "variable.variablesAction.cannotDisplayVariable.txt");
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableBeenUpdatedOrDeleted.txt", req.getLocales()));
            req.setAttribute("isUsingWildBu", isUsingWildBu);

            final List variables = this._rulesService.getVariables(definer, activity, segment, multiOrgId, depth, isUsingWildBu ? null : buItem, null);
            req.setAttribute("variables", variables);
            req.setAttribute("segmentInfo", segmentInfo);
            forward = mapping.findForward("variablesDetail");
        }

        req.setAttribute("isTenantInstall", this._multiOrgService.getIsTenantInstall()); //save result of this install
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

    public ActionForward editVariable(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        if (this.log.isDebugEnabled()) {
            this.log.info("entering editVariable: " + StringUtils.toString(req.getParameterMap()));
        }
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.editVariable");
        // The tenant flag is read once and used both for the RUA privilege and the final
        // attribute.
        final Boolean isTenantInstall = this._multiOrgService.getIsTenantInstall();
        final BusinessUnitItem buItem = (BusinessUnitItem) this._authorizationManager.getWorkingBusinessUnitItem();
        final boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(buItem.getBuId());
        final String definer = req.getParameter("definer");
        final String activity = req.getParameter("activity");
        final String segment = req.getParameter("segment");
        final String depth = req.getParameter("depth");
        final String segMorgId  = req.getParameter("segmorgid");
        Integer multiOrgId = null;
        // For segment "RUA" the node id stays null whatever segmorgid says, and a tenant install
        // also needs UPDTRUAS. Other segments convert segmorgid as elsewhere. For example, "RUA"
        // with segmorgid "4" gives null.
        if (!"RUA".equals(segment)) { 
            multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
        } else if (isTenantInstall.booleanValue()) {
            this._rulesService.checkForPrivilege("UPDTRUAS", "VariablesAction.editVariable");
        }
        final String variableId = req.getParameter("variableId");
        ActionForward forward;
        try {
            // Here, definers "I" and "O" are not singled out as they are in viewVariable; the
            // working unit or null goes to the service.
            final ListableVariable variableInfo = this._rulesService.getVariable(variableId, definer, isUsingWildBu ? null : buItem);

            req.setAttribute("variableInfo", variableInfo);
            forward = mapping.findForward("variableUpdate");
        } catch (final OptimisticLockException olx) {
            // Same fallback as viewVariable, with the variableBeenDeleted message.
            UserSegment segmentInfo = null;
            segmentInfo = this._rulesService.getSegment(segment, multiOrgId, definer);

            req.setAttribute("confirmationMessage", "variable.variablesAction.cannotEditVariable.txt");
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableBeenDeleted.txt", req.getLocales()));
            req.setAttribute("isUsingWildBu", isUsingWildBu);

            final List variables = this._rulesService.getVariables(definer, activity, segment, multiOrgId, depth, isUsingWildBu ? null : buItem, null);
            req.setAttribute("variables", variables);
            req.setAttribute("segmentInfo", segmentInfo);
            forward = mapping.findForward("variablesDetail");

        }
        req.setAttribute("isTenantInstall", isTenantInstall); //save result of this install
        
        // Masking types, masking options and enum segment variables are set on both paths, after
        // the forward is chosen. The empty lists created first are replaced by the service
        // results.
        List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
		List<DataMasking> maskingOptions = new ArrayList<DataMasking>();		   
		dataMaskingTypes = this._dataMaskingService.getDataMaskingList();
		maskingOptions = this._dataMaskingService.getMaskingOptions();	
		req.setAttribute( "dataMaskingObjs", dataMaskingTypes );
		req.setAttribute( "maskingOptions", maskingOptions );
		req.setAttribute("enumSegmentVariables", this._rulesService.getEnumSegmentVariables());
		
       
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

    /**
     * Creates a variable through the service and opens it in the variable form. Any of the three
     * caught refusals returns to the variable list with an error.
     */
    public ActionForward addVariable(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.addVariable");
        // The new variable is requested for this segment, together with the node and definer.
        final String segment = req.getParameter("segment"); //original segment on request
        final String segMorgId  = req.getParameter("segmorgid");
        final String definer    = req.getParameter("definer");
        final String activity   = req.getParameter("activity");
        final Integer multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
        
        // The form lists are set before trying, so they are present whichever page follows.
        List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
		List<DataMasking> maskingOptions = new ArrayList<DataMasking>();		   
		dataMaskingTypes = this._dataMaskingService.getDataMaskingList();
		maskingOptions = this._dataMaskingService.getMaskingOptions();	
		req.setAttribute( "dataMaskingObjs", dataMaskingTypes );
		req.setAttribute( "maskingOptions", maskingOptions );
		req.setAttribute("enumSegmentVariables", this._rulesService.getEnumSegmentVariables());

        ActionForward forward;
        try {
            // The service result is cast to UserVariable, and its name goes into the confirmation.
            final UserVariable variableInfo = (UserVariable)this._rulesService.addVariable(segment, multiOrgId, definer);
            req.setAttribute("variableInfo", variableInfo);
            req.setAttribute("confirmationMessage", "variable.variablesAction.variableCreated.fmt.txt");
            req.setAttribute("confirmationMsgParams", variableInfo.getName());
            req.setAttribute("refreshOverview", new Boolean(true));
        } catch (final VariableTypeNotAvailableException notAvailX) {
            // Each refusal sets the same confirmation key and its own errorMessage. The no-space
            // case uses the segment from the request as its argument and passes no locales.
            req.setAttribute("confirmationMessage", "variable.variablesAction.cannotCreatedUserVariable.txt");
            req.setAttribute("errorMessage", notAvailX.getLocalizedMessage(req.getLocales()));
        } catch (final BadOperationException badOpX) {
            req.setAttribute("confirmationMessage", "variable.variablesAction.cannotCreatedUserVariable.txt");
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.cannotBeCreatedInSegment.fmt.txt", new String[] {badOpX.getSegmentAcronym()}, req.getLocales()));
        } catch (final UnlikelyUserVariableException unlikelyX) {//best guess: no space for this user variable.
            req.setAttribute("confirmationMessage", "variable.variablesAction.cannotCreatedUserVariable.txt");
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.noSspaceInSegment.fmt.txt", new String[] {segment}));
        }
        // Success never sets errorMessage, so a non-empty one marks failure. The list is then
        // rebuilt for the segment, node and unit, and only this branch needs the working unit and
        // the wild test.
        if( !StringUtil.isEmpty( (String)req.getAttribute("errorMessage") )) { //something went wrong, reset the variable list
            UserSegment segmentInfo = null;
            segmentInfo = this._rulesService.getSegment(segment, multiOrgId, definer);
            final BusinessUnitItem buItem = (BusinessUnitItem) this._authorizationManager.getWorkingBusinessUnitItem();
            final boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(buItem.getBuId());
            req.setAttribute("isUsingWildBu", isUsingWildBu);

            final List variables = this._rulesService.getVariables(definer, activity, segment, multiOrgId, req.getParameter("depth"), isUsingWildBu ? null : buItem, null);
            req.setAttribute("variables", variables);
            req.setAttribute("segmentInfo", segmentInfo);
            forward = mapping.findForward("variablesDetail");
        } else {
            // On success the form opens on the new variable.
            forward = mapping.findForward("variableUpdate");
        }
        req.setAttribute("isTenantInstall", this._multiOrgService.getIsTenantInstall()); //save result of this install
        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

    /**
     * Build a UserVariable from the variable-specific request fields and save
     * it, replicating it repCount times if requested. On success an
     * up-to-date list of variables and the current segment are set as the
     * variables and segmentInfo request attributes; otherwise the variable
     * form is redisplayed with an error message.
     */
    @CSRFProtect
    public ActionForward saveVariable(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        if (log.isDebugEnabled()) {
            log.info("entering saveVariable: " + StringUtils.toString(req.getParameterMap()));
        }
        // Only UPDTRULE is checked first; RUA segments on a tenant install also need UPDTRUAS
        // below.
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.saveVariable");

        final MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        ActionForward forward;
        final Boolean isTenantInstall = this._multiOrgService.getIsTenantInstall();
        // segmentAcronym is the segment of the variable being saved, while segment is the one
        // whose list the user came from.
        final String segmentAcronym = req.getParameter("segmentAcronym");
        final String definer = req.getParameter("definer");
        final String activity = req.getParameter("activity");
        final String segment = req.getParameter("segment"); //original segment on request
        final String depth = req.getParameter("depth");
        Integer multiOrgId = null;

        final String segMorgId = req.getParameter("segmorgid");
        // segmentMultiOrgId is always parsed, for the segment count below, while multiOrgId, used
        // for the variable and its list, stays null for RUA. "RUA" with segmorgid "4" gives 4 and
        // null.
        final Integer segmentMultiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
        // segmentAcronym must be present, since equals is called on it.
        if (!segmentAcronym.equals("RUA")) {
            multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
        } else if (isTenantInstall.booleanValue()) {
            this._rulesService.checkForPrivilege("UPDTRUAS", "VariablesAction.saveVariable");
        }
        final BusinessUnitItem buItem = (BusinessUnitItem) this._authorizationManager.getWorkingBusinessUnitItem();
        // The variable is rebuilt from form fields rather than loaded. Each numeric field goes
        // through Integer.parseInt, so a missing or non-numeric fieldLength, startingPosition,
        // variableId, variableUpNbr, testUseCount, prodUseCount or segmentId throws
        // NumberFormatException before anything is saved.
        final UserVariable variable = new UserVariable();
    
        
        variable.setFieldName(req.getParameter("fieldName"));
        variable.setFieldLength(Integer.parseInt(req.getParameter("fieldLength")));
        variable.setFieldStartingPos(Integer.parseInt(req.getParameter("startingPosition")));
        variable.setSegmentFieldId(Integer.parseInt(req.getParameter("variableId")));
        variable.setLstUpdtNbr(Integer.parseInt(req.getParameter("variableUpNbr")));
        variable.setVariableType(req.getParameter("variableType"));
        variable.setSegmentAcronym(segmentAcronym);
        variable.setSegmentPrefixChar(req.getParameter("segmentPrefixChar"));
        variable.setSegmentIdVersion(req.getParameter("segmentIdVersion"));
        Date d = new Date();
        // Timestamps are milliseconds since the epoch, as in saveSegment.
        d.setTime(Long.parseLong(req.getParameter("lstUpdtTimestamp")));
        variable.setLstUpdtTimestamp(d);
        d = new Date(Long.parseLong(req.getParameter("createTimestamp")));
        variable.setCreateTimestamp(d);
        variable.setTestUseCount(Integer.parseInt(req.getParameter("testUseCount")));
        variable.setProdUseCount(Integer.parseInt(req.getParameter("prodUseCount")));
        variable.setSegmentId(Integer.parseInt(req.getParameter("segmentId")));
        variable.setSegmentId(Integer.parseInt(req.getParameter("segmentId")));
        variable.setExposedForModeling(req.getParameter("exposedForModeling"));
        variable.setSegmentMultiOrgId(multiOrgId);
        // The business unit is always the working one, even WILD_BU_ID.
        variable.setBusinessUnitId(buItem.getBuId());
        // Getting MaskingType and DataPopValue from request from JSP
        variable.setMaskingType(req.getParameter("maskingType"));
        // The masking type and population value pass through as sent, without decoding.
        variable.setDataPopValue(req.getParameter("dataPopValue"));
                     
        // The form lists are set before saving, so the form can be drawn again with them on any
        // error.
        List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
		List<DataMasking> maskingOptions = new ArrayList<DataMasking>();		   
		dataMaskingTypes = this._dataMaskingService.getDataMaskingList();
		maskingOptions = this._dataMaskingService.getMaskingOptions();	
		req.setAttribute( "dataMaskingObjs", dataMaskingTypes );
		req.setAttribute( "maskingOptions", maskingOptions );
	
        req.setAttribute("enumSegmentVariables", this._rulesService.getEnumSegmentVariables());

        // Text fields arrive URL-encoded and are decoded as UTF-8. An absent field leaves the
        // variable's value untouched, except the initial value, which becomes null, and the
        // description, which becomes an empty string.
        try {
            String encodedValue = req.getParameter("createUser");
            if (encodedValue != null) {
                final String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
                variable.setCreateUser(decodedValue);
            }
            encodedValue = req.getParameter("lstUpdtUser");
            if (encodedValue != null) {
                final String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
                variable.setLstUpdtUser(decodedValue);
            }
            encodedValue = req.getParameter("businessName");
            if (encodedValue != null) {
                final String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
                variable.setFieldBusinessName(decodedValue);
            }
            encodedValue = req.getParameter("segmentDesc");
            if (encodedValue != null) {
                final String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
                variable.setSegmentDesc(decodedValue);
            }
            encodedValue = req.getParameter("variableInitial");
            // The initial value is first stored raw, so a missing parameter sets null. It is then
            // replaced by its decoded form: "10%2C000" becomes "10,000".
            variable.setInitialValue(encodedValue);
            if (encodedValue != null) {
                final String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
                variable.setInitialValue(decodedValue);
            }
            encodedValue = req.getParameter("variableDesc");
            if (encodedValue != null) {
                final String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
                variable.setDesc(decodedValue);
            } else {
                variable.setDesc("");
            }

        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is always available on the Java platform, so this only satisfies the checked
            // exception.
            throw new ApplicationException(e);
        }
        // repCount goes to the service as text, and the copy confirmation repeats it as sent.
        final String repCount = req.getParameter("repCount");
        // Set by the two exceptions whose message carries a name; otherwise the variable's own
        // name is used.
        String nameForMessage = null; //message formatting: needs name when printed error page
  
        try {
            // The return code picks the confirmation, as each case label states, and the message
            // arguments are joined with '|'. Length 8, type "Character", segment "V01" and name
            // "_v_x" give "8|Character|V01|_v_x", and for copies repCount "3" adds "3|" in front.
            final int updateCount = this._rulesService.saveVariable(variable, repCount, definer);

            switch (updateCount) {
            case -1: // variable updated
                req.setAttribute("confirmationMessage", "variable.variablesAction.savedVariable.fmt.txt");
                req.setAttribute("confirmationMsgParams", variable.getFieldLength() + "|" + variable.getVariableType() + '|' + variable.getSegmentAcronym() + '|' + variable.getName());
                req.setAttribute("refreshOverview", new Boolean(true));
                break;
            case -2: // variable was UNDEFINED, now defined
                req.setAttribute("confirmationMessage", "variable.variablesAction.redefinedVariable.fmt.txt");
                req.setAttribute("confirmationMsgParams", variable.getFieldLength() + "|" + variable.getVariableType() + '|' + variable.getSegmentAcronym() + '|' + variable.getName());
                break;
            // No message is set, and since errorMessage stays empty the code goes on as after a
            // success.
            case 0: // variable was not saved
                break;
            default: // variable was replicated repCount times
                req.setAttribute("confirmationMessage", "variable.variablesAction.definedCopiesOfVariable.fmt.txt");
                req.setAttribute("confirmationMsgParams", repCount + "|" + variable.getFieldLength() + "|" + variable.getVariableType() + '|' + variable.getSegmentAcronym() + '|' + variable.getName());
                break;
            }
            // The list is refreshed only after a successful call; on failure variables is not set.
            final boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(buItem.getBuId());
            req.setAttribute("isUsingWildBu", isUsingWildBu);

            final List variables = this._rulesService.getVariables(definer, activity, segment, multiOrgId, depth, isUsingWildBu ? null : buItem, null);
            req.setAttribute("variables", variables);
        } catch (final  ModelingVariableInUseException mdx) {
            // The flag reported by the exception replaces the one the user sent, so the form shows
            // it again. The message names the organization from the exception.
            variable.setExposedForModeling(mdx.getExposedForModeling());
            final String msg = new ResourceEntry("rules.appException.ruleActions.ModelingVariableInUse.fmt.txt", new String[] {mdx.getOrgName()}).getValue(req.getLocales());
            req.setAttribute("errorMessage", msg);
        } catch (final  DuplicateNameException dvx) {
            // Tokens 1 and 2 of the space-separated message, as StringUtils.scan counts them, give
            // the name and the field name.
            nameForMessage = StringUtils.scan(dvx.getMessage(), 1, " ");
            final String fieldName = StringUtils.scan(dvx.getMessage(), 2, " ");
            final String msg = dvx.getMessage();
            // The text after the first '@' is the unit name: a message ending "@Retail" gives
            // "Retail". With no '@', indexOf gives -1, plus 1 makes 0, so the name is "".
            final int atIx = msg.indexOf("@") + 1;
            final String buName = atIx > 0 ? msg.substring(atIx) : "";
            if (variable.getSegmentAcronym().startsWith("I") || variable.getSegmentAcronym().startsWith("O")) {
                req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableNameInUse.sameSegment.txt", new String[] {variable.getSegmentDesc() + " (" + variable.getSegmentAcronym() + ')'}, req.getLocales()));
            } else {
                if (StringUtil.isEmptyIgnoreSpace(buName)) {
                    req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableNameInUse.txt", req.getLocales()));
                } else {
                    req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableNameInUse.fmt.txt", new String[] {fieldName, buName}, req.getLocales()));
                }
            }
        } catch (final  VariableTypeNotAvailableException nax) {
            req.setAttribute("errorMessage", nax.getLocalizedMessage(req.getLocales()));
        } catch (final  BadOperationException bvox) {
            // The arguments are the exception's text, then the length, type and acronym it
            // carries.
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.badOperationError.fmt.txt",
                    new String[] {bvox.getLocalizedMessage(req.getLocales()), "" + bvox.getFieldLength(), bvox.getVariableType(), bvox.getSegmentAcronym()}, req.getLocales()));
        } catch (final  VariableInUseException vux) {
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableInUseError.fmt.txt",
                    new String[] {vux.getLocalizedMessage(req.getLocales())}, req.getLocales()));
        } catch (final  VariableAlreadyDeployedException dux) {
            // Definer "I" or "O" gets the client variable message; any other definer gets the user
            // variable message.
            if ("I".equals(definer) || "O".equals(definer)) {
                req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.clientVariableBeenDeployedError.txt",
                        new String[] {dux.getLocalizedMessage(req.getLocales())}, req.getLocales()));
            } else {
                req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.userVariableBeenDeployedError.txt",
                        new String[] {dux.getLocalizedMessage(req.getLocales())}, req.getLocales()));
            }
        } catch (final  BadUserVariableNameException bvx) {
            //Variable Name "_u1_apples" is invalid. Variable names must be prefixed with "_b_".
            final String goodPrefix = "RUA".equals(variable.getSegmentAcronym()) ? "_u_" : ('_' + variable.getSegmentPrefixChar() + '_');
            // The bad name comes from the raw exception message and feeds the confirmation.
            // goodPrefix is "_u_" for RUA, and otherwise the segment prefix between underscores,
            // so prefix "b" gives "_b_".
            nameForMessage = bvx.getMessage();
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableBadNameError.fmt.txt", new String[] {bvx.getLocalizedMessage(req.getLocales()), goodPrefix}, req.getLocales()));
        } catch (final  BadUserVariableNumericValueException bvx) {
            // The initial value the user sent is shown back in the message.
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableBadNumberError.fmt.txt", new String[] {variable.getInitialValue()}, req.getLocales()));
        } catch (final  UserVariableValueTooLongException vlx) {
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableValueTooLongError.fmt.txt",
                    new String[] {variable.getInitialValue(), vlx.getLocalizedMessage(req.getLocales())}, req.getLocales()));
        } catch (final  UserVariableDescTooLongException vlx) {
            // The length of the decoded description is reported, so a 300-character text gives
            // "300".
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableDescTooLongError.fmt.txt", new String[] {"" + variable.getDesc().length()}, req.getLocales()));
        } catch (final  OptimisticLockException olx) {
            // An empty exception message picks the plain text; otherwise the formatted text
            // includes its localized message.
            req.setAttribute("errorMessage", olx.getMessage().length() == 0 ? ResourceBundleUtil.getString("variable.variablesAction.variableUpdatedError.txt", req.getLocales()) : ResourceBundleUtil.getString("variable.variablesAction.variableUpdatedError.fmt.txt", new String[] {olx.getLocalizedMessage(req.getLocales())}, req.getLocales()));
        } catch (final UnlikelyUserVariableException uvx) {
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableUpdatedOrDeletedError.save.txt", req.getLocales()));
        }
        //Handle error messages, in one place
        if (!StringUtil.isEmptyIgnoreSpace((String)req.getAttribute("errorMessage"))) {
            // Any error keeps the user on the form with the rebuilt variable, so the input is not
            // lost. The name comes from the exception when one of them set it.
            nameForMessage = nameForMessage == null ? variable.getName() : nameForMessage;
            req.setAttribute("confirmationMessage", "variable.variablesAction.unableToSaveChanges.fmt.txt");
            req.setAttribute("confirmationMsgParams", nameForMessage);
            req.setAttribute("variableInfo", variable);
            // The forward is copied, as in saveSegment.
            forward = new ActionForward(mapping.findForward("variableUpdate"));
        } else {
            // On success the segment of the saved variable is loaded as segmentInfo, while the
            // variable list above was read for the original segment.
            final UserSegment segmentInfo = this._rulesService.getSegment(variable.getSegmentAcronym(), multiOrgId, definer);
            req.setAttribute("segmentInfo", segmentInfo);
            req.setAttribute("refreshOverview", new Boolean(true));
            forward = mapping.findForward("variablesDetail");
        }
        // Set on both paths.
        req.setAttribute("isTenantInstall", isTenantInstall); //save result of this install
        //for tenant install, added attribute for number of segments in use for jsp to determine when to
        //remove New Segment button.
        int numberSegmentsInUse = 0;
        // Same count rule as saveSegment, using segmentMultiOrgId, so RUA saves still count the
        // node's segments.
        if (segmentMultiOrgId != null) {
            final MultiOrgNode[] oneMorg = { this._multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
            numberSegmentsInUse = this._rulesService.getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
        }
        final MaxSegmentCounts maxUserSegmentCounts = this._rulesService.getMaxSegmentCounts(definer);
        if (numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxSegments().intValue()) {
            req.setAttribute("noMoreSegments", 1);
        }

        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return forward;
    }

    /**
     * Delete the variables identified by the idList request parameter.
     * An up-to-date list of variables and the current segment are returned
     * via the variables and segmentInfo request attributes. Corresponding JSP
     * is variablesDetail.
     */
    @CSRFProtect
    public ActionForward deleteVariables(final ActionMapping mapping, final ActionForm form, final HttpServletRequest req, final HttpServletResponse res) throws ApplicationException {
        this._rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.deleteVariables");
        final BusinessUnitItem buItem = (BusinessUnitItem) this._authorizationManager.getWorkingBusinessUnitItem();
        // Three parallel comma-separated lists, one entry per variable: ids, update numbers and
        // names.
        final String variableIds = req.getParameter("idList");
        final String variableUpNbrs = req.getParameter("nbrList");
        final String variableNames = req.getParameter("nameList");
        final String definer = req.getParameter("definer");
        final String activity = req.getParameter("activity");

        // An empty id list stops at once with an ApplicationException.
        if (StringUtil.isEmptyIgnoreSpace(variableIds)) {
            throw new ApplicationException(new ResourceEntry("variable.variablesAction.variableIdListEmpty.txt"));
        }
        // String.split drops trailing empty entries, so "11,12," yields two ids.
        final String[] ids = variableIds.split(",");
        final String[] nbrs = variableUpNbrs.split(",");
        final String[] names = variableNames.split(",");
        // The lengths must match. "11,12" with "3" and "_v_a,_v_b" gives counts 2, 1 and 2, and
        // the message also lists each array joined with "/".
        if (!((ids.length == nbrs.length) && (ids.length == names.length))) {
            throw new ApplicationException(new ResourceEntry("variable.variablesAction.unmatchNumberIds.fmt.txt",
                    new String[] {ids.length + "", nbrs.length + "", names.length + "", StringUtils.toString(ids, "/"), StringUtils.toString(nbrs, "/"), StringUtils.toString(names, "/")}));
        }

        // The failure key stays unless the service call returns normally.
        String confirmationMessage = "variable.variablesAction.noVariablesDeleted.txt";
        try {
            // All three arrays, the working unit (even WILD_BU_ID) and the definer go to the
            // service together.
            this._rulesService.deleteVariables(ids, nbrs, names, buItem, definer);
            confirmationMessage = "variable.variablesAction.variablesDeleted.fmt.txt";
            // Names are separated by ", " for the message, so "_v_a,_v_b" becomes "_v_a, _v_b".
            req.setAttribute("confirmationMsgParams", variableNames.replaceAll(",", ", "));
        } catch (final  VariableInUseException vux) {
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableUsedByRulesError.fmt.txt",
                    new String[] {vux.getLocalizedMessage(req.getLocales())}, req.getLocales()));
        } catch (final  OptimisticLockException olx) {
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableUpdatedOrDeletedError.fmt.txt",
                    new String[] {olx.getLocalizedMessage(req.getLocales())}, req.getLocales()));
        } catch (final UnlikelyUserVariableException uvx) {
            req.setAttribute("errorMessage", ResourceBundleUtil.getString("variable.variablesAction.variableUpdatedOrDeletedError.delete.txt", req.getLocales()));
        }
        // Set after the try, so both outcomes carry it.
        req.setAttribute("confirmationMessage", confirmationMessage);

        // Raised whether or not anything was deleted.
        req.setAttribute("refreshOverview", new Boolean(true));
        final String segment = req.getParameter("segment");
        final String segMorgId  = req.getParameter("segmorgid");
        final Integer multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));

        // The list is rebuilt for the segment the user was viewing, scoped as in the other
        // handlers.
        final boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(buItem.getBuId());
        req.setAttribute("isUsingWildBu", isUsingWildBu);

        final List variables = this._rulesService.getVariables(definer, activity, segment, multiOrgId, req.getParameter("depth"), isUsingWildBu ? null : buItem, null);
        req.setAttribute("variables", variables);

        // "all" gets no segmentInfo, as in listVariables.
        if (!"all".equals(segment)) {
            final UserSegment segmentInfo = this._rulesService.getSegment(segment, multiOrgId, definer);
            req.setAttribute("segmentInfo", segmentInfo);
        }

        req.setAttribute("isTenantInstall", this._multiOrgService.getIsTenantInstall()); //save result of this install

        //for tenant install, added attribute for number of segments in use for jsp to determine when to
        //remove New Segment button.
        int numberSegmentsInUse = 0;
        // segmorgid is read and parsed again here and names the same node as multiOrgId.
        if (!StringUtil.isEmptyIgnoreSpace(req.getParameter("segmorgid"))) {
            final Integer segmentMultiOrgId = Integer.parseInt(req.getParameter("segmorgid"));
            final MultiOrgNode[] oneMorg = { this._multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
            numberSegmentsInUse = this._rulesService.getSegmentsForTenants(Arrays.asList(oneMorg), definer).size();
        }
        // Same limit test as in saveSegment.
        final MaxSegmentCounts maxUserSegmentCounts = this._rulesService.getMaxSegmentCounts(definer);
        if (numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxSegments().intValue()) {
            req.setAttribute("noMoreSegments", 1);
        }

        WebUtil.setParametersAsAttributes(req, new String[] {"method"});
        return mapping.findForward("variablesDetail");
    }
    
    /**
     * Export variables into XML file. The variables identified by the idList
     * request parameter are exported.
     */
    public ActionForward exportVariables(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        // check if the user is authorized to update rules
        _rulesService.checkForPrivilege("UPDTRULE", "VariablesAction.exportVariables");
        
        // get current business unit
        BusinessUnitItem buItem = (BusinessUnitItem) _authorizationManager.getWorkingBusinessUnitItem();
        
        // get the variable ids, update numbers and names
        String variableIds = req.getParameter("idList");
        // Update numbers and names are read and checked against the ids just as in
        // deleteVariables.
        String variableUpNbrs = req.getParameter("nbrList");
        String variableNames = req.getParameter("nameList");
        
        // get definer and activity
        String definer = req.getParameter("definer");
        String activity = req.getParameter("activity");
        
        if (StringUtil.isEmptyIgnoreSpace(variableIds)){
            throw new ApplicationException(new ResourceEntry("variable.variablesAction.variableIdListEmpty.txt"));
        }
        
        // Same split and length rule as in deleteVariables.
        String[] ids = variableIds.split(",");
        String[] nbrs = variableUpNbrs.split(",");
        String[] names = variableNames.split(",");
        
        if( ids.length != nbrs.length || ids.length != names.length ) {
            throw new ApplicationException(new ResourceEntry("variable.variablesAction.unmatchNumberIds.fmt.txt",
                    new String[] {ids.length+"", nbrs.length+"", names.length+"",
                    StringUtils.toString(ids,"/"), StringUtils.toString(nbrs,"/"), StringUtils.toString(names,"/")}));
        }
        
        // This key is replaced by the error key in the catch and is not used on success.
        String confirmationMessage = "variable.variablesAction.noVariablesExported.txt";
        
        // The service returns the XML for the given ids and working unit as one string, which is
        // written to the response as UTF-8.
        try {
            // export variables to XML
        	String variableData = _rulesService.exportVariables( ids,buItem);
            
            // write variable data to HTTP response
        	res.setContentType("text/xml;charset=UTF-8");
        	// The attachment header makes a browser save the result as output.xml instead of
        	// displaying it.
        	res.setHeader("Content-disposition", "attachment;filename=output.xml");
        	PrintWriter out = res.getWriter();
        	out.write(variableData);
            
            // Returning null tells Struts the response has already been written, so no forward is
            // processed.
            return null;
        } catch(Throwable th) {
            // Catching Throwable sends any failure, including an Error, back to the variables page
            // with its text as errorMessage.
            confirmationMessage = "variable.variablesAction.exportVariablesError.txt";
            req.setAttribute("errorMessage", th.getLocalizedMessage());            
            // The message text goes to the log, and the full trace goes to standard error.
            log.error("Error exporting variables: "+th.getMessage());
            th.printStackTrace(); 
            //redisplay variable details page with error message
            req.setAttribute("confirmationMessage", confirmationMessage);
            // The rest rebuilds the variables page as deleteVariables does, except that no segment
            // limit is computed.
            req.setAttribute("refreshOverview", new Boolean(true));

            String segment = req.getParameter("segment");
            String segMorgId  = req.getParameter("segmorgid");
            Integer multiOrgId = StringUtil.isEmptyIgnoreSpace(segMorgId) ? null : Integer.valueOf(Integer.parseInt(segMorgId));
            
            final boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(buItem.getBuId());
            req.setAttribute("isUsingWildBu", isUsingWildBu);
                       
            final List variables = _rulesService.getVariables(definer, activity, segment, 
            		multiOrgId, req.getParameter("depth"), isUsingWildBu ? null : buItem, null);
            req.setAttribute("variables", variables);
            
            if (!"all".equals(segment)) {
                UserSegment segmentInfo = _rulesService.getSegment(segment,multiOrgId,definer);
                req.setAttribute("segmentInfo", segmentInfo);
            }
            
            req.setAttribute("isTenantInstall", _multiOrgService.getIsTenantInstall());
            WebUtil.setParametersAsAttributes(req, new String[] {"method"});
            return mapping.findForward("variablesDetail");
        }
    }

    /**
     * Converts a request value through the service with -1 as the fallback; saveSegment uses it
     * for segmentId and segmentUpNbr.
     */
    private int getInt(final Object obj) {
        return this._rulesService.getIntegerSafely(obj, -1);
    }

    /**
     * Returns every node of the multi-org hierarchy in one flat list, root first. No privilege is
     * checked here.
     */
    public List getTenantNodes() throws ApplicationException {
        final MultiOrgNode root = this._multiOrgService.getHierarchy();
        return  this._getNodeList(root);
    }

    /**
     * Pre-order walk: the node itself, then each child's whole subtree in child order. A root R
     * with children A (which has child A1) and B gives [R, A, A1, B]. A new list is built at each
     * level, and the recursion is as deep as the hierarchy.
     */
    private List _getNodeList(final MultiOrgNode node) {
        final List nodes = new ArrayList();
        nodes.add(node);
        for (final Iterator iter = node.getChildren().iterator(); iter.hasNext();) {
            final MultiOrgNode childNode = (MultiOrgNode) iter.next();
            nodes.addAll(this._getNodeList(childNode));
        }
        return nodes;
    }
}
