package com.ralnoro.finserv.creditfraud.rules.service;

/**
 * Lets callers obtain domain implementations by interface type without naming the implementation
 * classes.
 */
public interface RulesBeanFactory {

	/**
	 * Get a new instance of the given class.
	 *
	 * @param beanClass class of bean to be instantiated
	 *
	 * @return new bean
	 *
	 * @throws IllegalArgumentException if beanClass is not of an expected type.
	 */
	public Object getBean(Class beanClass) throws IllegalArgumentException;
}
