/*
 * Decodes an HTTP response body into a typed result and hands it to subclass callbacks. handle
 * turns the bytes into text with the platform default charset when the target type is String, and
 * otherwise binds them with Jackson to that type. It then passes the cast value to onComplete. A
 * decode error, a failed cast or an exception thrown by onComplete itself is routed to onFailure
 * for the same URL.
 */
package com.ralnoro.finserv.common.tas;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractHttpResponseHandler<T> {
    private static final Logger trace = LogManager.getLogger(AbstractHttpResponseHandler.class);
        
    private final Class<T> type;
    private ObjectMapper mapper;
    public AbstractHttpResponseHandler(Class<T> type, ObjectMapper mapper) {
    	this.mapper = mapper;
    	this.type = type;
    }

    public AbstractHttpResponseHandler(Class<T> type) {    	
    	this(type, new ObjectMapper());
    }

    public void handle(URL url, final byte[] content) {                	
    	trace.debug("handled " + url);    	
    	try {    		    		
    		// A null or empty body produces no callback at all, neither onComplete nor onFailure.
    		if (content != null && content.length > 0) {
    			Object o = null;
    			if (type == String.class) {
    	            o = new String(content, Charset.defaultCharset());  
    	        }
    	        else {
    	            o = mapper.readValue(content, type);                        
    	        }
    			onComplete(url, type.cast(o));
    		}    		    		    		
    	} catch (Exception e) {
			onFailure(url, e);
		}        	
    }

    public abstract void onComplete(URL url, T result);

    public abstract void onFailure(URL url, final Exception _e);

    public abstract void onCancel(URL url);
    
    public abstract void onDone();
}
