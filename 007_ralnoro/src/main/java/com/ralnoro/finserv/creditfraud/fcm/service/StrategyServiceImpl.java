package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsInsertedException;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the implementation of methods defined within the StrategyService which includes methods for retrieving lists of
 * Strategies, retrieving Strategy associations, validating states, as well as getting, creating, and saving strategies.
 * 
 */
public class StrategyServiceImpl extends BaseService implements StrategyService
{
    protected static final Log log = LogFactory.getLog(StrategyServiceImpl.class);
    
    // debugOn, errorOn, and warnOn are saved so conditional statement
    // won't have to be continuously executed
    private final boolean _debugOn = log.isDebugEnabled();
    /**
     * These three flags are read once, when the instance is built, so later changes to the log
     * level are not seen by this instance.
     */
    private final boolean _errorOn = log.isErrorEnabled();
    private final boolean _warnOn  = log.isWarnEnabled();
    
    /**
     * This method retrieves a list of maps over a list of strategies.  Each map represents a strategy and any queues
     * belonging to it.  Each queue map represents a queue and any alerts belonging to it.
     * 
     * @return a list of maps
     * @throws ServiceException
     */
    public List<Map<String, Object>> getAlertServicingStrategyList() throws ServiceException
    {
        ConfigurationService config =(ConfigurationService)AppRegistryFactory.getAppRegistry().getBean("configurationService");
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", _authorizationManager.getUsername());
        params.put("userid", _authorizationManager.getUserID());
        // The property defaults to false when it is not configured.
        params.put("countSuspendedAlerts", config.getSystemPropertyValueAsBoolean("analyst.alert.suspend.enabled", Boolean.valueOf(false)));
        return _dao.retrieveList("getAlertServicingStrategyList", params);
    }

