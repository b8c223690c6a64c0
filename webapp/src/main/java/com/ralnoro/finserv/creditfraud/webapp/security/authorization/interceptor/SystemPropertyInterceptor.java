package com.ralnoro.finserv.creditfraud.webapp.security.authorization.interceptor;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.webapp.service.SystemProperty;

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
 * A meta authorization process that is defined by the list of privileges
 * associated with a system property's type.  Users must have all the
 * privileges required for the system property type to be authorized
 * for a system property of that type.
 */
public class SystemPropertyInterceptor implements MethodInterceptor, Serializable 
{
    private static final long serialVersionUID = 7546713171848026485L;
    
    /**
     * Maps a property type to the privileges it requires. A type with no entry needs no privilege,
     * so its properties always pass.
     */
    private Map<String,Set<String>> _propertyTypePrivs = new HashMap<String,Set<String>>();
    private AuthorizationManager _authorizationManager;

    public void setPropertyTypePrivileges(Properties propertyTypePrivileges) 
    {
        for (Object propertyType : propertyTypePrivileges.keySet()) {
        
            // Get each privilege, which should be comma delimited and store in a set for
            // each property type
            String privs = propertyTypePrivileges.getProperty((String)propertyType);
            Set<String> privSet = new HashSet<String>();
            // Entries are not trimmed, so "a, b" requires "a" and " b". Each key replaces any set
            // stored for it by an earlier call.
            String[] privArray = privs.split(",");
            for (String priv : privArray) {
                privSet.add(priv);
            }
            _propertyTypePrivs.put((String)propertyType, privSet);
        }
    }
    
    /* 
     * (non-Javadoc)
     * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
     */
    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable
    {
        // Cycle through each argument and verify authorization
        Object[] args = methodInvocation.getArguments();
        // A null argument array is treated as no arguments.
        for (int i=0; args!=null && i<args.length; i++) {
            authorizeForItem(args[i]);
        }
        
        // Arguments are checked before the call, so a failed check stops it from running; the
        // return value is checked only after the call has already run.
        Object obj = methodInvocation.proceed();
        // Verify authorization on the returned value as well
        if (obj!=null) {
            authorizeForItem(obj);
        }
        return obj;
    }

    /**
     * Given an object or list of objects, determine which ones are system properties and
     * therefore must be authorized.
     * 
     * @param obj to process which can be a list or singular object
     * @throws AuthorizationException if any item does not have sufficient privileges
     */
    private void authorizeForItem(Object obj) throws AuthorizationException
    {
        if (obj == null) {
            return;
        }

        // Only direct elements of a List are checked; other collections, arrays and lists inside
        // lists are not inspected, and elements that are not a SystemProperty are skipped.
        if (obj instanceof List<?>) {
            List<?> items = (List<?>) obj;
            for (Object item : items) {
                if (item instanceof SystemProperty) {
                    checkAuthorization((SystemProperty) item);                
                }
            }
        } else if (obj instanceof SystemProperty) {
            checkAuthorization((SystemProperty) obj);
        }
    }

    /**
     * Ensure that the system property is authorized based on the required privileges
     * for its type
     * 
     * @param property to verify access against
     * @throws AuthorizationException if any privileges for the property's type are not allowed
     */
    private void checkAuthorization(SystemProperty property) throws AuthorizationException 
    {
        Set<String> privs = _propertyTypePrivs.get(property.getType());
        if (privs != null) {
            // Every listed privilege must be granted, and the first missing one throws. HashSet
            // order is not fixed, so which missing privilege is hit first may vary.
            for (String priv : privs) {
                if (!_authorizationManager.isAuthorizedForPrivilege(priv)) {    
                    throw new AuthorizationException(new ResourceEntry(
                            "fcm.exp.systemPropertyInterceptor.systemPropertyProblem.fmt.txt", new String[]{property.getName()}));
                }
            }
        }
    }
    
    /**
     * Allow the authorization manager to be set for later use.
     * 
     * @param authorizationManager for checking the user's privileges
     */
    public void setAuthorizationManager(AuthorizationManager authorizationManager) 
    {
        _authorizationManager = authorizationManager;
    }
}
