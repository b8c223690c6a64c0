/*
 * Picks and builds a configuration factory at runtime. newInstance reads a class name from a
 * system property keyed by this class's canonical name, falls back to
 * PropertiesConfigurationFactory, and creates that class by reflection. The four reflective
 * failures it catches are logged and rethrown as ConfigurationException. Subclasses implement
 * newConfiguration and named attribute access.
 */
package com.ralnoro.finserv.creditfraud.bpi.configuration;

import org.apache.log4j.Logger;

public abstract class ConfigurationFactory {
    private static final Logger log = Logger.getLogger(ConfigurationFactory.class);

    /**
     * The property key is the fully qualified name of this class, so a factory is chosen with
     * -Dcom.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationFactory=<class name>.
     */
    static public final String FACTORY_CLASS_PROPERTY_NAME = ConfigurationFactory.class.getCanonicalName();

    static public final String DEFAULT_FACTORY_CLASS = PropertiesConfigurationFactory.class.getCanonicalName();

    /**
     * Create the factory whose class is named by the system property, or the default factory.
     *
     * @return a new factory instance
     * @throws com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException if the factory cannot be created
     */
    public static ConfigurationFactory newInstance () throws ConfigurationException {
        String factoryClassName = System.getProperty(FACTORY_CLASS_PROPERTY_NAME, DEFAULT_FACTORY_CLASS);
        if (factoryClassName == null) {
            String errmsg = "No factory class name specified for ConfigurationFactory";
            log.warn(errmsg);
            throw new ConfigurationException(errmsg);
        }

        // The trace guard skips building the formatted message when trace logging is off.
        if (log.isTraceEnabled()) {
            String message = String.format("Using factory class name %s for configuration factory", factoryClassName);
            log.trace(message);
        }

        try {
            // Class.newInstance needs an accessible no-argument constructor. The cast runs only
            // after the object is constructed, so a class that is not a ConfigurationFactory is
            // still instantiated before the ClassCastException is thrown.
            ConfigurationFactory factory =  (ConfigurationFactory)Class.forName(factoryClassName).newInstance();

            if (log.isTraceEnabled()) {
                log.trace("Created instance of factory");
            }

            return factory;
        }
        catch (ClassCastException e) {
            String errmsg = String.format("%s is not an instance of ConfigurationFactory", factoryClassName);
            log.error(errmsg);
            throw new ConfigurationException(errmsg, e);
        }
        catch (InstantiationException e) {
            String errmsg = String.format("Could not create instance of %s", factoryClassName);
            log.error(errmsg);
            throw new ConfigurationException(errmsg, e);
        }
        catch (IllegalAccessException e) {
            String errmsg = String.format("Illegal access creating instance of %s", factoryClassName);
            log.error(errmsg, e);
            throw new ConfigurationException(errmsg, e);
        }
        catch (ClassNotFoundException e) {
            String errmsg = String.format("Could not find class %s", factoryClassName);
            log.error(errmsg);
            throw new ConfigurationException(errmsg, e);
        }
    }

    public abstract Configuration newConfiguration() throws ConfigurationException;

    public abstract Object getAttribute(String name);

    public abstract void setAttribute(String name, Object value);
}
