package com.ralnoro.finserv.common.appregistry;

/**
 * AppRegistry is the central point of lookup for configuration items required to run this application.
 * For example, this is the place to put the following:
 * <UL>
 * 	<LI>Authentication Service
 *  <LI>Authorization Manager
 *  <LI>Data Factories such as jdbc, jts, jms, hibernate, etc.
 *  <LI>Policy Managers
 *  <LI>Code Generators
 *  <LI>Lookup Assistants
 *  <LI>etc.
 * </UL>
 */
public interface AppRegistry {

	/**
	 * Get The requested Bean
	 * @param beanName
	 * @return the bean registered under the given name
	 */
	Object getBean(String beanName);

	/**
	 * @param beanName
	 * @return boolean
	 */
	boolean containsBean(String beanName);
}
