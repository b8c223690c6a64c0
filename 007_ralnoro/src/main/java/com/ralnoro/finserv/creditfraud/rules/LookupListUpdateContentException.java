/*
 * Wraps a ServiceException raised during lookup list content updates. The constructor maps its
 * cause to a resource key through getErrorType and stores it as _entry. getLocalizedMessage
 * prefers that entry, then the cause's localized text, then the plain message. isRetryable and
 * getRawErrorCode look at most one level below the direct cause for an error code.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finance.fraud.engine.client.jmx.LookupListException;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.service.OSEServiceException;

import java.io.IOException;
import java.util.Locale;

/**
 * Exception that occurs during LookupList content updates
 * 
 */
public class LookupListUpdateContentException extends ApplicationException
{
  public LookupListUpdateContentException(ServiceException cause)
  {
    super(cause);
    // A null key leaves _entry as the superclass constructor left it.
    String key = getErrorType(cause);
    if (key != null)
      this._entry = new ResourceEntry(key);
  }
  
  @Override
  public String getLocalizedMessage(Locale locale)
  {
    if (this._entry != null)
      return this._entry.getValue(locale); 
    else
    {
      Throwable t = getCause();
      if (t != null)
      {
        if (t instanceof ServiceException)
        {
          ServiceException s = (ServiceException)t;
          return s.getLocalizedMessage(locale);
        }
        else
          return t.getLocalizedMessage();
      }
      else
        return getMessage();
    }
  }
  
  public boolean isRetryable()
  {
    // Retryable only for server or engine invalid codes, and only when the direct cause, or the
    // cause one level below it, is an OSEServiceException.
    Throwable t = getCause();
    // For example, a ServiceException wrapping an OSEServiceException with SERVER_INVALID gives
    // true; one nested two levels down gives false.
    if (t != null && !(t instanceof OSEServiceException))
      t = t.getCause();
    if (t instanceof OSEServiceException)
    {
      OSEServiceException e = (OSEServiceException)t;
      return (e.getErrorCode() == OSEServiceException.OSEServiceErrorCode.SERVER_INVALID || e.getErrorCode() == OSEServiceException.OSEServiceErrorCode.ENGINE_INVALID);
    }
    
    return false;
  }
  
  public String getRawErrorCode()
  {
    Throwable t = getCause();
    // This unwraps only when the direct cause is a ServiceException; a cause matching neither type
    // gives "unknown".
    if (t instanceof ServiceException)
      t = t.getCause();
    
    
    if (t instanceof OSEServiceException)
      return ((OSEServiceException)t).getErrorCode().name();
    
    if (t instanceof LookupListException)
      return ((LookupListException)t).getErrorCode().name();
    
    return "unknown"; 
  }
  
  public static String getErrorType(ServiceException sx)
  {
    String result = null;
    
    // The instanceof checks run in sequence, so a later match overwrites an earlier result.
    Throwable cause = sx.getCause();
    
    if (cause instanceof IOException)
      result = "could.not.connect";
    
    if (cause instanceof LookupListException)
    {
      result = "unexpected";
      LookupListException ex = (LookupListException)cause;
      
      switch(ex.getErrorCode())
      {
        case COULD_NOT_OBTAIN_LOCK: result = "could.not.lock"; break;
        case LOOKUP_LIST_NOT_FOUND: result = "not.found"; break;
        case NO_LOOKUP_LIST_DEFINED: result = "no.lists.defined"; break;
        case UNDERLYING_LOOKUP_LIST_INVALID: result = "underlying.data.invalid"; break;
        case UNKNOWN_FAILURE: result = "unexpected"; break;
        case UPDATE_FAILURE: result = "could.not.update"; result = "unexpected"; break;
        case LOOKUPLIST_ENTRY_NOT_FOUND: result = "unexpected"; break;
        default: break;
      }
    }
    
    if (cause instanceof OSEServiceException)
    {
      result = "unexpected";
      OSEServiceException se = (OSEServiceException)cause;
      
      switch(se.getErrorCode())
      {
        case ENGINE_INVALID: result = "server.busy"; break; 
        case SERVER_INVALID: result = "server.busy"; break;
        default: break;
      }
    }
    
    // For example, ENGINE_INVALID gives "rules.lookupLists.server.busy.reload.txt"; a null result
    // stays null.
    if (result != null)
      result = "rules.lookupLists." + result + ".reload.txt";
    
    return result;
  }
}
