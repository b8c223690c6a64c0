/*
 * Runs iBatis mapped statements and a metadata query against a connection the caller supplies, not
 * one the template opens. create, update, retrieve and retrieveList each bind that connection to
 * the shared SqlMapClient and run one statement. When commit is true they then unbind it and
 * commit, rolling back on SQLException; when commit is false the transaction and the binding stay
 * with the caller. The overloads without a commit argument pass true, and SQL failures surface as
 * DataAccessRuntimeException wrapping a RuntimeException around the SQLException.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.common.persistence.DataAccessRuntimeException;
import com.ralnoro.finserv.creditfraud.common.persistence.Key;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.common.persistence.SimpleKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.orm.ibatis.SqlMapClientTemplate;
import org.springframework.orm.ibatis.support.SqlMapClientDaoSupport;

public class BaseDao extends SqlMapClientDaoSupport
{
	protected static final Logger log = LogManager
	                .getLogger(BaseDao.class, LogManager.LogComponent.DBACCESS);
 
	public static final String BEAN_NAME = "agsdao";
	
	public BaseDao()
	{	
		super();
	}
	
	/**
	 * Reads column descriptions by running a query with the false condition 1=2, so no rows come
	 * back but the result set still describes every column. tableName is concatenated into the SQL
	 * text unchanged. Map keys are lowercased column names, so a column reported as ACCT_ID is
	 * stored under acct_id; primaryKey is not filled in here.
	 */
	public TableMetadata getTableMetadata(String tableName, Connection con) throws DataAccessRuntimeException
	{
		if (con == null)
		{
			throw new IllegalStateException(" A valid connection object is required");
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
		    // Turns auto-commit off on the caller's connection as a side effect; nothing in this
		    // method commits or restores it.
		    con.setAutoCommit(false);
			
			String query = "select * from " + tableName + " where 1=2";
			ps = con.prepareStatement(query);
			rs = ps.executeQuery();
			
			TableMetadata tm = new TableMetadata();
			tm.tableName = tableName;
			tm.cols = new HashMap<String,TableMetadata.ColumnMetadata>();
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int count = rsmd.getColumnCount();
			for(int i=1; i <= count;i++)
			{
				TableMetadata.ColumnMetadata cm = new TableMetadata.ColumnMetadata();
				
				cm.name = rsmd.getColumnName(i).toLowerCase();
				cm.type = rsmd.getColumnTypeName(i);
				cm.maxLength = rsmd.getPrecision(i);
				// Stores the JDBC nullability code (columnNoNulls, columnNullable or
				// columnNullableUnknown), not a boolean.
				cm.isNullable = rsmd.isNullable(i);
				
				tm.cols.put(cm.name , cm);
			}
		
			
			return tm;
		
		}
		catch (SQLException e)
		{
			throw new DataAccessRuntimeException(new RuntimeException(e));
		}
		finally
		{
		    try
		    {
		        if (ps != null)
		        {
		            ps.close();
		        }
		    }
		    catch (Exception e)
		    {
		        // ignore close failure
		    }
		}
	}

	/**
	 * Inserts through the named mapped statement and wraps whatever key the insert returns in a
	 * SimpleKey, or returns null when it returns none. With commit false the insert stays
	 * uncommitted and the connection stays bound to the client, so the caller must commit or roll
	 * back.
	 */
	public Key create(String daoCommandName, Object parameterObject,
			Connection con, boolean commit) throws DataAccessRuntimeException
	{
		if (con == null)
		{
			throw new IllegalStateException(" A valid connection object is required");
		}
		SqlMapClientTemplate template = (SqlMapClientTemplate)getSqlMapClientTemplate();
		SqlMapClient client = (SqlMapClient)template.getSqlMapClient();

	    try
		{
			// Binding the caller's connection makes the mapped statement run inside the caller's
			// transaction rather than one the client opens itself.
			client.setUserConnection(con);
			Object keyVal = client.insert(daoCommandName, parameterObject);
			if (commit)
			{
				client.setUserConnection(null);
				con.commit();
			}
           
			return (keyVal != null)? new SimpleKey(keyVal) : null;
		} catch (SQLException e)
		{
		    if (commit)
		    {
		        try
		        {
		            // Rollback happens only when this call owns the commit; a rollback failure is
		            // logged and the original error is still thrown.
		            con.rollback();
		        } 
		        catch (SQLException e1)
		        {
		            log.error("Error  during transaction rollback", e);
		        }
		    }
			throw new DataAccessRuntimeException(new RuntimeException(e));
		}
	}
	
    public Key create(String daoCommandName, Object parameterObject,
            Connection con) throws DataAccessRuntimeException
    {
       return create(daoCommandName, parameterObject, con, true);
		
	}
 
    public void update(String daoCommandName, Object parameterObject,
            Connection con) throws DataAccessRuntimeException
    {
        update(daoCommandName, parameterObject, con, true);
        
    }

    /**
     * Treats zero affected rows as failure. For example, an update whose WHERE clause matches no
     * row throws NoRecordsUpdatedException, after a rollback when commit is true, so a missing
     * record is never reported as success.
     */
    public void update(String daoCommandName, Object parameterObject,
            Connection con, boolean commit) throws DataAccessRuntimeException
	{
		if (con == null)
		{
			throw new IllegalStateException(" A valid connection object is required");
		}
		SqlMapClientTemplate template = (SqlMapClientTemplate)getSqlMapClientTemplate();
		SqlMapClient client = (SqlMapClient)template.getSqlMapClient();

	    try
		{
			client.setUserConnection(con);
			int rowsUpdated = client.update(daoCommandName, parameterObject);
			if (rowsUpdated == 0)
			{
				throw new NoRecordsUpdatedException();
			}
			if (commit)
			{
				client.setUserConnection(null);
				con.commit();
		    }    
			
		}
	    catch (NoRecordsUpdatedException e)
	    {
	        if (commit)
	        {
	            try
	            {
	                con.rollback();
	            }
	            catch (SQLException e1)
	            {
	                log.error("Error  during transaction rollback", e);
	            }
	        }
	        
	        // Rethrown unwrapped, so callers can catch NoRecordsUpdatedException apart from the
	        // DataAccessRuntimeException used for SQL errors.
	        throw e;
	    }
		catch (SQLException e)
		{
		    
		    // As in the other methods, the rollback is left to the caller when commit is false.
		    if (commit)
		    try
	        {
                con.rollback();
            }
		    catch (SQLException e1)
		    {
                log.error("Error  during transaction rollback", e); 		        
            }

		    throw new DataAccessRuntimeException(new RuntimeException(e));
		}
	}

	public Object retrieve(String daoCommandName, Object parameterObject,
            Connection con) throws DataAccessRuntimeException
    {
	    return retrieve(daoCommandName, parameterObject, con, true);
	}
	
	/**
	 * Expects the mapped query to yield at most one row, as queryForObject requires. The value,
	 * null when no row matches, is returned after the optional commit.
	 */
	public Object retrieve(String daoCommandName, Object parameterObject,
            Connection con, boolean commit) throws DataAccessRuntimeException
	{
		if (con == null)
		{
			throw new IllegalStateException(" A valid connection object is required");
		}
		SqlMapClientTemplate template = (SqlMapClientTemplate)getSqlMapClientTemplate();
		SqlMapClient client = (SqlMapClient)template.getSqlMapClient();

		try
		{
			client.setUserConnection(con);
			Object rval = client.queryForObject(daoCommandName, parameterObject);
			if (commit)
			{
				client.setUserConnection(null);
				con.commit();
			}
            
			return rval;
		} 
		catch (SQLException e)
		{
		    if (commit)
		    {
		        try
		        {
		            con.rollback();
		        }
		        catch (SQLException e1)
		        {
		            log.error("Error  during transaction rollback", e);
		        }
		    }
			throw new DataAccessRuntimeException(new RuntimeException(e));
		}
		
	}

    public List retrieveList(String daoCommandName, Object parameterObject,
            Connection con) throws DataAccessRuntimeException
    {
        return retrieveList(daoCommandName, parameterObject, con, true);
    }

    /**
     * Returns every row the mapped query yields as a list; with commit true the read transaction
     * is committed before returning.
     */
    public List retrieveList(String daoCommandName, Object parameterObject,
            Connection con, boolean commit) throws DataAccessRuntimeException
	{
		if (con == null)
		{
			throw new IllegalStateException(" A valid connection object is required");
		}
		SqlMapClientTemplate template = (SqlMapClientTemplate)getSqlMapClientTemplate();
		SqlMapClient client = (SqlMapClient)template.getSqlMapClient();

		try
		{
			client.setUserConnection(con);
			List rval = client.queryForList(daoCommandName, parameterObject);	
		    if (commit)
		    {
                client.setUserConnection(null);
                con.commit();
		    }		    
			return rval;
		} 
		catch (SQLException e)
		{
		    if (commit)
		    {
		        try
		        {
		            con.rollback();
		        }
		        catch (SQLException e1)
		        {
		            log.error("Error  during transaction rollback", e);
		        }
		    }
			throw new DataAccessRuntimeException(new RuntimeException(e));
		}
	}
	
	
}
