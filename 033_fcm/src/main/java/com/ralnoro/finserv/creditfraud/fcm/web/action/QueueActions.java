/*
 * Struts dispatch action behind the queue screens: it lists queues in priority order, re-ranks
 * them, creates, copies, edits, saves and deletes a queue. Actions that change data run the CSRF
 * advice before anything else. The session attribute "qa_queue" holds the queue being worked on.
 * create and copy put a new queue there, and modify loads one there. save then reads it back,
 * checks that it still matches the submitted form, copies the form onto it and persists it. Every
 * path that shows the definition page again first fills the request with reference lists through
 * setQueueRequestObjects.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.common.web.CSRFProtectionAspect;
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

import java.lang.reflect.InvocationTargetException;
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

/**
 * Fields are set once per instance and then only read: the services are looked up from the
 * registry and the status labels are filled in the constructor, so the handler methods keep
 * per-user state only in the request and session.
 */
public class QueueActions extends DispatchAction {
    private static final String QUEUE_DELETE_MSG = "fcm.appException.queueActions.queueDeleteMsg.txt";
    private static final String QUEUE_MISSING_FROM_REQUEST_ = "fcm.appException.queueActions.queueMissing.txt";
    private static final Log log = LogFactory.getLog(QueueActions.class);
    /**
     * Field initializers run before the constructor body, so the registry and every service are
     * resolved as soon as the action is instantiated.
     */
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();
    private QueueService _queueService = (QueueService) this._appRegistry.getBean("queueService");
    private MessagingService _messageService = (MessagingService) this._appRegistry.getBean("messagingService");
    private StrategyService _strategyService = (StrategyService) this._appRegistry.getBean("strategyService");
    private GroupService _groupService = (GroupService)this._appRegistry.getBean("groupService");
    /**
     * Maps a queue status code to the label handed to the view, e.g. "QUIESCE" is shown as
     * "Suspended".
     */
    private Map<String, String> _statusLabels;

    public QueueActions() {
        this._statusLabels = new HashMap();
        this._statusLabels.put("ACTIVE", "Active");
        this._statusLabels.put("INACTIVE", "Inactive");
        this._statusLabels.put("QUIESCE", "Suspended");
        this._statusLabels.put("CLOSED", "Closed");
    }

    public ActionForward priorityList(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse res) throws ApplicationException {
        List<Queue> queues = this._queueService.getQueueList(QueueService.QueueFilter.NO_FILTER);

        // An empty queue list is only logged; the priority page is still rendered with an empty
        // "qa_queues".
        if (queues.size() <= 0) {
            log.debug("No queues found.");
        }

        req.setAttribute("STATUS_LABELS", this._statusLabels);
        req.setAttribute("qa_queues", queues);
        // Copies the "method" request parameter into a request attribute of the same name so the
        // view can read it there.
        WebUtil.setParametersAsAttributes(req, new String[] { "method" });

        return mapping.findForward("queuePriorityList");
    }

