/*
 * Serves the web screens for maintaining rule variables and user segments as a Struts
 * DispatchAction, with one public handler per command. Each handler checks privileges through the
 * rules service before calling any other service, reads request parameters, calls the rules,
 * authorization and multi-org services, stores the results as request attributes and returns a
 * named forward, a redirect, or, after a successful export, null once it has written the response
 * itself. The three services are looked up once in the constructor and shared by every request.
 * Variable lists are filtered by the working business unit, with null passed instead when that
 * unit carries the wild id, and the optional segmorgid parameter is parsed into a nullable tenant
 * id. Save, add and delete handlers catch the service exceptions they expect and show a list or
 * update screen again with errorMessage and confirmationMessage set.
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
import com.ralnoro.finserv.creditfraud.rules.domain.MaxUserSegmentCounts;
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
import java.util.Map;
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

// -------------------------------------------------------------------------

/**
   <code>VariablesAction</code> is a Struts <code>DispatchAction</code>
   that provides commands for users with the rule update privilege
   to work with variable and user segment management.
   <table border="1" cellspacing="0" cellpadding="3">
     <tr><th align="left" colspan="3">WEB COMMANDS AVAILABLE</th></tr>
     <tr><th>COMMAND<th>RESOURCE<th>DESCRIPTION</th></tr>
     <tr><td><kbd>viewVariable</kbd><td><kbd>variableDetail</kbd>
       <!--
       --><td>View Encounter Screen Variable detail.</td></tr>
     <tr><td><kbd>addVariable</kbd><td><kbd>variableUpdate</kbd>
       <!--
       --><td>Add a new Encounter Screen Variable to an existing Segment.</td></tr>
     <tr><td><kbd>editVariable</kbd><td><kbd>variableUpdate</kbd>
       <!--
       --><td>Edit Encounter Screen Variable detail.</td></tr>
     <tr><td><kbd>saveVariable</kbd><td><kbd>variablesDetail</kbd>
       <!--
       --><td>Save Encounter Screen Variable detail from Add or Edit
       <!--
       --><em>Update</em>.</td></tr>
     <tr><td><kbd>deleteVariables</kbd><td><kbd>variablesDetail</kbd>
       <!--
       --><td>Delete all selected Encounter Screen Variables.</td></tr>
     <tr><td><kbd>listVariableFolders</kbd><td><kbd>variableOverview</kbd>
       <!--
       --><td>Show the top-level
       <!--
       --><em>Folders</em> for the different variable categories.</td></tr>
     <tr><td><kbd>listVariables</kbd><td><kbd>variablesDetail</kbd>
       <!--
       --><td>Show Encounter Screen Variables.
          <span style="font-size: smaller;">Request parameter
          <kbd>definer</kbd> (<code>String</code>)
          and request parameter <kbd>activity</kbd>
          (<code>String</code>) select the category or the variables to be shown.
          Request parameter <kbd>segment</kbd> (<code>String</code>)
          selects a segment for final filtering.</span></td></tr>
     <tr><td><kbd>listSegments</kbd><td><kbd>segmentsDetail</kbd>
       <!--
       --><td>Show User Segments of the selected tenant.</td></tr>
     <tr><td><kbd>newSegment</kbd><td><kbd>segmentUpdate</kbd>
       <!--
       --><td>Define a new User Segment.</td></tr>
     <tr><td><kbd>editSegment</kbd><td><kbd>segmentUpdate</kbd>
       <!--
       --><td>Edit User Segment definition.</td></tr>
     <tr><td><kbd>viewSegment</kbd><td><kbd>segmentDetail</kbd>
       <!--
       --><td>View User Segment definition.
              <span style="font-size: smaller;">Request parameter
              <kbd>segmentName</kbd> (<code>String</code>) contains the
              SEGMENT name (acronym).</span></td></tr>
     <tr><td><kbd>saveSegment</kbd><td><kbd>variablesDetail</kbd>
       <!--
       --><td>Save User Segment definition from Add or Edit operations.</td></tr>
   </table>
*/

public class VariablesAction extends DispatchAction
{
   // =====================================================================
   // --------------------------------------------------------------
   // Private Constants, Data and Resources

   private RulesService        _rulesService;
   /**
    * Source of the working business unit and of the map, list and ids of the business units the
    * user may act for; the handlers ask it afresh on every request instead of holding a unit in a
    * field.
    */
   private AuthorizationManager _authorizationManager;
   /**
    * Answers whether the install is a tenant install, which most handlers pass to the view as
    * isTenantInstall, and maps a tenant id to its node for labels, names and tenant-scoped segment
    * lookups.
    */
   private MultiOrgService _multiOrgService;

   /**
    * Named after the runtime class, so a subclass logs under its own name. The entry logs below
    * are guarded by isDebugEnabled but written with info, so they appear only when debug is
    * enabled for this logger.
    */
   private final Log    log = LogFactory.getLog( this.getClass().getName() );

   // -------------------------------------------------------------
   // Constructors

   /**
      Create <code>Action</code> class and retrieve <code>Service</code>.
   */
   public VariablesAction()
   {
      super();

      // All three services are fetched once per action instance from the application registry by
      // bean name, then shared by every request this instance handles; each cast throws
      // ClassCastException if a bean of another type is registered under that name.
      AppRegistry ar = AppRegistryFactory.getAppRegistry();

      _rulesService =  (RulesService)ar.getBean( "rulesService" );

      _authorizationManager =  (AuthorizationManager)ar.getBean( "authorizationManager" );
      
      _multiOrgService =  (MultiOrgService)ar.getBean("multiorgService" );
   }

   // =====================================================================
   // -------------------------------------------------------------
   // Handler Methods

   /**
      Show categories of Encounter Screen Variables. Display a pre-defined list.
   */
   public ActionForward listVariableFolders( ActionMapping    mapping,
                                             ActionForm       form,
                                             HttpServletRequest req,
                                             HttpServletResponse res )
                           throws ApplicationException
   {
      if    (log.isDebugEnabled())
         log.info
         (    "entering listVariableFolders: "
            + StringUtils.toString( req.getParameterMap() )                  );

      // The privilege check comes before any service call; its second argument names the calling
      // handler.
      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.listVariableFolders" );

      // The working unit is passed to the segment use lookup as is, even when it carries the wild
      // id, whereas the variable lists below pass null for the wild id.
      BusinessUnitItem businessUnit =_authorizationManager.getWorkingBusinessUnitItem();

      req.setAttribute("segmentUseInfoMap",
                        _rulesService.getSegmentUseInfo(businessUnit));
		req.setAttribute("isTenantInstall",
		                  _multiOrgService.getIsTenantInstall());
      return    mapping.findForward( "variableOverview" );
   }

   /**
      Show list of USER Segments along with various
      attributes, used for selecting a user variable to view or edit.
   */
   public ActionForward listSegments(ActionMapping mapping,
       ActionForm form,
       HttpServletRequest req,
       HttpServletResponse res)
   throws ApplicationException
   {
     if (log.isDebugEnabled())
       log.info(
           "entering listSegments: "
               + StringUtils.toString(req.getParameterMap()));

      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.listSegments" );

      // segmorgid is optional: blank or whitespace-only gives null, otherwise Integer.parseInt is
      // applied, so "12" gives 12 and a non-numeric value such as "x" throws NumberFormatException
      // out of the handler. Most handlers below repeat this parsing.
      String segMorgId = req.getParameter("segmorgid");
      Integer segmentMultiOrgId =
       StringUtil.isEmptyIgnoreSpace(segMorgId) ?
         null :
        Integer.valueOf(Integer.parseInt(segMorgId));
      // The service method for a list of tenants is reused for one tenant by wrapping the single
      // node in a one-element array and list; with a null id the node is whatever getMultiOrgNode
      // returns for null.
      MultiOrgNode[] tenantMultiOrgs = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
      req.setAttribute(
           "segments",
            _rulesService.getUserSegmentsForTenants(Arrays.asList(tenantMultiOrgs)));
		 req.setAttribute("isTenantInstall",
                  _multiOrgService.getIsTenantInstall());
      
      WebUtil.setParametersAsAttributes(req, new String[]{"method"});
      return mapping.findForward("segmentsDetail");
   }

