/*
 * Serves the strategy screens as a Struts dispatch action: a priority list, a tree view, and
 * create, delete, edit (modify), copy, re-rank and save. The strategy, queue, group, messaging,
 * user and multi-org services are looked up once from the application registry when the instance
 * is built. The methods share state through session attributes: modify stores "sa_strategy",
 * "queues", "analysts" and "gridAnalystMap", and save later reads the strategy, queues and
 * analysts back. Save therefore depends on an earlier modify, create or copy in the same session.
 * Each changing method runs the CSRF advice first, then redirects to a list or view forward,
 * passing outcome messages as redirect parameters.
 */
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
import com.ralnoro.finserv.creditfraud.fcm.domain.BusinessUnit;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.fcm.service.GroupService;
import com.ralnoro.finserv.creditfraud.fcm.service.MessagingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.fcm.service.StrategyService;
import com.ralnoro.finserv.creditfraud.fcm.service.UserAdminService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.StrategyForm;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtectionAspect;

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
 * Handles all actions that can be performed on the Strategy screen
 *
 */
public class StrategyActions extends DispatchAction {

    /**
     * Audit trail category. Views log at info, successful changes at warn, and failures at error,
     * so the audit level alone separates the three outcomes.
     */
    private static final Logger audit = LogManager.getLogger("Audit.Manager.StrategyActions");

    /**
     * Resource key raised when a strategy cannot be loaded by the requested id. Delete, modify and
     * copy all use it.
     */
    private static final String DELETED_STRATEGY_MSG =
        "fcm.appException.strategyActions.strategyNotExist.txt";

    private static final Log log = LogFactory.getLog(StrategyActions.class);

    /**
     * Field initializers run in declaration order, so this registry must stay declared above the
     * service fields that read from it.
     */
    private AppRegistry _appRegistry = AppRegistryFactory.getAppRegistry();

    private StrategyService _strategyService =
        (StrategyService)_appRegistry.getBean("strategyService");

    private QueueService _queueService = (QueueService)_appRegistry.getBean("queueService");

    private GroupService _groupService = (GroupService)_appRegistry.getBean("groupService");
    private MessagingService _messageService = (MessagingService)_appRegistry.getBean("messagingService");
    private UserAdminService _userAdminService = (UserAdminService)_appRegistry.getBean("userAdminService");
    /**
     * Code-to-label maps for the priority list view. They are filled once in the constructor and
     * not changed afterwards in this class.
     */
    private Map<String, String> _statusLabels;
    private Map<String, String> _typeLabels;
    private MultiOrgService _multiOrgService = (MultiOrgService)_appRegistry.getBean("multiorgService");

