package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants.TransactionSource;
import com.ralnoro.finserv.creditfraud.rules.service.RulesService;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for parsing appropriate schema information
 */
public class DbUrlUtil {

    /** The Constant log. */
    private final static Log log = LogFactory.getLog(DbUrlUtil.class);

    /** Formats to remove */
    private final static String DATABASE_URL_PREFIXES_TO_REMOVE[] = { "jdbc:", "db2:", "oracle:", "thin:", "@", "//" };

    /**
     * Static cache from source name to path, shared by all callers and never cleared. Only
     * successful lookups are stored, so failures are retried on the next call.
     */
    private static Map<Object, String> sasAccessPathNames = new ConcurrentHashMap<Object, String>();

    /**
     * Get the database credentials based on transaction source.
     * 
     * @param dao
     * @param transactionSource
     * @param rulesService
     * @throws ServiceException
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Map<String, Object> getDatabaseCredentials(DAO dao, TransactionSource transactionSource,
            RulesService rulesService) throws ServiceException {

        Map<String, Object> credentials = null;
        
        /* obtain the db credentials from the database/registry... */
        try {
        	/* get engine name - determines method to obtain credentials */
            String engine = rulesService.getSasAccessEngineName(transactionSource);
            // Any failure from here down to the alternate URL handling, including the DAO call, is
            // caught below.
            credentials = dao.get("getServerSchemaUser", new HashMap<String, Object>(),
                    ITypeLiteral.MAP_SO.refClass());
            
            // Path, schema and database derived from the alternate URL follow this engine, even if
            // the engine property later replaces it.
            credentials.put("engine", engine);
            
            /* Oracle credentials need the database path */
            if ("Oracle".equals(engine)) {
            	credentials.put("path", getDatabasePath(transactionSource, rulesService));
            }
            
            /* If there is an alt_url property defined, override default url components */
            if (transactionSource == TransactionSource.SOR)
            {
    			// For Oracle, a non-empty alternate URL replaces the path. For DB2 it clears the
    			// path and sets schema and database, possibly to null.
    			String alternateUrl = rulesService.getProperty("estimate_alt_sor_url");
            	/* examine alt_url to remap database credentials */
    			if(!StringUtils.isEmpty(alternateUrl))
        		credentials = updateDatabaseCredentialsFromUrl(engine, alternateUrl, credentials);
            }
            
            if (transactionSource == TransactionSource.TDR)
            {
            	String alternateUrl = rulesService.getProperty("estimate_alt_tdr_url");
            	/* examine alt_url to remap database credentials */
            	if(!StringUtils.isEmpty(alternateUrl))
            		credentials = updateDatabaseCredentialsFromUrl(engine, alternateUrl, credentials);
            }
           
        }  catch (Throwable th) {
            // Even an Error leaves an empty map, so the property overrides below can still supply
            // every value.
            log.error("Exception attempting to get database credentials: " + th + " " + th.getMessage()
                    + " will check for overrides ", th);
            credentials = new HashMap<String, Object>();
        }
        
        /* override the servername, if defined */
        String serverOverride = rulesService
        		.getProperty(transactionSource == TransactionSource.SOR ? 
        				"system_of_record_server" : 
        					"reporting_history_server");
        if (!StringUtil.isEmptyIgnoreSpace(serverOverride)) {
        	
        	if(log.isDebugEnabled())
        		log.info("Server " + credentials.get("server") + " overidden by property " + serverOverride);
        	credentials.put("server", serverOverride);
        }
 
        /* override the database name, if defined */
        String databaseOverride = rulesService
                .getProperty(transactionSource == TransactionSource.SOR ? 
                		"system_of_record_database" : 
                			"reporting_history_database");

        if (!StringUtil.isEmptyIgnoreSpace(databaseOverride)) {

            if (log.isDebugEnabled())
                log.info("Database " + credentials.get("database") + " overidden by property " + databaseOverride);
            credentials.put("database", databaseOverride);
        }

        /* override the schema name, if defined */
        String schemaOverride = rulesService
        		.getProperty(transactionSource == TransactionSource.SOR ? 
    				"system_of_record_schema" : 
    					"reporting_history_schema");
        
        if (!StringUtil.isEmptyIgnoreSpace(schemaOverride)) {
        	
        	if(log.isDebugEnabled())
        		log.info("Schema " + credentials.get("schema") + " overidden by property " + schemaOverride);
        	credentials.put("schema", schemaOverride);
        }
        
        /* override the username form credentials, if defined */
        String userOverride = rulesService
        		.getProperty(transactionSource == TransactionSource.SOR ? 
        				"system_of_record_user" : 
        					"reporting_history_user");
        
