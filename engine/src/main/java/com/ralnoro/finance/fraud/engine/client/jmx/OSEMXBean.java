package com.ralnoro.finance.fraud.engine.client.jmx;

import com.ralnoro.finance.fraud.engine.client.utils.UsedByFsm42M1WebApp;

/**
 * Management operations and attributes of the engine. Stat collection, reloads and MEH data
 * handling are all driven through this interface.
 */
public interface OSEMXBean
{

    void collectStats(boolean collect);


    void enableStats(String statName, boolean enabled);


    StringStat[] getStats(String namePrefix, boolean includeDisabled);


    boolean isCollectStats();


    long getStartTime();


    long getUpTime();


    OSEStats getStats();


    void resetStats();


    @Deprecated
    @UsedByFsm42M1WebApp boolean restart();


    void shutdown();


    void clearCache();


    /**
     * There are two reload overloads, one for each Reload type. Both are deprecated in favour of
     * the specific reload operations below.
     */
    @Deprecated
    @UsedByFsm42M1WebApp void reload(com.ralnoro.finance.fraud.engine.Reload request);


    @Deprecated
    void reload(Reload request);


    void reloadAlertedEntities();


    void reloadAlertQueues();


    void reloadAlertTypes();


    void reloadMultiOrgs();


    void reloadXamsTemplate();


    void reloadTransactionDefinitions();


    boolean reloadDeployment();


    void loadRuleBuild(long buildNum);


    /**
     * @param mehFileName The fully qualified name of a file.
     */
    void exportMEHData(String mehFileName);


    /**
     * @param mehFileName The fully qualified name of a file or directory.
     */
    void importMEHData(String mehFileName);


    /**
     * @return The number of entries deleted.
     */
    int purgeMEH(String key);

    /** @return the cache of alerted entities printed, or cleared ("print" or "clear") */
    String alertCache(String command);

    /** @return the state of the Python scoring processes */
    String displayPython();

    /** Tells the scoring host to reload a lookup list. */
    @UsedByFsm42M1WebApp boolean reloadLookupList(String lookupListName);

    /** Updates or deletes one lookup-list entry whose fields are given as encoded bytes. */
    @UsedByFsm42M1WebApp boolean updateLookupList(String lookupListName, String contentIdVersion, boolean delete, byte[] bytes);

    /** Updates or deletes one lookup-list entry given as field values and their widths. */
    @UsedByFsm42M1WebApp boolean updateLookupList(String lookupListName, String contentIdVersion, boolean delete, String[] values, Integer[] fieldLengths);

    /** Asks the scoring host to export the diagnostic analyst lookup list. */
    boolean exportDiagnosticAnalystLookupList(String lookupListName);

    /** Tells the scoring host to reload the operational state of the rules of a tenant. */
    @UsedByFsm42M1WebApp void updateRulesStatus(int tenantMultiOrgId);

    /** @return the rule build the engine scores with for a tenant, or -1 when it has none */
    @UsedByFsm42M1WebApp long getBuildId(int tenantMultiOrgId);

}
