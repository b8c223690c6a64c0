/*
 * Implements AppRegistry with a Spring context built from XML files on the classpath. init
 * resolves each config name against the classpath root and then against the search paths, builds
 * the context with the class's own loader and refreshes it. Bean lookups and initResourceBundle
 * delegate to that context, so init has to run before any of them.
 */
package com.ralnoro.finserv.common.appregistry;

import com.ralnoro.finserv.common.util.ClassUtil;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SpringAppRegistry implements AppRegistry {

	/**
	 * Logger for this class
	 */
	private static final Log log = LogFactory.getLog(SpringAppRegistry.class);

	private static final String FILE_SEPARATOR = "/";

	private ClassPathXmlApplicationContext springContext;

	private ResourceBundleUtil resourceBundleUtil = new ResourceBundleUtil();

	/**
	 * Subclasses override this to load different XML files. The names are relative to the
	 * classpath root or to a search path.
	 */
	protected String[] getConfigFiles() {
		String[] retVal = { "finserv.xml" };
		return retVal;
	}

	/**
	 * Get a list of search paths. Providing subclasses a hook to return search
	 * paths.
	 */
	protected String[] getSearchPaths() {
		// Each entry is trimmed and joined with "/" before the file name, so "com/ralnoro/finserv"
		// with finserv.xml is tried as "com/ralnoro/finserv/finserv.xml".
		String[] retVal = {
				// root package path
				"com/ralnoro/finserv" };
		return retVal;
	}

	public void init() {
		String[] configFiles = getConfigFiles();
		String[] searchPaths = getSearchPaths();

		log.debug("Request Spring loading with config files: "
				+ Arrays.asList(configFiles));
		log.debug("...............Searching paths:<<classpath>>,"
				+ Arrays.asList(searchPaths));
		// Names found nowhere are dropped from this array without an error, so the context may be
		// built from fewer files than requested.
		String[] files = getExistingFiles(configFiles, searchPaths);
		log.debug("Config files found:");
		for (int i = 0; i < files.length; i++) {
			log.debug(files[i]);
		}
		try {
			// Passing false defers loading, so the class loader can be set before refresh reads
			// the bean definitions.
			springContext = new ClassPathXmlApplicationContext(files, false);
			springContext.setClassLoader(getClass().getClassLoader());
			springContext.refresh();
		} catch (Exception ex) {
			// Startup errors are logged and then rethrown, so a failed init also fails
			// AppRegistryFactory.
			log.error(
					"Error occurred in application initialization. Please resolve the error and restart the application.",
					ex);
			throw ex;
		}
	}

	/**
	 * files represent the configuration file names, paths represent
	 * the potential search paths.
	 * 
	 * @param files
	 * @param paths
	 * @return the classpath locations of the files that were found
	 */
	private String[] getExistingFiles(String[] files, String[] paths) {
		ArrayList existFiles = new ArrayList();
		// The order of the config names is kept in the result.
		for (int i = 0; i < files.length; i++) { // try relative file path first
			java.net.URL u = ClassUtil.getResource(files[i]);
			// Only when the bare name is missing from the classpath root are the search paths
			// tried.
			if (u == null) {
				for (int j = 0; j < paths.length; j++) {
					log.debug("Searching for " + paths[j].trim()
							+ FILE_SEPARATOR + files[i]);
					java.net.URL u2 = ClassUtil.getResource(paths[j].trim()
							+ FILE_SEPARATOR + files[i]);
					if (u2 != null) {
						existFiles.add(paths[j].trim() + FILE_SEPARATOR
								+ files[i]);
						// The first search path that contains the file wins, and later paths are
						// not checked.
						break;
					}

					log.debug(paths[j].trim() + FILE_SEPARATOR + files[i]
							+ " not found.");
				}
			}

			else
				existFiles.add(files[i]);
		}
		String[] theFiles = new String[existFiles.size()];
		theFiles = (String[]) existFiles.toArray(new String[existFiles.size()]);

		return theFiles;
	}

	public Object getBean(String beanName) {
		return springContext.getBean(beanName);
	}

	public boolean containsBean(String beanName) {
		return springContext.containsBean(beanName);
	}

	public <T> T getBean(String beanName, Class<T> requiredType) {
		return springContext.getBean(beanName, requiredType);

	}

	/**
	 * Replaces the default ResourceBundleUtil with the context's "resourceBundleUtil" bean, so it
	 * needs init to have completed. It then sets the secondary search location on that bean.
	 */
	public void initResourceBundle(URL url) {
		resourceBundleUtil = springContext.getBean("resourceBundleUtil",
				ResourceBundleUtil.class);
		resourceBundleUtil.setSecondarySearchLocation(url);
	}
	
	/**
	 * Before initResourceBundle runs, this returns the instance created with the field, which has
	 * no secondary search location set here.
	 */
	public ResourceBundleUtil getResourceBundleUtil(){
		return resourceBundleUtil;
	}
}
