/*
 * Loads runtime properties from the database through the inherited DAO, then applies overrides
 * from a debug.properties resource. Each row goes either into one shared map or into a map for its
 * sub type, and agsPropType records which kind each name is. Getters and setters use that flag to
 * choose between the shared map and the map of the instance named by the "instance" system
 * property. Setters write to the database first and then to the cache. init must run before any
 * other method, since the maps and the connection are set there.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.startup.LogManager;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Properties helper that retrieves all the runtime properties from the database.
 */
public class PropertyHelper extends BaseService {
    public static final String  BEAN_NAME = "agsPropertyHelper";
    private static final Logger log = LogManager.getLogger(PropertyHelper.class, LogManager.LogComponent.UTIL);
	
	/**
	 * Static, so it is shared by every PropertyHelper in the JVM. Once one override pass finishes
	 * without an exception, later passes log nothing.
	 */
	private static boolean  needToAdvertise = true; 		// Cause logging first time around	
	/**
	 * Taken once from the thread-local "sor" connection during init; every later DAO call here
	 * reuses it.
	 */
	protected java.sql.Connection sorconn;

    private Map<String, String> agsProperties;
    /**
     * Sub type name mapped to that sub type's own property names and values.
     */
    private Map<String, Map<String, String>> agsInstanceProperties;
    /**
     * True when a name was read with a non-default sub type; if a name comes in both ways, the
     * last row read decides.
     */
    private Map<String, Boolean> agsPropType;
    private String agsInstance;
    
    public void init() {
        sorconn = ServiceFactory.getThreadLocalConnection("sor");
        // If this is unset, instance-based getters find no map and return an empty string.
        agsInstance = System.getProperty("instance");
        
    	// retrieve all shared properties
    	agsProperties = new HashMap<String, String>();
        agsInstanceProperties = new HashMap<String, Map<String, String>>();
        agsPropType = new HashMap<String, Boolean>();
    	List<Map<String, Object>> props = (List<Map<String, Object>>)_dao.retrieveList("getProperties", new HashMap(), sorconn);
		for(Map<String, Object> prop : props){
			String name = (String)prop.get("PROPERTY_NAME");
			String value = (String)prop.get("PROPERTY_VALUE");
			String subtype = (String)prop.get("PROPERTY_SUB_TYPE");
			// Leading and trailing blanks in the sub type are stripped before it is used as a map
			// key.
			subtype = (null != subtype) ? subtype.trim() : subtype;
			if ( !StringUtil.isEmptyIgnoreSpace(name) ) {
				name = name.trim();
				// A blank sub type or "DEFAULT" in any case goes to the shared map. For example,
				// sub type "east" with name "x" is stored under
				// agsInstanceProperties["east"]["x"].
				if ( !StringUtil.isEmptyIgnoreSpace(subtype) && !"DEFAULT".equalsIgnoreCase(subtype) ) {
                    Map<String, String> instProp = agsInstanceProperties.get(subtype);
                    if ( instProp == null ) {
                        instProp = new HashMap<String, String>();
                        agsInstanceProperties.put(subtype, instProp);
                    }
                    instProp.put(name, value);
                    agsPropType.put(name, true);
				}
                else {
                    agsProperties.put(name, value);
                    agsPropType.put(name, false);
                }
			}
		}
		
		// Runs after the database load, so overrides replace the cached values; the database
		// itself is not changed.
		loadPropertyOverrides();
    }

    private void loadPropertyOverrides() {
    	try {
            // Check for instance specific properties
            Map<String, String> theProps = agsInstanceProperties.get(agsInstance);
            // Gives the current instance an empty map when the database had none for it. Overrides
            // and setProperty can then cache values for it.
            if (  !StringUtil.isEmptyIgnoreSpace(agsInstance) && theProps == null ) {
                theProps = new HashMap<String, String>();
                agsInstanceProperties.put(agsInstance, theProps);
            }
            // Check for debug.properties
            if (  agsProperties == null ) agsProperties = new HashMap<String, String>();
	    	// An absolute path at the classpath root; when the resource is absent, no overrides
	    	// are applied.
	    	InputStream in = this.getClass().getResourceAsStream("/debug.properties");
	    	if (in != null) {
    	    	Properties overrides = new Properties();
        	    overrides.load(in);  
	    		Iterator keyIter = overrides.keySet().iterator();
            	while (keyIter.hasNext()) {
            		String key = (String) keyIter.next();
            		String value = overrides.getProperty(key);
                    // Blank override values are skipped, so an override can't clear a property.
                    if ( !StringUtil.isEmptyIgnoreSpace(value)) {
                        value = value.trim();
                        if (needToAdvertise) {
                            // The old value shown comes from the shared map, even for an
                            // instance-based key.
                            log.info("Override property "+key+"="+agsProperties.get(key) + " with " +key+"="+value+" from debug.properties");
                        }
                        // Instance-based keys go to the current instance's map when there is one.
                        // Every other key goes to the shared map, including names that were not
                        // loaded from the database.
                        if ( theProps != null && isInstanceBased(key) ) theProps.put(key, value);
                        else                                            agsProperties.put(key, value);
                    }
            	}
	        }
    		needToAdvertise = false;
		} catch (Exception e) {
			// A failure is only logged; init still completes with whatever was loaded so far.
			log.warn("Error loading property overrides", e);
		}    		
	}  

