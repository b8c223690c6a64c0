/*
 * Holds static checks that turn missing or malformed settings into a ConfigurationException naming
 * the setting, plus helpers that resolve a config string to a URI and check the Netty version
 * found on the classpath.
 */
package com.ralnoro.finance.fraud.engine.client.utils;

import com.ralnoro.finance.fraud.engine.client.ConfigurationException;

import io.netty.bootstrap.Bootstrap;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Contains validation utilities used to ensure configured settings are valid.
 */
public class Configurations {

    /**
     * Keeps the string as is when it parses as an absolute URI, meaning one with a scheme;
     * otherwise, including when it does not parse at all, treats it as a file path.
     */
    public static URI toURI(String file) {
        try {
            final URI uri = new URI(file);
            if (uri.isAbsolute())
                return uri;
        }
        catch (URISyntaxException e) {
            // fall through
        }
        // A relative path such as conf/ose.xml resolves against the working directory.
        return new File(file).toURI();
    }

    public static void ensureNotEmpty(String name, String value) {
        if (isNullOrEmpty(value))
            throw new ConfigurationException("'" + name + "' is not set");
    }

    public static void ensureNotEmpty(String name, Object[] value) {
        if (value == null || value.length == 0)
            throw new ConfigurationException("'" + name + "' is not set");
    }

    public static void ensureNoNulls(String name, Object[] values) {
        for (final Object value : values)
            if (value == null)
                throw new ConfigurationException("'" + name + "' contains a null value");
    }

    public static void ensureNotNull(String name, Object value) {
        if (value == null)
            throw new ConfigurationException("'" + name + "' cannot be null");
    }

    /**
     * Whitespace-only strings count as empty, so ensureNotEmpty rejects a string of spaces too.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static void checkNettyVersion() {
        final String version = Bootstrap.class.getPackage().getImplementationVersion();
        final String[] digits = version.split("\\.");
        // Splits the implementation version on dots; major must be 4 and minor 0, then patch must
        // be at least 21, so 4.0.21 passes, 4.0.20 fails the second check and 4.1.0 fails the
        // first.
        if (Integer.parseInt(digits[0]) != 4 || Integer.parseInt(digits[1]) != 0)
            throw new ConfigurationException("only Netty 4.0.X is supported");
        if (Integer.parseInt(digits[2]) < 21)
            throw new ConfigurationException("Netty version 4.0.21+ is required");
    }
}
