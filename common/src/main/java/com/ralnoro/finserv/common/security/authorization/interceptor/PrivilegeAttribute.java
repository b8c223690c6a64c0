/*
 * Holds one parsed privilege rule: the privilege names, whether all of them or just one must be
 * held, and an optional custom denial message.
 */
package com.ralnoro.finserv.common.security.authorization.interceptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrivilegeAttribute
{
   private List<String> _privilegeNames;
   private String _errorMessage;
   /**
    * Defaults to requiring every listed privilege; only an ANY( wrapper in the editor turns it
    * off.
    */
   private boolean _requireAllPrivileges = true;

   public PrivilegeAttribute()
   {
       _privilegeNames = new ArrayList<String>();
   }

   /**
    * Returns the live list, which the editor fills by adding to it directly.
    */
   public List<String> getPrivilegeNames()
   {
      return _privilegeNames;
   }

   public void setPrivilegeNames(List<String> privilegeNames)
   {
      // Keeps the passed list itself as this rule's list.
      _privilegeNames = privilegeNames;
   }

   public String getErrorMessage()
   {
      return _errorMessage;
   }

   public void setErrorMessage(String errorMessage)
   {
      _errorMessage = errorMessage;
   }

   public String toString()
   {
      // Each name is followed by a comma, including the last.
      StringBuffer sb = new StringBuffer(100);
      sb.append(" Privilege Attribute:");
      for(Iterator<String> it = _privilegeNames.iterator(); it.hasNext();)
      {
         String name = it.next();
         sb.append(name);
         sb.append(',');
      }
      sb.append(" Error Message:");
      sb.append(getErrorMessage());
      return sb.toString();
   }

   public boolean isRequireAllPrivileges()
   {
      return _requireAllPrivileges;
   }

   public void setRequireAllPrivileges(boolean b)
   {
      _requireAllPrivileges = b;
   }
}
