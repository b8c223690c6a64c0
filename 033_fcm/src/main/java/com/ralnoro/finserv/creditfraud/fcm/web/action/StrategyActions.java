package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessagingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.StrategyForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

public class StrategyActions extends DispatchAction {

  /**
   * Message key used when the requested strategy cannot be found.
   */
  private static final String DELETED_STRATEGY_MSG = "fcm.appException.strategyActions.strategyNotExist.txt";

  private static final Log log = LogFactory.getLog(StrategyActions.class);

  /** Refs to context/services that we'll use frequently */
  private AppRegistry _appRegistry;

  private StrategyService _strategyService;

  private QueueService _queueService;

  private GroupService _groupService; 

  private MessagingService _messageService;
  
  private UserAdminService _userAdminService;

  // Display labels for strategy statuses
  private Map<String, String> _statusLabels ;

  private Map<String, String> _typeLabels;

  /** Constructor */
  public StrategyActions() {
    // Get ref to app registry
    _appRegistry = AppRegistryFactory.getAppRegistry();

    // Load services from app registry.
    _strategyService = (StrategyService) _appRegistry.getBean("strategyService");
    _queueService = (QueueService) _appRegistry.getBean("queueService");
    _groupService = (GroupService) _appRegistry.getBean("groupService");
    _messageService = (MessagingService) _appRegistry.getBean("messagingService");
    _userAdminService = (UserAdminService) _appRegistry.getBean("userAdminService");

    // Set up statuses
    _statusLabels = new HashMap<String, String>();
    // Keys are the stored status codes; the list page uses these to show readable labels.
    _statusLabels.put("ACTIVE", "Active");
    _statusLabels.put("INACTIVE", "Inactive");

    
    // Set up types
    _typeLabels = new HashMap<String, String>();
    // Keys are the stored strategy type codes, mapped to the labels shown on the list page.
    _typeLabels.put("OUT", "Outbound");
    _typeLabels.put("EML", "E-mail");
    _typeLabels.put("LTR", "Letter");
    _typeLabels.put("SMS", "SMS");
    _typeLabels.put("INB", "Inbound");
  } // end <ctor>

