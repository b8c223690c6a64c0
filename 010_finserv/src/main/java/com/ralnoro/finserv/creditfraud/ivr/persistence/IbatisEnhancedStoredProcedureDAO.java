package com.ralnoro.finserv.creditfraud.ivr.persistence;

import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.DataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.DefaultDataTransferMap;
import com.ralnoro.finserv.creditfraud.common.persistence.IbatisBaseDAO;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Base class for ibatis dao objects inherits.
 * Converts parameter objects to maps and supports returning a result object for 
 * stored procedures returning a result set.
 */
public class IbatisEnhancedStoredProcedureDAO extends IbatisBaseDAO {
	
    /**
     * Expects an sql map statement of daoCommandName that returns a single row.  If nothing is returned
     * the value for the key "resultObject" is used; if it is a List its single element is returned.
     * The parameterObject is put into a DataTransferMap with the key "param".  Also used for
     * more complex logic involving multiple stored procedures and result sests.
     * @param daoCommandName the identifier for the sql query
     * @param parameterObject the parameter object. It is put into a DataTransferMap with the key "param".
     * @return the populated domain object (not required to be a DataTransferObject) or null if no result exists.
     * @throws DataAccessException if more than one result exists or if one or more parameters fail validation 
     */
    @Override
    public Object retrieve(String daoCommandName, Object parameterObject) throws DataAccessException {
        // Stays null when neither the statement nor "resultObject" yields a value.
        Object result = null;
        DataTransferMap<String, Object> procMap = createMap(parameterObject);
        // The map is read again after the call, so a procedure can hand back its result set under
        // "resultObject" instead of as the row result.
        Object o = super.retrieve(daoCommandName, procMap);    
        if (o == null ) {
        	 // Fallback used only when the statement itself returned nothing.
        	 o = procMap.get("resultObject");
            if (o instanceof List) {
            	List l = (List) o;
            	// An empty list gives null. With assertions disabled, a list of several rows
            	// silently yields its first element.
            	if (l.size() > 0) {
            		assert(l.size() == 1);
            		result = l.get(0);
            	}
            } else {
            	// A non-list value is returned unchanged, including null when the key is absent.
            	result = o;
            }        
        } else {
        	result = o;
        }
        return result;	
    }
    
    /**
     * Calls retrieve() method with single return object.  Then checks the errNumber
     * to verify that the update was successful.
     * @return the updated record or null if not found
     */
    public Object updateAndRetrieve(String daoCommandName, Object parameterObject) throws DataAccessException {        
        DataTransferMap<String, Object> procMap = createMap(parameterObject);
        // Set before the call so the statement sees the commit flag in its parameter map.
        procMap.put("needToCommit", "Y");
    	Object result = super.retrieve(daoCommandName, procMap);
        // A missing errNumber counts as success. Any non-zero value discards the result and raises
        // NoRecordsUpdatedException. The null check keeps getIntValue from reading an absent key.
        if ((procMap.get("errNumber") != null) && (procMap.getIntValue("errNumber") != 0)) {
            throw new NoRecordsUpdatedException();
        }
        return result;
    }
    
    /**
     * Expects an sql map statement of daoCommandName that returns a collection of rows.  If the value "resultObject" exists
     * for the result map and nothing is returned for daoCommandName then the value for "resultObject" is 
     * returned.  The parameterObject is put into a DataTransferMap with the key "param".
     * @param daoCommandName the identifier for the sql query
     * @param parameterObject the parameter object. It is put into a DataTransferMap with the key "param".
     * @return a List of domain objects or an empty list.
     * @throws DataAccessException if more than one result exists or if one or more parameters fail validation 
     */
    @Override
    public List retrieveList(String daoCommandName, Object parameterObject) throws DataAccessException {
        DataTransferMap<String, Object> procMap = createMap(parameterObject);
        List l = super.retrieveList(daoCommandName, procMap);
        // Both null and empty trigger the fallback. If "resultObject" is not a List, the original
        // value is returned, which may still be null.
        if ((l == null) || (l.isEmpty())) {
        	Object o = procMap.get("resultObject");
            if (o instanceof List) {
            	l = (List)o;
            }        	
        }
        return l;
    }
    
