package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessagingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.QueueForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import java.lang.reflect.InvocationTargetException;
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
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

/**
 * Business Overview
 * 
 * This class implements the actions for the Queue entity such as list, save, delete.
 * 
 * Design Overview
 * 
 * The DispatchAction methods in this class use the following helper methods to assist with the processing required by the User The helper methods should
 * typically not be used by other action methods. The helper methods include: createQueuesFromPriorityList, findQueue, saveQueueDefinition.
 */
public class QueueActions extends DispatchAction {

	//loggers for the web layer
    private static final Logger audit = LogManager.getLogger("Audit.Manager.QueueActions");
    private static final String QUEUE_DELETE_MSG = "fcm.appException.queueActions.queueDeleteMsg.txt";
    private static final String QUEUE_MISSING_FROM_REQUEST_ = "fcm.appException.queueActions.queueMissing.txt";
    
	//loggers for the web layer
	private static final Log log = LogFactory.getLog(QueueActions.class);
	/**
	 * The services below are looked up from the registry when this action is constructed.
	 */
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();

	//reference to the services used by this class
	private QueueService _queueService =  (QueueService) _appRegistry.getBean("queueService");
	private MessagingService _messageService =  (MessagingService) _appRegistry.getBean("messagingService");
	private StrategyService _strategyService = (StrategyService) _appRegistry.getBean("strategyService");;
	private GroupService _groupService =  (GroupService) _appRegistry.getBean("groupService");
	private Map<String, String> _statusLabels;
	
	/**
	 * Struts shares one action instance across requests. This map is filled here and only read
	 * afterwards.
	 */
	public QueueActions() {
		super();
		// Resource keys for the Queue status display labels.
		_statusLabels = new HashMap<String, String>();
		// Each status value maps to the resource key part the list page uses for its label.
		_statusLabels.put("ACTIVE", "active");
		_statusLabels.put("INACTIVE", "inactive");
	}

