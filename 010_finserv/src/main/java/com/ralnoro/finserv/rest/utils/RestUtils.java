/*
 * Static helpers for REST handlers. They check a request string and convert it to Integer, String,
 * Short or Long, and format a long hash as a strong or weak entity tag. They also put
 * Last-Modified and ETag values onto Spring HttpHeaders. Both ETag methods share one formatter,
 * whose output is meant for the etag argument of addHeaders.
 */
package com.ralnoro.finserv.rest.utils;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.finserv.common.util.ResourceEntry;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * This class contains helper methods for the rest api packages
 *
 */
public class RestUtils {
    
    public static final String LAST_MODIFIED = "Last-Modified";
    
    public static final String WEAK_ETAG_PREFIX = "W/";

    /**
     * Validates this input and generates an error if the field is null or empty
     *
     * @param fieldName Input field name to validate.
     * @param value Value which is validated.
     * @param cls Type the value is converted to.
     * @throws RestException Throws RestException.
     * @return return bean
     *
     * @see RestException
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValidatedField(final String fieldName,
            final String value, Class<T> cls) throws RestException {
        // One error object serves both rejection paths: blank input and an unsupported target
        // class.
        final Error err = new Error(HttpStatus.BAD_REQUEST.value(),
                2,
                new ResourceEntry(
                        "Request body must contain a non-null, non empty, valid",
                        new String[] { fieldName }).getValue());

        // Whitespace-only input counts as empty, but conversion below uses the untrimmed value, so
        // " 12" or "abc" makes valueOf throw NumberFormatException, which propagates instead of a
        // RestException.
        if (value == null || value.trim().length() == 0) {
            throw new RestException(err);
        }

        T ret = null;
        // Classes are compared by identity, so only these four exact classes are accepted;
        // int.class, for example, falls through to the error.
        if (cls == Integer.class) {
            ret = (T) Integer.valueOf(value);
        } else if (cls == String.class) {
            ret = (T) value;
        } else if (cls == Short.class) {
            ret = (T) Short.valueOf(value);
        } else if (cls == Long.class) {
            ret = (T) Long.valueOf(value);
        } else {
            throw new RestException(err);
        }

        return ret;
    }
    
    @NonNull
    public static String hashCodeToWeakETag(long hashCode) {
        return buildETag(hashCode, true);
    }
    
    @NonNull
    public static String hashCodeToETag(long hashCode) {
        return buildETag(hashCode, false);
    }
    
    private static String buildETag(long hashCode, boolean weak) {
        // Example: hash 255 gives "ff" in quotes, and the weak form is W/"ff"; negative values
        // print as their 16-digit two's-complement hex, which the builder grows to fit.
        final StringBuilder b = new StringBuilder(10 + (weak ? WEAK_ETAG_PREFIX.length() : 0));
        if (weak) {
            b.append(WEAK_ETAG_PREFIX);
        }
        b.append('"').append(Long.toHexString(hashCode)).append('"');
        return b.toString();
    }
    
    @NonNull
    public static HttpHeaders addHeaders(@Nullable HttpHeaders headers, long lastModified, 
            @Nullable String etag) {
        // A non-null argument is modified in place and returned, so callers can chain onto
        // existing headers.
        if (headers == null) {
            headers = new HttpHeaders();
        }
        // The value is epoch milliseconds for Joda DateTime; zero or negative omits Last-Modified.
        if (lastModified > 0) {
            headers.add(LAST_MODIFIED, Timestamp.headerTimestamp(new DateTime(lastModified)));
        }
        if (etag != null) {
            headers.setETag(etag);
        }
        return headers;
    }
    
    
    private static final DateTimeComparator DATE_TIME_COMPARATOR = DateTimeComparator.getInstance();
}