    /**
     * Calls the update stored procedure daoCommandName.  The parameterObject is put into a
     * DataTransferMap with the key "param".
     * @param daoCommandName the identifier for the sql query
     * @param parameterObject the parameter object. It is put into a DataTransferMap with the key "param".
     * @throws DataAccessException if more than one result exists or if one or more parameters fail validation 
     */
    @Override
    public void update(String daoCommandName, Object parameterObject) throws DataAccessException {
        DataTransferMap<String, Object> procMap = createMap(parameterObject);
        // Same commit flag and errNumber rule as updateAndRetrieve. Unlike there, no result is
        // returned.
        procMap.put("needToCommit", "Y");
        super.update(daoCommandName, procMap);
        if ((procMap.get("errNumber") != null) && (procMap.getIntValue("errNumber") != 0)) {
            throw new NoRecordsUpdatedException();
        }            
    }
    
    /**
     * Creates a new DataTransferMap holding the parameterObject under the key "param".
     * @param parameterObject the parameter object to wrap.
     */
	@SuppressWarnings("unchecked")
	private DataTransferMap<String, Object> createMap(Object parameterObject) {
        DataTransferMap<String, Object> procMap;
            // A fresh map per call, so output keys such as "resultObject" or "errNumber" from one
            // call never carry into the next.
            procMap = (DataTransferMap<String, Object>) new DefaultDataTransferMap();
            procMap.put("param", parameterObject);
        return procMap;
	}
	
	/**
	 * Creates a java.util.Map and calls super.delete().
	 * @param daoCommandName the identifier for the sql statement to execute
	 * @param parameterObject the parameter object. It is put into a DataTransferMap with the key "param".
	 */
    @Override	
	public void delete(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        // No commit flag and no errNumber check, unlike update.
        super.delete(daoCommandName, createMap(parameterObject));
	}
	
    /**
     * Creates a java.util.Map and calls super.create().
     * @param daoCommandName the identifier for the sql statement to execute
     * @param parameterObject the domain object to be persisted
     */
    @Override	
	public int create(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
    	// Wraps the object like the other operations, so the statement must read its fields
    	// through "param".
    	return super.create(daoCommandName, createMap(parameterObject));
	}
    
    /**
     * Creates a java.util.Map and calls super.deleteMultiple().
     * @param daoCommandName the identifier for the sql statement to execute
     * @param parameterObject the parameter object. It is put into a DataTransferMap with the key "param".
     * @return the number of deleted records or 0 if none get deleted 
     */
	@Override	
	public int deleteMultiple(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {	
		return super.deleteMultiple(daoCommandName, createMap(parameterObject));
	}
    
	/**
	 * Creates a java.util.Map for each element in parameterObjects and calls super.updateMultiple().
	 * @return the number of records updated or 0 if none get updated
	 * @param parameterObjects a List of domain objects to be persisted 
     * @param daoCommandName the identifier for the sql statement to execute
	 */
	@Override	
	public int updateMultiple(String daoCommandName, List parameterObjects) throws DataAccessRuntimeException {	
		// One map per element, in list order. A null list fails here, and an empty list passes an
		// empty list on.
		List<DataTransferMap<String,Object>> parameterMaps = new ArrayList<DataTransferMap<String,Object>>(parameterObjects.size());
		for (Object o : parameterObjects) {
			parameterMaps.add(createMap(o));
		}
		return super.updateMultiple(daoCommandName, parameterMaps);
	}
    
	/**
	 * Creates a java.util.Map and calls super.updateMultiple().
	 * @return the number of records updated or 0 if none get updated
	 * @param daoCommandName the identifier for the sql statement to execute
	 * @param parameterObject the parameter object. It is put into a DataTransferMap with the key "param".
	 */
	@Override	
	public int updateMultiple(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {	
		// Overloads are picked by the declared type. A List held in an Object variable lands here
		// and is wrapped whole as a single "param".
		return super.updateMultiple(daoCommandName, createMap(parameterObject));
	}

}
