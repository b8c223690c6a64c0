package com.ralnoro.finserv.rest.utils;

import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.security.authorization.AuthorizationException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.mapper.dto.AnyDTO;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;

import java.sql.Timestamp;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 *
 * Utility class for Restful services.
 *
 */
public class RestUtils
{
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String NO_CACHE = "no-cache";
    public static final String CONSTANT_ETAG = "\"constant\"";
    public static final String HEADER_ETAG = "ETag";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String HEADER_IF_MATCH = "If-Match";
    public static final String HEADER_CACHE_CONTROL = "Cache-Control";
    public static final String HEADER_CONTENT_ATTACHMENT = "attachment";
    /**
     * 428 is the HTTP status Precondition Required.
     */
    static public final int HTTP_PRECON_REQUIRED = 428;
    static public final String WEAK_ETAG_PREFIX = "W/";
    
    
    //private constructor to suppress instantiation
    private RestUtils()
    {}

    
    /**
     * Update the provided filtered query and replace all occurrences of the constant "@currentUser"
     * with the current user. 
     * 
     * @param filteredQuery The original filtered query.
     * @param mgr The authorization manager.
     * @return The updated query containing the current user.
     * @throws AuthorizationException If the current user cannot be retrieved from the provided authorization manager.
     */
    public static String applyFilteredQueryUpdates(String filteredQuery,
                                                   AuthorizationManager mgr) throws AuthorizationException
    {   
        // A null query comes back as null and the manager is not consulted. Otherwise every
        // occurrence is replaced literally, because String.replace does not treat the token as a
        // regex.
        return (filteredQuery != null) ? 
               filteredQuery.replace(RestConstants.CURRENT_USER, mgr.getUsername()) : filteredQuery;
    }    
    
    
    /**
     * Checks a string for the specified pattern.
     * 
     * @param fieldName Name of this field for use in message
     * @param value String to validate
     * @param pattern Format pattern
     * @throws RestException if input is invalid
     */
    public static void validatePattern(String fieldName, String value, String pattern) throws RestException
    {
        // Pattern.matches requires the whole value to match, not just a substring. A null value
        // throws NullPointerException rather than a RestException.
        boolean isValid = Pattern.matches(pattern, value);
        
        if (!isValid)
        {
            // Error code 3 marks a pattern mismatch; getValidatedField uses 2. The raw value is
            // echoed in the message.
            throw new RestException(new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(),
                                    3,
                                    "Invalid input for "+fieldName+"="+value));
        }      
    }
    
 
    /**
     * Verifies a string is not null/empty and then converts type for non-String value.
     * 
     * @param fieldName Name of this field for use in message
     * @param value String to validate
     * @param cls Class type of expected object to return
     * @return converted object
     * @throws RestException if input is invalid or cannot be converted
     */
    public static <T> T getValidatedField(String fieldName, String value, Class<T> cls) throws RestException
    {
        T ret = null;
        boolean invalidData = false;
        
        // Only null or whitespace-only values count as blank. Non-blank values are parsed
        // untrimmed, so " 5" fails Integer parsing.
        if (value == null || value.trim().length() == 0) 
            invalidData = true; 
        else
        {
            try 
            {   
                // Only Integer, String, Short and Long are supported; any other class is reported
                // as invalid input.
                if (cls == Integer.class)
                    ret = cls.cast(Integer.valueOf(value));
                else if (cls == String.class)
                    ret = cls.cast(value);
                else if (cls == Short.class)
                    ret = cls.cast(Short.valueOf(value).shortValue());
                else if (cls == Long.class)
                    ret = cls.cast(Long.valueOf(value).longValue());
                else
                    invalidData = true;       // default to invalid data
            } 
            catch (RuntimeException e) 
            {
                // NumberFormatException lands here, including out-of-range input such as "40000"
                // for Short.
                invalidData = true;
            }
        }

        if (invalidData) 
        { 
            // Unlike validatePattern, this message names only the field, not the value.
            ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
            com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 
                                      2, 
                                      resourceBundleUtil.getString("restUtils.badValue.fmt.txt", new String[]{fieldName}));
            
            throw new RestException(err);
       }
         
       return ret;
    }


    /**
     * Build ETag for weak comparison (append W/ marker to string)
     *
     * @param updatedTime updateTimestamp
     * @return eTag value
     */
    public static String buildETag(Timestamp updatedTime)
    {
        // A null timestamp throws NullPointerException.
        return buildETag(updatedTime.getTime());
    }


    /**
     * Build ETag for weak comparison (append W/ marker to string). Use the lastUpdateTimestamp from "dto" to
     * build the timestamp
     *
     * @param dto dto
     * @return eTag value
     */
    public static String buildETag(AnyDTO<?> dto)
    {
        // Both dto and its last update timestamp must be non-null.
        return buildETag(dto.getLastUpdateTimestamp().getTime());
    }


    /**
     * Build ETag for weak comparison (append W/ marker to string)
     *
     * @param value eTagValue
     * @return eTag value
     */
    public static String buildETag(String value)
    {
        // The capacity is only an initial size hint; longer values still fit.
        StringBuilder b = new StringBuilder(14 + WEAK_ETAG_PREFIX.length());

        b.append(WEAK_ETAG_PREFIX).
                append('"').
                append(value).
                append('"');

        return b.toString();
    }


    /**
     * Build ETag for weak comparison (append W/ marker to string)
     *
     * @param updatedTime timestamp
     * @return eTag value
     */
    public static String buildETag(long updatedTime)
    {
        // Example: 1500L gives W/"1500".
        return buildETag(Long.toString(updatedTime));
    }

    /**
     * Add Last-Modified and ETag headers to specified headers
     *
     * @param headers headers to add to; may be null in which case a new headers object is returned
     * @param lastModified last modified time in miliseconds since 1/1/1970 (0 means don't add this header)
     * @param etag eTag (null means don't add this header)
     * @return headers (new or those passed in)
     */
    @Nonnull
    public static HttpHeaders addHeaders(@Nullable HttpHeaders headers, long lastModified, @Nullable String etag)
    {
        // A null argument yields a fresh headers object, so the result is never null.
        if (headers == null)
        {
            headers = new HttpHeaders();
        }

        // Zero or negative times add nothing. add appends, so an existing Last-Modified entry
        // would gain a second value.
        if (lastModified > 0L)
        {
            headers.add(LAST_MODIFIED, com.ralnoro.commons.rest.util.Timestamp.headerTimestamp(new DateTime(lastModified)));
        }

        if (etag != null)
        {
            // Unlike Last-Modified, this replaces any existing ETag.
            headers.setETag(etag);
        }

        return headers;
    }


    private static final DateTimeComparator DATE_TIME_COMPARATOR = DateTimeComparator.getInstance();
}
