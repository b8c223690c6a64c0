package com.ralnoro.finserv.rest.utils;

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
 * HTTP utilities for the REST API
 */
public class RestUtils {

	public static final String LAST_MODIFIED = "Last-Modified"; //$NON-NLS-1$
	/**
	 * Header for weak ETags
	 */
	public static final String WEAK_ETAG_PREFIX = "W/"; //$NON-NLS-1$

	/**
	 * Check a field actually has a value
	 *
	 * @param fieldName
	 *            field name used in the error message
	 * @param value
	 *            value to check and convert to the corresponding class type
	 *
	 * @param clazz
	 *            the class name of the value parameter
	 * @return the value for the given field (converted to T)
	 * @exception RestException
	 *                if the value is null, blank, of an unsupported type or
	 *                cannot be converted
	 */
	public static <T> T getValidatedField(String fieldName, String value, Class<T> clazz) throws RestException {
		/* Create this here because it is used for both the parse and the convert */
		com.ralnoro.commons.rest.util.Error err = new com.ralnoro.commons.rest.util.Error(HttpStatus.BAD_REQUEST.value(), 2,
				new ResourceEntry("Request body must contain a non-null, non empty, valid", new String[] {fieldName})
						.getValue());

		// Null and whitespace-only values fall through to the same 400 error used for unparseable
		// input.
		if (value != null) {
			if (value.trim().length() != 0) {
				/* Value has a length, return it */
				try {
					// The value is parsed untrimmed, so " 5" passes the blank check but fails
					// Integer.valueOf and is reported as invalid.
					if (clazz == Integer.class) {
						return clazz.cast(Integer.valueOf(value));
					} else if (clazz == String.class) {
						return clazz.cast(value);
					} else if (clazz == Short.class) {
						return clazz.cast(Short.valueOf(value));
					} else if (clazz == Long.class) {
						return clazz.cast(Long.valueOf(value));
					} else {
						// Any type other than Integer, String, Short or Long is always rejected.
						throw new RestException(err);
					}
				} catch (RuntimeException e) {
					throw new RestException(err);
				}
			}
		}
		throw new RestException(err);
	}

	/**
	 * Converts the hash code of the object to a weak ETag, by which we mean that
	 * {@code "W/"} prefix of the returned {@code String}.
	 *
	 * @param hashCode
	 *            The object's contributed hash code.
	 * @return A resource ETag based on the input hash code.
	 */
	@NonNull
	public static String hashCodeToWeakETag(long hashCode) {
		return buildETag(hashCode, true);
	}

	/**
	 * Converts the hash code of the object to a strong ETag.
	 * <p>
	 * Note that strong is generally applied to objects that have no metadata, such
	 * as complete documents. For objects with metadata you should use a weak ETag
	 * ({@link #hashCodeToWeakETag(long)}).
	 *
	 * @param hashCode
	 *            The object's contributed hash code.
	 * @return A resource ETag based on the input hash code.
	 */
	@NonNull
	public static String hashCodeToETag(long hashCode) {
		return buildETag(hashCode, false);
	}

	/**
	 * Converts a hash code long value to a quoted hex string.
	 *
	 * <p>
	 * The resource ETag has the form {@code "abcde"} including the quotes. The
	 * returned string will have the prefix of {@code W/} if it is a weak ETag or
	 * no prefix if it is a strong ETag.
	 *
	 * @param hashCode
	 *            hash code expected to be converted to an ETag
	 * @param weak
	 *            set true if the ETag is weak, false otherwise
	 * @return hash code as an hex string and as an ETag
	 */
	private static String buildETag(long hashCode, boolean weak) {
		// This is only an initial capacity. A long can need 16 hex digits plus two quotes, and the
		// builder grows as needed.
		StringBuilder b = new StringBuilder(10 + (weak ? WEAK_ETAG_PREFIX.length() : 0));

		if (weak) {
			b.append(WEAK_ETAG_PREFIX);
		}

		b.append('"');
		// Negative codes print as unsigned, so -1 gives "ffffffffffffffff". A code of 255 gives
		// "ff", making the weak tag W/"ff".
		b.append(Long.toHexString(hashCode));
		b.append('"');

		return b.toString();
	}

	/**
	 * Adds {@code Last-Modified} and {@code ETag} HTTP headers to the given
	 * headers, using the given {@code lastModified} and {@code etag} values.
	 *
	 * @param headers
	 *            {@link HttpHeaders} object being added {@code Last-Modified}
	 *            and/or {@code ETag} HTTP headers; a new one is created if null
	 * @param lastModified
	 *            The last modification time in milliseconds; the
	 *            {@code Last-Modified} header is omitted if zero or negative.
	 * @param etag
	 *            The resource ETag to use in the header, omitted if null
	 *
	 * @return the {@link HttpHeaders} that was added
	 */
	@NonNull
	public static HttpHeaders addHeaders(@Nullable HttpHeaders headers, long lastModified, @Nullable String etag) {
		if (headers == null) {
			headers = new HttpHeaders();
		}

		// A time of zero or less is treated as unknown, and no header is written.
		if (lastModified > 0) {
			// add appends, so calling this twice on the same headers gives two Last-Modified
			// values. setETag replaces any earlier tag.
			headers.add(LAST_MODIFIED, Timestamp.headerTimestamp(new DateTime(lastModified)));
		}

		if (etag != null) {
			headers.setETag(etag);
		}
		return headers;
	}

	private static final DateTimeComparator DATE_TIME_COMPARATOR = DateTimeComparator.getInstance();
}
