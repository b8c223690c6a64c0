/*
 * Looks up classpath resources as streams or URLs, first through a given class loader (by default
 * the one that loaded this class) and then, if that finds nothing, through the current thread's
 * context class loader. Each lookup is logged at info level.
 */
package com.ralnoro.finserv.common.util;

import java.io.InputStream;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for manipulating classes 
 */
public final class ClassUtil {
  
  private static final Log log = LogFactory.getLog(ClassUtil.class);
  
  public static InputStream getResourceAsStream(String resourceName) {
    return getResourceAsStream(ClassUtil.class.getClassLoader(), resourceName);
  }
  
  public static InputStream getResourceAsStream(ClassLoader classLoader, String resourceName) {
    log.info("Searching classloader for resource:  " + resourceName);
    InputStream resource = classLoader.getResourceAsStream(resourceName);
    // Null means not found and triggers the fallback; if the context loader also misses, null goes
    // back to the caller, who must also close any stream it receives.
    if (resource == null) {
      log.info("Searching context classloader for resource:  " + resourceName);
      resource = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
    }
    
    return resource;
  }
  
  public static URL getResource(String resourceName) {
    return getResource(ClassUtil.class.getClassLoader(), resourceName);
  }
  
  public static URL getResource(ClassLoader classLoader, String resourceName) {
    log.info("Searching classloader for resource:  " + resourceName);
    URL resource = classLoader.getResource(resourceName);
    if (resource == null) {
      log.info("Searching context classloader for resource:  " + resourceName);
      resource = Thread.currentThread().getContextClassLoader().getResource(resourceName);
    }
    
    return resource;
  }
  

  /** utility class is uninstantiable */
  private ClassUtil() {}

}