   /**
      Save changes to USER Segment that is being edited or save a new USER
      Segment.
   */
   @CSRFProtect
   public ActionForward saveSegment(ActionMapping mapping,
                                    ActionForm form,
                                    HttpServletRequest req,
                                    HttpServletResponse res )
                           throws ApplicationException
   {
      if    (log.isDebugEnabled())
         log.info
         (    "entering saveSegment: "
            + StringUtils.toString( req.getParameterMap() )                  );

      // Saving a segment is checked against two privileges, the general rule privilege and then
      // the segment privilege; new, edit and delete check the same pair.
      _rulesService.checkForPrivilege("UPDTRULE",
                                              "VariablesAction.saveSegment");
      _rulesService.checkForPrivilege("UPDTVSEG",
          "VariablesAction.saveSegment");
      
      BusinessUnitItem workingBusinessUnit =_authorizationManager.getWorkingBusinessUnitItem();
      BusinessUnitItem segmentBusinessUnit;
      // With the wild working unit the segment's unit comes from the segmentBusinessUnitId
      // parameter, looked up in the user's business-unit map; with any other working unit that
      // parameter is ignored and the working unit is used.
      if (workingBusinessUnit.getBuId().equals(AuthorizationFilter.WILD_BU_ID)) {
          Map<Long, BusinessUnitItem> buMap = _authorizationManager.getBusinessUnitsMap();
          // new Long parses the parameter, so a missing or non-numeric value throws
          // NumberFormatException; an id that is not a key of the user's map gives null.
          segmentBusinessUnit = buMap.get(new Long(req.getParameter("segmentBusinessUnitId")));
      } else {
          segmentBusinessUnit = workingBusinessUnit;
      }

      ActionForward          forward;

      // The bundle is loaded here only to word the log entry written when the description cannot
      // be decoded.
      MessageResources msgs =     MessageResources.getMessageResources(
                                   "com.ralnoro.finserv.application-resources-creditfraud");

      // The segment is rebuilt wholly from request fields rather than loaded, so the form has to
      // send back the id, update number, timestamps and users it was built from; segmentUpNbr
      // carries the update number the save is made against.
      UserSegment segment = new UserSegment();
      String segmentId = req.getParameter("segmentId");
      // getInt gives the service -1 as the fallback for a value it cannot convert, instead of
      // parsing here and throwing.
      segment.setSegmentId(getInt(segmentId));
      segment.setLstUpdtNbr(getInt(req.getParameter("segmentUpNbr")));
      segment.setSegmentPrefixChar(req.getParameter("segmentPrefixChar"));
      segment.setSegmentKeyFieldIds(req.getParameter("segmentKeyFieldIds"));
      segment.setSegmentAcronym(req.getParameter("segment"));
      Date d = new Date();
      // Both timestamps are epoch milliseconds parsed with Long.parseLong, so lstUpdtTimestamp and
      // createTimestamp must be present and numeric or NumberFormatException leaves the handler.
      d.setTime(Long.parseLong(req.getParameter("lstUpdtTimestamp")));
      segment.setLstUpdtTimestamp((d));
      d.setTime(Long.parseLong(req.getParameter("createTimestamp")));
      segment.setCreateTimestamp((d));
      segment.setCreateUser(req.getParameter("createUser"));
      segment.setLstUpdtUser(req.getParameter("lstUpdtUser"));
      // The parsed tenant id is used three ways below: it is stored on the segment, used to read
      // the segment back after the save, and used to count the tenant's segments for the
      // noMoreSegments flag.
      String segMorgId = req.getParameter("segmorgid");
      Integer segmentMultiOrgId =
          StringUtil.isEmptyIgnoreSpace(segMorgId) ?
          null :
          Integer.valueOf(Integer.parseInt(segMorgId));
      segment.setSegmentMultiOrgId(segmentMultiOrgId);
      // The business unit id and name are taken from the unit resolved above, not from any name
      // sent in the request.
      segment.setSegmentBusinessUnitId(segmentBusinessUnit.getBuId());
      segment.setSegmentBusinessUnitName(segmentBusinessUnit.getBuName());
      try
       {String desc = req.getParameter("segmentDesc");
            // The description arrives URL-encoded and is decoded as UTF-8, so "a%20b+c" becomes "a
            // b c"; an absent parameter stores an empty description rather than null.
            if (desc!=null)
            {
            desc = URLDecoder.decode(desc, "UTF-8");
            segment.setSegmentDesc(desc);
            }
            else  
              segment.setSegmentDesc("");           
       }
      catch ( UnsupportedEncodingException ex )
      {
       // Every Java platform is required to support UTF-8, so this branch is reached only on a
       // platform that does not; the message is logged with a partial stack trace and the
       // exception rethrown under the same resource key.
       String msg =
                msgs.getMessage(
                   "variable.variablesAction.cannotDecodeSegment.txt"      );
         // A detailed ERROR message for the log
         log.error( msg + StringUtils.getPartialStackTrace( ex, 999 ) );

         throw
            new ApplicationException(
               new ResourceEntry(
                  "variable.variablesAction.cannotDecodeSegment.txt" ),
               ex
            );
      }     
      try
       {
      // Will throw an exception if cannot save - maybe segment is deleted or lockout
         segment = _rulesService.saveSegment(segment, Boolean.TRUE);
         // segment now refers to the object the service returned, and its acronym drives the
         // read-back, the segment attribute and the variable list below.
         if (log.isDebugEnabled())
            log.info("Saved " + segment);
            // Show the modified segment
         req.setAttribute("confirmationMessage",
                             "variable.variablesAction.savedSegment.txt");
          // The segment shown after the save is read back from the service by acronym and tenant
          // rather than taken from the save result.
          req.setAttribute("segmentInfo",
                              _rulesService.getUserSegment
                                 (segment.getSegmentAcronym(), segmentMultiOrgId));
          req.setAttribute("segment", segment.getSegmentAcronym());
          // refreshOverview is set as a Boolean attribute on this success path only; the failure
          // branch below leaves it unset.
          req.setAttribute("refreshOverview", new Boolean(true));

           // With the wild working unit getVariables receives null in place of the unit, the same
           // choice every variable list in this action makes; isUsingWildBu is also handed to the
           // view.
           boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(workingBusinessUnit.getBuId());
          req.setAttribute("isUsingWildBu", isUsingWildBu);
           // definer, activity and depth come straight from the request, while the segment filter
           // is the saved segment's acronym and tenant.
           List variables =
             _rulesService.getVariables(
                 req.getParameter("definer"),
                 req.getParameter("activity"),
                 segment.getSegmentAcronym(),
                 segment.getSegmentMultiOrgId(),
                 req.getParameter("depth"),
                 isUsingWildBu ? null : workingBusinessUnit);
           req.setAttribute("variables", variables);

            forward = mapping.findForward( "variablesDetail" );
        } catch (SegmentNotAvailableException sna)
        {
            // The exception's localized text is used when it has any non-blank content; otherwise
            // a partial stack trace stands in as the error text.
            String msg = sna.getLocalizedMessage(req.getLocales());
            if (StringUtil.isEmptyIgnoreSpace(msg))
               // Fall back to the stack trace
               msg = StringUtils.getPartialStackTrace(sna, 999);
            req.setAttribute("errorMessage", msg);
            // The save failed; show the segment information again
            req.setAttribute("confirmationMessage",
               "variable.variablesAction.cannotSaveUserSegment.txt");
            // On failure the view gets the segment as built from the form, so the update screen is
            // filled with what was submitted, together with the key fields, prefix characters and
            // maximum length that screen uses.
            req.setAttribute("segmentInfo",segment);
            req.setAttribute("segment", segment.getSegmentAcronym());
            req.setAttribute("keyFields", _rulesService.getKeyFields());
            List availableSegmentPrefixChars = _rulesService.getAvailableSegmentPrefixChars(segment.getSegmentPrefixChar(),segmentMultiOrgId);
            req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
            req.setAttribute("maxUserSegmentLength",
                    new Integer(_rulesService.getMaxUserSegmentLength()));
            // A new ActionForward copied from the configured segmentUpdate forward is returned
            // rather than the configured instance itself.
            forward = new ActionForward(mapping.findForward("segmentUpdate"));
        }
      req.setAttribute("isTenantInstall",
              _multiOrgService.getIsTenantInstall());
      // noMoreSegments is set when the tenant already holds at least the working maximum of
      // segments: a maximum of 5 with 5 segments sets it, 4 segments do not. Without segmorgid the
      // count stays 0. The maximum is unboxed for the comparison.
      int numberSegmentsInUse = 0;
      if (segmentMultiOrgId != null) {
         MultiOrgNode[] oneMorg = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
         numberSegmentsInUse = _rulesService.getUserSegmentsForTenants(Arrays.asList(oneMorg)).size();
      }
      MaxUserSegmentCounts maxUserSegmentCounts = _rulesService.getMaxUserSegmentCounts();
      if (numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxUserSegments()) {
          req.setAttribute("noMoreSegments",1);
      }
      WebUtil.setParametersAsAttributes(req, new String[]{"method", "segment"});

       return forward;
   }