	/**
	 * Lists the existing Queues that can be prioritized.
	 * forward arg1: a string value with the forward to use for listing existing Queues
	 */
	@Audit(action = "VIEW")
	public ActionForward priorityList(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException {
		audit.debug("Viewing priority list of queues ...");
		List queues = _queueService.getQueueList(QueueService.QueueFilter.NO_FILTER);
		// An empty result is only logged; the list page is still shown.
		if (queues.size() <= 0) {
			log.debug ("No queues found.");
		}
		req.setAttribute("STATUS_LABELS", _statusLabels);
		req.setAttribute("qa_queues",queues);
		WebUtil.setParametersAsAttributes(req, new String[] {"method"});
		audit.info("Viewed priority list of {} queue or queues.", queues.size());
		return mapping.findForward("queuePriorityList");
	}
	
	/** Sets the priorities for a list of Queues in the rules engine repository.
	 * forward arg1: a string value with the forward to use for listing existing Queues
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward rank(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException {
		audit.debug("Updating priority of queues ...");
		QueueForm qForm = (QueueForm) form;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("priorityList"));
		List queues = createQueuesFromPriorityList(qForm.getQueuePriorities());
		try {
			_queueService.saveQueuePriorities(queues);
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.saved.txt");
			// Notify the rules engine to reload the queues
			OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
			// The audit text is built only when warn is enabled, so no string work is done
			// otherwise.
			if (audit.isWarnEnabled()) {
				StringBuilder sb = new StringBuilder();
				for (Queue q : (List<Queue>) queues) {
					sb.append("{id:").append(q.getId()).append(", priority:").append(q.getPriority()).append("} ");
				}
				audit.warn("Updated priority of queues {}.", sb.toString());
			}
			return redirect;
		}
		catch (ServiceException e) {
			log.debug(e.getMessage());
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		}
		catch (OptimisticLockException e) {
			log.debug(e.getMessage());
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		}
        audit.error("Failed to update priority of queues.");
		return redirect;
	}

	/** Creates a new Queue in the user session and forwards the request to the Queue
	 *  Define Strategy Branch definition screen, so that the user enters the initial
	 *  Queue configuration attributes.
	 * forward arg1: a string value with the forward to use for defining a Queue
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException {
			
		HttpSession session = req.getSession();
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("treeView"));
		String strategyId = req.getParameter("strategyId");
		if (StringUtil.isEmptyIgnoreSpace(strategyId)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.queueActions.createQueues.txt"));
		}
        audit.debug("Creating a queue in strategy {id:{}}...", strategyId);
		Strategy strategy=(Strategy)session.getAttribute("sa_strategy");
		// The cached strategy is taken out of the session and put back below. It is reloaded when
		// it is missing or belongs to a different id than the request, so the session never keeps
		// a strategy for the wrong id.
		session.removeAttribute("sa_strategy");
		// new Long throws NumberFormatException for a non-numeric strategyId; only empty or blank
		// values are turned into an ApplicationException above.
		if (strategy==null || strategy.getId() != new Long(strategyId).longValue() ) {
			strategy=_strategyService.getStrategy(new Long(strategyId) );
		}
		session.setAttribute("sa_strategy", strategy);
		try {
		    // The default name is resolved against all locales the browser accepts, in the
		    // browser's order of preference.
		    String defaultName = ResourceBundleUtil.getString(
		            "fcm.sq.new.queue.txt",
		            Collections.list(req.getLocales())
		    );
		    Queue q = _queueService.createQueue(strategy, defaultName);
		    session.setAttribute("qa_queue", q);
		    redirect.addParameter("qa_queueId", new Long(q.getId()));
		    
		    // Notify the rules engine to reload the queues
		    OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
		    audit.warn("Created queue {id:{}, name:{}}.", q.getId(), q.getName());
		    return redirect;
		}
		catch (ServiceException e) {
		    audit.error("Falied to create a queue in strategy {id:{}.", strategyId);
			log.debug (e.getMessage());
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		}
		return redirect;
	}
	
	/** Creates a new Queue in the user session and forwards the request to the Queue
	 *  Define Queue Branch definition screen, so that the user enters the initial
	 *  Queue configuration attributes.
	 * forward arg1: a string value with the forward to use for defining a Queue
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copy(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException {
		audit.debug("Copying queue {id:{}} ... ", req.getParameter("id"));
		HttpSession session = req.getSession();
		QueueForm qform = (QueueForm) form;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("treeView"));
		Strategy strategy=null;
		Queue queue, copy;
		
		// The presence check uses the raw request parameter, but the id actually used is the one
		// bound to the form.
		if (req.getParameter("id") != null) {
			queue = _queueService.getQueue(new Long(qform.getId()));
			if (queue == null) {
                audit.error("Failed to copy a queue, not found queue {id:{}}.", req.getParameter("id"));
				// A queue that cannot be found is reported with the deleted-queue message.
				throw new ApplicationException(new ResourceEntry(QUEUE_DELETE_MSG));
			}
			strategy = _strategyService.getStrategy(new Long(queue.getStrategyId().longValue()));
		}
		else {
			throw new NavigationException();
		}
		String defaultName = ResourceBundleUtil.getString(
		        "fcm.sq.copy.copyOf.fmt.txt", 
		        new String [] {queue.getName()},
		        Collections.list(req.getLocales()));
		// The copy's default name is the formatted "copy of" text built from the source queue's
		// name.
		copy = queue.doCopy(strategy, defaultName);
		session.setAttribute("qa_queue", copy);
		redirect.addParameter("qa_queueId", new Long(copy.getId()));
		// Notify the rules engine to reload the queues
		OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
		audit.warn("Copied from {id:{}}, created queue {id:{}, name:{}}.", 
				        queue.getId(), copy.getId(), copy.getName());
		return redirect;
	}
	
		

	/** Modifies an existing Queue.  Delegates to the service layer to obtain the
	 * Queue attributes and then assigns them to the AbstractForm. The retrieved
	 * queue attributes are displayed for user modification. This does not require
	 * a confirmation screen.
	 * forward arg1: a string value with the forward to use for defining a Queue
	 */
	@Audit(action = "VIEW")
	public ActionForward modify(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
	throws ApplicationException 
	{
		HttpSession session = req.getSession();
		QueueForm qform = (QueueForm) form;
		// Prefer the queue id set as a request attribute, otherwise use the id from the request
		Long queueId;
		// An id placed in the request by a forwarding action wins over the id submitted by the
		// browser.
		if (req.getAttribute("qa_queueId")!=null) {
			queueId = (Long)req.getAttribute("qa_queueId");
		}	
		else if (req.getParameter("id") != null) {
			queueId = new Long(qform.getId());
		}
		else {
			throw new NavigationException();
		}
        audit.debug("Retrieving queue {id:{}} ...", queueId);
		Queue q = _queueService.getQueue(queueId);
		if (q == null) {
            audit.error("Failed to retrieve queue {id:{}}.", queueId);
			throw new ApplicationException(new ResourceEntry(QUEUE_DELETE_MSG));
		}
		session.setAttribute("qa_queue", q);
		Strategy strategy = (Strategy)session.getAttribute("sa_strategy");
		// Load the strategy
		if (strategy == null || strategy.getId() != q.getStrategyId().longValue()) {
			strategy = _strategyService.getStrategy(q.getStrategyId());
			session.setAttribute("sa_strategy",strategy);
		}

		setQueueRequestObjects(req, q);

		WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});
        audit.info("Retrieved queue {id:{}, name:{}}.", q.getId(), q.getName());
		return mapping.findForward("defineQueue");		
	}
	
