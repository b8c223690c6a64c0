/*
 * Adapts inherited iBatis calls to stored procedures by wrapping each caller argument in a fresh
 * DefaultDataTransferMap under "param" before delegating to the superclass. Reads fall back to the
 * map's "resultObject" entry when the direct result is null or empty. Committing writes set
 * "needToCommit" and turn a nonzero "errNumber" left in the map into NoRecordsUpdatedException.
 * Each call builds its own map, so calls share no state.
 */
package com.ralnoro.finserv.creditfraud.ivr.persistence;

import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.IbatisBaseDAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;

public class IbatisEnhancedStoredProcedureDAO extends IbatisBaseDAO {

    /**
     * Executes a stored procedure using the Ibatis mapping.
     *
     * @param daoCommandName    the command name corresponding to the data access object of interest
     * @param conditionObject   the navigation request for the stored procedure
     * @return an object model that wraps the resulting data of the stored procedure call.
     */
    public <T> T get(final String daoCommandName, final Object conditionObject, final Class<T> clazz)
        throws DataAccessRuntimeException
    {
        // Unchecked cast of whatever retrieve yields; a type mismatch surfaces only where the
        // caller uses the result, as a ClassCastException.
        return (T) this.retrieve(daoCommandName, conditionObject);
    }

    @Override
    public Object retrieve(final String daoCommandName, final Object conditionObject) throws DataAccessException {
        // Kept in a local because output is read back from this same map after the call.
        final DataTransferMap<String, Object> procMap = createMap(conditionObject);
        Object o = super.retrieve(daoCommandName, procMap);
        if (o == null) {
            // A null direct result sends the lookup to the map; a non-list "resultObject" is
            // returned as it is, and a missing one gives null.
            o = procMap.get("resultObject");
            if (o instanceof List) {
                final List list = (List) o;
                if (list.size() > 0) {
                    // One row is expected; the assert runs only with assertions enabled, otherwise
                    // the first of several rows is returned and the rest dropped, while an empty
                    // list gives null.
                    assert (list.size() == 1);
                    o = list.get(0);
                } else {
                    o = null;
                }
            }
        }
        return o;
    }

    /**
     * Executes a stored procedure using the Ibatis mapping, committing the changes.
     *
     * @param daoCommandName    the command name corresponding to the data access object of interest
     * @param conditionObject   the navigation request for the stored procedure
     * @return an object model that wraps the resulting data of the stored procedure call.
     */
    public Object updateAndRetrieve(final String daoCommandName, final Object conditionObject) throws DataAccessException {
        final DataTransferMap<String, Object> procMap = createMap(conditionObject);
        // Flag passed to the mapped procedure to commit its changes; update sets the same flag.
        procMap.put("needToCommit", "Y");
        final Object o = super.retrieve(daoCommandName, procMap);
        // The null check comes first so that a procedure leaving no error number counts as
        // success; an errNumber of 0 also passes, and any other value throws even though the call
        // itself returned.
        if (procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0) {
            throw new NoRecordsUpdatedException();
        }
        return o;
    }

    public <T> List<T> getAll(final String daoCommandName, final Object conditionObject,
                              final Class<T> clazz)
            throws DataAccessRuntimeException {

        return retrieveList(daoCommandName, conditionObject);
    }

    @Override
    public List retrieveList(final String daoCommandName, final Object conditionObject)
            throws DataAccessException {

        final DataTransferMap<String, Object> procMap = createMap(conditionObject);
        List l = super.retrieveList(daoCommandName, procMap);
        // Only a null or empty direct list makes it consult "resultObject"; if that is not a List,
        // the original null or empty list is returned unchanged.
        if (l == null || l.isEmpty()) {
            final Object o = procMap.get("resultObject");
            if (o instanceof List) {
                l = (List) o;
            }
        }
        return l;
    }

    @Override
    public void update(final String daoCommandName, final Object conditionObject)  throws DataAccessException {
        final DataTransferMap<String, Object> procMap = createMap(conditionObject);
        procMap.put("needToCommit", "Y");
        super.update(daoCommandName, procMap);
        if (procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0) {
            throw new NoRecordsUpdatedException();
        }
    }

   private DataTransferMap<String, Object> createMap(final Object conditionObject) {
        final DataTransferMap<String, Object> procMap = new DefaultDataTransferMap();
        // Every delegate passes this map rather than the raw argument, so the iBatis mappings must
        // refer to the argument through "param".
        procMap.put("param", conditionObject);
        return procMap;
    }

    @Override
    public void delete(final String daoCommandName, final Object conditionObject) throws DataAccessRuntimeException {
        super.delete(daoCommandName, createMap(conditionObject));
    }

    @Override
    public int create(final String daoCommandName, final Object inputObject) throws DataAccessRuntimeException {
        return super.create(daoCommandName, createMap(inputObject));
    }

    @Override
    public int deleteMultiple(final String daoCommandName, final Object conditionObject) throws DataAccessRuntimeException {
        return super.deleteMultiple(daoCommandName, createMap(conditionObject));
    }

    @Override
    public int updateMultiple(final String daoCommandName, final List inputObjects) throws DataAccessRuntimeException {
        // Each element gets its own map, in list order, so the superclass receives one "param" map
        // per input; a null list throws NullPointerException here.
        final List<DataTransferMap<String, Object>> parameterMaps = new ArrayList<DataTransferMap<String, Object>>(inputObjects.size());
        for (final Object o : inputObjects) {
            parameterMaps.add(createMap(o));
        }
        return super.updateMultiple(daoCommandName, parameterMaps);
     }

    @Override
    public int updateMultiple(final String daoCommandName, final Object inputObject) throws DataAccessRuntimeException {
        return super.updateMultiple(daoCommandName, createMap(inputObject));
    }
}
