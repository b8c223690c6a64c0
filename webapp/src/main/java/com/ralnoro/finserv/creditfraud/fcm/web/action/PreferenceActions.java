/*
 * Serves the preference tree and its administration screens as a Struts dispatch action, where
 * each public method handles one request selected by its name. View methods read grid templates,
 * account and activity types, alert types, call results, case management events, system properties
 * and masking settings from services held in fields. They put the results into request attributes
 * and forward to a named view. Create, copy, delete and save methods hand edited data to the same
 * services and then redirect to a list forward with ids and a confirmation message key. On a
 * service or optimistic lock failure they instead set error attributes and forward straight back
 * to the edit view, often by calling the matching view method. Outcomes of most methods are also
 * written to a separate audit logger.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.AlertType;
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
import com.ralnoro.finserv.creditfraud.fcm.web.form.AlertTypeForm;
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

import java.lang.reflect.InvocationTargetException;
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
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;

/**
 *         Controller class for Preference tree which is accessed by user with
 *         privilege VIEWPREF. To view sections of System Administration, user
 *         should have privilege VIEWADMIN.
 */
public class PreferenceActions extends DispatchAction {

	/**
	 * Audit trail kept apart from diagnostics: in this class views are logged at info, completed
	 * changes at warn and failures at error. The detail strings for save audits are only built
	 * when warn is enabled.
	 */
	private static final Logger audit = LogManager.getLogger("Audit.Manager.PreferenceActions");
	/**
	 * Diagnostic logger for debug timings and serialization errors, separate from the audit
	 * category.
	 */
	private static final Log log = LogFactory.getLog(PreferenceActions.class);

	/**
	 * Service references are looked up once in the constructor. Struts shares one action instance
	 * across requests, so these fields hold no per-request state and must stay that way.
	 */
	private AppRegistry _appRegistry;
	private GridTemplateService _gridTemplateService;
	private ConfigurationService _configurationService;
	private DataMaskingService _dataMaskingService;
	private AuthorizationManager _authManager;
	private QueueService _queueService;

	/**
	 * Key extractor handed to ListUtil.listToMap in saveProperties, so submitted property names
	 * can be looked up against the stored properties of the same subtype.
	 */
	private class MapKeySystemProperty implements ListUtil.ListItemKey<String, SystemProperty> {
		@Override
		public String getKey(SystemProperty item) {
			return item.getName();
		}
	}
	
	/**
	 * Key extractor for saveTransactionDataMaskTypes; it keys stored field definitions by their
	 * Long id, matching the Long ids that come back in the form.
	 */
	private class MapKeyFieldDefinition implements ListUtil.ListItemKey<Long, FieldDefinition> {
		@Override
		public Long getKey(FieldDefinition item) {
			return item.getId();
		}
	}

	/**
	 * The fixed pool of alert type codes, 12 in all. createAlertType and viewAlertType subtract
	 * the codes already in use and take the rest in this array order, so reordering the array
	 * changes which code a new alert type gets.
	 */
	String[] alertTypeLetters = { "X", "A", "C", "O", "P", "H", "W", "T", "M", "R", "B", "D" };

	/**
	 * Initialised before the constructor body runs, from the same registry factory. It builds
	 * localized default names for new grid templates and alert types from the request's preferred
	 * locales.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/**
	 * Resolves each service by its registry bean name. A bean of another type fails the cast here,
	 * when the action is created, rather than at first use.
	 */
	public PreferenceActions() {
		super();
		_appRegistry = AppRegistryFactory.getAppRegistry();
		_gridTemplateService = (GridTemplateService) _appRegistry.getBean("gridTemplateService");
		_configurationService = (ConfigurationService) _appRegistry.getBean("configurationService");
		_dataMaskingService = (DataMaskingService) _appRegistry.getBean("dataMaskingService");
		_authManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");
		_queueService = (QueueService) _appRegistry.getBean("queueService");
	}

	/**
	 * Builds the tree page and requires VIEWPREF; without it an ApplicationException is thrown.
	 * The system administration nodes (property types, the call results marker and alert types)
	 * are added only for users who also hold VIEWADMIN.
	 */
	public ActionForward viewPreferencesTree(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		if (_authManager.isAuthorizedForPrivilege("VIEWPREF")) {
			// select all the grid templates and system grid templates

			List<GridTemplate> gridTemplates = _gridTemplateService.getGridTemplateList();
			// The service list is split in place. Analyst templates stay in gridTemplates while
			// the loop moves every other type into systemTemplates, so the list returned by the
			// service must support removal.
			List<GridTemplate> systemTemplates = new ArrayList<>();
			Iterator<GridTemplate> iter = gridTemplates.iterator();
			while (iter.hasNext()) {
				GridTemplate grid = iter.next();
				// The comparison is exact and case sensitive, so a template whose type is null or
				// spelled "analyst" goes to the system list.
				if (!"ANALYST".equals(grid.getType())) {
					systemTemplates.add(grid);
					iter.remove();
				}
			}
			req.setAttribute("gridTemplates", gridTemplates);
			req.setAttribute("systemTemplates", systemTemplates);

			// This attribute holds a privilege name rather than data.
			req.setAttribute("hasPrivilege", "VIEWPREF");
			
			// The VIEWADMIN check is nested inside the VIEWPREF branch, so VIEWADMIN alone never
			// shows the administration nodes.
			if (_authManager.isAuthorizedForPrivilege("VIEWADMIN")) {
				List<SystemProperty> pTypes = _configurationService.getSystemPropertyTypes();

				// Removes types in place before they reach the request. The tree therefore never
				// shows Console or AGS nodes, nor the further types hidden when XAMS is enabled.
				filterSystemPropertyTypes(pTypes);

				if (pTypes.size() <= 0)
					log.debug("No system property types found.");

				req.setAttribute("property_types", pTypes);
				// Here "callResults" holds the privilege name, not call result data;
				// viewCallResultsConfig puts the actual list under the same attribute name for its
				// own view.
				req.setAttribute("callResults", "VIEWADMIN");
				
				List<AlertType> alertTypes = _gridTemplateService.getAlertTypeList();
				req.setAttribute("alertTypes", alertTypes);
			}

			WebUtil.setParametersAsAttributes(req, new String[] { "method" });
			return mapping.findForward("treeView");
		} else {
			// Reached when VIEWPREF is missing; nothing has been placed in the request at this
			// point.
			throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
		}
	}