  /**
   * Create the strategy priority list.
   * 
   * @param mapping ActionMapping for strategy priority list action.
   * @param form ActionForm object for strategy.
   * @param req HttpServletRequest.
   * @param res HttpServletResponse.
   * @return ActionForward for Strategy list JSP.
   */
  public ActionForward priorityList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
      HttpServletResponse res) throws ApplicationException {
  
    // Look up strategies - get all without a filter, for now...
    List<Strategy> strategies = _strategyService.getStrategyList(StrategyService.StrategyFilter.NO_FILTER);
    // An empty list is only logged; the page still renders with the empty list.
    if (strategies.size() <= 0) {
     
      // Log our negative success
      log.debug("No defined strategies found.");
    } // end
 
    // Set our translation objects for status/type
    req.setAttribute("STATUS_LABELS", _statusLabels);
    req.setAttribute("TYPE_LABELS", _typeLabels);

    // Add our found strategy list
    req.setAttribute("sa_strategies", strategies);

    // Set method param for view (to reset in the case of an error)
    WebUtil.setParametersAsAttributes(req, new String[] { "method" });

    // Send them off to the list JSP
    return mapping.findForward("strategyPriorityList");
  } // end priorityList()

  
  /**
   * Create the strategy list.
   * 
   * @param mapping ActionMapping for strategy list action.
   * @param form ActionForm object for strategy.
   * @param req HttpServletRequest.
   * @param res HttpServletResponse.
   * @return ActionForward for Strategy list JSP.
   */
  public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest req,
      HttpServletResponse res) throws ApplicationException {
  
    // Look up strategies
    List<Map<String, Object>> strategies = _strategyService.getStrategyMaps();
 
    // Add our found strategy list
    req.setAttribute("sa_strategies", strategies);

    // Add our Business Unit list to be able to create a new Strategy
    req.setAttribute("businessUnits", _groupService.getBusinessUnits());
    
    // Set method param for view (to reset in the case of an error)
    WebUtil.setParametersAsAttributes(req, new String[] { "method" });

    // Send them off to the list JSP
    return mapping.findForward("treeView");
  } // end list()

  
  /**
   * Create a new strategy based on the caller's Business Unit.
   * 
   * @param mapping ActionMapping for strategy list action.
   * @param form ActionForm object for strategy.
   * @param req HttpServletRequest.
   * @param response HttpServletResponse.
   * @return ActionForward redirecting to the Strategy list.
   */
  @CSRFProtect
  public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest req,
      HttpServletResponse response) throws ApplicationException {
    // Called first, before any session or service work in this action.
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
  
    HttpSession session = req.getSession();
    ActionRedirect redirect = new ActionRedirect(mapping.findForward("list"));
    try {
      // Get the Business Unit Id from the request and create a valid strategy 
      String businessUnit = req.getParameter("businessUnitId");
      // A missing or non-numeric businessUnitId makes parseLong throw NumberFormatException, which
      // the ServiceException catch does not handle.
      Strategy newStrategy = _strategyService.createStrategy(Long.parseLong(businessUnit));
      
      // if successful...
      // Send the caller "Modify" the strategy view with the set of data
      redirect.addParameter("sa_strategyId", new Long(newStrategy.getId()));
      // The new strategy goes into session so save() can find it when the definition is submitted.
      session.setAttribute("sa_strategy", newStrategy);
      return redirect;
    } catch (ServiceException e) {
      
      // Set error/confirmation messages to communicate with the end-user
      redirect.addParameter("sa_strategyId", "");
      redirect.addParameter("confirmationMessage", "fcm.sq.sAction.create.notCreated.fmt.txt");
      redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
      return redirect;
    } // end try-catch

  } // end create()

  
  /**
   * Delete a strategy.
   * 
   * @param mapping ActionMapping for strategy list action.
   * @param form ActionForm object for strategy.
   * @param req HttpServletRequest.
   * @param response HttpServletResponse.
   * @return ActionForward for Strategy list JSP.
   */
  @CSRFProtect
  public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest req,
      HttpServletResponse response) throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
  
    HttpSession session = req.getSession();
    StrategyForm sform = (StrategyForm) form;
    ActionRedirect redirect = new ActionRedirect(mapping.findForward("list"));
    
    // Ensure id is non-null
    if (req.getParameter("id") == null) {
      // Only the presence of the id parameter is checked; the id used below is the value bound on
      // the form.
      throw new NavigationException();
    } // end

    // Return any strategy that's currently in session
    Strategy strategy = (Strategy) session.getAttribute("sa_strategy");
    
    // Remove session...
    session.removeAttribute("sa_strategy");

    // If it's null or doesn't match, retrieve origin
    if ((strategy == null) || (strategy.getId() != sform.getId())) {
      // The session copy is reused only when its id matches the form; otherwise the strategy is
      // loaded again. sa_strategy is already removed from session, so neither outcome below leaves
      // it behind.
      strategy = _strategyService.getStrategy(new Long(sform.getId()));
    } 

    if (strategy == null) {
      
      // If not found, throw an error
      throw new ApplicationException(new ResourceEntry(DELETED_STRATEGY_MSG));
    } // end if

    // Set the appropriate version on the domain object
    strategy.setVersion(sform.getVersion());
    
    // The version from the form is applied above so that a delete against a strategy changed since
    // the page was loaded raises OptimisticLockException.
    try {
      
      // Delete the strategy with a delete()
      strategy.doDelete();
      
      // Send them off without a strategyId (forward to list)
      return redirect;
    } catch (OptimisticLockException e) {

      // On versioning error, send them back to the strategy list...
      redirect.addParameter("sa_strategyId", new Long(strategy.getId()));

      // Choose an appropriate message to display at the top of the JSP
      redirect.addParameter("confirmationMessage", "fcm.sq.sAction.delete.notDeleted.fmt.txt");
      redirect.addParameter("confirmationMsgParams", strategy.getName());
      redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
      // lockingError tells the list page that the failure was a version conflict.
      redirect.addParameter("lockingError", Boolean.TRUE);
      return redirect;
    } // end try-catch
  } // end delete()

  
  /**
   * Modify a strategy.
   * 
   * @param mapping ActionMapping for strategy modify action.
   * @param form ActionForm object for strategy.
   * @param req HttpServletRequest.
   * @param res HttpServletResponse.
   * @return ActionForward for Strategy definition JSP.
   */
  public ActionForward modify(ActionMapping mapping, ActionForm form, HttpServletRequest req,
      HttpServletResponse res) throws ApplicationException {
    HttpSession session = req.getSession();
    StrategyForm sform = (StrategyForm) form;

    // Ensure id is non-null
    if (req.getParameter("id") == null) {
      throw new NavigationException();
    } // end if

    // Find existing strategy
    Strategy strategy = _strategyService.getStrategy(new Long(sform.getId()));
    // A null result means the strategy no longer exists, reported with DELETED_STRATEGY_MSG.
    if (strategy == null) {
      
      // If not found, throw an error
      throw new ApplicationException(new ResourceEntry(DELETED_STRATEGY_MSG));
    } // end if
    
    // Put our strategy in the session (details page)
    session.setAttribute("sa_strategy", strategy);

    // Set up the objects needed by the definition page
    setStrategyRequestObjects(req, strategy);

    // Now pull in all queues and place on session
    List<Queue> queueList = _queueService.getQueueList();
    // Queues are kept in session so save() can turn the submitted queue ids into Queue objects.
    session.setAttribute("queues", queueList);
    
    // method and id are copied to request attributes so the definition page can repost them.
    WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });
    return mapping.findForward("defineStrategy");
  } // end modify()

  
  /**
   * Copy a strategy to create a new one based on an existing one. The
   * strategy will be defaulted to the same business unit as the copied strategy
   * but can be re-assigned later.
   * 
   * @param mapping ActionMapping for strategy list action.
   * @param form ActionForm object for strategy.
   * @param req HttpServletRequest.
   * @param response HttpServletResponse.
   * @return ActionForward redirecting to the Strategy list.
   */
  @CSRFProtect
  public ActionForward copy(ActionMapping mapping, ActionForm form, HttpServletRequest req,
      HttpServletResponse response) throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
  
    HttpSession session = req.getSession();
    StrategyForm sform = (StrategyForm) form;
    ActionRedirect redirect = new ActionRedirect(mapping.findForward("list"));
    
    // Ensure id is non-null
    if (req.getParameter("id") == null) {
      throw new NavigationException();
    } // end if
    
    // Find the strategy we're going to copy
    Strategy strategy = _strategyService.getStrategy(new Long(sform.getId()));
    if (strategy == null) {
      
      // If not found, throw an error
      throw new ApplicationException(new ResourceEntry(DELETED_STRATEGY_MSG));
    } // end if

    // Copy a new strategy from the old one
    Strategy copy = strategy.doCopy(strategy.getBusinessUnit());
    // The copy keeps the source strategy's business unit and goes into session for editing, as
    // create() does.
    session.setAttribute("sa_strategy", copy);
    redirect.addParameter("sa_strategyId", new Long(copy.getId()));
    return redirect;
  } // end copy()

  
  /**
   * Save the new strategy priorities submitted from the priority list.
   * 
   * @param mapping ActionMapping for strategy list action.
   * @param form ActionForm object for strategy.
   * @param req HttpServletRequest.
   * @param response HttpServletResponse.
   * @return ActionForward redirecting to the strategy priority list.
   */
  @CSRFProtect
  public ActionForward rank(ActionMapping mapping, ActionForm form, HttpServletRequest req,
      HttpServletResponse response) throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
  
    StrategyForm sdForm = (StrategyForm) form;
    ActionRedirect redirect = new ActionRedirect(mapping.findForward("priorityList"));

    // Get our priorities from the params
    List newPriorities = sdForm.getStrategyPriorities();
    List strategies = new ArrayList(newPriorities.size());

    try {
      
      for (Iterator iter = newPriorities.iterator(); iter.hasNext();) {
        
        DataTransferMap map = (DataTransferMap) iter.next();
        // Each row becomes a bare Strategy holding only id, version and priority; the version lets
        // the service detect rows changed since the list was shown.
        Strategy s = new Strategy();
        s.setId(map.getLongValue("strategyId"));
        s.setVersion(map.getIntValue("strategyVersion"));
        s.setPriority(map.getIntValue("strategyPriority"));
        strategies.add(s);
      } // end for
  
      // Pass the updated strategy priorities down to the service.
      _strategyService.saveStrategyPriorities(strategies);
      
      redirect.addParameter("confirmationMessage", "fcm.sq.sAction.rank.saved.txt");
    } catch (ServiceException e) {
      redirect.addParameter("confirmationMessage", "fcm.sq.sAction.rank.notSaved.txt");
      redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
    } catch (OptimisticLockException e) {
      redirect.addParameter("confirmationMessage", "fcm.sq.sAction.rank.notSaved.txt");
      redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
    } 
    // Success and both failure kinds all redirect back to the priority list, differing only in the
    // messages.
    return redirect;
  } // end rank()

  
  /**
   * Save a strategy.
   * 
   * @param mapping ActionMapping for saving the strategy.
   * @param form ActionForm object for strategy.
   * @param req HttpServletRequest.
   * @param response HttpServletResponse.
   * @return ActionForward for created strategy JSP.
   */
  @CSRFProtect
  public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest req,
      HttpServletResponse response) throws ApplicationException {
    CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
    
    HttpSession session = req.getSession();
    StrategyForm sform = (StrategyForm) form;
    // On success the user is redirected to the view with the saved strategy's id.
    ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));

    // Return our strategy from session - throw exception if nothing was there...
    Strategy strategy = (Strategy) session.getAttribute("sa_strategy");
    // The strategy being saved comes from session, placed there by modify(), create() or copy().
    if (strategy == null) {
      throw new ApplicationException(new ResourceEntry("fcm.appException.strategyActions.save.notSaved.txt"));
    } // end if

    // Set the remaining strategy details - copies over remaining props...
    saveStrategyDefinition(strategy, sform);
    
    // Add the selected queues to the strategy
    List queueIds = sform.getQueueIds();
    List queueObjs = (List) session.getAttribute("queues");
    List selectedQueues = null;

    // If the queue list is missing from the session, throw an exception.
    if (queueObjs == null) {
      // The queue list is put in session by modify(); it is missing when save is reached without a
      // modify in this session.
      throw new ApplicationException(
          new ResourceEntry("fcm.appException.strategyActions.save.queueMissing.fmt.txt",
              new String[] { strategy.getName() }));
    } // end if

    // With no queue ids submitted, selectedQueues stays null and null, not an empty list, is
    // passed to setQueues.
    if (queueIds != null)
      selectedQueues = getSelectedQueues(queueIds, queueObjs);

    // Set the selected queues
    strategy.setQueues(selectedQueues);

    try {
      
      // Update the strategy with a save()
      strategy.doSave();
      
      // If the save is successful, indicate to the user...
      redirect.addParameter("confirmationMessage", "fcm.sq.sAction.save.success.fmt.txt");
      redirect.addParameter("confirmationMsgParams", strategy.getName());
    } catch (ServiceException e) {
      // On failure we forward rather than redirect so these request attributes reach the
      // definition page; sa_strategy stays in session so the user can resubmit.
      req.setAttribute("confirmationMessage", "fcm.sq.sAction.save.notSaved.fmt.txt");
      req.setAttribute("confirmationMsgParams", sform.getName());
      req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
      setStrategyRequestObjects(req, strategy);
      return mapping.findForward("defineStrategy");
    } catch (OptimisticLockException e) {
      req.setAttribute("confirmationMessage", "fcm.sq.sAction.save.notSaved.fmt.txt");
      req.setAttribute("confirmationMsgParams", sform.getName());
      req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
      // lockingError marks a version conflict apart from other save failures.
      req.setAttribute("lockingError", Boolean.TRUE);
      setStrategyRequestObjects(req, strategy);
      return mapping.findForward("defineStrategy");
    } // end try-catch

    // Return id so that it can be searched for on the list page...
    redirect.addParameter("sa_strategyId", new Long(strategy.getId()));
    redirect.addParameter("id", new Long(strategy.getId()));
    // The session strategy is cleared only after a successful save.
    session.removeAttribute("sa_strategy");
    return redirect;
  } // end save()

  
  /**
   * Get the selected queue objects based on their ids.
   * 
   * @param queueIds List containing queue ids.
   * @param queueObjs List containing queue objects.
   * @return List a list of selected Queue objects.
   */
  private List<Queue> getSelectedQueues(List<Long> queueIds, List<Queue> queueObjs) throws ApplicationException {
    List<Queue> selectedQueues = new ArrayList(queueIds.size());
    // binarySearch at 480 gives meaningful indexes only on a list ordered by the same comparator,
    // so this sort must run first and use queueIdComparator.
    ListUtil.sort(queueObjs, QueueService.queueIdComparator);
    
    int idSize = queueIds.size();
    // One probe Queue is reused for every lookup; only its id is reset before each search.
    Queue tempQ = new Queue();
    
    // For each queue id, find it in the queueObjs array.
    for (int i = 0; i < idSize; i++) {
      tempQ.setId(queueIds.get(i).longValue());
      int index = ListUtil.binarySearch(queueObjs, tempQ, QueueService.queueIdComparator);
      Queue q = null;
      // A negative index means the id was not among the session queues; it is skipped here and
      // caught by the size check below.
      if (index >= 0) {
        q = (Queue) queueObjs.get(index);
        selectedQueues.add(q);
      } // end if
    } // end for

    // If the any of the selected queues couldn't be found, throw error
    if (selectedQueues.size() != idSize) {
      throw new ApplicationException(new ResourceEntry("fcm.appException.strategyActions.getSelectedQueues.queueMissing.txt"));
    } // end if

    // Return our selected queue objects
    return selectedQueues;
  } // end getSelectedQueues()

  
  /**
   * Update the strategy object with the properties from the request.
   * 
   * @param strategy Strategy object that will be used to update the database.
   * @param strategyForm StrategyForm ActionForm object for strategy.
   */
  private void saveStrategyDefinition(Strategy strategy, StrategyForm strategyForm)
      throws ApplicationException {
    
    // Test to ensure our form objects match what is in session... they should
    // - id and version should be the same.
    if ((strategy.getId() != strategyForm.getId())
        || (strategy.getVersion() != strategyForm.getVersion())) {
      
      // Log some details
      log
          .debug("Trying to update a strategy in the user's session which doesn't match the user's request.");
      // The session strategy must match the form on both id and version; otherwise it belongs to
      // another page or edit, and we stop before any property is copied onto it.
      throw new NavigationException();
    } // end if
    
    // Copy the remaining strategy details from the StrategyForm obj to domain object
    try {
      // Runs only after the id/version check above, so a mismatched request never alters the
      // session strategy.
      BeanUtils.copyProperties(strategy, strategyForm);
    } catch (Exception e) {
      log.debug(e);
      throw new ApplicationException(new ResourceEntry("fcm.appException.strategyActions.save.notSaved.txt"));
    } // end try-catch
  } // end saveStrategyDefinition()

  