	/** Saves the Define Queue screen data in the repository.
	 *  Delegates to the service layer which should create the Queue and
	 *  other retrieved dependent objects.
	 * forward arg1: a string value with the forward to use when Queue is created
	 * forward arg2: a string value with the forward to use when confirming the Queue create
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
	 throws ApplicationException
	 {
		HttpSession session = req.getSession();
		QueueForm qform = (QueueForm) form;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));
        audit.debug("Saving queue {id:{}} ... ", qform.getId());
		Queue qd = (Queue) session.getAttribute("qa_queue");
		if (qd == null) {
			throw new ApplicationException(new ResourceEntry( QUEUE_MISSING_FROM_REQUEST_ ));
		}
		saveQueueDefinition(qd, qform);
		
		try {
			qd.doSave();
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.save.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", qd.getName());
			//saving queue priorities along with the queue
			try {
				List queues = createQueuesFromPriorityList(qform.getQueuePriorities());
				if (queues != null) {
					Queue q = findQueue(qd, queues);
					if (q != null) {
						// Only the entry for the queue just saved gets its version raised by one
						// before the priorities are written; every other entry keeps the version
						// the page submitted. If the saved queue is not in the submitted list, no
						// priorities are saved at all.
						q.setVersion(1+q.getVersion());
						_queueService.saveQueuePriorities(queues);
					}
				}
			}
			catch (ServiceException e) {
			    audit.error("Failed to update priority of queue {id:{}, version:{}, name:{}}.", qd.getId(), qd.getVersion(), qd.getName());
				log.debug(e.getMessage());
				req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.priorities.notSaved.txt");
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
				setQueueRequestObjects(req, qd);
				return mapping.findForward("defineQueue");
			}
			catch (OptimisticLockException e) {
			    audit.error("Failed to update priority of queue {id:{}, version:{}, name:{}}.", qd.getId(), qd.getVersion(), qd.getName());
				log.debug(e.getMessage());
				req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.priorities.notSaved.txt");
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
				setQueueRequestObjects(req, qd);
				return mapping.findForward("defineQueue");
			}
			
		}
		catch (ServiceException e) {
            audit.error("Failed to save queue {id:{}, version:{}, name:{}}.", qd.getId(), qd.getVersion(), qd.getName());
			log.debug(e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.notSaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", qd.getName());
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			setQueueRequestObjects(req, qd);
			return mapping.findForward("defineQueue");
		}
		catch (OptimisticLockException e) {
            audit.error("Failed to save queue {id:{}, version:{}, name:{}}.", qd.getId(), qd.getVersion(), qd.getName());
			log.debug(e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.notSaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", qform.getName());
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			// lockingError tells the page that someone else changed the queue in the meantime,
			// which is different from a plain service failure.
			req.setAttribute("lockingError", Boolean.TRUE);
			setQueueRequestObjects(req, qd);
			return mapping.findForward("defineQueue");
		}
		
		// Notify the rules engine to reload the queues
		OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
		audit.warn("Saved queue {id:{}, version:{}, name:{}}.", qd.getId(), qd.getVersion(), qd.getName());
		// The session copy is dropped only on success. The failure paths keep it so the user can
		// correct and resubmit the same edited object.
		session.removeAttribute("qa_queue");
		redirect.addParameter("qa_queueId", new Long(qd.getId()));
		redirect.addParameter("id", new Long(qd.getId()));
		return redirect;
	}

	/** Deletes a Queue.  Delegates to the service layer with the
	 *  Queue ID to be deleted.
	 * forward arg1: a string value with the forward after deleting a queue
	 */
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
		throws ApplicationException {
        audit.debug("Deleting queue {id:{}} ...", req.getParameter("id"));
		HttpSession session = req.getSession();
		QueueForm qform = (QueueForm) form;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("treeView"));
		Queue q;
		if (req.getParameter("id") == null){
			throw new NavigationException();
		}