    /**
    Delete a User Segment.
 */
    @CSRFProtect
    public ActionForward deleteSegment(ActionMapping mapping,
                                   ActionForm form,
                                   HttpServletRequest req,
                                   HttpServletResponse res )
                          throws ApplicationException
   {
       if    (log.isDebugEnabled())
         log.info
         (    "entering deleteSegment: "
            + StringUtils.toString( req.getParameterMap() )                  );

       _rulesService.checkForPrivilege("UPDTRULE",
                                       "VariablesAction.deleteSegment");
       _rulesService.checkForPrivilege("UPDTVSEG",
                "VariablesAction.deleteSegment");
       _authorizationManager.getWorkingBusinessUnitItem();
       // The id and update number go to the service as raw strings; this handler parses neither.
       String segmentId = req.getParameter("segmentId");
       String lstUpdtNbr = req.getParameter("segmentUpNbr");
       String segMorgId = req.getParameter("segmorgid");
       Integer segmentMultiOrgId =
            StringUtil.isEmptyIgnoreSpace(segMorgId) ?
            null :
            Integer.valueOf(Integer.parseInt(segMorgId));

       ActionForward forward = null;

       // Every outcome ends in a redirect to the listVariables forward, so the list is rebuilt by
       // a fresh request and everything the next page needs travels as query parameters added to
       // the redirect, not as request attributes.
       ActionRedirect redirect = new ActionRedirect(mapping.findForward("listVariables"));

       try
       {
         // On success the filter becomes "all", since the deleted segment is no longer there to
         // narrow the list.
         _rulesService.deleteSegment(segmentId,lstUpdtNbr );
         redirect.addParameter("confirmationMessage","variable.variablesAction.deletedSegment.txt");
         redirect.addParameter("segment", "all");
       }
       catch (SegmentNotAvailableException notAvailableX)
       {
         // The description is decoded only for the failure message; a missing segmentDesc leaves
         // it empty.
         String decodedValue = "";
         try
         {
           String encodedValue = req.getParameter("segmentDesc");
           if (encodedValue != null)
              decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
           throw new ApplicationException(e);
         }

         // Blank localized text falls back to a partial stack trace, as in saveSegment.
         String msg = notAvailableX.getLocalizedMessage(req.getLocales());
         if (StringUtil.isEmptyIgnoreSpace(msg))
          // Fall back to the stack trace
          msg = StringUtils.getPartialStackTrace(notAvailableX, 999);
         redirect.addParameter("errorMessage", msg);
         redirect.addParameter("confirmationMessage",
           "variable.variablesAction.cannotDeleteUserSegment.fmt.txt");
         // The message parameters are joined with "|" as description then acronym, so description
         // "Card data" and segment "X1" give "Card data|X1"; the failed segment stays selected in
         // the list.
         redirect.addParameter("confirmationMsgParams", decodedValue + "|"
              + req.getParameter("segment"));
         redirect.addParameter("segment", req.getParameter("segment"));
       }
       // The list context of definer, activity, depth and tenant is carried on both outcomes, so
       // the redirected list keeps the same selection.
       redirect.addParameter("definer", req.getParameter("definer"));
       redirect.addParameter("activity", req.getParameter("activity"));
       redirect.addParameter("depth", req.getParameter("depth"));
       redirect.addParameter("segmorgid", req.getParameter("segmorgid"));
       // Non-string values such as this flag and refreshOverview reach the redirect URL through
       // their string form.
       redirect.addParameter("isTenantInstall",
       _multiOrgService.getIsTenantInstall());
       redirect.addParameter("refreshOverview", new Boolean(true));

       forward = redirect;
       return forward;
   }

   /**
      Define a new USER Segment.
   */
   public ActionForward newSegment( ActionMapping    mapping,
                                    ActionForm       form,
                                    HttpServletRequest req,
                                    HttpServletResponse res )
                           throws ApplicationException
   {
      if    (log.isDebugEnabled())
         log.info
         (   "entering newSegment: "
            + StringUtils.toString( req.getParameterMap() )                  );

      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.newSegment" );
      _rulesService.checkForPrivilege("UPDTVSEG",
                "VariablesAction.newSegment");
      // A new segment is looked up by the 'V##' placeholder name
      String segMorgId = req.getParameter("segmorgid");
      Integer segmentMultiOrgId =
           StringUtil.isEmptyIgnoreSpace(segMorgId) ?
           null :
           Integer.valueOf(Integer.parseInt(segMorgId));
      UserSegment segmentInfo;

      try
       {
          segmentInfo = _rulesService.getUserSegment("V##",segmentMultiOrgId );
       } 

      catch (SegmentNotAvailableException sna)
      {
          // When no placeholder segment is available the user is redirected to the variable list
          // with an error naming the working maximum, the tenant's label and the counts object in
          // string form, plus the list context.
          ActionRedirect redirect = new ActionRedirect(mapping.findForward("listVariables"));
          redirect.addParameter("confirmationMessage", "variable.variablesAction.cannotAddUserSegment.txt");
          MaxUserSegmentCounts maxUserSegmentCounts = _rulesService.getMaxUserSegmentCounts();
          redirect.addParameter("errorMessage", new ResourceEntry("variable.variablesAction.definedMaxUserSegments.fmt.txt",
                                                                   new String[] {""+maxUserSegmentCounts.getWorkingMaxUserSegments(),
                                                                                 _multiOrgService.getMultiOrgNode(segmentMultiOrgId).getLabel(),
                                                                                 ""+ maxUserSegmentCounts}));
          redirect.addParameter("definer", req.getParameter("definer"));
          redirect.addParameter("activity", req.getParameter("activity"));
          redirect.addParameter("segment", req.getParameter("segment"));
          redirect.addParameter("depth", req.getParameter("depth"));
          redirect.addParameter("segmorgid", req.getParameter("segmorgid"));
          redirect.addParameter("isTenantInstall", _multiOrgService.getIsTenantInstall());
          // Returning here skips the update screen entirely.
          return redirect;
       }
      // The placeholder segment fills the update form, together with the key fields, the available
      // prefix characters and the maximum segment length.
      req.setAttribute("segmentInfo",
                       segmentInfo );
      req.setAttribute("keyFields", _rulesService.getKeyFields());

      if (log.isDebugEnabled())
         log.info("segmentInfo: " + segmentInfo);
      List availableSegmentPrefixChars = _rulesService.getAvailableSegmentPrefixChars(segmentInfo.getSegmentPrefixChar(),segmentMultiOrgId);
      req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
      req.setAttribute("maxUserSegmentLength",
                    new Integer(_rulesService.getMaxUserSegmentLength()));
      // Only non-wild business units whose root tenant id equals the segment's tenant are offered;
      // segmorgid must be given here, because equals is called on the parsed id. With tenant 4,
      // units rooted at 4 are listed, units rooted at 7 and the wild unit are not.
      List<BusinessUnitItem> legalBusinessUnits = new ArrayList<BusinessUnitItem>();
      for (BusinessUnitItem bu : _authorizationManager.getBusinessUnits()) {
          if (!AuthorizationFilter.WILD_BU_ID.equals(bu.getBuId())
              && segmentMultiOrgId.equals(bu.getRootMultiOrgId())) {
              legalBusinessUnits.add(bu);
          }
      }
      req.setAttribute("legalBusinessUnits",
                       legalBusinessUnits);
      // The working unit's name is supplied even when it is the wild unit.
      req.setAttribute("workingBuName",
                       _authorizationManager.getWorkingBusinessUnitItem().getBuName());
      ActionForward forward = mapping.findForward( "segmentUpdate" );
      req.setAttribute("isTenantInstall",
                        _multiOrgService.getIsTenantInstall());
      WebUtil.setParametersAsAttributes(req, new String[]{"method"});
      return forward;
   }

