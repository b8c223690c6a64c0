/*
 * Handles the web actions for fraud-case strategies: listing, ranking, creating, copying, editing,
 * saving and deleting them, each returning a view name or a redirect. The HTTP session carries
 * state between requests: modify() stores the loaded strategy under "sa_strategy" and the queue
 * and analyst choices under "queues" and "analysts", and save() and copy() read them back later.
 * save() therefore depends on a prior modify() for the same strategy; without "sa_strategy" it
 * fails, and without "queues" it rejects the save. create(), copy() and delete() redirect to the
 * strategy tree list; save() redirects back to the edit page, and rank() redirects to the priority
 * list.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.controller;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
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
import com.ralnoro.finserv.creditfraud.fcm.web.model.Priorities;
import com.ralnoro.finserv.creditfraud.fcm.web.model.Priority;
import com.ralnoro.finserv.creditfraud.fcm.web.model.StrategyDefinition;
import com.ralnoro.finserv.creditfraud.fcm.web.util.WebUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.Audit;
import com.ralnoro.finserv.creditfraud.webapp.web.CSRFProtect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class StrategyActions
{
    /**
     * Audit events go to a logger with its own fixed name, apart from the class logger below, so
     * they can be routed separately.
     */
    private static
            final Logger audit = LogManager.getLogger( "Audit.Manager.StrategyActions" );
    /**
     * Message key shared by delete(), modify() and copy() when the requested strategy id cannot be
     * found.
     */
    private static final String            DELETED_STRATEGY_MSG = "fcm.appException.strategyActions.strategyNotExist.txt";
    private static final Logger            log                = LogManager.getLogger( StrategyActions.class );

    

    private AppRegistry _appRegistry;
   

    private StrategyService _strategyService;
    

    private QueueService _queueService;
    

    private GroupService _groupService;
   

    private MessagingService _messageService;
    

    private UserAdminService _userAdminService;

   

    /**
     * Maps the stored status codes to label keys for the priority-list view; filled once in the
     * constructor and only read afterwards.
     */
    private Map<String, String> _statusLabels;
   

   

    /**
     * Maps the three-letter channel type codes to label keys for the same view.
     */
    private Map<String, String> _typeLabels;

    

   
    private MultiOrgService _multiOrgService;
    /**
     * Initialized as a field, so it is set before the constructor body runs; the constructor
     * fetches the registry again on its own.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * Services come from the application registry by bean name instead of by injection, so a
     * renamed bean fails at the cast or on first use rather than at wiring time.
     */
    public StrategyActions()
    {
        _appRegistry        = AppRegistryFactory.getAppRegistry();
        _strategyService    = (StrategyService)_appRegistry.getBean( "strategyService" );
        _queueService       = (QueueService)_appRegistry.getBean( "queueService" );
        _groupService       = (GroupService)_appRegistry.getBean( "groupService" );
        _messageService     = (MessagingService)_appRegistry.getBean( "messagingService" );
        _userAdminService   = (UserAdminService)_appRegistry.getBean( "userAdminService" );
        _multiOrgService    = (MultiOrgService)_appRegistry.getBean( "multiorgService" );

        _statusLabels       = new HashMap<String, String>();
        _statusLabels.put( "ACTIVE", "active" );
        _statusLabels.put( "INACTIVE", "inactive" );

        _typeLabels     = new HashMap<String, String>();
        _typeLabels.put( "OUT", "outbound" );
        _typeLabels.put( "EML", "email" );
        _typeLabels.put( "LTR", "letter" );
        _typeLabels.put( "SMS", "sms" );
        _typeLabels.put( "INB", "inbound" );

    } // StrategyActions()

    @Audit(action="VIEW")
    @RequestMapping( value="/viewStrategyPriorityList.action", method=RequestMethod.GET )
    public String priorityList( HttpServletRequest req, HttpServletResponse res  ) throws ApplicationException
    {
            audit.debug( "Viewing priority list of strategies ..." );
                
            // NO_FILTER returns every strategy, active and inactive, so the rank page can order
            // all of them.
            List strategies = _strategyService.getStrategyList( StrategyService.StrategyFilter.NO_FILTER );
            if ( strategies.size() <= 0 )
                log.debug( "No defined strategies found." );

            // The label maps go out with the list so the view can turn raw status and type codes
            // into display text.
            req.setAttribute( "STATUS_LABELS", _statusLabels );
            req.setAttribute( "TYPE_LABELS", _typeLabels );
            req.setAttribute( "sa_strategies", strategies );

            WebUtil.setParametersAsAttributes( req, new String[] { "method" } );

            audit.info( "Viewed priority list of {} strategy or strategies.", strategies.size() );
            return "fcmRankStrategies";

    } // priorityList()

    

    /**
     * Accepts both GET and POST because create(), copy() and delete() all redirect here after
     * their work.
     */
    @RequestMapping( value="/listStrategyTree.action", method= {RequestMethod.GET, RequestMethod.POST} )
    public String list( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException
    {
      

        List<Map<String, Object>> strategies   = _strategyService.getStrategyMaps();

        req.setAttribute( "sa_strategies", strategies );
        req.setAttribute( "businessUnits", _groupService.getBusinessUnits() );
       
        WebUtil.setParametersAsAttributes( req, new String[] { "method" } );       

        return "fcmStrategyOverview";

    } // list()

    
    @Audit(action="CREATE")
    @RequestMapping( value="/createStrategy.action", method=RequestMethod.POST )
    @CSRFProtect
    public ModelAndView create( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException
    {

            // The new strategy is kept in the session so that a following delete() or save() can
            // use it without reloading it.
            HttpSession session     = req.getSession();
            ModelAndView mav = new ModelAndView( "redirect:/listStrategyTree.action" );
            String businessUnit = req.getParameter( "businessUnitId" );

            audit.debug( "Creating a strategy under business unit {id:{}} ...", businessUnit );

            try
            {
                String defaultName = resourceBundleUtil.getString( "fcm.sq.new.strategy.txt",
                        Collections.list( req.getLocales() ) );
                // Long.parseLong throws NumberFormatException when businessUnitId is missing or
                // not numeric; that is not a ServiceException, so it escapes the catch below.
                Strategy newStrategy = _strategyService.createStrategy( Long.parseLong( businessUnit ),
                        defaultName );
                // The new id rides on the redirect so the tree page can select the strategy just
                // created.
                mav.addObject( "sa_strategyId", new Long(newStrategy.getId()) );
                session.setAttribute( "sa_strategy", newStrategy );

                audit.warn( "Created strategy {id:{}, name:{}}.", newStrategy.getId(), newStrategy.getName() );
            }
            catch( ServiceException e )
            {
                audit.error( "Falied to create strategy under business unit {id:{}}.", businessUnit );

                // An empty id tells the list page that nothing is selected, and the two message
                // entries explain why.
                mav.addObject( "sa_strategyId", "" );
                mav.addObject( "confirmationMessage", "fcm.sq.sAction.create.notCreated.txt" );
                mav.addObject( "errorMessage", e.getLocalizedMessage( req.getLocale() ) );
            }

            return mav;

    } // create()

    @Audit(action="DELETE")
    @RequestMapping( value="/deleteStrategy.action", method=RequestMethod.POST )
    @CSRFProtect
    public ModelAndView delete( @ModelAttribute StrategyDefinition input,
                                HttpServletRequest req,
                                HttpServletResponse res ) throws ApplicationException
    {
            audit.debug( "Deleting strategy {id:{}} ...", req.getParameter( "id" ) );
            HttpSession     session = req.getSession();
            Strategy    strategy    = null;

            if ( req.getParameter( "id" ) == null )
                throw new NavigationException();

            // The session copy is removed whether or not it is used, so a stale strategy never
            // outlives a delete attempt.
            strategy = (Strategy)session.getAttribute( "sa_strategy" );
            session.removeAttribute( "sa_strategy" );
            // A session copy that belongs to another strategy, or none at all, makes the method
            // load the strategy fresh by the form's id.
            if ( ( strategy == null  ) ||
                 ( strategy.getId() != input.getId() ) )
                strategy = _strategyService.getStrategy( input.getId() );
            if ( strategy == null )
            {
                audit.error( "Failed to delete strategy {id:{}}.", req.getParameter( "id" ) );
                throw new ApplicationException( new ResourceEntry( DELETED_STRATEGY_MSG ) );
            }

            // The version from the form replaces the loaded one, so the delete is checked against
            // the version the user last saw. For example, if the page showed version 3 and another
            // user has since saved version 4, the delete can fail with OptimisticLockException.
            strategy.setVersion( input.getVersion() );
            ModelAndView mav = new ModelAndView( "redirect:/listStrategyTree.action" );

            try
            {
                strategy.doDelete();
                audit.warn("Deleted strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(),
                           strategy.getName());
            }
            catch( OptimisticLockException e )
            {
                audit.error( "Failed to delete strategy {id:{}, version:{}, name:{}}.", strategy.getId(),
                                strategy.getVersion(), strategy.getName() );

                // On a lock failure the strategy stays selected and lockingError marks the
                // message, so the page can tell a conflict apart from other errors.
                mav.addObject(  "sa_strategyId", new Long( strategy.getId() ) );
                mav.addObject( "confirmationMessage", "fcm.sq.sAction.delete.notDeleted.fmt.txt" );
                mav.addObject( "confirmationMsgParams", strategy.getName() );
                mav.addObject( "errorMessage", e.getLocalizedMessage( req.getLocale() ) );
                mav.addObject( "lockingError", Boolean.TRUE );
            }

            return mav;

    } // delete()

    @Audit(action="VIEW")
    @RequestMapping( value="/modifyStrategy.action", method = { RequestMethod.GET, RequestMethod.POST } )    
    public String modify( HttpServletRequest req, HttpServletResponse res ) throws ApplicationException
    {

            audit.debug( "Retrieving strategy {id:{}} ...", req.getParameter( "id" ) );
            HttpSession     session = req.getSession();

            if ( req.getParameter( "id" ) == null )
                throw new NavigationException();

            // Long.valueOf throws NumberFormatException for a non-numeric id, before any lookup
            // happens.
            Long     id     = Long.valueOf( req.getParameter( "id" ) );
            Strategy strategy   = _strategyService.getStrategy( id );

            if ( strategy == null )
            {
                audit.error( "Failed to retrieve strategy {id:{}}.", req.getParameter( "id" ) );
                throw new ApplicationException( new ResourceEntry( DELETED_STRATEGY_MSG ) );
            }

            // These session entries (the strategy, queues and analysts) are what save() and copy()
            // read back later, so this page must be loaded before either of them.
            session.setAttribute( "sa_strategy", strategy );

            setStrategyRequestObjects( req, strategy );

            List queueList      = _queueService.getQueueList();
            session.setAttribute( "queues", queueList );

            // The analyst lists for this strategy are kept in the session, both for the form and
            // for matching the ids that save() receives.
            List analystLists = _strategyService.getAnalystLists(id);    
            session.setAttribute( "analysts", analystLists );
           
            List tenantMultiOrgs = _multiOrgService.getMultiOrgNodeListInAlphabeticalOrder( MultiOrgService.MultiOrgFilter.TENANT_ROOTS_FILTER ); 

           
            List businessUnits  = _groupService.getBusinessUnits( false );

            // Maps each business unit id to the tenant root node it belongs to
            Map buTenants = new HashMap();    
             
           
            // Nested scan of business units against tenant root nodes, comparing the unit's root
            // id with the node id as ints. The key is the unit id as text, so unit 42 is stored
            // under "42". Units with no matching root are left out, and if two roots match, the
            // later one wins.
            for (Iterator itoBu = businessUnits.iterator(); itoBu.hasNext();)
            {
               BusinessUnit bu = (BusinessUnit)itoBu.next();

               for (Iterator itoMultiOrg = tenantMultiOrgs.iterator(); itoMultiOrg.hasNext();)
               {
                   MultiOrgNode mo = (MultiOrgNode) itoMultiOrg.next();

                   if (bu.getRootMultiOrgId() == mo.getId().intValue())
                   {
                       buTenants.put("" + bu.getId(), mo);
                   }
               }
           }
   
            req.setAttribute( "buTenants", buTenants);
             

           // Each element is a map with "gridId" and "fieldName" entries, read by the loop below.
           List gridKeyFields = _strategyService.getGridTemplatesForAnalyst(analystLists);
           
           // Groups analyst lists by grid, matching each grid's key field to the analyst column name
           Map gridAnalystListMap = new HashMap();

           Long gridId;
           String fieldName;
           List analystsForGrid;
           
           for (Iterator iturator = gridKeyFields.iterator(); iturator.hasNext();)
           {
               Map gridKeyField = (Map) iturator.next();
               gridId = (Long) gridKeyField.get( "gridId" );
               fieldName = (String) gridKeyField.get( "fieldName" );

              
               // A gridId seen before reuses its existing list, so a grid with several key-field
               // rows collects the matches of all of them. The fresh ArrayList on the next line is
               // replaced at once by the stored list.
               if (gridAnalystListMap.containsKey( gridId ))
               {
                   analystsForGrid = new ArrayList();
                   analystsForGrid = (List) gridAnalystListMap.get( gridId );

                   for (int j = 0; j < analystLists.size(); j++)
                   {
                       LookupListImpl analystList = (LookupListImpl) analystLists.get( j );
                       String keyFieldName = analystList.getAnalystColumn().getName();          

                       // Matching trims both names and ignores case, so a field "acctNo " matches
                       // a column "ACCTNO". Blank or null column names never match.
                       if (keyFieldName != null && !keyFieldName.trim().isEmpty() && fieldName.trim().equalsIgnoreCase( keyFieldName.trim()))
                       {
                           analystsForGrid.add( analystList );
                       }
                   }
               }
               else
               {
                   analystsForGrid = new ArrayList();
                  
                   for (int k = 0; k < analystLists.size(); k++)
                   {
                       LookupListImpl analystList = (LookupListImpl) analystLists.get( k );
                       String keyFieldName = analystList.getAnalystColumn().getName();
                       if (keyFieldName != null && !keyFieldName.trim().isEmpty() && fieldName.trim().equalsIgnoreCase( keyFieldName.trim()))
                       {
                           analystsForGrid.add( analystList );
                       }
                   }
                   // Grids whose field matches no analyst list still get an entry, with an empty
                   // list.
                   gridAnalystListMap.put( gridId, analystsForGrid );
               }
              
             }
                 
           session.setAttribute("gridAnalystMap", gridAnalystListMap);
           
            // The id parameter is passed along with "method", unlike the list pages, which pass
            // only "method".
            WebUtil.setParametersAsAttributes( req, new String[] { "method", "id" } );
            audit.info( "Retrieved strategy {id:{}, name:{}}.", strategy.getId(), strategy.getName() );
            return "fcmStrategyDefinition";

    } // modify()

    

    @Audit(action="CREATE")
    @RequestMapping( value="/copyStrategy.action", method=RequestMethod.POST )
    @CSRFProtect
    public ModelAndView copy( HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {

            audit.debug( "Copying strategy {id:{}} ... ", req.getParameter( "id" ) );
            HttpSession     session = req.getSession();

            if ( req.getParameter( "id" ) == null )
                throw new NavigationException();

            Long     id     = Long.valueOf( req.getParameter( "id" ) );
            Strategy strategy   = _strategyService.getStrategy( id );

            if ( strategy == null )
            {
                audit.error( "Failed to copy a strategy, not found strategy {id:{}}.", req.getParameter( "id" ) );
                throw new ApplicationException( new ResourceEntry( DELETED_STRATEGY_MSG ) );
            }

            // The strategy's own analyst list ids are what get copied; any form input is ignored.
            List analystIds   = strategy.getAnalystListIds();           
            List analystObjs = (List) session.getAttribute( "analysts" );
            // When modify() has not run in this session, the analyst lists are fetched for this
            // strategy instead.
            if ( analystObjs == null )
                analystObjs = _strategyService.getAnalystLists( id );
           
            List selectedAnalysts = null;
            if (analystIds != null)
            {
                selectedAnalysts = new ArrayList( analystIds.size() );

                int objSize = analystObjs.size();

                // Selected analysts come out in the order of the session list, not the order of
                // analystIds. The session list is the one that modify() stored under "analysts",
                // or the service's list when none is stored.
                for (int i = 0; i < objSize; i++)
                {
                    LookupListImpl tempA = new LookupListImpl();
                    tempA = (LookupListImpl) analystObjs.get( i );

                    for (int j = 0; j < analystIds.size(); j++)
                    {
                        // Ids are compared as int values, so both sides must fit in an int to
                        // match correctly.
                        if (tempA.getId().intValue() == ((Long) analystIds.get( j )).intValue())
                            selectedAnalysts.add( tempA );
                    }
                }

                // Every stored id must be found in the candidate list. For example, ids [5, 9]
                // against a list that holds only 5 give one match against two ids, and the copy is
                // refused.
                if (selectedAnalysts.size() != analystIds.size())
                    throw new ApplicationException( new ResourceEntry( "fcm.appException.strategyActions.getSelectedQueues.queueMissing.txt" ) );
            }

            // A null id list leaves selectedAnalysts null, and that null is what setLookupLists
            // receives.
            strategy.setLookupLists( selectedAnalysts );

            // The copy's name comes from a localized format applied to the original name, using
            // the request's preferred locales.
            String defaultName = resourceBundleUtil.getString("fcm.sq.copy.copyOf.fmt.txt",
                    new String[] {strategy.getName()}, Collections.list(req.getLocales()));
            Strategy copy       = strategy.doCopy( strategy.getBusinessUnit(),
                                                        defaultName);

            // The copy replaces any strategy in the session, so a later save() works on the copy,
            // not the source.
            session.setAttribute( "sa_strategy", copy );
            ModelAndView mav = new ModelAndView( "redirect:/listStrategyTree.action" );
            mav.addObject( "sa_strategyId", copy.getId() );
            audit.warn( "Copied from {id:{}}, created strategy {id:{}, name:{}}.", strategy.getId(), copy.getId(),
                        copy.getName() );

            return mav;

    } // copy()

    @Audit(action="UPDATE")
    @RequestMapping( value="/rankStrategies.action", method=RequestMethod.POST )
    @CSRFProtect
    public ModelAndView rank( @ModelAttribute Priorities input, HttpServletRequest req, HttpServletResponse res ) throws ApplicationException
    {

            audit.debug( "Updating priority of strategies ..." );
            List    newPriorities   = input.getPriorities();
            // Each row becomes a bare Strategy carrying only id, version and priority; nothing
            // else is loaded.
            List    strategies      = new ArrayList( newPriorities.size() );
            ModelAndView mav     = new ModelAndView( "redirect:/viewStrategyPriorityList.action" );

            try
            {
                Strategy                s;
                for ( Iterator iterator = newPriorities.iterator(); iterator.hasNext(); )
                {
                    Priority priority = (Priority)iterator.next();
                    // Rows without an id are skipped. For example, rows {id 3, version 2, priority
                    // 1} and {id null} produce a single Strategy to save.
                    if ( priority.getId() != null )
                    {
                        s = new Strategy();
                        s.setId( priority.getId() );
                        // Each row's version travels with it, so saveStrategyPriorities can detect
                        // rows changed since the page was drawn.
                        s.setVersion( priority.getVersion() );
                        s.setPriority( priority.getPriority() );
                        strategies.add( s );
                    } // if
                } // for

                _strategyService.saveStrategyPriorities( strategies );
                mav.addObject( "confirmationMessage", "fcm.sq.sAction.rank.saved.txt" );

                // The audit text is built only when warn logging is on, which avoids the string
                // work otherwise.
                if ( audit.isWarnEnabled() )
                {
                    StringBuilder sb = new StringBuilder();

                    for( Strategy t : (List<Strategy>) strategies )
                        sb.append( "{id:" ).append( t.getId() ).append( ", priority:" ).append( t.getPriority() ).append("} ");

                    audit.warn( "Updated priority of strategies {}.", sb.toString() );
                }
                // Success returns here, so the audit error below runs only after one of the two
                // catches.
                return mav;
            }
            catch( ServiceException    e ) {
                mav.addObject( "confirmationMessage", "fcm.sq.sAction.rank.notSaved.txt" );
                mav.addObject( "errorMessage", e.getLocalizedMessage( req.getLocale() ) );
            }
            catch( OptimisticLockException e ) {
                mav.addObject( "confirmationMessage", "fcm.sq.sAction.rank.notSaved.txt" );
                mav.addObject( "errorMessage", e.getLocalizedMessage( req.getLocale() ) );
            }
            audit.error( "Failed to update priority of strategies." );
            return mav;

    } // rank()

    @Audit(action="UPDATE")
    @RequestMapping( value="/saveStrategy.action", method=RequestMethod.POST )
    @CSRFProtect
    public ModelAndView save( @ModelAttribute StrategyDefinition input, HttpServletRequest req, HttpServletResponse res) throws ApplicationException
    {

            HttpSession     session = req.getSession();
            audit.debug( "Saving strategy {id:{}} ... ", input.getId() );
            // The session strategy, not a fresh load, is edited, so save() needs a prior modify()
            // or create() in the same session.
            Strategy    strategy    = (Strategy)session.getAttribute( "sa_strategy" );

            if ( strategy == null )
                throw new ApplicationException( new ResourceEntry( "fcm.appException.strategyActions.save.notSaved.txt" ) );

            // Form values are copied onto the session object before any list is resolved; if a
            // later step throws, that session object keeps the partly applied values.
            saveStrategyDefinition( strategy, input );

            List analystIds   = input.getAnalystIds();
            List analystObjs = (List) session.getAttribute( "analysts" );
            List selectedAnalysts = null;

            // Same id matching as in copy(), but against the session's analyst lists only.
            if (analystIds != null)
            {
                selectedAnalysts = new ArrayList( analystIds.size() );

                int objSize = analystObjs.size();

                for (int i = 0; i < objSize; i++)
                {
                    LookupListImpl tempA = new LookupListImpl();
                    tempA = (LookupListImpl) analystObjs.get( i );

                    for (int j = 0; j < analystIds.size(); j++)
                    {
                        if (tempA.getId().intValue() == ((Long) analystIds.get( j )).intValue())
                            selectedAnalysts.add( tempA );
                    }
                }

                if (selectedAnalysts.size() != analystIds.size())
                    throw new ApplicationException( new ResourceEntry( "fcm.appException.strategyActions.getSelectedQueues.queueMissing.txt" ) );
            }

            strategy.setLookupLists( selectedAnalysts );

            List queueIds   = input.getQueueIds();
            List queueObjs  = (List)session.getAttribute( "queues" );
            List selectedQueues = null;

            // Without the queue list from modify() the save is refused, naming the strategy in the
            // message.
            if ( queueObjs == null )
                throw new ApplicationException( new ResourceEntry( "fcm.appException.strategyActions.save.queueMissing.fmt.txt", new String[] { strategy.getName() } ) );

            // A null queueIds leaves selectedQueues null, which is passed on to setQueues.
            if ( queueIds != null )
                selectedQueues = getSelectedQueues( queueIds, queueObjs );

            strategy.setQueues( selectedQueues );

            ModelAndView mav = new ModelAndView( "redirect:/modifyStrategy.action" );

            try
            {
                strategy.doSave();
                mav.addObject( "confirmationMessage", "fcm.sq.sAction.save.success.fmt.txt" );
                mav.addObject( "confirmationMsgParams", strategy.getName() );
            }
            catch( ServiceException e )
            {
                audit.error( "Failed to save strategy {id:{}, version:{}, name:{}}.", strategy.getId(),
                             strategy.getVersion(), strategy.getName() );

                // Errors use request attributes and a direct view rather than a redirect, so the
                // edit page shows the failure together with the submitted name.
                req.setAttribute( "confirmationMessage", "fcm.sq.sAction.save.notSaved.fmt.txt" );
                req.setAttribute( "confirmationMsgParams", input.getName() );
                req.setAttribute( "errorMessage", e.getLocalizedMessage( req.getLocale() ) );

                // Retrieve objects required by lookup boxes
                setStrategyRequestObjects( req, strategy );
                return new ModelAndView( "fcmStrategyDefinition" );
            }
            catch( OptimisticLockException e )
            {
                audit.error( "Failed to save strategy {id:{}, version:{}, name:{}}.", strategy.getId(),
                             strategy.getVersion(), strategy.getName() );

                req.setAttribute( "confirmationMessage", "fcm.sq.sAction.save.notSaved.fmt.txt" );
                req.setAttribute( "confirmationMsgParams", input.getName() );
                req.setAttribute( "errorMessage", e.getLocalizedMessage( req.getLocale() ) );
                req.setAttribute( "lockingError", Boolean.TRUE );

                // Retrieve objects required by lookup boxes
                setStrategyRequestObjects( req, strategy );
                return new ModelAndView( "fcmStrategyDefinition" );
            }

            // On success the id is passed under both names, because the redirect target modify()
            // reads "id".
            mav.addObject( "sa_strategyId", strategy.getId() );
            mav.addObject( "id", strategy.getId() );

            // The session copy is dropped only after a successful save; modify() stores a fresh
            // one on the redirect.
            session.removeAttribute( "sa_strategy" );
            audit.warn( "Saved strategy {id:{}, version:{}, name:{}}.", strategy.getId(), strategy.getVersion(),
                        strategy.getName() );

            return mav;

    } // save()

   

    /**
     * Resolves form queue ids to Queue objects from the session list. The result follows the order
     * of queueIds, and any id not found makes the whole call fail.
     */
    private List<Queue> getSelectedQueues(List<Long> queueIds,List<Queue> queueObjs) throws ApplicationException
    {
        List<Queue> selectedQueues = new ArrayList<Queue>( queueIds.size() );

        // Sorting by id is required for the binary search below. It reorders the caller's list in
        // place, which is the list stored in the session.
        ListUtil.sort( queueObjs, QueueService.queueIdComparator );
        int idSize = queueIds.size();

        // One probe Queue is reused, and only its id is changed for each search.
        Queue tempQ = new Queue();
        for( int i = 0; i < idSize; i++ )
        {
            tempQ.setId( queueIds.get(i).longValue() );
            // For example, ids [4, 2] against queues sorted as [1, 2, 4] find indexes 2 and 1,
            // giving [queue 4, queue 2].
            int index = ListUtil.binarySearch( queueObjs, tempQ, QueueService.queueIdComparator );

            if ( index >= 0 )
            {
                Queue q = queueObjs.get( index );
                selectedQueues.add( q );
            }
        } // for

        // Missing ids are skipped in the loop and caught here by the count check, so the error
        // names no specific queue.
        if ( selectedQueues.size() != idSize )
            throw new ApplicationException( new ResourceEntry( "fcm.appException.strategyActions.getSelectedQueues.queueMissing.txt" ) );

        return selectedQueues;

    } // getSelectedQueues()

    /**
     * Checks that the form belongs to the session strategy and then copies the form's values into
     * it; the same object is saved afterwards by save().
     */
    private void saveStrategyDefinition(Strategy strategy,StrategyDefinition input) throws ApplicationException
    {
        // The request is rejected when its id differs from the session copy.
        if ( strategy.getId() != input.getId() )
        {
            log.debug( "Trying to update a strategy in the user's session which doesn't match the user's request." );
            throw new NavigationException();
        }

        try {
            // A failure while copying form properties is logged and ends the save.
            BeanUtils.copyProperties( strategy, input );
        } catch (Exception    e) {
            log.error( "Could not copy form values to the strategy.", e );
            // The cause is logged, and the user sees only the generic not-saved message.
            throw new ApplicationException( new ResourceEntry( "fcm.appException.strategyActions.save.notSaved.txt" ) );
        }

    } // saveStrategyDefinition()

    /**
     * Fills request attributes for the edit form's lookup boxes, used by modify() and by save()
     * when it re-renders after a failure.
     */
    private void setStrategyRequestObjects( HttpServletRequest req, Strategy strategy ) throws ServiceException
    {
        // Each service call here gets a null argument and returns its full active or available
        // list.
        req.setAttribute( "groups", _groupService.getActiveGroups( null ) );
        req.setAttribute( "teams", _groupService.getActiveTeams( null ) );
        req.setAttribute( "callScripts", _messageService.getCallScripts( null ) );
        req.setAttribute( "predefinedMemos", _messageService.getMemos( null ) );
        req.setAttribute( "users", _userAdminService.getActiveUsers( null ) );
        req.setAttribute( "businessUnits", _groupService.getBusinessUnits() );
        req.setAttribute( "gridTemplates", _strategyService.getGridTemplates());

        // Only with a strategy are its assigned call scripts, memos and users added, turned into
        // maps by ListUtil.createMapOfItems under the "assigned" keys.
        if ( strategy != null )
        {
            req.setAttribute( "assignedScripts", ListUtil.createMapOfItems( strategy.getCallScripts() ) );
            req.setAttribute( "assignedMemos", ListUtil.createMapOfItems( strategy.getPredefinedMemos() ) );
            req.setAttribute( "assignedUsers", ListUtil.createMapOfItems( strategy.getUsers() ) );
        } // if

    } // setStrategyRequestObjects()

} // class StrategyActions
