package com.ralnoro.finance.fraud.transaction;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Factory for {@link MessageAPI}. Each message API is shared and treated as if final. */
public abstract class MessageApiFactory {
    
    public static MessageApiFactory getDefault() {
        return Default.defaultFactory;
    }

    public static void setDefault(MessageApiFactory f) {
        Default.defaultFactory = f;
    }
    private static final class Default {
        /**
         * The holder class defers building the default factory until first use. volatile makes
         * setDefault visible to other threads.
         */
        static volatile MessageApiFactory defaultFactory = new XmlMessageApiFactory();
    }

    /** Normalize a Message API string of form n.n.n into dd.dd.dd */
    private final static Pattern normalizePattern = Pattern.compile("\\s*(\\d{1,2})\\.(\\d{1,2})\\.(\\d{1,2})\\s*");
    private static Integer intValue(String s) {
        return Integer.parseInt(s);
    }
    /**
     * " 1.2.3 " becomes "01.02.03". Each part must have one or two digits, so "1.100.0" throws
     * ConfigurationException.
     */
    protected static String normalize(String s) {
        Matcher m = normalizePattern.matcher(s);
        if (!m.matches())
            throw new ConfigurationException("invalid API version: '" + s + "'");
        Integer v1 = intValue(m.group(1));
        Integer v2 = intValue(m.group(2));
        Integer v3 = intValue(m.group(3));
        return String.format("%02d.%02d.%02d", v1, v2, v3);
    }
    
    /** Shared map of version strings, as given and normalized, to instances.
     * Entries are never removed. */
    private final ConcurrentHashMap<String, MessageAPI> cache = new ConcurrentHashMap<String, MessageAPI>();
    
    protected MessageApiFactory() {}
    
    /** Create the MessageAPI with a specific version string. */
    protected abstract MessageAPI loadMessageAPI(String version);
    
    /** 
     * @return the MessageAPI with the version string s.
     */
    public final MessageAPI getMessageAPI(String version) {
        // Both the raw and the normalized strings are cached, so a repeated raw lookup skips the
        // regex.
        MessageAPI rv = cache.get(version);
        if (rv != null)
            return rv;
        String s = normalize(version);
        rv = cache.get(s);
        if (rv != null) {
            cache.put(version, rv);
            return rv;
        }
        // Loading runs without a lock, so two threads may both load. putIfAbsent keeps the first
        // result and the other is dropped.
        rv = loadMessageAPI(s);
        assert rv != null : s;
        MessageAPI prev = cache.putIfAbsent(s, rv);
        if (prev != null)
            rv = prev; // If we get an existing value drop the value we created.
        cache.put(version, rv);
        return rv;
    }

}
