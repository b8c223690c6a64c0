/*
 * Every call first turns the parameter into a DataTransferMap and runs the statement through the
 * base iBATIS DAO with that map. It then copies the map back, so outputs the procedure set become
 * visible to the caller. The update and updateAndRetrieve methods also add a needToCommit flag
 * taken from StoredProcedureCommit, which clears that thread's flag after reading it. Both treat a
 * non-zero errNumber as a NoRecordsUpdatedException, and in that case nothing is copied back.
 */
package com.ralnoro.finserv.creditfraud.fcm.persistence;

import com.ralnoro.finserv.common.util.BeanUtils;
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
 * Passes parameters to stored procedures as a data map; values in the map after the call are copied back
 * into the incoming DTO when it is a Map or a bean.
 */
public class IbatisStoredProcedureDAO extends IbatisBaseDAO
{

	public Object retrieve(String daoCommandName, Object parameterObject) throws DataAccessException
	{
		DataTransferMap procMap = createMap(parameterObject);
		Object o = super.retrieve(daoCommandName, procMap);
		updateParameters(parameterObject, procMap);
		return o;
	}

	public Object updateAndRetrieve(String daoCommandName, Object parameterObject) throws DataAccessException
	{
		DataTransferMap procMap = createMap(parameterObject);
		// Reading the flag resets it, so a later call on this thread defaults to Y unless setValue
		// is called again.
		procMap.put("needToCommit", StoredProcedureCommit.getValue()); //tells the procedure whether to commit
		Object o = super.retrieve(daoCommandName, procMap);
		// A missing errNumber counts as success. For example, 0 continues to the copy-back, while
		// 1 throws before the caller's object is touched.
		if(procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0)
		{
			throw new NoRecordsUpdatedException();
		}
		updateParameters(parameterObject, procMap);
		return o;
	}

	public List retrieveList(String daoCommandName, Object parameterObject) throws DataAccessException
	{
		DataTransferMap procMap = createMap(parameterObject);
		List l = super.retrieveList(daoCommandName, procMap);
		updateParameters(parameterObject, procMap);
		return l;
	}

	public void update(String daoCommandName, Object parameterObject) throws DataAccessException
	{
		DataTransferMap procMap = createMap(parameterObject);
		procMap.put("needToCommit", StoredProcedureCommit.getValue()); //tells the procedure whether to commit
		super.update(daoCommandName, procMap);
		if(procMap.get("errNumber") != null && procMap.getIntValue("errNumber") != 0)
		{
			throw new NoRecordsUpdatedException();
		}
		
		updateParameters(parameterObject, procMap);
	}

	//Create a DataTransferMap from the parameters
	private DataTransferMap createMap(Object parameterObject)
	{
		DataTransferMap procMap;
		// The parameter's type decides how the map is built. Null gives an empty map, and a
		// DataTransferMap is used as it is.
		if (parameterObject == null)
		{
			procMap =  new DefaultDataTransferMap();
		}else if (parameterObject instanceof DataTransferMap){
			// Because the caller's own map is passed through, the procedure's outputs land in it
			// directly.
			procMap =  (DataTransferMap)parameterObject;
		}else if (parameterObject instanceof Map)
		{
			procMap = new DefaultDataTransferMap();
			procMap.putAll((Map)parameterObject);
		}else if (parameterObject instanceof String || parameterObject instanceof Number || 
				parameterObject instanceof Boolean || parameterObject instanceof Collection)
		{
			procMap = new DefaultDataTransferMap();
			// Scalars and collections are wrapped under the key argument, which the mapped
			// statement must use to reach them.
			procMap.put("argument", parameterObject);
		}
		else
		{
			procMap = new DefaultDataTransferMap();
			// Any other object is treated as a bean, and its properties are copied in as map
			// entries.
			procMap.putAll(new BeanMap(parameterObject));
		}
		return procMap;	}

	
	private void updateParameters(Object parameterObject, DataTransferMap map)
	{
		if (parameterObject != null)
		{
			// Strings, numbers and collections get no copy-back, so their outputs are reachable
			// only through the returned result.
			if (parameterObject instanceof String ||
				parameterObject instanceof Number ||
				parameterObject instanceof Collection)
			{
				return;
			}
	
			// A Map parameter receives every entry, including added ones such as needToCommit and
			// errNumber.
			if (parameterObject instanceof Map)
			{
				((Map)parameterObject).putAll(map);
			}else{
				try{
					// A bean gets its properties set from the map entries through the common
					// BeanUtils helper.
					BeanUtils.copyProperties(parameterObject, map);
				}catch(IllegalAccessException iae){				
				}catch(InvocationTargetException ite){
				}
			}
		}
		
	}
}
