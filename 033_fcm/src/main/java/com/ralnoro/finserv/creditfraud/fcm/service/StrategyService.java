package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Service that manages strategies
 */
public interface StrategyService {
    public static final String BEAN_NAME = "strategyService";

    public enum StrategyFilter {
        // filter by business unit
        BU_FILTER,
        // do not filter the result
        NO_FILTER
    };

    /**
     * Retrieve the list of alert servicing strategies as collection of maps. These are strategies that act on alerts.
     * @return List<Map<String, Object>> of the alert servicing strategies
     */
    public List<Map<String, Object>> getAlertServicingStrategyList() throws ServiceException;

    /**
     * Get a list of all strategies in the database.
     * @return List<Strategy> of all strategies in the database.
     * @throws ServiceException
     */
    public List<Strategy> getStrategyList() throws ServiceException;

    /**
     * Get a list of all strategies in the database. based on StrategyFilter
     * @return List<Strategy> of all strategies in the database.
     * @throws ServiceException
     */
    public List<Strategy> getStrategyList(StrategyFilter strategyFilter) throws ServiceException;

    /**
     * Get a list of all maps for 'strategies' from the database.
     * @return List<Map<String, Object>> of all strategies in the database.
     * @throws ServiceException
     */
    public List<Map<String, Object>> getStrategyMaps() throws ServiceException;

    /**
     * Get a list of all block codes from the database.
     * @return List<String> of all block codes in the database.
     * @throws ServiceException
     */
    public List<String> getBlockCodes() throws ServiceException;

    /**
     * Get a specific 'strategy' from the database, based on id
     * @param strategyId the strategy id
     * @return Strategy to return
     */
    public Strategy getStrategy(Long strategyId) throws ServiceException;

    /**
     * Get a specific 'strategy' from the database, based on name
     * @param name the strategy name
     * @return Strategy to return
     */
    public Strategy getStrategy(String name) throws ServiceException;

    /**
     * Create a new strategy for the id passed in
     * @param strategyId the id for the new strategy
     * @return Strategy the strategy created.
     * @throws ServiceException for service related errors.
     */
    public Strategy createStrategy(Long strategyId) throws ServiceException;

    /**
     * Delete 'strategy' from the database
     * @param strategy the Strategy to remove
     * @throws ServiceException
     * @throws OptimisticLockException
     */
    public void deleteStrategy(Strategy strategy) throws ServiceException, OptimisticLockException;

    /**
     * Update 'strategy'.
     * @param strategy the Strategy to save
     */
    public void saveStrategy(Strategy strategy) throws ServiceException, OptimisticLockException;

    /**
     * Change the order of the strategy when the priority is changed.  An exception is thrown if there was an
     * optimistic lock exception on any of the updates
     * @param strategies List<Strategy> of the strategies to reprioritize
     */
    public void saveStrategyPriorities(List<Strategy> strategies) throws ServiceException, OptimisticLockException;

    /**
     * Returns a List<GridTemplate> of the GridTemplates.
     * @return List<GridTemplate> gridTemplates
     */
    public List<GridTemplate> getGridTemplates() throws ServiceException;

    public static final Comparator<Strategy> strategyNameComparator = new Comparator<Strategy>() {
        @Override
        public int compare(Strategy s1, Strategy s2) {
            return(s1.getName().compareTo(s2.getName()));
        }
    };
}
