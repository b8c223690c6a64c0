/*
 * Serves the alert administration pages: it lists the serviceable alerts in one queue and closes
 * or moves either the selected alerts or every serviceable alert in a queue. The alert and queue
 * services are looked up from the application registry when the action is built, and every
 * dispatch method shares them. Each close or move method calls the service, stores a confirmation
 * message key and its parameters as request attributes, marks lastActionPerformed, and then calls
 * list to rebuild the same page. An OptimisticLockException is caught and turned into an abort
 * message, an errorMessage and a lockingError flag, and the list is still shown. viewAlertDetail
 * prepares the session's sensitive-data cache and masking data before it forwards to the detail
 * view.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.action;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.AlertAdminService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.web.SensitiveDataRequestCache;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.AuditUtil;
import com.ralnoro.finserv.creditfraud.webapp.util.LocaleUtil;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.AuditContextAspect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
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
import org.apache.struts.actions.DispatchAction;

/**
 * Struts Action that handles requests for the alert administration view.
 * This class contains a number of public methods that correspond to DispatchAction methods.
 */
public class AlertAdminActions extends DispatchAction {
    /**
     * Two loggers are kept apart: this Log4j logger writes to a named audit category that records
     * who viewed or changed which alerts, and the Commons Logging one below carries diagnostics
     * such as optimistic-lock details.
     */
    private static final Logger audit = LogManager.getLogger("Audit.Manager.AlertAdminActions");
    private static final Log log = LogFactory.getLog(AlertAdminActions.class);

    /**
     * These are set once in a constructor and used by every dispatch method of this instance.
     */
    private AppRegistry _appRegistry = null;
    private AlertAdminService _alertAdminService = null;
    private QueueService _queueService = null;
    
    /**
     * Gets the registry from the factory and resolves both services by bean name; a failed lookup
     * throws ApplicationException from the constructor.
     */
    public AlertAdminActions() throws ApplicationException
    {
        this._appRegistry = AppRegistryFactory.getAppRegistry();
        this._alertAdminService = (AlertAdminService)_appRegistry.getBean("alertAdminService");
        this._queueService = (QueueService)_appRegistry.getBean("queueService");
    }

    /**
     * Takes the registry from the caller instead of the factory and resolves the same two beans,
     * so different service beans can be supplied.
     */
    public AlertAdminActions(AppRegistry appReg) throws ApplicationException
    {
        this._appRegistry = appReg;
        this._alertAdminService = (AlertAdminService)_appRegistry.getBean("alertAdminService");
        this._queueService = (QueueService)_appRegistry.getBean("queueService");
    }

