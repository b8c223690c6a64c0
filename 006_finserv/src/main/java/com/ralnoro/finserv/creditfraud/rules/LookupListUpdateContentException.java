/*
 * Wraps a ServiceException from a failed lookup-list update and turns its underlying cause into a
 * resource-bundle key for a user-facing reload message. The constructor works out the key once,
 * through getErrorType, and keeps it as a ResourceEntry. getLocalizedMessage uses that entry when
 * there is one and otherwise falls back along the cause chain. isRetryable and getRawErrorCode
 * read OSE or lookup-list error codes from the cause. All three instance query methods catch any
 * exception and return a fixed fallback value instead of throwing.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finance.fraud.engine.client.jmx.LookupListException;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.service.OSEServiceException;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LookupListUpdateContentException extends ApplicationException {

    /** Logging factory **/
    private static final Log log = LogFactory.getLog(LookupListUpdateContentException.class);


    public LookupListUpdateContentException(ServiceException x) {
        super(x);
        // A null key means the cause was neither an IOException, a LookupListException nor an
        // OSEServiceException, so no entry is stored and getLocalizedMessage later falls back to
        // the cause's own message.
        String key = getErrorType(x);
        if (key != null)
            _entry = new ResourceEntry(key);
    }

    @Override
    public String getLocalizedMessage(Locale locale) {
        try {
        if (_entry != null)
            return resourceBundleUtil.getString(_entry, locale);
        else {
            // With no entry, a ServiceException cause is asked for a message in the requested
            // locale, while any other cause can only give its default localized message.
            Throwable t = getCause();
            if (t != null) {
                // can get even more specific information if the user wants to put it the user friendly data
                if (t instanceof ServiceException)  {
                    ServiceException s = (ServiceException) t;
                    return s.getLocalizedMessage(locale);
                }
                return t.getLocalizedMessage();
            }
            // Reached only when there is no entry and no cause.
            return this.getMessage();
        }
        }
        // If something bad happened in the resourceBundle util, return something that is not ideal.
        catch (Exception e) {
            return "Unknown";
        }

    }

    public boolean isRetryable() {
        try {
            // Only a direct OSEServiceException cause is checked, and only its two invalid-server
            // or invalid-engine codes count as retryable.
            if (!(this.getCause() instanceof OSEServiceException))
                return false;
            OSEServiceException e = (OSEServiceException) this.getCause();
            return e.getErrorCode() == OSEServiceException.OSEServiceErrorCode.SERVER_INVALID ||
                    e.getErrorCode() == OSEServiceException.OSEServiceErrorCode.ENGINE_INVALID;
        }
        catch (Exception e) {
            log.debug("isRetryable: " + e);
            // do NOT try retryable if there is a problem determining to be retryable
            return false;
        }
    }

    public String getRawErrorCode() {

        try {
            Throwable t = getCause();
            // Goes down one level past a ServiceException wrapper, so a cause chain such as
            // ServiceException then OSEServiceException still yields the OSE code name.
            if (t instanceof ServiceException)
                t = t.getCause();
            if (t instanceof OSEServiceException)
                return ((OSEServiceException) t).getErrorCode().name();
            if (!(t instanceof LookupListException))
               return "unknown";
            return ((LookupListException) t).getErrorCode().name();
        }

        // If not able to find ANY error code, return unknown
        catch (Exception e) {
            // This also covers a null error code, because calling name() on null throws a
            // NullPointerException that ends up here.
            return "unknown";
        }
    }

    /**
     * Maps the cause of sx to a bundle key. For example, an IOException cause gives
     * "rules.lookupLists.could.not.connect.reload.txt", an OSE ENGINE_INVALID cause gives
     * "rules.lookupLists.server.busy.reload.txt", and any other cause gives null.
     */
    public static String getErrorType(ServiceException sx) {

        String result = null;
        Throwable cause = sx.getCause();

        if (cause instanceof IOException)
            result = "could.not.connect";

        if (cause instanceof LookupListException) {
            // This default covers any error code that no case below matches, so a recognised
            // exception type always gets a key.
            result = "unexpected";
            LookupListException ex = (LookupListException) cause;
            switch (ex.getErrorCode()) {
                case COULD_NOT_OBTAIN_LOCK:
                    result = "could.not.lock";
                    break;
                case LOOKUP_LIST_NOT_FOUND:
                    result = "not.found";
                    break;
                case NO_LOOKUP_LIST_DEFINED:
                    result = "no.lists.defined";
                    break;
                case UNDERLYING_LOOKUP_LIST_INVALID:
                    result = "underlying.data.invalid";
                    break;
                case UNKNOWN_FAILURE:
                    result = "unexpected";
                    break;
                case UPDATE_FAILURE:
                    result = "could.not.update";
                    result = "unexpected";
                    break;
                case LOOKUPLIST_ENTRY_NOT_FOUND:
                    result = "unexpected";
                    break;
            }
        }
        if (cause instanceof OSEServiceException) {
            // Only ENGINE_INVALID and SERVER_INVALID map to the busy message; every other OSE code
            // keeps this default.
            result = "unexpected";
            OSEServiceException se = (OSEServiceException) cause;
            switch (se.getErrorCode()) {
                case ENGINE_INVALID:
                    result = "server.busy";
                    break;
                case SERVER_INVALID:
                    result = "server.busy";
                    break;
            }
        }
        // The prefix and suffix are added only to a key that was found, so null passes through to
        // the constructor unchanged.
        if (result != null)
           result = "rules.lookupLists." + result + ".reload.txt";
        return result;
    }
}