    /**
     * This method retrieves a list of strategies.
     * 
     * @param filter
     * 
     * @return a list of strategies
     * @throws ServiceException
     */
    public List<Strategy> getStrategyList(StrategyFilter filter) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Only BU_FILTER sends true; any other filter value, including null, sends false.
        params.put("checkBUAccess", filter == StrategyFilter.BU_FILTER);
        params.put("userid", _authorizationManager.getUserID());
        return _dao.retrieveList("getStrategyList", params);
    }
    
    /**
     * This method retrieves a list of strategies
     * 
     * @return a list of strategies
     * @throws ServiceException
     */
    public List<Strategy> getStrategyList() throws ServiceException
    {
        // The no-argument form always applies the business unit filter.
        return getStrategyList(StrategyFilter.BU_FILTER);
    }
    
    /**
     * Saves the given list of strategies
     * 
     * @param strategies - a list of strategies
     * 
     * @throws ServiceException
     * @throws OptimisticLockException 
     */
    public void saveStrategyPriorities(List<Strategy> strategies)
                      throws ServiceException, OptimisticLockException
    {
        // A null list is rejected, but an empty list passes: both updates then touch 0 rows, and 0
        // equals the size of 0.
        if(strategies == null)
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.savePriorities.arg.txt"));
        }
        
        int rowsUpdated = 0;
        
        // Add the strategy update user to each object
        Iterator<Strategy> iter = strategies.iterator();
        while(iter.hasNext())
        {
            // This stamps the caller's own Strategy objects with the current user before any
            // write.
            iter.next().setLastUpdateUser(_authorizationManager.getUsername());
        }
        
        // Save the strategies
        try
        {
            if(_debugOn) log.debug("Updating strategy priorities");
            // Both passes run over the whole list, and adjustStrategyPriorities always runs before
            // saveStrategyPriorities. The count from the first pass is only logged and then
            // overwritten.
            rowsUpdated = _dao.updateMultiple("adjustStrategyPriorities", strategies);
            if(_debugOn) log.debug("Negated the priority on " + rowsUpdated + " strategies");
            
            rowsUpdated = _dao.updateMultiple("saveStrategyPriorities", strategies);
            if(_debugOn) log.debug("Set the new priority on " + rowsUpdated + " strategies");
        }
        catch (DataAccessRuntimeException e)
        {
            if(_debugOn) log.debug(e.getMessage());
            
            // Any data access runtime failure in either pass is reported as an optimistic lock
            // failure, not as a plain service error.
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStPriorities.notSaved.txt"));
        }        
        
        // Only the second pass is checked. For example, 5 strategies with 4 rows updated throws,
        // even though those 4 rows were written.
        if(strategies.size() != rowsUpdated)
        {
            if(_debugOn) log.debug("Not every strategy was updated.");
            
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStPriorities.notSaved.txt"));
        }
    }
    
    /**
     * This method retrieves a list of maps over a list of strategies.  Each map represents a strategy and any queues
     * belonging to it.  Each queue map represents a queue and any alerts belonging to it.
     * 
     * @return a list of maps
     * @throws ServiceException
     */
    public List<Map<String, Object>> getStrategyMaps() throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", _authorizationManager.getUserID());
        
        return _dao.retrieveList("getStrategyMaps", params);
    }
    
    /**
     * This method retrieves a list of all block codes.
     * 
     * @return a list of block codes
     * @throws ServiceException
     */
    public List<String> getBlockCodes() throws ServiceException
    {
        // No parameters are passed; the list is not limited by user.
        return _dao.<String>retrieveList("getBlockCodes", null);
    }
    
    /**
     * Retrieves a strategy by a given id
     * 
     * @param strategyId - the id of the strategy to retrieve
     * 
     * @return a strategy or null
     * @throws ServiceException 
     */
    public Strategy getStrategy(Long strategyId) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("strategyId", strategyId);
        params.put("userid", _authorizationManager.getUserID());
                
        // Returns null when no row matches the id for this user.
        return (Strategy)_dao.retrieve("getStrategy", params);
    }
    
    /**
     * Retrieves a strategy by name
     * 
     * @param strategyName - name of strategy to be retrieved
     * @return Strategy or null
     * @throws ServiceException 
     */
    public Strategy getStrategy(String strategyName) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("strategyName", strategyName);
        params.put("checkBUAccess", true);
        params.put("userid", _authorizationManager.getUserID());
        
        // This lookup checks business unit access. The name check in strategyNameExists does not.
        return (Strategy)_dao.retrieve("getStrategyByName", params);
    }
    
    /**
     * Deletes a strategy.  Every associated queue must be removed before the strategy can be deleted;
     * the remaining associations are cleared before the strategy itself is deleted.
     * 
     * @param strategy - the strategy to delete
     * 
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void deleteStrategy(Strategy strategy)
               throws ServiceException, OptimisticLockException
    {
        // A strategy with any queue is refused. A null or empty queue list passes.
        if(!ListUtil.isEmpty(strategy.getQueues()))
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.deleteStrategy.notDeleted2.txt"));
        }
        
        // Detach all associations of the strategy
        strategy.setLastUpdateUser(_authorizationManager.getUsername());
        // The associations are cleared on the caller's object before updateAssociations runs, so
        // the association statements see nothing to keep. This object stays cleared even if the
        // delete fails.
        strategy.setQueues(null);
        strategy.setUsers(null);
        strategy.setPredefinedMemos(null);
        strategy.setCallScripts(null);
        strategy.setAnalystListIds(null);
        strategy.setLookupLists(null);
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("s", strategy);
        params.put("userid", _authorizationManager.getUserID());
        
        if(_debugOn) log.debug("Saving strategy associations");
        // Associations are rewritten before the strategy row is deleted.
        updateAssociations(strategy);
        
        try
        {
            if(_debugOn) log.debug("Deleting strategy");
            _dao.delete("deleteStrategy", params);
        }
        catch (NoRecordsUpdatedException e)
        {
            // No deleted row means the strategy was already removed or changed, and that is
            // reported as an optimistic lock failure.
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.deleteStrategy.notDeleted3.txt"));
        }
    }
    
    /**
     * This method saves/updates a strategy.  The strategy is validated first; if it is invalid
     * then a service exception is thrown.
     * 
     * @param strategy- the strategy side effect is update
     * 
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void saveStrategy(Strategy strategy) throws ServiceException, OptimisticLockException
    {
        // Validation runs before any write. It also sorts the caller's queue list by id, in place.
        validateState(strategy);
        
        String name = _authorizationManager.getUsername();
        Queue q;
        strategy.setLastUpdateUser(name);

        try
        {
            if(_debugOn) log.debug("Saving strategy");

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("s", strategy);
            params.put("userid", _authorizationManager.getUserID());

            // If this update throws NoRecordsUpdatedException, control jumps to the catch, so the
            // associations are never written for a stale strategy.
            _dao.update("updateStrategy", params);

            // The id is boxed once and shared by every queue below.
            Long strategyId = new Long(strategy.getId());
            
            // Queues are pointed at this strategy and stamped with the user before
            // updateAssociations, which writes them through updateStrategyVersion.
            if(strategy.getQueues() != null)
            {
                Iterator<Queue> iter = strategy.getQueues().iterator();
                while(iter.hasNext())
                {
                    q = iter.next();
                    q.setStrategyId(strategyId);
                    q.setLastUpdateUser(name);
                }
            }

            if(_debugOn) log.debug("Saving strategy associations");
            updateAssociations(strategy);
        }
        catch (NoRecordsUpdatedException e)
        {
            if(_warnOn) log.warn(e);
            throw new OptimisticLockException(new ResourceEntry("fcm.sq.sService.saveStrategy.notSaved.txt"));
        }
    }
    
    /**
     * Creates a new strategy with the given business unit (BU) id and name.  The current time is
     * appended to the name.
     * 
     * @param businessUnit - the id of the BU
     * @param strategyName - the name of the strategy
     * 
     * @return the newly created strategy
     * @throws ServiceException
     */
    public Strategy createStrategy(Long businessUnit, String strategyName)
                    throws ServiceException
    {
        Strategy s = new Strategy();
        s.setBusinessUnit(businessUnit);
        // The millisecond suffix makes repeated creates distinct. For example, "Fraud" becomes
        // "Fraud (1234567890123)".
        s.setName(strategyName + " (" + DateUtil.currentTimeInMillisUTC() + ")");
        
        // Status, type and service mode come only from system properties. A value that is missing
        // or not in the valid lists fails validateState below.
        setDefaultProperties(s);
        
        // Double check the state
        if(_debugOn) log.debug("Validating the state of the strategy");
        validateState(s);
        s.setLastUpdateUser(_authorizationManager.getUsername());
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("s", s);
        params.put("userid", _authorizationManager.getUserID());
        
        try
        {
            if(_debugOn) log.debug("Creating new strategy in database");
            
            // The reload below uses s.getId(), so it relies on this insert setting the new id on
            // s.
            _dao.create("createStrategy", params);
        }
        catch (NoRecordsInsertedException e)
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));
        }
        catch (DataAccessRuntimeException e)
        {
            // Both failures give the same message; only the runtime failure is logged.
            if(_errorOn) log.error(e);
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notCreated.txt"));
        }

        if(_debugOn) log.debug("Requesting the new strategy from the database");
        
        // Reload the newly created strategy to return it
        s = getStrategy(Long.valueOf(s.getId()));
        
        // Null here means the row was inserted but the lookup for this user and id found nothing.
        if(s == null)
        {
            if(_debugOn) log.debug("Strategy was created successfully but could not be retrieved.  Check for data issues.");
            
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.createStrategy.notRetrieved.txt"));
        }
        
        return s;
    }

    /**
     * Sets the default properties from the system properties with the prefix "strategy.".  Values must start with
     * strategy.default then the name of the property.
     * (ie: strategy.defaultStatus=A)
     * 
     * @param s - the strategy to update
     * @throws ServiceException 
     */
    protected void setDefaultProperties(Strategy s) throws ServiceException
    {
        if(_debugOn) log.debug("Setting default properties on strategy");
        
        // The returned keys keep the full name, including the "strategy." prefix.
        DataTransferMap<String, String> props = getConfigurationService().getSystemPropertyValuesByPrefix("strategy."); 
            
        s.setStatus(props.get("strategy.defaultStatus"));
        s.setType(props.get("strategy.defaultType"));
        s.setServiceMode(props.get("strategy.defaultServiceMode"));
    }
    
    /**
     * Updates all associations as passed in with the given strategy.
     * 
     * @param s - the strategy that will be saved along with all of its associations
     * @throws ServiceException
     */
    protected void updateAssociations(Strategy s) throws ServiceException
    {
        int rc;
        
        if(_debugOn) log.debug("Inserting/deleting queues");
        // Queue membership is written first, and the reassigned queues are updated after it.
        rc = _dao.updateMultiple("updateStrategyQueues", s);
        if(_debugOn) log.debug("Queues affected: " + rc);
        
        // Update the strategies of the queues assigned to this strategy
        if(_debugOn) log.debug("Updating strategies of reassigned queues");
        List<Queue> queues = s.getQueues();
        // updateStrategyVersion runs only when the strategy has at least one queue.
        if (queues != null && !queues.isEmpty())
        {
             rc = _dao.updateMultiple("updateStrategyVersion", s.getQueues());
             if(_debugOn) log.debug("Strategies affected by reassigned queues: " + rc);
             
             if(_debugOn) log.debug("Inserting/deleting templates");
        }

        rc = _dao.updateMultiple("updateStrategyTemplates", s);
        if(_debugOn) log.debug("Templates affected: " + rc);
        
        // Strategy user associations
        rc = _dao.updateMultiple("updateStrategyUsers", s);
        if(_debugOn) log.debug("Strategy users affected: " + rc);
        
        // Add analyst mappings
    	// delete old (if any) and insert in any new mappings (if any)
        int deletedRC, insertRC;        
        if(_debugOn) log.debug("Inserting/deleting block codes");
        // Analyst mappings are replaced, not merged. All old rows are deleted every time, so a
        // null or empty lookup list leaves the strategy with no analyst mappings.
        deletedRC = _dao.updateMultiple("deleteStrategyAnalysts", s);
        insertRC = 0;
        List<LookupListImpl> selectedAnalysts = s.getLookupLists();

       if((selectedAnalysts != null) && !selectedAnalysts.isEmpty())
       {
    	   List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(selectedAnalysts.size());
    	   for(int i=0;i<selectedAnalysts.size(); i++)
    	   {
    		   Map<String, Object> param = new HashMap<String,Object>();    
    		   // Every row uses the strategy's last update user, so that field must be set before
    		   // this call; both public callers set it.
    		   param.put("username", s.getLastUpdateUser() );
    		   param.put("strategyId", s.getId() );
    		   param.put("analystId", selectedAnalysts.get(i).getId() );
    		   // Each selected lookup list must have an analyst column, or this line throws a
    		   // NullPointerException.
    		   param.put("keyFieldId", selectedAnalysts.get(i).getAnalystColumn().getFieldId() );
    		   params.add(param);   		    
    	   }
    
    	   try 
    	   {
    		   // If the insert fails, the earlier delete is not undone here; the failure is raised
    		   // as a ServiceException.
    		   insertRC = _dao.updateMultiple("insertStrategyAnalysts", params);   	   
    	   } 
    	   catch( DataAccessRuntimeException d )
    	   {
    		   if(_debugOn) log.debug("Inserting/deleting Strategy analysts");
    		   throw new ServiceException(new ResourceEntry("fcm.sq.qService.updateAssociations.analysts.txt") );   		   
    	   }
       }
       
       // deletedRC counts the rows removed by deleteStrategyAnalysts.
       if(_debugOn) log.debug("Strategy analysts updated: " + deletedRC);
       if(_debugOn) log.debug("Strategy analysts inserted: " + insertRC);
    }
    
    /**
     * Validates the given strategy
     * 
     * @param strategy - the strategy to validate
     * @throws ServiceException
     */
    private void validateState(Strategy strategy) throws ServiceException
    {
        // Checks run in this order: name present, name unique (a database query), code values,
        // type and mode pairing, and the XAMS queue.
        if(StringUtil.isEmpty(strategy.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.nameMissing.txt"));
        }
        if(strategyNameExists(strategy.getId(), strategy.getName()))
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.nameExists.txt"));
        }
        
        // binarySearch returns a negative value when the code is not found, so each VALID_* list
        // must stay sorted for this check to hold.
        if(ListUtil.binarySearch(Strategy.VALID_SERVICE_MODES, strategy.getServiceMode()) < 0)
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg1.txt"));
        }
        
        if(ListUtil.binarySearch(Strategy.VALID_STATUS_VALUES, strategy.getStatus()) < 0)
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg2.txt"));
        }
        
        if(ListUtil.binarySearch(Strategy.VALID_TYPE_CODES, strategy.getType()) < 0)
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg3.txt"));
        }
        
        // Type OUT may not use service mode I.
        if(("OUT").equals(strategy.getType()) && ("I").equals(strategy.getServiceMode()))
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg4.txt"));
        }
        
        if(!("OUT").equals(strategy.getType()) && (!("I").equals(strategy.getServiceMode()) || !ListUtil.isEmpty(strategy.getUsers())))
        {
        	throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateState.msg5.txt"));
        }
        
        validateXAMSSystemQueue(strategy);
    }
    
    /** 
     * Checks that the XAMS queue belongs to the XAMS strategy and to no other strategy.
     * 
     * @param strategy
     * @throws ServiceException
     */
    private void validateXAMSSystemQueue(Strategy strategy) throws ServiceException
    {
        // The sort reorders the caller's queue list and is required for the binary searches below.
        ListUtil.<Queue>sort(strategy.getQueues(), QueueService.queueIdComparator);
        
        // -2 is the queue id of the XAMS Queue
        Queue q = new Queue();
        // Only the id is set on this probe, because the comparator orders queues by id.
        q.setId(-2L);
        
        // Strategy -2 must contain queue -2, and no other strategy may contain it.
        if(strategy.getId() == -2 && ListUtil.<Queue>binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) < 0)
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
        }
        
        if(strategy.getId() != -2 && ListUtil.<Queue>binarySearch(strategy.getQueues(), q, QueueService.queueIdComparator) >= 0)
        {
            throw new ServiceException(new ResourceEntry("fcm.sq.sService.validateXAMSStrategy.msg.txt"));
        }
    }
    
    /**
     * Checks for the existence of a name
     * 
     * @param id - the id of the strategy to ignore when searching
     * @param name - the name to check for
     * @return true = name exists, otherwise false
     */
    private boolean strategyNameExists(long id, String name) throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("strategyName", name);
        // Access is not checked, so names must be unique across all business units.
        params.put("checkBUAccess", false);
        
        Strategy s = (Strategy)_dao.retrieve("getStrategyByName", params);
        
        // A match with the same id is the strategy itself, so saving a strategy under its current
        // name passes.
        return s != null && s.getId() != id;
    }
    
    /**
     * This method returns a list of all gridTemplates for Analysts.
     * 
     * @return, a list of gridTemplates for AnalystLists
     * @throws ServiceException
     */
    public List<GridTemplate> getGridTemplates() throws ServiceException
    {
        Map<String, Object> params = new HashMap<String, Object>();
        // Only templates of type ANALYST are returned.
        params.put("gridTemplateType", "ANALYST");
        
        return _dao.<GridTemplate>retrieveList("getGridTemplateList", params);

    }
    
    /**
     * This method returns analysts for a given strategy
     * @param strategyId, for input strategy
     * @return, list of LookupListImpl objects
     * @throws ServiceException
     */
    
    public List<LookupListImpl> getAnalystLists(Long strategyId) throws ServiceException
    {    	
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("userid", _authorizationManager.getUserID());    	
    	params.put("strategyId", strategyId );    	
    	List<LookupListImpl> analystLists = _dao.<LookupListImpl>retrieveList("getAnalystLists", params);
    	    
        return analystLists;
    }
    
    public Integer getKeyFieldIdForAnalyst( String fieldName ) throws ServiceException
    {
    	Map<String,Object> params = new HashMap<String, Object>();
    	// The name is trimmed before the lookup. A null fieldName throws a NullPointerException.
    	params.put( "fieldName", fieldName.trim() );
    	Integer fieldId = (Integer)_dao.retrieve( "getKeyFieldIdForAnalyst", params );
    	return fieldId;
    }
    
    /**
     * This method returns a gridTemplates for to be used with input analysts.
     * @param analystLists, for input list of analysts
     * @return  a list gridTemplates for input AnalystLists
     * @throws ServiceException
     */
    
    public List<Map<String, Object>> getGridTemplatesForAnalyst(List<LookupListImpl> analystLists)  throws ServiceException
    { 
    	List<Integer> fieldIds = new ArrayList<Integer>();
       // Every lookup list must have an analyst column. Null and repeated field ids are dropped,
       // and the first-seen order is kept.
       for(int i=0; i< analystLists.size(); i++)
       {
        	Integer fieldId = analystLists.get(i).getAnalystColumn().getFieldId();
        	if ((fieldId != null) && (!fieldId.toString().isEmpty()) && (!fieldIds.contains(fieldId)))
        	{
        		fieldIds.add(fieldId);
        	}
       }
    	
       Map<String, Object> params = new HashMap<String, Object>();
       // When no list has a field id, an empty list is passed.
       params.put("keyFieldIds", fieldIds);  	
       List<Map<String, Object>>  gridTemplates = _dao.<Map<String, Object>>retrieveList("getGridTemplatesForAnalyst", params);
       return gridTemplates;
    	
    }
    	

}
