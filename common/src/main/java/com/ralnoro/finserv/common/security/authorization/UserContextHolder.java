package com.ralnoro.finserv.common.security.authorization;

import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.services.user.UserContextInterface;

/**
 * UserContextHolder stores the user context for each thread.
 */
public class UserContextHolder
{
   private static ThreadLocal<UserContextInterface> local = new ThreadLocal<UserContextInterface>();

   /**
    * Sets the user context for this thread.
    *
    * @param userContextInterface The user context to store.
    */
   public static void setUserContext(UserContextInterface userContextInterface)
   {
      local.set(userContextInterface);
   }

   /**
    * Removes the stored user context for this thread.
    */
   public static void clear()
   {
      local.set(null);
   }

   /**
    * Retrieves the currently stored user context for this thread.
    *
    * @return The user context of this thread.
    * @throws AuthorizationException If the user context cannot be found.
    */
   public static UserContextInterface getUserContext()
      throws AuthorizationException
   {
      UserContextInterface userContext = local.get();

      if (userContext == null)
      {
         throw new AuthorizationException(new ResourceEntry("finserv.common.security.usercontext.missing.txt"));
      }

      return userContext;
   }

   /**
    * Ensures no construction.
    */
   private UserContextHolder() {}
}
