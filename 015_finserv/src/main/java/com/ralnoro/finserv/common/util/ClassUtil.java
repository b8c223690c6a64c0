package com.ralnoro.finserv.common.util;

import java.io.InputStream;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that fall back to the thread context class loader.
 */
public final class ClassUtil
{
	private static final Logger log = LogManager.getLogger(ClassUtil.class);

	private ClassUtil()
	{
		// prevent instantiation
	}

	/**
	 * <p>Looks for the named resource as an {@link ClassLoader#getResourceAsStream(String) InputStream} in the classloader for this class.</p>
	 * <p>If not found, the same search is performed using the context class loader.</p>
	 */
	public static InputStream getResourceAsStream(final String resourceName)
	{
		return getResourceAsStream(ClassUtil.class.getClassLoader(), resourceName);
	}

	/**
	 * <p>Looks for the named resource as an {@link ClassLoader#getResourceAsStream(String) InputStream} in the specified classloader.</p>
	 * <p>If not found, the same search is performed using the context class loader.</p>
	 * 
	 * @param classLoader
	 *            the {@link ClassLoader} to search
	 */
	public static InputStream getResourceAsStream(final ClassLoader classLoader, final String resourceName)
	{
		// Returns null when neither loader finds the resource. The caller owns the returned stream
		// and must close it. If the thread has no context class loader, the fallback throws
		// NullPointerException.
		log.info("Searching classloader for resource:  " + resourceName);
		InputStream resource = classLoader.getResourceAsStream(resourceName);
		if (resource == null)
		{
			log.info("Searching context classloader for resource:  " + resourceName);
			resource = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
		}
		return resource;
	}

	/**
	 * <p>Looks for the named resource as a {@link ClassLoader#getResource(String) URL} in the classloader for this class.</p>
	 * <p>If not found, the same search is performed using the context class loader.</p>
	 */
	public static URL getResource(final String resourceName)
	{
		return getResource(ClassUtil.class.getClassLoader(), resourceName);
	}

	/**
	 * <p>Looks for the named resource as a {@link ClassLoader#getResource(String) URL} in the specified classloader.</p>
	 * <p>If not found, the same search is performed using the context class loader.</p>
	 * 
	 * @param classLoader
	 *            the {@link ClassLoader} to search
	 */
	public static URL getResource(final ClassLoader classLoader, final String resourceName)
	{
		// Same fallback and null rules as the stream variant.
		log.debug("Searching classloader for resource:  " + resourceName);
		URL resource = classLoader.getResource(resourceName);
		if (resource == null)
		{
			log.info("Searching context classloader for resource:  " + resourceName);
			resource = Thread.currentThread().getContextClassLoader().getResource(resourceName);
		}
		return resource;
	}
}
