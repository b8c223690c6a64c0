package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * Used to enable or disable cache of search requests.
 */
public enum RequestCacheEnum
{
	/**
	 * Search request will be cached, 'request_cache=true' will be set.
	 * This parameter reduces query times, by storing search results.
	 */
	ON("on"),
	/**
	 * Search request will be cached if needed, otherwise 'request_cache=false' will be appended.
	 * This parameter reduces query times, by storing search results.
	 * This will determine at runtime if query should be cached
	 */
	PARTIAL("partial"),
	/**
	 * Search request will not be cached, 'request_cache=false' will be set.
	 */
	OFF("off"),
	/**
	 * Search request cache enum is disabled; no parameter is added.
	 */
	DISABLED("disabled");
	
	private String name;
	private static final String REQ_CACHE = "request_cache";

	/**
	 * The stored name is the lowercase constant name, so withName(getName()) returns the same
	 * constant.
	 */
	RequestCacheEnum(String name)
	{
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	
	/**
	 * True for ON and PARTIAL; OFF and DISABLED report not enabled.
	 */
	public boolean isEnabled()
	{
		boolean ret = false;
		if (this == ON || this == PARTIAL)
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * Returns the URI param 
	 * @param isRequestCached whether a PARTIAL request should be cached
	 * @param prefix if included query param is returned. Ex '?' or '&'
	 * @return the request cache parameter, empty when DISABLED
	 */
	public StringBuilder getURIParameter(boolean isRequestCached, String prefix)
	{
		StringBuilder ret = new StringBuilder();
		// DISABLED gives an empty builder, without the prefix.
		if (this == DISABLED)
		{
			return ret;
		}
		
		if(prefix != null)
		{
		  ret.append(prefix);
		}
		
		ret.append(REQ_CACHE);
		ret.append("=");
		// With prefix "&", ON gives "&request_cache=true" and OFF gives "&request_cache=false".
		// isRequestCached only matters for PARTIAL. A null prefix gives the bare parameter.
		if (this == ON)
		{
			ret.append(Boolean.TRUE);
		}
		else if (this == OFF)
		{
			ret.append(Boolean.FALSE);
		}
		else if (this == PARTIAL)
		{
			if (isRequestCached == true)
			{
				ret.append(Boolean.TRUE);
			}
			else
			{
				ret.append(Boolean.FALSE);
			}
		}
		return ret;
	}
	
	public static final RequestCacheEnum withName(String name){
		// Lookup by constant name in any case; an unknown name throws IllegalArgumentException and
		// null throws NullPointerException.
		return valueOf(name.toUpperCase());
	}

	/**
	 * Returns either PARTIAL or OFF back depending on the boolean 
	 * @param enable TRUE selects PARTIAL, FALSE selects OFF
	 * @return PARTIAL or OFF
	 */
	public static final RequestCacheEnum withPartialOrOff(boolean enable)
	{
		RequestCacheEnum ret = OFF;
		if (enable == true)
		{
			ret = PARTIAL;
		}
		return ret;
	}
};
