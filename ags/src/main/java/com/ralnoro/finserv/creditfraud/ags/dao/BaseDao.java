/*
 * Wraps an iBATIS SqlMapClient so that inserts, updates and queries run on a Connection handed in
 * by the caller. Each operation binds that connection to the shared client with setUserConnection,
 * runs the named mapped statement, and commits if asked. It then unbinds the connection in
 * finally, so the client holds no connection between calls. SQLExceptions are wrapped in
 * DataAccessRuntimeException, after a rollback when the call owns the commit. getTableMetadata
 * reads column descriptions through plain JDBC instead of iBATIS.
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

/**
 * The parent class for all data access objects (DAOs).  These methods are a bit different 
 * than what one would normally expect from an IBATIS enabled DAO instance.  The database connection
 * is passed in as an argument to each method.  This allows the DAO instance to be a singleton.   
 */

public class BaseDao extends SqlMapClientDaoSupport {

    protected static final Logger log = LogManager.getLogger( BaseDao.class, LogManager.LogComponent.DBACCESS );
	
	
	public static final String BEAN_NAME = "agsdao";
	
		
	public BaseDao() {
	}
	
	/**
	 * returns metadata for the specified table
	 * @param tableName
	 * @param con
	 * @return
	 * @throws DataAccessRuntimeException
	 */
	
