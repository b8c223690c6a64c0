package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.common.util.BeanUtils;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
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
 * Special implementation of DAO which merges passed parameters object with the map returned from stored procedure,
 * and returns only the 'result object'.
 */
public class IbatisStoredProcedureDAO extends IbatisBaseDAO {


    /**
     * returnType is ignored; the result is cast unchecked.
     */
    public <T> T get(String daoCommandName, Object parameterObject,
                     Class<T> returnType) throws DataAccessRuntimeException {
        return (T) retrieve(daoCommandName, parameterObject);
    }

    /**
     * @param daoCommandName
     * @param parameterObject
     * @return object returned by Stored Procedure
     * @throws DataAccessException
     */
    @Override
    public Object retrieve(String daoCommandName, Object parameterObject)
            throws DataAccessException {
        // A DataTransferMap argument is used as is, so procedure outputs are written straight into
        // the caller's map.
        DataTransferMap procMap = createMap(parameterObject);
        // Every data-changing call passes the commit flag; retrieveList does not.
        procMap.put("needToCommit", StoredProcedureCommit.getValue());

        Object o = super.retrieve(daoCommandName, procMap);

        // When the statement returns nothing, the result is taken from the "resultObject" output.
        // For a list, an empty one gives null, and otherwise the first element is returned. The
        // size-1 check runs only with assertions enabled.
        if (o == null) {
            o = procMap.get("resultObject");
            if (o instanceof List) {
                List l = (List) o;
                if (l.size() > 0) {
                    assert (l.size() == 1);
                    o = l.get(0);
                }
                else {
                    o = null;
                }
            }
        }

        // Outputs are copied back into the caller's parameter object, after the result is
        // extracted.
        updateParameters(parameterObject, procMap);
        return o;
    }

    public Object updateAndRetrieve(String daoCommandName, Object parameterObject) throws DataAccessException {
        DataTransferMap procMap = createMap(parameterObject);
        procMap.put("needToCommit", StoredProcedureCommit.getValue());
        Object o = super.retrieve(daoCommandName, procMap);
        // A non-null, non-zero errNumber fails the call. In that case the parameters are not
        // updated from the outputs.
        if (procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0) {
            throw new NoRecordsUpdatedException();
        }
        updateParameters(parameterObject, procMap);
        return o;
    }

    public <T> List<T> getAll(String daoCommandName, Object parameterObject, Class<T> returnType) throws DataAccessRuntimeException {
        return retrieveList(daoCommandName, parameterObject);
    }

    /**
     * @param daoCommandName
     * @param parameterObject
     * @return list of objects returned by Stored Procedure
     * @throws DataAccessException
     */
    @Override
    public List retrieveList(String daoCommandName, Object parameterObject)
            throws DataAccessException {
        DataTransferMap procMap = createMap(parameterObject);
        List l = super.retrieveList(daoCommandName, procMap);
        updateParameters(parameterObject, procMap);
        return l;
    }

    /**
     * @param daoCommandName
     * @param parameterObject
     * @throws DataAccessException
     */
    @Override
    public void update(String daoCommandName, Object parameterObject)
            throws DataAccessException {
        DataTransferMap procMap = createMap(parameterObject);
        procMap.put("needToCommit", StoredProcedureCommit.getValue());
        super.update(daoCommandName, procMap);

        if (procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0) {
            throw new NoRecordsUpdatedException();
        }
        updateParameters(parameterObject, procMap);
    }


    /**
     * Wraps the passed parameter object in a DataTransferMap.
     * @param parameterObject object which will be wrapped as DataTransferMap
     * @return DataTransferMap representation for underlying Stored Procedure
     */
    private DataTransferMap createMap(Object parameterObject) {
        // null gives an empty map. A Map is copied. Strings, numbers, booleans and collections go
        // under the single key "argument". Any other bean is copied property by property through
        // BeanMap.
        DataTransferMap procMap;
        if (parameterObject == null) {
            procMap = new DefaultDataTransferMap();
        } else if (parameterObject instanceof DataTransferMap) {
            procMap = (DataTransferMap) parameterObject;
        } else if (parameterObject instanceof Map) {
            procMap = new DefaultDataTransferMap();
            procMap.putAll((Map) parameterObject);
        } else if (parameterObject instanceof String ||
                parameterObject instanceof Number ||
                parameterObject instanceof Boolean ||
                parameterObject instanceof Collection) {
            procMap = new DefaultDataTransferMap();
            procMap.put("argument", parameterObject);
        } else {
            procMap = new DefaultDataTransferMap();
            procMap.putAll(new BeanMap(parameterObject));
        }
        return procMap;
    }

    /**
     * Updates the passed parameter object with its representation returned by SP.
     * @param parameterObject parameters passed to StoredProcedure
     * @param map the resulting data returned by SP.
     */
    private void updateParameters(Object parameterObject, DataTransferMap map) {
        // These values are immutable or carry no named properties, so outputs are not written back
        // to them.
        if (parameterObject == null ||
                parameterObject instanceof String ||
                parameterObject instanceof Number ||
                parameterObject instanceof Collection) {
            // Nothing to update.
        } else if (parameterObject instanceof Map) {
            ((Map) parameterObject).putAll(map);
        } else {
            try {
                // Bean properties are overwritten from the map. Reflection failures are ignored,
                // so those properties keep their old values.
                BeanUtils.copyProperties(parameterObject, map);
            } catch (IllegalAccessException e) {
                 // ignore
            } catch (InvocationTargetException e) {
                // ignore
            }
        }
    }

}
