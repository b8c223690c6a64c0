package com.ralnoro.finserv.creditfraud.common.security;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.creditfraud.common.domain.EntityType;

import java.util.List;

/**
 * Authorization manager providing common authorization helper methods.
 */
public interface AuthorizationManager extends com.ralnoro.finserv.common.security.authorization.AuthorizationManager
{
	public static final String BEAN_NAME = "authorizationManager";

	/**
	 * Gets the code for the current principal's MultiOrg node.
	 * 
	 * @return The code of the principal's MultiOrg node, or null
	 */
	public String getMultiOrg() throws AuthorizationException;

	public List<Integer> getMultiOrgs() throws AuthorizationException;

	public boolean isAuthorizedForMultiOrg(Integer multiOrgId) throws AuthorizationException;

	public List<EntityType> getAlertTypes() throws AuthorizationException;

	public boolean isAuthorizedForAlertType(EntityType alertType) throws AuthorizationException;

	public List<Long> getBusinessUnits() throws AuthorizationException;

	public boolean isAuthorizedForBusinessUnit(Long businessUnitId) throws AuthorizationException;
}
