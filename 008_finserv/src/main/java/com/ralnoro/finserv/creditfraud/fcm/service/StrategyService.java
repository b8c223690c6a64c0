package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.fcm.domain.GridTemplate;
import com.ralnoro.finserv.creditfraud.fcm.domain.Strategy;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Strategy Service Interface
 */
public interface StrategyService {

    public static final String BEAN_NAME = "strategyService";

    public enum StrategyFilter {
        BU_FILTER, NO_FILTER;
    }

    Comparator<Strategy> strategyNameComparator = new Comparator<Strategy>() {

        @Override
        public int compare(Strategy o1, Strategy o2) {
            return o1.getName().compareTo(o2.getName());
        }
    };

    /**
     * Returns a list of strategies this session has access to. Returned list includes non-active and Alert Servicing
     * strategies.
     * 
     * @return a list of Strategy objects
     */
    List<Strategy> getStrategyList() throws ServiceException;

    /**
     * Returns a list of strategies this session has access to. Returned list includes non-active and Alert Servicing
     * strategies.
     * 
     * @return a list of Strategy objects
     */
    List<Strategy> getStrategyList(StrategyFilter filter) throws ServiceException;

    /**
     * Returns a list of strategy maps (i.e. strategyID, name) this session has access to. Returned list includes non-active
     * and Alert Servicing strategies.
     * 
     * @return a list of of maps, each map containing strategyID and name.
     */
    List<Map<String, Object>> getStrategyMaps() throws ServiceException;

    /**
     * Returns a list of strategies this session has access to. It does not include inactive or Alert Servicing
     * strategies.
     * 
     * 
     * @return a list of maps, each map containing strategyID and name.
     */
    List<Map<String, Object>> getAlertServicingStrategyList() throws ServiceException;

    /**
     * Returns a list of block codes to use for block code override.
     * 
     * @return A list of Strings.
     */
    List<String> getBlockCodes() throws ServiceException;

    /**
     * Returns a strategy object reference of the strategy with the given id
     * 
     * @return a Strategy object
     */
    Strategy getStrategy(Long id) throws ServiceException;

    /**
     * Returns a strategy object reference of the strategy with the given name
     * 
     * @return a Strategy object
     */
    Strategy getStrategy(String name) throws ServiceException;

    /**
     * Creates and returns a strategy object reference with the given strategy ID and a placeholder name (that should be
     * replaced)
     * 
     * @return a Strategy object
     */
    Strategy createStrategy(Long strategyId, String name) throws ServiceException;

    void deleteStrategy(Strategy strategy) throws ServiceException, OptimisticLockException;

    void saveStrategy(Strategy strategy) throws ServiceException, OptimisticLockException;

    void saveStrategyPriorities(List<Strategy> strategies) throws ServiceException, OptimisticLockException;

    List<GridTemplate> getGridTemplates() throws ServiceException;

}
