/*
 * Guards calls on a proxied target with privilege rules configured per method name. Rule text is
 * parsed by PrivilegeAttributeEditor into PrivilegeAttribute objects, which are kept in a map
 * keyed by exact name or by asterisk pattern. invoke looks up the rule for each call and refuses
 * calls that no rule protects. Otherwise it asks the AuthorizationManager about each listed
 * privilege before letting the call proceed.
 */
package com.ralnoro.finserv.common.security.authorization.interceptor;

import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.security.authorization.AuthorizationManager;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MethodAuthorizationInterceptor implements MethodInterceptor, Serializable
{

   private Map _methodPrivileges = new HashMap();

   public void setMethodPrivileges(Properties methodPrivileges)
   {
      // One editor is reused for every entry, and each setAsText replaces its value, which is read
      // at once. An empty property value yields a null rule, which invoke later rejects.
      PrivilegeAttributeEditor pae = new PrivilegeAttributeEditor();

      for (Iterator it = methodPrivileges.keySet().iterator(); it.hasNext(); )
      {
         String methodName = (String) it.next();
         String value = methodPrivileges.getProperty(methodName);
         pae.setAsText(value);
         PrivilegeAttribute pa = (PrivilegeAttribute) pae.getValue();
         addPrivilegedMethod(methodName, pa);
      }
   }

   public void addPrivilegedMethod(String methodName, PrivilegeAttribute attr)
   {
      log.debug("Adding Privileged method [" + methodName + "] with attribute [" + attr + "]");
      _methodPrivileges.put(methodName, attr);
   }


   protected final static Log log = LogFactory.getLog(MethodAuthorizationInterceptor.class);

   private AuthorizationManager _authorizationManager;

   private static final long serialVersionUID = 3977585792325267504L;

   public Object invoke(MethodInvocation methodInvocation) throws Throwable
   {
      String methodName = methodInvocation.getMethod().getName();
      String className = methodInvocation.getMethod().getDeclaringClass().getName();
      // Reduces the declaring class to its simple name, e.g. com.x.AccountService to
      // AccountService, for use in messages and in the Object test below.
      if(className.lastIndexOf('.') >= 0)
      {
         className = className.substring(className.lastIndexOf('.') + 1);
      }

      // Methods declared by any class simply named Object, in any letter case, such as toString on
      // java.lang.Object, skip all checks.
      if ("Object".equalsIgnoreCase(className))
      {
         return methodInvocation.proceed();
      }

      PrivilegeAttribute attr = getMethodPrivilege(methodName);
      // Calls are denied by default: with no matching rule, or a rule with no names, the target is
      // never called.
      if ((attr == null) || (attr.getPrivilegeNames().size() == 0))
      {
         log.warn("No privilege protecting method:  " + className + "." + methodName);
         throw new AuthorizationException(new ResourceEntry("fcm.exp.methodAuthorizationInterceptor.invoke.msg1.fmt.txt", new String[]{className, ".", methodName }));
      }

      authorizeForPrivileges(className, methodName, attr);

      Object[] args = methodInvocation.getArguments();
      for(int i = 0; (args != null) && (i < args.length); i++)
      {
          authorizeForItem(className, methodName, args[i]);
      }

      Object obj = methodInvocation.proceed();
      if (obj != null)
      {
         authorizeForItem(className, methodName, obj);
      }
      return obj;
   }

   /*
    * Item-level authorization for arguments and return values; currently performs no checks.
    */
   private void authorizeForItem(String className, String methodName, Object obj) throws AuthorizationException
   {
   }


   /*
    * Authorize for privilege specified in declarative security
    */
   private void authorizeForPrivileges(String className, String methodName, PrivilegeAttribute attr) throws AuthorizationException
   {
      int privAuthorizationCount = 0;
      // Counts the listed privileges the user holds. ALL(a,b) with only b granted counts 1 against
      // a size of 2 and is refused, while ANY(a,b) accepts the same count. A lone * counts one and
      // stops the loop, which passes both modes because the editor only builds it as a one-entry
      // list. An empty name is skipped but still counts in the size.
      for(String priv : attr.getPrivilegeNames())
      {
         log.debug("Method Called =" + className + "." + methodName + " with priv =" + priv);
         if (StringUtil.isEmpty(priv))
         {
            log.warn("Privilege is missing or null:" + className + "." + methodName);
            continue;
         }
         else if ("*".equals(priv))
         {
            // valid if no other item specified.
            privAuthorizationCount++;
            break;
         }
         else
         {
            if(_authorizationManager.isAuthorizedForPrivilege(priv))
            {
               ++privAuthorizationCount;
            }
         }
      }
      if (((attr.isRequireAllPrivileges() == true) && (privAuthorizationCount != attr.getPrivilegeNames().size())) ||
          ((attr.isRequireAllPrivileges() == false) && (privAuthorizationCount == 0)))
      {
         // A configured message replaces the resource text and is suffixed with :(Class.method).
         if (StringUtil.isEmpty(attr.getErrorMessage()))
         {
            throw new AuthorizationException(new ResourceEntry("fcm.exp.methodAuthorizationInterceptor.authorizeForPrivileges.msg1.fmt.txt", new String[]{className, ".", methodName }));
         }
         else
         {
            throw new AuthorizationException(attr.getErrorMessage() + ":(" + className + "." + methodName + ")");
         }
      }
   }

   public void setAuthorizationManager(AuthorizationManager authorizationManager)
   {
      _authorizationManager = authorizationManager;
   }

   private PrivilegeAttribute getMethodPrivilege(String methodName)
   {
      // An exact name wins. Otherwise every key is tried as a pattern and the last match in
      // HashMap iteration order is kept, so which of several overlapping patterns applies depends
      // on that order.
      PrivilegeAttribute priv = (PrivilegeAttribute)_methodPrivileges.get(methodName);
      if ( priv == null )
      {
         Set keys = _methodPrivileges.keySet();
         if ( keys != null ) {
            Iterator iter = keys.iterator();
            while ( iter.hasNext() ) {
               String key = (String) iter.next();
               if ( isNameMatch(key,methodName) )
               {
                  priv = (PrivilegeAttribute) _methodPrivileges.get(key);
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
   private boolean isNameMatch(String name, String methodName)
   {
       // A trailing asterisk matches by prefix and a leading one by suffix, so get* and *Account
       // both match getAccount. A bare * matches every name, and keys without an asterisk never
       // match.
       return (name.endsWith("*") && methodName.startsWith(name.substring(0,name.length()-1))) || (name.startsWith("*") && methodName.endsWith(name.substring(1,name.length())));
   }

}
