package com.ralnoro.finserv.creditfraud.common.util;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.DAO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Dynamically loads properties from database that need to be injected into the Spring context.  The
 * intention is to prevent having a horde of database constants defined as Spring properties at application
 * startup.  Instead, those constants are resolved from the database as needed when they are looked up
 * in the map returned by {@link #getProperties()}.  If a property is newly added to the database, then
 * the lookup will be able to resolve it.  Hence, no bean definitions will need to be updated as part of
 * the new property introduction.
 * <p>
 * Property names ending in "list" (case-insensitive) are loaded as lists.
 * 
 * @see org.springframework.beans.factory.config.PropertyPlaceholderConfigurer
 * @see org.springframework.beans.factory.config.PropertyOverrideConfigurer
 */
public class SpringDynamicPropertyPathLoader {
	
	/**
	 * The whole name must match: at least one word character followed by "list" in any case.
	 * "accountList" and "ACCOUNTLIST" match, but "list" alone and "a.list" do not.
	 */
	private static final Pattern RETRIEVE_LIST_PATTERN = Pattern.compile("\\w+[Ll][Ii][Ss][Tt]$");
	
	/**
	 * Holds the reference to the DAO that performs the resolution of the properties from the
	 * underlying datastore.
	 */
	private DAO _dao;
    /**
     * Prefix used when fetching the data from the underlying datastore.
     */
    private String _prefix = "get";

	/**
	 * Only get resolves values, and each call goes to the DAO with no caching. containsKey, size
	 * and keySet all see an empty map.
	 */
	private final Map _callbackMap = Collections.unmodifiableMap(new CallbackMap());
	
	public SpringDynamicPropertyPathLoader() {
		super();
	}
	
	/**
	 * Sets the reference to the persistence object to use for loading properties from the database.
	 * 
	 * @param dao the DAO to use in retrieving the properties from the table.
	 */
	public void setDAO(final DAO dao) {
		this._dao = dao;
	}

	/**
	 * Sets the prefix to use when generating the command names for loading the properties from the
	 * underlying datastore.
	 * <p>
	 * If not specified, a value of "get" will be used.

	 * @param prefix A prefix to apply to the name of the command that is generated for the
	 * database call.
	 */
	public void setCommandPrefix(final String prefix) {
		this._prefix= prefix;
	}

	/**
	 * Returns an Map instance that defers property resolution.
	 * 
	 * @return an Map instance that defers property resolution.
	 */
	public Map getProperties() {
		return _callbackMap;
	}
	
	/**
	 * Loads the property name from the database using "DAO.retrieveList(java.lang.String, java.util.Map)"
	 * for names ending in "list" and "DAO.retrieve(java.lang.String, java.util.Map)" otherwise.
	 */
	protected Object loadProperty(final String propertyName) {
		
		if (propertyName == null) {
			return null;
		}
		
		// This decides between retrieveList and retrieve below.
		final boolean retrieveList = RETRIEVE_LIST_PATTERN.matcher(propertyName).matches();
		
		final StringBuffer command = new StringBuffer();
		
		// With the default prefix, "accountList" becomes the command "getAccountList". With an
		// empty prefix the name is used unchanged.
		if (!StringUtil.isEmpty(_prefix)) {
		    command.append(_prefix).append(StringUtils.capitalize(propertyName));
		} else {
			command.append(propertyName);
		}

		// No parameter map is passed, and the DAO result is returned as is, including null.
		final Object value = (retrieveList) ? 
			_dao.retrieveList(command.toString(), null) : _dao.retrieve(command.toString(), null);

		return value;
	}
	
	private class CallbackMap extends HashMap {
		public CallbackMap() {
			// Capacity 0, because no entries are ever stored.
			super(0);
		}

		public Object get(final Object key) {
			// A null key returns null without a DAO call.
			if (key == null) {
				return null;
			}
			
			return loadProperty(key.toString());
		}
	}

}
