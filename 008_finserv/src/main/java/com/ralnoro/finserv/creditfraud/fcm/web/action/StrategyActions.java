package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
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
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionRedirect;
import org.apache.struts.actions.DispatchAction;

/**
 * Struts shares one action instance across requests, so fields must not hold per-request state.
 * The label maps are only read after construction.
 */
public class StrategyActions extends DispatchAction {
	private static final Logger audit = LogManager.getLogger("Audit.Manager.StrategyActions");
	
    private static final String DELETED_STRATEGY_MSG = "fcm.appException.strategyActions.strategyNotExist.txt";
    
    private static final Log log = LogFactory.getLog(StrategyActions.class);

    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    private StrategyService _strategyService = (StrategyService)_appRegistry.getBean("strategyService");
    private QueueService _queueService = (QueueService)_appRegistry.getBean("queueService");
    private GroupService _groupService = (GroupService)_appRegistry.getBean("groupService");
    private MessagingService _messageService = (MessagingService)_appRegistry.getBean("messagingService");
    private UserAdminService _userAdminService = (UserAdminService)_appRegistry.getBean("userAdminService");
    
    /**
     * These maps link status and type codes to the names passed to the views as STATUS_LABELS and
     * TYPE_LABELS.
     */
    private Map<String, String> _statusLabels = new HashMap<String, String>();
    private Map<String, String> _typeLabels;
    
    {
    	_statusLabels.put("ACTIVE", "active");
    	_statusLabels.put("INACTIVE", "inactive");
    	
    	_typeLabels = new HashMap<String, String>();
    	_typeLabels.put("OUT", "outbound");
    	_typeLabels.put("EML", "email");
    	_typeLabels.put("LTR", "letter");
    	_typeLabels.put("SMS", "sms");
    	_typeLabels.put("INB", "inbound");
    }
    
