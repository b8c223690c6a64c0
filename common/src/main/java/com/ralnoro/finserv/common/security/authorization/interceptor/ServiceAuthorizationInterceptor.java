/*
 * Guards service calls with a privilege table each service publishes itself, plus checks on owned
 * data. Each call reads the target's public SERVICE_METHOD_PRIVILEGES map by reflection and finds
 * the entry for the method by exact name or asterisk pattern. It then asks the
 * AuthorizationManager whether the user holds that privilege. OwnedItem arguments are checked
 * before the call, and a List or OwnedItem result after it. A missing table, a missing entry or
 * any failed check ends in an AuthorizationException.
 */
package com.ralnoro.finserv.common.security.authorization.interceptor;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.security.authorization.OwnedItem;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceAuthorizationInterceptor implements MethodInterceptor, Serializable
{

   private static final long serialVersionUID = 3977585792325267504L;

   protected final static Log log = LogFactory.getLog(ServiceAuthorizationInterceptor.class);

   private AuthorizationManager _authorizationManager;

   public Object invoke(MethodInvocation methodInvocation) throws Throwable
   {

      Object service = methodInvocation.getThis();
      Map privs = null;

      try
      {
         // getField finds only public fields, declared or inherited, and a static one works too.
         // Reflection failures are just logged at debug level and end in the missing-table error
         // below.
         privs = (Map) service.getClass().getField("SERVICE_METHOD_PRIVILEGES").get(service);
      }
      catch (IllegalArgumentException e)
      {
         log.debug(e);
      }
      catch (SecurityException e)
      {
         log.debug(e);
      }
      catch (IllegalAccessException e)
      {
         log.debug(e);
      }
      catch (NoSuchFieldException e)
      {
         log.debug(e);
      }

      // A service without a readable table is refused outright.
      if ( privs == null ) {
         throw new AuthorizationException(new ResourceEntry("fcm.exp.serviceAuthorizationInterceptor.noPrivileges.txt"));
      }

      String methodName = methodInvocation.getMethod().getName();
      String className = methodInvocation.getMethod().getDeclaringClass().getName();
      if(className.lastIndexOf('.') >= 0)
      {
         className = className.substring(className.lastIndexOf('.') + 1);
      }

      // There is no exemption for methods declared by Object here, so an intercepted toString or
      // equals also needs an entry.
      Object privilege = getMethodPrivilege(privs, methodName);
      if (privilege == null)
      {
         log.warn("No privilege protecting method:  " + className + "." + methodName);
         throw new AuthorizationException(new ResourceEntry("fcm.exp.serviceAuthorizationInterceptor.noPrivilegeMethod.fmt.txt", new String[]{className, ".", methodName }));
      }

      log.debug("Method Called =" + className + "." + methodName + " with priv =" + privilege);

      // The map value goes to the manager as is, without being parsed into names or ANY and ALL
      // rules.
      if (!_authorizationManager.isAuthorizedForPrivilege(privilege))
      {
         throw new AuthorizationException(new ResourceEntry("fcm.exp.serviceAuthorizationInterceptor.unauthorized.fmt.txt", new String[]{className, ".", methodName }));
      }

      Object[] args = methodInvocation.getArguments();
      for(int i = 0; (args != null) && (i < args.length); i++)
      {
          if (args[i] instanceof OwnedItem)
          {
              if (!_authorizationManager.isAuthorizedForItem((OwnedItem)args[i]))
              {
                  throw new AuthorizationException(new ResourceEntry("fcm.exp.serviceAuthorizationInterceptor.unauthorized.msg2.fmt.txt", new String[]{className, ".", methodName }));
              }
          }
      }

      // Result checks run after the target has completed, so a refused result is never returned,
      // but the call's effects have already happened.
      Object obj = methodInvocation.proceed();
      // A List is checked as a whole through isAuthorizedForItems; results of other types are
      // returned unchecked.
      if (obj instanceof List)
      {
          if (!_authorizationManager.isAuthorizedForItems((List)obj))
          {
              throw new AuthorizationException(new ResourceEntry("fcm.exp.serviceAuthorizationInterceptor.unauthorized.msg3.fmt.txt", new String[]{className, ".", methodName }));
          }
      }
      else if (obj instanceof OwnedItem)
      {
          if (!_authorizationManager.isAuthorizedForItem((OwnedItem)obj))
          {
              throw new AuthorizationException(new ResourceEntry("fcm.exp.serviceAuthorizationInterceptor.unauthorized.msg4.fmt.txt", new String[]{className, ".", methodName }));
          }
      }
      return obj;
   }

   public void setAuthorizationManager(AuthorizationManager authorizationManager)
   {
      _authorizationManager = authorizationManager;
   }

   protected Object getMethodPrivilege(Map privs, String methodName)
   {
      Object priv = null;
      // An exact name wins. Otherwise the first key that matches as a pattern in the map's
      // iteration order is returned, e.g. find* for findAccounts.
      priv = privs.get(methodName);
      if ( priv == null )
      {
         Set keys = privs.keySet();
         if ( keys != null ) {
            Iterator iter = keys.iterator();
            while ( iter.hasNext() ) {
               String key = (String) iter.next();
               if ( isNameMatch(key,methodName) )
               {
                  return privs.get(key);
               }
            }
         }
      }
      return priv;
   }

   /**
    * Checks to see if the input methodname matches the pattern.
    * @param name the pattern to check against
    * @param methodName the method name to check
    * @return boolean true if the method name matches or false if no match
    */
   protected boolean isNameMatch(String name, String methodName)
   {
       // A trailing asterisk matches by prefix, a leading one by suffix, and a bare asterisk
       // matches any name.
       return (name.endsWith("*") && methodName.startsWith(name.substring(0,name.length()-1))) || (name.startsWith("*") && methodName.endsWith(name.substring(1,name.length())));
   }

}
