package com.ralnoro.finance.fraud.transaction;

import java.util.HashMap;

/** Factory for {@link MessageApiEncoding} that shares {@link MessageApiEncoding} instances. */
public class MessageApiEncodingFactory {
    /** The shared default instance. */
    private final static MessageApiEncodingFactory DEFAULT =  new MessageApiEncodingFactory();
    
    public static MessageApiEncodingFactory getDefault() {
        return DEFAULT;
    }
    
    private final HashMap<String, MessageApiEncoding> cache = new HashMap<String, MessageApiEncoding>();
    
    /**
     * Synchronized, so each key is built once and every caller gets the same instance. The lock is
     * held during create, so a slow construction blocks all other lookups. Entries are never
     * removed.
     */
    public synchronized MessageApiEncoding get(MessageAPI api, Encoding encoding) {
        // cache avoid redundant expensive construction of MessageApiEncoding.
        String key = api + "-" + encoding;
        MessageApiEncoding rv = cache.get(key);
        if (rv == null) {
            rv = create(api, encoding);
            cache.put(key, rv);
        }
        return rv;
    }

    /** Constructs a new instance for {@link #get(MessageAPI, Encoding)}. */
    protected MessageApiEncoding create(MessageAPI api, Encoding encoding) {
        // Called while holding the factory lock. Subclasses may override it to supply a different
        // MessageApiEncoding subclass.
        return new MessageApiEncoding(api, encoding);
    }
}
