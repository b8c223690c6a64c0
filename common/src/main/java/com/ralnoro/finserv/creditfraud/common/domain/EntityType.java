/*
 * Maps each entity kind to a one-letter code and a flag for whether it depends on an account;
 * convert turns a code back into its constant.
 */
package com.ralnoro.finserv.creditfraud.common.domain;

public enum EntityType
{
		CUSTOMER("X", false),
		ACCOUNT("A", false),
		CARD("C", true),
		PHONE_USER_ID("P", false),
		ONLINE_USER_ID("O", false),
        ACH("H", true),
        WIRE("W", true),
        T("T", false);
	
    private final String _code;
    private boolean _accountDependent;

    private EntityType(String code, boolean accountDependent)
    {
        _code = code;
        _accountDependent = accountDependent;
    }
    
    public String getCode()
    {
        return _code;
    }
    
    public boolean isAccountDependent()
    {
    	return _accountDependent;
    }
    
    /**
     * Matching ignores case and follows declaration order, so "c" gives CARD; an unknown or null
     * code returns null.
     */
    public static EntityType convert(String entityType)
    {
    	for (EntityType e : EntityType.values()) {
		  if (e.getCode().equalsIgnoreCase(entityType)) {
			return e;
		  }
		}
    	return null;
    }

}