	/**
	 * Mutates the given list through its iterator rather than returning a new one, so callers see
	 * the filtered result and must pass a modifiable list. Matching is by exact type string.
	 */
	private void filterSystemPropertyTypes(List<SystemProperty> pTypes) {
		// always filter out Console and AGS property types
		String[] consolePropertyTypes = { "Console", "AGS" };
		// Console and AGS types are removed unconditionally, whatever the XAMS setting checked
		// next.
		Set<String> consolePropertyTypeSet = new HashSet<>(Arrays.asList(consolePropertyTypes));
		Iterator<SystemProperty> iterator = pTypes.iterator();
		while (iterator.hasNext()) {
			if (consolePropertyTypeSet.contains(iterator.next().getType())) {
				iterator.remove();
			}
		}

		// filter out IVR, ManagerWorkbench, Reports, AnalystWorkstation and JMS if
		// XAMS is enabled
		boolean xamsEnabled = _configurationService.getSystemPropertyValueAsBoolean("webapp.enableXAMS",
				false);
		// False is passed as the fallback value, so these five types stay visible unless
		// webapp.enableXAMS reads as true.
		if (xamsEnabled) {
			String[] hiddenPropertyTypes = { "AnalystWorkstation", "IVR", "JMS", "ManagerWorkbench", "Reports" };
			Set<String> hiddenPropertyTypeSet = new HashSet<>(Arrays.asList(hiddenPropertyTypes));
			Iterator<SystemProperty> iter = pTypes.iterator();
			while (iter.hasNext()) {
				if (hiddenPropertyTypeSet.contains(iter.next().getType())) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Creates a grid template with a generated, locale-specific default name and redirects to the
	 * template list with the new id. On a ServiceException the redirect instead carries an empty
	 * id, a message key and the localized error.
	 */
	@Audit(action = "CREATE")
	@CSRFProtect	
	public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		audit.debug("Creating a grid template ... ");

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplates"));
		try {

			// The name is the localized label followed by the UTC millisecond clock in
			// parentheses, e.g. a label "T" at 1234567 ms gives "T(1234567)", so repeated creates
			// normally get distinct names.
			String newGTName = this.resourceBundleUtil.getString("fcm.preferences.new.gridTemplateName.txt",
					Collections.list(req.getLocales())) + "(" + DateUtil.currentTimeInMillisUTC() + ")";

			GridTemplate newGridTemplate = _gridTemplateService.createGridTemplate(newGTName);

			// Both the id and the template object go onto the redirect as parameters.
			redirect.addParameter("grid_templateId", new Long(newGridTemplate.getId()));
			redirect.addParameter("grid_template", newGridTemplate);

			audit.warn("Created grid template {id:{}, name:{}}.", newGridTemplate.getId(), newGridTemplate.getName());

		} catch (ServiceException e) {
			audit.error("Failed to create a grid template.");

			// An empty grid_templateId separates this failure redirect from the success one, which
			// carries the new id.
			redirect.addParameter("grid_templateId", "");
			redirect.addParameter("confirmationMessage", "fcm.preferences.action.create.notCreated.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		}

		return redirect;
	}

	/**
	 * Allocates a new alert type from the first code in alertTypeLetters that the service does not
	 * report as used. Code, name and short name are all set to that code, and the label is the
	 * localized default plus the UTC millisecond clock. If all 12 codes are taken, nothing is
	 * created and only a message key is added to the redirect.
	 */
	@Audit(action = "createAlertType")
	@CSRFProtect	
	public ActionForward createAlertType(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Creating a new alert Type ... ");

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplates"));
		try {

			// Copies the array into a modifiable list before removing used codes; the list from
			// Arrays.asList alone does not support iterator removal.
			ArrayList availAlertTypes = new ArrayList(Arrays.asList(alertTypeLetters));
			List usedAlertTypes = _gridTemplateService.getUsedAlertTypes();
			Iterator iterator = availAlertTypes.iterator();
			while (iterator.hasNext()) {
				if (usedAlertTypes.contains(iterator.next())) {
					iterator.remove();
				}
			}
			String tempAlertType = "";
			String alertTypeName = "";
			String alertTypeShortName = "";
			String alertTypeLabel = this.resourceBundleUtil.getString("fcm.preferences.new.alertTypeLabel.txt",
					Collections.list(req.getLocales())) + "(" + DateUtil.currentTimeInMillisUTC() + ")";
			// An empty list means every code in alertTypeLetters is already used.
			if (!availAlertTypes.isEmpty()) {

				// Codes are tried in array order: if the service reports the first two codes as
				// used, the third entry becomes the new alert type.
				tempAlertType = (String) availAlertTypes.get(0);
				alertTypeName = tempAlertType;
				alertTypeShortName = tempAlertType;
				AlertType newAlertType = _gridTemplateService.createAlertType(tempAlertType, alertTypeName,
						alertTypeShortName, alertTypeLabel);

				// The list passed on still includes the code just taken, since it was computed
				// before createAlertType ran.
				redirect.addParameter("availAlertTypes", availAlertTypes);
				redirect.addParameter("newAlertType", newAlertType.getAlertType());
				redirect.addParameter("alertTypeObj", newAlertType);

				audit.warn("Created a new alert Type {id:{}, name:{}}.", newAlertType.getAlertType(),
						newAlertType.getAlertTypeName());
			} else {
				// 12 is the length of alertTypeLetters, the only source of new codes.
				audit.warn("Cannot create a new alert Type, since maximum 12 alert types have already been created");
				redirect.addParameter("confirmationMessage",
						"fcm.preferences.action.createAlertType.noAlertType.txt");
			}

		} catch (ServiceException e) {
			audit.error("Failed to create a new alert Type.");

			redirect.addParameter("alertType", "");
			redirect.addParameter("confirmationMessage", "fcm.preferences.action.createAlertType.notCreated.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		}

		return redirect;
	}

	/**
	 * Copies an existing grid template, named by the id parameter, and redirects to the list with
	 * the copy's id. A missing id raises NavigationException, a non-numeric one fails in
	 * Long.valueOf with NumberFormatException, and an unknown id raises ApplicationException
	 * before any copy is made.
	 */
	@Audit(action = "CREATE")
	@CSRFProtect	
	public ActionForward copy(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplates"));

		audit.debug("Copying grid template {id:{}} ...", req.getParameter("id"));
		if (req.getParameter("id") == null)
			throw new NavigationException();

		Long id = Long.valueOf(req.getParameter("id"));

		try {
			GridTemplate gridTemplate = _gridTemplateService.getGridTemplateByID(id);

			if (gridTemplate == null)
				throw new ApplicationException(
						new ResourceEntry("fcm.preferences.action.copyGridTemplate.notExist.txt"));

			// The copy itself is produced by the template's doCopy, given the request; this action
			// only reports the resulting id and name.
			GridTemplate copy = gridTemplate.doCopy(req);
			redirect.addParameter("grid_templateId", new Long(copy.getId()));
			redirect.addParameter("grid_template", copy);

			audit.warn("Copied from {id:{}}, created grid template {id:{}, name:{}}.", id, copy.getId(), copy.getName());

		} catch (ServiceException e) {
			audit.error("Failed to copy from grid template {id:{}}.", id);

			// On failure the redirect keeps the source id and names the source template in the
			// message parameters, which re-reads the template from the service.
			redirect.addParameter("grid_templateId", id);
			redirect.addParameter("confirmationMessage", "fcm.preferences.action.copy.notCopied.fmt.txt");
			redirect.addParameter("confirmationMsgParams", _gridTemplateService.getGridTemplateByID(id).getName());
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));

		} catch (OptimisticLockException oe) {
			audit.error("Failed to copy from grid template {id:{}}.", id);

			redirect.addParameter("grid_templateId", id);
			redirect.addParameter("confirmationMessage", "fcm.preferences.action.copy.notCopied.fmt.txt");
			redirect.addParameter("confirmationMsgParams", _gridTemplateService.getGridTemplateByID(id).getName());
			redirect.addParameter("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			// lockingError is set only for optimistic lock failures, marking a concurrent-edit
			// failure apart from other service errors; most other handlers in this class do the
			// same.
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		return redirect;
	}

	/**
	 * Deletes the grid template named by the id parameter. The template is loaded before the try
	 * block so its id, version and name are available to the audit lines and error message in both
	 * outcomes.
	 */
	@Audit(action = "DELETE")
	@CSRFProtect	
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
			throws ApplicationException {
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplates"));

		audit.debug("Deleting grid template {id:{}} ...", req.getParameter("id"));
		if (req.getParameter("id") == null)
			throw new NavigationException();

		Long id = Long.valueOf(req.getParameter("id"));
		GridTemplate gridTemplate = _gridTemplateService.getGridTemplateByID(id);

		try {
			_gridTemplateService.deleteGridTemplate(gridTemplate);

			audit.warn("Deleted grid template {id:{}, version:{}, name:{}}.", gridTemplate.getId(),
					gridTemplate.getVersion(), gridTemplate.getName());
		} catch (ServiceException e) {
			audit.error("Failed to delete grid template {id:{}, version:{}, name:{}}.", gridTemplate.getId(),
					gridTemplate.getVersion(), gridTemplate.getName());

			redirect.addParameter("grid_templateId", id);
			redirect.addParameter("confirmationMessage", "fcm.preferences.action.delete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", gridTemplate.getName());
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		} catch (OptimisticLockException oe) {
			audit.error("Failed to delete grid template {id:{}, version:{}, name:{}}.", gridTemplate.getId(),
					gridTemplate.getVersion(), gridTemplate.getName());

			redirect.addParameter("grid_templateId", id);
			redirect.addParameter("confirmationMessage", "fcm.preferences.action.delete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", gridTemplate.getName());
			redirect.addParameter("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		return redirect;
	}

	/**
	 * Deletes the alert type whose code arrives in the alertType parameter. Its configuration is
	 * loaded first so the audit lines and failure message can show its version and name. Unlike
	 * the grid template handlers, the failure redirect carries no id.
	 */
	@Audit(action = "deleteAlertType")
	@CSRFProtect	
	public ActionForward deleteAlertType(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplates"));

		audit.debug("Deleting alert type...");
		if (req.getParameter("alertType") == null)
			throw new NavigationException();

		String alertType = req.getParameter("alertType");

		AlertType alertTypeObj = _gridTemplateService.getAlertTypeConfig(alertType);
		try {
			_gridTemplateService.deleteAlertType(alertTypeObj);

			audit.warn("Deleted alert type {alertType:{}, version:{}, name:{}}.", alertTypeObj.getAlertType(),
					alertTypeObj.getVersion(), alertTypeObj.getAlertTypeName());
		} catch (ServiceException e) {
			audit.error("Failed to delete alert type {alertType:{}, version:{}, name:{}}.", alertTypeObj.getAlertType(),
					alertTypeObj.getVersion(), alertTypeObj.getAlertTypeName());

			redirect.addParameter("confirmationMessage", "fcm.preferences.action.deleteAlertType.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", alertTypeObj.getAlertTypeName());
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		} catch (OptimisticLockException oe) {
			audit.error("Failed to delete alert type {alertType:{}, version:{}, name:{}}.", alertTypeObj.getAlertType(),
					alertTypeObj.getVersion(), alertTypeObj.getAlertTypeName());

			redirect.addParameter("confirmationMessage", "fcm.preferences.action.deleteAlertType.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", alertTypeObj.getAlertTypeName());
			redirect.addParameter("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		return redirect;
	}

	/**
	 * Shows one grid template. The id must be numeric, since new Long throws NumberFormatException
	 * otherwise. hasAssignedStrategy is looked up separately and placed beside the template for
	 * the view.
	 */
	@Audit(action = "VIEW")
	public ActionForward viewGridTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing grid template {id:{}} ... ", req.getParameter("id"));
		if (req.getParameter("id") == null)
			throw new NavigationException();

		Long gridTemplateId = new Long(req.getParameter("id"));
		GridTemplate gridTemplate = _gridTemplateService.getGridTemplateByID(gridTemplateId);

		req.setAttribute("gridTemplate", gridTemplate);
		req.setAttribute("hasAssignedStrategy", _gridTemplateService.hasAssignedStrategy(gridTemplateId));

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		audit.info("Viewed grid template {id:{}, name:{}}.", gridTemplate.getId(), gridTemplate.getName());

		return mapping.findForward("viewGridTemplate");
	}

	/**
	 * Shows one account type, which the service resolves from both the grid template id and the
	 * account type id; both parameters are required.
	 */
	@Audit(action = "VIEW")
	public ActionForward viewAccountType(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing account type {id:{}} ... ", req.getParameter("accountTypeId"));
		if (req.getParameter("gridTemplateId") == null || req.getParameter("accountTypeId") == null)
			throw new NavigationException();

		// Long.parseLong here and new Long elsewhere both throw NumberFormatException on
		// non-numeric ids.
		Long gridTemplateId = Long.parseLong(req.getParameter("gridTemplateId"));
		Long accountTypeId = Long.parseLong(req.getParameter("accountTypeId"));

		AccountType accountType = _gridTemplateService.getAccountTypeByID(gridTemplateId, accountTypeId);
		req.setAttribute("accountType", accountType);

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		audit.info("Viewed account type {id:{}, name:{}}.", accountType.getId(), accountType.getName());

		return mapping.findForward("viewAccountType");
	}

	/**
	 * Shows one activity type resolved by grid template, account type and activity type ids,
	 * together with the owning template's type and whether XML names may be edited.
	 */
	@Audit(action = "VIEW")
	public ActionForward viewActivityType(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing activity type {id:{}} ... ", req.getParameter("activityTypeId"));
		if (req.getParameter("gridTemplateId") == null || req.getParameter("accountTypeId") == null
				|| req.getParameter("activityTypeId") == null)
			throw new NavigationException();

		Long gridTemplateId = new Long(req.getParameter("gridTemplateId"));
		Long accountTypeId = new Long(req.getParameter("accountTypeId"));
		Long transActivityId = new Long(req.getParameter("activityTypeId"));

		// The template type is looked up by id separately from the activity type and published as
		// templateType.
		String gridTemplateType = _gridTemplateService.getGridTemplateType(gridTemplateId);

		TransactionActivityType activityType = _gridTemplateService.getActivityTypeByID(gridTemplateId, accountTypeId,
				transActivityId);
		
		// The property falls back to false, so XML names stay read-only unless it reads as true.
		boolean xmlEditable = _configurationService.getSystemPropertyValueAsBoolean("webapp.sysGrid.xmlName.editable", Boolean.FALSE);

		req.setAttribute("activityType", activityType);
		req.setAttribute("templateType", gridTemplateType);
		req.setAttribute("xmlEditable", xmlEditable);

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		audit.info("Viewed account type {id:{}, name:{}}.", activityType.getId(), activityType.getName());

		return mapping.findForward("viewActivityType");
	}

	/**
	 * Loads call result settings with their system and transaction blocks, usage counts and usage
	 * details. It then publishes the settings three ways: as the list, as a map keyed "cr" plus
	 * id, and as pretty-printed JSON. saveCallResults calls this method to re-render the page
	 * after a failed save.
	 */
	@Audit(action = "VIEW")
	public ActionForward viewCallResultsConfig(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing settings of call results ... ");

		// Timestamps around each service group feed the debug timing lines below; they do not
		// affect the result.
		Date dt0 = new Date();
		List callResultSettings = _queueService.getCallResultConfigs();
		Date dt1 = new Date();
		// Elapsed times are integer divisions by 1000, so they are logged in whole seconds and
		// truncated: a 1500 ms step logs 1, and anything under a second logs 0.
		log.debug("dt1-dt0=" + (dt1.getTime() - dt0.getTime()) / 1000);

		req.setAttribute("callResults", callResultSettings);
		req.setAttribute("systemBlocks", _queueService.getBlocks("S"));
		req.setAttribute("transactionBlocks", _queueService.getBlocks("T"));
		req.setAttribute("usageCounts", _queueService.getCallResultUsageCounts());
		req.setAttribute("usageDetails", _queueService.getCallResultUsage(null));
		Date dt2 = new Date();
		log.debug("dt2-dt1=" + (dt2.getTime() - dt1.getTime()) / 1000);

		// Keys are "cr" followed by the setting id, e.g. id 42 becomes "cr42"; a later setting
		// with the same id replaces the earlier one.
		Map callResultSettingsMap = new HashMap<>();
		for (Iterator iterator = callResultSettings.iterator(); iterator.hasNext();) {
			ResultSetting rs = (ResultSetting) iterator.next();
			callResultSettingsMap.put("cr" + rs.getId(), rs);
		}
		req.setAttribute("initCallResultSettings_Map", callResultSettingsMap);
		Date dt3 = new Date();
		log.debug("dt3-dt2=" + (dt3.getTime() - dt2.getTime()) / 1000);

		// A new mapper is built on each call, and the view receives the JSON string, not the
		// objects.
		ObjectMapper mapper = new ObjectMapper();
		// don't fail on beans that have no serializable properties
		mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);

		ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
		try {
			req.setAttribute("initCallResultSettings_JSON", writer.writeValueAsString(callResultSettings));
		} catch (Exception e) {
			log.error(e);
			// Any serialization error is logged with the diagnostic logger and replaced by a
			// ServiceException carrying only a message key, so the original cause appears only in
			// that log.
			throw new ServiceException(
					new ResourceEntry("fcm.serviceException.queue.convertResultSettings.failed.txt"));
		}
		Date dt4 = new Date();
		log.debug("dt4-dt3=" + (dt4.getTime() - dt3.getTime()) / 1000);
		log.debug("dt4-dt0=" + (dt4.getTime() - dt0.getTime()) / 1000);
		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		audit.info("Viewed settings of call results.");

		return mapping.findForward("viewCallResults");
	}

	/**
	 * Follows the same pattern as viewCallResultsConfig for case management events: list, map
	 * keyed "evt" plus id (id 5 gives "evt5"), and JSON. saveCaseMgtEvents re-enters here after a
	 * failed save.
	 */
	@Audit(action = "VIEW")
	public ActionForward viewCaseMgtEventsConfig(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing settings of Case Mgt Event ... ");

		List caseMgtEvents = _queueService.getCaseMgtEventConfigs();
		req.setAttribute("caseMgtEvents", caseMgtEvents);

		Map caseMgtEventsMap = new HashMap<>();
		for (Iterator iterator = caseMgtEvents.iterator(); iterator.hasNext();) {
			CaseMgtEvent cme = (CaseMgtEvent) iterator.next();
			caseMgtEventsMap.put("evt" + cme.getId(), cme);
		}
		req.setAttribute("initCaseMgtEvents_Map", caseMgtEventsMap);

		ObjectMapper mapper = new ObjectMapper();
		// don't fail on beans that have no serializable properties
		mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);

		ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
		try {
			req.setAttribute("initCaseMgtEvents_JSON", writer.writeValueAsString(caseMgtEvents));
		} catch (Exception e) {
			log.error(e);
			throw new ServiceException(
					new ResourceEntry("fcm.serviceException.queue.convertCaseMgtEvents.failed.txt"));
		}

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		audit.info("Viewed case management events.");

		return mapping.findForward("viewCaseMgtEvents");
	}

	/**
	 * Prepares the alert type editor: the selected configuration, a choice list of codes it could
	 * switch to, and all alert types. It also adds key fields, whether the type is already
	 * assigned to field data, and minimum length options.
	 */
	@Audit(action = "VIEW")
	public ActionForward viewAlertType(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing AlertType ... ", req.getParameter("alertType"));
		if (req.getParameter("alertType") == null)
			throw new NavigationException();

		String aType = req.getParameter("alertType");
		AlertType alertTypeObj = _gridTemplateService.getAlertTypeConfig(aType);

		req.setAttribute("alertTypeCfg", alertTypeObj);

		// The choice list starts with the selected alert type itself. It is followed by one
		// placeholder AlertType per code not yet used, each labelled with the localized default
		// plus the current UTC millisecond clock.
		List availAlertTypes = new ArrayList();
		availAlertTypes.add(alertTypeObj);

		// Used codes are dropped and free ones become placeholders in array order; if all but the
		// last two codes are used, the list ends with placeholders for those two.
		ArrayList availAlertTypeString = new ArrayList(Arrays.asList(alertTypeLetters));
		List usedAlertTypeString = _gridTemplateService.getUsedAlertTypes();
		Iterator iterator = availAlertTypeString.iterator();
		while (iterator.hasNext()) {
			String nextStr = (String) iterator.next();
			if (usedAlertTypeString.contains(nextStr)) {
				iterator.remove();
			} else {
				AlertType temp = new AlertType();
				temp.setAlertType(nextStr);

				String alertTypeLabel = this.resourceBundleUtil.getString("fcm.preferences.new.alertTypeLabel.txt",
						Collections.list(req.getLocales())) + "(" + DateUtil.currentTimeInMillisUTC() + ")";

				temp.setAlertTypeLabel(alertTypeLabel);
				availAlertTypes.add(temp);
			}
		}

		req.setAttribute("availAlertTypes", availAlertTypes);

		List alertTypes = _gridTemplateService.getAlertTypeList();

		req.setAttribute("alertTypes", alertTypes);

		List keyFieldList = _gridTemplateService.getAlertTypeKeyFieldList();

		req.setAttribute("keyFieldList", keyFieldList);

		// check if the alertType is assigned to some field data
		boolean isAssignedAlertType = _gridTemplateService.isAssignedAlertType(aType);
		req.setAttribute("isAssignedAlertType", isAssignedAlertType);

		// Yields the integers 1 to 100. The list starts with 1, and the do-while adds 2, 3 and so
		// on until count reaches 100, after which 100 <= 99 ends the loop.
		Integer[] minLengthOptions = { 1 };
		List minLengthOpts = new ArrayList(Arrays.asList(minLengthOptions));
		int count = 1;
		do {

			count += 1;
			minLengthOpts.add(count);
		} while (count <= 99);

		req.setAttribute("minLengthOpts", minLengthOpts);

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		audit.info("Viewed Alert Type.");

		return mapping.findForward("viewAlertType");
	}

	/**
	 * Lists the system properties of one type and subtype; both parameters are required. The
	 * subtype label and the isSubTypeNode flag are passed through to the view unchanged.
	 * saveProperties re-enters here after a failed save, reading the same parameters from the
	 * still-current request.
	 */
	@Audit(action = "VIEW")
	public ActionForward viewProperties(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing properties of {type:{}} ... ", req.getParameter("propertyType"));
		if (req.getParameter("propertyType") == null || req.getParameter("propertySubType") == null)
			throw new NavigationException();

		String propertyType = req.getParameter("propertyType");
		String propertySubType = req.getParameter("propertySubType");
		// Boolean.valueOf treats a missing parameter, or any text other than a case-insensitive
		// "true", as false.
		boolean isSubTypeNode = Boolean.valueOf(req.getParameter("isSubTypeNode")).booleanValue();
		List properties = new ArrayList();

		properties = _configurationService.getSystemPropertiesBySubType(propertyType, propertySubType);

		req.setAttribute("propertyType", req.getParameter("propertyType"));
		req.setAttribute("propertySubType", req.getParameter("propertySubType"));
		req.setAttribute("propertySubTypeLabel", req.getParameter("propertySubTypeLabel"));
		req.setAttribute("isSubTypeNode", isSubTypeNode);
		req.setAttribute("properties", properties);

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		audit.info("Viewed {} properties of {type:{}, subtype:{}}.", properties.size(), propertyType, propertySubType);

		return mapping.findForward("viewProperties");
	}

	/**
	 * Loads the data masking settings and the available masking options for the masking page;
	 * saveDataMasking returns here when its save fails.
	 */
	@Audit(action = "VIEW")
	public ActionForward viewDataMasking(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing settings of data masking ... ");

		List dataMaskingTypes = new ArrayList();
		List maskingOptions = new ArrayList();
		dataMaskingTypes = _dataMaskingService.getDataMaskingList();
		maskingOptions = _dataMaskingService.getMaskingOptions();

		req.setAttribute("dataMaskingObjs", dataMaskingTypes);
		req.setAttribute("maskingOptions", maskingOptions);

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		audit.info("Viewed settings of data masking.");

		return mapping.findForward("viewDataMasking");
	}

	/**
	 * Loads the masking settings and the per-field transaction masking types. It also loads
	 * segment descriptions split into the two groups selected by true and false, published as
	 * system and flex segments. saveTransactionDataMaskTypes re-enters here after a failed save.
	 */
	@Audit(action = "VIEW")
	public ActionForward viewTransactionDataMasking(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing settings of transaction field data masking ... ");

		List dataMaskingTypes = new ArrayList();
		List transactionDataMaskType = new ArrayList();
		dataMaskingTypes = _dataMaskingService.getDataMaskingList();
		transactionDataMaskType = _dataMaskingService.getTransactionDataMaskTypes();

		req.setAttribute("dataMaskingObjs", dataMaskingTypes);
		req.setAttribute("transDataMaskTypes", transactionDataMaskType);

		List systemSegments = _dataMaskingService.getSegmentDescriptions(true);
		List flexSegments = _dataMaskingService.getSegmentDescriptions(false);
		req.setAttribute("systemSegments", systemSegments);
		req.setAttribute("flexSegments", flexSegments);

		WebUtil.setParametersAsAttributes(req, new String[] { "method" });

		audit.info("Viewed settings of transaction field data masking.");

		return mapping.findForward("viewTransactionDataMasking");
	}

	/**
	 * Rebuilds a grid template from the submitted form, including its version, and saves it with
	 * the form's account and activity selections. Success redirects with the id. A service or
	 * optimistic lock failure instead forwards to the view with the stored template reloaded, so
	 * the user sees current data beside the error.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect	
	public ActionForward saveGridTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		GridTemplateForm gridTempForm = (GridTemplateForm) form;

		audit.debug("Saving grid template {id:{}} ... ", gridTempForm.getId());

		// A fresh object is built instead of loading the stored one, so only the fields copied
		// below reach the service, the version among them.
		GridTemplate gridTemp = new GridTemplate();
		List accountConfigs;

		List activityConfigs;

		accountConfigs = gridTempForm.getGridTemplateConfigForAccounts();

		activityConfigs = gridTempForm.getActivityConfigs();

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplate"));

		gridTemp.setDescription(gridTempForm.getDescription());
		gridTemp.setId(gridTempForm.getId());
		gridTemp.setName(gridTempForm.getName());
		gridTemp.setVersion(gridTempForm.getVersion());

		gridTemp.setType(((GridTemplateForm) form).getType());
		gridTemp.setLookBackDays(((GridTemplateForm) form).getLookBackDays());
		gridTemp.setHistoryDays(((GridTemplateForm) form).getHistoryDays());

		try {
			_gridTemplateService.saveGridTemplate(gridTemp, accountConfigs, activityConfigs);

			redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveGridTemplate.success.txt");

			// only notify ose to reload if the grid template type is XAMS
			if ("XAMS".equalsIgnoreCase(gridTemp.getType())) {
				// The reload notice is sent only after the save returned without an exception, and
				// the type test ignores case.
				OseAdmin.notifyOseReload(OseAdmin.ReloadType.XAMS, 0L);
			}

			// The audit detail lists the ids of selected entries, each followed by a comma:
			// accounts 3 and 5 selected out of 3, 4 and 5 give "Selected accounts: [3,5,]".
			if (audit.isWarnEnabled()) {
				StringBuilder sbAccounts = new StringBuilder();
				sbAccounts.append("Selected accounts: [");
				for (GridTemplateConfig config : (List<GridTemplateConfig>) accountConfigs) {
					if (config.isAccountSelected()) {
						sbAccounts.append(config.getAccountTypeId()).append(",");
					}
				}
				sbAccounts.append("]");

				StringBuilder sbActivities = new StringBuilder();
				sbActivities.append("Selected activities: [");
				for (GridTemplateConfig config : (List<GridTemplateConfig>) activityConfigs) {
					if (config.isActivitySelected()) {
						sbActivities.append(config.getTransActivityId()).append(",");
					}
				}
				sbActivities.append("]");

				audit.warn("Saved grid template {id:{}, version:{}, name:{}} with \n{} \n{}", gridTemp.getId(),
						gridTemp.getVersion(), gridTemp.getName(), sbAccounts.toString(), sbActivities.toString());
			}

		} catch (ServiceException e) {
			audit.error("Failed to save grid template {id:{}, version:{}, name:{}}.", gridTemp.getId(),
					gridTemp.getVersion(), gridTemp.getName());

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveGridTemplate.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

			// Reloads from the service rather than reusing the form, so the view shows what is
			// stored, not the rejected edit.
			req.setAttribute("gridTemplate", _gridTemplateService.getGridTemplateByID(new Long(gridTemp.getId())));
			req.setAttribute("hasAssignedStrategy",
					_gridTemplateService.hasAssignedStrategy(new Long(gridTemp.getId())));

			return mapping.findForward("viewGridTemplate");
		} catch (OptimisticLockException oe) {
			audit.error("Failed to save grid template {id:{}, version:{}, name:{}}.", gridTemp.getId(),
					gridTemp.getVersion(), gridTemp.getName());

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveGridTemplate.notSaved.txt");
			req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);

			req.setAttribute("gridTemplate", _gridTemplateService.getGridTemplateByID(new Long(gridTemp.getId())));
			req.setAttribute("hasAssignedStrategy",
					_gridTemplateService.hasAssignedStrategy(new Long(gridTemp.getId())));

			return mapping.findForward("viewGridTemplate");
		}

		redirect.addParameter("id", new Long(gridTemp.getId()));

		return redirect;
	}

	/**
	 * Saves an account type's name and description and its activity selections under the owning
	 * grid template, then redirects with both ids. Failures forward back to viewAccountType with
	 * the stored record reloaded.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect	
	public ActionForward saveAccountType(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		GridTemplateForm gridTempForm = (GridTemplateForm) form;

		audit.debug("Saving account type {id:{}} ... ", gridTempForm.getId());

		// Like saveGridTemplate, this builds a new object from form fields only; the form's id and
		// version serve as the account type's id and version.
		AccountType accountType = new AccountType();
		accountType.setId(gridTempForm.getId());
		accountType.setVersion(gridTempForm.getVersion());
		accountType.setName(gridTempForm.getName());
		accountType.setDescription(gridTempForm.getDescription());
		accountType.setGridTemplateId(gridTempForm.getGridTemplateId());

		List activityConfigs = gridTempForm.getActivityConfigs();
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listAccountType"));
		try {
			_gridTemplateService.saveAccountType(accountType, activityConfigs);

			redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveAccount.success.txt");

			if (audit.isWarnEnabled()) {
				StringBuilder sbActivities = new StringBuilder();
				sbActivities.append("Selected activities: [");
				for (GridTemplateConfig config : (List<GridTemplateConfig>) activityConfigs) {
					if (config.isActivitySelected()) {
						sbActivities.append(config.getTransActivityId()).append(",");
					}
				}
				sbActivities.append("]");
				audit.warn("Saved account type {id:{}, version:{}, name:{}} with \n{}.", accountType.getId(),
						accountType.getVersion(), accountType.getName(), sbActivities.toString());
			}

		} catch (ServiceException e) {
			audit.error("Failed to save account type {id:{}, version:{}, name:{}}.", accountType.getId(),
					accountType.getVersion(), accountType.getName());

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveAccount.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			req.setAttribute("accountType", _gridTemplateService.getAccountTypeByID(
					new Long(accountType.getGridTemplateId()), new Long(accountType.getId())));

			WebUtil.setParametersAsAttributes(req, new String[] { "method" });
			return mapping.findForward("viewAccountType");
		} catch (OptimisticLockException oe) {
			audit.error("Failed to save account type {id:{}, version:{}, name:{}}.", accountType.getId(),
					accountType.getVersion(), accountType.getName());

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveAccount.notSaved.txt");
			req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);

			req.setAttribute("accountType", _gridTemplateService.getAccountTypeByID(
					new Long(accountType.getGridTemplateId()), new Long(accountType.getId())));

			WebUtil.setParametersAsAttributes(req, new String[] { "method" });
			return mapping.findForward("viewAccountType");
		}

		redirect.addParameter("gridTemplateId", new Long(accountType.getGridTemplateId()));
		redirect.addParameter("accountTypeId", new Long(accountType.getId()));

		return redirect;
	}

	/**
	 * Saves an activity type's name, propagation policy and flags together with its field
	 * selections. On success the redirect repeats all three ids and every propagation setting from
	 * the form. On failure the stored activity type is reloaded and shown with the error.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect		
	public ActionForward saveActivityType(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		GridTemplateForm gform = (GridTemplateForm) form;

		audit.debug("Saving activity type {id:{}} ... ", gform.getId());

		TransactionActivityType activityType = new TransactionActivityType();
		List fieldConfigs = gform.getFieldConfigs();

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listActivityType"));

		activityType.setId(gform.getId());
		// The name is trimmed before saving, so leading or trailing spaces typed in the form are
		// never stored.
		activityType.setName(gform.getName().trim());
		activityType.setVersion(gform.getVersion());
		activityType.setGridTemplateId(gform.getGridTemplateId());
		activityType.setAccountTypeId(gform.getAccountTypeId());
		activityType.setFieldPropagationPolicy(gform.getFieldPropagationPolicy());
		activityType.setPropagateFieldEdits(gform.isPropagateFieldEdits());
		activityType.setPropagateFieldSelections(gform.isPropagateFieldSelections());
		activityType.setPropagateFieldDeselections(gform.isPropagateFieldDeselections());

		try {
			_gridTemplateService.saveActivityType(activityType, fieldConfigs);

			redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveActivity.success.txt");

			if (audit.isWarnEnabled()) {
				StringBuilder sbFields = new StringBuilder();
				sbFields.append("Selected fields: [");
				for (GridTemplateConfig config : (List<GridTemplateConfig>) fieldConfigs) {
					if (config.isFieldSelected()) {
						sbFields.append(config.getGridFieldId()).append(",");
					}
				}
				sbFields.append("]");
				audit.warn("Saved activity type {id:{}, version:{}, name:{}} with \n{}.", activityType.getId(),
						activityType.getVersion(), activityType.getName(), sbFields.toString());
			}

		} catch (ServiceException e) {
			audit.error("Failed to save activity type {id:{}, version:{}, name:{}}.", activityType.getId(),
					activityType.getVersion(), activityType.getName());

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveActivity.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

			req.setAttribute("activityType", _gridTemplateService.getActivityTypeByID(gform.getGridTemplateId(),
					gform.getAccountTypeId(), gform.getId()));

			WebUtil.setParametersAsAttributes(req, new String[] { "method" });
			return mapping.findForward("viewActivityType");
		} catch (OptimisticLockException oe) {
			audit.error("Failed to save activity type {id:{}, version:{}, name:{}}.", activityType.getId(),
					activityType.getVersion(), activityType.getName());

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveActivity.notSaved.txt");
			req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);

			req.setAttribute("activityType", _gridTemplateService.getActivityTypeByID(gform.getGridTemplateId(),
					gform.getAccountTypeId(), gform.getId()));

			WebUtil.setParametersAsAttributes(req, new String[] { "method" });
			return mapping.findForward("viewActivityType");
		}

		redirect.addParameter("gridTemplateId", new Long(gform.getGridTemplateId()));
		redirect.addParameter("accountTypeId", new Long(gform.getAccountTypeId()));
		redirect.addParameter("activityTypeId", new Long(gform.getId()));
		redirect.addParameter("fieldPropagationPolicy", gform.getFieldPropagationPolicy());
		redirect.addParameter("propagateFieldEdits", gform.isPropagateFieldEdits());
		redirect.addParameter("propagateFieldSelections", gform.isPropagateFieldSelections());
		redirect.addParameter("propagateFieldDeselections", gform.isPropagateFieldDeselections());

		return redirect;
	}

	/**
	 * Saves edited call result settings and deletes those in the deletion list in a single service
	 * call. The failure paths set message attributes and then call viewCallResultsConfig directly.
	 * They return its forward, and the attributes survive because no redirect occurs.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect	
	public ActionForward saveCallResults(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Saving settings of call results ... ");

		CallResultsForm cform = (CallResultsForm) form;

		List resultSettings = cform.getCallResultSettings();
		List deletionList = cform.getDeletionList();

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listCallResults"));

		try {
			_queueService.saveCallResults(resultSettings, deletionList);

			redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveCallResults.success.txt");

			if (audit.isWarnEnabled()) {
				StringBuilder sb = new StringBuilder();
				for (ResultSetting rs : (List<ResultSetting>) resultSettings) {
					sb.append("{id:").append(rs.getId()).append(", name:").append(rs.getCallResult()).append("} ");
				}
				// The count in the audit line is saved plus deleted, e.g. three edited settings
				// and one deletion log 4.
				audit.warn("Changed {} call results as follows: \nSaved {}. \nDeleted {}",
						resultSettings.size() + deletionList.size(), sb.toString(), deletionList.toString());
			}

			return redirect;

		} catch (ServiceException e) {
			audit.error("Failed to save settings of call result.");

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveCallResults.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			return viewCallResultsConfig(mapping, cform, req, res);
		} catch (OptimisticLockException oe) {
			audit.error("Failed to save settings of call result.");

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveCallResults.notSaved.txt");
			req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);

			return viewCallResultsConfig(mapping, cform, req, res);
		}
	}

	/**
	 * Saves the submitted case management event configurations; a failure re-renders through
	 * viewCaseMgtEventsConfig, which reloads the stored events.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect	
	public ActionForward saveCaseMgtEvents(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Saving case management events ... ");

		CaseMgtEventForm cform = (CaseMgtEventForm) form;

		List caseMgtEvents = cform.getCaseMgtEvtConfigs();

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listCaseMgtEvent"));

		try {
			_queueService.saveCaseMgtEvents(caseMgtEvents);

			redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveCaseMgtEvents.success.txt");

			if (audit.isWarnEnabled()) {
				StringBuilder sb = new StringBuilder();
				for (CaseMgtEvent cme : (List<CaseMgtEvent>) caseMgtEvents) {
					sb.append("{id:").append(cme.getId()).append(", name:").append(cme.getEventName()).append("} ");
				}
				audit.warn("Changed {} case management events as follows: \nSaved {}.", caseMgtEvents.size(),
						sb.toString());
			}

			return redirect;

		} catch (ServiceException e) {
			audit.error("Failed to save case management events.");

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveCaseMgtEvents.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			return viewCaseMgtEventsConfig(mapping, cform, req, res);
		} catch (OptimisticLockException oe) {
			audit.error("Failed to save case management events.");

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveCaseMgtEvents.notSaved.txt");
			req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);

			return viewCaseMgtEventsConfig(mapping, cform, req, res);
		}
	}

	/**
	 * Saves only those properties of one type and subtype whose submitted value differs from the
	 * stored one. The form's arrays are read in step by index, so value, editable, type, subtype
	 * and version must each have at least as many entries as name. When nothing differs the
	 * service is not called, yet the success message is still shown.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect	
	public ActionForward saveProperties(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Saving properties of property type {id:{}} ... ", req.getParameter("propertyType"));

		PropertyForm pform = (PropertyForm) form;

		SystemProperty property = new SystemProperty();
		List<SystemProperty> currProperties = new ArrayList<>();
		List<SystemProperty> properties = new ArrayList<>();

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listProperties"));

		String propertyType = req.getParameter("propertyType");
		String propertySubType = req.getParameter("propertySubType");
		String propertySubTypeLabel = req.getParameter("propertySubTypeLabel");
		boolean isSubTypeNode = Boolean.valueOf(req.getParameter("isSubTypeNode")).booleanValue();

		currProperties = _configurationService.getSystemPropertiesBySubType(propertyType, propertySubType);
		// Stored properties are mapped by name. Form rows whose name is not in this subtype are
		// skipped, so a request cannot add properties here.
		Map mapProperties = ListUtil.listToMap(currProperties, new MapKeySystemProperty());

		StringBuilder sb = new StringBuilder();

		String[] name = pform.getName();
		for (int i = 0; i < name.length; i++) {
			SystemProperty currProperty = (SystemProperty) mapProperties.get(name[i]);
			if (currProperty == null) {
				continue;
			}

			property = new SystemProperty();
			
			String newValue = pform.getValue()[i];

			// only editable properties whose value actually changed are saved
			if (pform.getEditable()[i]) {
				// Rows where both the new and the stored value are empty are skipped outright.
				if (!StringUtil.isEmpty(newValue) || !StringUtil.isEmpty(currProperty.getValue())) {
					// Differences only in trailing spaces do not count: stored "abc" and submitted
					// "abc  " save nothing, while "abd" is saved.
					if (!StringUtil.equalsIgnoreTrailingSpaces(newValue, currProperty.getValue())) {
						property.setName(name[i]);
						property.setType(pform.getType()[i]);
						property.setSubType(pform.getSubtype()[i]);
						property.setSubTypeLabel(propertySubTypeLabel);

						// The saved value is trimmed at both ends, while the comparison above only
						// ignored trailing spaces, so a value differing by leading spaces is saved
						// without them.
						property.setValue(pform.getValue()[i].trim());

						long version = pform.getVersion()[i];
						property.setVersion(version);
						properties.add(property);
						
						if (audit.isWarnEnabled()) {
							sb.append("{").append(name[i]).append(":").append(property.getValue()).
							append(" (was:").append(currProperty.getValue()).append(")} ");
						}
					}
				}
			}
		}

		try {
			if (!properties.isEmpty()) {
				_configurationService.saveSystemProperties(properties);

				if (audit.isWarnEnabled()) {
					audit.warn("Saved {} properties of {type:{}, subtype:{}} as follows: \n{}.", properties.size(),
							propertyType, propertySubType, sb.toString());
				}
			} else {
				if (audit.isWarnEnabled()) {
					audit.warn("No changes are made to properties of {type:{}, subtype:{}}.", propertyType,
							propertySubType);
				}
			}

			// The success key is added whether or not anything was saved.
			redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveProperties.success.txt");

		} catch (ServiceException e) {
			audit.error("Failed to save properties of {type:{}, subtype:{}}.", propertyType, propertySubType);

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveProperties.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

			// Re-renders the property page via viewProperties, which reads propertyType and
			// propertySubType from this same request.
			return viewProperties(mapping, pform, req, res);

		} catch (OptimisticLockException oe) {
			audit.error("Failed to save properties of {type:{}, subtype:{}}.", propertyType, propertySubType);

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveProperties.notSaved.txt");
			req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);

			return viewProperties(mapping, pform, req, res);
		}

		redirect.addParameter("propertyType", propertyType);
		redirect.addParameter("propertySubType", propertySubType);
		redirect.addParameter("propertySubTypeLabel", propertySubTypeLabel);
		redirect.addParameter("isSubTypeNode", isSubTypeNode);

		return redirect;
	}

	/**
	 * Saves the masking option for every submitted masking type without comparing against stored
	 * values, then redirects with the dataMaskingNodeId it received. Only ServiceException is
	 * handled here, and the failure view is rebuilt by viewDataMasking.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect	
	public ActionForward saveDataMasking(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Saving settings of data masking ... ");

		DataMaskingForm dmForm = (DataMaskingForm) form;
		DataMasking dataMaskingObj = new DataMasking();
		List dataMaskingObjs = new ArrayList();

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listDataMasking"));

		String dataMaskingNodeId = req.getParameter("dataMaskingNodeId");
		String[] maskingTypes = dmForm.getMaskingTypes();

		StringBuilder sb = new StringBuilder();

		// maskingTypes sets the row count, and the options and versions arrays are indexed in step
		// with it.
		for (int i = 0; i < maskingTypes.length; i++) {
			dataMaskingObj = new DataMasking();
			dataMaskingObj.setMaskingType(dmForm.getMaskingTypes()[i]);
			dataMaskingObj.setMaskingOption(dmForm.getMaskingOptions()[i]);
			int version = dmForm.getVersions()[i];
			dataMaskingObj.setVersion(version);

			dataMaskingObjs.add(dataMaskingObj);
			if (audit.isWarnEnabled()) {
				sb.append("{").append(dataMaskingObj.getMaskingType()).append(":")
						.append(dataMaskingObj.getMaskingOption()).append("} ");
			}
		}

		try {
			_dataMaskingService.saveDataMasking(dataMaskingObjs);

			redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveDataMasking.success.txt");

			if (audit.isWarnEnabled()) {
				audit.warn("Saved {} settings of data masking as follows: \n{}.", dataMaskingObjs.size(),
						sb.toString());
			}

		} catch (ServiceException e) {
			audit.error("Failed to save settings of data masking.");

			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveDataMasking.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

			return viewDataMasking(mapping, dmForm, req, res);
		}

		redirect.addParameter("dataMaskingNodeId", dataMaskingNodeId);

		return redirect;
	}

	/**
	 * Saves per-field masking type and hyperlink template changes for transaction fields, matching
	 * each submitted row to the stored definition by id. Rows that are unknown, stale by version
	 * or unchanged are left out, and the service is called only when at least one row remains. The
	 * message key reports either success or that nothing changed.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect	
	public ActionForward saveTransactionDataMaskTypes(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Saving settings of transaction field display option ... ");

		DataMaskingForm dmForm = (DataMaskingForm) form;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listTransDataMaskType"));

		String transDataMaskingNodeId = req.getParameter("transDataMaskingNodeId");
		try {
			List fieldDisplaySettings = new ArrayList();
			Map mapCurrFieldDefs = null;
			List currFieldDefs = _dataMaskingService.getTransactionDataMaskTypes();
			// Stored definitions are re-read on each save, so the comparisons below are against
			// current data, not what the page showed.
			mapCurrFieldDefs = ListUtil.listToMap(currFieldDefs, new MapKeyFieldDefinition());
			
			StringBuilder sb = new StringBuilder("Updated fields: ");
			FieldDefinition setting, currFieldDef;
			Long id;
			int version;
			String maskingType, hyperlinkTemplate;
			for (int i = 0; i < dmForm.getIds().length; i++) {
				id = dmForm.getIds()[i];
				version = dmForm.getVersions()[i];
				// A blank or all-space masking type becomes null, and anything else is trimmed: "
				// " gives null, " X " gives "X".
				maskingType = StringUtil.isEmptyIgnoreSpace(dmForm.getMaskingTypes()[i])? null : dmForm.getMaskingTypes()[i].trim();
				// Only a null hyperlink stays null; an empty string remains empty after trim,
				// unlike the masking type.
				hyperlinkTemplate = dmForm.getHyperlinkTemplates()[i] != null ? dmForm.getHyperlinkTemplates()[i].trim() : null;
				
				// skip unknown fields and fields whose version no longer matches
				currFieldDef = (FieldDefinition) mapCurrFieldDefs.get(id);
				// A version mismatch drops the row quietly rather than raising a locking error:
				// stored version 3 against form version 2 means that row is not saved.
				if (currFieldDef == null || currFieldDef.getVersion() != version) {
					continue;
				}
				
				// A row counts as changed when either value differs under
				// StringUtil.contentEquals; the name is copied from the stored definition, not the
				// form.
				if (!StringUtil.contentEquals(maskingType, currFieldDef.getMaskingType())
						|| !StringUtil.contentEquals(hyperlinkTemplate, currFieldDef.getHyperlinkTemplate())) {
					setting = new FieldDefinition();
					setting.setId(id);
					setting.setVersion(version);
					setting.setName(currFieldDef.getName());
					setting.setMaskingType(maskingType); 
					setting.setHyperlinkTemplate(hyperlinkTemplate);
					fieldDisplaySettings.add(setting);
					
					if (audit.isWarnEnabled()) {
						sb.append("{").append(setting.getName()).append(":").append(setting.getMaskingType())
							.append(",").append(setting.getHyperlinkTemplate()).append("} ");
					}
				}
			}
			
			if (!fieldDisplaySettings.isEmpty()) {
				_dataMaskingService.saveTransactionDataMaskTypes(fieldDisplaySettings);
				redirect.addParameter("confirmationMessage",
					"fcm.preferences.action.saveTransDataMaskType.success.txt");
			} else {
				redirect.addParameter("confirmationMessage",
					"fcm.preferences.action.saveTransDataMaskType.noDataChange.txt");
			}
			
			redirect.addParameter("transDataMaskingNodeId", transDataMaskingNodeId);
			
			if (audit.isWarnEnabled()) {
				audit.warn("Saved {} settings of transaction field display option. \n{}.", 
						fieldDisplaySettings.size(), sb.toString());
			}
		} catch (OptimisticLockException oe) {
			// Unlike the other save handlers, this optimistic lock path sets no lockingError
			// attribute, and it also logs the full exception to the diagnostic log.
			audit.error("Failed to save transaction field data display options.");
			log.error("Failed to save transaction field data display options.", oe);
			
			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveTransDataMaskType.notSaved.txt");
			req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			return viewTransactionDataMasking(mapping, dmForm, req, res);
		} catch (ServiceException e) {
			audit.error("Failed to save transaction field data display options.");
			log.error("Failed to save transaction field data display options.", e);
			
			req.setAttribute("confirmationMessage", "fcm.preferences.action.saveTransDataMaskType.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			return viewTransactionDataMasking(mapping, dmForm, req, res);
		}
		
		return redirect;
	}

	/**
	 * Saves an alert type edited in the form, possibly under a new code. The stored configuration
	 * is looked up by the previousAlertType parameter and passed to the service together with the
	 * new values and the raw isAssignedAlertType text. Success redirects with the saved code.
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect	
	public ActionForward saveAlertTypeCfg(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Saving AlertTypeCfg ... ", req.getParameter("alertType"));

		ActionRedirect redirect = new ActionRedirect(mapping.findForward("listAlertType"));

		String aType = req.getParameter("previousAlertType");
		AlertType previousAlertType = _gridTemplateService.getAlertTypeConfig(aType);

		// The string is forwarded as received, both onto the redirect and into the service call,
		// without parsing.
		String isAssignedAlertType = req.getParameter("isAssignedAlertType");
		redirect.addParameter("isAssignedAlertType", isAssignedAlertType);

		AlertTypeForm alertTypeForm = (AlertTypeForm) form;

		AlertType alertTypeCfg = new AlertType();
		try {
			// Form properties are copied by name onto a new AlertType. A copy error is only logged
			// at debug with a stack trace, and the save continues with whatever was copied.
			BeanUtils.copyProperties(alertTypeCfg, alertTypeForm);
		} catch (IllegalAccessException e) {
			log.debug("Error fetching alertType config from form");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			log.debug("Error fetching alertType config from form");
			e.printStackTrace();
		}

		try {
			_gridTemplateService.saveAlertTypeCfg(alertTypeCfg, previousAlertType, isAssignedAlertType);

			redirect.addParameter("alertType", alertTypeCfg.getAlertType());

			redirect.addParameter("confirmationMessage", "fcm.preferences.alertType.saveAlertTypeCfg.success.txt");
			if (audit.isWarnEnabled()) {
				audit.warn("Saved AlertTypeCfg {type:{}, version:{}, name:{}}", alertTypeCfg.getAlertType(),
						alertTypeCfg.getVersion(), alertTypeCfg.getAlertTypeName());
			}

		} catch (ServiceException e) {
			audit.error("Failed to save AlertTypeCfg {type:{}, version:{}, name:{}}", alertTypeCfg.getAlertType(),
					alertTypeCfg.getVersion(), alertTypeCfg.getAlertTypeName());

			req.setAttribute("confirmationMessage", "fcm.preferences.alertType.saveAlertTypeCfg.notSaved.txt");
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

			// On failure the submitted configuration, not the stored one, is shown again with the
			// current list of alert types.
			req.setAttribute("alertTypeCfg", alertTypeCfg);

			req.setAttribute("alertTypes", _gridTemplateService.getAlertTypeList());

			return mapping.findForward("viewAlertType");
		} catch (OptimisticLockException oe) {
			audit.error("Failed to save AlertTypeCfg {type:{}, version:{}, name:{}}", alertTypeCfg.getAlertType(),
					alertTypeCfg.getVersion(), alertTypeCfg.getAlertTypeName());

			req.setAttribute("confirmationMessage", "fcm.preferences.alertType.saveAlertTypeCfg.notSaved.txt");
			req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
			req.setAttribute("lockingError", Boolean.TRUE);

			req.setAttribute("alertTypeCfg", alertTypeCfg);

			req.setAttribute("alertTypes", _gridTemplateService.getAlertTypeList());

			return mapping.findForward("viewAlertType");
		}

		return redirect;
	}

	/**
	 * Asks the grid template service to flush its grid cache and forwards to the refreshGridCache
	 * view with a completed or failed message key. Unlike the save handlers, a failure adds no
	 * errorMessage.
	 */
	@Audit(action = "VIEW")
	public ActionForward refreshGridCache(ActionMapping mapping, ActionForm form, HttpServletRequest req,
			HttpServletResponse res) throws ApplicationException {
		audit.debug("Flushing grid cache ... ");

		try {
			_gridTemplateService.flushGridCache();

			audit.warn("Flushed grid cache.");
			log.debug("Flushed grid cache.");

			req.setAttribute("confirmationMessage", "fcm.preferences.action.refreshCacheCompleted.txt");

		} catch (ServiceException e) {
			audit.error("Failed to flush grid cache.");
			log.debug("Flush grid cache failed.");

			req.setAttribute("confirmationMessage", "fcm.preferences.action.refreshCacheFailed.txt");
		}

		return mapping.findForward("refreshGridCache");
	}
}