   /**
      Modify the definition of as USER Segment.
   */
   public ActionForward editSegment( ActionMapping    mapping,
                                     ActionForm       form,
                                     HttpServletRequest req,
                                     HttpServletResponse res )
                            throws ApplicationException
   {
      if    (log.isDebugEnabled())
         log.info
         (    "entering editSegment: "
            + StringUtils.toString( req.getParameterMap() )                  );

      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.editSegment" );

      _rulesService.checkForPrivilege("UPDTVSEG",
                "VariablesAction.editSegment");
      String segmentAcronym = req.getParameter("segmentName");
      UserSegment segmentInfo;
      ActionForward     forward;
      String segMorgId = req.getParameter("segmorgid");
      Integer segmentMultiOrgId =
          StringUtil.isEmptyIgnoreSpace(segMorgId) ?
          null :
          Integer.valueOf(Integer.parseInt(segMorgId));

      try
       {
         // A null result is handled below only for "V##"; any other acronym carries on with
         // whatever the lookup returned.
         segmentInfo = _rulesService.getUserSegment(segmentAcronym,segmentMultiOrgId );

         // No stub record for a new segment: the number of segments allowed is already reached
         if (segmentInfo == null && "V##".equals(segmentAcronym)) {
            req.setAttribute("confirmationMessage", "variable.variablesAction.cannotAddSegment.txt");
            // The first parameter is the counts object in string form, the second the tenant's
            // name, not its label as in newSegment.
            req.setAttribute("errorMessage",
                             new ResourceEntry("variable.variablesAction.definedMaxSegments.fmt.txt",
            		                                new String[] { _rulesService.getMaxUserSegmentCounts()+"",
            		                                		           _multiOrgService.getMultiOrgNode(segmentMultiOrgId).getName()}));
            // The early return shows the tenant's segment list with the error and sets
            // isTenantInstall and the parameter attributes itself, since the shared tail of the
            // method is skipped.
            MultiOrgNode[] tenantMultiOrgs = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
            req.setAttribute(
                 "segments",
                  _rulesService.getUserSegmentsForTenants(Arrays.asList(tenantMultiOrgs)));
            req.setAttribute("refreshOverview", new Boolean(true));
            forward = mapping.findForward( "segmentsDetail" );
            req.setAttribute("isTenantInstall",
                    _multiOrgService.getIsTenantInstall());
            WebUtil.setParametersAsAttributes(req, new String[]{"method"});
            return forward;
         }  

          req.setAttribute("segmentInfo",
                           segmentInfo );
          req.setAttribute("keyFields", _rulesService.getKeyFields());

          if (log.isDebugEnabled())
             log.info("segmentInfo: " + segmentInfo);
          List availableSegmentPrefixChars = _rulesService.getAvailableSegmentPrefixChars(segmentInfo.getSegmentPrefixChar(),segmentMultiOrgId);
          req.setAttribute("availableSegmentPrefixChars", availableSegmentPrefixChars);
          req.setAttribute("maxUserSegmentLength",
                        new Integer(_rulesService.getMaxUserSegmentLength()));
		   // Same rule as newSegment: non-wild units whose root tenant id equals the segment's
		   // tenant.
		   List<BusinessUnitItem> legalBusinessUnits = new ArrayList<BusinessUnitItem>();
         for (BusinessUnitItem bu : _authorizationManager.getBusinessUnits()) {
             if (!AuthorizationFilter.WILD_BU_ID.equals(bu.getBuId())
                 && segmentMultiOrgId.equals(bu.getRootMultiOrgId())) {
                 legalBusinessUnits.add(bu);
             }
         }
         req.setAttribute("legalBusinessUnits",
                          legalBusinessUnits);
		   req.setAttribute("workingBuName",
		                    _authorizationManager.getWorkingBusinessUnitItem().getBuName());
          forward = mapping.findForward( "segmentUpdate" );
      } 
      catch (OptimisticLockException olx)
      {
        req.setAttribute("confirmationMessage",
         "variable.variablesAction.cannotEditSegment.txt");
       req.setAttribute("errorMessage",
           new ResourceEntry("variable.variablesAction.segmentBeenUpdatedOrDeleted.txt")
              .getValue(req.getLocales()));
       MultiOrgNode[] tenantMultiOrgs = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
       req.setAttribute(
            "segments",
             _rulesService.getUserSegmentsForTenants(Arrays.asList(tenantMultiOrgs)));
       req.setAttribute("refreshOverview", new Boolean(true));
       forward = mapping.findForward( "segmentsDetail" );
     }
      req.setAttribute("isTenantInstall",
              _multiOrgService.getIsTenantInstall());
      WebUtil.setParametersAsAttributes(req, new String[]{"method"});

      return forward;
   }

   /**
      View the definition of as USER Segment.
   */
   public ActionForward viewSegment( ActionMapping    mapping,
                                     ActionForm       form,
                                     HttpServletRequest req,
                                     HttpServletResponse res )
                            throws ApplicationException
   {
      if    (log.isDebugEnabled())
         log.info
         (    "entering viewSegment: "
            + StringUtils.toString( req.getParameterMap() )                  );

      // Viewing needs only the rule privilege, not the segment privilege that new, edit, save and
      // delete also check.
      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.viewSegment" );

      String segmentAcronym = req.getParameter("segmentName");
      String segMorgId = req.getParameter("segmorgid");
      Integer segmentMultiOrgId =
          StringUtil.isEmptyIgnoreSpace(segMorgId) ?
          null :
          Integer.valueOf(Integer.parseInt(segMorgId));

      // No exception is caught here; whatever the lookup throws leaves the handler.
      UserSegment segmentInfo =  _rulesService.getUserSegment(segmentAcronym,segmentMultiOrgId );


      req.setAttribute("segmentInfo",
                       segmentInfo );

      if (log.isDebugEnabled())
         log.info("segmentInfo: " + segmentInfo);
      req.setAttribute("maxUserSegmentLength",
                    new Integer(_rulesService.getMaxUserSegmentLength()));
      req.setAttribute("isTenantInstall",
                           _multiOrgService.getIsTenantInstall());
      // isAccessibleBU is true only when the segment's business unit id is among the ids the user
      // may act for.
      req.setAttribute("isAccessibleBU",
                       _authorizationManager.getBusinessUnitIds().contains(segmentInfo.getSegmentBusinessUnitId()));
      ActionForward     forward = mapping.findForward( "segmentDetail" );

      WebUtil.setParametersAsAttributes(req, new String[]{"method"});

      return forward;
   }
   /*
   * Show list of variables of the given definer.
   */
   public ActionForward listVariables( ActionMapping  mapping,
                                       ActionForm      form,
                                       HttpServletRequest  req,
                                       HttpServletResponse res )
                          throws ApplicationException
   {
      if (log.isDebugEnabled())
         log.info("entering listVariables: " +
                  StringUtils.toString(req.getParameterMap()));

      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.listVariables" );

      BusinessUnitItem businessUnit =_authorizationManager.getWorkingBusinessUnitItem();

      String definer = req.getParameter("definer");
      String activity = req.getParameter("activity");
      String segment = req.getParameter("segment");
      String depth = req.getParameter("depth");
      String segMorgId = req.getParameter("segmorgid");
      Integer segmentMultiOrgId =
          StringUtil.isEmptyIgnoreSpace(segMorgId) ?
          null :
          Integer.valueOf(Integer.parseInt(segMorgId));

      UserSegment segmentInfo = null;

      // A blank segment means "all" and sets no segmentInfo. For a named segment, definer must be
      // given since equals is called on it: definer "system" or segment "RUA" builds a UserSegment
      // from getSegmentFromAcronym, any other pair loads the user segment for the tenant. Definer
      // "user" with segment "X1" takes the user-segment lookup.
      if (StringUtil.isEmptyIgnoreSpace(segment))
       segment = "all";
      else if (!segment.equals("all"))
      {
         if (!definer.equals("system") && !segment.equals("RUA"))
            segmentInfo = _rulesService.getUserSegment(segment,segmentMultiOrgId);
         else
            segmentInfo = new UserSegment(
               _rulesService.getSegmentFromAcronym(segment) );

         req.setAttribute("segmentInfo", segmentInfo);
       }

       boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
      req.setAttribute("isUsingWildBu", isUsingWildBu);
      // The working unit's id and name are exposed even when the unit is the wild one.
      req.setAttribute("workingBuId",businessUnit.getBuId());
      req.setAttribute("workingBuName",businessUnit.getBuName());
      List variables =
         _rulesService.getVariables(definer,
                                    activity,
                                    segment,
                                    segmentMultiOrgId,
                                    depth,
                                    isUsingWildBu ? null : businessUnit);
      req.setAttribute("variables", variables);
      // Each variable's useCounts is a display string: test count 2 and production count 5 give "2
      // Testing Rules, 5 Production Rules". typeInfo is then chosen by the kind of variable.
      for (Iterator i = variables.iterator(); i.hasNext();)
      {
         ListableVariable variable = (ListableVariable)i.next();
         variable.setUseCounts(
            variable.getTestUseCount() + " Testing Rules, " +
            variable.getProdUseCount() + " Production Rules"
         );
         // Variable is from a USER segment
         //
         if (variable.getSegmentIdVersion().startsWith("10"))
         {
            UserVariable userVar = (UserVariable) variable;
            // A build id of Integer.MAX_VALUE marks a variable with no build: field F1 with build
            // 37 shows "F1 (build 37)", with MAX_VALUE "F1 (not deployed)". Variables in this
            // branch must be UserVariable instances for the cast.
            if (userVar.getBuildId() != Integer.MAX_VALUE)
               userVar.setTypeInfo(  variable.getFieldName() +
                  " (build " + userVar.getBuildId() + ")" );
            else
               userVar.setTypeInfo(variable.getFieldName() + " (not deployed)" );
         }
         else if (variable.getSegmentAcronym().startsWith("RUA"))
         {
            UserVariable userVar = (UserVariable) variable;
            userVar.setTypeInfo(variable.getFieldName());
         }
         else
         {
            // Other variables show their type name, except Character types, which show their
            // length instead: length 8 gives "8-Byte Character".
            String typeLength =
               variable.getVariableType().startsWith("Character")
               ?        variable.getFieldLength() + "-Byte Character"
               :   variable.getVariableType();
            variable.setTypeInfo(typeLength);
         }
      }
      // Replace any non-printable (on most displays) characters
      // in the description with " " instead.
      Pattern NON_PRINTABLES_PATTERN = Pattern.compile( "\\P{Print}" );

      // \P{Print} matches any character outside Java's default printable class, which covers
      // printable US-ASCII and space only, so tabs and non-ASCII letters alike are replaced:
      // "a\tb" becomes "a b" and "café" becomes "caf ".
      for (Iterator i = variables.iterator(); i.hasNext();)
      {
         ListableVariable variable = (ListableVariable)i.next();
         variable.setDesc
         (
            NON_PRINTABLES_PATTERN.matcher
            (
               variable.getDesc()
            ).replaceAll(" ")
         );
      }
      boolean isTenantInstall =
         _multiOrgService.getIsTenantInstall();

      if (log.isDebugEnabled())
         log.info("isTent="+isTenantInstall+
            " listForBU="+isUsingWildBu +
            " varcnt=" +  variables.size()
         );

      // With a tenant install, the wild unit and at least one variable, the tenant label is read
      // from the first variable, which must be a SystemVariable for the cast; an empty list leaves
      // the label unset.
      if (isTenantInstall && isUsingWildBu && variables.size() > 0) {
         req.setAttribute("tenantMultiOrgLabel",
               ((SystemVariable)variables.get(0)).getSegmentMultiOrgLabel());
      }

      req.setAttribute("isTenantInstall", isTenantInstall);
      int numberSegmentsInUse = 0;
      // Without segmorgid the count of segments in use stays 0.
      if (segmentMultiOrgId != null) {
         MultiOrgNode[] oneMorg = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
         numberSegmentsInUse = _rulesService.getUserSegmentsForTenants(Arrays.asList(oneMorg)).size();
      }
      MaxUserSegmentCounts maxUserSegmentCounts = _rulesService.getMaxUserSegmentCounts();
      // A null working maximum sets noMoreSegments outright; otherwise a maximum of 3 with 3
      // segments in use sets it and 2 do not.
      if (maxUserSegmentCounts.getWorkingMaxUserSegments() != null) {
         if (numberSegmentsInUse >=  maxUserSegmentCounts.getWorkingMaxUserSegments()){
             req.setAttribute("noMoreSegments",1);
         }
      } else {
         req.setAttribute("noMoreSegments",1);
      }
      WebUtil.setParametersAsAttributes(req, new String[]{"method"} );
      return mapping.findForward("variablesDetail");
   }

