/*
 * Spring MVC controller for the queue screens: it lists queues by priority, ranks them, and
 * creates, copies, shows, saves and deletes single queues. Handlers share two HTTP session
 * entries: "sa_strategy" holds the current strategy and "qa_queue" holds the queue being edited.
 * Modify, create and copy fill "qa_queue". Save then copies the posted form onto that session
 * object, so a save needs one of those earlier calls in the same session. Every handler that
 * changes queues calls OseAdmin.notifyOseReload with the QUEUE type after its change goes through.
 * Errors are reported as a resource key in "confirmationMessage" plus a localized "errorMessage",
 * either on a redirect model or as request attributes when the edit view is rendered again.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.NavigationException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.ResultSetting;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessagingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.fcm.web.model.CallResults;
import com.ralnoro.finserv.creditfraud.fcm.web.model.Priorities;
import com.ralnoro.finserv.creditfraud.fcm.web.model.Priority;
import com.ralnoro.finserv.creditfraud.fcm.web.model.QueueDefinition;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.service.OseAdmin;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * This class handles the queue actions
 * 
 */
@Controller
public class QueueActions {
    /**
     * Separate logger with a fixed name for audit lines: each handler logs at debug on entry, at
     * info or warn on success and at error on failure, while `log` records exception messages at
     * debug.
     */
    private final static Logger audit = LogManager.getLogger("Audit.Manager.QueueActions");
    /**
     * Resource key used by copy and modify when the requested queue is not found.
     */
    private static final String QUEUE_DELETE_MSG = "fcm.appException.queueActions.queueDeleteMsg.txt";
    /**
     * Resource key raised by save when the session holds no queue under "qa_queue".
     */
    private static final String QUEUE_MISSING_FROM_REQUEST_ = "fcm.appException.queueActions.queueMissing.txt";
    private static final Logger log = LogManager.getLogger(QueueActions.class);

    private AppRegistry _appRegistry;
    private QueueService _queueService;
    private MessagingService _messageService;
    private StrategyService _strategyService;
    private GroupService _groupService;
    /**
     * Maps the status codes ACTIVE and INACTIVE to lower-case labels; it is filled once in the
     * constructor and handed to the list view by priorityList as "STATUS_LABELS".
     */
    private Map<String,String> _statusLabels;
    /**
     * Set at the field declaration, before the constructor body runs, from the same registry that
     * the constructor looks up again.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * The constructor.
     */    
    public QueueActions() {
        // Services are fetched from the application registry by bean name and cast, so a bean
        // registered under one of these names with another type fails with ClassCastException
        // while the controller is built.
        _appRegistry = AppRegistryFactory.getAppRegistry();
        _queueService = (QueueService)_appRegistry.getBean("queueService");
        _messageService = (MessagingService)_appRegistry.getBean("messagingService");
        _strategyService = (StrategyService)_appRegistry.getBean("strategyService");
        _groupService = (GroupService)_appRegistry.getBean("groupService");
        _statusLabels = new HashMap<String,String>();
        _statusLabels.put("ACTIVE", "active");
        _statusLabels.put("INACTIVE", "inactive");         
    }
    
    /**
     * This method handles the view queue priority list request.
     *
     * @return String - Name of the view file to be rendered
     * @throws ApplicationException
     */
    @Audit(action="VIEW")
    @RequestMapping(value="/viewQueuePriorityList.action", method=RequestMethod.GET)    
    public String priorityList(HttpServletRequest request, HttpServletResponse response) throws ApplicationException {
        //------- DEBUG ------
        audit.debug("Viewing priority list of queues ...");            
            
        // NO_FILTER asks for the full list; an empty result is only logged, and the view still
        // renders with zero rows.
        List queues = _queueService.getQueueList(QueueService.QueueFilter.NO_FILTER);
        if ( queues.size() <= 0 )
            log.debug("No queues found.");
            
        // The view reads status labels and queues from request attributes, so these must be set
        // before the view name is returned.
        request.setAttribute("STATUS_LABELS",_statusLabels);
        request.setAttribute("qa_queues", queues);
        WebUtil.setParametersAsAttributes(request, new String[]{"method"});
        
        //------- DEBUG INFO -------------
        audit.info("Viewed priority list of {} queue or queues.", queues.size());            
            
        // Plain view name, rendered directly rather than redirected, so the request attributes
        // above reach it.
        return "fcmQueuePriorities";
    }    

