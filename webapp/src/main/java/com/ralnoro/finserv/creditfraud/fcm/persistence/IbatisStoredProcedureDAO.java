package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.IbatisBaseDAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanMap;
import org.springframework.dao.DataAccessException;

/**
 * Specialized version of {@link IbatisBaseDAO} for executing stored procedures. 
 */
public class IbatisStoredProcedureDAO extends IbatisBaseDAO {

    /**
     * Runs the procedure with the argument wrapped in a map. The result is the statement's return
     * value or else the "resultObject" output parameter. A list output yields its first element,
     * and an empty list yields null. Output parameters are copied back to the argument.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String daoCommandName, Object object, Class<T> returnType) throws DataAccessRuntimeException {
        // wrap the object passed in with a map so we can have a place to store the return value and stored procedure (if it is a DTM always use the same)
        DataTransferMap procMap = createMap(object);
        procMap.put("needToCommit", StoredProcedureCommit.getValue());
        // Object.class is requested because the final value is chosen afterwards; returnType is
        // not used for mapping.
        Object returnValue = super.get(daoCommandName, procMap, Object.class);
        // if the return value is null, check if the return value is returned as an output param...
        if (returnValue == null) {
            returnValue = procMap.get("resultObject");
            // call should just return the first object in resultObjects (assuming only one supported exists)
            if (returnValue instanceof java.util.List) {
	            java.util.List list = (java.util.List)returnValue;
	            if (list.size() > 0) {
	            	// The assert only runs with -ea. Otherwise extra elements are ignored without
	            	// notice.
	            	assert (list.size() == 1);
	            	returnValue = list.get(0);
	            } else {
	            	returnValue = null;
	            }
            }
        }
        // Copy-back happens on every path, including a null result.
        updateParameters(object, procMap);
        return (T)returnValue;
    }

    public Object updateAndRetrieve(String daoCommandName, Object object) throws DataAccessException {
        // wrap the object passed in with a map so we can have a place to store the return value and stored procedure (if it is a DTM always use the same)
        DataTransferMap procMap = createMap(object);
        procMap.put("needToCommit", StoredProcedureCommit.getValue());
        // When errNumber is non-zero the exception skips the copy-back. A DataTransferMap argument
        // is the procedure map itself, though, so it is already changed.
        Object returnValue = super.get(daoCommandName, procMap, Object.class);
        // errNumber is optional; only a non-zero value means nothing was updated
        if (procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0) {
            throw new NoRecordsUpdatedException();
        }
        updateParameters(object, procMap);
        return returnValue;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getAll(String daoCommandName, Object object, Class<T> returnType) throws DataAccessRuntimeException {
        // wrap the object passed in with a map so we can have a place to store the return value and stored procedure (if it is a DTM always use the same)
        DataTransferMap procMap = createMap(object);
        // Unlike the other calls, getAll passes no "needToCommit" entry.
        List<?> returnValue = super.getAll(daoCommandName, procMap, Object.class);
        updateParameters(object, procMap);
        return (List<T>)returnValue;
    }

    public void update(String daoCommandName, Object object) throws DataAccessException {
        // wrap the object passed in with a map so we can have a place to store the return value and stored procedure (if it is a DTM always use the same)
        DataTransferMap procMap = createMap(object);
        procMap.put("needToCommit", StoredProcedureCommit.getValue());
        super.update(daoCommandName, procMap);
        // errNumber is optional; only a non-zero value means nothing was updated
        if (procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0) {
            throw new NoRecordsUpdatedException();
        }
        updateParameters(object, procMap);
    }

    @SuppressWarnings("unchecked")
    private DataTransferMap createMap(Object object) {
        DataTransferMap procMap;
        if (object == null) {
            procMap = new DefaultDataTransferMap();
        } else if (object instanceof DataTransferMap) {
            procMap = (DataTransferMap)object;
        } else if (object instanceof Map) {
            procMap = new DefaultDataTransferMap();
            // copy over the data rather than wrapping the map
            procMap.putAll((Map)object);
        } else if (object instanceof String
                || object instanceof Number
                || object instanceof Boolean
                || object instanceof Collection) {
            // if it is a string, number, boolean or collection pass it in as is and let the parameter element in the xml handle the mapping
            procMap = new DefaultDataTransferMap();
            procMap.put("argument", object);
        } else {
            // if we have a general bean, then translate from bean to map
            procMap = new DefaultDataTransferMap();
            procMap.putAll(new BeanMap(object));
        }
        return procMap;
    }

    @SuppressWarnings("unchecked")
    private void updateParameters(Object object, DataTransferMap procMap) {
        if (object == null || object instanceof String || object instanceof Number || object instanceof Collection) {
            // do nothing
        }
        else if (object instanceof Map) {
            ((Map)object).putAll(procMap);
        }
        else {
            // Reflection failures during copy-back are ignored, so the call still returns
            // normally.
            try {
                BeanUtils.copyProperties(object, procMap);
            } catch (IllegalAccessException e) {
                // do nothing
            } catch (InvocationTargetException e) {
                // do nothing
            }
        }
    }
}
