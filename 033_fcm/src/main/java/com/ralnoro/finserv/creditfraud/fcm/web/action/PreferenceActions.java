/*
 * Handles the preference screens as a Struts DispatchAction, where one request parameter picks
 * which public method runs; the screens cover grid templates with their account types and activity
 * types, system properties and data masking settings. View methods check the ids they need in the
 * request parameters, load objects from the services and store them as request attributes. They
 * then forward to a named view. Create, copy, delete and save methods first run the CSRF aspect's
 * advice and then build domain objects from the form or parameters before calling a service. On
 * success they redirect with parameters that point back at the item; on a service or locking
 * failure they mostly forward to the matching view with message attributes instead.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.common.service.SystemProperty;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.AccountType;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.TransactionActivityType;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.TransactionService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.DataMaskingForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.GridTemplateForm;
import com.ralnoro.finserv.creditfraud.fcm.web.form.PropertyForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

public class PreferenceActions extends DispatchAction {
  private static final Log log = LogFactory.getLog(PreferenceActions.class);

  /**
   * Taken once when the action is built, then used to look up the four service beans below by
   * name; none of these fields is reassigned afterwards.
   */
  private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();

  /**
   * Service beans are cast from registry lookups; a bean whose type does not match fails with
   * ClassCastException when the action is built, not on first use.
   */
  private TransactionService _transactionService = (TransactionService) _appRegistry.getBean("transactionService");
  private ConfigurationService _configurationService = (ConfigurationService) _appRegistry.getBean("configurationService");
  private DataMaskingService _dataMaskingService = (DataMaskingService) _appRegistry.getBean("dataMaskingService");
  private AuthorizationManager _authManager = (AuthorizationManager) _appRegistry.getBean("authorizationManager");

  /** Builds the preferences tree */
  public ActionForward viewPreferencesTree(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {
    // Without VIEWPREF the method throws instead of forwarding, so the tree is never built for
    // such a user.
    if (_authManager.isAuthorizedForPrivilege("VIEWPREF")) {
      List<GridTemplate> gridTemplates = _transactionService.getGridTemplateList();

      List<GridTemplate> systemTemplates = new ArrayList<GridTemplate>();
      // Splits the service's list in place: non-ANALYST templates move to systemTemplates and are
      // removed through the iterator, so gridTemplates keeps only ANALYST ones. For types
      // [ANALYST, SYSTEM, ANALYST] it ends with two entries, and systemTemplates holds one. A null
      // type counts as non-ANALYST. The returned list must support removal.
      Iterator<GridTemplate> iter = gridTemplates.iterator();
      while (iter.hasNext()) {
        GridTemplate grid = iter.next();
        if (!"ANALYST".equals(grid.getType())) {
          systemTemplates.add(grid);
          iter.remove();
        }
      }

      req.setAttribute("gridTemplates", gridTemplates);
      req.setAttribute("systemTemplates", systemTemplates);

      // The attribute value is the privilege name itself rather than a boolean.
      req.setAttribute("hasPrivilege", "VIEWPREF");
      // System property types and the data masking node are added only for VIEWADMIN holders;
      // without it neither attribute is set, so the view sees them as absent rather than empty.
      if (_authManager.isAuthorizedForPrivilege("VIEWADMIN")) {
        List<SystemProperty> pTypes = _configurationService.getSystemPropertyTypes();
        filterSystemPropertyTypes(pTypes);
        // An empty list is only logged at debug level; it is still stored so the view gets an
        // empty list.
        if (pTypes.size() <= 0)
          log.debug("No system property types found.");
        req.setAttribute("property_types", pTypes);
        req.setAttribute("viewDataMasking", "VIEWADMIN");
      }
      // WebUtil is given the name of the dispatch parameter, "method", before the forward, as
      // every view method here does.
      WebUtil.setParametersAsAttributes(req, new String[] {"method"});
      return mapping.findForward("treeView");
    }
    else {
      throw new ApplicationException(new ResourceEntry("fcm.appException.mainAction.msg.txt"));
    }
  }

  /**
   * Removes entries from the given list in place by exact, case-sensitive type match, so callers
   * see the filtered list without a return value. With XAMS on, [Console, IVR, Reports, Other]
   * becomes [Other]; with it off, it becomes [IVR, Reports, Other]. Entries with a null type are
   * never removed.
   */
  private void filterSystemPropertyTypes(List<SystemProperty> pTypes) {
    // Remove Console and AGS tables from System Preferences.
    String[] consolePropertyTypes = {"Console", "AGS"};
    Set<String> consolePropertyTypeSet = new HashSet<String>(Arrays.asList(consolePropertyTypes));

    Iterator<SystemProperty> iterator = pTypes.iterator();
    while (iterator.hasNext()) {
      if (consolePropertyTypeSet.contains(iterator.next().getType())) {
        iterator.remove();
      }
    }

    // Hide further property tables from System Preferences when XAMS is enabled.
    boolean xamsEnabled = _configurationService.getSystemPropertyValueAsBoolean("webapp.enableXAMS", false);
    // The second filter runs only when webapp.enableXAMS reads true; the call passes false as its
    // fallback argument.
    if (xamsEnabled) {
      String[] hiddenPropertyTypes = {"AnalystWorkstation", "IVR", "JMS", "ManagerWorkbench", "Reports"};
      Set<String> hiddenPropertyTypeSet = new HashSet<String>(Arrays.asList(hiddenPropertyTypes));

      Iterator<SystemProperty> iter = pTypes.iterator();
      while (iter.hasNext()) {
        if (hiddenPropertyTypeSet.contains(iter.next().getType())) {
          iter.remove();
        }
      }
    }
  }

  /**
   * Runs the aspect's advice explicitly on the request before any service call, so whatever check
   * it performs happens before a template is created.
   */
  @CSRFProtect
  public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
      throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    // On success the redirect points at the new template; on ServiceException it carries an empty
    // id plus message keys so the list page can report the failure. Other exceptions leave the
    // method.
    ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplates"));

    try {
      GridTemplate newGridTemplate = _transactionService.createGridTemplate();
      // ActionRedirect turns each added value into a query parameter, so the id travels in the URL
      // rather than in request attributes, which a redirect would lose.
      redirect.addParameter("grid_templateId", new Long(newGridTemplate.getId()));
      redirect.addParameter("grid_template", newGridTemplate);
    } catch (ServiceException e) {
      redirect.addParameter("grid_templateId", "");
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.create.notCreated.txt");
      redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
    }

    return redirect;
  }

  @CSRFProtect
  public ActionForward copy(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
      throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplates"));

    // A missing id is treated as a navigation error; a non-numeric id instead fails in
    // Long.valueOf with NumberFormatException.
    if (req.getParameter("id") == null) {
      throw new NavigationException();
    }
    Long id = Long.valueOf(req.getParameter("id"));
    try {
      GridTemplate gridTemplate = _transactionService.getGridTemplateByID(id);
      if (gridTemplate == null) {
        // This ApplicationException is not a ServiceException or OptimisticLockException, so
        // neither handler below catches it; the caller gets it.
        throw new ApplicationException(new ResourceEntry("fcm.preferences.action.copyGridTemplate.notExist.txt"));
      }
      // The copy is produced by the domain object's own doCopy, and the redirect then targets the
      // copy's id, not the source's.
      GridTemplate copy = gridTemplate.doCopy();
      redirect.addParameter("grid_templateId", new Long(copy.getId()));
      redirect.addParameter("grid_template", copy);
    } catch (ServiceException e) {
      // On failure the redirect keeps the source id and reloads the source template to fill the
      // name into the formatted message key.
      redirect.addParameter("grid_templateId", id);
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.copy.notCopied.fmt.txt");
      redirect.addParameter("confirmationMsgParams", _transactionService.getGridTemplateByID(id).getName());
      redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
    } catch (OptimisticLockException oe) {
      redirect.addParameter("grid_templateId", id);
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.copy.notCopied.fmt.txt");
      redirect.addParameter("confirmationMsgParams", _transactionService.getGridTemplateByID(id).getName());
      redirect.addParameter("errorMessage", oe.getLocalizedMessage(req.getLocale()));
      // Only the locking branch sets lockingError, letting the page tell a concurrent-edit
      // conflict apart from other service errors.
      redirect.addParameter("lockingError", Boolean.TRUE);
    }
    return redirect;
  }

  @CSRFProtect
  public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
      throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplates"));

    if (req.getParameter("id") == null) {
      throw new NavigationException();
    }
    Long id = Long.valueOf(req.getParameter("id"));
    // Loaded before the try so both failure branches can put the template's name into the message;
    // on success the redirect carries no parameters.
    GridTemplate gridTemplate = _transactionService.getGridTemplateByID(id);
    try {
      _transactionService.deleteGridTemplate(gridTemplate);
    } catch (ServiceException e) {
      redirect.addParameter("grid_templateId", id);
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.delete.notDeleted.fmt.txt");
      redirect.addParameter("confirmationMsgParams", gridTemplate.getName());
      redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
    } catch (OptimisticLockException oe) {
      redirect.addParameter("grid_templateId", id);
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.delete.notDeleted.fmt.txt");
      redirect.addParameter("confirmationMsgParams", gridTemplate.getName());
      redirect.addParameter("errorMessage", oe.getLocalizedMessage(req.getLocale()));
      redirect.addParameter("lockingError", Boolean.TRUE);
    }
    return redirect;
  }

  /**
   * The method displays the grid Template details
   */
  public ActionForward viewGridTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {
    if (req.getParameter("id") == null) {
      throw new NavigationException();
    }
    // new Long(String) throws NumberFormatException for non-numeric text, the same as the parsing
    // in the other view methods.
    Long gridTemplateId = new Long(req.getParameter("id"));
    GridTemplate gridTemplate = _transactionService.getGridTemplateByID(gridTemplateId);
    req.setAttribute("gridTemplate", gridTemplate);
    // Stored as a Boolean attribute so the view can tell whether a strategy uses this template.
    req.setAttribute("hasAssignedStrategy", Boolean.valueOf(_transactionService.hasAssignedStrategy(gridTemplateId)));

    WebUtil.setParametersAsAttributes(req, new String[] {"method"});
    return mapping.findForward("viewGridTemplate");
  }

  /**
   * The method displays the accounttype details
   */
  public ActionForward viewAccountType(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {

    // Both ids are required because the account type is looked up within its grid template, not by
    // its own id alone.
    if ((req.getParameter("gridTemplateId") == null) || (req.getParameter("accountTypeId") == null)) {
      throw new NavigationException();
    }
    Long gridTemplateId = Long.parseLong(req.getParameter("gridTemplateId"));
    Long accountTypeId = Long.parseLong(req.getParameter("accountTypeId"));

    AccountType accountType = _transactionService.getAccountTypeByID(gridTemplateId, accountTypeId);
    req.setAttribute("accountType", accountType);

    WebUtil.setParametersAsAttributes(req, new String[] {"method"});
    return mapping.findForward("viewAccountType");
  }

  /**
   * The method displays the activity type details
   */
  public ActionForward viewActivityType(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {

    // All three ids are required since the activity type is addressed as template, then account
    // type, then activity.
    if ((req.getParameter("gridTemplateId") == null) || (req.getParameter("accountTypeId") == null)
        || (req.getParameter("activityTypeId") == null)) {
      throw new NavigationException();
    }

    Long gridTemplateId = new Long(req.getParameter("gridTemplateId"));
    Long accountTypeId = new Long(req.getParameter("accountTypeId"));
    Long transActivityId = new Long(req.getParameter("activityTypeId"));
    // The template type is read separately so the view can show the activity differently for each
    // kind of template.
    String gridTemplateType = _transactionService.getGridTemplateType(gridTemplateId);

    TransactionActivityType activityType = _transactionService.getActivityTypeByID(gridTemplateId, accountTypeId, transActivityId);
    // Boolean.FALSE is unboxed to false for the fallback argument; the result is wrapped back into
    // a Boolean attribute below.
    boolean xmlEditable = _configurationService.getSystemPropertyValueAsBoolean("webapp.sysGrid.xmlName.editable",
                                                                                Boolean.FALSE);

    req.setAttribute("activityType", activityType);
    req.setAttribute("templateType", gridTemplateType);
    req.setAttribute("xmlEditable", Boolean.valueOf(xmlEditable));

    WebUtil.setParametersAsAttributes(req, new String[] {"method"});
    return mapping.findForward("viewActivityType");
  }

  /**
   * Gets the property type details
   */
  public ActionForward viewProperties(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {

    // Both type and subtype must be present; otherwise NavigationException is thrown.
    // saveProperties relies on this when it falls back here, since the parameters are still on the
    // same request.
    if ((req.getParameter("propertyType") != null) && (req.getParameter("propertySubType") != null)) {

      // Get the property type details
      String propertyType = req.getParameter("propertyType");
      String propertySubType = req.getParameter("propertySubType");
      // Boolean.valueOf is true only for "true" in any letter case; "TRUE" gives true, while
      // "yes", "1" or a missing parameter give false.
      boolean isSubTypeNode = Boolean.valueOf(req.getParameter("isSubTypeNode")).booleanValue();

      List<SystemProperty> properties = new ArrayList<SystemProperty>();

      // The service's list replaces the empty list made just above.
      properties = _configurationService.getSystemPropertiesBySubType(propertyType, propertySubType);

      // The raw request parameters are echoed as attributes so the view and a later save can send
      // them back unchanged.
      req.setAttribute("propertyType", req.getParameter("propertyType"));
      req.setAttribute("propertySubType", req.getParameter("propertySubType"));
      req.setAttribute("propertySubTypeLabel", req.getParameter("propertySubTypeLabel"));
      req.setAttribute("isSubTypeNode", Boolean.valueOf(isSubTypeNode));
      req.setAttribute("properties", properties);

      WebUtil.setParametersAsAttributes(req, new String[] {"method"});
      return mapping.findForward("viewProperties");
    }
    else {
      throw new NavigationException();
    }
  }

  /**
   * Gets the Data Masking details
   */
  public ActionForward viewDataMasking(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {
    List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
    List<DataMasking> maskingOptions = new ArrayList<DataMasking>();
    // The lists made above are replaced by the service results; the first holds the stored masking
    // rows, the second the options the view offers for each row.
    dataMaskingTypes = _dataMaskingService.getDataMaskingList();
    maskingOptions = _dataMaskingService.getMaskingOptions();
    req.setAttribute("dataMaskingObjs", dataMaskingTypes);
    req.setAttribute("maskingOptions", maskingOptions);
    WebUtil.setParametersAsAttributes(req, new String[] {"method"});
    return mapping.findForward("viewDataMasking");
  }

  /**
   * Gets the Transaction Data Masking Types Details
   */
  public ActionForward viewTransactionDataMasking(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {
    List<DataMasking> dataMaskingTypes = new ArrayList<DataMasking>();
    List<FieldDefinition> transactionDataMaskType = new ArrayList<FieldDefinition>();
    // Loads the masking list again alongside the transaction field definitions so the view can
    // show which masking each field uses.
    dataMaskingTypes = _dataMaskingService.getDataMaskingList();
    transactionDataMaskType = _dataMaskingService.getTransactionDataMaskTypes();
    req.setAttribute("dataMaskingObjs", dataMaskingTypes);
    req.setAttribute("transDataMaskTypes", transactionDataMaskType);
    WebUtil.setParametersAsAttributes(req, new String[] {"method"});
    return mapping.findForward("viewTransactionDataMasking");
  }


  @CSRFProtect
  public ActionForward saveGridTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
      throws ApplicationException {
    // The advice runs before the form is read or anything is saved.
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    GridTemplateForm gridTempForm = (GridTemplateForm) form;
    // A fresh GridTemplate carries only id, name, description and version from the form; the
    // account and activity configuration lists go to the service as separate arguments.
    GridTemplate gridTemp = new GridTemplate();
    List accountConfigs = gridTempForm.getGridTemplateConfigForAccounts();
    List activityConfigs = gridTempForm.getActivityConfigs();

    ActionRedirect redirect = new ActionRedirect(mapping.findForward("listGridTemplate"));

    gridTemp.setDescription(gridTempForm.getDescription());
    gridTemp.setId(gridTempForm.getId());
    gridTemp.setName(gridTempForm.getName());
    // The form's version goes to the service with the save; a clash there is reported through the
    // OptimisticLockException branch.
    gridTemp.setVersion(gridTempForm.getVersion());

    try {
      _transactionService.saveGridTemplate(gridTemp, accountConfigs, activityConfigs);
      // The success message goes in as a redirect parameter, because request attributes do not
      // survive the redirect.
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveGridTemplate.success.txt");
    } catch (ServiceException e) {
      // Failures forward, not redirect, so these request attributes reach viewGridTemplate; the
      // template is reloaded from the service by the form's id to show stored data next to the
      // error.
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveGridTemplate.notSaved.txt");
      req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
      req.setAttribute("gridTemplate", _transactionService.getGridTemplateByID(new Long(gridTemp.getId())));
      req.setAttribute("hasAssignedStrategy", Boolean.valueOf(_transactionService.hasAssignedStrategy(new Long(gridTemp.getId()))));

      return mapping.findForward("viewGridTemplate");
    } catch (OptimisticLockException oe) {
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveGridTemplate.notSaved.txt");
      req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
      req.setAttribute("lockingError", Boolean.TRUE);
      req.setAttribute("gridTemplate", _transactionService.getGridTemplateByID(new Long(gridTemp.getId())));
      req.setAttribute("hasAssignedStrategy", Boolean.valueOf(_transactionService.hasAssignedStrategy(new Long(gridTemp.getId()))));
      return mapping.findForward("viewGridTemplate");
    }
    // Reached only on success, since both catch blocks return; the id lets the target page show
    // the saved template.
    redirect.addParameter("id", new Long(gridTemp.getId()));
    return redirect;
  }

  @CSRFProtect
  public ActionForward saveAccountType(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
      throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    // Account type edits arrive on the same GridTemplateForm class used for templates, with getId
    // and getVersion here meaning the account type's own values.
    GridTemplateForm gridTempForm = (GridTemplateForm) form;
    AccountType accountType = new AccountType();
    accountType.setId(gridTempForm.getId());
    accountType.setVersion(gridTempForm.getVersion());
    accountType.setName(gridTempForm.getName());
    accountType.setDescription(gridTempForm.getDescription());
    accountType.setGridTemplateId(gridTempForm.getGridTemplateId());

    List activityConfigs = gridTempForm.getActivityConfigs();

    ActionRedirect redirect = new ActionRedirect(mapping.findForward("listAccountType"));

    try {
      // Saves the account type together with its activity configurations in one service call.
      _transactionService.saveAccountType(accountType, activityConfigs);
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveAccount.success.txt");
    } catch (ServiceException e) {
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveAccount.notSaved.txt");
      req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
      // Reloads the stored account type by the template and account ids from the form, as
      // viewAccountType would, before forwarding back with the error.
      req.setAttribute("accountType", _transactionService.getAccountTypeByID(new Long(accountType.getGridTemplateId()),
                                                                                     new Long(accountType.getId())));
      WebUtil.setParametersAsAttributes(req, new String[] {"method"});
      return mapping.findForward("viewAccountType");
    } catch (OptimisticLockException oe) {
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveAccount.notSaved.txt");
      req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
      req.setAttribute("lockingError", Boolean.TRUE);
      req.setAttribute("accountType", _transactionService.getAccountTypeByID(new Long(accountType.getGridTemplateId()),
                                                                                     new Long(accountType.getId())));
      WebUtil.setParametersAsAttributes(req, new String[] {"method"});
      return mapping.findForward("viewAccountType");
    }

    // These parameter names match the ones viewAccountType requires, so the redirect carries both
    // ids it checks for.
    redirect.addParameter("gridTemplateId", new Long(accountType.getGridTemplateId()));
    redirect.addParameter("accountTypeId", new Long(accountType.getId()));
    return redirect;
  }

  @CSRFProtect
  public ActionForward saveActivityType(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse response)
      throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    GridTemplateForm gform = (GridTemplateForm) form;
    TransactionActivityType activityType = new TransactionActivityType();
    List fieldConfigs = gform.getFieldConfigs();

    ActionRedirect redirect = new ActionRedirect(mapping.findForward("listActivityType"));

    activityType.setId(gform.getId());
    // The name is trimmed before saving, so " Purchase " is stored as "Purchase".
    activityType.setName(gform.getName().trim());
    activityType.setVersion(gform.getVersion());
    activityType.setGridTemplateId(gform.getGridTemplateId());
    activityType.setAccountTypeId(gform.getAccountTypeId());
    // The propagation policy and the three propagate flags are copied onto the activity type so
    // the service saves them with it.
    activityType.setFieldPropagationPolicy(gform.getFieldPropagationPolicy());
    activityType.setPropagateFieldEdits(gform.isPropagateFieldEdits());
    activityType.setPropagateFieldSelections(gform.isPropagateFieldSelections());
    activityType.setPropagateFieldDeselections(gform.isPropagateFieldDeselections());

    try {
      this._transactionService.saveActivityType(activityType, fieldConfigs);
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveActivity.success.txt");
    } catch (ServiceException e) {
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveActivity.notSaved.txt");
      req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
      // On failure the stored activity type is reloaded with the form's three ids and shown again
      // with the error.
      req.setAttribute("activityType", _transactionService.getActivityTypeByID(gform.getGridTemplateId(), gform.getAccountTypeId(), gform.getId()));
      WebUtil.setParametersAsAttributes(req, new String[] {"method"});
      return mapping.findForward("viewActivityType");
    } catch (OptimisticLockException oe) {
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveActivity.notSaved.txt");
      req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
      req.setAttribute("lockingError", Boolean.TRUE);
      req.setAttribute("activityType", _transactionService.getActivityTypeByID(gform.getGridTemplateId(), gform.getAccountTypeId(), gform.getId()));
      WebUtil.setParametersAsAttributes(req, new String[] {"method"});
      return mapping.findForward("viewActivityType");
    }
    // Gives the redirect the three ids viewActivityType requires, plus the propagation settings
    // from the form.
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
   * The method modifies changed property types data
   */
  @CSRFProtect
  public ActionForward saveProperties(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {
    // The advice runs before the property rows are read.
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    PropertyForm pform = (PropertyForm) form;
    SystemProperty property = new SystemProperty();
    // Raw lists collect the two kinds of rows handed to the service together: editable properties
    // with their values, and read-only ones whose subtype label is saved.
    List propertySubTypeLabels = new ArrayList();
    List properties = new ArrayList();

    ActionRedirect redirect = new ActionRedirect(mapping.findForward("listProperties"));

    // Type, subtype, label and node flag come from request parameters, not the form; they are used
    // to rebuild the redirect and, on failure, to serve viewProperties.
    String propertyType = req.getParameter("propertyType");
    String propertySubType = req.getParameter("propertySubType");
    String propertySubTypeLabel = req.getParameter("propertySubTypeLabel");
    boolean isSubTypeNode = Boolean.valueOf(req.getParameter("isSubTypeNode")).booleanValue();

    String[] name = pform.getName();
    // Walks the form's parallel arrays by index, so each of the editable, type, subtype, value and
    // version arrays must be at least as long as the names array. Names [a, b, c] with editable
    // [true, false, true] put a and c into properties and b into propertySubTypeLabels.
    for (int i = 0; i < name.length; i++) {
      property = new SystemProperty();
      if (pform.getEditable()[i]) {
        property.setName(name[i]);
        property.setType(pform.getType()[i]);
        property.setSubType(pform.getSubtype()[i]);
        // Every row gets the same subtype label from the request, whatever its own subtype.
        property.setSubTypeLabel(propertySubTypeLabel);
        property.setValue(pform.getValue()[i]);
        long version = pform.getVersion()[i];
        property.setVersion(version);
        properties.add(property);
      }
      else {
        // Read-only rows get no value; only identity, label and version are carried, so the
        // service can save the label without changing the value.
        property.setName(name[i]);
        property.setType(pform.getType()[i]);
        property.setSubType(pform.getSubtype()[i]);
        property.setSubTypeLabel(propertySubTypeLabel);
        long version = pform.getVersion()[i];
        property.setVersion(version);
        propertySubTypeLabels.add(property);
      }

    }

    try {
      // Both lists go to the service in a single call.
      _configurationService.saveSystemPropertiesAndSubTypeLabel(properties, propertySubTypeLabels);
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveProperties.success.txt");
    } catch (ServiceException e) {
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveProperties.notSaved.txt");
      req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
      // Failure calls viewProperties on the same request, so the message attributes set just
      // before stay available to that view.
      return viewProperties(mapping, pform, req, res);
    } catch (OptimisticLockException oe) {
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveProperties.notSaved.txt");
      req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
      req.setAttribute("lockingError", Boolean.TRUE);
      return viewProperties(mapping, pform, req, res);
    }

    // These names match what viewProperties checks, so the redirect reopens the same property
    // node.
    redirect.addParameter("propertyType", propertyType);
    redirect.addParameter("propertySubType", propertySubType);
    redirect.addParameter("propertySubTypeLabel", propertySubTypeLabel);
    redirect.addParameter("isSubTypeNode", Boolean.valueOf(isSubTypeNode));

    return redirect;
  }

  /** The method modifies changed Data Masking details */
  @CSRFProtect
  public ActionForward saveDataMasking(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    // Each masking row is rebuilt from the form's parallel arrays of types, options and versions,
    // indexed by the types array.
    DataMaskingForm dmForm = (DataMaskingForm) form;
    DataMasking dataMaskingObj = new DataMasking();
    List dataMaskingObjs = new ArrayList();

    ActionRedirect redirect = new ActionRedirect(mapping.findForward("listDataMasking"));

    // The node id is only passed back through the redirect so the same tree node can be reopened.
    String dataMaskingNodeId = req.getParameter("dataMaskingNodeId");
    String[] maskingTypes = dmForm.getMaskingTypes();
    for (int i = 0; i < maskingTypes.length; i++) {
      dataMaskingObj = new DataMasking();
      dataMaskingObj.setMaskingType(dmForm.getMaskingTypes()[i]);
      dataMaskingObj.setMaskingOption(dmForm.getMaskingOptions()[i]);
      int version = dmForm.getVersions()[i];
      dataMaskingObj.setVersion(version);
      dataMaskingObjs.add(dataMaskingObj);
    }
    try {
      // Only ServiceException becomes an error message here; there is no lockingError branch, so
      // any other exception leaves the method.
      _dataMaskingService.saveDataMasking(dataMaskingObjs);
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveDataMasking.success.txt");
    } catch (ServiceException e) {
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveDataMasking.notSaved.txt");
      req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
      // Failure reloads the masking lists through viewDataMasking in the same request so the
      // message attributes reach the page.
      return viewDataMasking(mapping, dmForm, req, res);
    }
    redirect.addParameter("dataMaskingNodeId", dataMaskingNodeId);

    return redirect;
  }

  /** The method modifies changed Transaction data Masking details */
  @CSRFProtect
  public ActionForward saveTransactionDataMaskTypes(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
      throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);

    // The same DataMaskingForm class is reused, with the names array giving the transaction field
    // for each row.
    DataMaskingForm dmForm = (DataMaskingForm) form;
    FieldDefinition transDataMaskType = new FieldDefinition();
    List transDataMaskTypes = new ArrayList();

    ActionRedirect redirect = new ActionRedirect(mapping.findForward("listTransDataMaskType"));

    String transDataMaskingNodeId = req.getParameter("transDataMaskingNodeId");
    String[] names = dmForm.getNames();
    // Each row pairs a field name with a masking type and version at the same index; the masking
    // types and versions arrays must be at least as long as names.
    for (int i = 0; i < names.length; i++) {
      transDataMaskType = new FieldDefinition();
      transDataMaskType.setName(dmForm.getNames()[i]);
      transDataMaskType.setMaskingType(dmForm.getMaskingTypes()[i]);
      int version = dmForm.getVersions()[i];
      transDataMaskType.setVersion(version);
      transDataMaskTypes.add(transDataMaskType);
    }
    try {
      // Only ServiceException is handled; on success the node id is sent back so the same node
      // reopens.
      _dataMaskingService.saveTransactionDataMaskTypes(transDataMaskTypes);
      redirect.addParameter("confirmationMessage", "fcm.preferences.action.saveTransDataMaskType.success.txt");
    } catch (ServiceException e) {
      req.setAttribute("confirmationMessage", "fcm.preferences.action.saveTransDataMaskType.notSaved.txt");
      req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
      // Failure reloads the page data through viewTransactionDataMasking so the error shows next
      // to the stored settings.
      return viewTransactionDataMasking(mapping, dmForm, req, res);
    }
    redirect.addParameter("transDataMaskingNodeId", transDataMaskingNodeId);

    return redirect;
  }
}
