package com.ralnoro.finserv.common.analysis.data.model.queries;

/**
 * Enum used for setting the use of the generic cacheing or 'partial', which only enables
 * it for query types that are cacheable
 * 
 *
 */
public enum RequestCacheEnum {
    /**
     * The lowercase names are separate from the constant names. withName uppercases its input, so
     * "partial" maps to PARTIAL.
     */
    ON("on"), PARTIAL("partial"), OFF("off"), DISABLED("disabled");

    private String name;
    private static final String REQ_CACHE = "request_cache";

    /**
     * Enum Constructor
     * 
     * @param name0 The name to set for the enum
     */
    private RequestCacheEnum(String name0) {
        this.name = name0;
    }

    /**
     * Get the name of the enum
     * 
     * @return The name of the enum
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns whether or not the enum is enabled
     * 
     * @return Status of enum enabled state
     */
    public boolean isEnabled() {
        boolean ret = false;
        // OFF and DISABLED both report false. Only DISABLED leaves the parameter out entirely.
        if (this == ON || this == PARTIAL)
            ret = true;

        return ret;
    }

    /**
     * Method used for URI builder retrieve request parameter
     * 
     * @param isRequestCached The base state of the request cache -> This is used for the
     *        partial state to determine the value
     * @param prefix Optional prefix put before the parameter
     * @return The builder that contains the parameter
     */
    public StringBuilder getURIParameter(boolean isRequestCached) {
        return getURIParameter(isRequestCached, null);
    }

    public StringBuilder getURIParameter(boolean isRequestCached, String prefix) {
        StringBuilder ret = new StringBuilder();

        // DISABLED yields an empty builder, without the prefix either.
        if (this == DISABLED)
            return ret;

        if (prefix != null)
            ret.append(prefix);

        ret.append(REQ_CACHE);
        ret.append("=");

        // With prefix "&", ON gives "&request_cache=true".
        if (this == ON) {
            ret.append(Boolean.TRUE);
        } else if (this == OFF) {
            ret.append(Boolean.FALSE);
        } else if (this == PARTIAL) {
            // PARTIAL defers to the caller's cacheability flag.
            if (isRequestCached) {
                ret.append(Boolean.TRUE);
            } else {
                ret.append(Boolean.FALSE);
            }
        }

        return ret;
    }

    /**
     * Search for a certain enum by name partially lower case match valueOf
     * 
     * @param name The name to match for an enum
     * @return An enum of required name
     */
    public static final RequestCacheEnum withName(String name) {
        // valueOf throws IllegalArgumentException for an unknown name; a null name fails on
        // toUpperCase.
        return RequestCacheEnum.valueOf(name.toUpperCase());
    }

    /**
     * This never returns ON or DISABLED.
     */
    public static final RequestCacheEnum withPartialOrOff(boolean enable) {
        RequestCacheEnum ret = RequestCacheEnum.OFF;

        if (enable)
            ret = RequestCacheEnum.PARTIAL;

        return ret;
    }
}