   /**
    View a variable's definition details.
 */
    public ActionForward viewVariable(ActionMapping mapping,
                                  ActionForm form,
                                  HttpServletRequest req,
                                  HttpServletResponse res )
                         throws ApplicationException
   {
       _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.viewVariable" );
        BusinessUnitItem businessUnit =_authorizationManager.getWorkingBusinessUnitItem();
        boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
        String definer = req.getParameter("definer");
         String activity = req.getParameter("activity");
        String segment = req.getParameter("segment");
        String segMorgId = req.getParameter("segmorgid");
        Integer multiOrgId =
         StringUtil.isEmptyIgnoreSpace(segMorgId) ?
         null :
         Integer.valueOf(Integer.parseInt(segMorgId));
        String depth = req.getParameter("depth");
        String variableId = req.getParameter("variableId");

        ActionForward     forward;
          try
          {
              // The variable is read with the business-unit filter, null for the wild unit, and
              // with the definer alongside the id.
              ListableVariable variableInfo = _rulesService.
                 getVariable(variableId, definer, isUsingWildBu ? null : businessUnit);
              req.setAttribute("variableInfo", variableInfo);
              forward = mapping.findForward("variableDetail");
          } catch (OptimisticLockException olx) {
             // The segment lookup in this branch is not wrapped in a try, so an exception from it
             // leaves the handler.
             UserSegment segmentInfo =  _rulesService.getUserSegment(segment,multiOrgId );
             req.setAttribute("confirmationMessage",
                              "variable.variablesAction.cannotDisplayVariable.txt");
             req.setAttribute("errorMessage",
                              ResourceBundleUtil.getString(
                                  "variable.variablesAction.variableBeenUpdatedOrDeleted.txt",
                                  req.getLocales()));
           // Redisplay the segment details and list of variables
             req.setAttribute("isUsingWildBu", isUsingWildBu);
             List variables =
                _rulesService.getVariables(definer, activity, segment,multiOrgId, depth, isUsingWildBu ? null : businessUnit);
           req.setAttribute("variables", variables);
             req.setAttribute("segmentInfo", segmentInfo);
              forward = mapping.findForward("variablesDetail");
         }
         req.setAttribute("isTenantInstall",
                 _multiOrgService.getIsTenantInstall());
         WebUtil.setParametersAsAttributes(req, new String[]{"method"});
         return forward;
   }

   /**
      Modify a variable's definition details.
   */
   public ActionForward editVariable( ActionMapping  mapping,
                                      ActionForm      form,
                                      HttpServletRequest  req,
                                      HttpServletResponse res )
                           throws ApplicationException
   {
      if (log.isDebugEnabled())
         log.info
         ( "entering editVariable: " +
            StringUtils.toString(req.getParameterMap())                    );

      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.editVariable"   );
      // Kept as a Boolean: unboxed in the RUA check below and set as the view attribute at the
      // end.
      Boolean isTenantInstall =  _multiOrgService.getIsTenantInstall();
      BusinessUnitItem businessUnit =_authorizationManager.getWorkingBusinessUnitItem();
      boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
      String definer = req.getParameter("definer");
      String activity = req.getParameter("activity");
      String segment = req.getParameter("segment");
      String depth =  req.getParameter("depth");
      String segMorgId = req.getParameter("segmorgid");
      Integer multiOrgId = null;
       // For the RUA segment the tenant id stays null even when segmorgid is sent, and a tenant
       // install also requires the UPDTRUAS privilege; segment "RUA" with segmorgid "4" still uses
       // null. Other segments parse segmorgid as usual.
       if (! "RUA".equals(segment) ) {
          multiOrgId =
                StringUtil.isEmptyIgnoreSpace(segMorgId) ?
                null :
                Integer.valueOf(Integer.parseInt(segMorgId));
       }
       else {
          if (isTenantInstall) {
             _rulesService.checkForPrivilege("UPDTRUAS",
                   "VariablesAction.editVariable");
          }
       }
      String variableId = req.getParameter("variableId");

      ActionForward     forward;
         try
         {
            // The same read as viewVariable, but the result opens in the update screen.
            ListableVariable variableInfo = _rulesService.
               getVariable(variableId, definer,isUsingWildBu ? null : businessUnit);
            req.setAttribute("variableInfo", variableInfo);
            forward = mapping.findForward("variableUpdate");
         } 
         catch (OptimisticLockException olx) {
            // The list shown on failure uses the tenant id chosen above, so RUA lists use null.
            UserSegment segmentInfo =  _rulesService.getUserSegment(segment,multiOrgId );
            req.setAttribute("confirmationMessage",
                               "variable.variablesAction.cannotEditVariable.txt");
            req.setAttribute("errorMessage",
                            ResourceBundleUtil.getString(
                               "variable.variablesAction.variableBeenDeleted.txt",
                               req.getLocales()));
            // Redisplay the details and variable list
            req.setAttribute("isUsingWildBu", isUsingWildBu);
            List variables =
               _rulesService.getVariables(definer, activity, segment, multiOrgId, depth, isUsingWildBu ? null : businessUnit);
            req.setAttribute("variables", variables);
            req.setAttribute("segmentInfo", segmentInfo);
            forward = mapping.findForward("variablesDetail");
         }

      req.setAttribute("isTenantInstall", isTenantInstall);
      WebUtil.setParametersAsAttributes(req, new String[]{"method"});
      return forward;
   }

   /**
      Add an additional copy of a variable for use in another segment.
   */
   @CSRFProtect
   public ActionForward addVariable( ActionMapping  mapping,
                                     ActionForm      form,
                                     HttpServletRequest  req,
                                     HttpServletResponse res )
                          throws ApplicationException
   {
      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.addVariable"    );

      ActionForward       forward;

      String segment =    req.getParameter("segment");
      String segMorgId = req.getParameter("segmorgid");
      Integer multiOrgId =
          StringUtil.isEmptyIgnoreSpace(segMorgId) ?
          null :
          Integer.valueOf(Integer.parseInt(segMorgId));

       try
       {
         // The service creates the variable in the requested segment and tenant; the result is
         // cast to UserVariable and its name fills the confirmation message.
         UserVariable variableInfo = (UserVariable)_rulesService.addVariable(segment,multiOrgId );
         req.setAttribute("variableInfo", variableInfo);
         req.setAttribute("confirmationMessage",
                        "variable.variablesAction.variableCreated.fmt.txt");
        req.setAttribute("confirmationMsgParams",
                            variableInfo.getName() );
        req.setAttribute("refreshOverview", new Boolean(true));
      }
      catch (VariableTypeNotAvailableException notAvailX)
      {
         // Each expected failure sets errorMessage under the same confirmation key; the outcome is
         // decided below only by whether errorMessage was set.
         req.setAttribute("confirmationMessage",
            "variable.variablesAction.cannotCreatedUserVariable.txt");
         req.setAttribute("errorMessage",
            notAvailX.getLocalizedMessage(req.getLocales()));
      }
      catch (BadOperationException badOpX)
      {
         req.setAttribute("confirmationMessage",
            "variable.variablesAction.cannotCreatedUserVariable.txt");
         // BadOperationException carries the acronym of the segment the variable cannot be created
         // in, which fills the message.
         req.setAttribute("errorMessage",
               ResourceBundleUtil.getString(
                  "variable.variablesAction.cannotBeCreatedInSegment.fmt.txt",
                  new String[] { badOpX.getSegmentAcronym() },
                  req.getLocales()));
      }
      catch (UnlikelyUserVariableException unlikelyX)
      {
         req.setAttribute("confirmationMessage",
            "variable.variablesAction.cannotCreatedUserVariable.txt");
         // This message is formatted with the requested segment acronym and no locales argument.
         req.setAttribute("errorMessage",
               ResourceBundleUtil.getString(
                  "variable.variablesAction.noSspaceInSegment.fmt.txt",
                  new String[] { segment }));
      }

      // An empty errorMessage means the add succeeded, and the new variable opens in the update
      // screen.
      if    ( StringUtil.isEmpty((String)req.getAttribute("errorMessage")) )
         forward = mapping.findForward("variableUpdate");

      else
      {
         // The add failed; show the segment and variables again
         UserSegment segmentInfo =  _rulesService.getUserSegment(segment,multiOrgId );
         // The business unit is read only on the failure path, since only that path builds a
         // variable list.
         BusinessUnitItem businessUnit =_authorizationManager.getWorkingBusinessUnitItem();
         boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
         req.setAttribute("isUsingWildBu", isUsingWildBu);
         List variables =
         _rulesService.getVariables(req.getParameter("definer"),
            req.getParameter("activity"),
            segment, multiOrgId, req.getParameter("depth"), isUsingWildBu ? null : businessUnit);
         req.setAttribute("variables", variables);
         req.setAttribute("segmentInfo", segmentInfo);
         forward = mapping.findForward("variablesDetail");
      }
      req.setAttribute("isTenantInstall",
              _multiOrgService.getIsTenantInstall());
      WebUtil.setParametersAsAttributes(req, new String[]{"method"});

      return forward;
   }

