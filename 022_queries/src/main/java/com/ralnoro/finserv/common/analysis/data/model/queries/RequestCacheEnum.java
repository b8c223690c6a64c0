package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * Request cache mode, rendered as the Elasticsearch request_cache URI parameter.
 */
public enum RequestCacheEnum {

    /**
     * Perform a search everywhere (even if the query is not potentially
     * cachable).
     */
    ON("on"),

    /**
     * Perform a search on potentially cachable queries (an attempt is made to
     * retrieve the search from the backend cache).
     */
    PARTIAL("partial"),

    /**
     * Do not perform any search against cache.
     */
    OFF("off");

    private String name;
    private static final String REQ_CACHE = "request_cache";

    /**
     * Constructor for a cached enumeration
     * @param name The readable name of the cached queries
     */
    private RequestCacheEnum(String name) {
        this.name = name;
    }

    /**
     * Returns the cached name.
     * @return Short string with human readable name for the queries cached
     */
    public String getName() {
        return name;
    }

    public boolean isEnabled(){

        boolean ret = false;
        // OFF is the only disabled mode.
        if ((this == ON) || (this == PARTIAL)){
            ret = true;
        }
        return ret;
    }

    /**
     * Gets the attribute for URI query string of the request cache value.
     * request_cache=false/true in URI query string.
     * Used Elastic Search query request_cache parameter.
     * @param isRequestCachable bool to test is query and result set is cachable. Cachable means request_cache=true
     * @return The URI query string containing the request cache setting.
     */
    public StringBuilder getURIParameter(boolean isRequestCachable) {

        // ON always yields "request_cache=true" and OFF always "request_cache=false", whatever the
        // argument. PARTIAL yields true only when isRequestCachable is true.
        StringBuilder ret = new StringBuilder();
        ret.append(REQ_CACHE);
        ret.append("=");
        if (this == ON){
            ret.append(Boolean.TRUE);
        }else if(this == OFF){
            ret.append(Boolean.FALSE);
        }else if(this == PARTIAL){
            if (isRequestCachable){
                ret.append(Boolean.TRUE);
            }else{
                ret.append(Boolean.FALSE);
            }
        }

        return ret;
    }

    /**
     * Constructs the Cached Enumeration from a string.
     * @param name The constant name of the Enumeration, case insensitive.
     * @return The queries to cache in the form of an attribute.
     */
    public static final RequestCacheEnum withName(final String name) {
        // Matches constant names, not the lowercase name field, so "partial" gives PARTIAL.
        // Upper-casing uses the default locale. An unknown name makes valueOf throw
        // IllegalArgumentException.
        return RequestCacheEnum.valueOf(name.toUpperCase());
    }
    

    /**
     * Never returns ON.
     */
    public static final RequestCacheEnum withPartialOrOff(final boolean enable) {

        RequestCacheEnum ret = OFF;
        if (enable){
            ret = PARTIAL;
        }
        return ret;
    }
}
