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
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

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
 * Struts action for managing queue data.
 * 
 */
public class QueueActions extends DispatchAction {
	private static final Logger audit = LogManager.getLogger("Audit.Manager.QueueActions");

	/**
	 * Message used whenever a queue lookup by id returns null.
	 */
	private static final String QUEUE_DELETE_MSG = "fcm.appException.queueActions.queueDeleteMsg.txt";
	/**
	 * Message used when save finds no queue in session under "qa_queue".
	 */
	private static final String QUEUE_MISSING_FROM_REQUEST_ =
	    "fcm.appException.queueActions.queueMissing.txt";

	/*
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(QueueActions.class);

	/*
	 * Application registry
	 */
	private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();

	/*
	 * Service objects
	 */
	private QueueService _queueService;

	private MessagingService _messageService;

	private StrategyService _strategyService;

	private GroupService _groupService;

	/* Map of Queue Status labels */
	private Map<String, String> _statusLabels = new HashMap<String, String>();

	/**
	 * Constructor
	 */
	public QueueActions() {
		// The services are looked up once, when the action instance is built.
		_queueService = (QueueService)_appRegistry.getBean("queueService");
		_messageService = (MessagingService)_appRegistry.getBean("messagingService");
		_strategyService = (StrategyService)_appRegistry.getBean("strategyService");
		_groupService = (GroupService)_appRegistry.getBean("groupService");

		// Maps the status codes to their lower-case labels for the priority list page.
		_statusLabels.put("ACTIVE", "active");
		_statusLabels.put("INACTIVE", "inactive");
	}

	/**
	 * Dispatch method to retrieve a list of all queues belonging to all strategies, in
	 * priority rank order.
	 * 
	 * @param mapping Find queue priority list forward.
	 * @param form Empty form bean to handle any locking errors.
	 * @param req The http req.
	 * @param res The http res.
	 * @return ActionForward mapping for queue priority list page.
	 * @throws ApplicationException
	 */
	@Audit(action = "VIEW")
	public ActionForward priorityList(ActionMapping mapping, ActionForm form,
	    HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
		audit.debug("Viewing priority list of queues ...");

		List queues = _queueService.getQueueList(QueueService.QueueFilter.NO_FILTER);
		// An empty list is only logged; the page is still shown with no queues.
		if (queues.size() <= 0) {
			log.debug("No queues found.");
		}

		req.setAttribute("STATUS_LABELS", _statusLabels);
		req.setAttribute("qa_queues", queues);

		// Copies the "method" request parameter into a request attribute for the page.
		WebUtil.setParametersAsAttributes(req, new String[] {"method"});

		audit.info("Viewed priority list of {} queue or queues.", queues.size());
		return mapping.findForward("queuePriorityList");
	}

	/**
	 * Dispatch method to save a list of the queues belonging to all the strategies whose
	 * fraud priorities have been modified in sequence,
	 * 
	 * @param mapping ActionMapping.
	 * @param form QueueForm containing a list of DataTransferMaps representing the
	 * updated fraud priofiority of all queues.
	 * @param req The http req
	 * @param res The http response
	 * @return ActionForward mapping for queue priority list page.
	 * @throws ApplicationException
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward rank(ActionMapping mapping, ActionForm form, HttpServletRequest req,
	    HttpServletResponse res) throws ApplicationException {
		audit.debug("Updating priority of queues ...");

		QueueForm qForm = (QueueForm)form;

		// Success and failure both redirect to the priority list; the outcome travels as redirect
		// parameters.
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("priorityList"));

		// Builds Queue objects holding only id, version and priority from the form entries.
		List<Queue> queues = createQueuesFromPriorityList(qForm.getQueuePriorities());
		try {
			_queueService.saveQueuePriorities(queues);

			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.saved.txt");
			// The engine reload is requested only after the priorities were saved; on failure the
			// old order stays in effect.
			OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);

			// The guard avoids building the id and priority string when warn output is off.
			if (audit.isWarnEnabled()) {
				StringBuilder sb = new StringBuilder();
				for (Queue q : queues) {
					sb.append("{id:").append(q.getId()).append(", priority:").append(q.getPriority())
					    .append("} ");
				}
				audit.warn("Updated priority of queues {}.", sb.toString());
			}
			return redirect;
		} catch (ServiceException e) {
			log.debug(e.getMessage());
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		} catch (OptimisticLockException e) {
			log.debug(e.getMessage());
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		}
		// Reached only after one of the handlers above has put the failure messages on the
		// redirect.
		audit.error("Failed to update priority of queues.");
		return redirect;
	}

	/**
	 * Dispatch a create method to open the queue create page.
	 * 
	 * @param mapping Static create forward.
	 * @param form Empty QueueForm bean.
	 * @param req The http req.
	 * @param res The http res.
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest req,
	    HttpServletResponse res) throws ApplicationException {
		HttpSession session = req.getSession();
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("treeView"));
		String strategyId = req.getParameter("strategyId");
		// A missing, empty or whitespace-only strategyId is rejected before anything is created.
		if (StringUtil.isEmptyIgnoreSpace(strategyId)) {
			throw new ApplicationException(new ResourceEntry("fcm.appException.queueActions.createQueues.txt"));
		}

		audit.debug("Creating a queue in strategy {id:{}}...", strategyId);

		/*
		 * Reuse the session strategy if it matches the requested id, otherwise load it.
		 * Keep the strategy in session.
		 */
		Strategy strategy = (Strategy)session.getAttribute("sa_strategy");
		// The attribute is removed first and always set again below, so the session ends up
		// holding the strategy of this request.
		session.removeAttribute("sa_strategy");
		// A non-numeric strategyId fails here with a NumberFormatException, not an
		// ApplicationException.
		if (strategy == null || strategy.getId() != new Long(strategyId).longValue()) {
			strategy = _strategyService.getStrategy(new Long(strategyId));
		}
		session.setAttribute("sa_strategy", strategy);