    /**
     * Builds this instance's own label maps. A status or type code with no entry here has no label
     * in the view.
     */
    public StrategyActions() {
    	_statusLabels = new HashMap<String, String>();
    	_statusLabels.put("ACTIVE", "active");
    	_statusLabels.put("INACTIVE", "inactive");
    	
    	_typeLabels = new HashMap<String, String>();
    	_typeLabels.put("OUT", "outbound");
    	_typeLabels.put("EML", "email");
    	_typeLabels.put("LTR", "letter");
    	_typeLabels.put("SMS", "sms");
    	_typeLabels.put("INB", "inbound");
    }
    
    
    /**
     * Shows the priority list of strategies.
     */
    @Audit(action="VIEW")
    public ActionForward priorityList(ActionMapping mapping, ActionForm form,
                         HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException {

        audit.debug("Viewing priority list of strategies ...");

        // NO_FILTER asks for every strategy, whatever its status or type.
        List strategies = _strategyService.
                    getStrategyList(StrategyService.StrategyFilter.NO_FILTER);

        // An empty result is only logged. The page still renders, with an empty list.
        if (strategies.size() <= 0) {
        	log.debug("No defined strategies found.");
        }
        
        // Both label maps go into request scope on every call, so the view can turn codes such as
        // "EML" into label text.
        req.setAttribute("STATUS_LABELS", _statusLabels);
        req.setAttribute("TYPE_LABELS", _typeLabels);
        
        req.setAttribute("sa_strategies", strategies);
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
        audit.info("Viewed priority list of {} strategy or strategies.", strategies.size());
        // Every path of this method ends at the "strategyPriorityList" forward. Failures surface
        // only as thrown ApplicationExceptions.
        return mapping.findForward("strategyPriorityList");
    }

    /**
     * Shows the tree of strategies.
     */
    public ActionForward list(ActionMapping mapping, ActionForm form,
    						  HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException {
    	
        // The tree gets plain maps rather than Strategy objects, along with every business unit,
        // so nodes can be grouped by unit.
        List<Map<String, Object>> strategies =
            _strategyService.getStrategyMaps();
        req.setAttribute("sa_strategies", strategies);
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());
        WebUtil.setParametersAsAttributes(req, new String[]{"method"});
        return mapping.findForward("treeView");
    }


    /**
     * Creates a new strategy.
     */
    @Audit(action="CREATE")
    @CSRFProtect
    public ActionForward create(ActionMapping mapping, ActionForm form,
                                HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException {
		// Runs the CSRF advice on the request before any session or service work is done.
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
	
        HttpSession session = req.getSession();

        // The redirect always targets the "list" forward. Success and failure differ only in the
        // parameters added below.
        ActionRedirect returnAction = new ActionRedirect(mapping.findForward("list"));
        // Long.parseLong throws NumberFormatException on a missing or non-numeric value. The
        // ServiceException handler below does not catch it.
        String businessUnit = req.getParameter("businessUnitId");
        
        audit.debug("Creating a strategy under business unit {id:{}} ...", businessUnit);
        
        try {
            // default name of the new strategy
            String defaultName = AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.sq.new.strategy.txt",
                                            Collections.list(req.getLocales()));

            Strategy newStrategy =
                _strategyService.createStrategy(Long.parseLong(businessUnit), defaultName);
            // The new id is passed to the tree so it can select the strategy. The object is kept
            // in session so a following delete can reuse it when the ids match.
            returnAction.addParameter("sa_strategyId", new Long(newStrategy.getId()));
            session.setAttribute("sa_strategy", newStrategy);            
            audit.warn("Created strategy {id:{}, name:{}}.", newStrategy.getId(), newStrategy.getName());
        }
        catch (ServiceException ex) {
            // On failure the id parameter is empty, so no strategy is selected. The service's
            // message is localized to the request's primary locale.
            audit.error("Falied to create strategy under business unit {id:{}}.", businessUnit);
        	// show an error message denoting that strategy couldn't be created
            returnAction.addParameter("sa_strategyId", "");
            returnAction.addParameter("confirmationMessage",
                                      "fcm.sq.sAction.create.notCreated.txt");
            returnAction.addParameter("errorMessage",
                                      ex.getLocalizedMessage(req.getLocale()));
        }
        return returnAction;
    }


    /**
     * Deletes a strategy.
     */
    @Audit(action="DELETE")
    @CSRFProtect
    public ActionForward delete(ActionMapping mapping, ActionForm form,
                                HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		
        audit.debug("Deleting strategy {id:{}} ...", req.getParameter("id"));
        
        HttpSession session = req.getSession();
        StrategyForm sform = (StrategyForm)form;

        // As with create, this always redirects to "list". Only a missing id or a strategy that
        // cannot be found ends in a thrown exception.
        ActionRedirect returnAction = new ActionRedirect(mapping.findForward("list"));

        // Only the presence of the raw "id" parameter is checked here. The id actually used comes
        // from the bound form.
        if (req.getParameter("id") == null) {
            throw new NavigationException();
        } else {

            // The session copy is removed before any check, so no stale strategy stays in session
            // whether the delete succeeds or not.
            Strategy strategy = (Strategy)session.getAttribute("sa_strategy");
            session.removeAttribute("sa_strategy");
            // The cached object is reused only when its id matches the form's. Otherwise the
            // strategy is reloaded, and the result may be null if it was deleted meanwhile.
            if (strategy == null ||
                strategy.getId() != sform.getId()) {
                // session object is null or it doesn't correspond to the object
                // that the user wants to delete, so load the object to be deleted
                strategy = _strategyService.getStrategy(new Long(sform.getId()));
            }
            if (strategy == null) {
                audit.error("Failed to delete strategy {id:{}}.", req.getParameter("id"));
                throw new ApplicationException(new ResourceEntry(DELETED_STRATEGY_MSG));
            }
            // The version comes from the submitted form rather than the loaded object, so the
            // delete carries the version the user was looking at.
            strategy.setVersion(sform.getVersion());
            try {
                strategy.doDelete();
                audit.warn("Deleted strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
            }
            catch (OptimisticLockException oe) {
                audit.error("Failed to delete strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
                returnAction.addParameter("sa_strategyId", new Long(strategy.getId()));
                returnAction.addParameter("confirmationMessage",
                                          "fcm.sq.sAction.delete.notDeleted.fmt.txt");
                returnAction.addParameter("confirmationMsgParams",
                                          strategy.getName());
                returnAction.addParameter("errorMessage", oe.getLocalizedMessage(req.getLocale()));
                returnAction.addParameter("lockingError", Boolean.TRUE);
            }
        }
        return returnAction;
    }


    /**
     * Define the components(scripts, memos, messages, etc.) of a strategy process.
     */
    @Audit(action="VIEW")
    public ActionForward modify(ActionMapping mapping, ActionForm form,
                                HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException {
        audit.debug("Retrieving strategy {id:{}} ...", req.getParameter("id"));
        
        HttpSession session = req.getSession();
        StrategyForm sform = (StrategyForm)form;
        
        if (req.getParameter("id") == null) {
            throw new NavigationException();
        } else {
            // Unlike delete, this always reloads from the service and ignores any strategy already
            // in session.
            Strategy strategy = _strategyService.getStrategy(new Long(sform.getId()));            
            if (strategy == null) {
                audit.error("Failed to retrieve strategy {id:{}}.", req.getParameter("id"));
                throw new ApplicationException(new ResourceEntry(DELETED_STRATEGY_MSG));
            }
            // This session object is the one save later edits and stores. Opening another strategy
            // replaces it.
            session.setAttribute("sa_strategy", strategy);
            setStrategyRequestObjects(req, strategy);
            
            // Stored so save can resolve submitted queue ids. Save stops with an error when this
            // attribute is absent.
            List queueList = _queueService.getQueueList();
            session.setAttribute("queues",queueList);
            
            //Get analyst lists of the strategy
            List analystLists = _strategyService.getAnalystLists(new Long(sform.getId()));            
           
            // Stored so save and copy can turn submitted analyst list ids into objects.
            session.setAttribute("analysts",analystLists);
            
            List tenantMultiOrgs  = _multiOrgService.
            getMultiOrgNodeListInAlphabeticalOrder(MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER);
            
            List businessUnits = _groupService.getBusinessUnits(false);
            Map buTenants = new HashMap();
            
            // For each business unit, this finds the tenant root node whose id equals the unit's
            // root multi-org id, keyed by the unit id as a string. For example, unit 7 with root 3
            // maps "7" to node 3. Units with no match get no entry, and if several nodes matched,
            // the last one would win.
            for (Iterator iter = businessUnits.iterator(); iter.hasNext();) {
                BusinessUnit bu = (BusinessUnit) iter.next();
                
                for (Iterator iterator = tenantMultiOrgs.iterator(); iterator.hasNext();) {
                    MultiOrgNode mo = (MultiOrgNode) iterator.next();
                    if (bu.getRootMultiOrgId() == mo.getId().intValue()) {
                        buTenants.put(""+bu.getId(), mo);
                    }
                    
                }
            }
            req.setAttribute("buTenants", buTenants);
            // Each returned row is a map holding a "gridId" and a "fieldName". One grid may appear
            // in several rows, once per key field.
            List gridKeyFields = _strategyService.getGridTemplatesForAnalyst(analystLists);
          
            // map each grid template to the analyst lists whose key field matches its fields
            Map gridAnalystListMap = new HashMap();
            Iterator iter = gridKeyFields.iterator();
            List analystsForGrid = null;
            // For each row, this collects the analyst lists whose analyst column name equals the
            // row's field name, ignoring case and outer spaces. Null or blank column names never
            // match.
            while(iter.hasNext()) {
            	Map gridKeyField = (Map)iter.next();
            	Long gridId = (Long)gridKeyField.get("gridId");
            	String fieldName = (String)gridKeyField.get("fieldName");
            	// A grid seen before keeps its existing list from the map, and new matches are
            	// appended to it. So rows (5,"acct") and (5,"card") leave grid 5 with the acct
            	// matches followed by the card matches.
            	if(gridAnalystListMap.containsKey(gridId)) {
            		analystsForGrid = new ArrayList();
            		analystsForGrid = (List)gridAnalystListMap.get(gridId);
            		// add every analyst list that matches the key field
            		for ( int j=0; j<analystLists.size();j++) {
            			LookupListImpl analystList = (LookupListImpl)analystLists.get(j);
            			String keyFieldName = analystList.getAnalystColumn().getName();
            			if(keyFieldName != null && !keyFieldName.trim().isEmpty()  && fieldName.trim().equalsIgnoreCase(keyFieldName.trim()))
            				analystsForGrid.add(analystList);
            				
            		}
            	} else {
            		// For a grid seen for the first time, a fresh list is started and put in the
            		// map, even when nothing matches.
            		analystsForGrid = new ArrayList();
            		for ( int k=0; k<analystLists.size();k++) {
            			LookupListImpl analystList = (LookupListImpl)analystLists.get(k);
            			String keyFieldName = analystList.getAnalystColumn().getName();
            			if(keyFieldName != null && !keyFieldName.trim().isEmpty()  && fieldName.trim().equalsIgnoreCase(keyFieldName.trim()))
            				analystsForGrid.add(analystList);
            				
            		}
            		gridAnalystListMap.put(gridId, analystsForGrid);
            	}    		
            }
            // The resulting map goes into session rather than request scope, so it outlives this
            // one page render.
            session.setAttribute("gridAnalystMap", gridAnalystListMap );
                               
            // Both "method" and "id" are copied for the edit page, compared with only "method" on
            // the list pages.
            WebUtil.setParametersAsAttributes(req, new String[]{"method", "id"});
            audit.info("Retrieved strategy {id:{}, name:{}}.", strategy.getId(), strategy.getName());
            return mapping.findForward("defineStrategy");
        }
    }

    
    /**
     * copies this strategy.
     *
     */
    @Audit(action="CREATE")
    @CSRFProtect
    public ActionForward copy(ActionMapping mapping, ActionForm form,
                              HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
	
        audit.debug("Copying strategy {id:{}} ... ", req.getParameter("id"));
        HttpSession session = req.getSession();
        StrategyForm sform = (StrategyForm)form;

        ActionRedirect returnAction = new ActionRedirect(mapping.findForward("list"));
        if (req.getParameter("id") == null) {
            throw new NavigationException();
        } else {
            // The copy is made from freshly loaded data, not from any strategy held in session.
            Strategy strategy = _strategyService.getStrategy(new Long(sform.getId()));  
            if (strategy == null) {
            	audit.error("Failed to copy a strategy, not found strategy {id:{}}.", req.getParameter("id"));
                throw new ApplicationException(new ResourceEntry(DELETED_STRATEGY_MSG));
            }
            // Uses the same id-to-object resolution as save, but against the strategy's stored
            // analyst list ids and the session "analysts" list set by modify, or the service's
            // list when none is stored. Any id not found stops the copy.
            List analystIds = strategy.getAnalystListIds();
            List analystObjs = (List)session.getAttribute("analysts");
            if (analystObjs == null) {
                analystObjs = _strategyService.getAnalystLists(new Long(sform.getId()));
            }
            List selectedAnalysts = null;
             // The outer loop walks analyst objects and the inner loop walks ids, comparing int
             // values. The result therefore follows the objects' order, not the ids' order. For
             // example, ids [9,4] with objects 4 then 9 select 4 then 9, giving 2 items, which
             // passes. If 9 is missing there is 1 item against 2 ids, and the copy throws.
             if(analystIds != null) {
          	   selectedAnalysts = new ArrayList(analystIds.size());  
          	   int objSize = analystObjs.size();
          	   for(int i = 0 ; i < objSize ; i++){
			      LookupListImpl tempA  = new LookupListImpl();
			      tempA = (LookupListImpl)analystObjs.get(i);
			      for(int j=0;j<analystIds.size();j++) {
			      if (tempA.getId().intValue() == ((Long)analystIds.get(j)).intValue()) {
				      selectedAnalysts.add(tempA);
				      }
			      }
			    }
         	  if ( selectedAnalysts.size() != analystIds.size() ) {
         		  throw new ApplicationException( new ResourceEntry(QUEUE_MISSING_MSG));
         	  }     		  
            }       
             // When the strategy has no stored ids, this sets the lookup lists to null.
             strategy.setLookupLists(selectedAnalysts);
            // default name of the copy
            String defaultName =
                AppRegistryFactory.getAppRegistry().getResourceBundleUtil().getString("fcm.sq.copy.copyOf.fmt.txt",
                                             new String[] {strategy.getName()},
                                             Collections.list(req.getLocales()));
            // The copy stays in the source's business unit and replaces "sa_strategy", so a save
            // right after edits the copy rather than the original.
            Strategy copy = strategy.doCopy(strategy.getBusinessUnit(), defaultName); 
            session.setAttribute("sa_strategy", copy);
            returnAction.addParameter("sa_strategyId", new Long(copy.getId()));
            audit.warn("Copied from {id:{}}, created strategy {id:{}, name:{}}.", strategy.getId(), copy.getId(), copy.getName());
        }
        return returnAction;
    }


    /**
     * Saves the new priorities of the strategies.
     */
    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward rank(ActionMapping mapping, ActionForm form,
                              HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
		 
        audit.debug("Updating priority of strategies ...");

        StrategyForm sdForm = (StrategyForm)form;
        // Both outcomes redirect to the priority list. The confirmation key tells the user which
        // outcome happened.
        ActionRedirect returnAction = new ActionRedirect(mapping.findForward("priorityList"));

        // Each entry carries strategyId, strategyVersion and strategyPriority. Every Strategy
        // built below holds only those three values.
        List newPriorities = sdForm.getStrategyPriorities();
        List strategies = new ArrayList(newPriorities.size());

        try {
            Iterator iter = newPriorities.iterator();
            for (; iter.hasNext(); ) {
                DataTransferMap map = (DataTransferMap)iter.next();

                Strategy s = new Strategy();
                s.setId(map.getLongValue("strategyId"));
                s.setVersion(map.getIntValue("strategyVersion"));
                s.setPriority(map.getIntValue("strategyPriority"));
                strategies.add(s);
            }

            // All new priorities go to the service in a single call, so one failure reports the
            // whole ranking as unsaved.
            _strategyService.saveStrategyPriorities(strategies);
            returnAction.addParameter("confirmationMessage",
                                      "fcm.sq.sAction.rank.saved.txt");
            
            // The audit text is built only when warn logging is on. For two strategies it reads
            // like "{id:3, priority:1} {id:8, priority:2} ".
            if (audit.isWarnEnabled()) {
            	StringBuilder sb = new StringBuilder();
                for (Strategy t : (List<Strategy>) strategies) {
                	sb.append("{id:").append(t.getId())
                		.append(", priority:").append(t.getPriority()).append("} ");
                }
                audit.warn("Updated priority of strategies {}.", sb.toString());
            }
            // Success returns here, so the error log below runs only after one of the catch
            // blocks.
            return returnAction;
            
        } catch (ServiceException e) {
            // show an error message denoting changes couldn't be saved
            returnAction.addParameter("confirmationMessage",
                                      "fcm.sq.sAction.rank.notSaved.txt");
            returnAction.addParameter("errorMessage",
                                      e.getLocalizedMessage(req.getLocale()));
        }
        catch (OptimisticLockException e)  {
            // show an error message denoting changes couldn't be saved
            returnAction.addParameter("confirmationMessage",
                                      "fcm.sq.sAction.rank.notSaved.txt");
            returnAction.addParameter("errorMessage",
                                      e.getLocalizedMessage(req.getLocale()));
        }

        audit.error("Failed to update priority of strategies.");
        return returnAction;
    }


    /**
     * Saves a modified strategy.
     */
    @Audit(action="UPDATE")
    @CSRFProtect
    public ActionForward save(ActionMapping mapping, ActionForm form,
                              HttpServletRequest req, HttpServletResponse res)
    throws ApplicationException {
		CSRFProtectionAspect.aspectOf().adviseActionMethod(req);
        HttpSession session = req.getSession();
        StrategyForm sform = (StrategyForm)form;
        
        // A successful save redirects to "view". Failures instead forward straight back to the
        // edit page.
        ActionRedirect returnAction = new ActionRedirect(mapping.findForward("view"));
        
        audit.debug("Saving strategy {id:{}} ... ", sform.getId());
    
        // The strategy must already be in session from modify, create or copy. Without it, nothing
        // is saved and an error is raised.
        Strategy strategy = (Strategy)session.getAttribute("sa_strategy");
        
        if (strategy == null) {
            throw new ApplicationException(new ResourceEntry(STRATEGY_NOTSAVED_MSG));
        } else {
        	// Fails with a navigation error when the session strategy's id differs from the
        	// submitted one, for example after another strategy was opened in a second window.
        	saveStrategyDefinition(strategy,sform);
        }
        
        //Save Analysts
        List analystIds = sform.getAnalystIds();
        List analystObjs = (List)session.getAttribute("analysts");
        List selectedAnalysts = null;
         if(analystIds != null) {
      	   selectedAnalysts = new ArrayList(analystIds.size());  
      	   int objSize = analystObjs.size();
      	   for(int i = 0 ; i < objSize ; i++){
		      LookupListImpl tempA  = new LookupListImpl();
		      tempA = (LookupListImpl)analystObjs.get(i);
		      for(int j=0;j<analystIds.size();j++) {
		      if (tempA.getId().intValue() == ((Long)analystIds.get(j)).intValue()) {
			      selectedAnalysts.add(tempA);
			      }
		      }
		    }
     	  if ( selectedAnalysts.size() != analystIds.size() ) {
     		  throw new ApplicationException( new ResourceEntry(QUEUE_MISSING_MSG));
     	  }     		  
        }
        // If the form sends no analyst ids, the lookup lists become null.
        strategy.setLookupLists(selectedAnalysts);
        //Save Strategy
        //Queue Ids
        List queueIds = sform.getQueueIds();
        // The queue list is required even when no queue ids are submitted. Its absence means the
        // session lost what modify stored.
        List queueObjs = (List)session.getAttribute("queues");
        List selectedQueues = null;
        //error condition where the queues are missing from the session.
        if ( queueObjs == null )  {
        	throw new ApplicationException( new ResourceEntry(SAVE_QUEUE_MISSING_MSG, new String[]{strategy.getName()}));
        }
         if(queueIds != null) {
      	   selectedQueues = getSelectedQueues(queueIds,queueObjs);
        }
        // When the form sends no queue ids, the queues are set to null.
        strategy.setQueues(selectedQueues);
        // On either failure the page is forwarded, not redirected, so the messages travel as
        // request attributes. The reference lists are reloaded and "sa_strategy" stays in session
        // for another attempt.
        try {
        	strategy.doSave();
        	returnAction.addParameter("confirmationMessage",
	                                  "fcm.sq.sAction.save.success.fmt.txt");
	        returnAction.addParameter("confirmationMsgParams", strategy.getName());
        } catch (ServiceException ex) {
        	audit.error("Failed to save strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
        	req.setAttribute("confirmationMessage",
	                         "fcm.sq.sAction.save.notSaved.fmt.txt");
	        req.setAttribute("confirmationMsgParams", sform.getName());
	        req.setAttribute("errorMessage", ex.getLocalizedMessage(req.getLocale()));
	        
	        setStrategyRequestObjects(req,strategy);
	        return mapping.findForward("defineStrategy");        	
        }catch (OptimisticLockException ex)  {
        	audit.error("Failed to save strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
	        req.setAttribute("confirmationMessage",
	                         "fcm.sq.sAction.save.notSaved.fmt.txt");
	        req.setAttribute("confirmationMsgParams", sform.getName());
	        req.setAttribute("errorMessage",
	                         ex.getLocalizedMessage(req.getLocale()));
	        // This marks a version conflict so the page can show it differently from a general
	        // service failure.
	        req.setAttribute("lockingError", Boolean.TRUE);
	        
	        setStrategyRequestObjects(req,strategy);
	        return mapping.findForward("defineStrategy");
        }
        
        //set the id of saved strategy so that someone can refresh the page to see the saved data again.
        returnAction.addParameter("sa_strategyId", new Long(strategy.getId()));
        returnAction.addParameter("id", new Long(strategy.getId()));        
        
        //remove from session because we reload the values anyway
        session.removeAttribute("sa_strategy");
        
        // The session strategy is dropped only after a successful save. Each failure path returned
        // earlier and left it in place.
        audit.warn("Saved strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(), strategy.getName());
        
        return returnAction;
    }
    
    /**
     * Resolves queue ids to Queue objects. The result follows the order of queueIds, not the order
     * of the queue list.
     */
    private List<Queue> getSelectedQueues(List<Long> queueIds, List<Queue> queueObjs ) throws ApplicationException {
    	  List<Queue> selectedQueues = new ArrayList<Queue>(queueIds.size());   
		  // The binary search below needs queueObjs ordered by the same id comparator, so this
		  // sort must come first.
		  ListUtil.sort(queueObjs,QueueService.queueIdComparator);
		  
		  int idSize = queueIds.size();
		  
		  // One probe object is reused for every lookup, and only its id changes each round.
		  Queue tempQ  = new Queue();
		  for (int i = 0; i < idSize; i++) {
			  tempQ.setId(queueIds.get(i).longValue());
			  // For example, with queues sorted as [5,9,12], the ids [12,5] give indexes 2 and
			  // then 0. The result is [queue 12, queue 5].
			  int index = ListUtil.binarySearch(queueObjs,tempQ, QueueService.queueIdComparator);
				if(index >= 0 ) { 
					Queue q = queueObjs.get(index);
					selectedQueues.add(q);
				}
		  }

		  // A repeated id matches each time, so only ids absent from the list make the counts
		  // differ and throw.
		  if ( selectedQueues.size() != idSize ) {
			  throw new ApplicationException( new ResourceEntry(QUEUE_MISSING_MSG));
		  }
		  
		  return selectedQueues;
    }
    
    private void saveStrategyDefinition(Strategy strategy,
                                        StrategyForm strategyForm)
    throws ApplicationException {
		//check if form object and strategy in the session match
        if (strategy.getId() != strategyForm.getId()) {
            // The id check comes before any property copy, so a mismatched request leaves the
            // session strategy untouched.
            log.debug("Trying to update a strategy in the user's session " + 
                      "which doesn't match the user's request.");
            throw new NavigationException();
        }

        try {
            // copy properties from form
            BeanUtils.copyProperties(strategy, strategyForm);
        }
        catch (Exception e) {
            // A copy failure is logged and ends the save before anything is stored.
            log.error("Could not copy form values to the strategy.", e);
            // Any failure during the copy, of any exception type, becomes the same not-saved
            // error.
            throw new ApplicationException(new ResourceEntry(STRATEGY_NOTSAVED_MSG));
        }
    }

    /**
     * Fills the request with the reference lists the edit page needs. Modify calls this, and so do
     * both of save's failure paths.
     */
    private void setStrategyRequestObjects(HttpServletRequest req, Strategy strategy)
        throws ServiceException {
        // set all group labels
        req.setAttribute("groups", _groupService.getActiveGroups(null));
        // set all team labels
        req.setAttribute("teams", _groupService.getActiveTeams(null));
        // set all scripts and memos labels
        req.setAttribute("callScripts", _messageService.getCallScripts(null));
        req.setAttribute("predefinedMemos", _messageService.getMemos(null));
        // set all users
        req.setAttribute("users", _userAdminService.getActiveUsers(null));
        req.setAttribute("businessUnits", _groupService.getBusinessUnits());
        req.setAttribute("gridTemplates", _strategyService.getGridTemplates());
        // The assigned-item maps are built only for a non-null strategy. The shared lists above
        // are always set.
        if (strategy != null) {
	        // set the assigned script and memo list labels
	        req.setAttribute("assignedScripts",
	                         ListUtil.createMapOfItems(strategy.getCallScripts()));
	        req.setAttribute("assignedMemos",
	                         ListUtil.createMapOfItems(strategy.getPredefinedMemos()));
	        // set the assigned users list labels
        	req.setAttribute("assignedUsers",
                             ListUtil.createMapOfItems(strategy.getUsers()));
        }
        
    }

    /**
     * This key is used both for analyst lists and for queues whenever some submitted id has no
     * matching object.
     */
    private static final String QUEUE_MISSING_MSG = "fcm.appException.strategyActions.getSelectedQueues.queueMissing.txt";
    private static final String SAVE_QUEUE_MISSING_MSG = "fcm.appException.strategyActions.save.queueMissing.fmt.txt";
    private static final String STRATEGY_NOTSAVED_MSG = "fcm.appException.strategyActions.save.notSaved.txt";
}
