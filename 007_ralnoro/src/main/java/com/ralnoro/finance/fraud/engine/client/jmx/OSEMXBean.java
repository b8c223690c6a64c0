package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;

/**
 * getStats() returns an OSEStats snapshot, while getStats(pattern, includeDisabled) returns
 * StringStat entries.
 */
public interface OSEMXBean {
  void collectStats(boolean value);
  void enableStats(String pattern, boolean enableFlag);
  StringStat[] getStats(String pattern, boolean includeDisabled);
  boolean isCollectStats();
  
	void resetStats();
  
  long getStartTime();
  long getUpTime();
  
  
  OSEStats getStats();
  
  /**
   * Deprecated, but the annotation still marks it as used by the web app.
   */
  @UsedByFsm42M1WebApp
  @Deprecated
  boolean restart();

  void shutdown();
  
  void clearCache();
  
  /**
   * Two deprecated overloads that differ only in which Reload type they take: this package's or
   * the engine package's.
   */
  @Deprecated
  void reload(Reload hint);
  @Deprecated
  @UsedByFsm42M1WebApp
  void reload(com.ralnoro.finance.fraud.engine.Reload hint);
  void reloadAlertedEntities();
  void reloadAlertQueues();
  void reloadAlertTypes();
  void reloadMultiOrgs();
  void reloadXamsTemplate();
  void reloadTransactionDefinitions();
  boolean reloadDeployment();
  void loadRuleBuild(long id);

  void exportMEHData(String path);
  void importMEHData(String path);
  int purgeMEH(String startDate);
  
  /*
   * Loads lookup list data from the DB to the SAS server
   */
  boolean reloadLookupList(String name);
  
  /*
   * Updates the named lookup list from the data specified on the SAS server
   * The array of data may contain the data or may be empty. If the data is empty, we will 
   * setup proc to load from the DB
   */
  boolean updateLookupList(String name, String currentVersion, boolean loadDb, byte[] data);
  
  boolean exportDiagnosticAnalystLookupList(String pathFile);
}
