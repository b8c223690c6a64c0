/*
 * Parses the text form of a privilege rule into a PrivilegeAttribute. For example, ANY(acctView,
 * acctEdit, "Access denied") gives require-all false, the names acctView and acctEdit, and the
 * message Access denied. Plain acctView,acctEdit requires both privileges.
 */
package com.ralnoro.finserv.common.security.authorization.interceptor;

import com.ralnoro.finserv.common.util.StringUtil;

import java.beans.PropertyEditorSupport;

import org.springframework.util.StringUtils;

public class PrivilegeAttributeEditor extends PropertyEditorSupport
{

   private static final String ERROR_MESSAGE_PREFIX = "\"";
   private static final String ERROR_MESSAGE_SUFFIX = "\"";

   @Override
   public void setAsText(String s) throws IllegalArgumentException
   {
      // Empty text produces no rule, and the interceptor then denies the method.
      if (StringUtil.isEmpty(s))
      {
         setValue(null);
      }
      else if ("*".equals(s))
      {
          // A bare asterisk is the only form that lets every caller through; it is kept as a
          // one-entry list.
          PrivilegeAttribute attr = new PrivilegeAttribute();
          attr.getPrivilegeNames().add(s);
          setValue(attr);
      }
      else
      {
          PrivilegeAttribute attr = new PrivilegeAttribute();
          String tokenString = s;
          // The wrapper prefix is matched in any case, and the four prefix characters and the
          // final character are removed. ALL( only unwraps, since requiring all is the default.
          if (StringUtils.startsWithIgnoreCase(s, "ANY("))
          {
              attr.setRequireAllPrivileges(false);
              tokenString = s.substring(4, s.length() -1);
          }
          else if (StringUtils.startsWithIgnoreCase(s, "ALL("))
          {
              tokenString = s.substring(4, s.length() -1);
          }

          String[] tokens = StringUtil.split(tokenString, ",");
          for(int i = 0; i < tokens.length; i++)
          {
              // Tokens are trimmed. An empty token, as from a,,b, is rejected, and so is an
              // asterisk among other tokens, as in ANY(*).
              String token = tokens[i].trim();
              if (StringUtil.isEmpty(token))
              {
                  throw new IllegalArgumentException("Illegal privilege attribute: Empty token.");
              }
              else if ("*".equals(token))
              {
                  throw new IllegalArgumentException("Illegal privilege attribute:" + s + ": * cannot be combined with other privileges.");
              }
              else if (token.startsWith(ERROR_MESSAGE_PREFIX))
              {
                  if (!token.endsWith(ERROR_MESSAGE_SUFFIX))
                  {
                      throw new IllegalArgumentException("Illegal privilege attribute token: [" + token + "]");
                  }
                  // A quoted token sets the message with one quote character dropped from each
                  // end. A later quoted token replaces an earlier one.
                  attr.setErrorMessage(token.substring(ERROR_MESSAGE_PREFIX.length(), token.length() - ERROR_MESSAGE_PREFIX.length()));
              }
              else
              {
                  attr.getPrivilegeNames().add(token);
              }
          }
          setValue(attr);
      }
   }

}
