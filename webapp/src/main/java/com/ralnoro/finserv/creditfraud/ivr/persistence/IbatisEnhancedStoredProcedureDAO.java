/*
 * Wraps every call's parameter object in a fresh map under the key "param" and hands that map to
 * the base DAO, so stored procedures read their input from it and write output parameters back
 * into it. After the call, get and getAll fall back to the "resultObject" output when the base
 * call returned nothing. update and updateAndRetrieve set "needToCommit" to "Y" before the call.
 * Afterwards they throw NoRecordsUpdatedException when "errNumber" comes back non-zero. The
 * per-call map is the only state linking the delegated call to these checks.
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

  @SuppressWarnings("unchecked")
  @Override
  public <T> T get(String daoCommandName, Object parameterObject, Class<T> returnType) throws DataAccessRuntimeException {
    // The statement sees a map rather than the raw object, so its parameter mapping must refer to
    // the input through "param".
    DataTransferMap<String,Object> procMap = createMap (parameterObject);
    Object result = super.get(daoCommandName,procMap,Object.class);
    // A null from the base call means the procedure returned its data through the output
    // parameter. For example, a one-element list in "resultObject" yields that element, and an
    // empty list yields null.
    if (result==null) {
      result = procMap.get("resultObject");
      // if the result is a list, return just the first object
      if (result instanceof List) {
        List list = (List)result;
        if (list.size()>0) {
          // This is checked only when assertions are enabled; otherwise a list of three rows
          // silently yields the first.
          assert list.size()==1;
          result = list.get(0);
        }
        else {
          result=null;
        }
      }
    }
    return (T) result;
  }


  public Object updateAndRetrieve (String daoCommandName,Object parameterObject) throws DataAccessException{
    DataTransferMap<String,Object> procMap = createMap (parameterObject);
    procMap.put("needToCommit", "Y");
  	Object result = super.get(daoCommandName,procMap,Object.class);
  	// The null test comes first, so getIntValue runs only when the procedure set "errNumber". A
  	// value of 0 returns the base result, and a value such as 1 throws.
  	if ((procMap.get("errNumber") != null) && (procMap.getIntValue("errNumber")) != 0) {
  		throw new NoRecordsUpdatedException();
  	}
  	return result;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> List<T> getAll(String daoCommandName, Object parameterObject, Class<T> returnType) throws DataAccessRuntimeException {
    DataTransferMap<String,Object> procMap = createMap (parameterObject);
    // If the base call yields null or an empty list and "resultObject" is not a List, that null or
    // empty list is returned unchanged. The fallback list's elements are not checked against
    // returnType.
    List<T> list = super.getAll(daoCommandName,procMap,returnType);
    if (list==null || list.isEmpty()) {
      Object result = procMap.get("resultObject");
      // fall back to the list returned through the result parameter
      if (result instanceof List) {
        list = (List)result;
      }
    }
    return list;
  }

  @Override
  public void update (String daoCommandName,Object parameterObject) throws DataAccessException{
    DataTransferMap<String,Object> procMap = createMap (parameterObject);
    procMap.put("needToCommit", "Y");
    super.update(daoCommandName,procMap);
    if ((procMap.get("errNumber") != null) && (procMap.getIntValue("errNumber")) != 0) {
      throw new NoRecordsUpdatedException();
    }
  }


  /**
   * helper method to put a parameter object into a map
   */
  private DataTransferMap<String,Object> createMap (Object parameterObject) {
    // A new map per call keeps output values written by one procedure call out of the next call.
    DataTransferMap<String,Object> procMap = new DefaultDataTransferMap();
    procMap.put("param",parameterObject);
    return procMap;
  }
  
  @Override
  public void delete(String daoCommandName, Object parameterObject)
    throws DataAccessRuntimeException {
    super.delete(daoCommandName, createMap(parameterObject));
  }
  
  @Override
  public int create(String daoCommandName, Object parameterObject)
    throws DataAccessRuntimeException {
    return super.create(daoCommandName, createMap(parameterObject));
  }
  
  @Override
  public int deleteMultiple(String daoCommandName, Object parameterObject)
    throws DataAccessRuntimeException {
    return super.deleteMultiple(daoCommandName, createMap(parameterObject));
  }

  @Override
  public int updateMultiple(String commandName, List<?> parameterObjects)
    throws DataAccessRuntimeException {
    // Each element gets its own map, so three parameter objects become three maps, each holding
    // its own "param".
    List<DataTransferMap<String, Object>> parameterMaps = new ArrayList<DataTransferMap<String, Object>>(parameterObjects.size());
    
    for (Object parameterObject : parameterObjects) {
      parameterMaps.add(createMap(parameterObject));
    }
    
    return super.updateMultiple(commandName, parameterMaps);
  }
  
  @Override
  public int updateMultiple(String daoCommandName, Object parameterObject)
    throws DataAccessRuntimeException {
    return super.updateMultiple(daoCommandName, createMap(parameterObject));
  }

}