		try {
			String defaultName =
			    AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.sq.new.queue.txt", Collections.list(req.getLocales()));
			Queue q = _queueService.createQueue(strategy, defaultName);
			session.setAttribute("qa_queue", q);

			// The new queue's id goes on the redirect so the tree view can open it.
			redirect.addParameter("qa_queueId", new Long(q.getId()));

			// The reload and the audit entry happen only when createQueue succeeds; on failure the
			// redirect carries the error.
			OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
			audit.warn("Created queue {id:{}, name:{}}.", q.getId(), q.getName());
		} catch (ServiceException e) {
			audit.error("Falied to create a queue in strategy {id:{}.", strategyId);
			log.debug(e.getMessage());
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
		}

		return redirect;
	}

	/**
	 * Dispatch a copy method to open the queue define page.
	 * 
	 * @param mapping Static modify define forward.
	 * @param form Empty QueueForm bean.
	 * @param req The http req.
	 * @param res The http res.
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "CREATE")
	@CSRFProtect
	public ActionForward copy(ActionMapping mapping, ActionForm form, HttpServletRequest req,
	    HttpServletResponse res) throws ApplicationException {
		audit.debug("Copying queue {id:{}} ... ", req.getParameter("id"));

		HttpSession session = req.getSession();
		QueueForm qform = (QueueForm)form;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("treeView"));

		/*
		 * Get queue id from request and retrieve queue.
		 */
		if (req.getParameter("id") == null) {
			throw new NavigationException();
		}
		// The "id" parameter is only checked for presence; the id actually used is the one bound
		// into the form.
		Queue queue = _queueService.getQueue(new Long(qform.getId()));
		if (queue == null) {
			audit.error("Failed to copy a queue, not found queue {id:{}}.",
			    req.getParameter("id"));
			throw new ApplicationException(new ResourceEntry(QUEUE_DELETE_MSG));
		}

		/*
		 * Retrieve the parent strategy.
		 */
		Strategy strategy = _strategyService.getStrategy(new Long(queue.getStrategyId().longValue()));

		/*
		 * Create a copy of the queue, named with the localized "copy of" format.
		 */
		String defaultName = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.sq.copy.copyOf.fmt.txt",
		    new String[] {queue.getName()}, Collections.list(req.getLocales()));

		Queue copy = queue.doCopy(strategy, defaultName);
		// The copy replaces any queue already held in session under "qa_queue".
		session.setAttribute("qa_queue", copy);

		redirect.addParameter("qa_queueId", new Long(copy.getId()));

		// The copy already exists at this point, so the engine is told to reload its queues.
		OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);

		audit.warn("Copied from {id:{}}, created queue {id:{}, name:{}}.", queue.getId(),
		    copy.getId(), copy.getName());
		return redirect;
	}

	/**
	 * Dispatch a view queue definition method to open the queue define page.
	 * 
	 * @param mapping Static modify define forward.
	 * @param form Empty QueueForm bean.
	 * @param req The http req.
	 * @param res The http res.
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "VIEW")
	public ActionForward modify(ActionMapping mapping, ActionForm form, HttpServletRequest req,
	    HttpServletResponse res) throws ApplicationException {
		HttpSession session = req.getSession();
		QueueForm qform = (QueueForm)form;

		Long queueId;
		// A queue id set as a request attribute by an earlier action takes precedence over the
		// "id" parameter.
		if (req.getAttribute("qa_queueId") != null) {
			queueId = (Long)req.getAttribute("qa_queueId");
		}
		else {
			/*
			 * Get queue id from request or form.
			 */
			if (req.getParameter("id") == null) {
				throw new NavigationException();
			}
			queueId = new Long(qform.getId());
		}

		audit.debug("Retrieving queue {id:{}} ...", queueId);

		Queue q = _queueService.getQueue(queueId);
		if (q == null) {
			audit.error("Failed to retrieve queue {id:{}}.", queueId);
			throw new ApplicationException(new ResourceEntry(QUEUE_DELETE_MSG));
		}
		session.setAttribute("qa_queue", q);

		Strategy strategy = (Strategy)session.getAttribute("sa_strategy");
		// The session strategy is reloaded only when it is missing or belongs to a different
		// strategy; a queue without a strategy (the alert server's) reads none, as in a new session.
		if (strategy == null || q.getStrategyId() == null || strategy.getId() != q.getStrategyId().longValue()) {
			strategy = _strategyService.getStrategy(q.getStrategyId());
			session.setAttribute("sa_strategy", strategy);
		}

		setQueueRequestObjects(req, q);

		// Copies the "method" and "id" parameters into request attributes for the define page.
		WebUtil.setParametersAsAttributes(req, new String[] {"method", "id"});

		audit.info("Retrieved queue {id:{}, name:{}}.", q.getId(), q.getName());
		return mapping.findForward("defineQueue");
	}

	/**
	 * Dispatch a save method to save the queue definition page data. Redirect to the
	 * view page upon returning from this methold.
	 * 
	 * @param mapping Static modify define forward.
	 * @param form QueueForm bean with queue definition data.
	 * @param req The http req
	 * @param res The http response
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "UPDATE")
	@CSRFProtect
	public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest req,
	    HttpServletResponse res) throws ApplicationException {
		HttpSession session = req.getSession();
		QueueForm qform = (QueueForm)form;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));

		audit.debug("Saving queue {id:{}} ... ", qform.getId());

		// Save works on the queue that modify, create or copy put in session, not on a new object
		// built from the form.
		Queue qd = (Queue)session.getAttribute("qa_queue");
		if (qd == null) {
			throw new ApplicationException(new ResourceEntry(QUEUE_MISSING_FROM_REQUEST_));
		}

		// The id check and form copy happen before the try, so a mismatched id ends the request
		// without saving.
		saveQueueDefinition(qd, qform);

		try {
			/*
			 * Save the queue definition, then save the priorities if queuePriorities is
			 * present and contains this queue.
			 */
			qd.doSave();
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.save.success.fmt.txt");
			redirect.addParameter("confirmationMsgParams", qd.getName());
			try {
				List queues = createQueuesFromPriorityList(qform.getQueuePriorities());
				if (queues != null) {
					// Returns null when this queue is not in the submitted priorities, and the
					// priority save is then skipped.
					Queue q = findQueue(qd, queues);
					// The priority entry for this queue carries the version the form was loaded
					// with, which was read before doSave above; that version is raised by one
					// below so the priority save is checked against the queue as it stands after
					// this save.
					if (q != null) {
						// version is unincremented queue.
						q.setVersion(1 + q.getVersion());
						_queueService.saveQueuePriorities(queues);
					}
				}
			} catch (ServiceException | OptimisticLockException e) {
				OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
				audit.error("Failed to update priority of queue {id:{}, version:{}, name:{}}.",
				    qd.getId(), qd.getVersion(), qd.getName());
				log.debug(e.getMessage());
				req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.priorities.notSaved.txt");
				req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
				setQueueRequestObjects(req, qd);
				return mapping.findForward("defineQueue");
			}
		} catch (ServiceException e) {
			audit.error("Failed to save queue {id:{}, version:{}, name:{}}.", qd.getId(),
			    qd.getVersion(), qd.getName());
			log.debug(e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.notSaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", qd.getName());
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			setQueueRequestObjects(req, qd);
			return mapping.findForward("defineQueue");
		} catch (OptimisticLockException e) {
			audit.error("Failed to save queue {id:{}, version:{}, name:{}}.", qd.getId(),
			    qd.getVersion(), qd.getName());
			log.debug(e.getMessage());
			req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.notSaved.fmt.txt");
			req.setAttribute("confirmationMsgParams", qform.getName());
			req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
			// The flag lets the define page tell a concurrent-change failure apart from other save
			// errors.
			req.setAttribute("lockingError", Boolean.TRUE);
			setQueueRequestObjects(req, qd);
			return mapping.findForward("defineQueue");
		}

		// The engine reload is requested once the definition and any priorities have been saved; a
		// failed priority save requests it above, as the definition is saved then.
		OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
		audit.warn("Saved queue {id:{}, version:{}, name:{}}.", qd.getId(), qd.getVersion(),
		    qd.getName());
		// The edited queue stays in session on every failure path so the define page can show it
		// again; it is dropped only after a successful save.
		session.removeAttribute("qa_queue");

		// The id is sent both as qa_queueId and as id for the page that receives the redirect.
		redirect.addParameter("qa_queueId", new Long(qd.getId()));
		redirect.addParameter("id", new Long(qd.getId()));

		return redirect;
	}

	/**
	 * Dispatch a delete method to delete a queue. Redirect to the treeform display upon
	 * returning from this method.
	 * 
	 * @param mapping Struts action mapping containing static header and footer forwards.
	 * @param form QueueForm bean containing the queue id to delete.
	 * @param req The http request.
	 * @param res The http response.
	 * @return ActionForward
	 * @throws ApplicationException
	 */
	@Audit(action = "DELETE")
	@CSRFProtect
	public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest req,
	    HttpServletResponse res) throws ApplicationException {
		audit.debug("Deleting queue {id:{}} ...", req.getParameter("id"));

		HttpSession session = req.getSession();
		QueueForm qform = (QueueForm)form;
		ActionRedirect redirect = new ActionRedirect(mapping.findForward("treeView"));

		/*
		 * Get queue id and version from request and get or create queue definition and
		 * id and delete it.
		 */
		if (req.getParameter("id") == null) {
			throw new NavigationException();
		}
		long queueId = qform.getId();

		Queue q = (Queue)session.getAttribute("qa_queue");
		// Reuse the session queue only when it is the one being deleted; otherwise delete through
		// a bare Queue that holds only the id, so its name is null in the audit lines.
		if (q == null || q.getId() != queueId) {
			q = new Queue();
			q.setId(qform.getId());
		}
		// The version always comes from the form, so the delete is checked against the version the
		// client last saw, not the session copy.
		q.setVersion(qform.getVersion());

		try {
			q.doDelete();
			// The reload and audit entry follow only a successful delete; an optimistic lock
			// failure sends the user back to the tree view with the queue id and a locking error
			// flag.
			OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
			audit.warn("Deleted queue {id:{}, version:{}, name:{}}.", q.getId(), q.getVersion(),
			    q.getName());
		} catch (OptimisticLockException e) {
			audit.error("Failed to delete queue {id:{}, version:{}, name:{}}.", q.getId(),
			    q.getVersion(), q.getName());
			redirect.addParameter("qa_queueId", new Long(q.getId()));
			redirect.addParameter("confirmationMessage", "fcm.sq.qAction.delete.notDeleted.fmt.txt");
			redirect.addParameter("confirmationMsgParams", q.getName());
			// Failure details travel as redirect parameters because the response is a redirect,
			// not a forward.
			redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
			redirect.addParameter("lockingError", Boolean.TRUE);
		}

		return redirect;
	}

	///////////////////////////////////////////////////////////////////////////
	// ETC
	///////////////////////////////////////////////////////////////////////////

	private void saveQueueDefinition(Queue queue, QueueForm queueForm)
	    throws ApplicationException {
		/*
		 * Rejects the request when the session queue does not match the client form
		 * in id.
		 */
		if (queue.getId() != queueForm.getId()) {
			log.debug("Trying to update a queue in the user's session which doesn't "
			    + "match the user's request.");
			throw new NavigationException();
		}

		/*
		 * Copy the properties from the form into our queue definition object.
		 */
		try {
			// A reflection failure while copying is logged at debug level only and does not stop
			// the save.
			BeanUtils.copyProperties(queue, queueForm);
		} catch (IllegalAccessException e) {
			log.debug(e.getMessage());
		} catch (InvocationTargetException e) {
			log.debug(e.getMessage());
		}

	}

	// Return a list of queues created from DataTransferMaps containing queue ids,
	// versions, and priorities, e.g. QueuePriorities in the queue priority list form.
	private List<Queue> createQueuesFromPriorityList(
	    List<DataTransferMap<String, Number>> queuePriorities) {
		// A null input gives null, not an empty list; save checks for null before using the
		// result.
		List<Queue> queues = null;
		if (queuePriorities != null) {
			queues = new ArrayList<Queue>(queuePriorities.size());
			Iterator<DataTransferMap<String, Number>> iter = queuePriorities.iterator();
			while (iter.hasNext()) {
				DataTransferMap<String, Number> map = iter.next();
				Queue q = new Queue();
				// Each map must hold queueId, queueVersion and queuePriority; the resulting Queue
				// objects carry only those three fields.
				q.setId(map.getLongValue("queueId"));
				q.setVersion(map.getIntValue("queueVersion"));
				q.setPriority(map.getIntValue("queuePriority"));
				queues.add(q);
			}
		}
		return queues;
	}

	private Queue findQueue(Queue q, List<Queue> queues) {
		if (queues != null && q != null) {
			ListUtil.sort(queues, QueueService.queueIdComparator);
			// Binary search only works on a list sorted by the same comparator, so the sort must
			// come first. The sort reorders the caller's list in place, so save hands the
			// priorities to saveQueuePriorities in id order.
			int index = ListUtil.binarySearch(queues, q, QueueService.queueIdComparator);
			return index >= 0 ? queues.get(index) : null;
		}
		return null;
	}

	/**
	 * Puts on the request every list and lookup the queue define page needs; used both by modify
	 * and by each failed save that returns to that page.
	 */
	private void setQueueRequestObjects(HttpServletRequest req, Queue q) throws ServiceException {
		/* Queue priority list */
		List<Queue> queuePriorityList = _queueService.getQueueList();
		req.setAttribute("queuePriorityList", queuePriorityList);

		/* Eligible for deletion */
		req.setAttribute("isEligibleForDeletion", _queueService.isQueueEligibleForDeletion(q));

		/* Email, letter, SMS templates */
		req.setAttribute("emailTemplates", _messageService.getEmails(Long.valueOf(q.getBusinessUnit())));
		// Templates are limited to the queue's business unit.
		req.setAttribute("letterTemplates", _messageService.getLetters(Long.valueOf(q.getBusinessUnit())));
		req.setAttribute("smsTemplates", _messageService.getSmss(Long.valueOf(q.getBusinessUnit())));

		req.setAttribute("assignedEmails", ListUtil.createMapOfItems(q.getEmails()));
		req.setAttribute("assignedLetters", ListUtil.createMapOfItems(q.getLetters()));
		req.setAttribute("assignedSmss", ListUtil.createMapOfItems(q.getSmss()));

		req.setAttribute("countries", _queueService.getCountries());

		/* System ("S") and transaction ("T") blocks */
		req.setAttribute("systemBlocks", _queueService.getBlocks("S"));

		req.setAttribute("transactionBlocks", _queueService.getBlocks("T"));

		req.setAttribute("ARDCodes", _queueService.getARDCodes());

		req.setAttribute("POSCodes", _queueService.getPOSCodes());

		req.setAttribute("defaultAutoClose", _queueService.getDefaultAutoClose());

		req.setAttribute("routingQueues", _queueService.getRoutingQueues());

		/* Need FraudTypes for Queue Results */
		req.setAttribute("fraudTypes", _queueService.getFraudTypeList());

		/* Need group codes, for Agent Results and Customer Results */
		req.setAttribute("groupCodes", _groupService.getGroupCodes());

		List<ResultSetting> callResultSettings = _queueService.getCallResultSettings();
		req.setAttribute("qa_callResults", callResultSettings);

		List<ResultSetting> initQueueCallResultSettings =
		    _queueService.getInitCallResultSettings(q.getId());
		req.setAttribute("initQueueCallResultSettings", initQueueCallResultSettings);

		Map<String, ResultSetting> queueCallResultSettings =
		    new HashMap<String, ResultSetting>();
		for (ResultSetting rs : initQueueCallResultSettings) {
			// Keys are "qcr" followed by the result setting id, e.g. id 12 gives "qcr12".
			queueCallResultSettings.put("qcr" + rs.getId(), rs);
		}
		req.setAttribute("initQueueCallResultSettings_Map", queueCallResultSettings);

		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
			// The same settings list is also exposed as pretty-printed JSON.
			req.setAttribute("initQueueCallResultSettings_JSON",
			    writer.writeValueAsString(initQueueCallResultSettings));
		} catch (Exception e) {
			// Any JSON conversion failure becomes a ServiceException, which callers handle like
			// other service failures.
			log.error(e);
			throw new ServiceException(
			    new ResourceEntry("fcm.serviceException.queue.convertResultSettings.failed.txt"));
		}
	}
}