    /**
     * This method handles the update queue priority list request.
     *
     * @return ModelAndView - The view to be rendered
     * @throws ApplicationException
     */
    @Audit(action="UPDATE")
    @RequestMapping(value="/rankQueues.action", method=RequestMethod.POST)
    @CSRFProtect
    public ModelAndView rank(@ModelAttribute 
                                Priorities input,                                 
                                HttpServletRequest request, HttpServletResponse response)  throws ApplicationException{
        //------- DEBUG ------
        audit.debug("Updating priority of queues ...");                            
            
        // Turns the posted rows into detached Queue objects that carry only id, version and
        // priority; rows without an id are dropped, and a null priority list gives null.
        List<Queue> queues = createQueues(input.getPriorities());
        // Both outcomes redirect back to the list; Spring exposes simple model values as query
        // parameters on a redirect, which is how the message keys reach the next request.
        ModelAndView mav = new ModelAndView("redirect:/viewQueuePriorityList.action");                        
        try {
            // The posted version of each row goes to the service, which may reject the batch with
            // OptimisticLockException.
            _queueService.saveQueuePriorities(queues);
            mav.addObject("confirmationMessage", "fcm.sq.qAction.rank.saved.txt");
                        
            // The reload notice is sent only after the priority save returned without an
            // exception.
            OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
            
            //------- DEBUG INFO -------------
            if (audit.isWarnEnabled()){
                StringBuilder sb = new StringBuilder();
                for (Queue q : queues){
                    sb.append("{id:").append(q.getId()).append(", priority:").append(q.getPriority())
                        .append("} ");
                }
                audit.warn("Updated priority of queues {}.", sb.toString());
            }
            // Success returns here, so the error line below is reached only from the two catch
            // blocks.
            return mav;
        } catch(ServiceException se){
            log.debug(se.getMessage());
            // Both failure kinds set the same not-saved key and differ only in the localized error
            // text.
            mav.addObject("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
            mav.addObject("errorMessage", se.getLocalizedMessage(request.getLocale()));
        } catch(OptimisticLockException oe){
            log.debug(oe.getMessage());                            
            mav.addObject("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
            mav.addObject("errorMessage", oe.getLocalizedMessage(request.getLocale()));
        }  
        
        audit.error("Failed to update priority of queues.");
        
        return mav;
    }       
    
    /**
     * This method handles the view queue creation request.
     *
     * @return ModelAndView - The view to be rendered
     * @throws ApplicationException
     */
    @Audit(action="CREATE")
    @RequestMapping(value="/createQueue.action", method=RequestMethod.POST)
    @CSRFProtect    
    public ModelAndView create(HttpServletRequest req, 
                               HttpServletResponse res) throws ApplicationException {

        HttpSession session = req.getSession();
        // Create always redirects to the strategy tree, on success and on a ServiceException
        // alike.
        ModelAndView mav = new ModelAndView("redirect:/listStrategyTree.action");                
        String strategyId = req.getParameter("strategyId");                
        // A missing, empty or blank strategyId stops the request before anything is created; a
        // non-blank value that is not numeric makes Long.valueOf throw NumberFormatException
        // below.
        if ( StringUtil.isEmptyIgnoreSpace(strategyId) ){
            throw new ApplicationException(new ResourceEntry("fcm.appException.queueActions.createQueues.txt"));  
        }
           
        //------- DEBUG INFO -------------
        audit.debug("Creating a queue in strategy {id:{}}...", strategyId);            
        
        Strategy stg = (Strategy)session.getAttribute("sa_strategy");
        // The cached strategy is removed and then always put back, either reused when its id
        // matches the posted one or reloaded from the service.
        session.removeAttribute("sa_strategy");
        if ( stg ==  null ||   stg.getId() != Long.valueOf(strategyId) ) {
            stg = _strategyService.getStrategy(Long.valueOf(strategyId)); 
        }
        session.setAttribute("sa_strategy", stg);
        try {
            // The default name is looked up through the user's preferred locales, in the order the
            // request lists them.
            String defaultName = resourceBundleUtil.getString("fcm.sq.new.queue.txt", Collections.list(req.getLocales()));
            Queue q = _queueService.createQueue(stg,defaultName);
            // The new queue becomes the one under edit, so a later save finds it in the session.
            session.setAttribute("qa_queue", q);
            // Sent on the redirect model as a query parameter, with the id boxed as a Long.
            mav.addObject("qa_queueId", new Long(q.getId()));                
                        
            OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
                        
            //------- DEBUG INFO ------
            audit.warn("Created queue {id:{}, name:{}}.", q.getId(), q.getName());                            
                        
        } catch(ServiceException se){
            audit.error("Falied to create a queue in strategy {id:{}.", strategyId);                
            log.debug(se.getMessage());         
            // A create failure reuses the rank not-saved key and puts the service message in
            // errorMessage.
            mav.addObject("confirmationMessage", "fcm.sq.qAction.rank.notSaved.txt");
            mav.addObject("errorMessage", se.getLocalizedMessage(req.getLocale()));                
        }                  
                
        // No reload notice is sent when createQueue threw, because the notify call sits inside the
        // try after it.
        return mav;
    }   
    
    /**
     * This method handles to copying the given queue.    Request parameter: id
     *
     * @return ModelAndView - The view to be rendered
     * @throws ApplicationException
     */
    @Audit(action="CREATE")
    @RequestMapping(value="/copyQueue.action", method=RequestMethod.POST)
    @CSRFProtect    
    public ModelAndView copy(HttpServletRequest req, HttpServletResponse res) throws ApplicationException {
        //------- DEBUG INFO -------------
        audit.debug("Copying queue {id:{}} ... ", req.getParameter("id"));
        
        HttpSession session = req.getSession();        
        ModelAndView mav = new ModelAndView("redirect:/listStrategyTree.action");                
        // Only a missing id counts as a navigation error; a non-numeric id throws
        // NumberFormatException from Long.valueOf.
        if ( req.getParameter("id") == null )
            throw new NavigationException();
        Long id = Long.valueOf(req.getParameter("id"));
        Queue queue = _queueService.getQueue(id);
        
        if ( queue == null ) {
            //------- DEBUG INFO -------------
            audit.error("Failed to copy a queue, not found queue {id:{}}.", req.getParameter("id"));
            
            // A queue that no longer exists is reported with the deleted-queue message.
            throw new ApplicationException(new ResourceEntry(QUEUE_DELETE_MSG));
        }
        
        // The copy is attached to the source queue's own strategy, not to the one cached in the
        // session.
        Strategy parentStrategy = _strategyService.getStrategy(queue.getStrategyId());
        // The copy key is formatted with the source queue's name as its single argument, e.g. a
        // source named "Alpha" is passed as {"Alpha"}, using the request's locale list.
        String defaultName = resourceBundleUtil.getString(
                            "fcm.sq.copy.copyOf.fmt.txt", 
                            new String[] {queue.getName()}, Collections.list(req.getLocales()));
        // No exception is caught in this handler, so anything thrown by doCopy propagates and
        // skips the session update and the reload notice.
        Queue q = queue.doCopy(parentStrategy,defaultName);
        
        // The copy replaces any earlier queue under edit in the session.
        session.setAttribute("qa_queue", q);
        mav.addObject("qa_queueId", q.getId());
        
        OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
        
        //------- DEBUG INFO -------------
        audit.warn("Copied from {id:{}}, created queue {id:{}, name:{}}.", 
                queue.getId(), 
                q.getId(), 
                q.getName());                                    
        
        return mav;
    }    
    
    /**
     * This method handles to modifying the given queue.    Request parameter: id
     *
     * @return String - Name of the view to be rendered
     * @throws ApplicationException
     */
    @Audit(action="VIEW")
    @RequestMapping(value="/modifyQueue.action", method={RequestMethod.GET, RequestMethod.POST})    
    public String modify(HttpServletRequest request, HttpServletResponse response) throws ApplicationException {                
        HttpSession session = request.getSession();        
        Long queueId;
        // An id already set as a request attribute takes precedence over the "id" parameter; with
        // neither present the request is a navigation error.
        if ( request.getAttribute("qa_queueId") != null ){
            queueId = (Long)request.getAttribute("qa_queueId");
        } else if ( request.getParameter("id") == null ) {
            throw new NavigationException();
        } else {
            queueId = Long.valueOf(request.getParameter("id"));
        }
        
        //------- DEBUG INFO -------------
        audit.debug("Retrieving queue {id:{}} ...", queueId);            
        
        // The queue is reloaded from the service on every view, so the session entry set below is
        // replaced with fresh data each time the page is shown.
        Queue q = _queueService.getQueue(queueId); 
        if ( q == null ) {
            //------- DEBUG INFO -------------
            audit.error("Failed to retrieve queue {id:{}}.", queueId);
            
            throw new ApplicationException(new ResourceEntry(QUEUE_DELETE_MSG));
        }
        session.setAttribute("qa_queue", q);
            
        Strategy stg = (Strategy)session.getAttribute("sa_strategy");        
        // The strategy is reloaded and cached only when none is cached or the cached one belongs
        // to a different strategy, compared as primitive longs.
        if ( stg == null || stg.getId() != q.getStrategyId().longValue()){
            stg = _strategyService.getStrategy(q.getStrategyId());
            session.setAttribute("sa_strategy", stg);
        }
        // Must run after the queue is loaded, because the template lists, assigned items and
        // initial call results all depend on it.
        setQueueRequestObjects(request, q);        
        
        //The current page is redirected from other URL, so put method and URL id in the request.
        WebUtil.setParametersAsAttributes(request, new String[]{"method","id"});        
        
        //------- DEBUG INFO -------------
        audit.info("Retrieved queue {id:{}, name:{}}.", q.getId(), q.getName());

        return "fcmQueueDefinition";
    }        
    
    /**
     * This method handles to saving the given queue. The data from the view are
     * bound to the QueueDefinition via Spring annotated form objects.
     *
     * @return ModelAndView - The view to be rendered
     * @throws ApplicationException
     */
    @Audit(action="UPDATE")
    @RequestMapping(value="/saveQueue.action", method=RequestMethod.POST)
    @CSRFProtect
    public ModelAndView save(@ModelAttribute QueueDefinition input, 
                                @ModelAttribute CallResults results,
                                @ModelAttribute Priorities priorities, 
                                HttpServletRequest req, 
                                HttpServletResponse res) throws ApplicationException{
        HttpSession session = req.getSession();
        // On success this redirects to modify, which reloads the queue by the id added to the
        // model at the end.
        ModelAndView mav = new ModelAndView("redirect:/modifyQueue.action");
        
        //------- DEBUG INFO -------------
        audit.debug("Saving queue {id:{}} ... ", input.getId());                    
        
        // The session copy, not the posted form, is what gets saved; the form only overwrites its
        // properties.
        Queue qd = (Queue)session.getAttribute("qa_queue");
        
        //One more check. Should not happen.
        if ( qd == null ) 
            throw new ApplicationException(new ResourceEntry(QUEUE_MISSING_FROM_REQUEST_));
        
        //object inside session is trusted, so we put the form in the session into it, and saved it to server...
        saveQueueDefinition(qd, input, results);
        
        try{
            // A ServiceException or OptimisticLockException from this save goes to the outer catch
            // blocks, and priorities are tried only after the save succeeded.
            qd.doSave();
            
            mav.addObject("confirmationMessage", "fcm.sq.qAction.save.success.fmt.txt");
            mav.addObject("confirmationMsgParams", qd.getName());   
            
            try {
                // The queue itself is already saved at this point. A ServiceException or an
                // OptimisticLockException here reports only the priority failure, and the reload
                // notice is still sent for the saved queue.
                List<Queue> queues = createQueues(priorities.getPriorities());
                // A form without priority rows yields null, and the priority save is skipped.
                if (queues != null) {
                    // findQueue sorts this list by id in place, so the rows reach the service in
                    // id order.
                    Queue q = findQueue(qd, queues);
                    if (q != null) {
                        // Only this queue's row gets its posted version raised by one; when the
                        // form has no row for it, no priorities are saved at all.
                        q.setVersion(1 + q.getVersion());
                        _queueService.saveQueuePriorities(queues);
                    }
                }
            }  catch(ServiceException | OptimisticLockException se){
                OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
                //------- DEBUG INFO -------------
                audit.error("Failed to update priority of queue {id:{}, version:{}, name:{}}.",  
                            qd.getId(), qd.getVersion(), qd.getName());                            
                
                log.debug(se.getMessage());                             
                // The edit view is rendered directly instead of redirected, so messages go into
                // request attributes and "qa_queue" stays in the session for another try.
                req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.priorities.notSaved.txt");
                req.setAttribute("errorMessage", se.getLocalizedMessage(req.getLocale()));                
                setQueueRequestObjects(req, qd);        
                return new ModelAndView("fcmQueueDefinition");                
            }
            
        } catch(ServiceException se){
            //------- DEBUG INFO -------------
            audit.error("Failed to save queue {id:{}, version:{}, name:{}}.",  
                        qd.getId(), qd.getVersion(), qd.getName());                
            
            log.debug(se.getMessage());                
            // The not-saved key is a format message whose parameter is the session queue's name.
            req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.notSaved.fmt.txt");
            req.setAttribute("confirmationMsgParams", qd.getName());        
            req.setAttribute("errorMessage", se.getLocalizedMessage(req.getLocale()));
            setQueueRequestObjects(req, qd);        
            return new ModelAndView("fcmQueueDefinition");
        } catch (OptimisticLockException oe ) {   
            //------- DEBUG INFO -------------
            audit.error("Failed to save queue {id:{}, version:{}, name:{}}.",  
                        qd.getId(), qd.getVersion(), qd.getName());             
            
            log.debug(oe.getMessage());                            
            req.setAttribute("confirmationMessage", "fcm.sq.qAction.save.notSaved.fmt.txt");
            // This branch fills the message parameter from the posted form name, while the
            // ServiceException branch uses the session queue's name.
            req.setAttribute("confirmationMsgParams", input.getName());      
            req.setAttribute("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            // The flag tells the view that the failure was a version conflict rather than a
            // service error.
            req.setAttribute("lockingError", Boolean.TRUE);
            setQueueRequestObjects(req, qd);        
            return new ModelAndView("fcmQueueDefinition");              
        }      
        
        // Here both the queue and its priorities were saved. A failed queue save sends no reload
        // notice.
        OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);

        //------- DEBUG INFO -------------
        audit.warn("Saved queue {id:{}, version:{}, name:{}}.",  
                        qd.getId(), qd.getVersion(), qd.getName());    
        
        // The edit object is released from the session only after both saves succeeded; every
        // failure path keeps it.
        session.removeAttribute("qa_queue");
        // Both ids travel as query parameters on the redirect; modify reads the "id" parameter
        // because request attributes do not survive a redirect.
        mav.addObject("qa_queueId",qd.getId());
        //The current page is redirected from other URL, so put method and URL id in the request.
        mav.addObject("id", qd.getId());
        return mav;        
    }  
    
    /**
     * This method handles to deleting queue.    Request parameter: id
     *
     * @return ModelAndView - The view to be rendered
     * @throws ApplicationException
     */
    @Audit(action="DELETE")
    @RequestMapping(value="/deleteQueue.action", method=RequestMethod.POST)
    @CSRFProtect
    public ModelAndView delete(@ModelAttribute QueueDefinition input,
                                HttpServletRequest req, HttpServletResponse res) throws ApplicationException {                
        
        //------- DEBUG INFO -------------
        audit.debug("Deleting queue {id:{}} ...", req.getParameter("id"));
        
        HttpSession session = req.getSession();        
        // Delete redirects to the strategy tree whether or not it succeeded.
        ModelAndView mav = new ModelAndView("redirect:/listStrategyTree.action");                
        // The check is on the raw "id" parameter, although the id actually used below comes from
        // the bound form object.
        if ( req.getParameter("id") == null )
            throw new NavigationException();
        //object on session is trusted, so we put the id in it, and saved it to server...
        
        //verify if the object on session is the correct one 
        long queueId = input.getId();
        // The session queue is reused only when its id matches the posted id; otherwise a bare
        // Queue holding only the id is built.
        Queue q = (Queue)session.getAttribute("qa_queue");
        if ( q == null || q.getId() != queueId ){
            q = new Queue();
            q.setId(input.getId());
        }
        // The version always comes from the form, even when the session object is reused, so
        // doDelete sees the version the user submitted.
        q.setVersion(input.getVersion());
        try {
            // Only OptimisticLockException is caught; any other exception from doDelete leaves the
            // handler without a reload notice.
            q.doDelete();               
            
            OseAdmin.notifyOseReload(OseAdmin.ReloadType.QUEUE, 0L);
            
            //------- DEBUG INFO -------------
            audit.warn("Deleted queue {id:{}, version:{}, name:{}}.",  
                    q.getId(), q.getVersion(), q.getName());             
                        
        } catch(OptimisticLockException oe){        
            //------- DEBUG INFO -------------
            audit.error("Failed to delete queue {id:{}, version:{}, name:{}}.",  
                    q.getId(), q.getVersion(), q.getName());            
            
            // On a version conflict the redirect carries the queue id, the not-deleted key, the
            // queue name and the locking flag.
            mav.addObject("qa_queueId",q.getId());
            mav.addObject("confirmationMessage", "fcm.sq.qAction.delete.notDeleted.fmt.txt");
            mav.addObject("confirmationMsgParams", q.getName());        
            mav.addObject("errorMessage", oe.getLocalizedMessage(req.getLocale()));
            mav.addObject("lockingError", Boolean.TRUE);
        }   
        
        return mav;        
    }    
    

    /**
     * This utility method copies the form data to the data object.
     *
     * @param qd Queue to be saved.
     * @param queueForm Queue posted to the server from the view.
     * @param resultCallSettings call result settings from the view.
     */    
    private void saveQueueDefinition(Queue qd,
                                    QueueDefinition queueForm,
                                    CallResults resultCallSettings) throws ApplicationException {
        //object on session is trusted, so we put the form in the session into it, and saved it to server...
        //verify if the object on session is the correct one 
        if ( qd.getId() != queueForm.getId() ){
            //try to update a queue in the user's session which doesn't match the user's request.
            log.debug("Trying to update a queue in the user\'s session which doesn't match the user\'s request.");
            throw new NavigationException();
        }
        
        try{
            // The form's properties are copied onto the session queue, which the caller then
            // saves.
            BeanUtils.copyProperties(qd,queueForm);
            // The queue's call result settings are replaced as a whole by the cleaned list from
            // the form.
            List results =  resultCallSettings.getCleanedCallResults();
            qd.setCallResultSettings(results);
        } catch (IllegalAccessException e){
            log.debug(e.getMessage());
        } catch (InvocationTargetException e){
            log.debug(e.getMessage());                
        }        
    }
    
    /**
     * Example: rows {id:5, version:2, priority:1}, {id:null}, {id:7, version:4, priority:2} give
     * two queues with ids 5 and 7 and their posted versions; an empty list gives an empty list,
     * and null gives null.
     */
    private List<Queue> createQueues(List<Priority> queuePriorities){
        List<Queue> queues = null;
        if (queuePriorities != null){
            queues = new ArrayList<Queue>(queuePriorities.size());
            for (Priority priority : queuePriorities){
                if (priority.getId() != null){
                    Queue q = new Queue();
                    q.setId(priority.getId());
                    q.setVersion(priority.getVersion());
                    q.setPriority(priority.getPriority());
                    queues.add(q);
                }                    
            }
        }
        
        return queues;
    }
    
    /**
     * A null list or a null queue gives null.
     */
    private Queue findQueue(Queue q, List<Queue> queues){
        if (queues == null || q == null)
                return null;
        // Sorting changes the caller's list, and it is needed because the binary search below
        // requires id order.
        ListUtil.sort(queues, QueueService.queueIdComparator);        
        int index = ListUtil.binarySearch(queues, q, QueueService.queueIdComparator);
        // A negative index means no queue in the list has that id.
        return index >= 0 ? queues.get(index) : null;       
    }
    
    /**
     * Loads everything the definition view needs; it is called when modify renders the page and
     * again on each failed save, so each render repeats these service calls.
     */
    private void setQueueRequestObjects(HttpServletRequest request, Queue q) throws ServiceException{
            //queue priority list data needed for navigate back and forth
            List<Queue> queuePriorityList = _queueService.getQueueList();
            request.setAttribute("queuePriorityList", queuePriorityList);
            request.setAttribute("isEligibleForDeletion", _queueService.isQueueEligibleForDeletion(q));
            // The email, letter and SMS template lists are limited to the queue's business unit,
            // converted to a Long first.
            request.setAttribute("emailTemplates", _messageService.getEmails(Long.valueOf(q.getBusinessUnit())));
            request.setAttribute("letterTemplates", _messageService.getLetters(Long.valueOf(q.getBusinessUnit())));
            request.setAttribute("smsTemplates", _messageService.getSmss(Long.valueOf(q.getBusinessUnit())));
            // The assigned emails, letters and SMS items are turned into maps by ListUtil for
            // lookups in the view.
            request.setAttribute("assignedEmails", ListUtil.createMapOfItems(q.getEmails()));
            request.setAttribute("assignedLetters", ListUtil.createMapOfItems(q.getLetters()));
            request.setAttribute("assignedSmss", ListUtil.createMapOfItems(q.getSmss()));
            request.setAttribute("countries", _queueService.getCountries());
            request.setAttribute("systemBlocks", _queueService.getBlocks("S"));
            request.setAttribute("transactionBlocks", _queueService.getBlocks("T"));
            request.setAttribute("alertSortFields", _queueService.getAlertSortFields());                
            request.setAttribute("SICCodes", _queueService.getSICCodes());      
            request.setAttribute("ARDCodes", _queueService.getARDCodes());          
            request.setAttribute("POSCodes", _queueService.getPOSCodes());
            request.setAttribute("defaultAutoClose", _queueService.getDefaultAutoClose());
            request.setAttribute("routingQueues", _queueService.getRoutingQueues());            
            request.setAttribute("fraudTypes", _queueService.getFraudTypeList());
            request.setAttribute("groupCodes", _groupService.getGroupCodes());
            List<ResultSetting> callResultSettings = _queueService.getCallResultSettings();
            request.setAttribute("qa_callResults", callResultSettings);
            // The initial call result settings are exposed three ways: as a list, as a map keyed
            // by "qcr" plus the id (id 12 gives "qcr12"), and as JSON text.
            List<ResultSetting> initQueueCallResultSettings = _queueService.getInitCallResultSettings(q.getId());
            request.setAttribute("initQueueCallResultSettings", initQueueCallResultSettings);
            //Call result map for search
            Map<String,ResultSetting> queueCallResultSettings = new HashMap<String,ResultSetting>();
            for (ResultSetting rs : initQueueCallResultSettings)
                queueCallResultSettings.put("qcr"+rs.getId(),rs);
            request.setAttribute("initQueueCallResultSettings_Map", queueCallResultSettings);
            try {
                ObjectMapper jsonMapper = new ObjectMapper();
                // Beans with no serializable properties are written as {} instead of making
                // serialization fail.
                jsonMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
                ObjectWriter jsonWriter = jsonMapper.writerWithDefaultPrettyPrinter();                
                request.setAttribute("initQueueCallResultSettings_JSON", jsonWriter.writeValueAsString(initQueueCallResultSettings));                
            } catch (Exception e){
                log.error(e);
                throw new ServiceException(new ResourceEntry("fcm.serviceException.queue.convertResultSettings.failed.txt"));
            }            
        }            
}