   /**
      Save changes to an Encounter Screen Variable, or a new version of it.
   */
   @CSRFProtect
   public ActionForward saveVariable( ActionMapping     mapping,
                                      ActionForm        form,
                                      HttpServletRequest    req,
                                      HttpServletResponse   res )
                           throws ApplicationException
    {
      if     (log.isDebugEnabled())
         log.info
         (    "entering saveVariable: "
            + StringUtils.toString(req.getParameterMap())                  );

      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.saveVariable" );
      MessageResources.getMessageResources(
                                   "com.ralnoro.finserv.application-resources-creditfraud");
      // Unboxed for the RUA privilege check and set as the view attribute at the end.
      Boolean isTenantInstall =   _multiOrgService.getIsTenantInstall();

      // segmentAcronym is required: equals is called on it below, so a missing parameter throws
      // NullPointerException.
      String segmentAcronym = req.getParameter("segmentAcronym");
      Integer multiOrgId = null;
      String segMorgId = req.getParameter("segmorgid");
      // Two tenant ids are kept: segmentMultiOrgId is always parsed and used only for the
      // noMoreSegments count, while multiOrgId stays null for RUA and is used for the variable,
      // the list and the segment read-back. Acronym "RUA" with segmorgid "4" gives 4 and null.
      Integer segmentMultiOrgId =
          StringUtil.isEmptyIgnoreSpace(segMorgId) ?
          null :
          Integer.valueOf(Integer.parseInt(segMorgId));
 
      if ( ! segmentAcronym.equals("RUA")) {
         multiOrgId =
              StringUtil.isEmptyIgnoreSpace(segMorgId) ?
              null :
              Integer.valueOf(Integer.parseInt(segMorgId));
      }
      else {
         // RUA saves on a tenant install also need UPDTRUAS, as in editVariable.
         if (isTenantInstall) {
            _rulesService.checkForPrivilege("UPDTRUAS",
                  "VariablesAction.saveVariable");
         }
      }

       BusinessUnitItem businessUnit =_authorizationManager.getWorkingBusinessUnitItem();
      // The variable is rebuilt entirely from form fields; fieldLength, startingPosition,
      // variableId, variableUpNbr, testUseCount, prodUseCount and segmentId go through
      // Integer.parseInt, so each must be present and numeric or NumberFormatException leaves the
      // handler.
      UserVariable variable = new UserVariable();
       {
          variable.setFieldName(
         req.getParameter("fieldName") );

          variable.setFieldLength(
            Integer.parseInt(req.getParameter("fieldLength")));

          variable.setFieldStartingPos(
            Integer.parseInt(req.getParameter("startingPosition")));

         variable.setSegmentFieldId(Integer.parseInt(req.getParameter("variableId")));
         variable.setLstUpdtNbr(Integer.parseInt(req.getParameter("variableUpNbr")));
         variable.setVariableType(req.getParameter("variableType"));
         variable.setSegmentAcronym(segmentAcronym);
         variable.setSegmentPrefixChar(req.getParameter("segmentPrefixChar"));
         variable.setSegmentIdVersion(req.getParameter("segmentIdVersion"));
         Date d = new Date();
         // Timestamps are epoch milliseconds, as in saveSegment.
         d.setTime(Long.parseLong(req.getParameter("lstUpdtTimestamp")));
         variable.setLstUpdtTimestamp(d);
         d.setTime(Long.parseLong(req.getParameter("createTimestamp")));
         variable.setCreateTimestamp(d);
         variable.setTestUseCount(Integer.parseInt(req.getParameter("testUseCount")));
         variable.setProdUseCount(Integer.parseInt(req.getParameter("prodUseCount")));
         variable.setSegmentId(Integer.parseInt(req.getParameter("segmentId")));
         variable.setSegmentId(Integer.parseInt(req.getParameter("segmentId")));
         variable.setExposedForModeling(
               req.getParameter("exposedForModeling"));
         variable.setSegmentMultiOrgId(multiOrgId);
         // The working unit's id is stored on the variable, the wild id included.
         variable.setBusinessUnitId(businessUnit.getBuId());
      try
       {
         // The text fields arrive URL-encoded and are decoded as UTF-8; a missing one is left
         // unset, except the description, which becomes empty.
         String encodedValue = req.getParameter("createUser");
         if (encodedValue != null)
         {
         String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
              variable.setCreateUser(decodedValue);
         }
         encodedValue = req.getParameter("lstUpdtUser");
         if (encodedValue != null)
         {
            String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
            variable.setLstUpdtUser(decodedValue);
         }
         encodedValue = req.getParameter("businessName");
         if (encodedValue != null)
         {
            String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
            variable.setFieldBusinessName(decodedValue);
         }
         encodedValue = req.getParameter("segmentDesc");
         if (encodedValue != null)
         {
            String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
            variable.setSegmentDesc(decodedValue);
         }
         encodedValue = req.getParameter("variableInitial");
         // The raw value is stored first so a missing parameter leaves the initial value null; a
         // present one is then replaced by its decoded form, so "10%25" becomes "10%".
         variable.setInitialValue(encodedValue);
         if (encodedValue != null)
         {
            String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
            variable.setInitialValue(decodedValue);
         }
         encodedValue = req.getParameter("variableDesc");
         if (encodedValue != null)
         {
             String decodedValue = URLDecoder.decode(encodedValue, "UTF-8");
             variable.setDesc(decodedValue);
         }
         else
             variable.setDesc("");
       
       }
      catch ( UnsupportedEncodingException ex )
      {
            // Every Java platform is required to support UTF-8, so this branch is reached only
            // where it is not supported.
            throw new ApplicationException(ex);
      }  
      }

      // repCount is passed to the service as the raw string and echoed unchanged in the copies
      // message.
      String repCount = req.getParameter("repCount");
      String nameForMessage = null;

      try
      {
         // The returned count selects the message: -2 and -1 pick the redefined and saved
         // messages, 0 sets none, any other value the copies message. A result of 3 with repCount
         // "3", length 8, type T, segment X1 and name N gives "3|8|T|X1|N".
         int updateCount = _rulesService.saveVariable
         (variable, repCount);

         switch (updateCount)
         {
            case -2 :
               req.setAttribute("confirmationMessage",
                    "variable.variablesAction.redefinedVariable.fmt.txt");
               // Parameters are joined with "|" in the order length, type, acronym, name.
               req.setAttribute("confirmationMsgParams",
                                   variable.getFieldLength() + "|"
                                 + variable.getVariableType()  + "|"
                                 + variable.getSegmentAcronym()   + "|"
                                 + variable.getName()                      );
               break;
            case -1 :
               req.setAttribute("confirmationMessage",
                    "variable.variablesAction.savedVariable.fmt.txt");
               req.setAttribute("confirmationMsgParams",
                                   variable.getFieldLength() + "|"
                                 + variable.getVariableType()  + "|"
                                 + variable.getSegmentAcronym()   + "|"
                                 + variable.getName()                      );
               // Only the -1 case sets refreshOverview here; the success branch after the catches
               // sets it for every outcome without an error.
               req.setAttribute("refreshOverview", new Boolean(true));
               break;
            case 0  :
               break;
            default :
               req.setAttribute("confirmationMessage",
                     "variable.variablesAction.definedCopiesOfVariable.fmt.txt");
               req.setAttribute("confirmationMsgParams",
                                   repCount                          + "|"
                                 + variable.getFieldLength()         + "|"
                                 + variable.getVariableType()        + "|"
                                 + variable.getSegmentAcronym()      + "|"
                                 + variable.getName()                            );
         }
         // The list is rebuilt only when the save returns normally; with the wild unit the filter
         // is null.
         boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
         req.setAttribute("isUsingWildBu", isUsingWildBu);
         List variables =
         _rulesService.getVariables(req.getParameter("definer"),
            req.getParameter("activity"),
            req.getParameter("segment"), multiOrgId,   req.getParameter("depth"), isUsingWildBu ? null : businessUnit);
         req.setAttribute("variables", variables);
      }
      catch (ModelingVariableInUseException mdx)
      {
         // The exposedForModeling value carried by the exception is copied back into the variable,
         // so the update screen shows that value rather than the submitted one.
         variable.setExposedForModeling(mdx.getExposedForModeling());
         String msg = new ResourceEntry(
          "rules.appException.ruleActions.ModelingVariableInUse.fmt.txt",
            new String[]
              { mdx.getOrgName() })
            .getValue(req.getLocales());
         req.setAttribute("errorMessage", msg);
      }
      catch (DuplicateNameException dvx)
      {
         // The exception text is split on spaces; scan positions 1 and 2 give the name for the
         // failure message and the field name. The business unit name is whatever follows the
         // first "@": text ending "@East" gives "East", while with no "@" indexOf gives -1, atIx 0
         // and buName is empty, so the unformatted message is used.
         nameForMessage = StringUtils.scan
            (dvx.getMessage(), 1, " ");

         String fieldName = StringUtils.scan
            (dvx.getMessage(), 2, " ");

         String msg = dvx.getMessage();
         int atIx = msg.indexOf("@") + 1;
         String buName = atIx > 0 ? msg.substring(atIx) : "";

         if (StringUtil.isEmptyIgnoreSpace(buName)) {
            // message carries no business unit name
            req.setAttribute("errorMessage",
                             ResourceBundleUtil.getString("variable.variablesAction.variableNameInUse.txt", req.getLocales()));
         }
         else {
            req.setAttribute("errorMessage",
                             ResourceBundleUtil.getString("variable.variablesAction.variableNameInUse.fmt.txt",
                                                          new String[] {fieldName, buName },req.getLocales()));
         }
      }
      catch (VariableTypeNotAvailableException nax)
      {
         req.setAttribute("errorMessage", nax.getLocalizedMessage(req.getLocales()));
      }
      catch (BadOperationException bvox)
      {
         // The message combines the exception's localized text with the length, type and acronym
         // it carries.
         req.setAttribute("errorMessage",
            ResourceBundleUtil.getString(
               "variable.variablesAction.badOperationError.fmt.txt",
                new String[] { bvox.getLocalizedMessage(req.getLocales()),
                            "" + bvox.getFieldLength(),
                            bvox.getVariableType(),
                             bvox.getSegmentAcronym() },
                req.getLocales()));
      }
      catch (VariableInUseException vux)
      {
         req.setAttribute("errorMessage",
             ResourceBundleUtil.getString(
                "variable.variablesAction.variableInUseError.fmt.txt",
                new String[] { vux.getLocalizedMessage(req.getLocales())},
                req.getLocales()));
      }
      catch (VariableAlreadyDeployedException dux)
      {
         req.setAttribute("errorMessage",
            ResourceBundleUtil.getString(
               "variable.variablesAction.variableBeenDeployedError.txt",
               req.getLocales()));
      }
      catch (BadUserVariableNameException bvx)
      {
         // The expected name prefix is "_u_" for RUA, otherwise the segment prefix char between
         // underscores, so K gives "_K_"; the exception text becomes the name reported in the
         // failure message.
         String goodPrefix = "RUA".equals(variable.getSegmentAcronym())
                             ? "_u_"
                             : "_" + variable.getSegmentPrefixChar() + "_";
         nameForMessage = bvx.getMessage();
         req.setAttribute("errorMessage",
            ResourceBundleUtil.getString(
               "variable.variablesAction.variableBadNameError.fmt.txt",
                new String[] { bvx.getLocalizedMessage(req.getLocales()),
                               goodPrefix },
                req.getLocales())
               );
      }
      catch (BadUserVariableNumericValueException bvx)
      {
         // The message quotes the submitted initial value after decoding.
         req.setAttribute("errorMessage",
            ResourceBundleUtil.getString(
               "variable.variablesAction.variableBadNumberError.fmt.txt",
                new String[] { variable.getInitialValue() },
                req.getLocales())
               );
      }
      catch (UserVariableValueTooLongException vlx)
      {
         req.setAttribute("errorMessage",
            ResourceBundleUtil.getString(
               "variable.variablesAction.variableValueTooLongError.fmt.txt",
               new String[] { variable.getInitialValue(),
                              vlx.getLocalizedMessage(req.getLocales()) },
               req.getLocales()));
      }
      catch (UserVariableDescTooLongException vlx)
      {
         // Only the description's length, as a string, fills the message.
         req.setAttribute("errorMessage",
            ResourceBundleUtil.getString(
               "variable.variablesAction.variableDescTooLongError.fmt.txt",
               new String[] { (variable.getDesc().length())+""},
               req.getLocales()));
      }
      catch (OptimisticLockException olx)
      {
         // An empty exception message selects the plain text; any other is wrapped in the
         // formatted one with the exception's localized text.
         req.setAttribute ( "errorMessage",
                            olx.getMessage().length() == 0
                            // The default is our native message.
                            ?  ResourceBundleUtil.getString(
                                  "variable.variablesAction.variableUpdatedError.txt",
                                  req.getLocales())
                            :  ResourceBundleUtil.getString(
                                  "variable.variablesAction.variableUpdatedError.fmt.txt",
                                  new String[] { olx.getLocalizedMessage(req.getLocales())},
                                  req.getLocales()));
      }
      catch (UnlikelyUserVariableException uvx)
      {
         req.setAttribute("errorMessage",
            ResourceBundleUtil.getString(
               "variable.variablesAction.variableUpdatedOrDeletedError.save.txt",
                req.getLocales()));
      }

      ActionForward forward;

      // Any non-blank errorMessage sends the user back to the update screen with the variable as
      // submitted; the name in the message is the one taken from a name exception, or else the
      // variable's own name.
      if (!StringUtil.isEmptyIgnoreSpace((String)req.getAttribute("errorMessage")) )
      {
         nameForMessage = nameForMessage == null ? variable.getName()
                                                 : nameForMessage;
         req.setAttribute("confirmationMessage",
                         "variable.variablesAction.unableToSaveChanges.fmt.txt");
         req.setAttribute("confirmationMsgParams",
                             nameForMessage);
         req.setAttribute("variableInfo",
                             variable);
         forward = new ActionForward(mapping.findForward("variableUpdate"));
      }
      else
      {
         // Refresh the segment to reflect changes in variable counts
         UserSegment segmentInfo =  _rulesService.getUserSegment(variable.getSegmentAcronym(),multiOrgId );
         req.setAttribute("segmentInfo", segmentInfo);
         req.setAttribute("refreshOverview", new Boolean(true));
         forward =                    mapping.findForward("variablesDetail");
      }
      req.setAttribute("isTenantInstall", isTenantInstall);
      // The count uses segmentMultiOrgId, which is parsed even for RUA, so the flag follows the
      // tenant that was sent.
      int numberSegmentsInUse = 0;
      if (segmentMultiOrgId != null) {
      MultiOrgNode[] oneMorg = { _multiOrgService.getMultiOrgNode(segmentMultiOrgId)};
      numberSegmentsInUse = _rulesService.getUserSegmentsForTenants(Arrays.asList(oneMorg)).size();
      }
      MaxUserSegmentCounts maxUserSegmentCounts = _rulesService.getMaxUserSegmentCounts();

      // The working maximum is unboxed for the comparison, as in saveSegment.
      if (numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxUserSegments()){
          req.setAttribute("noMoreSegments",1);
      }
      WebUtil.setParametersAsAttributes(req, new String[]{"method"});

      return forward;
   }

