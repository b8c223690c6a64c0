package com.ralnoro.finserv.creditfraud.common.security.authorization.interceptor;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.common.service.SystemProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * An interceptor implementation that throws an exception if privileges do not
 * match the privileges necessary for CRUD operations on properties with a
 * particular type.
 */
public class SystemPropertyInterceptor implements MethodInterceptor,
		Serializable {
	private static final long serialVersionUID = 7546713171848026485L;

	/**
	 * Maps a property type to the set of privileges required for CRUD
	 * operations on properties of that type.
	 */
	private Map<String, Set<String>> _propertyTypePrivs = new HashMap<String, Set<String>>();
	private AuthorizationManager _authorizationManager;

	/**
	 * @param propertyTypePrivileges
	 *            properties that map system property types to a
	 *            comma-separated String of privileges required for performing
	 *            CRUD operations on those types of properties
	 */
	public void setPropertyTypePrivileges(final Properties propertyTypePrivileges) {
		for (final Object propertyType:propertyTypePrivileges.keySet()) {
			final String privs = propertyTypePrivileges.getProperty((String)propertyType);
			final Set<String> privSet = new HashSet<String>();
			final String[] privArray = privs.split(",");
			for (final String priv: privArray) {
				privSet.add(priv);
			}
			_propertyTypePrivs.put((String)propertyType, privSet);

		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object invoke(final MethodInvocation methodInvocation) throws Throwable {
		// Check the arguments for authorization before execution
		final Object[] args = methodInvocation.getArguments();
		for (int i = 0; args != null && i < args.length; i++) {
			authorizeForItem(args[i]);
		}
		
		// Check the result for authorization after execution
		final Object obj = methodInvocation.proceed();
		if (obj != null) {
			authorizeForItem(obj);
		}
		
		return obj;
	}

	/**
	 * 
	 * @param obj
	 *            an object to perform authorization checks on
	 * @throws AuthorizationException
	 *             if any of the authorization checks fail
	 */
	@SuppressWarnings("unchecked")
	private void authorizeForItem(final Object obj)
			throws AuthorizationException {
		if (obj == null)
			return;

		// If the item is a list, check all the SystemProperty entries
		if (obj instanceof List<?>) {
			final List<SystemProperty> items = (List<SystemProperty>) obj;
			for (final Object item:items) {
				if (item instanceof SystemProperty) {
					checkAuthorization((SystemProperty)item);
				}
			}
		} else if (obj instanceof SystemProperty) {
			checkAuthorization((SystemProperty)obj);
		}
	}

	/**
	 * Check the authorization privileges
	 * 
	 * @param property
	 *            a system property
	 * @throws AuthorizationException
	 *             if the privilege checks fail
	 */
	private void checkAuthorization(final SystemProperty property) throws AuthorizationException {
		final Set<String> privs = _propertyTypePrivs.get(property.getType());
		if (privs != null) {
			for (final String priv:privs) {
				if (!_authorizationManager.isAuthorizedForPrivilege(priv)) {
					throw new AuthorizationException(new ResourceEntry("fcm.exp.systemPropertyInterceptor.systemPropertyProblem.fmt.txt",
							 new String[] {property.getName()}));
				}
			}
		}
	}

	/**
	 * Set the {@link AuthorizationManager} bean.
	 * 
	 * @param authorizationManager
	 *            the {@link AuthorizationManager} bean
	 */
	public void setAuthorizationManager(final AuthorizationManager authorizationManager) {
		_authorizationManager = authorizationManager;
	}
}
