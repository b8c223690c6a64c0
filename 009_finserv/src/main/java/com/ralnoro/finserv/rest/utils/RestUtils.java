package com.ralnoro.finserv.rest.utils;

import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.commons.rest.util.Timestamp;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;

/**
 * REST-related static utilities.
 */
public class RestUtils {

	private RestUtils() {
	}

	/**
	 * Validate input data against specified regular expression pattern.
	 */
	public static void validatePattern(final String fldName, final String fldVal, final String pattern)
			throws RestException {
		// The whole value must match the pattern, not just a part of it. A null value throws
		// NullPointerException instead of a RestException.
		final boolean matches = Pattern.matches(pattern, fldVal);
		if (!matches) {
			throw new RestException(new Error(HttpStatus.BAD_REQUEST.value(), 3,
					"Invalid input for " + fldName + "=" + fldVal));
		}
	}

	/**
	 * Validate/extract custom field data.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getValidatedField(final String fieldName, 
										  final String fieldValue, 
										  final Class<T> cls) 
		throws RestException {
		
		Object ret = null;
		boolean invalidData = false;
		// A blank value is rejected, but the value is not trimmed before parsing, so " 5" fails as
		// Integer and is returned unchanged as String.
		if ((fieldValue == null) || (fieldValue.trim().length() == 0)) {
			invalidData = true; // no value
		}
		else {
			try {
					if (cls == Integer.class)      { ret = Integer.valueOf(fieldValue); } 
					else if (cls == String.class)  { ret = fieldValue;                  }
					else if (cls == Short.class)   { ret = Short.valueOf(fieldValue);   }
					else if (cls == Long.class)    { ret = Long.valueOf(fieldValue);    }
					else                           {   invalidData = true;              }
			}
			catch (RuntimeException e) {
				invalidData = true; // invalid value
			}
		}

		if (invalidData) {
			final Error err = new Error(HttpStatus.BAD_REQUEST.value(), 
										2,
										new ResourceEntry("restUtils.badValue.fmt.txt", new String[] { fieldName })
										     .getValue());
			throw new RestException(err);
		}
		
		// The cast holds because each branch builds an instance of cls.
		return (T) ret;
	}

	private static final DateTimeComparator DATE_TIME_COMPARATOR = DateTimeComparator.getInstance();

	/**
	 * The standard header for last modified date.
	 */
	public static final String LAST_MODIFIED = "Last-Modified";
	public static final String WEAK_ETAG_PREFIX = "W/";

	/**
	 * Transform a Java hash-code into an entity-tag.
	 * 
	 * @return weak ETag for specified hash code
	 */
	@Nonnull
	public static String hashCodeToWeakETag(final long hashCode) {
		return buildETag(hashCode, true);
	}

	@Nonnull
	public static String hashCodeToETag(final long hashCode) {
		return buildETag(hashCode, false);
	}

	private static String buildETag(final long hashCode, final boolean isWeakHeader) {
		final StringBuilder builder = new StringBuilder(10 + (isWeakHeader ? WEAK_ETAG_PREFIX.length() : 0));
		if (isWeakHeader) {
			builder.append(WEAK_ETAG_PREFIX);
		}
		// Hex of the two's-complement value: 255 gives "ff" (weak W/"ff"), -1 gives
		// "ffffffffffffffff". The quotes are part of the tag.
		builder.append('"').append(Long.toHexString(hashCode)).append('"');
		return builder.toString();
	}

	/**
	 * Adds response headers for last modified and ETag.
	 * 
	 * @param headers
	 *            headers accumulator (created if {@code null})
	 * @param lastModified
	 *            last modified date in milliseconds since epoch, ignored if
	 *            not positive
	 * @param eTag
	 *            ETag string, ignored if {@code null}
	 * @return headers augmented with response headers for last modified
	 *         and ETag
	 */
	@Nonnull
	public static HttpHeaders addHeaders(@Nullable HttpHeaders headers, final long lastModified, final @Nullable String eTag) {
		// Callers must use the returned object when they pass null.
		if (headers == null) {
			headers = new HttpHeaders();
		}
		// Zero or a negative time means no Last-Modified header.
		if (lastModified > 0L) {
			headers.add(LAST_MODIFIED, Timestamp.headerTimestamp(new DateTime(lastModified)));
		}
		if (eTag != null) {
			headers.setETag(eTag);
		}
		return headers;
	}

}
