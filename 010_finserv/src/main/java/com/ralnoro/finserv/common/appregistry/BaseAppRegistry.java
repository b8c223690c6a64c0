package com.ralnoro.finserv.common.appregistry;

/**
 * BaseAppRegistry - abstract class for initialization
 *
 */
public abstract class BaseAppRegistry implements AppRegistry
{

	/**
	 * Default constructor for subclasses to use.
	 */
	public BaseAppRegistry() {super();}

	
	/**
	 * Called once by AppRegistryFactory after construction. Subclasses override it to load their
	 * context.
	 */
	protected void init() {}

}
