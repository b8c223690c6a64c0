package com.ralnoro.finserv.common.util;

import java.io.InputStream;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a suite of general purpose utility methods for working with the 
 * Java classloader.                
 */
public final class ClassUtil {

    private static final Logger log = LogManager.getLogger(ClassUtil.class);

    /**
     * Return a classloader resource stored at a location
     * specified by the specified name.  
     * This method will use <code>ClassUtil</code>'s classloader instance to obtain
     * the resource.
     * 
     * @param resourceName a relative or fully qualified name specifing the location
     * of the returned resource.
     * @return an <code>InputStream</code> specifying the specified
     * classloader resource or null if this resource does not exist.
     */
    public static InputStream getResourceAsStream(final String resourceName) {
        // Searches ClassUtil's own classloader first and falls back to the thread's context
        // classloader.
        return getResourceAsStream(ClassUtil.class.getClassLoader(), resourceName);
    }

    /**
     * Return a classloader resource stored at a location
     * specified by the specified name.  
     * This method first uses <code>classLoader</code> to obtain the resource.
     * If this classloader does not resolve
     * the resource, this method will then use the current context classloader
     * to attempt to load the resource.  If this too fails, a null value will
     * be returned.
     * 
     * @param classLoader an instance of the <code>ClassLoader</code> to use for
     * searching the resource.
     * @param resourceName a relative or fully qualified name specifing the location
     * of the returned resource.
     * @return an <code>InputStream</code> specifying the specified
     * classloader resource or null if this resource cannot be found.
     */
    public static InputStream getResourceAsStream(final ClassLoader classLoader,
            final String resourceName) {
        InputStream resource = null;

        log.info("Searching classloader for resource:  " + resourceName);
        // classLoader must not be null. A resource missing here gives null, not an exception,
        // which triggers the fallback below.
        resource = classLoader.getResourceAsStream(resourceName);
        // The context classloader can see resources that are visible only to the running
        // application and not to the loader that loaded ClassUtil.
        if (null == resource) {
            log.info("Searching context classloader for resource:  "
                    + resourceName);
            // Thread.getContextClassLoader() may return null, in which case this call throws
            // NullPointerException.
            resource = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(resourceName);
        }
        // The caller owns the returned stream and must close it. It is null when neither loader
        // finds the resource.
        return resource;
    }

    /**
     * Return the URL of the specified classloader resource obtainable by the
     * specified resource name.
     * 
     * This method will use <code>ClassUtil</code>'s classloader instance to obtain
     * the resource.
     * 
     * @param resourceName a relative or fully qualified name specifing the location
     * of the returned resource.
     * @return a URL to the specified
     * classloader resource or null if this resource does not exist.
     */
    public static URL getResource(final String resourceName) {
        // Same lookup order as getResourceAsStream, but returns the location instead of opening
        // it.
        return getResource(ClassUtil.class.getClassLoader(), resourceName);
    }

    /**
     * Return the URL of the specified classloader resource obtainable by the
     * specified resource name.  
     * This method first uses <code>classLoader</code> to obtain the resource.
     * If this classloader does not resolve
     * the resource, this method will then use the current context classloader
     * to attempt to load the resource.  If this too fails, a null value will
     * be returned.
     * 
     * @param classLoader an instance of the <code>ClassLoader</code> to use for
     * searching the resource.
     * @param resourceName a relative or fully qualified name specifing the location
     * of the returned resource.
     * @return a URL to the specified
     * classloader resource or null if this resource cannot be found.
     */
    public static URL getResource(final ClassLoader classLoader,
            final String resourceName) {
        URL resource = null;

        log.debug("Searching classloader for resource:  " + resourceName);
        // classLoader must not be null. A miss here returns null and falls through to the context
        // classloader.
        resource = classLoader.getResource(resourceName);

        if (null == resource) {
            log.info("Searching context classloader for resource:  "
                    + resourceName);
            // This also throws NullPointerException when the thread has no context classloader.
            resource = Thread.currentThread().getContextClassLoader()
                    .getResource(resourceName);
        }
        return resource;
    }

    // no instances may be constructed
    private ClassUtil() {
        super();
    }

}
