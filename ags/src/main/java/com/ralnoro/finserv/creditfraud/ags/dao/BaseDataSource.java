/*
 * Extends the DBCP pooled data source so each connection it hands out is ready for the DAO layer.
 * An optional init statement is run and committed, then auto-commit is turned off and an isolation
 * level chosen by engine type is applied. init turns on prepared statement pooling and logs the
 * pool settings at debug level. The data store name and validation query are only stored and
 * returned here.
 */
package com.ralnoro.finserv.creditfraud.ags.dao;

import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * A datasource that can manage database connections and pass them to IBATIS DAO commands
 */


public class BaseDataSource extends BasicDataSource implements Constants{

	private static final Logger log = LogManager.getLogger( BaseDataSource.class, 
			                                                LogManager.LogComponent.DBACCESS );
	
	public static final String BEAN_NAME = "dataSource";

	private int transactionIsolationLevel;
	private String initSql;
	private String _engineType;
	private String _dataStore;
	private String _validateQuery;

	public BaseDataSource() {}

	public void init(){
		
		setPoolPreparedStatements(true);
		
		if (log.isDebugEnabled()){

			log.debug("Default auto-commit: " + super.getDefaultAutoCommit());
			log.debug("Isolation level: " + super.getDefaultTransactionIsolation());
			log.debug("Initial size: " + super.getInitialSize());
			log.debug("Max active: " + super.getMaxActive());
			log.debug("Max idle: " + super.getMaxIdle());
			log.debug("Max open prepared statements:" + super.getMaxOpenPreparedStatements());
			log.debug("Min idle: " + super.getMinIdle());
			log.debug("Pool prepared statements:" + super.isPoolPreparedStatements());
		}
	}
	

	public Connection getConnection() throws SQLException{
				
		Connection con = super.getConnection();		

		// A failing init statement is printed and ignored, so the connection is still returned.
		if (initSql != null){
			
			Statement st = null;

			try {

				st = con.createStatement();
				st.execute(initSql);
			}catch(Throwable ex) {
				
				ex.printStackTrace();
			}finally{
				
				if (st != null)
				try{st.close();}catch(Exception ex){}
								
				if (con != null)
				try{con.commit();}catch (Exception ex){}
			}
		}
		
		// Applied after the init commit on every checkout, so each caller starts inside a manual
		// transaction at the chosen isolation.
		con.setAutoCommit(false);
		con.setTransactionIsolation(transactionIsolationLevel);
		
		return con;

	}
	
	 public RecoverableDbConnection getRecoverableDbConnection()
     {
     	// Each call builds a new RecoverableDbConnection around this data source.
     	RecoverableDbConnection rdc = new RecoverableDbConnection(this);

     	return rdc;
     }

	 public void setEngineType(String engine){
		 
		 this._engineType = engine;
		 
		// Oracle, in any case, gets READ_COMMITTED; any other value, null included, gets
		// READ_UNCOMMITTED. Until this setter runs the level stays 0, which is
		// Connection.TRANSACTION_NONE.
		if ("oracle".equalsIgnoreCase(engine))
			this.transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;
		else
			this.transactionIsolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
	 }
	 
	 public String getEngineType(){
		return _engineType;
		
	 }
	public void setInitSql(String initSql) {
		
		this.initSql = initSql;
	}
	
	public String getInitSql() {
		
		return initSql;
	}
	
	public void setDataStore(String dataStore) {
		this._dataStore = dataStore;
	}
	
	public String getDataStore() {
		return this._dataStore;
	}

	public void setConnectionValidationQuery(String query) {
	   this._validateQuery = query;
	}
	
	public String getConnectionValidationQuery() {
		return this._validateQuery;
	}
}