/**
   * Set strategy associated objects needed to render the defineStrategy JSP.
   * 
   * @param req HttpServletRequest request object.
   * @param strategy Strategy object.
   */
  private void setStrategyRequestObjects(HttpServletRequest req, Strategy strategy) throws ServiceException {
    req.setAttribute("groups", _groupService.getActiveGroups(null));
    req.setAttribute("teams", _groupService.getActiveTeams(null));
    req.setAttribute("callScripts", _messageService.getCallScripts(null));
    req.setAttribute("predefinedMemos", _messageService.getMemos(null));
    req.setAttribute("users", _userAdminService.getActiveUsers(null));
    req.setAttribute("businessUnits", _groupService.getBusinessUnits());
    req.setAttribute("gridTemplates", _strategyService.getGridTemplates());
    // Assigned scripts, memos and users are set only when a strategy is given; the option lists
    // above are always set.
    if (strategy != null) {
      
      // Set up our existing details on the JSP
      req.setAttribute("assignedScripts", ListUtil.createMapOfItems(strategy.getCallScripts()));
      req.setAttribute("assignedMemos", ListUtil.createMapOfItems(strategy.getPredefinedMemos()));
      req.setAttribute("assignedUsers", ListUtil.createMapOfItems(strategy.getUsers()));
    } // end
  } // end setStrategyRequestObjects()
  
} // end class StrategyActions
