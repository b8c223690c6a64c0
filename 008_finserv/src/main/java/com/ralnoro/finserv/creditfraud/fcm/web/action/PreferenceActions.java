package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.CaseMgtEvent;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplateConfig;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.GridTemplateService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.CallResultsForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.CaseMgtEventForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.DataMaskingForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.GridTemplateForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.PropertyForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Backing Actions (Controller) for the Preferences Actions
 */
public class PreferenceActions extends DispatchAction {

    /**
     * Audit logger for Preferences Administration.
     */
    private static final Logger audit = LogManager.getLogger("Audit.Manager.PreferenceActions");

	/**
	 * WebLogger for debuggers and errors. Slower, typically go nowhere.
	 */
	private static final Log log = LogFactory.getLog(PreferenceActions.class);

	/**
	 * Field initializers run in declaration order, so this registry is assigned before the getBean
	 * lookups below use it; moving it after them would leave those initializers dereferencing
	 * null.
	 */
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
	/**
	 * Used for grid templates and for the account and activity types nested under them. Like the
	 * other service fields, it is set once per instance and shared by every request this action
	 * handles; no per-request state is kept in fields.
	 */
	private GridTemplateService _gridTemplateService = (GridTemplateService) _appRegistry
			.getBean("gridTemplateService");
	/**
	 * Supplies system property types and values, including the boolean flags webapp.enableXAMS and
	 * webapp.sysGrid.xmlName.editable, both read with a FALSE default.
	 */
	private ConfigurationService _configurationService = (ConfigurationService) _appRegistry
			.getBean("configurationService");
	/**
	 * Backs the data-masking and transaction-field masking screens, reading and saving both kinds
	 * of settings.
	 */
	private DataMaskingService _dataMaskingService = (DataMaskingService) _appRegistry
			.getBean("dataMaskingService");
	/**
	 * Explicit privilege checks in this class happen only in viewPreferencesTree; the other
	 * handlers do no authorization checks of their own.
	 */
	private AuthorizationManager _authManager = (AuthorizationManager) _appRegistry
			.getBean("authorizationManager");
	/**
	 * Supplies call-result settings, block lists, usage counts and case-management events, and
	 * saves both call results and events.
	 */
	private QueueService _queueService = (QueueService) _appRegistry
			.getBean("queueService");

	/**
	 * methods of Preferences Administration
	 */
	public ActionForward viewPreferencesTree(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// verify privilege

		if (_authManager.isAuthorizedForPrivilege("VIEWPREF")) {

			// Set request parms
			List<GridTemplate> gridTemplates = _gridTemplateService.getGridTemplateList();
			// Each template whose type is not exactly "ANALYST" is moved out of gridTemplates into
			// this list, so the two request lists split the service result between them. Because
			// equals is called on the literal, a null type also counts as a system template: types
			// [ANALYST, XAMS, null] leave one entry in gridTemplates and two here.
			List<GridTemplate> systemTemplates = new ArrayList<GridTemplate>();

			// Iterator.remove lets the list shrink while it is walked without a
			// ConcurrentModificationException. It modifies the list the service returned, so that
			// list must support removal.
			Iterator<GridTemplate> iter = gridTemplates.iterator();
			while (iter.hasNext()) {
				GridTemplate grid = iter.next();
				if (!"ANALYST".equals(grid.getType())){
					systemTemplates.add(grid);
					iter.remove();
				}
			}
			req.setAttribute("gridTemplates", gridTemplates);
			req.setAttribute("systemTemplates", systemTemplates);
			// The attribute holds the privilege name string rather than a Boolean; the page
			// receives only the fact that VIEWPREF passed.
			req.setAttribute("hasPrivilege", "VIEWPREF");

			// Nested inside the VIEWPREF branch, so property types are exposed only to users
			// holding both VIEWPREF and VIEWADMIN.
			if (_authManager.isAuthorizedForPrivilege("VIEWADMIN")) {
				List<SystemProperty> pTypes = _configurationService.getSystemPropertyTypes();

                // Removing console property types that are visible in the Administration Tree.
                filterSystemPropertyTypes(pTypes);

				// An empty result is only logged; the empty list is still set as the attribute
				// below.
				if (pTypes.size() <= 0) {
					log.debug("No system property types found.");
				}
				// pTypes has already been filtered in place by filterSystemPropertyTypes, so the
				// page never sees the removed console types.
				req.setAttribute("property_types", pTypes);
				// The same attribute name is filled with the call-result list by
				// viewCallResultsConfig; here, on a different request, it carries the privilege
				// name as a marker.
				req.setAttribute("callResults", "VIEWADMIN");
			}

			// Initialize parameters that were not set already
			WebUtil.setParametersAsAttributes(req, new String[] { "method" });
			// Reached only when VIEWPREF passed. A user who lacks VIEWADMIN still gets the tree,
			// just without property_types and callResults.
			return mapping.findForward("treeView");

		} else { //if not authorized, redirect to error page
			// A missing VIEWPREF privilege is reported by throwing with a message key instead of
			// returning a forward, so no tree attributes are set.
			throw new ApplicationException(
					new ResourceEntry(
							"fcm.appException.mainAction.msg.txt"));
		}


	}

    /**
     * Filters out system property types present in the console.
     *
     * @param pTypes A list of system property types
     */
    private void filterSystemPropertyTypes(List<SystemProperty> pTypes) {

        /**
         * Removing console property types from the tree.
         */
        String[] consolePropertyTypes = new String[]{"Console", "AGS"};
        // Membership is tested by exact, case-sensitive type string. "Console" and "AGS" are
        // removed whatever the XAMS flag says.
        Set<String> consolePropertyTypeSet = new HashSet<String>(Arrays.asList(consolePropertyTypes));
        // The caller's list is changed in place through its iterator; this method returns nothing,
        // so the removals are its only effect.
        Iterator<SystemProperty> iterator = pTypes.iterator();
        while (iterator.hasNext()) {
            SystemProperty next = iterator.next();
            if (consolePropertyTypeSet.contains(next.getType())) {
                iterator.remove();
            }
        }

		// The second filtering pass depends on webapp.enableXAMS, which counts as false when the
		// property is absent because FALSE is the default passed in.
		boolean xamsEnabled = _configurationService
				.getSystemPropertyValueAsBoolean(
						"webapp.enableXAMS",
						Boolean.FALSE);

		// With XAMS disabled, only the first pass applies. For types [Console, IVR, X], the list
		// ends as [IVR, X] when disabled and as [X] when enabled.
		if (!xamsEnabled) {
			return;
		}
		/**
		 *  Removing console properties that are disabled.
		 *  1. AnalystWorkstation 2. IVR 3. JMS, ManagerWorkbench and Reports
		 * sections have been disabled
		 */
		String[] hiddenPropertyTypes = new String[] {"AnalystWorkstation",
				"IVR", "JMS", "ManagerWorkbench", "Reports" };
		// These five types are dropped only when XAMS is enabled, again matched by exact string.
		Set<String> hiddenPropertyTypeSet = new HashSet<String>(
				Arrays.asList(hiddenPropertyTypes));
		// A second iterator is needed because the first one is exhausted; removal again works in
		// place on the caller's list.
		Iterator<SystemProperty> iter = pTypes.iterator();
		while (iter.hasNext()) {
			SystemProperty next = iter.next();
			if (hiddenPropertyTypeSet.contains(next.getType())) {
				iter.remove();
			}
		}
    }

	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward create(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Both outcomes go back through the listGridTemplates forward as a redirect, so a browser
		// refresh does not repeat the create.
		audit.debug("Creating a grid template ... ");
		ActionRedirect redirect = new ActionRedirect(
				mapping.findForward("listGridTemplates"));

		try {
			// The new name is the localized prefix, chosen from the request's locale list,
			// followed by the current UTC time in milliseconds in parentheses, for example prefix
			// + "(1234567890123)". Names made at different milliseconds therefore differ.
			String newGTName = ResourceBundleUtil.getString(
					"fcm.preferences.new.gridTemplateName.txt",
					Collections.list(req.getLocales()))
					+ "("
					+ DateUtil.currentTimeInMillisUTC()
					+ ")";
			GridTemplate newGridTemplate = _gridTemplateService
					.createGridTemplate(newGTName);
			// The new id and template are attached so the redirected request can open the template
			// just created.
			redirect.addParameter("grid_templateId", new Long(newGridTemplate
					.getId()));
			redirect.addParameter("grid_template", newGridTemplate);
			audit.warn("Created grid template {id:{}, name:{}}.",
					newGridTemplate.getId(), newGridTemplate.getName());
		} catch (ServiceException e) {
			// On failure, grid_templateId is sent empty because no template exists, along with the
			// not-created message key and the service's localized error text.
			audit.error("Failed to create a grid template.");
			// Saving failed
			redirect.addParameter("grid_templateId", "");
			redirect.addParameter("confirmationMessage",
					"fcm.preferences.action.create.notCreated.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req
					.getLocale()));
			// This early return and the final return hand back the same redirect object, so both
			// paths reach the same forward and differ only in their parameters.
			return redirect;
		}