    /**
     * get the value for given property name
     */
    public String getProperty(String name){
        // Instance-based names never look at the shared map.
        if (isInstanceBased(name)) return getProperty(name, agsInstance);
        String rval = agsProperties.get(name);
        // A missing name gives "" rather than null.
        return rval != null ? rval.trim() : "";
    }


    public String getProperty(String name, String instanceName) {
        // An unknown instance or a missing name also gives "".
        Map<String, String> instProps = agsInstanceProperties.get(instanceName);
        String rval = "";
        if ( instProps != null ) {
            rval = instProps.get(name);
            rval = rval != null ? rval.trim() : "";
        }
    	return rval;
	} 	
    
    /**
     * get the value for given property name
     */
    public String getProperty(String name, boolean fromDb){
        if (isInstanceBased(name)) return getProperty(name, agsInstance, fromDb);
        if(!fromDb)
        	return getProperty(name);
    	// Reads straight from the database, bypassing the cache and leaving it unchanged; the
    	// value is not trimmed.
    	return (String)_dao.retrieve("getProperty", name, sorconn);
    }


    public String getProperty(String name, String instanceName, boolean fromDb) {
        if (!fromDb) return getProperty(name, instanceName);
        Map<String, String> params = new HashMap<String,String>();
        params.put("name", name);
        params.put("instance", instanceName);
        return (String)_dao.retrieve("getInstanceProperty", params, sorconn);
    }

    /**
     * set property
     */
    public void setProperty(String name, String value) {
        // The routing depends on what init saw; a name unknown at load time is treated as shared.
        if (isInstanceBased(name)) {
            setProperty(name, value, agsInstance);
        }
        else {
            Map<String, String> params = new HashMap<String,String>();
            params.put("name", name);
            params.put("value", value);
            _dao.update("updateProperty", params, sorconn);

            // The cache is updated only after the DAO call returns.
            agsProperties.put(name, value);
        }
    }


    public void setProperty(String name, String value, String instanceName) {
        Map<String, String> params = new HashMap<String,String>();
        params.put("name", name);
        params.put("value", value);
        params.put("instance",  instanceName);
        _dao.update("updateInstanceProperty", params, sorconn);

        Map<String, String> instProps = agsInstanceProperties.get(instanceName);
        // If this instance has no cached map, only the database changes, and getProperty(name,
        // instance) keeps returning "".
        if ( instProps != null ) {
            instProps.put(name, value);
        }
    }

    /**
     * get a numeric value for given property name
     */
    public long getNumericProperty(String propName) throws ServiceException {
		String propStr = "";
		try {
			propStr = getProperty(propName);
			// For example, " 42 " is trimmed to 42. An empty or non-numeric value throws and is
			// wrapped with the name and raw text.
			long prop = (new Long(propStr.trim())).longValue();
			return prop;
		} 
		catch (Throwable ex) {
			throw new ServiceException("Error reading property " + propName + "=" + propStr, ex);
		}

    }

	public long getNumericProperty(String propName, long defaultValue) {
		long prop;
		try {
			prop = getNumericProperty(propName);
		} 
		catch (Throwable ex) {
			// Any failure gives the default; for example, "abc" with default 5 returns 5.
			prop = defaultValue;
		}

		return prop;

	}
    /**
     * get a boolean value for given property name
     */
    public Boolean getBooleanProperty(String propName) throws ServiceException {
		String propStr = "";
		Boolean prop = null;
		try {
			propStr = getProperty(propName);
			// Only "true", in any case, gives TRUE; a missing property ("") or any other text
			// gives FALSE.
			prop = Boolean.valueOf(propStr);
			return prop;
		} 
		catch (Throwable ex) {
			throw new ServiceException("Error reading property " + propName + "=" + propStr, ex);
		}

    }

    private Boolean isInstanceBased(String propName) {
        // Names not loaded from the database count as shared.
        Boolean rval = agsPropType.get(propName);
        return rval != null ? rval :  Boolean.FALSE;
    }

}
