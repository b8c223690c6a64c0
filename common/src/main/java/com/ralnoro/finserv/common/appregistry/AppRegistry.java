/*
 * Gives named access to beans and a resource bundle helper, with init preparing the backing
 * registry before any lookup.
 */
package com.ralnoro.finserv.common.appregistry;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.net.URL;

public interface AppRegistry {

	public abstract Object getBean(String beanName);

	public abstract <T> T getBean(String beanName, Class<T> requiredType);

	public abstract boolean containsBean(String beanName);

	public abstract ResourceBundleUtil getResourceBundleUtil();

	public abstract void initResourceBundle(URL url);

	public abstract void init();

}
