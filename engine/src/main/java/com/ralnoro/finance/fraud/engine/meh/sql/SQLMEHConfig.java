/*
 * Adds the JDBC settings for SQLMEH to MEHConfig, as public fields with setters. driver starts
 * from the database's driver; URL and connection name start empty; isolation is READ_COMMITTED;
 * fetch and store each allow one retry; the reconnect delay is 1000 ms.
 */
package com.ralnoro.finance.fraud.engine.meh.sql;

import com.ralnoro.finance.fraud.engine.meh.MEHConfig;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;

import java.sql.Connection;
import java.util.Properties;

public class SQLMEHConfig extends MEHConfig 
{
  
  public boolean batchEnabled = false;

  public void setBatchEnabled(boolean enabled) {
    this.batchEnabled = enabled;
  }
  /* Database specific properties for configuring MEHConfig
  */
  public String driver;
  public String getDriver() {return driver;}
  public void setDriver(String driver) {
    this.driver = driver;
  }
  /**
   * At start, SQLMEH adds the user and password to this same object, so a Properties object passed
   * to the setter is changed in place.
   */
  public Properties connectionProperties = new Properties();
  public Properties getConnectionProperties() {    
    return connectionProperties;
  }
  public void setConnectionProperties(Properties props) {
    this.connectionProperties = props;
  }
  /**
   * Empty by default; start rejects an empty URL through ensureNotEmpty.
   */
  public String connectionURL = "";
  public void setConnectionURL(String connectionURL) {
    this.connectionURL = connectionURL;
  }

  /**
   * Read once, when SQLMEH is constructed.
   */
  public int reconnectDelayMillis = 1000; 

  public void setReconnectDelayMillis(int reconnectDelayMillis) {
    this.reconnectDelayMillis = reconnectDelayMillis;
  }

  /**
   * Counts extra attempts after the first, so 1 allows two fetches.
   */
  public int fetchRetryLimit = 1;
  public void setFetchRetryLimit(int fetchRetryLimit) {
    this.fetchRetryLimit = fetchRetryLimit;
  }
  public int storeRetryLimit = 1;
  public void setStoreRetryLimit(int storeRetryLimit) {
    this.storeRetryLimit = storeRetryLimit;
  }
  public int transactionIsolation = Connection.TRANSACTION_READ_COMMITTED;
  /** TRANSACTION_NONE
   * TRANSACTION_READ_UNCOMMITTED
   * TRANSACTION_READ_COMMITTED
   * TRANSACTION_REPEATABLE_READ
   * TRANSACTION_SERIALIZABLE
   * @see Connection
   */
  public void setTransactionIsolation(int transactionIsolation) {
    this.transactionIsolation = transactionIsolation;
  }
  /**
   * Used as the prefix for connection names and the maintenance thread name.
   */
  public String connectionName = "";
  public void setConnectionName(String connectionName) {
    this.connectionName = connectionName;
  }
  public int transactionIdFactoryEmulateIncrement = 100;

  public void setTransactionIdFactoryEmulateIncrement(int mul) {
    this.transactionIdFactoryEmulateIncrement = mul;
  }
  
  public SQLMEHConfig(MEHDatabase db) {
    super();
    this.driver = db.driver;
  }
    
}
