/*
 * Implements the DAO operations on top of Spring's SqlMapClientTemplate, where each call names a
 * mapped iBATIS statement and passes one parameter object. The methods rethrow Spring's
 * DataAccessException as DataAccessRuntimeException. Single-row delete and update treat zero
 * affected rows as a failure, while the Multiple variants return the count. updateAndRetrieve and
 * the fallback in updateMultiple derive further statement names by appending suffixes to the given
 * one.
 */
package com.ralnoro.finserv.creditfraud.common.persistence;

import com.ibatis.sqlmap.client.SqlMapException;
import com.ibatis.sqlmap.client.SqlMapExecutor;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.ibatis.SqlMapClientCallback;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class IbatisBaseDAO extends SqlMapClientDaoSupport implements DAO {
    
    /**
     * Static and protected, so subclasses share this logger; the batch update below writes its
     * debug output here.
     */
    protected static final Log log = LogFactory.getLog(IbatisBaseDAO.class);

    public void delete(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
    	try {
    		// A statement that matches no row is reported as NoRecordsUpdatedException instead of
    		// returning quietly.
    		if (super.getSqlMapClientTemplate().delete(daoCommandName, parameterObject) == 0) {
    			throw new NoRecordsUpdatedException();
    		}
    	} catch(DataAccessException dae) {
    		throw new DataAccessRuntimeException(dae);
    	}
    }

    public int deleteMultiple(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        try {
            // Unlike delete, zero deleted rows is a normal result here and the count is returned
            // as is.
            return super.getSqlMapClientTemplate().delete(daoCommandName, parameterObject);
        } catch(DataAccessException dae) {
            throw new DataAccessRuntimeException(dae);
        }
    }
    
    public Object retrieve(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        try {
    	    return getSqlMapClientTemplate().queryForObject(daoCommandName, parameterObject);
        } catch(DataAccessException dae) {
        	throw new DataAccessRuntimeException(dae);
        }
    }
    
    public List retrieveList(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        try {
            return getSqlMapClientTemplate().queryForList(daoCommandName, parameterObject);
        } catch(DataAccessException dae) {
        	throw new DataAccessRuntimeException(dae);
        }
    }
    
    public void update(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
    	try {
    		// Zero updated rows counts as failure, as in delete; use updateMultiple where no match
    		// is acceptable.
    		if (getSqlMapClientTemplate().update(daoCommandName, parameterObject) == 0) {
    			throw new NoRecordsUpdatedException();
    		}
    	} catch(DataAccessException dae) {
    		throw new DataAccessRuntimeException(dae);
    	}
    }

    public Object updateAndRetrieve(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        // Runs two statements derived from one name, e.g. "saveAlert" becomes "saveAlert_update"
        // and then "saveAlert_retreive". Because update throws when no row changes, the retrieve
        // only runs after at least one row was updated.
        update(daoCommandName + "_update", parameterObject);
        return retrieve(daoCommandName + "_retreive", parameterObject);
    }

    public int updateMultiple(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        try {
            return getSqlMapClientTemplate().update(daoCommandName, parameterObject);
        } catch (SqlMapException sme) {
            // If the single update statement raises SqlMapException, the work is split into a
            // "_delete" statement and then an "_insert" statement. The result is their sum, e.g. 2
            // rows deleted plus 3 inserted gives 5.
            int deletes = super.getSqlMapClientTemplate().update(daoCommandName + "_delete", parameterObject);
            int inserts = super.getSqlMapClientTemplate().update(daoCommandName + "_insert", parameterObject);
            return deletes + inserts;
        } catch(DataAccessException dae) {
            throw new DataAccessRuntimeException(dae);
        }   
    }
    
    public Key create(String daoCommandName, Object parameterObject) throws DataAccessRuntimeException {
        try {
            // The key returned by insert is passed to SimpleKey, whose constructor throws
            // NoRecordsInsertedException when insert returns null.
            return new SimpleKey(getSqlMapClientTemplate().insert(daoCommandName, parameterObject));
        } catch(DataAccessException dae) {
        	throw new DataAccessRuntimeException(dae);
        }
    }

    @SuppressWarnings("unchecked")
    public int updateMultiple(String daoCommandName, List parameterObjects) throws DataAccessRuntimeException {
        // A null or empty list returns 0 without touching the database.
        if (parameterObjects != null && parameterObjects.size() > 0) {
            // Final copies let the anonymous callback capture the list and the statement name.
            final List parmObjects = parameterObjects;
            final String daoCommand = daoCommandName;
            try {
                Integer rowsAffected = (Integer) super.getSqlMapClientTemplate().execute(new SqlMapClientCallback() {
                    public Object doInSqlMapClient(SqlMapExecutor executor) throws SQLException {
                        Iterator iter = parmObjects.iterator();
                        // All updates are queued in one JDBC batch and sent together by
                        // executeBatch, which returns the rows affected across the whole batch.
                        executor.startBatch();
                        while ( iter.hasNext() ) {
                            Object parameterObject = iter.next();
                            executor.update(daoCommand, parameterObject);
                        }
                        int rowsUpdated = executor.executeBatch();
                        if (log.isDebugEnabled()) log.debug("IbatisDAO.updateMultiple - rowsAffected: " + rowsUpdated);
                        return new Integer(rowsUpdated);
                    }
                });
                return rowsAffected.intValue();
            } catch (DataAccessException dae) {
                Throwable rootEx = dae.getRootCause();
                // When the cause is a SQLException, debug logging walks its getNextException
                // chain, numbering each entry from 0, since a JDBC driver may chain several
                // exceptions for one failure.
                if (rootEx instanceof SQLException) {
                    if (log.isDebugEnabled()) {
                        int i = 0;
                        SQLException sqle = (SQLException)rootEx;
                        while (sqle != null) {
                            log.debug("Sql exception["+i+"]:" + sqle);
                            sqle = sqle.getNextException();
                            i++;
                        }
                    }
                }
                throw new DataAccessRuntimeException(dae);
            }
        }
        return 0;
    }
    
}
