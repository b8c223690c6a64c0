package com.ralnoro.finserv.common.security.authorization;

/**
 * Authorization manager a service may be handed (BaseService.setAuthorizationManager). The alert
 * generation server calls none of its members; the web application builds the full interface.
 */
public interface AuthorizationManager
{
	public static final String BEAN_NAME = "authorizationManager";
}