    /**
     * Builds the request attributes for the viewAlertsInQueue page; it is also the last step of
     * every close and move method, so attributes they set earlier in the same request are still
     * there when the page renders.
     */
    @Audit(action="VIEW")
    public ActionForward list(ActionMapping mapping, ActionForm form, HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {

        // A missing or non-numeric queueId makes Long.parseLong throw NumberFormatException, which
        // this method does not catch.
        Long queueId = new Long(Long.parseLong(req.getParameter("queueId")));

        audit.debug("Retrieving alert list in queue {id:{}} ...", queueId);
        List alertList = _alertAdminService.getServiceableAlertsWithinQueue(req.getLocale(), queueId, true);
        List queueList = _queueService.getQueueList();

        // Queues are ordered by strategy name and then queue name through
        // getQueueComparatorString; a list of zero or one queue is left as it is.
        if(queueList.size() > 1)
            Collections.sort(queueList, new Comparator (){
                public int compare(Object q1, Object q2)
                {
                    // Elements that are not Queue objects compare as equal, so the sort leaves
                    // them where they are relative to each other.
                    if(q1 instanceof Queue && q2 instanceof Queue)
                        return getQueueComparatorString((Queue)q1).compareTo(getQueueComparatorString((Queue)q2));
                    else
                        return 0;
                }
            });
        // getSelectedQueue also removes the matching queue from queueList, so the queuesList
        // attribute set below holds only the other queues.
        Queue selectedQueue = getSelectedQueue(queueList, queueId);
        req.setAttribute("selectedQueue", selectedQueue);
        req.setAttribute("alertsList", alertList);
        req.setAttribute("queuesList", queueList);

        // Localized currency format for the user's locale
        try
        {
            // Any failure while formatting the currency is only logged, so the page still renders,
            // just without the currencyFormat and userLocale attributes.
            String currencyFormat = (String)req.getSession().getServletContext().getAttribute("currencyFormat");
            Locale userLocale = ResourceBundleUtil.getSupportedLocale(req.getLocales());
            req.setAttribute("currencyFormat", LocaleUtil.getLocalizedCurrencyFormat(currencyFormat, userLocale));
            req.setAttribute("userLocale", userLocale);
        }
        catch(Exception e) {
            log.error("Failed to get localized currency format.", e);
        }

        String selectionsInRequest = req.getParameter("alertSelections");

        //Keep track of the alerts that were selected by the user so that checkboxes for alerts in a new
        //list can be set according to what the user selected in the previous list.
        StringBuffer buffer = new StringBuffer();
        // Earlier selections are carried over only when no close or move ran in this request;
        // after such an action the page starts with an empty selection instead of one naming
        // alerts that were just changed.
        buffer.append((selectionsInRequest != null && req.getAttribute("lastActionPerformed") == null) ? selectionsInRequest : "");
        req.setAttribute("alertSelections", buffer.toString());

        if(audit.isInfoEnabled())
            audit.info("Retrieved alert list from queue {id:{}, name:{}}.", selectedQueue.getId(), selectedQueue.getName()); 
        return mapping.findForward("viewAlertsInQueue");
    }

    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward close(ActionMapping mapping, ActionForm form, HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {

        // Closes the alerts named in alertSelections, a comma-separated list of tokens that
        // buildAlertList turns into id and version maps.
        String alertSelections = req.getParameter("alertSelections");
        String alertIdList = AuditUtil.parseSelections(alertSelections);

        audit.debug("Closing alerts {} ... ", alertIdList);
        try
        {
            int closedAlerts = 0;
            // With a null or empty selection nothing is closed and no confirmation attributes are
            // set; closedAlerts stays 0 and the list is simply shown again.
            if(alertSelections != null && !alertSelections.equals(""))
            {
                // The requested count is the number of comma-separated tokens, so the confirmation
                // can report how many of them the service did not close.
                int alertsToClose = alertSelections.split(",").length;
                closedAlerts = _alertAdminService.closeAlerts(buildAlertList(alertSelections));
                req.setAttribute("confirmationMessage", getConfirmationMessage(alertsToClose, closedAlerts, "closed"));
                req.setAttribute("confirmationMsgParams", getConfirmationMsgParams(alertsToClose, closedAlerts));
                req.setAttribute("lastActionPerformed", "close");
            }
            if(audit.isWarnEnabled())
                audit.warn("Closed {} alerts from the list {}.", closedAlerts, alertIdList);
            return list(mapping, form, req, res);
        } 
        catch(OptimisticLockException e)
        {
            if(audit.isErrorEnabled())
                audit.error("Failed to close alerts: {}.", alertIdList);

            if(log.isDebugEnabled())
                log.debug("Optimistic Lock: " + e.getMessage());
            // On a lock conflict nothing is reported as closed; the abort key, the localized error
            // and lockingError drive the page, and lastActionPerformed still clears the old
            // selections.
            req.setAttribute("confirmationMessage", "fcm.alert.action.close.aborted.txt");
            req.setAttribute("lastActionPerformed", "close");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
            req.setAttribute("lockingError", Boolean.TRUE);
            return list(mapping, form, req, res);
        }  
    }

    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward closeall(ActionMapping mapping, ActionForm form, HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {
        // Closes every alert that the service currently reports as serviceable in the queue; the
        // raw parameter is kept for audit messages because it is logged before and after parsing.
        String queueIdParam = req.getParameter("queueId");
        audit.debug("Closing all alerts in queue {id:{}} ... ", queueIdParam);

        try
        {
            Long queueId = new Long(Long.parseLong(req.getParameter("queueId")));
            List alertList = _alertAdminService.getServiceableAlertsWithinQueue(req.getLocale(), 
                    queueId, true);
            // The expected count is the size of the fetched list, so a service that closes fewer
            // alerts produces the "not closed" message, for example 3 of 5.
            int alertsToClose = alertList.size();
            int closedAlerts = _alertAdminService.closeAlerts(alertList);
            req.setAttribute("confirmationMessage", getConfirmationMessage(alertsToClose, closedAlerts, "closed"));
            req.setAttribute("confirmationMsgParams", getConfirmationMsgParams(alertsToClose, closedAlerts));
            req.setAttribute("lastActionPerformed", "close");
            audit.warn("Closed {} alerts in queue {id:{}}.", closedAlerts, queueIdParam);
            return list(mapping, form, req, res);
        }
        catch(OptimisticLockException e)
        {
            audit.error("Failed to close all alerts in queue {id:{}}.", queueIdParam);
            if(log.isDebugEnabled())
                log.debug("Optimistic Lock: " + e.getMessage());

            req.setAttribute("confirmationMessage", "fcm.alert.action.close.aborted.txt");
            req.setAttribute("lastActionPerformed", "close");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
            req.setAttribute("lockingError", Boolean.TRUE);
            return list(mapping, form, req, res);
        }
    }

    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward move(ActionMapping mapping, ActionForm form, HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {

        String alertSelections = req.getParameter("alertSelections");
        String alertIdList = AuditUtil.parseSelections(alertSelections);

        String targetQueueIdParam = req.getParameter("targetQueueId");
        audit.debug("Moving alerts: {} ... ", alertIdList);

        try{
            int movedAlerts = 0;
            if(alertSelections != null && !alertSelections.equals(""))
            {
                // The target queue is parsed only when there is a selection, so an empty selection
                // never touches targetQueueId.
                Long targetQueueId = new Long(Long.parseLong(req.getParameter("targetQueueId")));
                int alertsToMove = alertSelections.split(",").length;
                movedAlerts = _alertAdminService.moveAlertsToSeparateQueue(
                        buildAlertList(alertSelections), targetQueueId);
                req.setAttribute("confirmationMessage", getConfirmationMessage(alertsToMove, movedAlerts, "moved"));
                req.setAttribute("confirmationMsgParams", getConfirmationMsgParams(alertsToMove, movedAlerts));
                req.setAttribute("lastActionPerformed", "move");
            }
            if(audit.isWarnEnabled())
                audit.warn("Moved {} alerts to queue {id:{}} from the list {}.",
                        movedAlerts, targetQueueIdParam, alertIdList);
            return list(mapping, form, req, res);
        }
        catch(OptimisticLockException e)
        {
            audit.error("Failed to move to queue {id:{}} the alerts in the list {}.",
                    targetQueueIdParam, alertIdList);
            if(log.isDebugEnabled())
                log.debug("Optimistic Lock: " + e.getMessage());

            req.setAttribute("confirmationMessage", "fcm.alert.action.move.aborted.txt");
            req.setAttribute("lastActionPerformed", "move");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
            req.setAttribute("lockingError", Boolean.TRUE);
            return list(mapping, form, req, res);
        }
    }

    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward moveall(ActionMapping mapping, ActionForm form, HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException {

        String queueIdParam = req.getParameter("queueId");
        String targetQueueIdParam = req.getParameter("targetQueueId");

        audit.debug("Moving all alerts in queue {id:{}} ... ", queueIdParam);

        try{
            // Moves every serviceable alert from the source queue to targetQueueId, using the same
            // fetch as closeall.
            Long queueId = new Long(Long.parseLong(req.getParameter("queueId")));
            List alertList = _alertAdminService.getServiceableAlertsWithinQueue(req.getLocale(), 
                    queueId, true);
            // The target id is parsed after the fetch but before the move, so a bad target id
            // throws before any alert is moved.
            Long targetQueueId = new Long(Long.parseLong(req.getParameter("targetQueueId")));
            int alertsToMove = alertList.size();
            int movedAlerts = _alertAdminService.moveAlertsToSeparateQueue(alertList, targetQueueId);
            req.setAttribute("confirmationMessage", getConfirmationMessage(alertsToMove, movedAlerts, "moved"));
            req.setAttribute("confirmationMsgParams", getConfirmationMsgParams(alertsToMove, movedAlerts));
            req.setAttribute("lastActionPerformed", "move");
            audit.warn("Moved {} alerts to queue {id:{}} from queue {id:{}}.",
                    movedAlerts, targetQueueIdParam, queueIdParam);
            return list(mapping, form, req, res);
        }
        catch(OptimisticLockException e)
        {
            audit.error("Failed to move alerts to queue {id:{}} from queue {id:{}}.",  
                    targetQueueIdParam, queueIdParam);
            if(log.isDebugEnabled())
                log.debug("Optimistic Lock: " + e.getMessage());

            req.setAttribute("confirmationMessage", "fcm.alert.action.move.aborted.txt");
            req.setAttribute("lastActionPerformed", "move");
            req.setAttribute("errorMessage", e.getLocalizedMessage(req.getLocales()));
            req.setAttribute("lockingError", Boolean.TRUE);
            return list(mapping, form, req, res);
        }
    }

    /**
     * Each token must have one leading character, the numeric id, an underscore, the numeric
     * version and one trailing character; for example "a12_3b" gives alertId 12 and version 3. A
     * token with no underscore or non-numeric parts throws a runtime exception.
     */
    private List buildAlertList(String alerts)
    {
        List alertList = new ArrayList();
        String[] id_version_pairs = alerts.split(",");

        for(int jj=0; jj<id_version_pairs.length; jj++)
        {
            String id_version = id_version_pairs[jj];
            int startOfVersion = id_version.indexOf("_");
            Integer id = new Integer(id_version.substring(1, startOfVersion));
            Integer version = new Integer(id_version.substring(startOfVersion + 1, id_version.length() - 1));
            Map alertsMap = new HashMap();
            alertsMap.put("alertId", id);
            alertsMap.put("version", version);
            alertList.add(alertsMap);
        }
        return alertList;
    }

    /**
     * Walks the list until a queue's id equals queueId and returns that queue after removing it
     * from the caller's list.
     */
    private Queue getSelectedQueue(List queueList, Long queueId)
    {
        Iterator iter = queueList.iterator(); 
        Queue queue = null;
        while(iter.hasNext())
        {
            queue = (Queue)iter.next();
            long qId = queue.getId();
            if(queueId.longValue() == qId)
            {
                // Removing through the iterator keeps the loop valid and changes the list that
                // list later stores as queuesList.
                iter.remove();
                break;
            }
        }
        return queue;
    }

    /**
     * Chooses the resource key for the confirmation text: the plain success key when every
     * requested alert was handled, otherwise the key that also reports the remainder. An action
     * other than "closed" or "moved" gives an empty key.
     */
    private String getConfirmationMessage(int targetNumber, int actualNumber, String actionPerformed)
    {
        String key = "";
        if(actionPerformed.equals("closed"))
        {
            if(targetNumber == actualNumber)
                key = "fcm.alertadmin.close.success.fmt.txt";
            else
                key = "fcm.alertadmin.close.success.withNotClosed.fmt.txt";
        }
        else if (actionPerformed.equals("moved"))
        {
            if(targetNumber == actualNumber)
                key = "fcm.alertadmin.move.success.fmt.txt";
            else
                key = "fcm.alertadmin.move.success.withNotClosed.fmt.txt";
        }
        return key;
    }

    /**
     * Formats the values for the confirmation message; all handled gives just the count, such as
     * "5", while 3 of 5 gives "3|2", the handled count and the remainder split by a pipe.
     */
    private String getConfirmationMsgParams(int targetNumber, int actualNumber)
    {
        String params = "";
        if(targetNumber == actualNumber)
            params = (new Integer(actualNumber)).toString();
        else
        {
            int notActioned = targetNumber - actualNumber;
            params = (new Integer(actualNumber)).toString() + "|" + (new Integer(notActioned)).toString();
        }
        return params;
    }

    /**
     * A queue with strategy name "S" and name "Q" sorts as "S_Q", so queues of one strategy sit
     * together, ordered by name.
     */
    private String getQueueComparatorString(Queue q)
    {
        return q.getStrategyName() + "_" + q.getName();
    }


    /**
     * Needs an existing session: getSession(false) does not create one, and without one the
     * request is rejected with NavigationException.
     */
    public ActionForward viewAlertDetail (ActionMapping mapping, ActionForm form, HttpServletRequest req, 
            HttpServletResponse res) throws ApplicationException
    {
        HttpSession session = req.getSession(false);
        if(session == null)
            throw new NavigationException();

        // A session gets a fresh cache the first time; later requests clear the cached sensitive
        // data instead, so nothing from an earlier view is reused.
        SensitiveDataRequestCache cache = (SensitiveDataRequestCache)session.getAttribute(SensitiveDataRequestCache.SESSION_NAME);
        if(cache == null)
            session.setAttribute(SensitiveDataRequestCache.SESSION_NAME, new SensitiveDataRequestCache());
        else
        {
            // clear cached sensitive data so it does not get reused
            cache.clearSensitiveData();
        }

        // Set up the masking-related request data for the alert detail view.
        MaskingWebUtil.configureRequest(req);
        // Marks the request as coming from alert administration so that the detail view can tell
        // this path apart from other ways of opening an alert.
        req.setAttribute("alertAdminRequest", "Y");

        return mapping.findForward("viewAlertDetail");
    }

}