		long queueId = qform.getId();
		q = (Queue)session.getAttribute("qa_queue");
		// The session queue is reused only when its id matches the request. Otherwise a bare Queue
		// carrying just the id is built, so the name logged and sent back below is null.
		if (q == null || q.getId() != queueId) {	 
			q = new Queue();	
			// Use the id from the request
			q.setId(qform.getId());
		}
		// The version always comes from the form, so the delete is checked against the version the
		// user was looking at, not the one held in the session.
		q.setVersion(qform.getVersion());
		try {
			q.doDelete();
			// Notify the rules engine to reload the queues
			OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
			audit.warn("Deleted queue {id:{}, version:{}, name:{}}.", q.getId(), q.getVersion(), q.getName());
		}
		catch (OptimisticLockException e) {
            audit.error("Failed to delete queue {id:{}, version:{}, name:{}}.", q.getId(), q.getVersion(), q.getName());
			redirect.addParameter("qa_queueId", new Long(q.getId()));
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.delete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", q.getName());
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}
		return redirect;
	}
	

	/** Compares the user's updated request with the Queue object in the
	 *  session and if everything matches copies the updates to the Queue.
	 *
	 * @param queueForm Struts form which contains the user updates
	 * @throws NavigationException thrown if the session Queue doesn't match the user request
	 */
	private void saveQueueDefinition(Queue queue, QueueForm queueForm)
	throws com.ralnoro.finserv.common.ApplicationException
	{
		// Checks to see that the user is modifying the Queue they requested.
		// This is to prevent the user on two browsers from modifying a Queue
		// in the first browser session while using the second.
		if (queue.getId() != queueForm.getId()){
			log.debug ("Trying to update a queue in the user's session which doesn't match the user's request.");
			throw new NavigationException();
		}

		try {
			// Reflection errors from the copy are logged at debug and swallowed, so saving
			// continues with whatever properties were copied.
			BeanUtils.copyProperties(queue, queueForm);
		}
		catch (IllegalAccessException e) {
			log.debug(e.getMessage());	
		}
		catch (InvocationTargetException e) {
			log.debug(e.getMessage());	
		}		
	}

	/** A utility method the converts a queue priority list into Queue object list.
	 * @param queuePriorities a list of lists maintaining rank information for queues on the priority list
	 * @return a list of Queue object with priority information
	 */
	private List<Queue> createQueuesFromPriorityList(List<DataTransferMap<String,Number>> queuePriorities) {
		// Add the priority information
		List<Queue> queues = null;	
		// A null input gives null, and an empty input gives an empty list. Each Queue built here
		// carries only id, version and priority, which is enough for a priority save but not for
		// any other update.
		if (queuePriorities != null) {
			queues = new ArrayList<Queue>(queuePriorities.size());
			Iterator<DataTransferMap<String,Number>> iter = queuePriorities.iterator();
			while (iter.hasNext()) {
				DataTransferMap<String,Number> map = iter.next();
				Queue q = new Queue();
				q.setId(map.getLongValue("queueId"));
				q.setVersion(map.getIntValue("queueVersion"));
				q.setPriority(map.getIntValue("queuePriority"));
				queues.add(q);
			}
		}
		return(queues);
	}
	
	/**
	 * Finds a Queue object in queue list using the specified Queue objects ID.
	 * @param q Queue object which contains the identifier to be used for searching the queue list
	 * @param queues the list of Queue objects to be searched for a Queue object
	 * @return Queue that matched the specified identifier
	 */
	private Queue findQueue(Queue q, List<Queue> queues) {
		// Find the queue update priorities
		if (queues != null && q!= null) {
			// Binary search only works when the list is ordered by the same comparator used for
			// the search, so the sort must come first.
			ListUtil.sort(queues, QueueService.queueIdComparator);
			int index = ListUtil.binarySearch(queues, q, QueueService.queueIdComparator);
			return (index >= 0 ?  queues.get(index) : null);			
		}
		return(null);
	}
	
	/**
	 * Retrieves and stuffs request attributes needed to render the JSP corresponding
	 * to the Queue object specified.
	 * @param req HttpServletRequest object is the target of the request attributes
	 * @param queue Queue object whose data will be used in the retrieval of request attributes
	 * @throws ServiceException 
	 */
	private void setQueueRequestObjects(HttpServletRequest req, Queue queue) 
	throws ServiceException 
	{
		// Retrieve the queue lists
		List<Queue> queuePriorityList = _queueService.getQueueList();	
		req.setAttribute("queuePriorityList", queuePriorityList);
		req.setAttribute ("isEligibleForDeletion", _queueService.isQueueEligibleForDeletion (queue));
		//Message Service
		req.setAttribute("emailTemplates", _messageService.getEmails(Long.valueOf(queue.getBusinessUnit())));
		req.setAttribute("letterTemplates", _messageService.getLetters(Long.valueOf(queue.getBusinessUnit())));
		req.setAttribute("smsTemplates", _messageService.getSmss(Long.valueOf(queue.getBusinessUnit())));
		req.setAttribute("assignedEmails", ListUtil.createMapOfItems (queue.getEmails()));
		req.setAttribute("assignedLetters", ListUtil.createMapOfItems (queue.getLetters()));
		req.setAttribute("assignedSmss", ListUtil.createMapOfItems (queue.getSmss()));
		req.setAttribute("countries", _queueService.getCountries());
		//List of Blocks
		req.setAttribute("systemBlocks", _queueService.getBlocks ("S"));
		req.setAttribute("transactionBlocks", _queueService.getBlocks ("T"));
		//List of ARD and POS codes
		req.setAttribute("ARDCodes", _queueService.getARDCodes());
		req.setAttribute("POSCodes", _queueService.getPOSCodes());
		//auto close value
		req.setAttribute("defaultAutoClose", _queueService.getDefaultAutoClose());
		req.setAttribute("routingQueues", _queueService.getRoutingQueues());
		req.setAttribute("fraudTypes", _queueService.getFraudTypeList());
		req.setAttribute("groupCodes", _groupService.getGroupCodes());
		
		//call result codes
		List<ResultSetting> callResultSettings = _queueService.getCallResultSettings();	
		req.setAttribute("qa_callResults", callResultSettings);
		List<ResultSetting> initQueueCallResultSettings = _queueService.getInitCallResultSettings(queue.getId());	
		req.setAttribute("initQueueCallResultSettings", initQueueCallResultSettings);
		Map<String, ResultSetting> queueCallResultSettings = new HashMap<String, ResultSetting>();
		for (ResultSetting rs : initQueueCallResultSettings) {
			// Keys take the form "qcr" plus the setting id, so id 7 becomes "qcr7", letting the
			// page look settings up by name.
			queueCallResultSettings.put("qcr" + rs.getId(), rs);
		}
		req.setAttribute("initQueueCallResultSettings_Map", queueCallResultSettings);
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
			// retrieve the call result codes as a JSON String
			req.setAttribute("initQueueCallResultSettings_JSON", writer.writeValueAsString(initQueueCallResultSettings));

		} catch (Exception e) {
			log.error(e);
			throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.convertResultSettings.failed.txt"));
		}
	}
}
