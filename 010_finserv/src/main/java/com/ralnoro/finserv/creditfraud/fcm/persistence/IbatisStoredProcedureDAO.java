package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.IbatisBaseDAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.fcm.domain.Alert;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.springframework.dao.DataAccessException;

/**
 * This DAO is used for all stored procedure calls for the FCM project
 *
 */
public class IbatisStoredProcedureDAO extends IbatisBaseDAO {

    /**
     * This method handles all of the housekeeping for calling a retrieve stored procedure;
     *
     * @param daoCommandName the stored procedure name
     * @param parameterObject the parameters for the stored procedure call
     * @return the resulting Object.
     * @throws DataAccessException if a data access error occurs
     */
    @Override
    public Object retrieve(String daoCommandName, Object parameterObject) throws DataAccessException {
        // For a DataTransferMap argument this is the caller's own map, so procedure outputs land
        // in it directly. Any other argument gets a new map.
        DataTransferMap procMap = createMap(parameterObject);
        procMap.put("needToCommit", StoredProcedureCommit.getValue());
        Object result = super.retrieve(daoCommandName, procMap);
        // When the statement itself yields null, the answer is taken from the resultObject output
        // entry.
        if (result == null) {
        	result = procMap.get("resultObject");
        	if (result instanceof List) {
        		List list = (List) result;
        		// A non-empty list gives its first element, which must be an Alert or the cast
        		// throws; an empty list gives null. The size assertion runs only when assertions
        		// are enabled.
        		if (list.size() > 0) {
        			assert list.size() == 1;
        			result = (Alert) list.get(0);
        		} else {
        			result = null;
        		}
        	}
        }
        // Outputs are copied back to the caller's object only after the result has been resolved.
        updateParameters(parameterObject, procMap);
        return result;
    }

    /**
     * This method handles all of the housekeeping for calling an updateAndRetrieve stored
     * procedures.  
     * @param daoCommandName the stored procedure name
     * @param parameterObject the parameters for the stored procedure call 
     * @return the resulting Object. 
     * @throws DataAccessException if a data access error occurs
     */
    public Object updateAndRetrieve(String daoCommandName, Object parameterObject) throws DataAccessException {
        DataTransferMap procMap = createMap(parameterObject);
        procMap.put("needToCommit", StoredProcedureCommit.getValue());
        Object result = super.retrieve(daoCommandName, procMap);
        // A missing errNumber counts as success. Any non-zero value throws before outputs are
        // copied back, and the statement result is then discarded.
        if (procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0) {
            throw new NoRecordsUpdatedException();
        }
        updateParameters(parameterObject, procMap);
        return result;
    }

    /**
     * This method handles all of the housekeeping for calling retrieveList stored procedure.
     *
     * @param daoCommandName the stored procedure name
     * @param parameterObject the parameters for the stored procedure call
     * @return the resulting list
     */
    @Override
    public List retrieveList(String daoCommandName, Object parameterObject) throws DataAccessException {
        DataTransferMap procMap = createMap(parameterObject);
        // Unlike the other calls, no needToCommit entry is added for list retrieval.
        List records = super.retrieveList(daoCommandName, procMap);
        updateParameters(parameterObject, procMap);
        return records;
    }

    /**
     * This method handles all of the housekeeping for calling an update stored procedure.  If the
     * procedure reports a non-zero error number, it throws a NoRecordsUpdatedException
     * @param daoCommandName the stored procedure name
     * @param parameterObject the parameters for the stored procedure call 
     * @throws DataAccessException if a data access error occurs
     */
    @Override
    public void update(String daoCommandName, Object parameterObject) throws DataAccessException {
        DataTransferMap procMap = createMap(parameterObject);
        procMap.put("needToCommit", StoredProcedureCommit.getValue());
        super.update(daoCommandName, procMap);
        // Same errNumber rule as updateAndRetrieve: non-zero throws and skips copying outputs
        // back.
        if (procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0) {
            throw new NoRecordsUpdatedException();
        }
        updateParameters(parameterObject, procMap);
    }

    /**
     * This method put the values from the parameterObject parameter into a DataTransferModel
     * @param parameterObject the parameterObject passed into the method
     * @return the DataTransferMap
     */
    private DataTransferMap createMap(Object parameterObject) {
        DataTransferMap procMap;
        // Null gets an empty map and a Map is copied. String, Number, Boolean and Collection
        // values are stored under the key "argument", and any other object is read as a bean
        // through its properties.
        if (parameterObject == null) {
            procMap = new DefaultDataTransferMap();
        } else if (parameterObject instanceof DataTransferMap) {
            procMap = (DataTransferMap) parameterObject;
        } else if (parameterObject instanceof Map) {
            procMap = new DefaultDataTransferMap();
            procMap.putAll((Map) parameterObject);
        } else if (parameterObject instanceof String || parameterObject instanceof Number
                || parameterObject instanceof Boolean || parameterObject instanceof Collection) {
            procMap = new DefaultDataTransferMap();
            procMap.put("argument", parameterObject);
        } else {
            procMap = new DefaultDataTransferMap();
            procMap.putAll(new BeanMap(parameterObject));
        }
        return procMap;
    }

    /**
	 * This method retrieves the output values from a DataTransferMap and
	 * places them in the parameterObject
	 * 
	 * @param parameterObject
	 *            the parameterObject passed into the method
	 * @param map
	 *            the DataTransferMap that contains the results
	 */
    private void updateParameters(Object parameterObject, DataTransferMap map) {
        // Strings, Numbers and Collections cannot receive outputs and are left alone. A Map
        // receives every entry of the procedure map, and a bean gets its matching properties set.
        if ((parameterObject != null) &&
        	!(parameterObject instanceof String) &&
            !(parameterObject instanceof Number) &&
            !(parameterObject instanceof Collection)) {
            if (parameterObject instanceof Map) {
                ((Map) parameterObject).putAll(map);
            } else {
                // Access and setter failures are ignored, and the call still returns normally.
                try {
                    BeanUtils.copyProperties(parameterObject, map);
                } catch (IllegalAccessException e) {
                    // do nothing.
                } catch (InvocationTargetException e) {
                    // do nothing.
                }
            }
        }
    }
}
