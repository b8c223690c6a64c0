/*
 * String constants for server startup. They include labels for where properties were loaded from,
 * property names, default log and property resource names, log file tags, and the default property
 * table name. Code that implements or references the interface shares these exact strings.
 */
package com.ralnoro.finserv.creditfraud.ose.startup;

public interface PropertyHelperConstants {
    /**
     * Labels that name each source of properties: a database table, a class path resource,
     * persisted storage in general, and overrides.
     */
    public final static String PROPS_FROM_STO_DB = "db table ";
    public final static String PROPS_FROM_STO_CP = "class path resource ";
    public final static String PROPS_FROM_STO = "properties from persisted storage";
    public final static String PROPS_OVERRIDES = "property overrides ";

    public static final String PbypassDataBaseForParams = "bypassDataBaseForParams";
    
    /**
     * Property names for trace and performance-logging switches and a few transaction-table
     * options.
     */
    public static final String PtraceParam = "TraceParam";
    public static final String PtraceThreadLife = "TraceThreadLife";
    public static final String PtraceInit = "TraceInit";
    public static final String PPerfLog = "LogPerfData";
    public static final String PPerfLogPt = "LogPerfDataPerTran";
    public static final String PSegsInOneTableV = "SegsOneTableV";
    public static final String PSegsInOneTableZ = "SegsOneTableZ";
    public static final String PSetRqoTranDatetime = "SetRqoTranDatetime";

    public static final String PjoseLogToConsole = "logToConsole";
    public static final String PjoseLog4jConfigFileName = "logProperties";
    /**
     * Like JOSE_PROPERTY_OVERRIDES below, this value begins with "/". Class.getResource treats
     * such a name as absolute from the class path root rather than relative to a package.
     */
    public static final String LOG4J_PROPERTIES = "/ose_log4j.properties";
    public static final String PjoseLog4LogFilePrefix = "logPrefix";
    public static final String LOG4J_LOGFILES_PREFIX = "jvm_ose_";
    
    /**
     * Tags that tell apart the separate log files written under the common prefix.
     */
    public static final String LOG4J_LOGFILES_TAG_CLI = "cli";
    public static final String LOG4J_LOGFILES_TAG_PERF = "perf";
    public static final String LOG4J_LOGFILES_TAG_PERF_DET = "tranperf";

    /**
     * Property names for log rotation and the log directory. The numbers themselves come from
     * configuration.
     */
    public static final String PjoseLog4MaxBackupIndex = "logMaxBackupIndex";
    public static final String PjoseLog4MaxFileSizeMb = "logMaxFileSizeMb";
    public static final String PjoseLog4jLogFileDir = "logDir";

    public static final String PjoseProperties = "serverProperties";
    public static final String JOSE_PROPERTY_OVERRIDES = "/ose_server.properties";
    public static final String PserverName = "serverName";
    public static final String PserverId = "serverId";

    public static final String PpropertyTableName = "serverPropertyTableName";
    /**
     * Default property table name, paired with the serverPropertyTableName property above.
     */
    public static final String JOSE_PROPERTY_TABLENAME = "FMH_PROPERTY";
    
    /**
     * Property names for the metadata server's host, port and authentication domain.
     */
    public static final String PjoseOmrServerName = "host.MetadataServer";
    public static final String PjoseOmrPort = "port.MetadataServer";
    public static final String PjoseOmrAuthDomain = "authdomain.MetadataServer";
}