   /**
      Delete the several variables indicated in request
      parameters. The IDs, update numbers and names of the variables
      are passed as comma-delimited request parameters, split into
      arrays and handed directly to the <em>Service</em>.       <br/>
      <br/><em>Request parameters:</em>                         <ul>
      <li><kbd>idList</kbd> =
           List of IDs of variables to be deleted, comma-delimited.</li>
      <li><kbd>nbrList</kbd> =
           List of update numbers of variables to be deleted, comma-delimited.</li>
      <li><kbd>nameList</kbd> =
           List of names of variables to be deleted, comma-delimited.</li>
    </ul>
      @see RulesService#deleteVariables
   */
   @CSRFProtect
   public ActionForward deleteVariables( ActionMapping   mapping,
                                         ActionForm       form,
                                         HttpServletRequest   req,
                                         HttpServletResponse  res )
                          throws ApplicationException
    {
      _rulesService.checkForPrivilege( "UPDTRULE",
                                       "VariablesAction.deleteVariables");
      BusinessUnitItem businessUnit =_authorizationManager.getWorkingBusinessUnitItem();
      // The three lists are treated as parallel: they are checked for equal length and handed
      // together to the service.
      String variableIds =        req.getParameter("idList");
      String variableUpNbrs =     req.getParameter("nbrList");
      String variableNames =      req.getParameter("nameList");

      // No idList = nothing to delete
      if (StringUtil.isEmptyIgnoreSpace(variableIds))
         throw new ApplicationException(
            new ResourceEntry(
               "variable.variablesAction.variableIdListEmpty.txt"));

      // nbrList and nameList must be present, as split is called on them. String.split drops
      // trailing empty strings, so "11,12," gives two ids, while "11,,12" gives three with an
      // empty middle one.
      String  ids[] = variableIds.split(",");
      String nbrs[] = variableUpNbrs.split(",");
      String names[] = variableNames.split(",");

      // Unequal counts stop the delete with all three counts and the slash-joined lists: ids
      // "11,12", nbrs "3" and names "A,B" give 2, 1, 2, "11/12", "3", "A/B".
      if (ids.length != nbrs.length || ids.length != names.length)
         throw new ApplicationException(
            new ResourceEntry(
               "variable.variablesAction.unmatchNumberIds.fmt.txt",
               new String[]
                  {
                     "" + ids.length,
                     "" + nbrs.length,
                     "" + names.length,
                     StringUtils.toString(ids,   "/"),
                     StringUtils.toString(nbrs,  "/"),
                     StringUtils.toString(names, "/")                }));
       // Stays the no-variables-deleted key unless the service call returns normally.
       String confirmationMessage = "variable.variablesAction.noVariablesDeleted.txt";
       try
       {
         _rulesService.deleteVariables(ids, nbrs, names, businessUnit);

         confirmationMessage
             = "variable.variablesAction.variablesDeleted.fmt.txt";
         // Names are shown with a space after each comma, so "A,B" becomes "A, B".
         req.setAttribute("confirmationMsgParams", variableNames.replaceAll(",", ", "));
      }
      catch (VariableInUseException vux)
      {
         // Each expected failure only sets errorMessage; the list is still rebuilt below.
         req.setAttribute("errorMessage",
             ResourceBundleUtil.getString(
                "variable.variablesAction.variableUsedByRulesError.fmt.txt",
                new String[] { vux.getLocalizedMessage(req.getLocales()) },
                req.getLocales()));
      }
      catch (OptimisticLockException olx)
      {
         req.setAttribute("errorMessage",
            ResourceBundleUtil.getString(
               "variable.variablesAction.variableUpdatedOrDeletedError.fmt.txt",
                new String[] { olx.getLocalizedMessage(req.getLocales())},
                req.getLocales()));
      }
      catch (UnlikelyUserVariableException uvx)
      {
         req.setAttribute("errorMessage",
            ResourceBundleUtil.getString(
               "variable.variablesAction.variableUpdatedOrDeletedError.delete.txt",
                req.getLocales()));
      }
      // Show the list of variables
      req.setAttribute("confirmationMessage", confirmationMessage);
      // Set whether or not the delete succeeded.
      req.setAttribute("refreshOverview", new Boolean(true));

      String segment =    req.getParameter("segment");
      String segMorgId = req.getParameter("segmorgid");
      Integer multiOrgId =
          StringUtil.isEmptyIgnoreSpace(segMorgId) ?
          null :
          Integer.valueOf(Integer.parseInt(segMorgId));
      boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
      req.setAttribute("isUsingWildBu", isUsingWildBu);
      List variables =
         _rulesService.getVariables(req.getParameter("definer"),
                                    req.getParameter("activity"),
                                    segment, multiOrgId, req.getParameter("depth"), isUsingWildBu ? null : businessUnit);
      req.setAttribute("variables", variables);

      // Revise the "last use" information on the segments
      UserSegment segmentInfo;
      // segmentInfo is refreshed unless the list covers all segments; a missing segment parameter
      // is not "all", so it is looked up as given.
      if (! "all".equals(segment))
       {
         segmentInfo =  _rulesService.getUserSegment(segment,multiOrgId );
         req.setAttribute("segmentInfo", segmentInfo);
      }
      req.setAttribute("isTenantInstall",
              _multiOrgService.getIsTenantInstall());
      int numberSegmentsInUse = 0;
      // Here the count is for multiOrgId, the only tenant id this handler parses.
      if (multiOrgId != null) {
         MultiOrgNode[] oneMorg = { _multiOrgService.getMultiOrgNode(multiOrgId)};
         numberSegmentsInUse = _rulesService.getUserSegmentsForTenants(Arrays.asList(oneMorg)).size();
      }
      
      MaxUserSegmentCounts maxUserSegmentCounts = _rulesService.getMaxUserSegmentCounts();
      if (numberSegmentsInUse >= maxUserSegmentCounts.getWorkingMaxUserSegments()){
          req.setAttribute("noMoreSegments",1);
      }
      WebUtil.setParametersAsAttributes(req, new String[]{"method"});
      return mapping.findForward("variablesDetail");
   }