		return redirect;
	}

	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copy(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Every outcome that returns, success or caught failure, uses this listGridTemplates
		// redirect.
		ActionRedirect redirect = new ActionRedirect(
				mapping.findForward("listGridTemplates"));
		audit.debug("Copying grid template {id:{}} ...", req.getParameter("id"));

		// Check initial parms
		if (req.getParameter("id") == null) {
			// A missing id becomes a NavigationException. A non-numeric id makes Long.valueOf
			// below throw NumberFormatException, which none of the catch clauses handle.
			throw new NavigationException();
		}

		// Initialize parameters
		GridTemplate copy = null;
		// The parsed id is used both for the lookup and in the audit and error parameters of both
		// catch branches.
		Long id = Long.valueOf(req.getParameter("id"));

		// Set request parms
		try {
			GridTemplate gridTemplate = _gridTemplateService
					.getGridTemplateByID(id);
			// A source template that no longer exists is reported with a message key before any
			// copy is attempted.
			if (gridTemplate == null) {
				throw new ApplicationException(
						new ResourceEntry(
								"fcm.preferences.action.copyGridTemplate.notExist.txt"));
			}
			// The domain object performs the copy and receives the request; the copy's id and name
			// are read back from the returned object.
			copy = gridTemplate.doCopy(req);
			redirect.addParameter("grid_templateId", new Long(copy.getId()));
			redirect.addParameter("grid_template", copy);
			audit.warn("Copied from {id:{}}, created grid template {id:{}, name:{}}.", id, copy.getId(), copy.getName());
		} catch (ServiceException e) {
			audit.error("Failed to copy from grid template {id:{}}.", id);
			// On failure the redirect points back at the source template and reloads it by id to
			// supply its name as the message parameter.
			redirect.addParameter("grid_templateId", id);
			redirect.addParameter("confirmationMessage",
					"fcm.preferences.action.copy.notCopied.fmt.txt");
			redirect.addParameter("confirmationMsgParams", _gridTemplateService
					.getGridTemplateByID(id).getName());
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req
					.getLocale()));
		} catch (OptimisticLockException oe) {
			audit.error("Failed to copy from grid template {id:{}}.", id);
			// handle optimistic locking errors
			redirect.addParameter("grid_templateId", id);
			redirect.addParameter("confirmationMessage",
					"fcm.preferences.action.copy.notCopied.fmt.txt");
			redirect.addParameter("confirmationMsgParams", _gridTemplateService
					.getGridTemplateByID(id).getName());
			redirect.addParameter("errorMessage", oe.getLocalizedMessage(req
					.getLocale()));
			// lockingError marks a concurrent-modification failure as opposed to a general service
			// failure; the page receives it as a redirect parameter.
			redirect.addParameter("lockingError", Boolean.TRUE);
			// This return is equivalent to falling through to the final return.
			return redirect;
		}
		return redirect;
	}

	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward delete(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		// The same listGridTemplates forward is used whether or not the delete succeeds; only the
		// parameters differ.
		ActionRedirect redirect = new ActionRedirect(
				mapping.findForward("listGridTemplates"));
		audit.debug("Deleting grid template {id:{}} ...", req.getParameter("id"));

		// Check initial parms
		if (req.getParameter("id") == null) {
			// The id must be present; like copy, a non-numeric id surfaces as an uncaught
			// NumberFormatException.
			throw new NavigationException();
		}

		// Initialize parameters
		Long id = Long.valueOf(req.getParameter("id"));
		// The template is loaded before the try so its id, version and name are available to the
		// audit lines and message parameters of every branch.
		GridTemplate gridTemplate = _gridTemplateService
				.getGridTemplateByID(id);

		// Delete the grid template
		try {
			// The loaded object, with the version read just now, is what gets deleted; a
			// concurrent change is reported through the OptimisticLockException branch.
			_gridTemplateService.deleteGridTemplate(gridTemplate);
			audit.warn("Deleted grid template {id:{}, version:{}, name:{}}.", gridTemplate.getId(), gridTemplate.getVersion(), gridTemplate.getName());
		} catch (ServiceException e) {
			audit.error("Failed to delete grid template {id:{}, version:{}, name:{}}.", gridTemplate.getId(), gridTemplate.getVersion(), gridTemplate.getName());
			// On failure the redirect keeps the template id so the list can reselect it, and adds
			// the name as the message parameter.
			redirect.addParameter("grid_templateId", id);
			redirect.addParameter("confirmationMessage",
					"fcm.preferences.action.delete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", gridTemplate
					.getName());
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req
					.getLocale()));
		} catch (OptimisticLockException oe) {
			audit.error("Failed to delete grid template {id:{}, version:{}, name:{}}.", gridTemplate.getId(), gridTemplate.getVersion(), gridTemplate.getName());
			redirect.addParameter("grid_templateId", id);
			redirect.addParameter("confirmationMessage",
					"fcm.preferences.action.delete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", gridTemplate
					.getName());
			redirect.addParameter("errorMessage", oe.getLocalizedMessage(req
					.getLocale()));
			// Same parameters as the ServiceException branch, plus lockingError to mark the
			// version conflict.
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		// On success the redirect carries no parameters, so the list opens with nothing selected.
		return redirect;
	}

	@Audit(action = "VIEW")
	public ActionForward viewGridTemplate(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// This view is also the failure target of saveGridTemplate, which forwards here by name
		// after setting the same two attributes itself.
		audit.debug("Viewing grid template {id:{}} ... ", req.getParameter("id"));

		// Check initial parms
		if (req.getParameter("id") == null) {
			throw new NavigationException();
		}

		// Initialize parameters
		Long gridTemplateId = new Long(req.getParameter("id"));

		// Set request parms
		GridTemplate gridTemplate = _gridTemplateService
				.getGridTemplateByID(gridTemplateId);
		// The template is looked up by the id parameter; an id with no stored template leaves the
		// attribute null, and the audit line below then dereferences it.
		req.setAttribute("gridTemplate", gridTemplate);
		// Tells the page whether the template is in use by an assigned strategy, looked up
		// separately from the template itself.
		req.setAttribute("hasAssignedStrategy", _gridTemplateService
				.hasAssignedStrategy(gridTemplateId));

		// Initialize parameters that were not set already
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		// The info-level audit entry is written only after both attributes are set, just before
		// forwarding.
		audit.info("Viewed grid template {id:{}, name:{}}.", gridTemplate.getId(), gridTemplate.getName());
		return mapping.findForward("viewGridTemplate");
	}

	@Audit(action = "VIEW")
	public ActionForward viewAccountType(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// The audit line names only the account type id, though both ids are required below.
		audit.debug("Viewing account type {id:{}} ... ", req.getParameter("accountTypeId"));

		// Check initial parms
		if (req.getParameter("gridTemplateId") == null || req.getParameter("accountTypeId") == null) {
			// Both ids are needed because an account type is addressed within its grid template.
			throw new NavigationException();
		}

		// parseLong and the new Long(...) calls used elsewhere in this class both throw
		// NumberFormatException on non-numeric input.
		Long gridTemplateId = Long.parseLong(req.getParameter("gridTemplateId"));
		Long accountTypeId = Long.parseLong(req.getParameter("accountTypeId"));
		// The lookup is scoped by template id and account type id together; saveAccountType
		// repeats the same call to reload the stored state on failure.
		AccountType accountType = _gridTemplateService.getAccountTypeByID(
				gridTemplateId, accountTypeId);

		// Set request parms
		req.setAttribute("accountType", accountType);

		// Initialize parameters that were not set already
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		// The audit entry uses the loaded object's id and name, not the request parameter.
		audit.info("Viewed account type {id:{}, name:{}}.", accountType.getId(), accountType.getName());
		return mapping.findForward("viewAccountType");
	}

	@Audit(action = "VIEW")
	public ActionForward viewActivityType(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Three nested ids are required to address an activity type: template, account type, then
		// activity type.
		audit.debug("Viewing activity type {id:{}} ... ", req.getParameter("activityTypeId"));

		// Check initial parms
		if (req.getParameter("gridTemplateId") == null
                || req.getParameter("accountTypeId") == null
                || req.getParameter("activityTypeId") == null) {
			// Any one missing id stops the request before a service call is made.
			throw new NavigationException();
		}

		// The three ids are parsed in the same order as they nest.
		Long gridTemplateId = new Long(req.getParameter("gridTemplateId"));
		Long accountTypeId = new Long(req.getParameter("accountTypeId"));
		Long transActivityId = new Long(req.getParameter("activityTypeId"));
		// The template's type is fetched separately so the activity page can render according to
		// the kind of template it belongs to.
		String gridTemplateType = _gridTemplateService.getGridTemplateType(gridTemplateId);
		// The lookup takes all three ids; saveActivityType reloads with the same triple taken from
		// its form.
		TransactionActivityType activityType = _gridTemplateService
				.getActivityTypeByID(gridTemplateId, accountTypeId,
						transActivityId);

		// Whether the XML name field is editable is a system-wide flag, false when the property is
		// absent.
		boolean xmlEditable = _configurationService.getSystemPropertyValueAsBoolean(
				"webapp.sysGrid.xmlName.editable",
				Boolean.FALSE);

		// Set request parms
		req.setAttribute("activityType", activityType);
		req.setAttribute("templateType", gridTemplateType);
		// The primitive boolean is autoboxed into a Boolean attribute.
		req.setAttribute("xmlEditable", xmlEditable);

		// Initialize parameters that were not set already
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		// The entry is worded as an account type, but the values written come from the activity
		// type.
		audit.info("Viewed account type {id:{}, name:{}}.", activityType.getId(), activityType.getName());
		// The viewActivityType forward is also the one saveActivityType uses on failure.
		return mapping.findForward("viewActivityType");
	}

	@Audit(action = "VIEW")
	public ActionForward viewCallResultsConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		// This method also serves as the failure path of saveCallResults, which calls it with the
		// same request after setting its error attributes.
		audit.debug("Viewing settings of call results ... ");
		// dt0 through dt4 time each stage. Each difference is divided by 1000 in long arithmetic,
		// so the debug logs show whole seconds; 1999 ms logs as 1.
		Date dt0 = new Date();
        // Get the list of all call result settings
		List callResultSettings = _queueService.getCallResultConfigs();

		Date dt1 = new Date();
		// Measures only the getCallResultConfigs call.
		log.debug("dt1-dt0=" + (dt1.getTime() - dt0.getTime()) / 1000);

		// Set request parms
		req.setAttribute("callResults", callResultSettings);
        // Get the list of all system blocks.
		req.setAttribute("systemBlocks", _queueService.getBlocks("S"));
        // Get the list of all transaction blocks.
		req.setAttribute("transactionBlocks", _queueService.getBlocks("T"));
        // Get the usage counts for all call results.
		req.setAttribute("usageCounts", _queueService.getCallResultUsageCounts());
        // Get the usage details for all call results.
		req.setAttribute("usageDetails", _queueService.getCallResultUsage(null));

		// Measures the five attribute lookups between dt1 and dt2.
		Date dt2 = new Date();
		log.debug("dt2-dt1=" + (dt2.getTime() - dt1.getTime()) / 1000);

		// Settings are keyed "cr" plus their id, so id 42 becomes "cr42", which gives the page a
		// string key for each setting. A duplicate id would overwrite the earlier entry, because
		// HashMap.put keeps the last one.
		Map callResultSettingsMap = new HashMap();
		ResultSetting rs = null;
		Iterator it = callResultSettings.iterator();
		while (it.hasNext()) {
			rs = (ResultSetting) it.next();
			String crID = "cr" + rs.getId();
			callResultSettingsMap.put(crID, rs);
		}
		// The same settings therefore appear three ways: as the list, as this map, and as JSON
		// below.
		req.setAttribute("initCallResultSettings_Map", callResultSettingsMap);

		Date dt3 = new Date();
		log.debug("dt3-dt2=" + (dt3.getTime() - dt2.getTime()) / 1000);

		// Jackson serializes the same list of settings to a JSON string for the page.
		ObjectMapper mapper = new ObjectMapper();
		try {
			req.setAttribute("initCallResultSettings_JSON",
					mapper.writeValueAsString(callResultSettings));
		} catch (Exception e) {
			// A serialization failure is logged and then rethrown as a ServiceException with a
			// message key, so the page is not rendered.
			log.error(e);
			throw new ServiceException(
					new ResourceEntry(
							"fcm.serviceException.queue.convertResultSettings.failed.txt"));
		}

		Date dt4 = new Date();
		log.debug("dt4-dt3=" + (dt4.getTime() - dt3.getTime()) / 1000);
		// The last log line reports the total time from dt0 to dt4.
		log.debug("dt4-dt0=" + (dt4.getTime() - dt0.getTime()) / 1000);

		// Initialize parameters that were not set already
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		// Written only after all attributes, including the JSON, have been set.
		audit.info("Viewed settings of call results.");
		// Both a direct view and a failed saveCallResults end at this forward.
		return mapping.findForward("viewCallResults");
	}

	@Audit(action = "VIEW")
	public ActionForward viewCaseMgtEventsConfig(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		// Also reused by saveCaseMgtEvents on failure, with the same request.
		audit.debug("Viewing settings of Case Mgt Event ... ");
		// The list is set as an attribute and then also indexed and serialized below.
		List caseMgtEvents = _queueService.getCaseMgtEventConfigs();
		req.setAttribute("caseMgtEvents", caseMgtEvents);
		CaseMgtEvent cme = null;
		Map caseMgtEventsMap = new HashMap();
		Iterator it = caseMgtEvents.iterator();
		while (it.hasNext()) {
			cme = (CaseMgtEvent) it.next();
			// Events are keyed "evt" plus their id, for example "evt7"; as with call results, a
			// repeated id keeps the last event.
			String crID = "evt" + cme.getId();
			caseMgtEventsMap.put(crID, cme);
		}
		req.setAttribute("initCaseMgtEvents_Map", caseMgtEventsMap);

		// JSON of the same event list; any failure becomes a ServiceException carrying the
		// case-management message key.
		ObjectMapper mapper = new ObjectMapper();
		try {
			req.setAttribute("initCaseMgtEvents_JSON",
					mapper.writeValueAsString(caseMgtEvents));
		} catch (Exception e) {
			log.error(e);
			// Rethrowing means the view is not forwarded to when serialization fails.
			throw new ServiceException(
					new ResourceEntry(
							"fcm.serviceException.queue.convertCaseMgtEvents.failed.txt"));
		}

		// Initialize parameters that were not set already
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		// Reached only after both the map and the JSON attributes are set.
		audit.info("Viewed case management events.");
		// The forward that saveCaseMgtEvents reaches through this method on failure.
		return mapping.findForward("viewCaseMgtEvents");
	}

	@Audit(action = "VIEW")
	public ActionForward viewProperties(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		// Both propertyType and propertySubType are required; saveProperties calls this method on
		// failure, so the save request must carry them too.
		audit.debug("Viewing properties of {type:{}} ... ", req.getParameter("propertyType"));

        // Check initial parms
        if (req.getParameter("propertyType") == null || req.getParameter("propertySubType") == null) {
            // Thrown before any lookup when either required parameter is missing.
            throw new NavigationException();
        }

		String propertyType = req.getParameter("propertyType");
		String propertySubType = req.getParameter("propertySubType");
		// Boolean.valueOf gives true only for "true" in any case; a missing or other value gives
		// false.
		boolean isSubTypeNode = Boolean.valueOf(req.getParameter("isSubTypeNode")).booleanValue();


		// The empty list is replaced immediately by the service result.
		List properties = new ArrayList();
		properties = _configurationService.getSystemPropertiesBySubType(
				propertyType, propertySubType);

		// The parameters are echoed into attributes so the page and the next save can send them
		// back; propertySubTypeLabel is optional and may be null.
		req.setAttribute("propertyType", req.getParameter("propertyType"));
		req.setAttribute("propertySubType", req
				.getParameter("propertySubType"));
		req.setAttribute("propertySubTypeLabel", req
				.getParameter("propertySubTypeLabel"));
		// Stored as a boxed Boolean after parsing, not as the raw parameter string.
		req.setAttribute("isSubTypeNode", isSubTypeNode);
		req.setAttribute("properties", properties);

		// Initialize parameters that were not set already
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });
		// The count comes from the list the service returned.
		audit.info("Viewed {} properties of {type:{}, subtype:{}}.", properties.size(), propertyType, propertySubType);
		return mapping.findForward("viewProperties");
	}

	@Audit(action = "VIEW")
	public ActionForward viewDataMasking(ActionMapping mapping, ActionForm form,
			HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		// Also reused by saveDataMasking on failure.
		audit.debug("Viewing settings of data masking ... ");

		// Both initial lists are replaced by the service results.
		List dataMaskingTypes = new ArrayList();
		List maskingOptions = new ArrayList();
		dataMaskingTypes = _dataMaskingService.getDataMaskingList();
		maskingOptions = _dataMaskingService.getMaskingOptions();

		// The masking types and the available options are given to the page as two separate lists.
		req.setAttribute("dataMaskingObjs", dataMaskingTypes);
		req.setAttribute("maskingOptions", maskingOptions);
				// Initialize parameters that were not set already
		WebUtil.setParametersAsAttributes(req, new String[]{"method"});
		// Audit entry for the read-only view.
		audit.info("Viewed settings of data masking.");
		// Forwards to viewDataMasking, which is also where a failed saveDataMasking ends up.
		return mapping.findForward("viewDataMasking");
	}

	@Audit(action = "VIEW")
	public ActionForward viewTransactionDataMasking(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException{
		// Also reused by saveTransactionDataMaskTypes on failure.
		audit.debug("Viewing settings of transaction field data masking ... ");

		// Both initial lists are replaced by the service results.
		List dataMaskingTypes = new ArrayList();
		List transactionDataMaskTypes = new ArrayList();
		dataMaskingTypes = _dataMaskingService.getDataMaskingList();
		transactionDataMaskTypes = _dataMaskingService.getTransactionDataMaskTypes();

		// The masking type list is shared with viewDataMasking under the same attribute name,
		// alongside the per-field settings.
		req.setAttribute("dataMaskingObjs", dataMaskingTypes);
		req.setAttribute("transDataMaskTypes", transactionDataMaskTypes);

		// Initialize parameters that were not set already
		WebUtil.setParametersAsAttributes(req, new String[]{"method"});
		// Audit entry for the read-only view.
		audit.info("Viewed settings of transaction field data masking.");
		// Forwards to viewTransactionDataMasking, where a failed saveTransactionDataMaskTypes also
		// ends up.
		return mapping.findForward("viewTransactionDataMasking");
	}

	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveGridTemplate(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		// The form is cast without a check, so this handler must be mapped to a GridTemplateForm.
		GridTemplateForm gridTempForm = (GridTemplateForm) form;
		audit.debug("Saving grid template {id:{}} ... ", gridTempForm.getId());

		// A fresh object is filled from the form rather than loaded from the store. The version
		// submitted by the form is what goes into the save, so a stale version surfaces as the
		// OptimisticLockException handled below.
		GridTemplate gridTemp = new GridTemplate();
		// construct the optimized parts of the gridTemplateForm
		List accountConfigs = gridTempForm.getGridTemplateConfigForAccounts();
		List activityConfigs = gridTempForm.getActivityConfigs();

		// Set request parms
		ActionRedirect redirect = new ActionRedirect(
				mapping.findForward("listGridTemplate"));

		// Only these seven fields are copied from the form; other GridTemplate fields stay at
		// their defaults.
		gridTemp.setDescription(gridTempForm.getDescription());
		gridTemp.setId(gridTempForm.getId());
		gridTemp.setName(gridTempForm.getName());
		gridTemp.setVersion(gridTempForm.getVersion());
		gridTemp.setType(gridTempForm.getType());
		gridTemp.setLookBackDays(gridTempForm.getLookBackDays());
		gridTemp.setHistoryDays(gridTempForm.getHistoryDays());

		//call save
		try {
			// A single service call saves the template together with both selection lists.
			_gridTemplateService.saveGridTemplate(gridTemp, accountConfigs,
					activityConfigs);
			// The success key is added before the XAMS reload and the audit summary, so it is part
			// of the redirect however those steps go.
			redirect.addParameter("confirmationMessage",
					"fcm.preferences.action.saveGridTemplate.success.txt");

			// XAMS: If the template type is "XAMS", reload OSE's configuration.
			if ("XAMS".equalsIgnoreCase(gridTemp.getType())) {
				// Runs only after a successful save and only when the type equals "XAMS", ignoring
				// case; other template types trigger no reload.
				OseAdmin.notifyOseReload(OseAdmin.ReloadType.XAMS, 0L);
			}

			// The summaries are built only when warn is enabled, which avoids walking the lists
			// otherwise.
			if (audit.isWarnEnabled()) {
				// Each selected account id is followed by a comma, so selections 3 and 7 give
				// "Selected accounts: [3,7,]".
				StringBuilder sbAccounts = new StringBuilder("Selected accounts: [");
				for (Object o : accountConfigs) {
					GridTemplateConfig config = (GridTemplateConfig) o;
					if (config.isAccountSelected()) {
						sbAccounts.append(config.getAccountTypeId()).append(",");
					}
				}
				sbAccounts.append("]");
				// Same format for the activity selections, using the transaction activity id.
				StringBuilder sbActivities = new StringBuilder("Selected activities: [");
				for (Object o : activityConfigs) {
					GridTemplateConfig config = (GridTemplateConfig) o;
					if (config.isActivitySelected()) {
						sbActivities.append(config.getTransActivityId()).append(",");
					}
				}
				sbActivities.append("]");

				// One warn entry records the saved template's identity and both summaries.
				audit.warn("Saved grid template {id:{}, version:{}, name:{}} with \n{} \n{}",
						gridTemp.getId(), gridTemp.getVersion(), gridTemp.getName(),
						sbAccounts.toString(), sbActivities.toString());
			}
		} catch (ServiceException e) {
			// Failure uses a forward, not a redirect, so the request attributes reach the page.
			audit.error("Failed to save grid template {id:{}, version:{}, name:{}}.", gridTemp.getId(), gridTemp.getVersion(), gridTemp.getName());
			// Saving failed
			req.setAttribute("confirmationMessage",
					"fcm.preferences.action.saveGridTemplate.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req
					.getLocale()));
			// The template is reloaded from the store by id, so the page shows the stored state
			// rather than the rejected edits.
			req.setAttribute("gridTemplate", _gridTemplateService
					.getGridTemplateByID(new Long(gridTemp.getId())));
			// Sets the same two attributes as viewGridTemplate, because the forward skips that
			// method.
			req.setAttribute("hasAssignedStrategy", _gridTemplateService
					.hasAssignedStrategy(new Long(gridTemp.getId())));

			// Control leaves before the id parameter is added, so that parameter appears only on
			// success.
			return mapping.findForward("viewGridTemplate");
		} catch (OptimisticLockException oe) {
			audit.error("Failed to save grid template {id:{}, version:{}, name:{}}.", gridTemp.getId(), gridTemp.getVersion(), gridTemp.getName());
			// Saving failed
			req.setAttribute("confirmationMessage",
					"fcm.preferences.action.saveGridTemplate.notSaved.txt");
			req.setAttribute("errorMessage", oe.getLocalizedMessage(req
					.getLocale()));
			// lockingError set as a request attribute here, whereas create, copy and delete send
			// it as a redirect parameter.
			req.setAttribute("lockingError", Boolean.TRUE);
			// As in the ServiceException branch, the page is refilled from the stored template.
			req.setAttribute("gridTemplate", _gridTemplateService
					.getGridTemplateByID(new Long(gridTemp.getId())));
			req.setAttribute("hasAssignedStrategy", _gridTemplateService
					.hasAssignedStrategy(new Long(gridTemp.getId())));

			// Same view forward as the ServiceException branch.
			return mapping.findForward("viewGridTemplate");
		}
		// Only the success path reaches this line and adds the id to the listGridTemplate
		// redirect.
		redirect.addParameter("id", new Long(gridTemp.getId()));
		return redirect;
	}

	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward saveAccountType(ActionMapping mapping,
			ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		// saveAccountType uses the same GridTemplateForm as saveGridTemplate, reading only the
		// fields an account type needs.
		GridTemplateForm gridTempForm = (GridTemplateForm) form;
		// The id logged is the account type id from the form.
		audit.debug("Saving account type {id:{}} ... ", gridTempForm.getId());

		// A fresh AccountType is built from the form, with the form's version carried into the
		// save.
		AccountType accountType = new AccountType();
		// construct the optimized parts of the gridTemplateForm
        accountType.setId(gridTempForm.getId());
        accountType.setVersion(gridTempForm.getVersion());
        accountType.setName(gridTempForm.getName());
        accountType.setDescription(gridTempForm.getDescription());
        // The parent template id is needed both to reload on failure and for the success redirect.
        accountType.setGridTemplateId(gridTempForm.getGridTemplateId());
		// Only activity selections apply at this level.
		List activityConfigs = gridTempForm.getActivityConfigs();

        // Set request parms
        ActionRedirect redirect = new ActionRedirect(
                mapping.findForward("listAccountType"));

        /*********************************************************************
         * save the account type
         */
        try {
            // A single service call saves the account type and its activity selections.
            _gridTemplateService.saveAccountType(accountType, activityConfigs);
            // The success key is attached before the audit summary is built.
            redirect.addParameter("confirmationMessage",
					"fcm.preferences.action.saveAccount.success.txt");
			// Built only when warn is enabled; ids are comma-terminated, for example "Selected
			// activities: [5,]".
			if (audit.isWarnEnabled()) {
				StringBuilder sbActivities = new StringBuilder("Selected activities: [");
				for (Object o : activityConfigs) {
					GridTemplateConfig config = (GridTemplateConfig) o;
					if (config.isActivitySelected()) {
						sbActivities.append(config.getTransActivityId()).append(",");
					}
				}
				sbActivities.append("]");

				// One warn entry records the account type's identity and its selections.
				audit.warn("Saved account type {id:{}, version:{}, name:{}} with \n{}.",
						accountType.getId(), accountType.getVersion(), accountType.getName(),
						sbActivities.toString());
			}
        } catch (ServiceException e) {
			// Failure forwards to the view with stored data instead of redirecting.
			audit.error("Failed to save account type {id:{}, version:{}, name:{}}.", accountType.getId(), accountType.getVersion(), accountType.getName());
            // Saving failed
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveAccount.notSaved.txt");
            // The service's message is localized to the request's primary locale.
            req.setAttribute("errorMessage", e.getLocalizedMessage(req
                    .getLocale()));
            // Reloaded by template id and account type id, mirroring viewAccountType.
            req.setAttribute("accountType", _gridTemplateService
                    .getAccountTypeByID(new Long(accountType
                            .getGridTemplateId()), new Long(accountType
                            .getId())));
            // Initialize parameters that were not set already
            WebUtil.setParametersAsAttributes(req, new String[]{"method"});

            // Forwards straight to the account type view, skipping viewAccountType, which is why
            // the attribute is set above.
            return mapping.findForward("viewAccountType");
        } catch (OptimisticLockException oe) {
			// Same handling as the ServiceException branch, plus the lockingError attribute below.
			audit.error("Failed to save account type {id:{}, version:{}, name:{}}.", accountType.getId(), accountType.getVersion(), accountType.getName());
            // Saving failed
            req.setAttribute("confirmationMessage",
                    "fcm.preferences.action.saveAccount.notSaved.txt");
            // The lock exception's message is localized to the request locale.
            req.setAttribute("errorMessage", oe.getLocalizedMessage(req
                    .getLocale()));
            // Marks a version conflict for the page.
            req.setAttribute("lockingError", Boolean.TRUE);
            // The stored account type is reloaded so the page shows the current version.
            req.setAttribute("accountType", _gridTemplateService
                    .getAccountTypeByID(new Long(accountType
                            .getGridTemplateId()), new Long(accountType
                            .getId())));
            // Initialize parameters that were not set already
            WebUtil.setParametersAsAttributes(req, new String[]{"method"});

            // Same view forward as the ServiceException branch.
            return mapping.findForward("viewAccountType");
        }

        // Both ids let the redirected request reopen the saved account type.
        redirect.addParameter("gridTemplateId", new Long(accountType
                .getGridTemplateId()));
        // Added only on success, after the template id.
        redirect.addParameter("accountTypeId", new Long(accountType.getId()));
        // Returns the listAccountType redirect with the two ids.
        return redirect;
    }

    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward saveActivityType(ActionMapping mapping,
            ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {

        // The same form type is reused again, here for the activity level.
        GridTemplateForm gform = (GridTemplateForm) form;
        // The id logged is the activity type id from the form.
        audit.debug("Saving activity type {id:{}} ... ", gform.getId());

        // A fresh object is built from the form fields; the form's version goes into the save.
        TransactionActivityType activityType = new TransactionActivityType();
        // construct the optimized parts of the gridTemplateForm
        activityType.setId(gform.getId());
        // The name is trimmed, so leading and trailing spaces never reach the service; a null name
        // from the form throws here before any save.
        activityType.setName(gform.getName().trim());
        activityType.setVersion(gform.getVersion());
        activityType.setGridTemplateId(gform.getGridTemplateId());
        activityType.setAccountTypeId(gform.getAccountTypeId());
        // The propagation policy and the three propagate flags are stored on the activity type and
        // also echoed on the success redirect.
        activityType.setFieldPropagationPolicy(gform.getFieldPropagationPolicy());
        activityType.setPropagateFieldEdits(gform.isPropagateFieldEdits());
        activityType.setPropagateFieldSelections(gform.isPropagateFieldSelections());
        activityType.setPropagateFieldDeselections(gform.isPropagateFieldDeselections());

        // The field selections are saved together with the activity type.
        List fieldConfigs = gform.getFieldConfigs();

        // Set request parms
        ActionRedirect redirect = new ActionRedirect(
                mapping.findForward("listActivityType"));

        /*********************************************************************
         * save the activity type
         */
        try {
			    // A single call saves the activity type with its field selections.
			    _gridTemplateService.saveActivityType(activityType, fieldConfigs);
                // The success key is attached before the audit summary.
                redirect.addParameter("confirmationMessage",
                        "fcm.preferences.action.saveActivity.success.txt");
				// Selected field ids are comma-terminated, as in the other summaries.
				if (audit.isWarnEnabled()) {
					StringBuilder sbFields = new StringBuilder("Selected fields: [");
					for (Object o : fieldConfigs) {
						GridTemplateConfig config = (GridTemplateConfig) o;
						// Only rows whose field is selected contribute their grid field id.
						if (config.isFieldSelected()) {
							sbFields.append(config.getGridFieldId()).append(",");
						}
					}
					sbFields.append("]");

					// One warn entry records the activity type's identity and selected fields.
					audit.warn("Saved activity type {id:{}, version:{}, name:{}} with \n{}.",
							activityType.getId(), activityType.getVersion(), activityType.getName(),
							sbFields.toString());
				}
          } catch (ServiceException e) {
                // Failure forwards with stored data instead of redirecting.
                audit.error("Failed to save activity type {id:{}, version:{}, name:{}}.", activityType.getId(), activityType.getVersion(), activityType.getName());
                // Saving failed
                req.setAttribute("confirmationMessage",
                        "fcm.preferences.action.saveActivity.notSaved.txt");
                // The service message is localized to the request locale.
                req.setAttribute("errorMessage", e.getLocalizedMessage(req
                        .getLocale()));
                // Reloads with the form's three ids rather than reading them from the rebuilt
                // object.
                req.setAttribute("activityType", _gridTemplateService
                        .getActivityTypeByID(gform.getGridTemplateId(),
                                gform.getAccountTypeId(), gform.getId()));
                // Initialize parameters that were not set already
                WebUtil.setParametersAsAttributes(req, new String[] { "method" });

                // Forwards straight to the activity view; templateType and xmlEditable, which
                // viewActivityType sets, are not set on this path.
                return mapping.findForward("viewActivityType");
            } catch (OptimisticLockException oe) {
                // Same handling as the ServiceException branch, plus the lock flag.
                audit.error("Failed to save activity type {id:{}, version:{}, name:{}}.", activityType.getId(), activityType.getVersion(), activityType.getName());
                // Saving failed
                req.setAttribute("confirmationMessage",
                        "fcm.preferences.action.saveActivity.notSaved.txt");
                // The lock exception's message is localized to the request locale.
                req.setAttribute("errorMessage", oe.getLocalizedMessage(req
                        .getLocale()));
                // Marks a version conflict for the page.
                req.setAttribute("lockingError", Boolean.TRUE);
                // Reloaded with the same three form ids.
                req.setAttribute("activityType", _gridTemplateService
                        .getActivityTypeByID(gform.getGridTemplateId(),
                                gform.getAccountTypeId(), gform.getId()));
                // Initialize parameters that were not set already
                WebUtil.setParametersAsAttributes(req, new String[] { "method" });

                // Same view forward as the ServiceException branch.
                return mapping.findForward("viewActivityType");
            }
            // The redirect carries all three ids needed to reopen the activity type.
            redirect.addParameter("gridTemplateId", new Long(gform
                    .getGridTemplateId()));
            // Account type id from the form, second in the nesting.
            redirect.addParameter("accountTypeId", new Long(gform
                    .getAccountTypeId()));
            // The activity type's own id from the form.
            redirect.addParameter("activityTypeId", new Long(gform.getId()));
          // The submitted propagation settings also travel on the redirect, not only in the saved
          // object.
          redirect.addParameter("fieldPropagationPolicy", gform.getFieldPropagationPolicy());
          // Sent as a boolean parameter.
          redirect.addParameter("propagateFieldEdits", gform.isPropagateFieldEdits());
          // Sent as a boolean parameter.
          redirect.addParameter("propagateFieldSelections", gform.isPropagateFieldSelections());
          // Sent as a boolean parameter.
          redirect.addParameter("propagateFieldDeselections", gform.isPropagateFieldDeselections());
            // Reached only on success.
            return redirect;
        }

        /**
         * Saves the settings and deletions from the call-results screen in one service call.
         */
        @Audit(action = "UPDATE")
        @CSRFProtect
        public ActionForward saveCallResults(ActionMapping mapping,
                ActionForm form, HttpServletRequest req, HttpServletResponse res)
                throws ApplicationException {
            // Debug marker written before the form is read.
            audit.debug("Saving settings of call results ... ");

            // The form must be a CallResultsForm; it supplies both the settings to save and the
            // deletion list.
            CallResultsForm cform = (CallResultsForm) form;
            // These settings are the ones submitted for saving.
            List resultSettings = cform.getCallResultSettings();
            // The deletion list goes to the same service call, so saves and deletions succeed or
            // fail as one call.
            List deletionList = cform.getDeletionList();

            // Set request parms
            ActionRedirect redirect = new ActionRedirect(
                    mapping.findForward("listCallResults"));

            /*********************************************************************
             * db update
             */
            try {
                // One call applies both lists.
                _queueService.saveCallResults(resultSettings, deletionList);
                // The success key is attached before the audit summary.
                redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveCallResults.success.txt");
				// The summary lists each saved setting as "{id:…, name:…} ".
				if (audit.isWarnEnabled()) {
					// Holds the per-setting entries for the warn line.
					StringBuilder sb = new StringBuilder();
					for (Object o : resultSettings) {
						// Each element must be a ResultSetting or this cast fails.
						ResultSetting rs = (ResultSetting) o;
						sb.append("{id:").append(rs.getId()).append(", name:").append(rs.getCallResult())
								.append("} ");
					}

					// The count is the saved plus the deleted entries, so 4 saved and 2 deleted
					// log 6; the deletion list is logged through its toString.
					audit.warn("Changed {} call results as follows: \nSaved {}. \nDeleted {}",
							(resultSettings.size() + deletionList.size()), sb.toString(), deletionList.toString());
				}

				// The success return sits inside the try, so every path leaves through a return.
				return redirect;
			} catch (ServiceException e) {
				// On failure the screen is rebuilt rather than redirected.
				audit.error("Failed to save settings of call result.");
				// Saving failed
				req.setAttribute("confirmationMessage",
						"fcm.preferences.action.saveCallResults.notSaved.txt");
                // The error attributes are set before viewCallResultsConfig runs, and that method
                // does not overwrite them.
                req.setAttribute("errorMessage", e.getLocalizedMessage(req
                        .getLocale()));
                // Calls the view handler directly on the same request, so the page is refilled
                // from the store and ends at viewCallResults.
                return viewCallResultsConfig(mapping, cform, req, res);
            } catch (OptimisticLockException oe) {
				// Same handling as the ServiceException branch, plus the lock flag.
				audit.error("Failed to save settings of call result.");
                // Saving failed
                req.setAttribute("confirmationMessage",
                        "fcm.preferences.action.saveCallResults.notSaved.txt");
                // The lock exception's message is localized to the request locale.
                req.setAttribute("errorMessage", oe.getLocalizedMessage(req
                        .getLocale()));
                // Marks a version conflict for the page.
                req.setAttribute("lockingError", Boolean.TRUE);
                // Same rebuild path as the ServiceException branch.
                return viewCallResultsConfig(mapping, cform, req, res);
            }
        }

        /**
         * Saves the edited case-management event configuration.
         */
        @Audit(action = "UPDATE")
        @CSRFProtect
        public ActionForward saveCaseMgtEvents(ActionMapping mapping,
                ActionForm form, HttpServletRequest req, HttpServletResponse res)
                throws ApplicationException {
            // Debug marker written before the form is read.
            audit.debug("Saving case management events ... ");
            // The form must be a CaseMgtEventForm.
            CaseMgtEventForm cform = (CaseMgtEventForm) form;
            // The events from this list are passed to the service in a single call.
            List caseMgtEvents = cform.getCaseMgtEvtConfigs();

            // Set request parms
            ActionRedirect redirect = new ActionRedirect(
                    mapping.findForward("listCaseMgtEvent"));

            /*********************************************************************
             * db update
             */
            try {
                // One call saves all submitted events.
                _queueService.saveCaseMgtEvents(caseMgtEvents);
                // The success key is attached before the audit summary.
                redirect.addParameter("confirmationMessage",
                        "fcm.preferences.action.saveCaseMgtEvents.success.txt");

				// The summary lists each event as "{id:…, name:…} ".
				if (audit.isWarnEnabled()) {
					// Holds the per-event entries for the warn line.
					StringBuilder sb = new StringBuilder();
					for (Object o : caseMgtEvents) {
						// Each element must be a CaseMgtEvent or this cast fails.
						CaseMgtEvent cme = (CaseMgtEvent) o;
						sb.append("{id:").append(cme.getId()).append(", name:").append(cme.getEventName())
								.append("} ");
					}

					// The count is the number of submitted events.
					audit.warn("Changed {} case management events as follows: \nSaved {}.",
							caseMgtEvents.size(), sb.toString());
				}
			} catch (ServiceException e) {
				// On failure the screen is rebuilt rather than redirected.
				audit.error("Failed to save case management events.");
				// Saving failed
				req.setAttribute("confirmationMessage",
						"fcm.preferences.action.saveCaseMgtEvents.notSaved.txt");
                // The error attributes are set before the view method runs.
                req.setAttribute("errorMessage", e.getLocalizedMessage(req
                        .getLocale()));
                // Re-renders through viewCaseMgtEventsConfig on the same request, so the stored
                // events are shown with the error.
                return viewCaseMgtEventsConfig(mapping, cform, req, res);
            } catch (OptimisticLockException oe) {
				// Same handling as the ServiceException branch, plus the lock flag.
				audit.error("Failed to save case management events.");
                // Saving failed
                req.setAttribute("confirmationMessage",
                        "fcm.preferences.action.saveCaseMgtEvents.notSaved.txt");
                // The lock exception's message is localized to the request locale.
                req.setAttribute("errorMessage", oe.getLocalizedMessage(req
                        .getLocale()));
                // Marks a version conflict for the page.
                req.setAttribute("lockingError", Boolean.TRUE);
                // Same rebuild path as the ServiceException branch.
                return viewCaseMgtEventsConfig(mapping, cform, req, res);
            }

            // Returns the listCaseMgtEvent redirect with only the confirmation key.
            return redirect;
        }

        /**
         * Saves one page of system properties, splitting the submitted rows by whether they are
         * editable.
         */
        @Audit(action = "UPDATE")
        @CSRFProtect
        public ActionForward saveProperties(ActionMapping mapping,
                ActionForm form, HttpServletRequest req, HttpServletResponse res)
                throws ApplicationException {
			// Although the message says id, the value logged is the type string.
			audit.debug("Saving properties of property type {id:{}} ... ", req.getParameter("propertyType"));
            // The form must be a PropertyForm; its arrays hold one entry per row.
            PropertyForm pform = (PropertyForm) form;
            // This first instance is replaced on each loop pass.
            SystemProperty property = new SystemProperty();
            // Receives the non-editable rows, which are saved as label updates.
            List<SystemProperty> propertySubTypeLabels = new ArrayList<SystemProperty>();
            // Receives the editable rows, which are saved with their values.
            List<SystemProperty> properties = new ArrayList<SystemProperty>();

            // Set request parms
            ActionRedirect redirect = new ActionRedirect(
                    mapping.findForward("listProperties"));

            // These request parameters are read directly, outside the form, and are echoed on the
            // success redirect.
            String propertyType = req.getParameter("propertyType");
            String propertySubType = req.getParameter("propertySubType");
            // The label comes from the request and is applied to every row.
            String propertySubTypeLabel = req
                    .getParameter("propertySubTypeLabel");
            // Gives false unless the parameter is "true" in any case.
            boolean isSubTypeNode = Boolean.valueOf(
                    req.getParameter("isSubTypeNode")).booleanValue();

			// Collects "{name:value} " entries for the audit line.
			StringBuilder sb = new StringBuilder();
			// Name drives the loop; the editable, type, subtype, value and version arrays are
			// indexed in parallel and must have at least as many entries, or the loop throws
			// ArrayIndexOutOfBoundsException.
			String[] name = pform.getName();
			for (int i = 0; i < name.length; i++) {
        // Each row gets its own object, so the lists never share an instance.
        property = new SystemProperty();
        // An editable row carries its value and goes into properties.
        if ((pform.getEditable())[i]) {
          // The row name identifies the property being saved.
          property.setName(name[i]);
          // Type for this row, taken from the parallel array.
          property.setType((pform.getType())[i]);
          // Subtype for this row, taken from the parallel array.
          property.setSubType((pform.getSubtype())[i]);
          // Every row gets the label from the request, not a per-row label.
          property.setSubTypeLabel(propertySubTypeLabel);
          // Only editable rows copy their submitted value.
          property.setValue((pform.getValue())[i]);
		  // Per-row version from the form.
		  long version= (pform.getVersion())[i];
		  // Stored on the property before it is saved.
		  property.setVersion(version);
          // Added to the list of editable properties.
          properties.add(property);
        } else {
          // Non-editable rows copy everything except the value, which stays unset.
          property.setName(name[i]);
          // Type for this row, taken from the parallel array.
          property.setType((pform.getType())[i]);
          // Subtype for this row, taken from the parallel array.
          property.setSubType((pform.getSubtype())[i]);
          // The shared label from the request.
          property.setSubTypeLabel(propertySubTypeLabel);
		  // Per-row version from the form.
		  long version= (pform.getVersion())[i];
		  // Stored on the property before it is saved.
		  property.setVersion(version);
          // Added to the label-only list.
          propertySubTypeLabels.add(property);
        }
				// For non-editable rows the logged value is whatever the new object holds, since
				// none was set.
				if (audit.isWarnEnabled()) {
					// Entries are space-separated, for example "{a:1} {b:2} ".
					sb.append("{").append(name[i]).append(":").append(property.getValue()).append("} ");
				}
			}

            /*********************************************************************
             * db update
             */
            try {
                // Both lists are saved in one call.
                _configurationService.saveSystemPropertiesAndSubTypeLabel(
                        properties, propertySubTypeLabels);
                // The success key is attached before the audit line.
                redirect.addParameter("confirmationMessage",
                        "fcm.preferences.action.saveProperties.success.txt");

				// Logged only when warn is enabled.
				if (audit.isWarnEnabled()) {
					// The count equals name.length, since every row lands in exactly one of the
					// two lists.
					audit.warn("Saved {} properties of {type:{}, subtype:{}} as follows: \n{}.",
							(properties.size() + propertySubTypeLabels.size()), propertyType, propertySubType,
							sb.toString());
				}
			} catch (ServiceException e) {
				// On failure the screen is rebuilt rather than redirected.
				audit.error("Failed to save properties of {type:{}, subtype:{}}.", propertyType, propertySubType);
				// Saving failed
				req.setAttribute("confirmationMessage",
						"fcm.preferences.action.saveProperties.notSaved.txt");
                // The error attributes are set before viewProperties runs.
                req.setAttribute("errorMessage", e.getLocalizedMessage(req
                        .getLocale()));

                // viewProperties rereads propertyType and propertySubType from this same request
                // and throws NavigationException if either is missing.
                return viewProperties(mapping, pform, req, res);
            } catch (OptimisticLockException oe) {
				// Same handling as the ServiceException branch, plus the lock flag.
				audit.error("Failed to save properties of {type:{}, subtype:{}}.", propertyType, propertySubType);
                // Saving failed
                req.setAttribute("confirmationMessage",
                        "fcm.preferences.action.saveProperties.notSaved.txt");
                // The lock exception's message is localized to the request locale.
                req.setAttribute("errorMessage", oe.getLocalizedMessage(req
                        .getLocale()));
                // Marks a version conflict for the page.
                req.setAttribute("lockingError", Boolean.TRUE);

                // Same rebuild path as the ServiceException branch.
                return viewProperties(mapping, pform, req, res);
            }

            // Initialize parameters that were not set already
            redirect.addParameter("propertyType", propertyType);
            // Together with propertyType, lets the redirected view reload the same property group.
            redirect.addParameter("propertySubType", propertySubType);
            // Carries the optional label through to the next view.
            redirect.addParameter("propertySubTypeLabel", propertySubTypeLabel);
            // Sent as a boolean parameter.
            redirect.addParameter("isSubTypeNode", isSubTypeNode);

            // Reached only on success.
            return redirect;
        }

        /**
         * Saves the option chosen for each data-masking type.
         */
        @Audit(action = "UPDATE")
        @CSRFProtect
        public ActionForward saveDataMasking(ActionMapping mapping,
                ActionForm form, HttpServletRequest req, HttpServletResponse res)
                throws ApplicationException {
            // Debug marker written before the form is read.
            audit.debug("Saving settings of data masking ... ");
            // The form must be a DataMaskingForm.
            DataMaskingForm dmForm = (DataMaskingForm) form;
            // This first instance is replaced on each loop pass.
            DataMasking dataMaskingObj = new DataMasking();
            // Receives one DataMasking per submitted row.
            List dataMaskingObjs = new ArrayList();

			// Set request parms
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("listDataMasking"));
			// The tree node id is echoed on the success redirect so the same node can be
			// reselected.
			String dataMaskingNodeId = req.getParameter("dataMaskingNodeId");

			// maskingTypes drives the loop; the options and versions arrays are read at the same
			// index and must be at least as long.
			String[] maskingTypes = dmForm.getMaskingTypes();
			StringBuilder sb = new StringBuilder();
			// Builds one object per submitted row.
			for (int i = 0; i < maskingTypes.length; i++) {
				// A new object per row, so the list never holds the same instance twice.
				dataMaskingObj = new DataMasking();
				// Masking type for this row.
				dataMaskingObj.setMaskingType((dmForm.getMaskingTypes())[i]);
				// Chosen option for this row, from the parallel array.
				dataMaskingObj.setMaskingOption((dmForm.getMaskingOptions())[i]);
				// Versions are int here, whereas saveProperties reads them as long.
				int version = (dmForm.getVersions())[i];
				// Stored on the object before it is saved.
				dataMaskingObj.setVersion(version);

				// Every row is added, whatever its option.
				dataMaskingObjs.add(dataMaskingObj);
				// Appends "{type:option} " for each row when warn is enabled.
				if (audit.isWarnEnabled())
				    sb.append("{").append(dataMaskingObj.getMaskingType()).append(":")
						.append(dataMaskingObj.getMaskingOption()).append("} ");
			}

            /*********************************************************************
             * db update
             */
            try {
                // All rows are saved in one call.
                _dataMaskingService.saveDataMasking(dataMaskingObjs);
                // The success key is attached before the audit line.
                redirect.addParameter("confirmationMessage",
                        "fcm.preferences.action.saveDataMasking.success.txt");
				// Logged only when warn is enabled.
				if (audit.isWarnEnabled()) {
					// The count is the number of rows.
					audit.warn("Saved {} settings of data masking as follows: \n{}.",
							dataMaskingObjs.size(), sb.toString());
				}
			} catch (ServiceException e) {
				// Only ServiceException is caught here; there is no lockingError branch.
				audit.error("Failed to save settings of data masking.");
				// The failure key is set for the rebuilt view.
				req.setAttribute("confirmationMessage",
						"fcm.preferences.action.saveDataMasking.notSaved.txt");
				// The service message is localized to the request locale.
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
				// Re-renders through viewDataMasking on the same request.
				return viewDataMasking(mapping, dmForm, req, res);
			}

			// The node id is added only on success.
			redirect.addParameter("dataMaskingNodeId", dataMaskingNodeId);
			// Returns the listDataMasking redirect.
			return redirect;
		}

        /**
         * Saves the masking type assigned to each transaction field.
         */
        @Audit(action = "UPDATE")
        @CSRFProtect
        public ActionForward saveTransactionDataMaskTypes(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
            // Debug marker written before the form is read.
            audit.debug("Saving settings of transaction field data masking ... ");

            // Reuses DataMaskingForm, reading its names, maskingTypes and versions arrays.
            DataMaskingForm dmForm = (DataMaskingForm) form;
            // This first instance is replaced on each loop pass.
            FieldDefinition transDataMaskType = new FieldDefinition();
            // Receives one FieldDefinition per submitted row.
            List transDataMaskTypes = new ArrayList();

			// Set request parms
			ActionRedirect redirect = new ActionRedirect(mapping.findForward("listTransDataMaskType"));
			// The tree node id is echoed on the success redirect.
			String transDataMaskingNodeId = req.getParameter("transDataMaskingNodeId");

			// names drives the loop; maskingTypes and versions must be at least as long.
			String[] names = dmForm.getNames();
			// The summary starts with a fixed label and grows only with masked fields.
			StringBuilder sb = new StringBuilder("Masked fields: ");
			// Builds one field definition per submitted name.
			for (int i = 0; i < names.length; i++) {
				// A new object per row, so the list never holds the same instance twice.
				transDataMaskType = new FieldDefinition();
				// Field name for this row.
				transDataMaskType.setName((dmForm.getNames())[i]);
				// Masking type for this row, from the parallel array.
				transDataMaskType.setMaskingType((dmForm.getMaskingTypes())[i]);
				// Per-row int version from the form.
				int version = (dmForm.getVersions())[i];
				// Stored on the definition before it is saved.
				transDataMaskType.setVersion(version);

				// Every row is saved, including those set to "NA".
				transDataMaskTypes.add(transDataMaskType);
				// Rows typed "NA" are left out of the summary only: fields a:NA and b:X give
				// "Masked fields: {b:X} ".
				if (audit.isWarnEnabled() && !"NA".equals(transDataMaskType.getMaskingType())) {
					sb.append("{").append(transDataMaskType.getName())
							.append(":").append(transDataMaskType.getMaskingType())
							.append("} ");
				}
			}

            /*********************************************************************
             * db update
             */
            try {
                // All rows are saved in one call.
                _dataMaskingService.saveTransactionDataMaskTypes(transDataMaskTypes);
                //add "confirmationMessage" in request
                redirect.addParameter("confirmationMessage",
                        "fcm.preferences.action.saveTransDataMaskType.success.txt");
				// The logged count covers every row, including the "NA" rows omitted from the
				// summary.
				if (audit.isWarnEnabled()) {
					// The warn line combines that count with the summary of masked fields.
					audit.warn("Saved {} settings of transaction field data masking. \n{}.",
							transDataMaskTypes.size(), sb.toString());
				}
			} catch (ServiceException e) {
				// As in saveDataMasking, only ServiceException is caught.
				audit.error("Failed to save settings of transaction field data masking.");
				// The failure key is set for the rebuilt view.
				req.setAttribute("confirmationMessage", "fcm.preferences.action.saveTransDataMaskType.notSaved.txt");
				// The service message is localized to the request locale.
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
				// Re-renders through viewTransactionDataMasking on the same request.
				return viewTransactionDataMasking(mapping, dmForm, req, res);
			}

			// The node id is added only on success.
			redirect.addParameter("transDataMaskingNodeId", transDataMaskingNodeId);
			// Returns the listTransDataMaskType redirect.
			return redirect;
		}


	}
