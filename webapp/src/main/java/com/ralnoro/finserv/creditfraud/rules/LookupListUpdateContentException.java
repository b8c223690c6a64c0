package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finance.fraud.engine.client.jmx.LookupListException;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.service.OSEServiceException;

import java.io.IOException;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signals an error occurred in the EE during the rebuild of a lookup list
 * csv file.
 * This is a wrapper for the causal exceptions.
 *
 */
public class LookupListUpdateContentException extends ApplicationException {
    private static final long serialVersionUID = -2409514954385345989L;
    private static final Logger log = LogManager
            .getLogger(LookupListUpdateContentException.class);

    /**
     * Constructor for the exception, wrapping the causal exception.
     * 
     * @param e
     *            ServiceException - the wrapped originating exception
     */
    public LookupListUpdateContentException(ServiceException e) {
        // Picks a resource key from the type of the wrapped exception's cause. When no key
        // applies, no entry is set here, and getLocalizedMessage falls back to the cause.
        super(e);
        String key = getErrorType(e);
        if (key != null) {
            _entry = new ResourceEntry(key);
        }
    }

    /**
     * Tries, in order: the bundle entry, a ServiceException cause localized for the locale, any
     * other cause's default localized text, then this exception's own message. Any failure along
     * the way yields "Unknown".
     */
    @Override
    public String getLocalizedMessage(Locale locale) {
        try {
            if (_entry != null) {
                return resourceBundleUtil.getString(_entry, locale);
            }
            Throwable t = getCause();
            if (t != null) {
                if (t instanceof ServiceException) {
                    ServiceException s = (ServiceException) t;
                    return s.getLocalizedMessage(locale);
                }
                return t.getLocalizedMessage();
            }
            return getMessage();
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Used to track if the exception thrown is one that is retryable - this
     * depends on the server / engine not found class of exceptions.
     * 
     * @return boolean - true means retry is ok - false means it is not
     */
    public boolean isRetryable() {
        // Retry is allowed only when the (unwrapped) cause is an OSEServiceException with
        // SERVER_INVALID or ENGINE_INVALID. Any other cause, or an error while checking, means no
        // retry.
        try {
            Throwable t = getCause();
            // Unwraps one ServiceException level, as getRawErrorCode does: the constructor wraps
            // the service exception, whose own cause carries the code.
            if (t instanceof ServiceException) {
                t = t.getCause();
            }
            if (!(t instanceof OSEServiceException)) {
                return false;
            }
            OSEServiceException e = (OSEServiceException) t;
            return (e
                    .getErrorCode() == OSEServiceException.OSEServiceErrorCode.SERVER_INVALID
                    || e
                            .getErrorCode() == OSEServiceException.OSEServiceErrorCode.ENGINE_INVALID);
        } catch (Exception e) {
            log.debug("isRetryable: " + e);
            return false;
        }
    }

    /**
     * Returns the raw error code for events in the case of unplanned exceptions
     * 
     * @return String - the raw error code
     */
    public String getRawErrorCode() {
        try {
            Throwable t = getCause();
            // Unwraps one ServiceException level, because the constructor wraps the service
            // exception and its own cause carries the code.
            if (t instanceof ServiceException) {
                t = t.getCause();
            }
            if (t instanceof OSEServiceException) {
                return ((OSEServiceException) t).getErrorCode().name();
            }

            // Any other cause, including none, yields "unknown".
            if (!(t instanceof LookupListException)) {
                return "unknown";
            }
            return ((LookupListException) t).getErrorCode().name();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * This determines the type of the exception based on the payload.
     * 
     * @param sx
     *            ServiceException
     * @return String - the resource key for the error, or null if none applies
     */
    public static String getErrorType(ServiceException sx) {
        // Examines only the direct cause of the service exception. Returns null when the cause is
        // none of the handled types.
        String result = null;
        Throwable cause = sx.getCause();
        // if communications error it is a could not connect type
        if (cause instanceof IOException) {
            result = "could.not.connect";
        }
        // if this is a lookup list exception, map the error to the
        // corresponding key
        if (cause instanceof LookupListException) {
            // Codes not listed in the switch keep this "unexpected" default.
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
            default:
                break;
            }
        }
        // if this is a OSE service exception, map corresponding exception to
        // result
        if (cause instanceof OSEServiceException) {
            // Only ENGINE_INVALID and SERVER_INVALID map to server.busy. Every other code stays
            // unexpected.
            result = "unexpected";
            OSEServiceException se = (OSEServiceException) cause;
            switch (se.getErrorCode()) {
            case ENGINE_INVALID:
                result = "server.busy";
                break;
            case SERVER_INVALID:
                result = "server.busy";
                break;
            default:
                break;
            }

        }
        // format the key into something that can be identified
        // for i18n
        if (result != null) {
            // Widens the short key into a full resource key, e.g. "could.not.lock" becomes
            // "rules.lookupLists.could.not.lock.reload.txt".
            result = "rules.lookupLists." + result + ".reload.txt";
        }
        return result;
    }
}
