/*
 * Base for HTTP callbacks that turns a raw response body into the type given at construction and
 * hands it on to onComplete, or sends any error to onFailure. onCancel and onDone are left for the
 * HTTP client to call.
 */
package com.ralnoro.finserv.common.tas;

import java.net.URL;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbstractHttpResponseHandler<T> {
	private static final Logger trace = Logger.getLogger(AbstractHttpResponseHandler.class);

	private final Class<T> type;
	private ObjectMapper mapper;

	public AbstractHttpResponseHandler(final Class<T> type, final ObjectMapper mapper) {
		this.mapper = mapper;
		this.type = type;
	}

	public AbstractHttpResponseHandler(final Class<T> type) {
		this(type, new ObjectMapper());
	}

	public void handle(final URL url, final byte[] content) {
		trace.debug("handled " + url);
		try {
			// A null or empty body produces no callback at all, neither success nor failure.
			if (content != null && content.length > 0) {
				Object o = null;
				// String targets are decoded with the platform default charset; all other types go
				// through Jackson mapping.
				if (type == String.class) {
					o = new String(content, Charset.defaultCharset());
				} else {
					o = mapper.readValue(content, type);
				}
				onComplete(url, type.cast(o));
			}
		} catch (final Exception e) {
			onFailure(url, e);
		}
	}
	

	public abstract void onComplete(URL url, T obj);

	public abstract void onFailure(URL url, Exception e);

	public abstract void onCancel(URL url);

	public abstract void onDone();
}