    /**
     * Writes the selected variables as an XML attachment; it checks the same parallel lists as
     * deleteVariables but hands only the ids and the working unit to the service. On success the
     * response is complete and null is returned; on any failure the variable list is shown again
     * with an error.
     */
    public ActionForward exportVariables( ActionMapping   mapping,
       ActionForm       form,
       HttpServletRequest   req,
       HttpServletResponse  res )
      throws ApplicationException
   {
        _rulesService.checkForPrivilege( "UPDTRULE", "VariablesAction.exportVariables");
        BusinessUnitItem businessUnit =_authorizationManager.getWorkingBusinessUnitItem();
        String variableIds =        req.getParameter("idList");
        String variableUpNbrs =     req.getParameter("nbrList");
        String variableNames =      req.getParameter("nameList");

        // No idList = nothing to export
        if (StringUtil.isEmptyIgnoreSpace(variableIds))
            throw new ApplicationException(
              new ResourceEntry(
                  "variable.variablesAction.variableIdListEmpty.txt"));

         String  ids[] = variableIds.split(",");
         String nbrs[] = variableUpNbrs.split(",");
         String names[] = variableNames.split(",");

         if (ids.length != nbrs.length || ids.length != names.length)
            throw new ApplicationException(
                new ResourceEntry(
                     "variable.variablesAction.unmatchNumberIds.fmt.txt",
                     new String[]
                     {
                      "" + ids.length,
                      "" + nbrs.length,
                      "" + names.length,
                      StringUtils.toString(ids,   "/"),
                      StringUtils.toString(nbrs,  "/"),
                      StringUtils.toString(names, "/")
                     }));

         String confirmationMessage = "variable.variablesAction.noVariablesExported.txt";
         try
         {
            // The XML is built as a whole String before any header is set, so a failure while
            // building it leaves the response free for the list page.
            String variableData = _rulesService.exportVariables(ids, businessUnit);
            // The content type and disposition headers mark the body as a UTF-8 XML download named
            // output.xml.
            res.setContentType("text/xml;charset=UTF-8");
            res.setHeader("Content-disposition","attachment;filename=output.xml");
            PrintWriter out = res.getWriter();
            out.write(variableData);

            // Returning null tells Struts the response has been written, so no forward is
            // processed.
            return null;
         }
         catch (Throwable th)
         {
             // Any Throwable, errors included, is caught: the message key changes to the export
             // error, the throwable's localized message becomes errorMessage, and it is logged and
             // printed to standard error.
             confirmationMessage = "variable.variablesAction.exportVariablesError.txt";
             req.setAttribute("errorMessage", th.getLocalizedMessage());
             log.error("Error exporting variables: "+th.getMessage());
             th.printStackTrace();

         }

        // Show the list of variables
         req.setAttribute("confirmationMessage", confirmationMessage);
         // From here the handler follows the tail of deleteVariables, without the noMoreSegments
         // count.
         req.setAttribute("refreshOverview", new Boolean(true));

         String segment =    req.getParameter("segment");
         String segMorgId = req.getParameter("segmorgid");
         Integer multiOrgId =
          StringUtil.isEmptyIgnoreSpace(segMorgId) ?
          null :
          Integer.valueOf(Integer.parseInt(segMorgId));
         boolean isUsingWildBu = AuthorizationFilter.WILD_BU_ID.equals(businessUnit.getBuId());
          req.setAttribute("isUsingWildBu", isUsingWildBu);
          List variables =
          _rulesService.getVariables(req.getParameter("definer"),
             req.getParameter("activity"),
             segment, multiOrgId, req.getParameter("depth"), isUsingWildBu ? null : businessUnit);
          req.setAttribute("variables", variables);

         // Revise the "last use" information on the segments
         UserSegment segmentInfo;
         if (! "all".equals(segment))
          {
            segmentInfo =  _rulesService.getUserSegment(segment,multiOrgId );
            req.setAttribute("segmentInfo", segmentInfo);
         }
         req.setAttribute("isTenantInstall",
              _multiOrgService.getIsTenantInstall());
         WebUtil.setParametersAsAttributes(req, new String[]{"method"});
         return mapping.findForward("variablesDetail");
   }

   // -------------------------------------------------------------
   // Support Methods

   /** Convert a value to an integer by <em>Service</em> layer
       handling, not directly; -1 when it cannot be converted.
    */
   private int getInt(Object obj)
   {
      // Which values count as convertible is decided by getIntegerSafely; this method only fixes
      // -1 as the fallback.
      return _rulesService.getIntegerSafely(obj,-1);
   }
}