    @CSRFProtect
    public ActionForward rank(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse response) throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        QueueForm qForm = (QueueForm) form;
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("priorityList"));
        // Each submitted row becomes a Queue stub that carries only id, version and priority; the
        // service saves the ranking from these stubs rather than from loaded queues.
        List queues = createQueuesFromPriorityList(qForm.getQueuePriorities());

        try {
            this._queueService.saveQueuePriorities(queues);
            // The redirect carries message keys, not text. Both failure types send the same
            // notSaved key, plus the exception's text localized for the request locale.
            redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.saved.txt");
        } catch (ServiceException e) {
            log.debug(e.getMessage());
            redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
        } catch (OptimisticLockException e) {
            log.debug(e.getMessage());
            redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
        }

        return redirect;
    }

    @CSRFProtect
    public ActionForward create(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse response) throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession();
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("treeView"));

        String strategyId = req.getParameter("strategyId");
        // A missing or whitespace-only strategyId stops the request before any lookup. A
        // non-numeric value fails later inside new Long(...) with NumberFormatException.
        if (StringUtil.isEmptyIgnoreSpace(strategyId)) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.queueActions.createQueues.txt"));
        }

        // The strategy cached in the session is reused only when its id matches the request. For
        // example, if session strategy 7 is cached and strategyId=9 arrives, strategy 9 is loaded
        // from the service. The session ends up holding whichever strategy was used.
        Strategy strategy = (Strategy) session.getAttribute("sa_strategy");
        session.removeAttribute("sa_strategy");
        if ((strategy == null) || (strategy.getId() != new Long(strategyId).longValue())) {
            strategy = this._strategyService.getStrategy(new Long(strategyId));
        }

        session.setAttribute("sa_strategy", strategy);

        try {
            Queue q = this._queueService.createQueue(strategy);
            session.setAttribute("qa_queue", q);
            // The new queue's id travels on the redirect as qa_queueId, alongside the copy of the
            // queue stored in the session.
            redirect.addParameter("qa_queueId", new Long(q.getId()));
        } catch (ServiceException e) {
            log.debug(e.getMessage());
            redirect.addParameter("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
        }

        return redirect;
    }

    @CSRFProtect
    public ActionForward copy(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse response) throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession();
        QueueForm qform = (QueueForm) form;
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("treeView"));

        // Only the presence of the raw "id" parameter is checked here, but the id actually used
        // comes from the populated form.
        if (req.getParameter("id") == null) {
            throw new NavigationException();
        }

        Queue queue = this._queueService.getQueue(new Long(qform.getId()));

        // A queue that can no longer be found is reported with the deleted-queue message.
        if (queue == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.queueActions.queueDeleteMsg.txt"));
        }

        Strategy strategy = this._strategyService.getStrategy(new Long(queue.getStrategyId().longValue()));

        // The copy is built against the source queue's strategy, which is freshly loaded by id.
        // Like create, it is left in the session and its id is put on the redirect.
        Queue copy = queue.doCopy(strategy);
        session.setAttribute("qa_queue", copy);
        redirect.addParameter("qa_queueId", new Long(copy.getId()));

        return redirect;
    }

    public ActionForward modify(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res)
            throws ApplicationException {
        HttpSession session = req.getSession();
        QueueForm qform = (QueueForm) form;

        Long queueId;
        // A qa_queueId request attribute takes precedence; only without it must the request carry
        // an "id" parameter, else NavigationException.
        if (req.getAttribute("qa_queueId") != null) {
            queueId = (Long) req.getAttribute("qa_queueId");
        } else {
            if (req.getParameter("id") == null) {
                throw new NavigationException();
            }

            queueId = new Long(qform.getId());
        }

        Queue q = this._queueService.getQueue(queueId);

        if (q == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.queueActions.queueDeleteMsg.txt"));
        }

        // Storing the loaded queue in the session is what lets a later save find it; save fails
        // with the queue-missing message without it.
        session.setAttribute("qa_queue", q);
        req.setAttribute("isEligibleForDeletion", this._queueService.isQueueEligibleForDeletion(q));

        // Call result settings are fetched once and then cached for the rest of the session.
        if (session.getAttribute("qa_callResults") == null) {
            List<ResultSetting> callResultSettings = this._queueService.getCallResultSettings();
            session.setAttribute("qa_callResults", callResultSettings);
        }

        setQueueRequestObjects(req, q);
        WebUtil.setParametersAsAttributes(req, new String[] { "method", "id" });

        return mapping.findForward("defineQueue");
    }

    @CSRFProtect
    public ActionForward save(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse response) throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession();
        QueueForm qform = (QueueForm) form;
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("view"));

        // The queue comes from the session, not from the database. It must have been placed there
        // by modify, create or copy earlier in the same session.
        Queue qd = (Queue) session.getAttribute("qa_queue");

        if (qd == null) {
            throw new ApplicationException(new ResourceEntry("fcm.appException.queueActions.queueMissing.txt"));
        }

        // Throws NavigationException before anything is written if the session queue's id or
        // version differs from the form's.
        saveQueueDefinition(qd, qform);

        // The outer try covers doSave; the inner try covers only the priority save that follows
        // it. If only the priorities fail, the queue itself has already been saved, yet the user
        // still returns to the definition page with a priorities-notSaved message.
        try {
            qd.doSave();
            redirect.addParameter("confirmationMessage", "fcm.sq.qAction.save.success.fmt.txt");
            redirect.addParameter("confirmationMsgParams", qd.getName());
            try {
                List queues = createQueuesFromPriorityList(qform.getQueuePriorities());
                if (queues != null) {
                    Queue q = findQueue(qd, queues);
                    // Priorities are saved only when the submitted list contains a stub for the
                    // edited queue; a list without it is silently ignored.
                    if (q != null) {
                        // The stub for the queue just saved carries the version submitted with the
                        // form; it is raised by one before the ranking is sent, e.g. a form
                        // version of 3 goes out as 4.
                        q.setVersion(1 + q.getVersion());

                        this._queueService.saveQueuePriorities(queues);
                    }
                }
            } catch (ServiceException e) {
                log.debug(e.getMessage());
                req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.priorities.notSaved.txt");
                req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
                setQueueRequestObjects(req, qd);

                return mapping.findForward("defineQueue");
            } catch (OptimisticLockException e) {
                log.debug(e.getMessage());
                req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.priorities.notSaved.txt");
                req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
                setQueueRequestObjects(req, qd);

                return mapping.findForward("defineQueue");
            }
        } catch (ServiceException e) {
            log.debug(e.getMessage());
            req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", qd.getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            setQueueRequestObjects(req, qd);

            return mapping.findForward("defineQueue");
        } catch (OptimisticLockException e) {
            log.debug(e.getMessage());
            req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", qform.getName());
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocale()));
            // Only the optimistic-lock path flags lockingError, letting the page tell a concurrent
            // edit apart from other service failures.
            req.setAttribute("lockingError", Boolean.TRUE);
            setQueueRequestObjects(req, qd);

            return mapping.findForward("defineQueue");
        }

        // The session queue is cleared only after both saves succeed; on every failure path above
        // it stays in the session so the form can be resubmitted.
        session.removeAttribute("qa_queue");
        redirect.addParameter("qa_queueId", new Long(qd.getId()));
        redirect.addParameter("id", new Long(qd.getId()));

        return redirect;
    }

    @CSRFProtect
    public ActionForward delete(ActionMapping mapping, ActionForm form, HttpServletRequest req,
            HttpServletResponse response) throws ApplicationException {
        CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession();
        QueueForm qform = (QueueForm) form;
        ActionRedirect redirect = new ActionRedirect(mapping.findForward("treeView"));

        if (req.getParameter("id") == null) {
            throw new NavigationException();
        }

        long queueId = qform.getId();
        // If the session queue is absent or belongs to another id, a bare Queue holding only the
        // id is deleted instead. In either case the version comes from the form, so the optimistic
        // check uses what the user last saw.
        Queue q = (Queue) session.getAttribute("qa_queue");

        if ((q == null) || (q.getId() != queueId)) {
            q = new Queue();
            q.setId(qform.getId());
        }

        q.setVersion(qform.getVersion());

        // Only OptimisticLockException is caught here; any other failure from doDelete propagates
        // to the caller. On a lock failure the redirect carries the id and the lockingError flag.
        try {
            q.doDelete();
        } catch (OptimisticLockException e) {
            redirect.addParameter("qa_queueId", new Long(q.getId()));
            redirect.addParameter("confirmationMessage", "fcm.sq.qAction.delete.notDeleted.fmt.txt");
            redirect.addParameter("confirmationMsgParams", q.getName());
            redirect.addParameter("errorMessage", e.getLocalizedMessage(req.getLocale()));
            redirect.addParameter("lockingError", Boolean.TRUE);
        }

        return redirect;
    }

    /**
     * Precondition: the session queue must have the form's id and version. For example, session
     * version 5 against form version 4 is rejected with NavigationException. Reflection errors
     * during the property copy are only logged, and the method then returns normally.
     */
    private void saveQueueDefinition(Queue queue, QueueForm queueForm)
            throws ApplicationException {
        if ((queue.getId() != queueForm.getId()) || (queue.getVersion() != queueForm.getVersion())) {
            log.debug("Trying to update a queue in the user's session which doesn't match the user's request.");
            throw new NavigationException();
        }

        try {
            BeanUtils.copyProperties(queue, queueForm);
        } catch (IllegalAccessException e) {
            log.debug(e.getMessage());
        } catch (InvocationTargetException e) {
            log.debug(e.getMessage());
        }
    }

    /**
     * A null input yields null, not an empty list, and callers test for that. Each map must
     * provide "queueId", "queueVersion" and "queuePriority", read as long, int and int.
     */
    private List<Queue> createQueuesFromPriorityList(
            List<DataTransferMap<String, Number>> queuePriorities) {
        List<Queue> queues = null;

        if (queuePriorities != null) {
            queues = new ArrayList<Queue>(queuePriorities.size());
            Iterator<DataTransferMap<String, Number>> iter = queuePriorities.iterator();

            while (iter.hasNext()) {
                DataTransferMap<String, Number> map = iter.next();

                Queue q = new Queue();
                q.setId(map.getLongValue("queueId"));
                q.setVersion(map.getIntValue("queueVersion"));
                q.setPriority(map.getIntValue("queuePriority"));
                queues.add(q);
            }
        }
        return queues;
    }

    private Queue findQueue(Queue q, List<Queue> queues) {
        if ((queues == null) || (q == null)) {
            return null;
        }
        // Sorts the caller's list in place by queue id, so binary search works. The same list, now
        // in id order, is what save later passes to saveQueuePriorities.
        ListUtil.sort(queues, QueueService.queueIdComparator);

        int index = ListUtil.binarySearch(queues, q, QueueService.queueIdComparator);

        // Returns the matching stub from the list, not the queue passed in, so changes made by the
        // caller apply to the object that gets saved.
        return index >= 0 ? queues.get(index) : null;
    }

    /**
     * Fills the request with every list and flag the queue definition page reads; called on each
     * path that forwards to "defineQueue", including error paths.
     */
    private void setQueueRequestObjects(HttpServletRequest req, Queue q)
            throws ServiceException {
        List<Queue> queuePriorityList = this._queueService.getQueueList();

        req.setAttribute("queuePriorityList", queuePriorityList);
        req.setAttribute("isEligibleForDeletion", this._queueService.isQueueEligibleForDeletion(q));
        // Email, letter and SMS templates are each fetched for the queue's own business unit,
        // converted to a Long.
        req.setAttribute("emailTemplates", this._messageService.getEmails(Long.valueOf(q.getBusinessUnit())));
        req.setAttribute("letterTemplates", this._messageService.getLetters(Long.valueOf(q.getBusinessUnit())));
        req.setAttribute("smsTemplates", this._messageService.getSmss(Long.valueOf(q.getBusinessUnit())));

        // The queue's currently assigned templates are passed separately from the full template
        // lists, converted by ListUtil.createMapOfItems.
        req.setAttribute("assignedEmails", ListUtil.createMapOfItems(q.getEmails()));
        req.setAttribute("assignedLetters", ListUtil.createMapOfItems(q.getLetters()));
        req.setAttribute("assignedSmss", ListUtil.createMapOfItems(q.getSmss()));

        req.setAttribute("countries", this._queueService.getCountries());
        // Blocks are fetched twice with different codes and stored as two separate lists,
        // systemBlocks and transactionBlocks.
        req.setAttribute("systemBlocks", this._queueService.getBlocks("S"));
        req.setAttribute("transactionBlocks", this._queueService.getBlocks("T"));

        req.setAttribute("ARDCodes", this._queueService.getARDCodes());
        req.setAttribute("POSCodes", this._queueService.getPOSCodes());
        req.setAttribute("defaultAutoClose", this._queueService.getDefaultAutoClose());
        req.setAttribute("routingQueues", this._queueService.getRoutingQueues());
        req.setAttribute("fraudTypes", this._queueService.getFraudTypeList());
        req.setAttribute("groupCodes", this._groupService.getGroupCodes());

        // Keyed by call result without spaces, suffixed with "BLOCK" when a block is applied
        Map<String, ResultSetting> queueCallResultSettings = new HashMap();
        // For example, call result "No Answer" with a block applied is keyed "NoAnswerBLOCK", and
        // without one "NoAnswer". Two settings that produce the same key leave only the later one
        // in the map.
        for (ResultSetting rs : q.getCallResultSettings()) {
            queueCallResultSettings.put(rs.getCallResult().replace(" ", "") + (rs.getBlockApplied() == Boolean.TRUE ? "BLOCK" : ""), rs);
        }

        req.setAttribute("queueCallResultSettings", queueCallResultSettings);
    }
}
