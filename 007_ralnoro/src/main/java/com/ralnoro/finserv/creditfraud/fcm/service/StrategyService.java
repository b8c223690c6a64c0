package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Fields declared in this interface (BEAN_NAME, StrategyFilter, strategyNameComparator) are
 * implicitly public and static. They are shared constants, not per-implementation state.
 */
public interface StrategyService
{
	/**
	 * Spring bean name; maps to the class which provides the implementation for
	 * this interface
	 */
	String BEAN_NAME = "strategyService";

	/** Defines types of filters that can be used to filter the strategy list **/
	 public enum StrategyFilter{BU_FILTER, NO_FILTER};
	 
	/**
	 * Comparable object to sort strategies in group by name.
	 */
	static Comparator<Strategy> strategyNameComparator = 
		new Comparator<Strategy>(){
			// Orders by String.compareTo on the names. This is case-sensitive and compares UTF-16
			// code units, so "Zeta" sorts before "alpha" because 'Z' (90) is below 'a' (97). Equal
			// names compare as 0, so sorting leaves duplicates next to each other. The comparator
			// holds no state, so one instance serves every caller.
			public int compare(Strategy s1, Strategy s2){
				 // A null name on either strategy, or a null strategy, throws NullPointerException
				 // here.
				 return s1.getName().compareTo(s2.getName());
				}
			};
			
	/**
     * Returns a list of alert refresh servicing strategies. This returns the
     * strategies setup to service alert refresh requests
     * 
     * @return List of alert refresh servicing strategies
     * @throws ServiceException
     *             for any database errors
	 */
	List<Map<String, Object>> getAlertServicingStrategyList() throws ServiceException; 

	/**
	 * Returns a list of available strategies. This returns all the strategies 
	 * though a user may not have access to all strategies. 
	 * 
	 * @return List of strategies
	 * @throws ServiceException
	 *             for any database errors
	 */
	List<Strategy> getStrategyList() 
	throws ServiceException;
	
    /**
     * Returns a list of available strategies.This is a special method which filters out those strategies based on the business unit criteria
     * 
     * @param sfilter Filters the strategy list using the specified criteria
     * @return List of strategies
     * @throws ServiceException
     *             for any database errors
     */
    List<Strategy> getStrategyList(final StrategyFilter sfilter) 
                    throws ServiceException;
		
    /**
     * Return a list of strategy maps. This method is similar to 'getStrategyList' except
     * that it returns a list of maps.
     *  
     * @return List of strategies
     * @throws ServiceException
     *             for any database errors
     */
    List<Map<String, Object>> getStrategyMaps() 
                    throws ServiceException;
    
    /**
     * Returns a list of block codes.
     * @return List of block codes
     * @throws ServiceException if there is a problem
     */
    List<String> getBlockCodes()
            throws ServiceException;
    
	/**
	 * Returns a strategy specified by id
	 * @param id strategy id
	 * @return Strategy Strategy object
	 * @throws ServiceException for any database errors
	 */
	Strategy getStrategy(Long id) 
	throws ServiceException;
	
	/**
	 * Returns a strategy specified by name
	 * @param name strategy name
	 * @return Strategy 
	 * @throws ServiceException for any database errors
	 */
	Strategy getStrategy(String name) 
	throws ServiceException;
	
	/**
	 * Factory method to obtain new instance of Strategy
	 * @param  name name of the new strategy
	 * @return New instance of Strategy
	 * @throws ServiceException 
	 */
	Strategy createStrategy(Long id,String name) 
		throws ServiceException;
	
	/**
	 * Deletes the specified strategy.
	 * 
	 * @param strategy the Strategy to be deleted
	 * @throws ServiceException
     * @throws OptimisticLockException 
	 */
	void deleteStrategy(Strategy strategy) throws ServiceException, OptimisticLockException;
	
	/**
	 * Saves the strategy properties
	 * 
	 * @param strategy Strategy object to save
	 * @throws ServiceException
     * @throws OptimisticLockException 
	 */
	void saveStrategy(Strategy strategy) throws ServiceException, OptimisticLockException;
	
	/**
	 * Saves the new strategy priorities
	 * @param strategies List of strategies whose priorities need to be updated
	 * @throws ServiceException
     * @throws OptimisticLockException 
	 */
	void saveStrategyPriorities(List<Strategy> strategies) throws ServiceException, OptimisticLockException;

	/**
	 * Returns a list of grid templates
	 * 
	 * @return List of grid templates
	 * @throws ServiceException
	 *             for any database errors
	 */
	List<GridTemplate> getGridTemplates() 
	throws ServiceException;

    /**
     * Returns the lists configured for the specified analyst.
     * 
     * @param analystId analyst id
     * @return List of analyst lists
     * @throws ServiceException for any errors
     */
    List<LookupListImpl> getAnalystLists(Long analystId)
    throws ServiceException;

    /**
     * Returns the key field id for the specified analyst.
     *
     * @param userName The analyst name
     * @return key field id for the analyst
     * @throws ServiceException ServiceException
     */
    Integer getKeyFieldIdForAnalyst(String userName) 
            throws ServiceException;

    /**
     * Returns a list of grid templates specific to an analyst's queue configuration
     *  
     * @param analystLists The analyst's lists
     * @return List The set of grid templates available for the analyst
     * @throws ServiceException ServiceException
     */
    List<Map<String, Object>> getGridTemplatesForAnalyst(List<LookupListImpl> analystLists)
            throws ServiceException;
}
