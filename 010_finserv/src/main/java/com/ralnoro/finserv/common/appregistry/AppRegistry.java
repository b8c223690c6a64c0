package com.ralnoro.finserv.common.appregistry;

/**
 * Interface class for getting application specified objects.
 *
 */
public interface AppRegistry {
    /**
     * Gets the application object.
     */
    public Object getBean(String beanName);
    
   /**
    * Get the application object whose class is specified in the argument.
    * Type Safe.
    */
    public <T> T getBean(String beanName, Class<T> requiredType);

    /**
     * Checks if the app registry contains a bean definition for the specified name.
     */
    public boolean containsBean(String beanName);

}