	public TableMetadata getTableMetadata(String tableName, Connection con) throws DataAccessRuntimeException{
		
		// A null connection fails fast with IllegalStateException rather than a
		// NullPointerException deeper in the JDBC calls.
		if (con == null)
		throw new IllegalStateException(" A valid connection object is required");	

		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
		    // Auto-commit is turned off, so the commit in finally is what ends this read
		    // transaction.
		    con.setAutoCommit(false);
			
			// The always-false predicate returns no rows, yet the driver still describes every
			// column of the table. tableName is concatenated as given, so it must be a plain table
			// name.
			String query = "select * from " + tableName + " where 1=2";
			
			ps = con.prepareStatement(query);
			
			rs = ps.executeQuery();
	
			// primaryKey is left null here; only the name and the column map are filled.
			TableMetadata tm = new TableMetadata();
			tm.tableName = tableName;
			tm.cols = new HashMap<String, TableMetadata.ColumnMetadata>();
			

			ResultSetMetaData rsmd = rs.getMetaData();
			
			int count = rsmd.getColumnCount();
			
			for (int i = 1; i <= count; i++) {
				
				TableMetadata.ColumnMetadata cm = new TableMetadata.ColumnMetadata();
				
				// Names are lower-cased, so lookups in cols need lower-case keys; a column
				// reported as CUSTOMER_ID is stored under customer_id.
				cm.name = rsmd.getColumnName(i).toLowerCase();
				cm.type = rsmd.getColumnTypeName(i);
				// JDBC precision serves as the maximum length: character count for text columns,
				// digit count for numeric ones.
				cm.maxLength = rsmd.getPrecision(i);
				cm.scale = rsmd.getScale(i);
				cm.isNullable = rsmd.isNullable(i);
				
				tm.cols.put(cm.name, cm);
			}
		
			return tm;
		
		}catch (SQLException e) {
			throw new DataAccessRuntimeException(new RuntimeException(e));
		}finally {
			
			try{if (ps != null) ps.close();}catch (Exception e) {}	
			
			try{if (rs != null) rs.close();}catch (Exception e) {}
			
			// Runs whether or not the query succeeded, closing the transaction the select opened;
			// a failure here is swallowed.
			try{if (con != null) con.commit();}catch (Exception e) {}
		}		
		
	}
		
	/**
	 * Wraps the value the insert returns, such as a selectKey-generated key, in a SimpleKey; a
	 * null value gives a null Key. With commit false the caller must commit or roll back itself.
	 */
	public Key create(String daoCommandName, Object parameterObject, Connection con, boolean commit) 
		throws DataAccessRuntimeException {

		if (con == null)
		throw new IllegalStateException(" A valid connection object is required");	

		SqlMapClientTemplate template = getSqlMapClientTemplate();
		SqlMapClient client = template.getSqlMapClient();

		try {

			// Binding the caller's connection makes iBATIS run on it instead of taking one from
			// its own configured data source.
			client.setUserConnection(con);
			Object keyVal = client.insert(daoCommandName,parameterObject);
			if (commit)
				con.commit();
			return (keyVal != null)?new SimpleKey(keyVal):null;
		}catch (SQLException e) {
			
			// Rolls back only when this call owns the transaction; a rollback failure is logged
			// and the original exception is still rethrown.
			if (commit)
			try{con.rollback();}catch (SQLException e1){log.error("Error  during transaction rollback", e);}
			
			throw new DataAccessRuntimeException(new RuntimeException(e));
		}
		finally {
			// Unbinding in finally keeps this connection from carrying over into the next call on
			// the shared client.
			try{client.setUserConnection(null);}catch (SQLException ignore){}	
		}
		
	}	
	
	public Key create(String daoCommandName, Object parameterObject, Connection con)
	throws DataAccessRuntimeException {
	
		return this.create(daoCommandName, parameterObject, con, true); 
		
	}
	
	public void update(String daoCommandName, Object parameterObject, Connection con)
	throws DataAccessRuntimeException{
		
		
		update(daoCommandName, parameterObject, con, true);
	}
	
	public void update(String daoCommandName, Object parameterObject, Connection con, boolean commit)
	throws DataAccessRuntimeException{
		
		if (con == null)
		throw new IllegalStateException(" A valid connection object is required");	

		SqlMapClientTemplate template = getSqlMapClientTemplate();
		SqlMapClient client = template.getSqlMapClient();

		
		
		try {

			client.setUserConnection(con);
			
			int rowsUpdated = client.update(daoCommandName, parameterObject);	
			
			// Zero affected rows counts as failure and is thrown before any commit, so an update
			// whose where clause matches nothing rolls back when commit is true and reaches the
			// caller unwrapped.
			if (rowsUpdated == 0)
				throw new NoRecordsUpdatedException();
			
			if (commit)
				con.commit();
			
		}catch (NoRecordsUpdatedException e) {
			
			if (commit)
			try{con.rollback();}catch (SQLException e1){log.error("Error  during transaction rollback", e);}
			
			throw e;
		}catch (SQLException e) {
			// On an SQL error this rolls back only when commit is true; otherwise the caller
			// owns the rollback.
			if (commit)
			try{con.rollback();}catch (SQLException e1){log.error("Error  during transaction rollback", e);}
  		  	throw new DataAccessRuntimeException(new RuntimeException(e));
		}
		finally {
			try{client.setUserConnection(null);}catch (SQLException ignore){}				
		}
		
	}		
	
  	public Object retrieve(String daoCommandName, Object parameterObject, Connection con)
  	  throws DataAccessRuntimeException {
  
  	 return retrieve(daoCommandName, parameterObject, con, true);
  	}
  	
  	/**
  	 * queryForObject maps at most one row, giving null when none match; the commit afterwards only
  	 * ends the read transaction.
  	 */
  	public Object retrieve(String daoCommandName, Object parameterObject, Connection con, boolean commit)
    throws DataAccessRuntimeException {

		/*
		 * Should not be called with a null connection
  	 	 */
  		if (con == null)
  		throw new IllegalStateException(" A valid connection object is required");	

		SqlMapClientTemplate template = getSqlMapClientTemplate();
		SqlMapClient client = template.getSqlMapClient();
		
		
		try {
			
			client.setUserConnection(con);
			
			Object rval = client.queryForObject(daoCommandName,parameterObject);
			
			if (commit)
			 con.commit();
			
			return rval;
		}
		catch (SQLException e) {
			
			if (commit)
			try{con.rollback();}catch (SQLException e1){log.error("Error  during transaction rollback", e);}
			
			throw new DataAccessRuntimeException(new RuntimeException(e));
		}
		finally {
			
			try{client.setUserConnection(null);}catch (SQLException ignore){}
			
		}
		
  	}
  	
  	public List retrieveList(String daoCommandName, Object parameterObject, Connection con)
  	  throws DataAccessRuntimeException {
  
  	 return retrieveList(daoCommandName, parameterObject, con, true);
  	}

  	/**
  	 * Returns every row the statement maps as a raw List whose element type comes from the
  	 * statement's result mapping.
  	 */
  	public List retrieveList(String daoCommandName, Object parameterObject, Connection con, boolean commit)
  	  throws DataAccessRuntimeException {
		if (con == null)
		throw new IllegalStateException(" A valid connection object is required");	

  	 	SqlMapClientTemplate template = getSqlMapClientTemplate();
  	 	SqlMapClient client = template.getSqlMapClient();
  	 		
		try {
			
			client.setUserConnection(con);
			
			List rval = client.queryForList(daoCommandName, parameterObject);   
			
			if (commit)
			 con.commit();

			return rval;
		}
		catch (SQLException e) {
			
			if (commit)
			try{con.rollback();}catch (SQLException e1){log.error("Error  during transaction rollback", e);}
			
			throw new DataAccessRuntimeException(new RuntimeException(e));
		}
		finally {
			
			try{client.setUserConnection(null);}catch (SQLException ignore){}
			
		}  		
  	}
}