        if (!StringUtil.isEmptyIgnoreSpace(userOverride)) {
        	
        	if(log.isDebugEnabled())
        		log.info("User " + credentials.get("user") + " overidden by property " + userOverride);
        	credentials.put("user", userOverride);
        }

        /* override the db engine name, if defined */
        String engineOverride = rulesService
        		.getProperty(transactionSource == TransactionSource.SOR ? 
        				"system_of_record_engine" : 
        					"reporting_history_engine");
        
        if (!StringUtil.isEmptyIgnoreSpace(engineOverride)) {
        	
        	if(log.isDebugEnabled())
        		log.info("Engine " + credentials.get("engine") + " overidden by property " + engineOverride);
        	credentials.put("engine", engineOverride);
        }
        
        /* override the DB oracle path */
        String pathOverride = rulesService
        		.getProperty(transactionSource == TransactionSource.SOR ? 
        				"system_of_record_path" : 
        					"reporting_history_path");
        	
        if (!StringUtil.isEmptyIgnoreSpace(pathOverride)) {
        	
        	if(log.isDebugEnabled())
        		log.info("Path " + credentials.get("path") + " overidden by property " + pathOverride);
        	credentials.put("path", pathOverride);
        }
        
        /* obtain override password value - first try global password, then try source specific password */
        String pw = rulesService.getProperty("password", rulesService
                .getProperty(transactionSource == TransactionSource.SOR
                		? "system_of_record_password"
                		: "reporting_history_password"));

        // A blank result keeps whatever password the lookup returned.
        if (!StringUtil.isEmptyIgnoreSpace(pw))
            credentials.put("password", pw);
            
        return credentials;
    }
    

    /**
     * Extract portions of the db credentials from the db URL
     * 
     * @param engine
     * @param url
     * @param credentials
     * @throws ServiceException 
     */
    private static Map<String, Object> updateDatabaseCredentialsFromUrl(String engine, String url, Map<String, Object> credentials) throws ServiceException {
    	      
    	// Engines other than Oracle and DB2 leave the credentials unchanged.
    	switch(engine) {
    	
    	case "Oracle":
    		credentials.put("path", getDatabasePath(url));
    		break;
    		
    	case "DB2":
    		credentials.put("path", null);
    		String schema = null;
    		String database = null;
    		
    		/* split DB2 URL by the delimeters ";", ":", "="*/
    		String[] splitUrl = url.toLowerCase().split("([;:=])");
    		for(int i = 0; i < splitUrl.length; i++)
    		{
    			/*during split of url, if currentSchema was defined, schema name follows label */
    			if(splitUrl[i].equals("currentschema"))
    				schema = splitUrl[i + 1];
    		
    			/*during split of url, database name follows "/" */
    			if(splitUrl[i].contains("/"))
    				database = splitUrl[i].substring(splitUrl[i].indexOf("/") + 1);
    			
    			if(schema != null && database != null)
    				break;
    				
    		}
    		credentials.put("schema", schema);
   		credentials.put("database", database);
    	}
    	
    	return credentials;
    }

    
    /**
     * Method: getDatabasePath 
     */
    private static String getDatabasePath(TransactionSource source, RulesService rsi) throws ServiceException {
        String doaAcronym = source.name();
        String path = sasAccessPathNames.get(doaAcronym);
        String url = null;
        // Only a missing cache entry triggers the metadata URL lookup; a failure is logged and
        // rethrown as ServiceException.
        if (path == null) {
            try {
                url = rsi.getDatabaseMetadataURL(source);
                path = getDatabasePath(url);
                sasAccessPathNames.put(doaAcronym, path);
            } catch (Exception e) {
                String msg = "Unable to lookup database URL for " + doaAcronym + "': " + e + " " + e.getMessage();
                log.error(msg);
                throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.lookupUrlFailed.fmt.txt", new String[] { doaAcronym, e.getMessage() }), e);
            }
        }
        return path;
    }
    
    /**
     * Method: getDatabasePath 
     */
    private static String getDatabasePath(String url) {

        /* remove url components that are not to be used in database.configuration */        
        String path = url;
        // Each prefix is stripped at most once and only in array order. Example:
        // "jdbc:oracle:thin:@//dbhost:1521/ORCL" becomes "dbhost:1521/ORCL".
        for(int ii=0; ii<DATABASE_URL_PREFIXES_TO_REMOVE.length; ii++)
        {
            if(path.startsWith(DATABASE_URL_PREFIXES_TO_REMOVE[ii]))	// "jdbc:", "db2:", "oracle:", "thin:", "@", "//"	
            	path = path.substring(DATABASE_URL_PREFIXES_TO_REMOVE[ii].length());
        }
        return path;
    }
    
}