    @Audit(action = "VIEW")
    public ActionForward priorityList(
    		ActionMapping mapping, 
    		ActionForm form, 
    		HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
    	audit.debug("Viewing priority list of strategies ...");
        List strategies = _strategyService.getStrategyList(StrategyService.StrategyFilter.NO_FILTER);
        
        // An empty list is only logged, and the page is still shown.
        if (strategies.size() <= 0) {
            log.debug("No defined strategies found.");
        }
        
        req.setAttribute("STATUS_LABELS", _statusLabels);
        req.setAttribute("TYPE_LABELS", _typeLabels);
        req.setAttribute("sa_strategies", strategies);
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });
        
    	audit.info("Viewed priority list of {} strategy or strategies.", strategies.size());
        
        return mapping.findForward("strategyPriorityList");
    }
    
    public ActionForward list(
    		ActionMapping mapping, 
    		ActionForm form, 
    		HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
    	List<Map<String, Object>> strategies = _strategyService.getStrategyMaps();
    	
    	req.setAttribute("sa_strategies", strategies);
    	req.setAttribute("businessUnits", _groupService.getBusinessUnits());
    	WebUtil.setParametersAsAttributes(req, new String[] { "method" });

        return mapping.findForward("treeView");
    }

    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward create(
    		ActionMapping mapping, 
    		ActionForm form, 
    		HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
        HttpSession session = req.getSession();
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("list"));

        String businUnitId = req.getParameter("businessUnitId");

    	audit.debug("Creating a strategy under business unit {id:{}} ...", businUnitId);
        try {
        	String defaultStrategyName = 
                ResourceBundleUtil.getString("fcm.sq.new.strategy.txt", Collections.list(req.getLocales()));
        	// A missing or non-numeric businessUnitId makes parseLong throw NumberFormatException.
        	// The catch below only handles ServiceException, so that exception is not caught here.
        	long buId = Long.parseLong(businUnitId);

        	Strategy strategy = _strategyService.createStrategy(buId, defaultStrategyName);
        	redirect.addParameter("sa_strategyId", new Long(strategy.getId()));
            
            // The new strategy is kept in the session so a following save can update it.
            session.setAttribute("sa_strategy", strategy);
            
        	audit.warn("Created strategy {id:{}, name:{}}.", strategy.getId(), strategy.getName());
        }
        catch (ServiceException e) {
        	audit.error("Falied to create strategy under business unit {id:{}}.", businUnitId);
        	
            // The empty sa_strategyId tells the list that no strategy was created, so none is
            // selected.
            redirect.addParameter("sa_strategyId", "");
            redirect.addParameter("confirmationMessage", "fcm.sq.sAction.create.notCreated.txt");
            redirect.addParameter(
                    "errorMessage",
                    e.getLocalizedMessage(req.getLocale()));
        }

        return redirect;
    }

   
    @Audit(action = "DELETE")
    @CSRFProtect
    public ActionForward delete(
    		ActionMapping mapping,
    		ActionForm form,
            HttpServletRequest req,
            HttpServletResponse res)
            throws ApplicationException {
    	audit.debug("Deleting strategy {id:{}} ...", req.getParameter("id"));
    	
        HttpSession session = req.getSession();
        StrategyForm sform = (StrategyForm)form;

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("list"));
        // A request without an id parameter is treated as a navigation error, not as a missing
        // strategy.
        if (req.getParameter("id") == null) {
        	// navigation errors
            throw new NavigationException();
        }

        Strategy strategy = (Strategy)session.getAttribute("sa_strategy");
        // The session entry is removed before the delete is tried, so it is gone even if the
        // delete fails.
        session.removeAttribute("sa_strategy");
        
        // If the strategy isn't available in the session, get a virgin instance from the persistent store
        if ((strategy == null) || (strategy.getId() != sform.getId())) {
        	strategy = _strategyService.getStrategy(new Long(sform.getId()));

            if (strategy == null) {
                throw new ApplicationException(new ResourceEntry(DELETED_STRATEGY_MSG));
            }
        }
        
        // Delete the strategy from the database
        strategy.setVersion(sform.getVersion());
        
        try {
        	strategy.doDelete();
        	
                    // Successful delete -> don't return to view/modify context, even if it exists
                    
                    audit.warn("Deleted strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
        }
        catch (OptimisticLockException e) {
            // Strategy not deleted due to a collision with another transaction -> warn the user
            redirect.addParameter("sa_strategyId", new Long(strategy.getId()));
            redirect.addParameter("confirmationMessage", "fcm.sq.sAction.delete.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams", strategy.getName());
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
            
            audit.error("Failed to delete strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
        }

        return redirect;
    }
    
    @Audit(action = "VIEW")
    public ActionForward modify(
    		ActionMapping mapping, 
    		ActionForm form, 
    		HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
    	audit.debug("Retrieving strategy {id:{}} ...", req.getParameter("id"));
    	
        HttpSession session = req.getSession();
        StrategyForm sform = (StrategyForm)form;
        
        // The raw parameter is only checked for presence. The strategy is looked up by the form
        // id.
        if (req.getParameter("id") == null) {
            throw new NavigationException();
        }

        Strategy strategy = _strategyService.getStrategy(new Long(sform.getId()));

        if (strategy == null) {
        	audit.error("Failed to retrieve strategy {id:{}}.", req.getParameter("id"));
        	// throw this exception if the strategy is not in the DB
            throw new ApplicationException(new ResourceEntry(DELETED_STRATEGY_MSG));
        }

        // The loaded strategy and the queue list are kept in the session for the save and delete
        // actions that follow from this page.
        session.setAttribute("sa_strategy", strategy);

        setStrategyRequestObjects(req, strategy);

        List queueList = _queueService.getQueueList();
        session.setAttribute("queues", queueList);

        WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });

    	audit.info("Retrieved strategy {id:{}, name:{}}.", strategy.getId(), strategy.getName());
        return mapping.findForward("defineStrategy");
    }

    /**
     * This handles a copy operation initiated from within the strategy definition page.
     *
     * @param mapping
     *      The objects to find the next forwarding screen
     * @param form
     *      The object containing the form data from the strategy definition page
     * @param req
     *      The current servlet request
     * @param res
     *      The current servlet response
     *
     * @return  The Action Forward
     *
     * @throws ApplicationException
     *      Indicates an application-level error occurred in the servlet
     */
    @Audit(action = "CREATE")
    @CSRFProtect
    public ActionForward copy(
    		ActionMapping mapping, 
    		ActionForm form, 
    		HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
    	audit.debug("Copying strategy {id:{}} ... ", req.getParameter("id"));
    	
        HttpSession session = req.getSession();
        StrategyForm sform = (StrategyForm)form;

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("list"));

        if (req.getParameter("id") == null) {
        	// navigation errors
            throw new NavigationException();
        }

        Strategy strategy = _strategyService.getStrategy(new Long(sform.getId()));

        if (strategy == null) {
        	audit.error("Failed to copy a strategy, not found strategy {id:{}}.", req.getParameter("id"));
        	// throw this exception if the strategy is not in the DB
            throw new ApplicationException(new ResourceEntry(DELETED_STRATEGY_MSG));
        }

        String newName = 
        	ResourceBundleUtil.getString("fcm.sq.copy.copyOf.fmt.txt", 
        		new String[] {strategy.getName()}, 
        		Collections.list(req.getLocales()));
        
        // The name of the copy is the localized "copy of" format filled with the original name.
        // The copy keeps the original's business unit.
        Strategy copy = strategy.doCopy(strategy.getBusinessUnit(), newName);
                             
        // The copy, not the original, becomes the session strategy, and the redirect selects the
        // copy by its new id.
        session.setAttribute("sa_strategy", copy);
        redirect.addParameter("sa_strategyId", new Long(copy.getId()));
        
    	audit.warn("Copied from {id:{}}, created strategy {id:{}, name:{}}.", strategy.getId(), copy.getId(), copy.getName());
        return redirect;
    }

    /**
     * This handles a rank save request initiated from the priority list page.
     *
     * @param mapping
     *      The objects to find the next forwarding screen
     * @param form
     *      The object containing the form data from the strategy definition page
     * @param req
     *      The current servlet request
     * @param res
     *      The current servlet response
     *
     * @return  The Action Forward
     *
     * @throws ApplicationException
     *      Indicates an application-level error occurred in the servlet
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward rank(
    		ActionMapping mapping, 
    		ActionForm form, 
    		HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
    	audit.debug("Updating priority of strategies ...");
    	
        StrategyForm sdForm = (StrategyForm)form;

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("priorityList"));

        List newPriorities = sdForm.getStrategyPriorities();
        List strategies = new ArrayList(newPriorities.size());

        try {
            Strategy s;

            for (Iterator itr = newPriorities.iterator(); itr.hasNext(); ) {
                DataTransferMap map = (DataTransferMap)itr.next();

                // Each Strategy here carries only id, version and priority. The version lets the
                // service detect priorities that were changed by someone else in the meantime.
                s = new Strategy();
                s.setId(map.getLongValue("strategyId"));
                s.setVersion(map.getIntValue("strategyVersion"));
                s.setPriority(map.getIntValue("strategyPriority"));

                strategies.add(s);
            }

           _strategyService.saveStrategyPriorities(strategies);

            redirect.addParameter("confirmationMessage", "fcm.sq.sAction.rank.saved.txt");
        
            // The description of every strategy is only built when warn-level audit logging is on.
            if (audit.isWarnEnabled()) {
            	StringBuilder sb = new StringBuilder();
            	for (Strategy t : (List<Strategy>) strategies) {
            		sb.append("{id:").append(t.getId())
            			.append(", priority:").append(t.getPriority())
            			.append("} ");
            	}
            	audit.warn("Updated priority of strategies {}.", sb.toString());
            }
            
            // The success path returns inside the try, so the error audit below is only reached
            // after one of the two exceptions.
            return redirect;
    	}
    	catch (ServiceException e) {
            redirect.addParameter("confirmationMessage", "fcm.sq.sAction.rank.notSaved.txt");
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
    	}
        catch (OptimisticLockException e) {
            redirect.addParameter("confirmationMessage", "fcm.sq.sAction.rank.notSaved.txt");
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
        }
        
    	audit.error("Failed to update priority of strategies.");
    	
        return redirect;
    }
    
    
    /**
     * This handles a save operation initiated from within the strategy definition page.
     *
     * @param mapping
     *      The objects to find the next forwarding screen
     * @param form
     *      The object containing the form data from the strategy definition page
     * @param req
     *      The current servlet request
     * @param res
     *      The current servlet response
     *
     * @return  The Action Forward
     *
     * @throws ApplicationException
     *      Indicates an application-level error occurred in the servlet
     */
    @Audit(action = "UPDATE")
    @CSRFProtect
    public ActionForward save(
    		ActionMapping mapping, 
    		ActionForm form, 
    		HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
        HttpSession session = req.getSession();
        StrategyForm sform = (StrategyForm)form;

        ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
        
        audit.debug("Saving strategy {id:{}} ... ", sform.getId());

        // save() depends on modify(), copy() or create() having stored the strategy in the
        // session. A direct save without one of them fails here.
        Strategy strategy = (Strategy) session.getAttribute("sa_strategy");

        if (strategy == null) {
        	// throw this exception if the strategy is not in the session
            throw new ApplicationException(new ResourceEntry("fcm.appException.strategyActions.save.notSaved.txt"));
        }

        // This throws NavigationException when the session strategy and the form name different
        // ids, for example when another tab has loaded a different strategy since.
        this.saveStrategyDefinition(strategy, sform);

        List queueIds = sform.getQueueIds();
        // The queue list is put in the session by modify(). It is needed to turn the submitted
        // queue ids into Queue objects.
        List queueObjs = (List)session.getAttribute("queues");
        List selectedQueues = null;

        if (queueObjs == null) {
            throw new ApplicationException(new ResourceEntry(
                "fcm.appException.strategyActions.save.queueMissing.fmt.txt", new String[] { strategy.getName() }));
        }
        else {
            // With no queue ids submitted, selectedQueues stays null and that null is passed to
            // setQueues.
            if (queueIds != null) {
               selectedQueues = getSelectedQueues(queueIds, queueObjs);
            }
        }

        strategy.setQueues(selectedQueues);

        try {
            strategy.doSave();

            // Successful save -> indicate save succeeded to user
            redirect.addParameter("confirmationMessage", "fcm.sq.sAction.save.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams", strategy.getName());
         } catch (ServiceException e) {
            // strategy not saved due to a service error -> warn the user
            req.setAttribute("confirmationMessage", "fcm.sq.sAction.save.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", sform.getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));

            setStrategyRequestObjects(req, strategy);

            audit.error("Failed to save strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
            return mapping.findForward("defineStrategy");
        } catch (OptimisticLockException e) {
            // strategy not saved due to a collision with another transaction -> warn the user
            req.setAttribute("confirmationMessage", "fcm.sq.sAction.save.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", sform.getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            req.setAttribute("lockingError", Boolean.TRUE);

            setStrategyRequestObjects(req, strategy);

            audit.error("Failed to save strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
            return mapping.findForward("defineStrategy");
        }
        
        // The session entry is cleared only after a successful save. The redirect carries the id
        // so the view can reload the saved strategy.
        redirect.addParameter("sa_strategyId", new Long(strategy.getId()));
        redirect.addParameter("id", new Long(strategy.getId()));
        session.removeAttribute("sa_strategy");
        
        audit.warn("Saved strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
        return redirect;
    }
    
    /**
     * Looks up the queues with the given ids in the list of available queues.
     */
    private List<Queue> getSelectedQueues(List<Long> queueIds, List<Queue> queueObjs)
        throws ApplicationException
    {
    	List<Queue> selectedQueues = new ArrayList<Queue>(queueIds.size());
        
        // The binary search below only works on a list sorted by the same comparator, so queueObjs
        // is sorted first. This reorders the list the caller passed in, which in save() is the
        // list held in the "queues" session attribute.
        ListUtil.sort(queueObjs, QueueService.queueIdComparator);
        
        int idSize = queueIds.size();
        // One Queue is reused as the search key, and only its id is changed on each pass. The
        // queues found keep the order of queueIds: ids [7, 3] against sorted queues [3, 5, 7] give
        // [queue 7, queue 3].
        Queue tempQ = new Queue(); 
        for (int i = 0; i < idSize; i++) {
            tempQ.setId(queueIds.get(i).longValue());
            int index = ListUtil.binarySearch(queueObjs, tempQ, QueueService.queueIdComparator);
            if (index >= 0) {
            	Queue q = queueObjs.get(index);            	
                selectedQueues.add(q);
            }
        }        

        // Used to verify that the ids in the queueIds List can be found in the queueObjs List
        // These will be equal if all ids were found
        if (selectedQueues.size() != idSize) {
            throw new ApplicationException(new ResourceEntry(
                "fcm.appException.strategyActions.getSelectedQueues.queueMissing.txt"));
        }

        return selectedQueues;
    }

    /**
     * Save parameters from a strategy form to a strategy object.
     *
     * @param strategy
     *      The strategy to save the parameters to
     * @param strategyForm
     *      The form containing the stored form data
     *
     * @throws ApplicationException
     *      Indicates an application-level error occurred in the servlet
     */
    private void saveStrategyDefinition(Strategy strategy, StrategyForm strategyForm)
        throws ApplicationException
    {
        if (strategy.getId() != strategyForm.getId()) {
            // Cannot find the appropriate strategy.
            // Log this info and throw a generic exception
            log.debug("Trying to update a strategy in the user's session which doesn't match the user's request.");
            throw new NavigationException();
        }

        try {
            // Save values from form to session object
        	BeanUtils.copyProperties(strategy, strategyForm);
        }
        catch (Exception e) {
            log.error("Could not copy form values to the strategy.", e);
            throw new ApplicationException(new ResourceEntry("fcm.appException.strategyActions.save.notSaved.txt"));
        }
    }


    /**
     * Helper method that sets the objects needed for populating the strategy definition screen in the scope of the
     * current request.
     *
     * @param req
     *      The current servlet request
     *
     * @throws ServiceException
     *      Indicates a business-level error occurred in the servlet
     */
    private void setStrategyRequestObjects(HttpServletRequest req, Strategy strategy)
        throws ServiceException
    {
        req.setAttribute("groups", _groupService.getActiveGroups(null));
        req.setAttribute("teams", _groupService.getActiveTeams(null));
        req.setAttribute("callScripts", _messageService.getCallScripts(null));
        req.setAttribute("predefinedMemos", _messageService.getMemos(null));
        req.setAttribute("users", _userAdminService.getActiveUsers(null));
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());
        // Every failure path of save() calls this again before forwarding, so the definition page
        // always has its lookup lists.
        req.setAttribute("gridTemplates", _strategyService.getGridTemplates());

        // Set maps indicating which call scripts/predefined memos/users are assigned to this strategy
        if (strategy != null) {
	        Map amMap = ListUtil.createMapOfItems(strategy.getCallScripts());

	        req.setAttribute("assignedScripts", amMap);

	        amMap = ListUtil.createMapOfItems(strategy.getPredefinedMemos());

	        req.setAttribute("assignedMemos", amMap);

	        amMap = ListUtil.createMapOfItems(strategy.getUsers());

	        req.setAttribute("assignedUsers", amMap);
		}
    }
    
}
