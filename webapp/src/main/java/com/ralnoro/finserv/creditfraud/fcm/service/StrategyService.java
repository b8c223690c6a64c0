package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public interface StrategyService
{
  /**
   * Name under which the service bean is registered and looked up; callers that use this constant
   * follow any change.
   */
  final static public String BEAN_NAME = "strategyService";

  /**
   * Selects the variant of getStrategyList(StrategyFilter) that is run.
   */
  enum StrategyFilter {
    BU_FILTER,
    NO_FILTER
  }

  /**
   * A comparator to sort strategies by name
   */
  public static final Comparator<Strategy> strategyNameComparator = new Comparator<Strategy>() {
  	@Override
  	public int compare(Strategy s1, Strategy s2) {
    	// String.compareTo orders by case, so uppercase names sort before lowercase ones. A
    	// strategy with a null name throws NullPointerException.
    	return s1.getName().compareTo(s2.getName());  	  
    }
  };
  
  /**
   * Returns a list of strategies for use in alert servicing
   * 
   * @throws ServiceException
   */
  List <Map<String, Object>> getAlertServicingStrategyList() throws ServiceException;
  
  /**
   * Returns a count of the number of entries in the alert servicing priority table
   * 
   * @return Long - The number of alert servicing priority table entries
   * 
   * @exception ServiceException
   */
  Long getAlertServicingPriorityCount() throws ServiceException;

  /**
   * Fetches all Strategy(s) available in the system
   * 
   * @return List of Strategy(s)
   * 
   * @exception ServiceException
   */
  List<Strategy> getStrategyList() throws ServiceException;

  /**
   * Fetches all Strategy(s) available in the system
   *
   * @param fv filter for the strategies returned
   * 
   * @return List of Strategy(s)
   * 
   * @exception ServiceException
   */
  List<Strategy> getStrategyList(StrategyFilter fv) throws ServiceException;
  
  /**
   * Fetches all Strategy rows available in the system
   * 
   * @return List of Strategy maps
   * 
   * @exception ServiceException
   */
  List<Map<String,Object>> getStrategyMaps() throws ServiceException;
    
  List<String> getBlockCodes() throws ServiceException;
  
  /**
   * Fetches a Strategy object as specified by the strategy id passed
   * 
   * @param strategyId id of the Strategy which needs to be fetched
   * 
   * @return the Strategy object
   * 
   * @exception ServiceException
   */
  Strategy getStrategy(Long strategyId) throws ServiceException;

  /**
   * Fetches a Strategy object as specified by the strategy name passed
   * 
   * @param strategyName name of the Strategy which needs to be fetched
   * 
   * @return the Strategy object
   * 
   * @exception ServiceException
   */
  Strategy getStrategy(String strategyName) throws ServiceException;

  /**
   * Creates a new Strategy
   *
   * @param createdById id of the user who creates the Strategy
   * @param strategyname name of the strategy to be created
   * 
   * @return the created Strategy object
   * 
   * @exception ServiceException
   */
  Strategy createStrategy(Long createdById, String strategyname) throws ServiceException;

	/**
   * Deletes the given Strategy from the system
   * 
   * @param strategy strategy which needs to be deleted
   * 
   * @exception ServiceException
   */
  void deleteStrategy(Strategy strategy) throws ServiceException, OptimisticLockException;

  /**
   * Saves the given Strategy to the system
   * 
   * @param strategy strategy to be saved
   * 
   * @exception ServiceException
   */
  void saveStrategy(Strategy strategy) throws ServiceException, OptimisticLockException;
  
  /**
   * Persists the whole list in one call and can fail with OptimisticLockException, the same as
   * saveStrategy.
   */
  void saveStrategyPriorities(List<Strategy> strategy) throws ServiceException, OptimisticLockException;

  /**
   * Retrieves all the grid templates configured for strategy screen
   * 
   * @return List of grid templates
   * 
   * @exception ServiceException
   */
  List<GridTemplate> getGridTemplates() throws ServiceException;

  /**
   * Lookup lists available to the user with the given id.
   */
  List<LookupListImpl> getAnalystLists(Long userId) throws ServiceException;

  Integer getKeyFieldIdForAnalyst(String analystListName) throws ServiceException;

  /**
   * Takes lookup lists of the same type that getAnalystLists returns.
   */
  List<Map<String, Object>> getGridTemplatesForAnalyst(List<LookupListImpl> userLists) throws ServiceException;

}
